/*
 * Adds a credit card: start serializes an AddCreditCardRequest to JSON with Utils.mapper inside a
 * coroutine on Dispatchers.Default. execute then posts it with the token to api/v1/AddCreditCard
 * under the BASE_URL string resource through ConnectionHelper2, so execute and the callback run on
 * a background thread. The ConnectionHelper2 status becomes the Result handed to the callback.
 * Success carries the parsed AddCreditCardResult and the response code, FAILED keeps the response
 * code, and timeouts or local errors carry neither.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddCreditCard(
    private val context: Context,
    val callback: (ConnectionHelper2.Companion.Result<AddCreditCardResult>) -> Unit
) {

    fun start(request: AddCreditCardRequest, token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            // If serialization fails, or the callback itself throws, runCatching catches the
            // error and reports it to the callback as failed.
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

        val url = context.getString(R.string.BASE_URL) + "api/v1/AddCreditCard"
        val result = ConnectionHelper2.openPostConnection2(url, "application/json", json.toByteArray(), token)
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    val res = ObjectMapper().registerModule(KotlinModule()).readValue(result.data, AddCreditCardResult::class.java)
                    // If the callback throws here, the catch below calls it again with a failed
                    // result, so one request can reach the callback twice.
                    callback(ConnectionHelper2.Companion.Result.success(res, result.responseCode))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                // A FAILED status keeps result.responseCode, while a parse error above reports
                // null for it.
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                // Timeouts report neither data nor a response code.
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
            else -> {}
        }
    }
}
