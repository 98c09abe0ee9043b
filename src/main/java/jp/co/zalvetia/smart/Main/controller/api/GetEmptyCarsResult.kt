/*
 * Fetches the outcome of a dispatch request: start serializes the query on a Default-dispatcher
 * coroutine, execute posts it with the token to the GetEmptyCarsResult endpoint, and each response
 * status is reported to the callback on that background thread. Serialization errors and other
 * exceptions out of execute end as a failed result with null data and code.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsRsltRequest
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsRsltResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 配車リクエスト結果取得
 */
class GetEmptyCarsResult(var callback: (ConnectionHelper2.Companion.Result<GetEmptyCarsRsltResult>) -> Unit) {
    private var rsltResult: GetEmptyCarsRsltResult? = null

    fun start(request: GetEmptyCarsRsltRequest, token: String) {
        LogUtils().d("start: ")
        // Every call opens its own scope, so concurrent calls run independently and their
        // callbacks can arrive in any order.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                val postStringData: String = Utils.mapper.writeValueAsString(request)
                execute(postStringData, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    private fun execute(postStringData: String, token: String) {
        LogUtils().d("JSON: $postStringData")

        // The context comes from ActivityList, so it must be non-null when this runs; otherwise
        // runCatching catches the exception and the callback gets failed.
        val myURL = ActivityList.context!!.getString(R.string.BASE_URL)+"api/v1/GetEmptyCarsResult"
        val result = ConnectionHelper2.openPostConnection2(
            myURL,
            "application/json",
            postStringData.toByteArray(),
            token
        )

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    // A fresh ObjectMapper with KotlinModule is built per response so Jackson can
                    // construct the Kotlin result class; writing uses Utils.mapper instead.
                    val resultData = ObjectMapper().registerModule(KotlinModule())
                        .readValue(result.data, GetEmptyCarsRsltResult::class.java)
                    callback(ConnectionHelper2.Companion.Result.success(resultData, result.responseCode))
                } catch (e: Exception) {
                    // A body that does not parse, or an exception from the success callback above,
                    // lands here and yields failed with no response code.
                    e.printStackTrace()
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
        }
    }
}
