/*
 * Fetches the hire order-history detail from the server. start turns the request into JSON with
 * Utils.mapper inside a Dispatchers.Default coroutine, then hands it to execute. execute posts the
 * JSON with the token and maps the connection status to one callback call: success with the parsed
 * result, failed(null) or timeout(null). Nothing is kept between calls, and the callback runs on a
 * background thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 注文履歴詳細取得（貸切）のAPI
 *
 */
class GetHireOrderingHistoryDetail(
  private val callback: (ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>) -> Unit,
) {

  // 実行
  fun start(
    request: GetHireOrderingHistoryDetailRequest,
    token: String
  ) {

    LogUtils().d("IF071 注文履歴詳細取得（貸切）")
    CoroutineScope(Dispatchers.Default).launch {
      // Anything thrown outside execute's own catch, such as a null ActivityList.context, is
      // reported here to the callback as failed.
      try {
        Utils.mapper.writeValueAsString(request)
          .let {
            execute( it, token)
          }
      } catch ( e: Throwable ) {
        // failure
        e.printStackTrace()
        callback(ConnectionHelper.Companion.Result.Companion.failed(null))
      }
    }
  }

  // 実体
  private fun execute(
    json: String,
    token: String
  ) {

    LogUtils().d("JSON: $json")
    // The token is sent exactly as given, with no prefix added here. The URL is the BASE_URL
    // string resource joined directly to the versioned path, so that resource needs its trailing
    // slash.
    ConnectionHelper.openPostConnection2(
      ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/GetHireOrderingHistoryDetail",
      "application/json",
      json.toByteArray(),
      token
    ).let {
      when (it.status) {
        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
          try {
            // The whole body is read into a string as UTF-8 before parsing, and use closes the
            // reader afterwards. A null data throws here and falls to the catch below, so it is
            // reported as failed.
            val text = it.data!!.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
            // A fresh ObjectMapper with the Kotlin module is built for each response, separate
            // from Utils.mapper used for the request. Any read or mapping error becomes
            // failed(null), and no error detail reaches the callback.
            val result = ObjectMapper().registerModule(KotlinModule()).readValue(
              /* content = */ text,
              /* valueType = */ GetHireOrderingHistoryDetailResult::class.java
            )
            callback(ConnectionHelper.Companion.Result.Companion.success(result))
          } catch ( ex: Exception ) {
            ex.printStackTrace()
            callback(ConnectionHelper.Companion.Result.Companion.failed(null))
          }
        }
        ConnectionHelper.Companion.Result.Status.FAILED -> {
          callback(ConnectionHelper.Companion.Result.Companion.failed(null))
        }
        // Timeouts keep their own status so the caller can tell them apart from failures.
        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
          callback(ConnectionHelper.Companion.Result.Companion.timeout(null))
        }
      }
    }
  }
}
