/*
 * Registers a phone number with the server and reports the parsed RegisterPhoneNumberResult, or a
 * failure or timeout, through the constructor callback. start converts the request to JSON inside
 * a Dispatchers.Default coroutine, and resisterPhoneNumber posts it with the token and maps the
 * connection status to a result. Unlike the other requests, start takes no Context: the base URL
 * is read from the shared ActivityList.context. This means that context must be set before the
 * coroutine runs. The callback runs on a background thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.model.api.RegisterPhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.RegisterPhoneNumberResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RegisterPhoneNumber(private val callback: (Result<RegisterPhoneNumberResult>) -> Unit) {
    fun start(registerPhoneNumRequest: RegisterPhoneNumberRequest,token: String) {
        LogUtils().d("start: ")
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            // Exceptions here, including serialization errors and a null ActivityList.context, are
            // reported to the callback as a failure.
            runCatching {
                val json = ObjectMapper().registerModule(KotlinModule()).writeValueAsString(registerPhoneNumRequest)
                resisterPhoneNumber(json,token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(Result.failed(null))
            }
        }
    }

    private fun resisterPhoneNumber(json: String, token: String ) {
        // コンテキストからURLを取得
        LogUtils().d("JSON: ${json.length} chars Token: ${token.length} chars")
        // BASE_URL is joined with no separator, so it must end with '/' for the path to join
        // correctly.
        val urlString = ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/RegisterPhoneNumber"

        // The JSON body is encoded as UTF-8, Kotlin's default for toByteArray.
        val result = ConnectionHelper.openPostConnection2(urlString, "application/json", json.toByteArray(), token = token)
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS ->{
                // A cast or Jackson error while reading the response becomes failed, so the caller
                // gets a failure instead of an exception.
                try {
                    val response = ObjectMapper().registerModule(KotlinModule())
                        .readValue(result.data as InputStream, RegisterPhoneNumberResult::class.java)
                    callback(Result.success(response))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(Result.failed(null))
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                callback(Result.failed(null))
            }
            // Timeout is kept apart from failed, so the caller can, for example, offer a retry
            // without treating the request as rejected.
            ConnectionHelper.Companion.Result.Status.TIMEOUT ->{
                callback(Result.timeout(null))
            }

        }

    }
}
