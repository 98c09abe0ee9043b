/*
 * Registers a user with the server and reports the parsed RegisterUserResult through the
 * constructor callback. start converts the request to JSON with Jackson inside a
 * Dispatchers.Default coroutine, and registerUser posts it with the token to api/v1/RegisterUser.
 * It then maps the connection status to success, failed or timeout. The callback runs on a
 * background thread, so callers that update the UI must switch threads themselves.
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
import jp.co.zalvetia.smart.Main.model.api.RegisterUserRequest
import jp.co.zalvetia.smart.Main.model.api.RegisterUserResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResisterUser(private val callback: (Result<RegisterUserResult>) -> Unit) {
    fun start(context: Context,registerUserRequest: RegisterUserRequest,token: String) {
        LogUtils().d("start: ")
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            runCatching {
                val json = ObjectMapper().registerModule(KotlinModule()).writeValueAsString(registerUserRequest)
                registerUser(context,json,token)
            }
        }
    }

    private fun registerUser(context: Context, json: String, token: String ) {
        // コンテキストからURLを取得
        LogUtils().d("JSON: ${json.length} chars Token: ${token.length} chars")
        // BASE_URL must end with '/', since the path is appended with no separator.
        val urlString = context.getString(R.string.BASE_URL) + "api/v1/RegisterUser"

        val result = ConnectionHelper.openPostConnection2(urlString, "application/json", json.toByteArray(), token = token)
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS ->{
                // The try is used as an expression, so response holds the parsed result only when
                // reading succeeds.
                val response = try {
                    ObjectMapper().registerModule(KotlinModule())
                        .readValue(result.data as InputStream, RegisterUserResult::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(Result.failed(null))
                    // Returning right after reporting the failure stops registerUser before the
                    // success call below, so each request produces exactly one callback.
                    return
                }
                // The callback runs outside the try, so an exception thrown by the callback
                // itself does not cause a second callback.
                callback(Result.success(response))
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                callback(Result.failed(null))
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT ->{
                callback(Result.timeout(null))
            }

        }

    }
}
