/*
 * Asks the server whether a request point lies in an area where hire is available, following the
 * same start-then-execute path. start builds the JSON with the shared Utils.mapper on a
 * Dispatchers.Default coroutine. execute posts it to the BASE_URL resource plus a fixed path and
 * maps the response status onto a Result, which is passed to the callback on that background
 * thread. Unlike the other two calls, this class holds no Context; execute reads it from
 * ActivityList.context at call time.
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
import jp.co.zalvetia.smart.Main.model.api.IsInHireAvailableAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInHireAvailableAreaResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IsInHireAvailableArea(private val callback: (result: ConnectionHelper.Companion.Result<IsInHireAvailableAreaResult>) -> Unit) {
    fun start(request: IsInHireAvailableAreaRequest, token: String) {
        LogUtils().d("IF085 貸切有効地点判定")
        CoroutineScope(Dispatchers.Default).launch {
            // Exceptions here, including a null ActivityList.context below, are reported to the
            // callback as a failed result.
            runCatching {
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }.onFailure {
                it.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    internal fun execute(json: String, token: String) {
        LogUtils().d("JSON: $json")
        // Because the context is read here rather than held, execute depends on
        // ActivityList.context being set when the coroutine runs, not when the object was built.
        val context = ActivityList.context!!
        val strUrl = context.getString(R.string.BASE_URL) + "api/v1/IsInHireAvailableArea"
        val result = ConnectionHelper.openPostConnection2(strUrl, "application/json", json.toByteArray(), token)
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // JSON読み込み
                    val objectMapper = ObjectMapper().registerModule(KotlinModule())
                    // Parsing uses a fresh mapper rather than Utils.mapper; a failed cast or
                    // mapping is caught below and reported as failed.
                    val resultData = objectMapper.readValue(result.data as InputStream, IsInHireAvailableAreaResult::class.java)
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
