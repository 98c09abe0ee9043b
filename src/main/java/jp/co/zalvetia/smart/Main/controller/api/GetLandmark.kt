/*
 * Requests landmark data. start serializes a LandmarkRequest with Utils.mapper inside a
 * Dispatchers.Default coroutine. execute posts the JSON to the unversioned api/GetLandmark path
 * and turns the connection result into one callback call. Unlike the other two request classes,
 * this one puts the Bearer prefix from Constans in front of the token. The callback is a var that
 * is read only when a result is delivered, so reassigning it before a request finishes changes who
 * receives that result.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.InputStream
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.LandmarkRequest
import jp.co.zalvetia.smart.Main.model.api.LandmarkResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ランドマーク取得API
class GetLandmark (
  var callback: (ConnectionHelper.Companion.Result<LandmarkResult>) -> Unit,
    ) {
  private var landmark: LandmarkResult? = null

  fun start(
    landmarkRequest: LandmarkRequest,
    token: String,
  ) {
    LogUtils().d("start: ")
    // Runs on Dispatchers.Default, so the callback is invoked off the main thread. Errors outside
    // execute's catch are reported to the callback as failed.
    CoroutineScope(Dispatchers.Default).launch {
      try {
        Utils.mapper.writeValueAsString(landmarkRequest)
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

  private fun execute(
    json: String,
    token: String,
  ) {
    LogUtils().d("JSON: $json")

    // For a token abc, the value passed on is the BEARER constant followed directly by abc. How
    // ConnectionHelper uses this fourth argument is decided inside openPostConnection2.
    ConnectionHelper.openPostConnection2(
      ActivityList.context!!.getString(R.string.BASE_URL) + "api/GetLandmark",
      "application/json",
      json.toByteArray(),
      Constans.HEADER_PLUS.BEARER.value + token,
    ).let {
      when (it.status) {
        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
          try {
            // The response stream goes straight to Jackson and is not first read into a string. A
            // null data fails the InputStream cast inside this try and is reported as
            // failed(null), just like a parse error.
            val result = ObjectMapper().registerModule(KotlinModule()).readValue(
              /* content = */ (it.data as InputStream),
              /* valueType = */ LandmarkResult::class.java)
            callback(ConnectionHelper.Companion.Result.Companion.success(result))
          } catch ( ex: Exception ) {
            ex.printStackTrace()
            callback(ConnectionHelper.Companion.Result.Companion.failed(null))
          }
        }
        ConnectionHelper.Companion.Result.Status.FAILED -> {
          callback(ConnectionHelper.Companion.Result.Companion.failed(null))
        }
        // A timeout is reported with its own status rather than folded into failed.
        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
          callback(ConnectionHelper.Companion.Result.Companion.timeout(null))
        }
      }
    }
  }
}
