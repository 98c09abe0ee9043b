/*
 * Sends a favourite location to the server and returns the outcome through the constructor's
 * callback. start runs on a new Dispatchers.Default coroutine, serializes the
 * UpdateFavoriteLocationRequest to JSON and passes the string to updateFavoriteLocation.
 * updateFavoriteLocation posts it with the token and converts the ConnectionHelper status into a
 * Result. The callback is therefore invoked on a background thread, and each start call creates
 * its own scope.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.UpdateFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.UpdateFavoriteLocationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdateFavoriteLocation(private val callback: (ConnectionHelper.Companion.Result<UpdateFavoriteLocationResult>) -> Unit) {
  fun start(
    context: Context,
    updateFavoriteLocationRequest: UpdateFavoriteLocationRequest,
    token: String
  ) {
    LogUtils().d("start: ")
    CoroutineScope(Dispatchers.Default).launch{
      // Throwables from Jackson serialization or openPostConnection2 are captured here and
      // reported to the callback as failed.
      kotlin.runCatching {
        val json: String =
          ObjectMapper().registerModule(KotlinModule())
            .writeValueAsString(updateFavoriteLocationRequest)
        updateFavoriteLocation(context, json, token)
      }.onFailure { e ->
        e.printStackTrace()
        callback(ConnectionHelper.Companion.Result.failed(null))
      }
    }
  }

  /**
   * お気に入りの地点をサーバーに送信する
   * @param context: context
   * @param json: リクエストjson
   * @param token: トークン
   *
   */
  private fun updateFavoriteLocation(
    context: Context,
    json: String,
    token: String
  ) {
    LogUtils().d("JSON: $json")
    // The request goes to BASE_URL followed directly by api/v1/UpdateFavoriteLocation, so any
    // separating slash must be part of the resource value.
    val urlStr = context.getString(R.string.BASE_URL) + "api/v1/UpdateFavoriteLocation"
    // Kotlin's toByteArray encodes the JSON as UTF-8 by default before it is posted with the
    // token.
    val response =
      ConnectionHelper.openPostConnection2(
        urlStr,
        "application/json",
        json.toByteArray(),
        token
      )
    // Only SUCCESS, FAILED and TIMEOUT trigger the callback; any other status falls into the empty
    // else branch.
    when (response.status) {
      ConnectionHelper.Companion.Result.Status.SUCCESS -> {
        try {
          // A body that does not deserialize into UpdateFavoriteLocationResult is caught and
          // reported as failed.
          val responseBody =
            ObjectMapper().registerModule(KotlinModule())
              .readValue(response.data, UpdateFavoriteLocationResult::class.java)
          callback(ConnectionHelper.Companion.Result.success(responseBody))

        } catch (e: Exception) {
          e.printStackTrace()
          callback(ConnectionHelper.Companion.Result.failed(null))
        }
      }
      ConnectionHelper.Companion.Result.Status.FAILED -> {
        callback(ConnectionHelper.Companion.Result.failed(null))
      }
      ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
        callback(ConnectionHelper.Companion.Result.timeout(null))
      }
      else -> {
      }
    }
  }
}
