/*
 * Deletes a credit card on the server: start serialises the request to JSON on a background
 * coroutine, and execute posts it with the token to the DeleteCreditCard endpoint under BASE_URL.
 * The connection status then decides what the callback receives. A successful connection has its
 * body parsed into DeleteCreditCardResult. A connection failure, a timeout, a parse error or any
 * earlier exception gives a failed or timeout result instead.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.DeleteCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.DeleteCreditCardResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteCreditCard(private val context: Context, val callback: (result: ConnectionHelper2.Companion.Result<DeleteCreditCardResult>) -> Unit) {
    fun start(request: DeleteCreditCardRequest, token : String) {
        LogUtils().d("start: ")
        // The callback is invoked from this Default-dispatcher coroutine, not the main thread, so
        // callers that touch views must switch threads themselves.
        CoroutineScope(Dispatchers.Default).launch {
            // Any exception from serialising or connecting is reported here to the callback as
            // failed.
            runCatching {
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    private fun execute(json: String, token : String) {
        LogUtils().d("JSON: $json")
        // The path is appended straight onto BASE_URL, so BASE_URL needs to end with a slash for
        // the URL to be well formed.
        val connResult = ConnectionHelper2.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/DeleteCreditCard",
            "application/json",
            json.toByteArray(),
            token
        )
        when (connResult.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    val mapper = ObjectMapper().registerModule(KotlinModule())
                    // The cast expects a SUCCESS result to carry its body as an InputStream; a
                    // wrong type or malformed JSON lands in the catch below.
                    val result = mapper.readValue(connResult.data as InputStream, DeleteCreditCardResult::class.java)
                    callback(ConnectionHelper2.Companion.Result.success(result,connResult.responseCode))
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A parse failure drops the response code, while the FAILED branch below
                    // passes it on to the caller.
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                callback(ConnectionHelper2.Companion.Result.failed(null, connResult.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
        }
    }
}
