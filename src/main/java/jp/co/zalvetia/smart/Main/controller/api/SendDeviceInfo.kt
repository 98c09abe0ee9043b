/*
 * Turns a SendDeviceInfoRequest into JSON on a background coroutine, POSTs it with the token to
 * api/v1/SendDeviceInfo, and reports the outcome through the constructor callback. The callback
 * receives a success, failed or timeout Result and runs on a Dispatchers.Default worker thread,
 * not the main thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.SendDeviceInfoRequest
import jp.co.zalvetia.smart.Main.model.api.SendDeviceInfoResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * SendDeviceInfo APIを呼び出すクラス
 */
class SendDeviceInfo(
    val callback: (ConnectionHelper.Companion.Result<SendDeviceInfoResult>) -> Unit
) {
    fun start(context: Context, sendDeviceInfoRequest: SendDeviceInfoRequest, token: String) {
        LogUtils().d( "start: ")
        // Each call opens a new scope. runCatching absorbs any exception from serialization or the
        // request, and its Result is discarded, so in that case the callback is never called.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                val json = sendDeviceInfoRequest.let {
                    ObjectMapper().registerModule(KotlinModule()).writeValueAsString(it)
                }

                sendDeviceInfo(context, json, token)
            }
        }
    }

    /**
     * The endpoint path is appended straight after the BASE_URL resource with no separator
     * inserted.
     */
    private fun sendDeviceInfo(context: Context, json: String, token: String) {
        // JSONをログ出力
        LogUtils().d("JSON: $json")
        // レスポンス JSON
        val result = ConnectionHelper.openPostConnection2(context.getString(R.string.BASE_URL) + "api/v1/SendDeviceInfo", "application/json", json.toByteArray(Charsets.UTF_8), token)
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // A body that cannot be read as SendDeviceInfoResult is reported as failed with
                // null data.
                val parsed = try {
                    ObjectMapper().registerModule(KotlinModule()).readValue(result.data, SendDeviceInfoResult::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return callback(ConnectionHelper.Companion.Result.failed(null))
                }
                return callback(ConnectionHelper.Companion.Result.success(parsed))
            }
            ConnectionHelper.Companion.Result.Status.FAILED ->
                return callback(ConnectionHelper.Companion.Result.failed(null))
            // Any status other than these three returns without calling back.
            ConnectionHelper.Companion.Result.Status.TIMEOUT ->
                return callback(ConnectionHelper.Companion.Result.timeout(null))
            else ->
                return
        }
    }
}
