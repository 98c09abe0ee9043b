/*
 * Fetches airport transfer spot data and returns the parsed result through the callback. start
 * serializes the request with Utils.mapper on a Default-dispatcher coroutine and calls execute.
 * execute takes BASE_URL from ActivityList.context, so that context must be set before start runs.
 * It posts through ConnectionHelper, reads the whole body as UTF-8 text and then parses it. Unlike
 * the ConnectionHelper2-based caller, none of the Result values passed to callback carry an HTTP
 * response code.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.BufferedReader
import java.io.InputStreamReader
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetAirportTransferSpot(
    var callback: (Result<GetAirportTransferSpotResult>) -> Unit
) {
    private var result: GetAirportTransferSpotResult? = null

    fun start(request: GetAirportTransferSpotRequest, token: String) {
        LogUtils().d("start: ")
        // The scope is created per call and owned by nothing, so it runs to completion even if the
        // calling screen is gone.
        CoroutineScope(Dispatchers.Default).launch {
            // runCatching also catches that !! failure, so with a null context callback gets
            // failed.
            kotlin.runCatching {
                val json = Utils.mapper.writeValueAsString(
                    request
                )
                execute(json,token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(Result.failed())
            }
        }
    }

    internal fun execute(json: String,Token: String) {
        LogUtils().d("JSON: $json")
        // Concatenated directly, so BASE_URL must end with a slash.
        val pathSetting =
            "${ActivityList.context!!.getString(R.string.BASE_URL)}api/v1/GetAirportTransferSpot"
        val postBytes = json.toByteArray()
        val result =
            ConnectionHelper.openPostConnection2(pathSetting, "application/json", postBytes, Token)
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // A null data throws here and is reported as failed by the catch. use closes
                    // the reader and the underlying stream after the full text is read.
                    val text = BufferedReader(InputStreamReader(result.data!!, Charsets.UTF_8)).use { it.readText() }
                    val body: GetAirportTransferSpotResult =
                        ObjectMapper().registerModule(KotlinModule())
                            .readValue(text, GetAirportTransferSpotResult::class.java)
                    // The success result carries only the body, with no response code.
                    callback(ConnectionHelper.Companion.Result.success(body))
                } catch (e: Exception) {
                    // JSON変換エラー
                    e.printStackTrace()
                    callback(ConnectionHelper.Companion.Result.failed())
                }
            }
            // FAILED and TIMEOUT are passed through with no body.
            ConnectionHelper.Companion.Result.Status.FAILED -> callback(Result.failed())
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> callback(Result.timeout()) // タイムアウト
        }
    }
}
