/*
 * Sends a dispatch request: start serializes the request on a Default-dispatcher coroutine,
 * execute posts the JSON with the token to the GetEmptyCarsRequest endpoint, and the response
 * status becomes a ConnectionHelper2 result for the callback. Exceptions escaping execute are
 * turned into a failed result in start, so the callback is also reached on errors, and it runs on
 * the background thread rather than the main thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsReqRequest
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsReqResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 配車リクエスト
 */
class GetEmptyCarsRequest(var callback: (ConnectionHelper2.Companion.Result<GetEmptyCarsReqResult>) -> Unit) {
    private var result: GetEmptyCarsReqResult? = null

    fun start(request: GetEmptyCarsReqRequest, token: String) {
        LogUtils().d("start: ")
        // The new scope's job is discarded, so nothing cancels this work if the caller goes away.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                val postStringData: String = Utils.mapper.writeValueAsString(request)
                execute(postStringData, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    private fun execute(postStringData: String, token: String) {
        LogUtils().d("JSON: $postStringData")

        // ActivityList.context must be set before start: if it is null, the !! throws, runCatching
        // in start catches the exception, and the callback gets failed. BASE_URL must end with "/"
        // because the path is appended directly.
        val myURL = ActivityList.context!!.getString(R.string.BASE_URL)+"api/v1/GetEmptyCarsRequest"
        // The JSON string is sent as UTF-8 bytes, which is Kotlin's default for toByteArray,
        // together with the token; the helper's result carries status, data and response code.
        val result = ConnectionHelper2.openPostConnection2(
            myURL,
            "application/json",
            postStringData.toByteArray(),
            token
        )

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                // Because the success callback is inside the try, an exception thrown by the
                // callback itself is caught and followed by a failed callback.
                try {
                    val resultData = ObjectMapper().registerModule(KotlinModule())
                        .readValue(result.data, GetEmptyCarsReqResult::class.java)
                    callback(ConnectionHelper2.Companion.Result.success(resultData, result.responseCode))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                // Only this branch forwards the response code; parse failures and timeouts pass
                // null for both data and code.
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
        }
    }
}
