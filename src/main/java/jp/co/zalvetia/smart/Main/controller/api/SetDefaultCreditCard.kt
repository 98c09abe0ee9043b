/*
 * Posts a SetDefaultCreditCardRequest to api/v1/SetDefaultCreditCard on a background coroutine and
 * reports the outcome through a ConnectionHelper2 Result, which also carries an HTTP response
 * code. The context is held to resolve BASE_URL. The callback is invoked on a Dispatchers.Default
 * thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.SetDefaultCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.SetDefaultCreditCardResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SetDefaultCreditCard (
    private val context: Context,
    val callback: (ConnectionHelper2.Companion.Result<SetDefaultCreditCardResult>) -> Unit
) {
    fun start(request: SetDefaultCreditCardRequest, token: String) {
        LogUtils().d( "start: ")
        // An exception inside runCatching is dropped along with its Result, so the callback is not
        // called.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                // Serialization uses the shared Utils.mapper, while the response is read with a
                // fresh ObjectMapper.
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }
        }
    }

    private fun execute(json: String, token: String) {
        // JSONをログ出力
        LogUtils().d("JSON: $json")
        // レスポンス JSON
        val result = ConnectionHelper2.openPostConnection2(context.getString(R.string.BASE_URL) + "api/v1/SetDefaultCreditCard", "application/json", json.toByteArray(Charsets.UTF_8), token)
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                val r = try {
                    ObjectMapper().registerModule(KotlinModule()).readValue(result.data, SetDefaultCreditCardResult::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A parse failure reports null for both data and response code.
                    return callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
                return callback(ConnectionHelper2.Companion.Result.success(r, result.responseCode))
            }
            // A server-side failure keeps the response code so callers can tell error kinds apart.
            ConnectionHelper2.Companion.Result.Status.FAILED ->
                return callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            // Timeouts carry no response code, and any other status returns without calling back.
            ConnectionHelper2.Companion.Result.Status.TIMEOUT ->
                return callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            else ->
                return
        }
    }
}
