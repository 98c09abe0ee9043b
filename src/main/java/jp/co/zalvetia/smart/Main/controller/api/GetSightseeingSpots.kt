/*
 * Sends a POST request for sightseeing spots to the server and passes the outcome to a callback.
 * start serializes the request with Utils.mapper and runs execute in a new coroutine. execute
 * builds the URL from the BASE_URL string resource, posts the JSON and token through
 * ConnectionHelper2.openPostConnection2, and turns the returned status into a Result. The callback
 * is a var, so it is read only when a result is ready and can be replaced between calls.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.InputStream
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetSightseeingSpotsRequest
import jp.co.zalvetia.smart.Main.model.api.GetSightseeingSpotsResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetSightseeingSpots(
    var callback: ((result: ConnectionHelper2.Companion.Result<GetSightseeingSpotsResult>) -> Unit)
) {

    fun start(request: GetSightseeingSpotsRequest, token: String) {
        LogUtils().d("start: ")
        // Runs on Dispatchers.Default, so the callback also runs on a background thread.
        // Any exception thrown outside execute's own try is reported to the callback as failed.
        CoroutineScope(Dispatchers.Default).launch {
            // Serialization happens inside runCatching, so a request Jackson cannot write still
            // ends in a failed Result rather than an uncaught coroutine exception.
            runCatching { execute(Utils.mapper.writeValueAsString(request), token) }
                .onFailure { callback(ConnectionHelper2.Companion.Result.failed(null, null)) }
        }
    }

    internal fun execute(json: String, token: String) {
        LogUtils().d("JSON: $json")
        // Throws if ActivityList.context is null. The runCatching in start reports that to the
        // callback as failed.
        val result = ConnectionHelper2.openPostConnection2(
            "${ActivityList.context!!.getString(R.string.BASE_URL)}api/v1/GetSightseeingSpots",
            "application/json", json.toByteArray(), token
        )
        // Only SUCCESS, FAILED and TIMEOUT reach the callback; any other status falls into the
        // empty else and no callback is made.
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    val ret =
                        ObjectMapper().registerModule(KotlinModule()).readValue(result.data as InputStream, GetSightseeingSpotsResult::class.java)
                    callback(ConnectionHelper2.Companion.Result.success(ret, result.responseCode))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                // Apart from success, this is the only branch that forwards result.responseCode;
                // the timeout branch passes null for both values.
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
            else -> {}
        }
    }

}
