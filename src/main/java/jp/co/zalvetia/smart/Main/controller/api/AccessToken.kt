/*
 * Fetches an access token off the calling thread: start launches a coroutine on
 * Dispatchers.Default that runs getAccessToken, so the callback also runs on that background
 * thread. getAccessToken posts the form-encoded body to the OAuth/Token path under the BASE_URL
 * string resource through ConnectionHelper.openPostConnection2. It then turns the returned status
 * into a Result for the callback. A successful response is parsed by Jackson into
 * AccessTokenResult.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.common.AccessTokenResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AccessToken(val callback: (ConnectionHelper.Companion.Result<AccessTokenResult>) -> Unit) {

    fun start(context: Context, tokenRequest: String) {
        LogUtils().d("start: ")

        CoroutineScope(Dispatchers.Default).launch {
            getAccessToken(context, tokenRequest)
        }
    }

    private fun getAccessToken(context: Context, json: String, token: String = "") {
        // the request body and token carry credentials, so only their sizes are logged
        LogUtils().d("JSON: ${json.length} chars Token: ${token.length} chars")

        val url = context.getString(R.string.BASE_URL) + "OAuth/Token"
        val result = ConnectionHelper.openPostConnection2(url, "application/x-www-form-urlencoded; charset=UTF-8", json.toByteArray(), token)
        // Only SUCCESS, FAILED and TIMEOUT reach the callback; any other status falls into the
        // empty else branch and the callback is not called.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    val res = ObjectMapper().registerModule(KotlinModule()).readValue(result.data, AccessTokenResult::class.java)
                    callback(ConnectionHelper.Companion.Result.success(res))
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A body that Jackson cannot parse into AccessTokenResult is reported as
                    // failed, the same as a FAILED status.
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper.Companion.Result.timeout(null))
            }
            else -> {}
        }
    }
}
