/*
 * Posts a sightseeing-spot recommendation request as JSON to the GetRecommendSightseeingSpot
 * endpoint under the BASE_URL string resource, and hands the outcome to the callback. start runs
 * on the caller's thread and only launches a Default-dispatcher coroutine. That coroutine
 * serializes the request with the shared Utils.mapper and calls execute, which posts it and maps
 * each transport status to a Result. So the callback is always invoked off the caller's thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotRequest
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * callback is a var and is read only when a result is ready, so replacing it before the coroutine
 * finishes redirects the outcome to the new function.
 */
class GetRecommendSightseeingSpot(
    var callback: ((result: ConnectionHelper2.Companion.Result<GetRecommendSightseeingSpotResult>) -> Unit)
) {
    fun start(
        request: GetRecommendSightseeingSpotRequest,
        token: String
    ) {
        // startメソッドは呼び出し元のスレッド上で実行される
        LogUtils().d("start: ")
        // サブスレッド内の処理を実行
        CoroutineScope(Dispatchers.Default).launch {
            // Any throw here, such as a serialization error or a null ActivityList.context, is
            // reported to the callback as failed.
            try {
                val mapper = Utils.mapper
                val data = mapper.writeValueAsString(request)
                // execute is called inside the try, so exceptions thrown by the connection call or
                // by the non-null assertion on the context also end in the catch below.
                execute(data, token)
            } catch (e: Throwable) {
                e.printStackTrace()
                // Both arguments are null here, unlike the FAILED branch, which keeps the server's
                // response code.
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    private fun execute(data: String, token: String) {
        // このメソッドはサブスレッドで実行される

        LogUtils().d("JSON: $data")

        // The endpoint path is appended directly to BASE_URL, so that resource must end with a
        // path separator for the URL to be well formed.
        val result = ConnectionHelper2.openPostConnection2(
            ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/GetRecommendSightseeingSpot",
            "application/json",
            data.toByteArray(Charsets.UTF_8), token
        )

        val getRecommendSightseeingSpotResult: GetRecommendSightseeingSpotResult?
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    // Parsing uses a fresh mapper with the Kotlin module rather than Utils.mapper,
                    // so settings on the shared mapper apply to the request but not to this
                    // response.
                    val mapper = ObjectMapper()
                        .registerModule(KotlinModule())
                    getRecommendSightseeingSpotResult = mapper.readValue(
                        result.data,
                        GetRecommendSightseeingSpotResult::class.java
                    )
                    // On success the response code from the connection result is passed along with
                    // the parsed body.
                    callback(
                        ConnectionHelper2.Companion.Result.success(
                            getRecommendSightseeingSpotResult,
                            result.responseCode
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A body that cannot be parsed into the result type is reported as failed with
                    // no response code, even though the HTTP call itself succeeded.
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                // A timeout carries neither a body nor a response code.
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
        }
    }
}
