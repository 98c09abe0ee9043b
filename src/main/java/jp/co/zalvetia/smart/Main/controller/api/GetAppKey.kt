/*
 * Requests an app key from the server and delivers the parsed GetAppkeyResult to the callback,
 * which is fixed at construction. Unlike the other API classes, the Context is supplied to start
 * for each call. start serializes the request with a new ObjectMapper on a Default-dispatcher
 * coroutine. It then calls the private getAppKey, which builds the URL from the BASE_URL resource,
 * posts through ConnectionHelper and turns the connection status into exactly one callback call.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.InputStream
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status
import jp.co.zalvetia.smart.Main.model.api.GetAppkeyRequest
import jp.co.zalvetia.smart.Main.model.api.GetAppkeyResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetAppKey(
    val callback: (Result<GetAppkeyResult>) -> Unit) {

    fun start(context : Context, appkeyRequest: GetAppkeyRequest,token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            // Serialization or connection exceptions are reported to callback as failed.
            kotlin.runCatching {
                val json = ObjectMapper().registerModule(KotlinModule()).writeValueAsString(appkeyRequest)
                getAppKey(context,json,token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(Result.failed())
            }
        }
    }

    /**
     * Private, so it is reached only through start, on its background coroutine.
     */
    private fun getAppKey(context : Context, json: String, Token: String) {
        LogUtils().d("JSON: $json")
        // BASE_URL must end with a slash, because the path is appended directly.
        val pathSetting = "${context.getString(R.string.BASE_URL)}api/v1/GetAppKey"
        var postBytes = json.toByteArray()
        // The declared type shows data may be null even on success.
        val result: Result<InputStream?> =
            ConnectionHelper.openPostConnection2(pathSetting, "application/json", postBytes, Token)

        when (result.status) {
            Status.SUCCESS -> {
                try {
                    // A null stream makes this cast throw, and the catch reports it as failed.
                    val resultJson= result.data as InputStream
                    val body: GetAppkeyResult = ObjectMapper().registerModule(KotlinModule()).readValue(resultJson,GetAppkeyResult::class.java)

                    // Only the body is returned, with no response code.
                    callback(Result.success(body))
                } catch (e: Exception) {
                    // JSON変換エラー
                    e.printStackTrace()
                    callback(Result.failed())
                }
            }
            // Connection failures and timeouts reach the callback with no body.
            Status.FAILED -> callback(Result.failed())
            Status.TIMEOUT -> callback(Result.timeout()) // タイムアウト
        }

    }
}
