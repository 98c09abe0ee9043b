/*
 * Tells the server that a notification has been read, posting the request as JSON and reporting
 * the outcome through a callback. start serializes the request with the shared Utils.mapper inside
 * a Default-dispatcher coroutine and calls execute. execute posts to the SetNotificationAsRead
 * endpoint via ConnectionHelper2.openPostConnection2 with the given token and turns the returned
 * status into a success, failed or timeout Result.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.SetNotificationAsReadRequest
import jp.co.zalvetia.smart.Main.model.api.SetNotificationAsReadResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The context is kept only to read the BASE_URL string resource, and the callback runs on the
 * coroutine's background thread.
 */
class SetNotificationAsRead(
    private val context: Context,
    val callback: (ConnectionHelper2.Companion.Result<SetNotificationAsReadResult>) -> Unit,
) {
    fun start(request: SetNotificationAsReadRequest, token: String) {
        LogUtils().d("start: ")
        // runCatching catches any exception from serialization, the POST or the callback, and
        // reports it to the callback as failed.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback.invoke(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    private fun execute(json: String, token: String) {
        LogUtils().d("JSON: $json")
        // BASE_URL is joined to the path as it is, so it needs a trailing slash.
        val apiResult = ConnectionHelper2.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/SetNotificationAsRead",
            "application/json",
            json.toByteArray(),
            token
        )

        // A status other than SUCCESS, FAILED or TIMEOUT falls to the empty else branch and
        // produces no callback.
        when (apiResult.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    // The response is parsed with a fresh ObjectMapper rather than Utils.mapper,
                    // and a cast or parse error lands in the catch below.
                    val result =
                        ObjectMapper().registerModule(KotlinModule()).readValue(
                                apiResult.data as InputStream,
                            SetNotificationAsReadResult::class.java
                        )
                    callback.invoke(
                        ConnectionHelper2.Companion.Result.success(
                            result,
                            apiResult.responseCode
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    // This failure passes null instead of apiResult.responseCode, unlike the
                    // FAILED branch below, which forwards the code it received.
                    callback.invoke(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                callback.invoke(
                    ConnectionHelper2.Companion.Result.failed(
                        null,
                        apiResult.responseCode
                    )
                )
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                // A timeout reports neither data nor a response code.
                callback.invoke(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
            else -> {}
        }
    }
}
