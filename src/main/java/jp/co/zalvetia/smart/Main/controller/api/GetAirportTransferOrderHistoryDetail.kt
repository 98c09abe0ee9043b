/*
 * Sends an airport-transfer order-history-detail request to the server and returns the parsed
 * reply through the callback given at construction. start turns the request into JSON with the
 * shared Utils.mapper on a background coroutine, then passes it to execute. execute builds the
 * URL, posts it with the token through ConnectionHelper2 and makes exactly one callback call based
 * on the connection status. The success and FAILED results carry the HTTP response code. When
 * reached through start, the callback runs on a Default-dispatcher thread, not the main thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.InputStream
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result.Status
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetAirportTransferOrderHistoryDetail (val context: Context,var callback: (Result<GetAirportTransferOrderHistoryDetailResult>) -> Unit){

    fun start(requestOrder: GetAirportTransferOrderHistoryDetailRequest,token: String) {
        LogUtils().d("start: ")
        // Each call creates a new, unowned CoroutineScope, so the request is not tied to any
        // lifecycle and several starts can run at once.
        CoroutineScope(Dispatchers.Default).launch {
            // Any exception while serializing or connecting is reported here to callback as
            // failed.
            kotlin.runCatching {
                val json = Utils.mapper.writeValueAsString(requestOrder)
                execute(json,token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(Result.failed(responseCode = null))
            }
        }
    }

    internal fun execute(json: String,token: String) {
        LogUtils().d("JSON: ${json}")
        // The BASE_URL resource is concatenated with no separator, so it must end with a slash.
        val pathSetting = "${context.getString(R.string.BASE_URL)}api/v1/GetAirportTransferOrderHistoryDetail"
        // Kotlin's toByteArray() encodes as UTF-8 by default.
        val postBytes = json.toByteArray()
        val result = ConnectionHelper2.openPostConnection2(pathSetting,"application/json", postBytes,token)
        when (result.status) {
            Status.SUCCESS -> {
                try {
                    // If data is null the cast throws, the catch below handles it and the caller
                    // gets failed.
                    val resultJson = result.data as InputStream
                    // A fresh ObjectMapper with KotlinModule parses the reply, separate from
                    // Utils.mapper, which serialized the request.
                    val body: GetAirportTransferOrderHistoryDetailResult = ObjectMapper()
                        .registerModule(KotlinModule())
                        .readValue(resultJson, GetAirportTransferOrderHistoryDetailResult::class.java)
                    callback(Result.success(body,result.responseCode))
                } catch (e: Exception) {
                    // JSON変換エラー
                    e.printStackTrace()
                    // Parse errors report a null code even though the server did answer.
                    callback(Result.failed(responseCode = null))
                }
            }
            // Keeping the server's response code lets the caller tell HTTP errors apart from local
            // failures, which carry null.
            Status.FAILED -> callback(Result.failed(responseCode = result.responseCode))
            Status.TIMEOUT -> callback(Result.timeout(responseCode = null)) // タイムアウト
        }
    }
}
