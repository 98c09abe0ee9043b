/*
 * Registers an FCM token with the server by posting a JSON request and reporting the outcome
 * through a callback. start serializes the SetFcmTokenRequest on a Default-dispatcher coroutine
 * and passes the JSON to setFcmToken. setFcmToken posts it with the given token via
 * ConnectionHelper.openPostConnection2, parses a successful body into SetFcmTokenResult, and maps
 * the helper's status to a success, failed or timeout Result.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.SetFcmTokenRequest
import jp.co.zalvetia.smart.Main.model.api.SetFcmTokenResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SetFcmToken(
    val callback: (ConnectionHelper.Companion.Result<SetFcmTokenResult>) -> Unit) {

    fun start(context: Context, setFcmTokenRequest: SetFcmTokenRequest, token: String) {
        LogUtils().d("start: ")
        // A new scope is created on each call and nothing keeps or cancels it, so start returns at
        // once and the callback later runs on a background thread, not the main thread.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                val json = ObjectMapper().registerModule(KotlinModule()).writeValueAsString(setFcmTokenRequest)
                setFcmToken(context, json, token)
            }
        }
    }

    private fun setFcmToken(context: Context, json: String, token: String) {
        LogUtils().d("JSON: $json")
        // The path is appended directly to the BASE_URL resource, so that resource must end with a
        // slash.
        val connectionHelper = ConnectionHelper.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/SetFcmToken",
            "application/json",
            json.toByteArray(),
            token
        )

        // A status other than SUCCESS, FAILED or TIMEOUT falls to the empty else branch, and no
        // callback is made.
        when (connectionHelper.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // Unreadable JSON, or data that is not an InputStream, becomes a failed Result,
                // and the return skips the success callback below.
                val result = try {
                    ObjectMapper().registerModule(KotlinModule()).readValue(
                        (connectionHelper.data as InputStream),
                        SetFcmTokenResult::class.java
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.invoke(ConnectionHelper.Companion.Result.failed(null))
                    return
                }
                callback.invoke(ConnectionHelper.Companion.Result.success(result))
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                callback.invoke(ConnectionHelper.Companion.Result.failed(null))
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                callback.invoke(ConnectionHelper.Companion.Result.timeout(null))
            }
            else -> {}
        }
    }

}
