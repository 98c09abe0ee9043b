/*
 * Sends a request to purge a refresh token and reports the outcome through the callback given at
 * construction. start converts the request to JSON with Jackson inside a Dispatchers.Default
 * coroutine. purgeRefreshToken then posts it with the token through ConnectionHelper and maps the
 * connection status to success, failed or timeout. The callback therefore runs on a background
 * thread, not the main thread.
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
import jp.co.zalvetia.smart.Main.model.api.PurgeRefreshTokenRequest
import jp.co.zalvetia.smart.Main.model.api.PurgeRefreshTokenResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PurgeRefreshToken(val callback: (Result<PurgeRefreshTokenResult>) -> Unit) {
    fun start(context: Context, refreshTokenRequest: PurgeRefreshTokenRequest, token: String) {
        LogUtils().d("start: ")
        // Each call to start makes its own local scope, which nothing here keeps or cancels, so
        // concurrent calls run independently.
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            // Any exception here, including a JSON serialization error, is caught by
            // runCatching and reported to the callback as failed.
            runCatching {
                val json = ObjectMapper().registerModule(KotlinModule()).writeValueAsString(refreshTokenRequest)
                purgeRefreshToken(context, json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(Result.failed(null))
            }
        }
    }

    private fun purgeRefreshToken(context: Context, json: String, token: String) {
        // コンテキストからURLを取得
        LogUtils().d("JSON: ${json.length} chars Token: ${token.length} chars")
        // BASE_URL is joined with no separator added, so it must end with '/': a base of "x/"
        // gives "x/api/v1/PurgeRefreshToken".
        val urlString = context.getString(R.string.BASE_URL) + "api/v1/PurgeRefreshToken"

        // Kotlin's toByteArray encodes with UTF-8 by default, which fits the application/json
        // body.
        val result = ConnectionHelper.openPostConnection2(urlString, "application/json", json.toByteArray(), token = token)

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // If the response data is not an InputStream, or does not map onto
                    // PurgeRefreshTokenResult, the cast or Jackson throws and the caller gets
                    // failed instead of an exception.
                    val response = ObjectMapper().registerModule(KotlinModule())
                        .readValue(result.data as InputStream, PurgeRefreshTokenResult::class.java)
                    callback(Result.success(response))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(Result.failed(null))
                }
            }

            ConnectionHelper.Companion.Result.Status.FAILED -> {
                callback(Result.failed(null))
            }

            // Timeout is reported separately from failed, so callers can tell a slow server from a
            // rejected request.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                callback(Result.timeout(null))
            }
        }
    }
}
