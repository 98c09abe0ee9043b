/*
 * Fetches push contents. The request is encoded with the shared Utils.mapper, posted with the
 * token to the GetPushContents endpoint from a Dispatchers.Default coroutine, and the reply is
 * decoded into GetPushContentsResult for the callback. Decoding builds its own ObjectMapper with
 * the Kotlin module rather than using Utils.mapper, so settings on Utils.mapper do not apply to
 * the reply.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetPushContentsRequest
import jp.co.zalvetia.smart.Main.model.api.GetPushContentsResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * callback is public, so other code holding this object can read it and invoke it directly.
 */
class GetPushContents(
    private val context: Context,
    val callback: (ConnectionHelper2.Companion.Result<GetPushContentsResult>) -> Unit
) {
    fun start(request: GetPushContentsRequest, token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            // Exceptions thrown outside the status handling below are reported to callback as
            // failed.
            runCatching {
                execute(
                    Utils.mapper.writeValueAsString(request),
                    token
                )
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    /**
     * Runs on the coroutine's thread and blocks it for the length of the post. Each status below
     * ends in a callback call carrying the status, optional data and an optional response code.
     */
    private fun execute(json: String, token: String) {
        LogUtils().d("JSON: $json")
        val result = ConnectionHelper2.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/GetPushContents",
            "application/json",
            json.toByteArray(),
            token
        )
        when(result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    val contentsResult: GetPushContentsResult =
                        ObjectMapper().registerModule(KotlinModule())
                            .readValue(
                                result.data,
                                GetPushContentsResult::class.java
                            )
                    callback(ConnectionHelper2.Companion.Result.success(contentsResult, result.responseCode))
                } catch(e: Exception) {
                    e.printStackTrace()
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                // The response code is kept only here, so a caller can tell a FAILED reply from
                // timeouts and parse errors, which both report a null code.
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
        }
    }
}
