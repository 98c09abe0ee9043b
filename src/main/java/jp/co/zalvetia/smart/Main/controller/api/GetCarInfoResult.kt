/*
 * Sends a GetCarInfoRsltRequest as a JSON POST to the car-info result endpoint and hands a
 * ConnectionHelper2 Result to the constructor's callback. start serializes on a Default-dispatcher
 * coroutine and returns without waiting. execute posts the body with the caller's token, then
 * parses a SUCCESS body into GetCarInfoRsltResult or reports FAILED and TIMEOUT. The callback is
 * invoked on the background thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoRsltRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoRsltResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetCarInfoResult(
    var callback: (ConnectionHelper2.Companion.Result<GetCarInfoRsltResult>) -> Unit
) {
    /**
     * A fresh CoroutineScope is made per call and not kept, so an in-flight request cannot be
     * cancelled from this class.
     */
    fun start(request: GetCarInfoRsltRequest, token: String) {
        LogUtils().d("start: ")
        // Exceptions from serialization or from execute, such as a null ActivityList.context, are
        // caught here and delivered to the callback as failed(null, null).
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    // APIを実行
    private fun execute (json: String, token: String) {
        LogUtils().d("JSON: " + json)
        // BASE_URL from resources is joined to the path with plain string concatenation; the JSON
        // is sent as UTF-8 bytes.
        val result = ConnectionHelper2.openPostConnection2(ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/GetCarInfoResult", "application/json", json.toByteArray(), token = token)
        // ステータスに応じて処理
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    // Parsing uses its own Kotlin-aware mapper per response, not Utils.mapper.
                    val objectMapper = ObjectMapper().registerModule(KotlinModule())
                    // A null stream or malformed JSON throws here and is turned into failed(null,
                    // null) below.
                    val carInfoResult = objectMapper.readValue(result.data!!, GetCarInfoRsltResult::class.java)

                    // The callback runs inside the try, so an exception it throws is caught below
                    // and triggers a second failed(null, null) call.
                    callback(ConnectionHelper2.Companion.Result.success(carInfoResult, result.responseCode))
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The response code is discarded here, so the caller cannot tell a malformed
                    // body from any other local failure.
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }

            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                // The failure keeps the response code so the caller can inspect it.
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }

            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                // Both data and response code are null for a timeout.
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
        }
    }

}
