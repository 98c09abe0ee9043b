/*
 * Deletes a favourite location on the server: start serialises the request into JSON on a
 * Default-dispatcher coroutine, and deleteFavoriteLocation posts it with the token to the
 * DeleteFavoriteLocation endpoint under BASE_URL. The connection status decides the callback:
 * SUCCESS parses the body into DeleteFavoriteLocationResult, while FAILED and TIMEOUT pass null
 * data. These results carry no response code, and the Context is passed in on each call rather
 * than held by the instance.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.DeleteFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.DeleteFavoriteLocationResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteFavoriteLocation(private val callback: (result: ConnectionHelper.Companion.Result<DeleteFavoriteLocationResult>) -> Unit) {
    fun start(context: Context, deleteFavoriteRequest: DeleteFavoriteLocationRequest, token: String) {
        LogUtils().d("start: ")
        // The callback runs on this background coroutine, so any UI work in it must be moved to
        // the main thread by the caller.
        CoroutineScope(Dispatchers.Default).launch {
            // Any exception from serialising or connecting is reported to the callback as failed.
            runCatching {
                val mapper = ObjectMapper().registerModule(KotlinModule())
                val json = mapper.writeValueAsString(deleteFavoriteRequest)
                deleteFavoriteLocation(context, json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    private fun deleteFavoriteLocation(context: Context, json: String, token: String) {
        LogUtils().d("JSON: $json")
        val connResult = ConnectionHelper.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/DeleteFavoriteLocation",
            "application/json",
            json.toByteArray(),
            token
        )
        when (connResult.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    val mapper = ObjectMapper().registerModule(KotlinModule())
                    // On SUCCESS the body is expected to be an InputStream; a wrong type or
                    // unparsable JSON is caught below and reported as failed.
                    val result = mapper.readValue(connResult.data as InputStream, DeleteFavoriteLocationResult::class.java)
                    callback(ConnectionHelper.Companion.Result.success(result))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // A FAILED status is reported exactly like a parse failure, with null data and no
                // code, so callers cannot tell the two apart.
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper.Companion.Result.timeout(null))
            }
        }
    }
}
