/*
 * Sends a user-preference update to the server and reports the outcome through the callback given
 * to the constructor. start serializes the request to JSON with Jackson on a Dispatchers.Default
 * coroutine. setUserPreference then posts that JSON with the token and maps the ConnectionHelper
 * status to a Result. The callback therefore runs on a background thread, not the main thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.SetUserPreferenceRequest
import jp.co.zalvetia.smart.Main.model.api.SetUserPreferenceResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SetUserPreference(private val callback: (ConnectionHelper.Companion.Result<SetUserPreferenceResult>) -> Unit) {
  fun start(context: Context, setUserPreferenceRequest: SetUserPreferenceRequest, token: String) {
    LogUtils().d("start: ")
    CoroutineScope(Dispatchers.Default).launch{
      // Exceptions from serializing or sending are held by runCatching and reported to the
      // callback as failed.
      kotlin.runCatching {
        val json: String =
          ObjectMapper().registerModule(KotlinModule()).writeValueAsString(setUserPreferenceRequest)
        setUserPreference(context, json, token)
      }.onFailure { e ->
        e.printStackTrace()
        callback(ConnectionHelper.Companion.Result.failed(null))
      }
    }
  }

  /**
   * ユーザー設定をセットする
   * @param context: context
   * @param token: トークン
   */
  private fun setUserPreference(
    context: Context,
    json: String,
    token: String
  ) {

    LogUtils().d("JSON: $json")
    // The endpoint path is appended directly to the BASE_URL resource, so any separating slash
    // must come from that resource value.
    val urlStr = context.getString(R.string.BASE_URL) + "api/v1/SetUserPreference"
    val response =
      ConnectionHelper.openPostConnection2(
        urlStr,
        "application/json",
        json.toByteArray(),
        token
      )
    // Success, failure and timeout each lead to one callback call; any other status reaches the
    // empty else branch and the callback is not invoked.
    when (response.status) {
      ConnectionHelper.Companion.Result.Status.SUCCESS -> {
        // A response body that Jackson cannot map to SetUserPreferenceResult is reported as failed
        // rather than success.
        try {
          val responseBody =
            ObjectMapper().registerModule(KotlinModule())
              .readValue(response.data, SetUserPreferenceResult::class.java)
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
