/*
 * Requests the hire options by posting a GetHireOptionsRequest as JSON to api/v1/GetHireOptions,
 * and hands the parsed GetHireOptionsResult or a failure status to the constructor's callback.
 * start does the serialization on a Dispatchers.Default coroutine and passes the JSON and token to
 * execute. execute sends the POST through ConnectionHelper and translates SUCCESS, FAILED and
 * TIMEOUT into callback results. Because everything after start runs in that coroutine, the
 * callback is invoked off the main thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetHireOptions(
        // コールバック
        private val callback: (result: ConnectionHelper.Companion.Result<GetHireOptionsResult>) -> Unit
) {

    /**
     * The call does not wait for the network. Each call launches its own coroutine in a new scope
     * that is not kept anywhere.
     */
    fun start(
            request: GetHireOptionsRequest,
            token: String
    ) {
        LogUtils().d("IF030 貸切オプション取得")
        CoroutineScope(Dispatchers.Default).launch {
            // Exceptions from serialization or from execute, including a null
            // ActivityList.context, are reported here to the callback as failed.
            runCatching {
                val requestJson = Utils.mapper.writeValueAsString(request)
                // api実行
                execute(requestJson, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    // WEB API
    private fun execute(
            requestJson: String,
            token: String
    ) {
        LogUtils().d("JSON: $requestJson")

        val url = ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/GetHireOptions"
        // 接続
        val result = ConnectionHelper.openPostConnection2(
                url,
                "application/json",
                requestJson.toByteArray(),
                token
        )
        // Only a timeout is reported as timeout(null). A FAILED status, a response that cannot be
        // parsed and any exception caught in start all become failed(null). Any other status
        // leaves the callback uncalled.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // Parsing uses a freshly built ObjectMapper with the Kotlin module, not
                    // Utils.mapper. The cast assumes a successful result holds an InputStream, and
                    // either a failed cast or bad JSON reaches the catch below.
                    val jsonObject = ObjectMapper()
                            .registerModule(KotlinModule())
                            .readValue(result.data as InputStream, GetHireOptionsResult::class.java)
                    callback(
                            ConnectionHelper.Companion.Result.success(
                                    jsonObject
                            )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(
                            ConnectionHelper.Companion.Result.failed(
                                    null
                            )
                    )
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                callback(
                        ConnectionHelper.Companion.Result.failed(
                                null
                        )
                )
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                callback(
                        ConnectionHelper.Companion.Result.timeout(
                                null
                        )
                )
            }
            else -> {
            }
        }
    }
}
