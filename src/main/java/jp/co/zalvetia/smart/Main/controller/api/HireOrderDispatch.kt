/*
 * Sends a charter (hire) dispatch request to the server in the background and reports the outcome
 * to the callback given to the constructor. start serializes the HireOrderDispatchRequest with the
 * shared Utils.mapper, then calls execute, which posts the JSON with the token and the
 * Constans.API_TIMEOUT_SEC_LONG timeout. Unlike the other calls, it takes no Context; it reads the
 * base URL through ActivityList.context. The status is mapped the same way as in the other calls:
 * success with a parsed HireOrderDispatchResult, failed(null) on a parse error or FAILED, and
 * timeout(null) on TIMEOUT.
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
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * IF031 貸切配車依頼
 */
class HireOrderDispatch(private val callback: (ConnectionHelper.Companion.Result<HireOrderDispatchResult>) -> Unit) {
    /**
     * 通信前処理、JSON作成
     */
    fun start(request: HireOrderDispatchRequest, token: String) {
        // Logs the interface label when the call starts. The JSON itself is logged later, in
        // execute.
        LogUtils().d("IF031 貸切配車依頼")
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // Throwables, including one from the !! below, are caught here and reported to the
                // callback as failed.
                val json = Utils.mapper.writeValueAsString(request)
                // execute runs synchronously on the Default dispatcher thread. Its network wait
                // lasts up to the longer timeout passed below.
                execute(json, token)
            } catch (ex: Throwable) {
                ex.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    /**
     * 通信処理
     */
    private fun execute(json: String, token: String) {

        LogUtils().d("JSON: $json")
        // Requires ActivityList.context to be set before the call. The path is appended to
        // BASE_URL without a separator. Unlike the other calls, this one passes an explicit
        // API_TIMEOUT_SEC_LONG (60000 ms) to openPostConnection2.
        val connectionResult = ConnectionHelper.openPostConnection2(
            ActivityList.context!!.getString(R.string.BASE_URL) + "api/v1/HireOrderDispatch",
            "application/json",
            json.toByteArray(),
            token,
            Constans.API_TIMEOUT_SEC_LONG
        )

        // Each branch ends with a call to the callback. The parse failure path in SUCCESS also
        // calls it with failed(null).
        when (connectionResult.status) {
            // 通信成功
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // Parsing uses a new ObjectMapper, while serialization above used
                    // Utils.mapper, so the two directions may be configured differently.
                    val mapper = ObjectMapper().registerModule(KotlinModule())
                    val result =
                        mapper.readValue(
                            connectionResult.data as InputStream,
                            HireOrderDispatchResult::class.java
                        )

                    // The callback is invoked from the background thread, so any UI update must be
                    // posted to the main thread.
                    callback(ConnectionHelper.Companion.Result.success(result))
                } catch (jsonEx: Exception) {
                    // error handling
                    jsonEx.printStackTrace()
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }
            }

            // 通信失敗
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // A FAILED status and a JSON parse error reach the callback as the same
                // failed(null) result.
                callback(ConnectionHelper.Companion.Result.failed(null))
            }

            // 通信時間切れ
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // Reported when the longer timeout set above runs out.
                callback(ConnectionHelper.Companion.Result.timeout(null))
            }
        }
    }
}
