/*
 * Fetches the detail of one taxi order from the server and returns it through a callback as a
 * ConnectionHelper Result. start serializes the request with a new Kotlin-aware ObjectMapper and
 * calls getTaxiOrderHistoryDetail inside a coroutine on Dispatchers.Default. Both the network call
 * and the callback therefore run off the main thread. Results here carry no response code:
 * success, failed and timeout each take only the body or null.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.InputStream
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetTaxiOrderHistoryDetail(private val context: Context, private var callback: ((result: ConnectionHelper.Companion.Result<GetTaxiOrderHistoryDetailResult>) -> Unit)) {

    fun start(getTaxiOrderHistoryDetailRequest: GetTaxiOrderHistoryDetailRequest, token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            // Exceptions escaping getTaxiOrderHistoryDetail, including request serialization in
            // the argument, are reported here to the callback as failed.
            runCatching {
                getTaxiOrderHistoryDetail(
                    context,
                    ObjectMapper().registerModule(KotlinModule()).writeValueAsString(getTaxiOrderHistoryDetailRequest),
                    token
                )
            }.onFailure { e ->
                e.printStackTrace()
                // The stack trace above keeps the cause visible, because the Result passed here
                // holds only null.
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    /**
     * The context parameter shadows the constructor property; when called from start, both refer
     * to the same object.
     */
    private fun getTaxiOrderHistoryDetail(context: Context, json: String, token: String) {
        LogUtils().d("JSON: $json")
        val result = ConnectionHelper.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/GetTaxiOrderHistoryDetail",
            "application/json", json.toByteArray(), token
        )
        // Any status other than SUCCESS, FAILED and TIMEOUT leaves the callback uncalled.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    val ret = ObjectMapper()
                        .registerModule(KotlinModule())
                        .readValue(result.data as InputStream, GetTaxiOrderHistoryDetailResult::class.java)
                    callback(ConnectionHelper.Companion.Result.success(ret))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // The server's response code is dropped here, so callers see the same failed(null)
                // as for a parse error.
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper.Companion.Result.timeout(null))
            }
            else -> {}
        }
    }
}
