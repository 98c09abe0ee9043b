/*
 * Fetches the notification list from the server and reports it through the callback, along with a
 * response code when the connection supplies one. start serializes the request with Utils.mapper
 * inside a Dispatchers.Default coroutine. execute posts it with the token via ConnectionHelper2,
 * whose two-argument Result pairs the data with a response code. Serialization and connection
 * exceptions are caught in start and reported as failed with no code, and the callback runs on the
 * background thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListRequest
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetNotificationList(private val context: Context, val callback: (Result<GetNotificationListResult>) -> Unit) {

    fun start(request: GetNotificationListRequest, token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            // Exceptions from serialization or the connection are caught here and reported to the
            // callback as failed.
            runCatching {
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(Result.failed(null, null))
            }
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun execute(json: String, token: String) {
        LogUtils().d("JSON: $json")
        val result = ConnectionHelper2.openPostConnection2(context.getString(R.string.BASE_URL) + "api/v1/GetnotificationList",
            "application/json",
            json.toByteArray(),
            token)

        when(result.status) {
            Result.Status.SUCCESS -> {
                try {
                    val response = ObjectMapper().registerModule(KotlinModule()).readValue(result.data as InputStream, GetNotificationListResult::class.java)
                    // Success carries the connection's responseCode alongside the decoded list; a
                    // body that fails to decode is reported as failed with a null code, even
                    // though a response arrived.
                    callback(Result.success(response, result.responseCode))
                } catch(e:Exception) {
                    e.printStackTrace()
                    callback(Result.failed(null, null))
                }
            }
            Result.Status.FAILED -> {
                // A failed connection passes its responseCode on, so the caller can react to the
                // specific server status.
                callback(Result.failed(null, result.responseCode))
            }
            Result.Status.TIMEOUT -> {
                // Timeouts carry neither data nor a response code.
                callback(Result.timeout(null, null))
            }
            else -> {

            }
        }
    }
}
