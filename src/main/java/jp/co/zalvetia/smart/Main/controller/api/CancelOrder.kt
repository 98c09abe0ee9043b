/*
 * Posts a cancel request to the server in the background and reports the outcome to the callback
 * given at construction. start turns the request into JSON on a Dispatchers.Default coroutine, and
 * execute posts it with the token and maps the connection status to a success, failed or timeout
 * Result. The callback runs on that background thread, so a caller that touches views must switch
 * threads itself.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.openPostConnection2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CancelOrder(private val context: Context, var callback: (ConnectionHelper2.Companion.Result<CancelOrderResult>) -> Unit) {
  fun start(request: CancelOrderRequest,token:String) {
    LogUtils().d("start: ")
    // Any throw before a callback call is reported to callback as failed.
    CoroutineScope(Dispatchers.Default).launch {
      try {
        val json = Utils.mapper.writeValueAsString(request)
        execute(json,token)
      } catch (e: Throwable) {
        e.printStackTrace()
        callback(Result.failed(null,null))
      }
    }
  }

  internal fun execute(json: String,token: String) {
    LogUtils().d("JSON: " + json)
    // The path is appended with no separator, so the BASE_URL string resource must end in a slash
    // for the address to be well formed.
    val url = "${context.getString(R.string.BASE_URL)}api/v1/CancelOrder"
    val result = openPostConnection2(urlName = url, contentType = "application/json", data = json.toByteArray(), token = token)

    when (result.status) {
      Result.Status.SUCCESS -> {
        try {
          // Registering the Kotlin module lets Jackson build CancelOrderResult through its Kotlin
          // constructor.
          val mapper = ObjectMapper()
          mapper.registerModule(KotlinModule())

          (result.data as InputStream).let {
            val obj = mapper.readValue(it, CancelOrderResult::class.java)
            callback(Result.success(obj,result.responseCode))
          }

        } catch (ex: Exception) {
          ex.printStackTrace()
          callback(Result.failed(null,null))
        }
      }

      // Only FAILED passes the server's response code on; a timeout reports null for both values.
      Result.Status.FAILED -> callback(Result.failed(null,result.responseCode))
      Result.Status.TIMEOUT -> callback(Result.timeout(null,null))
    }
  }
}
