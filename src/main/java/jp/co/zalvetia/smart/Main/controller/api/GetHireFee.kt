/*
 * Posts a hire-fee request as JSON and reports the parsed GetHireFeeResult through the
 * constructor's callback. start serializes the request with the shared Utils.mapper inside a
 * Dispatchers.Default coroutine and calls the private execute. execute builds the URL from the
 * global ActivityList.context, posts the body with the token through ConnectionHelper and
 * translates SUCCESS, FAILED and TIMEOUT into the matching Result. Only success carries data. Each
 * start launches its own untracked coroutine, so overlapping calls can deliver their callbacks in
 * any order.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * IF035 貸切料金取得
 */
class GetHireFee(private val callback: (Result<GetHireFeeResult>) -> Unit) {

    fun start(request: GetHireFeeRequest, token: String) {
        LogUtils().d("IF035 貸切料金取得")
        // This runs off the main thread, so the callback is invoked there; exceptions thrown
        // before it are reported to it as failed.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                // Serialization goes through the shared mapper, while the response is later read
                // with a separately built ObjectMapper.
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(Result.failed(null))
            }
        }
    }

    private fun execute(json: String, token: String) {
        LogUtils().d("JSON: $json")
        // ActivityList.context must be non-null; otherwise this throws and, under runCatching, the
        // callback gets failed.
        val result = ConnectionHelper.openPostConnection2(
                ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/GetHireFee",
                "application/json", json.toByteArray(), token)
        when (result.status) {
            Result.Status.SUCCESS    -> {
                // A malformed or unexpected body becomes failed; a throw from the success callback
                // also lands here and is followed by a failed callback.
                try {
                    val data = ObjectMapper()
                            .registerModule(KotlinModule())
                            .readValue(result.data, GetHireFeeResult::class.java)
                    callback(Result.success(data))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(Result.failed(null))
                }
            }
            Result.Status.FAILED     -> {
                callback(Result.failed(null))
            }
            // Timeout stays a separate status from failed, so the caller can tell the two apart;
            // neither carries data.
            Result.Status.TIMEOUT    -> {
                callback(Result.timeout(null))
            }
        }
    }
}
