/*
 * Posts an edited user record as JSON to the UpdateUser endpoint and passes the outcome to the
 * constructor's callback. start serializes the request with Jackson inside a Default-dispatcher
 * coroutine. updateUser then reads BASE_URL from the Context the caller supplies and sends the
 * body with the token. A parsed body is delivered as success, and a FAILED or TIMEOUT status
 * becomes failed or timeout with null data.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.InputStream
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.UpdateUserRequest
import jp.co.zalvetia.smart.Main.model.api.UpdateUserResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdateUser(private val callback: (ConnectionHelper.Companion.Result<UpdateUserResult>) -> Unit) {
    /**
     * The context is used only to read BASE_URL, but the coroutine holds it until the request
     * finishes.
     */
    fun start(context : Context,updateRequest : UpdateUserRequest, token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val json = ObjectMapper()
                    .registerModule(KotlinModule())
                    .writeValueAsString(updateRequest)

                // Throwables from serialization or the request are reported to the callback as
                // failed.
                updateUser(context,json, token)
            } catch (ignore: Throwable) {
                //何も出力しない
                callback(ConnectionHelper.Companion.Result.failed(null))
            }

        }
    }

    private fun updateUser(context: Context,json: String, token: String) {
        LogUtils().d("JSON: $json")
        LogUtils().d("JSON: $json")
        // This call blocks the worker thread until the server answers or the helper reports a
        // timeout. The target URL is BASE_URL followed directly by api/v1/UpdateUser.
        val result = ConnectionHelper.openPostConnection2(
            context
                .getString(R.string.BASE_URL) + "api/v1/UpdateUser",
            "application/json",
            json.toByteArray(),
            token
        )
        // Only SUCCESS, FAILED and TIMEOUT produce a callback; any other status returns without
        // one.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    val parsed = ObjectMapper()
                        .registerModule(KotlinModule())
                        .readValue(
                            result.data as InputStream,
                            UpdateUserResult::class.java
                        )
                    // If this callback throws an Exception, the catch below calls the callback
                    // again with failed. If that call also throws, the Throwable reaches the catch
                    // in start, which calls the callback a third time.
                    callback(
                        ConnectionHelper.Companion.Result.success(parsed)
                    )
                } catch (e: Exception) {
                    // The stack trace is printed before the failure is reported, and the cause is
                    // not passed to the callback.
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
