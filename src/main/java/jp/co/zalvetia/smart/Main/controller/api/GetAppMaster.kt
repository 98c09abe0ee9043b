/*
 * Turns a GetAppMasterRequest into JSON, posts it with a token to the GetAppMaster endpoint on a
 * background coroutine, and hands the parsed GetAppMasterResult to the constructor callback. start
 * serializes the request and launches the work, and getAppMaster runs inside that coroutine, where
 * it sends the body and maps the response status to a success, failed or timeout result. The
 * callback runs on a Dispatchers.Default worker thread, not on the caller's thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.GetAppMasterRequest
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/***
 * GetAppMasterクラス
 */
class GetAppMaster(private var callback: (ConnectionHelper.Companion.Result<GetAppMasterResult>) -> Unit) {

    /**
     * Returns at once, and the outcome arrives only through the callback; each call builds its own
     * CoroutineScope, so calls that overlap run side by side.
     */
    fun start(
        context: Context,
        getAppMasterRequest: GetAppMasterRequest,
        token: String
    ) {
        LogUtils().d("start: ")

        CoroutineScope(Dispatchers.Default).launch {

            // Exceptions thrown while building the JSON or sending the request are caught here
            // and reported to the callback as failed.
            kotlin.runCatching {

                val mapper = ObjectMapper()
                // KotlinModule lets Jackson work with Kotlin constructor parameters and default
                // values, and the response parser registers it again for the same reason.
                mapper.registerModule(KotlinModule())
                val json = mapper.writeValueAsString(getAppMasterRequest)

                getAppMaster(context, json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    /***
     * マスタ取得通信
     */
    private fun getAppMaster(
        context: Context,
        json: String,
        token: String
    ) {
        LogUtils().d("JSON: $json")

        // The path is joined straight onto the BASE_URL resource, so that value must end with a
        // slash.
        val response = ConnectionHelper.openPostConnection2(
            "${context.getString(R.string.BASE_URL)}api/v1/GetAppMaster",
            "application/json",
            json.toByteArray(Charsets.UTF_8),
            token
        )

        // Only SUCCESS, FAILED and TIMEOUT reach the callback; any other status falls to the empty
        // else and the callback is never called.
        when (response.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    val mapper = ObjectMapper()
                    mapper.registerModule(KotlinModule())
                    // The cast throws if data is not an InputStream; that error and any parse
                    // error, such as an unknown JSON field under Jackson's defaults, go to the
                    // catch below and become a failed result.
                    val result: GetAppMasterResult =
                        mapper.readValue(response.data as InputStream, GetAppMasterResult::class.java)

                    // The callback is called inside the try, so an exception it throws is caught
                    // here and leads to a second, failed callback.
                    callback(
                        ConnectionHelper.Companion.Result.success(
                            result
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(
                        ConnectionHelper.Companion.Result.failed(
                            null
                        )
                    )
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // An exception thrown by the callback here or in the timeout branch propagates to
                // runCatching in start, which then reports failed.
                callback(
                    ConnectionHelper.Companion.Result.failed(
                        null
                    )
                )
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                callback(
                    ConnectionHelper.Companion.Result.timeout(
                        null
                    )
                )
            }
            else -> {}
        }
    }
}
