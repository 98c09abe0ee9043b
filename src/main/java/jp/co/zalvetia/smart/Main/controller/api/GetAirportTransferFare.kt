/*
 * Requests an airport transfer fare: start serializes the request with the shared Utils.mapper on
 * a Dispatchers.Default coroutine and passes the JSON to execute, which posts it with the token
 * through ConnectionHelper2 and maps the outcome onto the callback. Every result here carries a
 * responseCode, forwarded from the connection on success and on FAILED but null when decoding
 * fails, on TIMEOUT, or when an exception escapes to start. The callback runs off the main thread
 * and, being a var, may be swapped between calls.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.InputStream

class GetAirportTransferFare(var callback: (ConnectionHelper2.Companion.Result<GetAirportTransferFareResult>) -> Unit) {

    fun start(request: GetAirportTransferFareRequest, token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            // Errors thrown outside the parse try are reported here to the callback as failed.
            runCatching {
                // Encoding uses the shared Utils.mapper, while decoding below builds a new mapper
                // with KotlinModule on each response.
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper2.Companion.Result.failed(null, responseCode = null))
            }
        }
    }

    private fun execute(json: String, token: String) {
        LogUtils().d("JSON: $json")
        // This throws when ActivityList.context is unset, and runCatching in start reports the
        // error as failed. BASE_URL must end with a slash.
        val baseUrl: String = ActivityList.context!!.getString(R.string.BASE_URL)
        val url = baseUrl + "api/v1/GetAirportTransferFare"
        ConnectionHelper2.openPostConnection2(url, "application/json",json.toByteArray(), token).let {
            when (it.status) {
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    try {
                        val mapper = ObjectMapper().registerModule(KotlinModule())
                        // A body that is not an InputStream or not matching JSON throws into the
                        // catch; a throw from the callback inside this try also lands there,
                        // calling the callback a second time.
                        val i = mapper.readValue(
                            it.data as InputStream,
                            GetAirportTransferFareResult::class.java
                        )
                        callback(ConnectionHelper2.Companion.Result.success(i, responseCode = it.responseCode))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // The response code is dropped here even though the connection reported
                        // SUCCESS, because the body could not be decoded.
                        callback(ConnectionHelper2.Companion.Result.failed(null, responseCode = null))
                    }
                }
                ConnectionHelper2.Companion.Result.Status.FAILED -> {
                    // Besides SUCCESS, only FAILED keeps the connection's response code.
                    callback(ConnectionHelper2.Companion.Result.failed(null,responseCode = it.responseCode))
                }
                ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                    // Any status other than these three falls to else and leaves the callback
                    // uncalled.
                    callback(ConnectionHelper2.Companion.Result.timeout(null, responseCode = null))
                }
                else ->{}
            }
        }
    }
}
