/*
 * Requests a user token from the OAuth/Token endpoint and delivers the parsed UserTokenResult to
 * the constructor's callback. start launches getUserToken on a Default-dispatcher coroutine and
 * passes the body string through unchanged, so the caller must already have built it as
 * form-urlencoded text. A Throwable outside the parse try block is not turned into a callback and
 * leaves the coroutine instead.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.InputStream
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.common.UserTokenResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UserToken(private val callback: (ConnectionHelper.Companion.Result<UserTokenResult>) -> Unit) {

    /**
     * tokenRequest is forwarded as the connection's token argument, and body becomes the request
     * body.
     */
    fun start(context:Context,body: String, tokenRequest: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            getUserToken(context,body,tokenRequest)
        }
    }

    private fun getUserToken(context: Context,json:String,token: String = "") {
        // The request body carries credentials, so only its size is logged
        LogUtils().d("JSON length: ${json.length}")
        // Kotlin's toByteArray encodes as UTF-8, which matches the charset stated in the content
        // type.
        val result = ConnectionHelper.openPostConnection2(
            context.getString(R.string.BASE_URL) + "OAuth/Token",
            "application/x-www-form-urlencoded; charset=UTF-8",
            json.toByteArray(),
            token
        )
        // Statuses other than the three handled ones end the call silently with no callback.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    val parsed = ObjectMapper()
                        .registerModule(KotlinModule())
                        .readValue(
                            result.data as InputStream,
                            UserTokenResult::class.java
                        )
                    callback(
                        ConnectionHelper.Companion.Result.success(parsed)
                    )
                } catch (e: Exception) {
                    // A failed parse or a non-stream data value ends here and is reported as
                    // failed with null data.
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
