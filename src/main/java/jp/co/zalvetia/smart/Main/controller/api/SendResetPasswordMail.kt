/*
 * Sends a SendResetPasswordMailRequest as JSON to api/v1/SendResetPasswordMail on a background
 * coroutine and passes the mapped result to the constructor callback. start serializes the
 * request, then sendResetPassword posts it with the token and turns the connection status into a
 * success, failed or timeout Result. The callback runs on a Dispatchers.Default thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.SendResetPasswordMailRequest
import jp.co.zalvetia.smart.Main.model.api.SendResetPasswordMailResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SendResetPasswordMail(
    private val callback: (ConnectionHelper.Companion.Result<SendResetPasswordMailResult>) -> Unit
) {
    fun start(context: Context, resetTokenRequest: SendResetPasswordMailRequest, token: String) {
        LogUtils().d( "start: ")
        // If serialization or the request throws, runCatching swallows the exception and no
        // callback is delivered.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                val json = resetTokenRequest.let {
                    ObjectMapper().registerModule(KotlinModule()).writeValueAsString(it)
                }

                sendResetPassword(context, json, token)
            }
        }
    }

    /**
     * The URL is BASE_URL followed directly by the endpoint path, and the body is the JSON encoded
     * as UTF-8.
     */
    private fun sendResetPassword(context: Context, json: String, token: String) {
        // JSONをログ出力
        LogUtils().d("JSON: $json")
        // レスポンス JSON
        val result = ConnectionHelper.openPostConnection2(context.getString(R.string.BASE_URL) + "api/v1/SendResetPasswordMail", "application/json", json.toByteArray(Charsets.UTF_8), token)
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // A body that fails to parse is downgraded to a failed Result with null data
                // instead of propagating.
                val parsed = try {
                    ObjectMapper().registerModule(KotlinModule()).readValue(result.data, SendResetPasswordMailResult::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return callback(ConnectionHelper.Companion.Result.failed(null))
                }
                return callback(ConnectionHelper.Companion.Result.success(parsed))
            }
            ConnectionHelper.Companion.Result.Status.FAILED ->
                return callback(ConnectionHelper.Companion.Result.failed(null))
            // Any status outside SUCCESS, FAILED and TIMEOUT ends silently.
            ConnectionHelper.Companion.Result.Status.TIMEOUT ->
                return callback(ConnectionHelper.Companion.Result.timeout(null))
            else ->
                return
        }
    }
}
