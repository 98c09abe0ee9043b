/*
 * Loads the user's preference settings from the server without blocking the caller and delivers
 * the outcome through the constructor's callback. start serializes the GetUserPreferenceRequest to
 * JSON, then calls getUserPreference on the same coroutine, which posts the JSON with the token
 * and reads the response. On SUCCESS the response stream is parsed into a GetUserPreferenceResult
 * and wrapped in success. A parse failure or a FAILED status gives failed(null), and TIMEOUT gives
 * timeout(null). The callback is invoked on a Dispatchers.Default worker thread, not on the main
 * thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.GetUserPreferenceRequest
import jp.co.zalvetia.smart.Main.model.api.GetUserPreferenceResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ユーザー設定取得API通信
 */
class GetUserPreference(private val callback: (ConnectionHelper.Companion.Result<GetUserPreferenceResult>) -> Unit) {

    /**
     * 通信前処理、JSON作成
     */
    fun start(
        context: Context,
        getUserPreferenceRequest: GetUserPreferenceRequest,
        token: String
    ) {
        LogUtils().d("start: ")
        // Each call starts an independent coroutine in a fresh scope. Overlapping calls run
        // concurrently and may invoke the callback in any order.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // Any Throwable from building the JSON or from getUserPreference ends here,
                // and the callback is invoked with failed.
                val mapper = ObjectMapper().registerModule(KotlinModule())
                val json = mapper.writeValueAsString(getUserPreferenceRequest)
                // Blocks the coroutine's worker thread for the whole round trip, because
                // openPostConnection2 is called as a plain function.
                getUserPreference(context, json, token)
            } catch (ex: Throwable) {
                ex.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    /**
     * 通信処理
     */
    private fun getUserPreference(context: Context, json: String, token: String) {

        // The full request JSON is written to the debug log through LogUtils.
        LogUtils().d("JSON: $json")

        // The path is concatenated exactly as written, without a leading slash, since BASE_URL
        // ends in one. No separator is added or removed. The request body is the JSON as UTF-8 bytes.
        val connectionResult = ConnectionHelper.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/GetUserPreference",
            "application/json",
            json.toByteArray(),
            token
        )

        when (connectionResult.status) {

            // 通信成功
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // The response is read with a separate ObjectMapper that has the Kotlin module
                    // registered, so Kotlin result classes can be built through their
                    // constructors.
                    val mapper = ObjectMapper().registerModule(KotlinModule())
                    val result =
                        mapper.readValue(
                            connectionResult.data as InputStream,
                            GetUserPreferenceResult::class.java
                        )
                    callback(ConnectionHelper.Companion.Result.success(result))

                } catch (jsonEx: Exception) {
                    // error handling
                    jsonEx.printStackTrace()
                    callback(
                        ConnectionHelper.Companion.Result.failed(
                            null
                        )
                    )
                }
            }

            // 通信失敗
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // FAILED carries no payload to the callback. The reason for the failure is not
                // passed on.
                callback(
                    ConnectionHelper.Companion.Result.failed(
                        null
                    )
                )
            }

            // 通信時間切れ
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // Kept separate from failed so that callers can, for example, offer a retry on
                // timeout.
                callback(
                    ConnectionHelper.Companion.Result.timeout(
                        null
                    )
                )
            }
        }
    }
}
