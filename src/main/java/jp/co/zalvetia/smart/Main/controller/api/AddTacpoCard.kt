/*
 * Posts an add-card request on a background coroutine and reports the outcome through the callback
 * held by the instance, together with the HTTP response code where one is kept. start turns the
 * request into JSON with the shared Utils.mapper and passes it to execute. execute sends it with
 * the token and maps the status onto a success, failed or timeout result. The callback runs on a
 * Default dispatcher thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.AddTacpoCardRequest
import jp.co.zalvetia.smart.Main.model.api.AddTacpoCardResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddTacpoCard (
    private val context: Context,
    val callback: (ConnectionHelper2.Companion.Result<AddTacpoCardResult>) -> Unit) {

    fun start(request: AddTacpoCardRequest, token: String){
        LogUtils().d("start: ")

        CoroutineScope(Dispatchers.Default).launch{
            // An exception from serializing or sending is reported here to the callback as failed.
            runCatching {
                val json = Utils.mapper.writeValueAsString(request)
                execute(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    private fun execute(json: String, token: String) {
        // Only the length of the JSON is logged, so the request body stays out of the log.
        LogUtils().d("JSON size: ${json.length}")

        val result = ConnectionHelper2.openPostConnection2(context.getString(R.string.BASE_URL) + "api/v1/AddTacpoCard", "application/json", json.toByteArray(), token)

        // The response code is passed on for a success and for a FAILED status. It is null after a
        // parse error, a timeout or an exception, so a caller can tell an HTTP failure from a
        // local one by whether the code is present.
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    // Reading uses a new mapper here rather than Utils.mapper.
                    val res = ObjectMapper().registerModule(KotlinModule()).readValue(
                        result.data,
                        AddTacpoCardResult::class.java
                    )
                    callback(ConnectionHelper2.Companion.Result.success(res, result.responseCode))//呼び出し元に返す
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(ConnectionHelper2.Companion.Result.failed(null, null))//呼び出し元に返す
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                callback(ConnectionHelper2.Companion.Result.failed(null, result.responseCode))//呼び出し元に返す
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper2.Companion.Result.timeout(null, null))
            }
            else -> {
                //TODO 未対応の結果　どうする？
            }
        }
    }
}
