/*
 * Fetches airport transfer options by posting a serialized request to the
 * GetAirportTransferOptions endpoint and reporting a decoded result, failed or timeout to the
 * callback. start runs on a Dispatchers.Default coroutine, turns the request into JSON with
 * Utils.mapper and calls execute, which resolves the URL through ActivityList.context, sends the
 * body with the token through ConnectionHelper and maps the connection status onto a result with
 * no response code. The callback therefore runs off the main thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.InputStream

class GetAirportTransferOptions(var callback: (ConnectionHelper.Companion.Result<GetAirportTransferOptionsResult>) -> Unit) {
    private var result: GetAirportTransferOptionsResult? = null

    fun start(request: GetAirportTransferOptionsRequest, token: String) {
        LogUtils().d("start: ")
        // Each call gets a new scope that is not stored, so several start calls may run at once
        // and call back in any order.
        CoroutineScope(Dispatchers.Default).launch {
            // Errors thrown outside the parse try are reported here to the callback as failed.
            runCatching {
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    private fun execute(json: String, token: String) {
        LogUtils().d("JSON: $json")
        // This throws when ActivityList.context is unset, and runCatching in start reports the
        // error as failed. BASE_URL must end with a slash.
        val baseUrl: String = ActivityList.context!!.getString(R.string.BASE_URL)
        // With BASE_URL "X/" this yields "X/api/v1/GetAirportTransferOptions"; without the
        // trailing slash the path would run into the base.
        val url = baseUrl + "api/v1/GetAirportTransferOptions"
        ConnectionHelper.openPostConnection2(url, "application/json",json.toByteArray(), token).let {
            when (it.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    try {
                        val mapper = ObjectMapper().registerModule(KotlinModule())
                        // A non-InputStream body or JSON that does not fit the result type throws
                        // and is reported as failed; a throw from the callback inside this try
                        // also lands in the catch, calling the callback again.
                        val i = mapper.readValue(
                            it.data as InputStream,
                            GetAirportTransferOptionsResult::class.java
                        )
                        callback(ConnectionHelper.Companion.Result.success(i))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback(ConnectionHelper.Companion.Result.failed(null))
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // FAILED and decoding errors both reach callers as failed with null data, so
                    // they cannot be told apart.
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    // Other statuses fall to else and produce no callback.
                    callback(ConnectionHelper.Companion.Result.timeout(null))
                }
                else ->{}
            }
        }
    }
}
