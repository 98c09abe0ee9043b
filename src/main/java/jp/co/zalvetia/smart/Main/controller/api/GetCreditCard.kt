/*
 * Fetches the credit card list: start turns the request into JSON on a Default-dispatcher
 * coroutine, execute posts it with the token to BASE_URL plus the GetCreditCard path, and the
 * response status is mapped to one ConnectionHelper2 result for the callback, which therefore runs
 * on that background thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * クレカリスト取得
 */
class GetCreditCard(private val context: Context, val callback: (ConnectionHelper2.Companion.Result<GetCreditCardResult>) -> Unit) {

    fun start(request: GetCreditCardRequest, token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            // With no onFailure, an exception from serialization or from execute is swallowed here
            // and the callback is never called.
            runCatching {
                val postStringData: String = Utils.mapper.writeValueAsString(request)
                execute(postStringData, token)
            }
        }
    }

    private fun execute(postStringData: String, token: String) {
        LogUtils().d("JSON: $postStringData")

        // BASE_URL comes from the constructor's context and must end with a slash, since the path
        // is appended as is.
        val myURL = context.getString(R.string.BASE_URL)+"api/v1/GetCreditCard"
        val result = ConnectionHelper2.openPostConnection2(
            myURL,
            "application/json",
            postStringData.toByteArray(),
            token
        )

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                // If the body cannot be mapped to GetCreditCardResult, the callback gets failed
                // without a response code, and the return keeps the success call below from also
                // running.
                val resultData = try {
                    ObjectMapper().registerModule(KotlinModule())
                        .readValue(result.data, GetCreditCardResult::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                    return
                }
                callback(ConnectionHelper2.Companion.Result.success(resultData, result.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
        }
    }
}
