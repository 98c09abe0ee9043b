/*
 * Sends a phone-number authentication request to the server in the background and returns the
 * outcome only through the callback passed to the constructor. start serializes the request with a
 * new Jackson mapper that has the Kotlin module registered. authPhoneNumber then posts the JSON
 * with the token and turns the connection status into a success, failed or timeout result. The
 * callback runs on a Default dispatcher thread, not the main thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.AuthPhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.AuthPhoneNumberResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AuthPhoneNumber (
    private val callback: (ConnectionHelper.Companion.Result<AuthPhoneNumberResult>) -> Unit) {

    fun start(context: Context, authPhoneNumberRequest: AuthPhoneNumberRequest, token: String){
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch{
            // An exception from serializing or sending is reported here to the callback as failed.
            runCatching {
                val json = ObjectMapper().registerModule(KotlinModule()).writeValueAsString(authPhoneNumberRequest)
                authPhoneNumber(context, json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    private fun authPhoneNumber(context: Context, json: String, token: String) {
        // The whole serialized request is logged here, unlike the size-only log used for the card
        // request.
        LogUtils().d("JSON: ${json}")

        // This path has no leading slash and is appended to BASE_URL, which ends in a slash.
        val result = ConnectionHelper.openPostConnection2(context.getString(R.string.BASE_URL) +  "api/v1/AuthPhoneNumber", "application/json", json.toByteArray(), token)

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // If the callback throws after a successful parse, the catch below calls it
                    // again with failed, so a caller may see both outcomes.
                    val res = ObjectMapper().registerModule(KotlinModule()).readValue(result.data, AuthPhoneNumberResult::class.java)
                    callback(ConnectionHelper.Companion.Result.success(res))//呼び出し元に返す
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(ConnectionHelper.Companion.Result.failed(null))//呼び出し元に返す
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                callback(ConnectionHelper.Companion.Result.failed(null))//呼び出し元に返す
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // A timeout is reported separately from failed, with null data.
                callback(ConnectionHelper.Companion.Result.timeout(null))
            }
            else -> {
                //TODO 未対応の結果　どうする？
            }
        }
    }
}
