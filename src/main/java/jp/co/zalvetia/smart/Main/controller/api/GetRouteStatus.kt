/*
 * Posts a route-status request as JSON to the GetRouteStatus endpoint under the BASE_URL string
 * resource and delivers the parsed reply to the callback. start launches a Default-dispatcher
 * coroutine that serializes the request and calls execute. execute posts through ConnectionHelper
 * and turns its status into a Result. This Result type takes no response code, so the callback
 * cannot tell a server rejection from an unparsable body.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusRequest
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetRouteStatus (
    var callback: ((result: ConnectionHelper.Companion.Result<GetRouteStatusResult>) -> Unit)
) {
    private var result: GetRouteStatusResult? = null
    fun start(
        request: GetRouteStatusRequest,
        token: String
    ) {
        // startメソッドは呼び出し元のスレッド上で実行される
        LogUtils().d("start: ")
        // サブスレッド内の処理を実行
        CoroutineScope(Dispatchers.Default).launch {
            // A throw outside the handled branches, such as a null ActivityList.context, is
            // reported to the callback as failed.
            try {
                // A new mapper with the Kotlin module is built on every call, so Kotlin
                // constructor parameters and defaults are honoured when serializing the request.
                val mapper = ObjectMapper()
                    .registerModule(KotlinModule())
                val data = mapper.writeValueAsString(request)
                execute(data, token)
            } catch (e: Throwable) {
                e.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    private fun execute(data: String, token: String) {
        // このメソッドはサブスレッドで実行される

        LogUtils().d("JSON: $data")

        // The token is forwarded to the connection helper along with the UTF-8 body; the context
        // is read from the global ActivityList, so it must be set before start is called.
        val result = ConnectionHelper.openPostConnection2(
            ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/GetRouteStatus",
            "application/json",
            data.toByteArray(Charsets.UTF_8),
            token
        )

        val getRouteStatusResult: GetRouteStatusResult?
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    val mapper = ObjectMapper()
                        .registerModule(KotlinModule())
                    getRouteStatusResult = mapper.readValue(
                        result.data,
                        GetRouteStatusResult::class.java
                    )
                    // Only the parsed body reaches the callback; ConnectionHelper's success result
                    // has no slot for the HTTP status.
                    callback(ConnectionHelper.Companion.Result.success(
                        getRouteStatusResult
                    ))
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A response body that does not match GetRouteStatusResult ends here and looks
                    // the same to the callback as a FAILED connection.
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // Any response code the connection may have carried is dropped here.
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // Timeouts are passed on as their own status so callers can handle them apart from
                // failures.
                callback(ConnectionHelper.Companion.Result.timeout(null))
            }
        }
    }
}
