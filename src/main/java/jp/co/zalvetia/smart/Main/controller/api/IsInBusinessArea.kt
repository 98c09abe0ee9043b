/*
 * Asks the server whether a request lies in the business area. start serializes the request to
 * JSON on a Dispatchers.Default coroutine. isInBusinessArea then posts it to the BASE_URL resource
 * plus a fixed path and maps the ConnectionHelper status onto a Result for the callback. The
 * callback therefore runs off the main thread, and only the success case carries data.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.InputStream
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IsInBusinessArea(private val context: Context, private val callback: (result: ConnectionHelper.Companion.Result<IsInBusinessAreaResult>) -> Unit) {
    fun start(isInBusinessAreaRequest: IsInBusinessAreaRequest, token: String) {
        LogUtils().d("start: ")
        // A new scope is built on each call and nothing here cancels it, so the request runs on
        // even after the caller is gone.
        CoroutineScope(Dispatchers.Default).launch {
            // Exceptions thrown here are reported to the callback as failed.
            runCatching {
                val json = ObjectMapper().registerModule(KotlinModule()).writeValueAsString(isInBusinessAreaRequest)
                isInBusinessArea(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    internal fun isInBusinessArea(json: String, token: String) {
        LogUtils().d("JSON: " + json)
        val strUrl = context.getString(R.string.BASE_URL) + "api/v1/IsInBusinessArea"
        val result = ConnectionHelper.openPostConnection2(strUrl, "application/json", json.toByteArray(), token)
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // JSON読み込み
                    val objectMapper = ObjectMapper().registerModule(KotlinModule())
                    // A data object that is not an InputStream, or a body Jackson cannot map,
                    // throws here and is reported as failed.
                    val resultData = objectMapper.readValue(result.data as InputStream, IsInBusinessAreaResult::class.java)
                    callback(ConnectionHelper.Companion.Result.success(resultData))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }
            }

            ConnectionHelper.Companion.Result.Status.FAILED ->
                callback(ConnectionHelper.Companion.Result.failed(null))

            // Timeout stays a separate status, so the callback can tell it apart from a plain
            // failure.
            ConnectionHelper.Companion.Result.Status.TIMEOUT ->
                callback(ConnectionHelper.Companion.Result.timeout(null))
        }
    }
}
