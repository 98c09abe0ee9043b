/*
 * Sends an order dispatch request and reports the outcome. start serializes the request with
 * Utils.mapper on a Dispatchers.Default coroutine. orderDispatch posts it to the BASE_URL resource
 * plus a fixed path with a longer read timeout, then maps the ConnectionHelper status onto a
 * Result for the callback. The callback is a public var, so it can be swapped after construction,
 * and the one set when the response arrives is the one called.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.InputStream
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OrderDispatch(private val context: Context, var callback: (result: ConnectionHelper.Companion.Result<OrderDispatchResult>) -> Unit) {
    fun start(orderDispatchRequest: OrderDispatchRequest, token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            val json = Utils.mapper.writeValueAsString(orderDispatchRequest)
            orderDispatch(json, token)
        }
    }

    /**
     * Blocks its thread until the server answers or the read timeout passes, which is why start
     * runs it on Dispatchers.Default.
     */
    internal fun orderDispatch(json: String, token: String) {
        LogUtils().d("JSON: $json")
        val strUrl = context.getString(R.string.BASE_URL) + "api/v1/OrderDispatch"
        // The value is in milliseconds: API_TIMEOUT_SEC_LONG is 60000. The other two calls pass no
        // read timeout.
        val readTimeOut = Constans.API_TIMEOUT_SEC_LONG       // API通信のタイムアウトは60秒
        val result = ConnectionHelper.openPostConnection2(strUrl, "application/json", json.toByteArray(), token, readTimeOut)
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // JSON読み込み
                    val objectMapper = ObjectMapper().registerModule(KotlinModule())
                    // A body that cannot be read as OrderDispatchResult, or data that is not an
                    // InputStream, is turned into a failed result by the catch below.
                    val resultData = objectMapper.readValue(result.data as InputStream, OrderDispatchResult::class.java)
                    callback(ConnectionHelper.Companion.Result.success(resultData))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }
            }

            ConnectionHelper.Companion.Result.Status.FAILED ->
                callback(ConnectionHelper.Companion.Result.failed(null))

            ConnectionHelper.Companion.Result.Status.TIMEOUT ->
                callback(ConnectionHelper.Companion.Result.timeout(null))
        }
    }
}
