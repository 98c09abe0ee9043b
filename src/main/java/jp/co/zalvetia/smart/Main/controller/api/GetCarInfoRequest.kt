/*
 * Posts a GetCarInfoReqRequest as JSON to the car-info request endpoint and reports the outcome
 * through the callback given at construction. start serializes the request with the shared
 * Utils.mapper inside a Default-dispatcher coroutine and returns at once. execute then sends it
 * through ConnectionHelper2 and maps its SUCCESS, FAILED or TIMEOUT status onto a
 * ConnectionHelper2 Result. The callback therefore runs on that background thread, not the main
 * thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoReqRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoReqResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetCarInfoRequest (
    var callback: (ConnectionHelper2.Companion.Result<GetCarInfoReqResult>) -> Unit
) {
    /**
     * Each call launches in a new CoroutineScope that is not stored anywhere, so nothing here can
     * cancel the request once started.
     */
    fun start(request: GetCarInfoReqRequest, token: String) {
        LogUtils().d("start: ")
        // Any exception while serializing or sending, including a null ActivityList.context, is
        // caught by runCatching and reported to the callback as a failure.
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
        // The endpoint path is appended directly to the BASE_URL resource with no separator added,
        // and the body is the JSON as UTF-8 bytes.
        val result = ConnectionHelper2.openPostConnection2(ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/GetCarInfoRequest", "application/json", json.toByteArray(), token = token)
        // ステータスに応じて処理
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    // A new mapper is built for each response, separate from Utils.mapper, so
                    // settings on Utils.mapper do not affect parsing.
                    val objectMapper = ObjectMapper().registerModule(KotlinModule())
                    // SUCCESS is expected to carry an InputStream; a null one or unparseable
                    // JSON ends up in the catch below.
                    val carInfoResult = objectMapper.readValue(result.data!!, GetCarInfoReqResult::class.java)

                    // If the callback throws here, the catch below calls it a second time with
                    // failed(null, null).
                    callback(ConnectionHelper2.Companion.Result.success(carInfoResult, result.responseCode))
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The response code is dropped even though the connection reported SUCCESS, so
                    // a parse error looks the same to the caller as a serialization failure in
                    // start.
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }

            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                // Only this branch passes the server's response code along with a failure.
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }

            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                // A timeout carries neither data nor a response code.
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
        }
    }

}
