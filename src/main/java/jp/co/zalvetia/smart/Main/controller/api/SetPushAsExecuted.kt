/*
 * Marks a push as executed on the server: the request is serialized to JSON and posted to the
 * SetPushAsExecuted endpoint, and the outcome is delivered to a callback. start runs serialization
 * with Utils.mapper and the call to execute on a Default-dispatcher coroutine. execute posts
 * through ConnectionHelper2.openPostConnection2 with the given token, parses a successful body
 * into SetPushAsExecutedResult, and maps the status to a Result that carries the response code
 * where one is passed on.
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
import jp.co.zalvetia.smart.Main.model.api.SetPushAsExecutedRequest
import jp.co.zalvetia.smart.Main.model.api.SetPushAsExecutedResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * context serves only to look up BASE_URL, and the callback is invoked from a background thread,
 * so UI work needs a switch to the main thread.
 */
class SetPushAsExecuted(
    private val context: Context,
    val callback: (ConnectionHelper2.Companion.Result<SetPushAsExecutedResult>) -> Unit,
) {
    fun start(request: SetPushAsExecutedRequest, token: String) {
        LogUtils().d("start: ")

        // Exceptions from serialization, the POST or the callback are caught by runCatching,
        // and reported to the callback as failed.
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
        // The endpoint path is appended to BASE_URL with no separator, so the resource must end in
        // a slash.
        val apiResult = ConnectionHelper2.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/SetPushAsExecuted",
            "application/json",
            json.toByteArray(),
            token
        )

        // Statuses outside the three handled ones hit the empty else branch, which leaves the
        // callback uncalled.
        when (apiResult.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    // data is cast to InputStream and read with a new mapper that has KotlinModule
                    // registered. If the cast or the parsing fails, the catch reports failed with
                    // no response code.
                    val result =
                        ObjectMapper().registerModule(KotlinModule()).readValue(
                                apiResult.data as InputStream,
                            SetPushAsExecutedResult::class.java
                        )
                    callback.invoke(
                        ConnectionHelper2.Companion.Result.success(
                            result,
                            apiResult.responseCode
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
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
                callback.invoke(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
            else -> {}
        }
    }
}
