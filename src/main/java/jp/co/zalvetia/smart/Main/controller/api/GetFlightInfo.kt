/*
 * Fetches flight information. start serializes the request with the shared Utils.mapper inside a
 * Dispatchers.Default coroutine and passes the JSON to execute. execute posts it with the token to
 * the GetFlightInfo endpoint under BASE_URL. The connection status from ConnectionHelper2 is
 * turned into a Result for the callback, and here the Result also carries the HTTP response code.
 * The base URL is read through the global ActivityList.context, so that context must be set before
 * a request is made.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoRequest
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * フライト情報取得制御
 */
class GetFlightInfo(var callback: (Result<GetFlightInfoResult>) -> Unit) {

    fun start(request: GetFlightInfoRequest, token: String) {
        LogUtils().d("start: ")
        // This runs off the main thread; serialization or network exceptions are reported to
        // the callback as failed.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(Result.failed(null, null))
            }
        }
    }

    /**
     * フライト情報取得
     */
    internal fun execute(json: String, token: String) {
        // execute is internal, so code in the same module can call it directly on its own thread;
        // exceptions then propagate to that caller instead of becoming a failed callback.
        LogUtils().d("JSON: $json")
        val result = ConnectionHelper2.openPostConnection2(
                ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/GetFlightInfo",
                "application/json", json.toByteArray(), token)
        // The response code is passed on only for success and failed; a parse error and a timeout
        // both report null for it.
        when (result.status) {
            Result.Status.SUCCESS -> {
                try {
                    // Parsing uses a fresh ObjectMapper with KotlinModule rather than
                    // Utils.mapper, so any settings on the shared mapper do not apply to the
                    // response.
                    val data = ObjectMapper()
                            .registerModule(KotlinModule())
                            .readValue(result.data, GetFlightInfoResult::class.java)
                    callback(Result.success(data, result.responseCode))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(Result.failed(null, null))
                }
            }
            Result.Status.FAILED -> {
                callback(Result.failed(null, result.responseCode))
            }
            Result.Status.TIMEOUT -> {
                callback(Result.timeout(null, null))
            }
        }
    }

}
