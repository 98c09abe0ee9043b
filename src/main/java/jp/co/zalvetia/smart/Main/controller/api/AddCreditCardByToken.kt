/*
 * Registers a card from a token: start turns an AddCreditCardByTokenRequest into JSON with
 * Utils.mapper in a coroutine on Dispatchers.Default. execute then posts that JSON and the token
 * to api/v1/AddCreditCardByToken under the BASE_URL string resource via
 * ConnectionHelper2.openPostConnection2. The callback is invoked from that background coroutine
 * with a Result built from the returned status. Success holds the parsed
 * AddCreditCardByTokenResult plus the response code, FAILED holds only the response code, and a
 * timeout, parse error or serialization error holds neither.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardByTokenRequest
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardByTokenResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddCreditCardByToken(
    private val context: Context,
    val callback: (ConnectionHelper2.Companion.Result<AddCreditCardByTokenResult>) -> Unit
) {

    fun start(request: AddCreditCardByTokenRequest, token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            // runCatching catches exceptions from writeValueAsString and from the callback, and
            // reports them to the callback as failed.
            runCatching {
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    private fun execute(json: String, token: String) {
        // the request body holds card data, so only its size is logged
        LogUtils().d("JSON: ${json.length} chars")

        val url = context.getString(R.string.BASE_URL) + "api/v1/AddCreditCardByToken"
        val result = ConnectionHelper2.openPostConnection2(url, "application/json", json.toByteArray(), token)
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    // A fresh ObjectMapper with KotlinModule parses the response, while the
                    // request was serialized with the shared Utils.mapper.
                    val res = ObjectMapper().registerModule(KotlinModule()).readValue(result.data, AddCreditCardByTokenResult::class.java)
                    // An exception from the callback lands in the catch below, which calls the
                    // callback once more with a failed result.
                    callback(ConnectionHelper2.Companion.Result.success(res, result.responseCode))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                // Only this branch forwards the server's response code on failure.
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
            else -> {}
        }
    }
}
