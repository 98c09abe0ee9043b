/*
 * Requests a token from the server's OAuth/Token endpoint and delivers the parsed
 * RefreshTokenResult through the constructor callback. start passes the body and token to
 * getRefreshToken inside a Dispatchers.Default coroutine, so the network call runs off the calling
 * thread and the callback runs on a background thread. Unlike the JSON requests, no serialization
 * is done here: the body string is sent unchanged as form-urlencoded data.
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
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RefreshToken(val callback: (Result<RefreshTokenResult>) -> Unit) {
        fun start(context: Context, body: String, tokenRequest: String){
            LogUtils().d("start: ")
            val scope = CoroutineScope(Dispatchers.Default)
            scope.launch {
                getRefreshToken(context, body, tokenRequest)
            }
        }
    private fun getRefreshToken(context: Context, json: String, token: String = "") {
        // コンテキストからURLを取得
        LogUtils().d("JSON: ${json.length} chars Token: ${token.length} chars")
        val urlString = context.getString(R.string.BASE_URL) + "OAuth/Token"

        // toByteArray uses UTF-8 by default, which matches the charset declared in the content
        // type.
        val result = ConnectionHelper.openPostConnection2(urlString, "application/x-www-form-urlencoded; charset=UTF-8", json.toByteArray(), token)

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // A response that is not an InputStream or does not map onto RefreshTokenResult is
                // reported as failed rather than thrown.
                try {
                    val response = ObjectMapper().registerModule(KotlinModule())
                        .readValue(result.data as InputStream, RefreshTokenResult::class.java)
                    callback(Result.success(response))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(Result.failed(null))
                }
            }

            // Failed and timeout results carry no payload, so the caller can tell them apart only
            // by their status.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                callback(Result.failed(null))
            }

            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                callback(Result.timeout(null))
            }
        }
    }

}
