/*
 * Posts a GetHireGolfCourseRequest, serialized to JSON, to the api/v1/GetHireGolfCourse endpoint
 * and reports the outcome through the callback given to the constructor. start serializes the
 * request with the shared Utils.mapper inside a coroutine on Dispatchers.Default and then calls
 * execute. execute builds the URL from the BASE_URL string resource, posts the body and token
 * through ConnectionHelper, and turns the connection status into a ConnectionHelper Result. The
 * callback therefore runs on a background thread, so a caller that updates views must switch to
 * the main thread itself.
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
import jp.co.zalvetia.smart.Main.model.api.GetHireGolfCourseRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireGolfCourseResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetHireGolfCourse(
        // コールバック
        private val callback: (result: ConnectionHelper.Companion.Result<GetHireGolfCourseResult>) -> Unit
) {

    /**
     * Returns at once; the outcome arrives later through the callback, and the token is handed
     * unchanged to the connection call.
     */
    fun start(
            request: GetHireGolfCourseRequest,
            token: String
    ) {
        LogUtils().d("IF034 ゴルフ場一覧取得")
        CoroutineScope(Dispatchers.Default).launch {
            // An exception from serializing the request or from execute, such as a null
            // ActivityList.context, is caught here and reported to the callback as failed.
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

        val url = ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/GetHireGolfCourse"
        // 接続
        val result = ConnectionHelper.openPostConnection2(
                url,
                "application/json",
                requestJson.toByteArray(),
                token
        )
        // Only TIMEOUT is reported distinctly. A FAILED status, an unreadable response and any
        // exception caught in start all reach the callback as failed(null), so the caller cannot
        // tell them apart. Statuses other than these three produce no callback at all.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // The response is parsed with a new ObjectMapper carrying the Kotlin module,
                    // not with Utils.mapper. The cast expects a SUCCESS result to hold an
                    // InputStream, and a failed cast or bad JSON falls to the catch below.
                    val jsonObject = ObjectMapper()
                            .registerModule(KotlinModule())
                            .readValue(result.data as InputStream, GetHireGolfCourseResult::class.java)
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
