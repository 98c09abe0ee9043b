/*
 * Fetches user information from the server on a background coroutine and hands the outcome to the
 * callback given to the constructor. start serializes the GetUserRequest to JSON with Jackson,
 * then calls getUser, which posts that JSON through ConnectionHelper.openPostConnection2 along
 * with the token. getUser turns the connection status into a result: on SUCCESS the body is parsed
 * into a GetUserResult; parse errors and FAILED both become failed(null); TIMEOUT becomes
 * timeout(null). The callback runs on a Dispatchers.Default thread, so UI work inside it must
 * switch threads.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.GetUserRequest
import jp.co.zalvetia.smart.Main.model.api.GetUserResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ユーザー情報取得API通信
 */
class GetUser(private var callback: (ConnectionHelper.Companion.Result<GetUserResult>) -> Unit) {

    /**
     * 通信前処理、JSON作成
     */
    fun start(context: Context, userRequest: GetUserRequest, token: String) {
        LogUtils().d("start: ")
        // A new scope is created for each call and not stored, so nothing here can cancel the
        // request, and start returns at once.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // If serialization or getUser throws, the Throwable is caught here and the
                // callback gets failed.
                val mapper = ObjectMapper().registerModule(KotlinModule())
                val json = mapper.writeValueAsString(userRequest)
                // getUser runs synchronously inside the coroutine, so the network call holds a
                // Default-pool thread until ConnectionHelper returns.
                getUser(context, json, token)
            } catch (ex: Throwable) {
                ex.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    /**
     * 通信処理
     */
    private fun getUser(context: Context, json: String, token: String) {

        LogUtils().d("JSON: $json")

        // The URL is the BASE_URL string resource followed directly by the path, with no separator
        // added here.
        val connectionResult = ConnectionHelper.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/GetUser",
            "application/json",
            json.toByteArray(),
            token
        )

        when (connectionResult.status) {

            // 通信成功
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // If data is not an InputStream, the cast throws ClassCastException, and the
                    // catch below reports it as failed(null), just like a JSON parse error.
                    val mapper = ObjectMapper().registerModule(KotlinModule())
                    val result =
                        mapper.readValue(
                            connectionResult.data as InputStream,
                            GetUserResult::class.java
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
                // No error detail is passed on, so callers can only tell failed apart from
                // timeout.
                callback(
                    ConnectionHelper.Companion.Result.failed(
                        null
                    )
                )
            }

            // 通信時間切れ
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // Timeout gets its own result type, so callers can handle it differently from
                // failed.
                callback(
                    ConnectionHelper.Companion.Result.timeout(
                        null
                    )
                )
            }
        }
    }
}
