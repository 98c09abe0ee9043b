/*
 * Sends a favourite-location request to the server as a JSON POST and delivers the parsed answer
 * through the callback given to the constructor. start serializes the request inside a
 * Dispatchers.Default coroutine and hands the JSON to getFavoriteLocation. getFavoriteLocation
 * posts it with the token and maps the connection status onto the same Result kind: success with
 * the parsed body, or failed or timeout with a null payload. Every outcome reaches the callback on
 * that background thread, not the main thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.model.api.GetFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetFavoriteLocationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 登録場所取得
 */
class GetFavoriteLocation(private val callback: (Result<GetFavoriteLocationResult>) -> Unit) {

    fun start(context: Context, getFavoriteRequest: GetFavoriteLocationRequest, token: String) {
        LogUtils().d("start: ")
        // The new scope is not stored anywhere, so the launched job cannot be cancelled from here
        // and is not tied to the caller's lifecycle.
        CoroutineScope(Dispatchers.Default).launch {
            // Any exception from serialization or the request is reported here to the callback as
            // failed.
            runCatching {
                val json = ObjectMapper().registerModule(KotlinModule()).writeValueAsString(getFavoriteRequest)
                getFavoriteLocation(context, json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(Result.failed(null))
            }
        }
    }

    private fun getFavoriteLocation(context: Context, json: String, token: String) {
        LogUtils().d("JSON: $json")
        // The endpoint path is appended directly to the BASE_URL string resource, so that resource
        // must end with a slash; the body is the JSON encoded as UTF-8.
        val result = ConnectionHelper.openPostConnection2(
                context.getString(R.string.BASE_URL) + "api/v1/GetFavoriteLocation",
                "application/json", json.toByteArray(), token)
        when (result.status) {
            Result.Status.SUCCESS    -> {
                // A body that does not map onto GetFavoriteLocationResult is reported as failed
                // instead of thrown; an exception thrown by the success callback itself is also
                // caught here, which causes a second, failed callback.
                try {
                    val data = ObjectMapper()
                            .registerModule(KotlinModule())
                            .readValue(result.data, GetFavoriteLocationResult::class.java)
                    callback(Result.success(data))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(Result.failed(null))
                }
            }
            Result.Status.FAILED     -> {
                callback(Result.failed(null))
            }
            Result.Status.TIMEOUT    -> {
                callback(Result.timeout(null))
            }
        }
    }
}
