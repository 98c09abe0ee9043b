/*
 * Posts a CheckHireOrderAvailableRequest as JSON to the CheckHireOrderAvailable endpoint on a
 * Dispatchers.Default coroutine and passes the parsed result, a failure or a timeout to the
 * callback. It takes the same start-then-execute path as the other calls, but it uses
 * ConnectionHelper's single-argument Result, so no HTTP response code reaches the callback. It
 * reads the base URL through the shared ActivityList.context rather than through a context passed
 * in. The callback runs on the background thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.openPostConnection2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.CheckHireOrderAvailableRequest
import jp.co.zalvetia.smart.Main.model.api.CheckHireOrderAvailableResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CheckHireOrderAvailable(private val callback: (ConnectionHelper.Companion.Result<CheckHireOrderAvailableResult>) -> Unit) {
  fun start(request: CheckHireOrderAvailableRequest,token:String) {
    LogUtils().d("IF057 貸切予約可能期間確認")
    CoroutineScope(Dispatchers.Default).launch {
      try {
        val json = Utils.mapper.writeValueAsString(request)
        execute(json,token)
      } catch (e: Throwable) {
        e.printStackTrace()
        callback(Result.failed(null))
      }
    }
  }

  internal fun execute(json: String,token: String) {
    LogUtils().d("JSON: " + json)
    // A null ActivityList.context throws here; the catch in start reports it to callback as a
    // failure.
    val url = "${ ActivityList.context!!.getString(R.string.BASE_URL)}api/v1/CheckHireOrderAvailable"
    val result = openPostConnection2(urlName = url, contentType = "application/json", data = json.toByteArray(), token = token)

    when (result.status) {
      Result.Status.SUCCESS -> {
        try {
          // A fresh mapper with the Kotlin module parses the body into
          // CheckHireOrderAvailableResult. Serialising the request in start uses Utils.mapper
          // instead.
          val mapper = ObjectMapper()
          mapper.registerModule(KotlinModule())

          (result.data as InputStream).let {
            val obj = mapper.readValue(it, CheckHireOrderAvailableResult::class.java)
            callback(Result.success(obj))
          }

        } catch (ex: Exception) {
          ex.printStackTrace()
          callback(Result.failed(null))
        }
      }

      // FAILED and TIMEOUT both carry null data, so a caller can tell them apart only by status.
      Result.Status.FAILED -> callback(Result.failed(null))
      Result.Status.TIMEOUT -> callback(Result.timeout(null))
    }
  }
}
