/*
 * Sends a GetHireModelCourseRequest as JSON to the api/v1/GetHireModelCourse endpoint and reports
 * the result through a callback. This follows the same path as the other request classes: start
 * serializes on a Dispatchers.Default coroutine, and execute posts through ConnectionHelper2 and
 * maps the status onto a result. The difference is that ConnectionHelper2's Result also carries an
 * HTTP response code, which is forwarded to the caller in some outcomes and set to null in others.
 * The callback runs on the coroutine's background thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * callback is a var that is read only when a result is ready. Assigning a new function after start
 * but before the response arrives sends that result to the new function.
 */
class GetHireModelCourse(
        // コールバック
        var callback: (result: ConnectionHelper2.Companion.Result<GetHireModelCourseResult>) -> Unit
) {

    // WEB API 実行 リクエスト
    fun start(
            request: GetHireModelCourseRequest,
            token: String
    ) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            // Exceptions from serialization or from execute are reported here to the callback as
            // failed.
            runCatching {
                // リクエストのJSON変換
                val requestJson = Utils.mapper.writeValueAsString(request)
                // api実行
                execute(requestJson, token)
            }.onFailure { e ->
                e.printStackTrace()
                // Both fields are null here, because any exception thrown before or during execute
                // leaves no response code to report.
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    // WEB API
    private fun execute(
            requestJson: String,
            token: String
    ) {
                LogUtils().d("JSON: $requestJson")
                // The path has no leading slash, since BASE_URL ends with one.
                val url = ActivityList.context!!.getString(R.string.BASE_URL) +
                        "api/v1/GetHireModelCourse"
                // 接続
                val result = ConnectionHelper2.openPostConnection2(
                        url,
                        "application/json",
                        requestJson.toByteArray(),
                        token
                )
                // Only success and FAILED forward result.responseCode. For example, a FAILED
                // result with responseCode 500 reaches the callback as failed(null, 500), but
                // unreadable JSON in a SUCCESS response arrives as failed(null, null). Any status
                // not listed here produces no callback.
                when (result.status) {
                    ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                        try {
                            // A new ObjectMapper is built for each response. If result.data is not
                            // an InputStream, or the JSON does not match GetHireModelCourseResult,
                            // the catch below reports failed(null, null).
                            val jsonObject = ObjectMapper()
                                    .registerModule(KotlinModule())
                                    .readValue(result.data as InputStream, GetHireModelCourseResult::class.java)
                            callback(
                                    ConnectionHelper2.Companion.Result.success(
                                            jsonObject,
                                            result.responseCode
                                    )
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                            callback(
                                    ConnectionHelper2.Companion.Result.failed(
                                            null,
                                            null
                                    )
                            )
                        }
                    }
                    ConnectionHelper2.Companion.Result.Status.FAILED -> {
                        callback(
                                ConnectionHelper2.Companion.Result.failed(
                                        null,
                                        result.responseCode
                                )
                        )
                    }
                    // The timeout is passed on with both fields null; no response code is
                    // forwarded even if the connection recorded one.
                    ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                        callback(
                                ConnectionHelper2.Companion.Result.timeout(
                                        null,
                                        null
                                )
                        )
                    }
                    else -> {
                    }
                }
            }

}
