/*
 * Asks the server whether unread notifications exist: start serialises the request to JSON on a
 * Dispatchers.Default coroutine, and execute posts it with the token to the
 * CheckUnreadNotification endpoint. The response body is parsed into CheckUnreadNotificationResult
 * and handed to the callback. Any throw during serialisation, posting or parsing becomes a failed
 * Result. The callback is invoked on the background thread.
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
import jp.co.zalvetia.smart.Main.model.api.CheckUnreadNotificationRequest
import jp.co.zalvetia.smart.Main.model.api.CheckUnreadNotificationResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CheckUnreadNotification(private val context: Context, val callback: (ConnectionHelper2.Companion.Result<CheckUnreadNotificationResult>) -> Unit) {
  fun start(request: CheckUnreadNotificationRequest, token:String) {
    LogUtils().d("start: ")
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

  internal fun execute(json: String, token:String) {
    LogUtils().d("JSON: " + json)
    // BASE_URL must end with a slash, because the path is joined to it directly.
    val url = "${context.getString(R.string.BASE_URL)}api/v1/CheckUnreadNotification"
    val result = openPostConnection2(urlName = url, contentType = "application/json", data = json.toByteArray(), token = token)

    when (result.status) {
      Result.Status.SUCCESS -> {
        try {
          // Registering KotlinModule lets Jackson fill the result through its Kotlin constructor.
          val mapper = ObjectMapper()
          mapper.registerModule(KotlinModule())

          (result.data as InputStream).let {
            val obj = mapper.readValue(it, CheckUnreadNotificationResult::class.java)
            // Success carries both the parsed object and the HTTP response code.
            callback(Result.success(obj,result.responseCode))
          }

        } catch (ex: Exception) {
          ex.printStackTrace()
          callback(Result.failed(null,null))
        }
      }

      // FAILED keeps the response code so the caller can tell server errors apart; a timeout
      // reports null for both values.
      Result.Status.FAILED -> callback(Result.failed(null,result.responseCode))
      Result.Status.TIMEOUT -> callback(Result.timeout(null,null))
    }
  }


}
