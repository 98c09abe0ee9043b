/*
 * Posts a hire-order landmark request to the server's GetLandmarksForHireOrder endpoint and hands
 * the decoded reply to the constructor's callback. start serializes the request with Utils.mapper
 * inside a Dispatchers.Default coroutine. execute then sends the JSON with the token to a URL
 * built from the BASE_URL string resource and maps the connection status onto a success, failed or
 * timeout Result. The callback therefore runs on that background thread, not the Android main
 * thread, so UI work in it must be switched over.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderRequest
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetLandmarksForHireOrder(private val callback: (Result<GetLandmarksForHireOrderResult>) -> Unit) {

    fun start(request: GetLandmarksForHireOrderRequest, token: String) {
        LogUtils().d("IF076 貸切用ランドマーク取得")
        CoroutineScope(Dispatchers.Default).launch {
            // Any exception thrown inside, including from a null ActivityList.context, is caught
            // and reported to the callback as failed.
            runCatching {
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(Result.failed(null))
            }
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun execute(json: String, token: String) {
        LogUtils().d("JSON: $json")
        // The endpoint path is appended directly to BASE_URL, so that resource is expected to end
        // with a slash; the body is the UTF-8 bytes of the JSON string.
        val result = ConnectionHelper.openPostConnection2(ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/GetLandmarksForHireOrder", "application/json", json.toByteArray(), token)

        when(result.status) {
            Result.Status.SUCCESS -> {
                try {
                    // Decoding uses a fresh ObjectMapper with the Kotlin module rather than
                    // Utils.mapper; a body that does not fit GetLandmarksForHireOrderResult throws
                    // here and becomes a failed result in the catch below.
                    val response = ObjectMapper().registerModule(KotlinModule()).readValue(result.data as InputStream, GetLandmarksForHireOrderResult::class.java)
                    callback(Result.success(response))
                } catch(e:Exception) {
                    e.printStackTrace()
                    callback(Result.failed(null))
                }
            }
            Result.Status.FAILED -> {
                callback(Result.failed(null))
            }
            Result.Status.TIMEOUT -> {
                // Timeouts keep their own status instead of being folded into failed, so the
                // caller can tell the two apart.
                callback(Result.timeout(null))
            }
            else -> {

            }
        }
    }
}
