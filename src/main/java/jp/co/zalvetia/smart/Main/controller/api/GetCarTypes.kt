/*
 * Posts a GetCarTypesRequest as JSON to the car-type name endpoint and delivers a ConnectionHelper
 * Result to the callback. start serializes the request on a Default-dispatcher coroutine and
 * returns immediately. execute sends it with ConnectionHelper, not ConnectionHelper2, then parses
 * a SUCCESS body into GetCarTypesResult or passes on FAILED or TIMEOUT. Unlike the
 * ConnectionHelper2 calls, none of these results carries a response code. The callback runs on the
 * background thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 車種名取得API
class GetCarTypes(
    var callback: (ConnectionHelper.Companion.Result<GetCarTypesResult>) -> Unit
) {
    private var result: GetCarTypesResult? = null

    fun start(request: GetCarTypesRequest, token: String) {
        LogUtils().d("start: ")
        // The scope is created per call and not retained, so the request cannot be cancelled here.
        CoroutineScope(Dispatchers.Default).launch {
            // The inner catch logs serialization and send errors; in that case the callback is
            // called with failed(null).
            runCatching {
                // This try catches every Exception, so runCatching only receives other Throwables,
                // and those are not passed to the callback.
                try {
                    val json = Utils.mapper.writeValueAsString(request)
                    execute(json, token)
                } catch (e: Exception) {
                    // Only the message is logged here, with no stack trace, unlike the parse
                    // failure below.
                    LogUtils().d(e.message ?: e.toString())
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }

            }
        }
    }

    // APIを実行
    private fun execute(requestJson: String, accessToken: String) {
        LogUtils().d("JSON: $requestJson")
        // API 送信・受信 実行
        val result = ConnectionHelper.openPostConnection2(ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/GetCarTypes", "application/json", requestJson.toByteArray(), token = accessToken)
        // ステータスに応じて処理
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // A separate Kotlin-aware mapper is built for each response instead of reusing
                    // Utils.mapper.
                    val objectMapper = ObjectMapper().registerModule(KotlinModule())
                    // SUCCESS must carry an InputStream; a null one or bad JSON lands in the
                    // catch.
                    val json = result.data!!
                    val carTypesResult = objectMapper.readValue(json, GetCarTypesResult::class.java)
                    // An exception thrown by the callback here is caught below and produces a
                    // second, failed call.
                    callback(ConnectionHelper.Companion.Result.success(carTypesResult))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // The HTTP response code is not forwarded, so every server-side failure looks the
                // same to the caller.
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // A timeout is reported with null data and is the only outcome not shown as
                // failed.
                callback(ConnectionHelper.Companion.Result.timeout(null))
            }
        }
    }
}
