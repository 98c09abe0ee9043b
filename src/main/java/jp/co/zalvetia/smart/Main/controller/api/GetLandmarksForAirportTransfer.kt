/*
 * Fetches landmark information for airport transfer. start turns the request into JSON with
 * Utils.mapper on a Dispatchers.Default coroutine, and execute posts it to the versioned
 * api/v1/GetLandmarksForAirportTransfer path. The connection status decides the single callback
 * result. SUCCESS is parsed into GetLandmarksForAirportTransferResult, FAILED and parse errors
 * become failed(null), and TIMEOUT becomes timeout(null). The token is passed on as given, without
 * the Bearer prefix that GetLandmark adds.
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
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForAirportTransferRequest
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForAirportTransferResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 空港直渡し情報取得 API
 *
 */
class GetLandmarksForAirportTransfer  (
  var callback: (ConnectionHelper.Companion.Result<GetLandmarksForAirportTransferResult>) -> Unit,
) {

  // 実行
  fun start(
    request: GetLandmarksForAirportTransferRequest,
    token: String
  ) {
    LogUtils().d("start: ")
    // Runs on Dispatchers.Default, so the callback is invoked off the main thread. A serialization
    // error or a null ActivityList.context is reported to the callback as failed.
    CoroutineScope(Dispatchers.Default).launch {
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
    // The address is the BASE_URL resource joined directly to the path, so that resource needs its
    // trailing slash. The body is the JSON encoded as UTF-8, which is the default charset for
    // Kotlin's toByteArray.
    ConnectionHelper.openPostConnection2(
      ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/GetLandmarksForAirportTransfer",
      "application/json",
      json.toByteArray(),
      token
    ).let {
      when (it.status) {
        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
          try {
            // Jackson reads straight from the stream, using a new mapper per response with
            // KotlinModule registered so Kotlin constructor parameters can be bound. A null data
            // fails the cast inside this try and ends as failed(null).
            val result = ObjectMapper().registerModule(KotlinModule()).readValue(
              /* content = */ (it.data as InputStream),
              /* valueType = */ GetLandmarksForAirportTransferResult::class.java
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
        // A timeout is kept distinct from failure so the callback receives the timeout status
        // instead of failed.
        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
          callback(ConnectionHelper.Companion.Result.Companion.timeout(null))
        }
      }
    }
  }
}
