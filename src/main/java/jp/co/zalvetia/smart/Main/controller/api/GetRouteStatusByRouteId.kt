/*
 * Posts a route-status-by-route-id request as JSON to its endpoint and reports the parsed reply,
 * or a failure or timeout, to the callback. Unlike its siblings, it reads BASE_URL from a Context
 * given at construction instead of a global. start serializes on a Default-dispatcher coroutine
 * and calls getRouteStatusByRouteId. That method posts through ConnectionHelper2 and maps the
 * returned status to a Result, which carries the response code on success and on FAILED.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusByRouteIdRequest
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusByRouteIdResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holding the Context passed in here avoids a null global context. It also means the context is
 * referenced for as long as the running coroutine holds this object.
 */
class GetRouteStatusByRouteId (
    private val context: Context,
    private val callback: ((result: ConnectionHelper2.Companion.Result<GetRouteStatusByRouteIdResult>) -> Unit)
) {
    fun start(
        getRouteStatusByRouteIdRequest: GetRouteStatusByRouteIdRequest,
        token: String
    ) {
        // startメソッドは呼び出し元のスレッド上で実行される
        LogUtils().d("start: ")
        // サブスレッド内の処理を実行
        CoroutineScope(Dispatchers.Default).launch {
            // A serialization error or other throw outside the handled branches is reported to the
            // callback as failed.
            try {
                val mapper = ObjectMapper()
                    .registerModule(KotlinModule())
                val data = mapper.writeValueAsString(getRouteStatusByRouteIdRequest)
                // Runs inside the try, so an exception from the connection call is turned into a
                // failed result by the catch below.
                getRouteStatusByRouteId(data, token)
            } catch (e: Throwable) {
                e.printStackTrace()
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    private fun getRouteStatusByRouteId(data: String, token: String) {
        // このメソッドはサブスレッドで実行される

        LogUtils().d("JSON: $data")

        // The endpoint path is concatenated onto BASE_URL, which therefore needs a trailing
        // separator.
        val result = ConnectionHelper2.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/GetRouteStatusByRouteId",
            "application/json",
            data.toByteArray(Charsets.UTF_8),
            token
        )

        val getRouteStatusByRouteIdResult: GetRouteStatusByRouteIdResult?
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    val mapper = ObjectMapper()
                        .registerModule(KotlinModule())
                    // The parsing mapper is separate from the one in start; a body that cannot be
                    // mapped to GetRouteStatusByRouteIdResult throws and is caught below.
                    getRouteStatusByRouteIdResult = mapper.readValue(
                        result.data,
                        GetRouteStatusByRouteIdResult::class.java
                    )
                    callback(ConnectionHelper2.Companion.Result.success(
                        getRouteStatusByRouteIdResult,
                        result.responseCode
                    ))
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Parse failures lose the response code, so the callback sees null for both
                    // body and code.
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                // The response code is kept, so the callback can tell which HTTP status caused the
                // failure.
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                // A timeout reports no body and no response code.
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
        }
    }
}
