/*
 * Asks the server to unregister the user and delivers the result to the constructor's callback.
 * start converts the UnregisterUserRequest to JSON on a Dispatchers.Default coroutine and hands it
 * to unregisterUser. unregisterUser posts that JSON with the token and turns the response status
 * into a Result. Because all of this happens inside that coroutine, the callback is called off the
 * main thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.UnregisterUserRequest
import jp.co.zalvetia.smart.Main.model.api.UnregisterUserResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UnregisterUser(private val callback: (ConnectionHelper.Companion.Result<UnregisterUserResult>) -> Unit) {
  fun start(context: Context, unregisterUserRequest: UnregisterUserRequest, token: String) {
    LogUtils().d("start: ")
    CoroutineScope(Dispatchers.Default).launch{
      // If request serialization or the connection throws, runCatching catches it and the
      // callback gets failed.
      kotlin.runCatching {
        val json: String =
          ObjectMapper().registerModule(KotlinModule()).writeValueAsString(unregisterUserRequest)
        unregisterUser(context, json, token)
      }.onFailure { e ->
        e.printStackTrace()
        callback(ConnectionHelper.Companion.Result.failed(null))
      }
    }
  }

  /**
   * ユーザーの登録を解除する
   * @param context: context
   * @param token: トークン
   */
  private fun unregisterUser(
    context: Context,
    json: String,
    token: String
  ) {
    LogUtils().d("JSON: $json")
    // The BASE_URL resource is joined to the path with no separator added.
    val urlStr = context.getString(R.string.BASE_URL) + "api/v1/UnregisterUser"
    val response =
      ConnectionHelper.openPostConnection2(
        urlStr,
        "application/json",
        json.toByteArray(),
        token
      )
    // FAILED and TIMEOUT map to failed and timeout with null data; a status outside these three
    // leaves the callback uncalled.
    when (response.status) {
      ConnectionHelper.Companion.Result.Status.SUCCESS -> {
        try {
          // The response data is parsed into UnregisterUserResult; a parse exception is caught and
          // becomes failed, so a SUCCESS status alone does not mean the callback gets success.
          val responseBody =
            ObjectMapper().registerModule(KotlinModule())
              .readValue(response.data, UnregisterUserResult::class.java)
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
