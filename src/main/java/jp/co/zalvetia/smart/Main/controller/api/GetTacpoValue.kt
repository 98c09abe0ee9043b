/*
 * Posts a JSON request to the GetTacpoValue endpoint and reports either the parsed result or a
 * failure through a callback. start serializes the request with Utils.mapper and runs execute on
 * Dispatchers.Default, so the callback runs off the main thread. The Context comes in through the
 * constructor, so building the URL does not depend on ActivityList.context.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.InputStream
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetTacpoValueRequest
import jp.co.zalvetia.smart.Main.model.api.GetTacpoValueResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetTacpoValue(private val context: Context, val callback: ((result: ConnectionHelper2.Companion.Result<GetTacpoValueResult>) -> Unit)) {

    fun start(request: GetTacpoValueRequest, token: String) {
        LogUtils().d("start: ")
        // Failures thrown before the status switch, such as serialization errors, are caught by
        // runCatching and reported to the callback as failed.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching { execute(Utils.mapper.writeValueAsString(request), token) }
                .onFailure { callback(ConnectionHelper2.Companion.Result.failed(null, null)) }
        }
    }

    internal fun execute(json: String, token: String) {
        LogUtils().d("JSON: $json")
        // The endpoint path is appended directly to BASE_URL, so that string resource must end
        // with a slash for the URL to be well formed.
        val result = ConnectionHelper2.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/GetTacpoValue",
            "application/json", json.toByteArray(), token
        )
        // Only the three statuses below produce a callback; any other status produces none.
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    // A new ObjectMapper with KotlinModule is built for each response;
                    // KotlinModule lets Jackson fill the Kotlin constructor parameters of
                    // GetTacpoValueResult. A bad cast of data or a parse error lands in the catch.
                    val ret = ObjectMapper().registerModule(KotlinModule()).readValue(result.data as InputStream, GetTacpoValueResult::class.java)
                    callback(ConnectionHelper2.Companion.Result.success(ret, result.responseCode))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
            else -> {}
        }
    }
}
