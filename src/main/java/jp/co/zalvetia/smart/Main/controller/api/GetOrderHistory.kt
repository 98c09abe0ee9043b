/*
 * Posts a GetOrderHistoryRequest as JSON to the GetOrderHistory endpoint off the main thread and
 * reports the parsed GetOrderHistoryResult, or a failed or timeout status, through the callback.
 * The Context is held for the object's life and is used here only to read the base URL string.
 * start serializes the request and launches the coroutine, and getOrderHistory makes the blocking
 * post and turns the helper's status into a callback call.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.model.api.GetOrderHistoryRequest
import jp.co.zalvetia.smart.Main.model.api.GetOrderHistoryResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetOrderHistory(
    private val context: Context,
    private val callback: (ConnectionHelper2.Companion.Result<GetOrderHistoryResult>) -> Unit
) {
    /**
     * The callback is invoked on a Dispatchers.Default worker thread, not on the caller's thread.
     */
    fun start(getOrderHistoryRequest: GetOrderHistoryRequest, token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            // An exception thrown before a status is known, such as by serialization or the
            // connection call, is reported to callback as failed.
            runCatching {
                getOrderHistory(
                        ObjectMapper().registerModule(KotlinModule())
                        .writeValueAsString(getOrderHistoryRequest),
                        token
                )
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    private fun getOrderHistory(json: String, token: String) {
        LogUtils().d("JSON: $json")
        val result = ConnectionHelper2.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/GetOrderHistory",
            "application/json",
            json.toByteArray(),
            token
        )
        // Only SUCCESS carries a body to parse. FAILED forwards the response code with no data,
        // and TIMEOUT passes neither.
        when(result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    // The whole body is decoded into GetOrderHistoryResult by a fresh mapper with
                    // the Kotlin module registered, which lets Jackson fill Kotlin constructor
                    // parameters.
                    val menuResult: GetOrderHistoryResult =
                        ObjectMapper().registerModule(KotlinModule())
                            .readValue(
                                result.data,
                                GetOrderHistoryResult::class.java
                            )
                    callback(ConnectionHelper2.Companion.Result.success(menuResult, result.responseCode))
                } catch(e: Exception) {
                    // Parse errors are flattened into failed with no response code, the same shape
                    // that start reports for an exception.
                    e.printStackTrace()
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
        }
    }
}
