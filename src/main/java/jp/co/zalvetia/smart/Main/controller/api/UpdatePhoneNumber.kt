/*
 * Sends a phone-number update to the server and reports the outcome only through the callback
 * given to the constructor. start serializes the request to JSON with Jackson on a
 * Default-dispatcher coroutine, then updatePhoneNumber posts it with the token and maps the
 * response status onto a Result. The base URL comes from a string resource read through
 * ActivityList.context, so that context must be set before start is called. The callback runs on a
 * background worker thread, not on the thread that called start.
 */
package jp.co.zalvetia.smart.Main.controller.api

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.InputStream
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.UpdatePhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.UpdatePhoneNumberResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdatePhoneNumber(private val callback: (ConnectionHelper.Companion.Result<UpdatePhoneNumberResult>) -> Unit) {
    fun start(updatePhoneNumberRequest: UpdatePhoneNumberRequest, token: String) {
        LogUtils().d("start: ")
        // A fresh CoroutineScope is made for each call, and nothing here cancels it, so the
        // request runs to its end once launched.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val json = ObjectMapper()
                    .registerModule(KotlinModule())
                    .writeValueAsString(updatePhoneNumberRequest)
                // A throwable raised before any callback, such as a null context at the !!, is
                // reported here to the callback as failed.
                updatePhoneNumber(json, token)
            } catch (ignore: Throwable) {
                //何も出力しない
                runCatching { callback(ConnectionHelper.Companion.Result.failed(null)) }
            }

        }
    }

    private fun updatePhoneNumber(json: String, token: String) {
        LogUtils().d("JSON: $json")
        // The post runs synchronously on this coroutine thread, and BASE_URL is joined to the path
        // with no separator added, so the resource must end with a slash.
        val result = ConnectionHelper.openPostConnection2(
            ActivityList.context!!
                .getString(R.string.BASE_URL) + "api/v1/UpdatePhoneNumber",
            "application/json",
            json.toByteArray(),
            token
        )
        // Any status other than the three listed falls to the else branch, and then no callback is
        // made.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {

                    // If data is not an InputStream, the cast throws ClassCastException, and
                    // Jackson parse errors also throw; both are caught below and reported as
                    // failed.
                    val parsed = ObjectMapper()
                        .registerModule(KotlinModule())
                        .readValue(
                            result.data as InputStream,
                            UpdatePhoneNumberResult::class.java
                        )
                    callback(
                        ConnectionHelper.Companion.Result.success(parsed)
                    )
                } catch (e: Exception) {
                    // The success callback sits inside this try, so an Exception thrown by the
                    // callback itself also leads to a second, failed callback.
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
            else -> {}
        }
    }
}
