/*
 * Sends a GetOpeningNotificationRequest to the GetOpeningNotification endpoint in the background
 * and hands the parsed reply, or a failed or timeout status, to the callback given at
 * construction. start serializes the request to JSON inside a Dispatchers.Default coroutine.
 * getOpeningNotification then posts it with the token through
 * ConnectionHelper2.openPostConnection2 and turns the returned status into a callback call. The
 * callback runs on that background thread, so any UI work inside it has to be moved to the main
 * thread by the caller.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.model.api.GetOpeningNotificationRequest
import jp.co.zalvetia.smart.Main.model.api.GetOpeningNotificationResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetOpeningNotification(
    private val callback: (ConnectionHelper2.Companion.Result<GetOpeningNotificationResult>) -> Unit
) {
    /**
     * Returns at once. A new scope is built on each call and its Job is not kept, so the request
     * cannot be cancelled from here and overlapping calls run independently.
     */
    fun start(context: Context, openingNotificationRequest: GetOpeningNotificationRequest, token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            // Any exception escaping here, including from request serialization, is reported to
            // callback as failed.
            runCatching {
                getOpeningNotification(
                    context,
                    ObjectMapper().registerModule(KotlinModule())
                        .writeValueAsString(openingNotificationRequest),
                    token
                )
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    private fun getOpeningNotification(context: Context, json:String, token: String) {
        LogUtils().d("JSON: $json")
        // The base string is joined with no separator, so it must end with '/'. The body is the
        // JSON encoded as UTF-8, and the token is passed unchanged to the helper.
        val result = ConnectionHelper2.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/GetOpeningNotification",
            "application/json",
            json.toByteArray(),
            token
        )
        when(result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    val openingNotificationResult: GetOpeningNotificationResult =
                        ObjectMapper().registerModule(KotlinModule())
                            .readValue(
                                result.data,
                                GetOpeningNotificationResult::class.java
                            )
                    callback(ConnectionHelper2.Companion.Result.success(openingNotificationResult, result.responseCode))
                } catch(e: Exception) {
                    // A reply that fails to parse is reported as failed with a null code, even
                    // though the HTTP call itself succeeded.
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
