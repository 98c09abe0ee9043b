/*
 * Resolves an address to a location through the server's GetLocationByAddress endpoint and
 * delivers the decoded result to the callback given at construction. start serializes the request
 * with a Kotlin-aware Jackson mapper inside a Dispatchers.Default coroutine. getLocationByAddress
 * then posts it with the token to a URL built from the context's BASE_URL resource and turns the
 * connection status into a success, failed or timeout Result. The callback is invoked on that
 * background thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Both properties are public vars and are read only when the coroutine runs, so a replacement made
 * before then is the one used.
 */
class GetLocationByAddress(
    var context: Context,
    var callback: (Result<GetLocationByAddressResult>) -> Unit
) {

    fun start(getLocationByAddressRequest: GetLocationByAddressRequest, token: String) {
        LogUtils().d("start: ")
        CoroutineScope(Dispatchers.Default).launch {
            val json = ObjectMapper().registerModule(KotlinModule())
                .writeValueAsString(getLocationByAddressRequest)
            getLocationByAddress(json, token)
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun getLocationByAddress(json: String, token: String) {
        LogUtils().d("JSON: $json")
        // The body is the UTF-8 bytes of the JSON and the caller's token is passed through
        // unchanged; the endpoint path is appended directly to BASE_URL.
        val result = ConnectionHelper.openPostConnection2(
            context.getString(R.string.BASE_URL) + "api/v1/GetLocationByAddress",
            "application/json",
            json.toByteArray(),
            token
        )

        when (result.status) {
            Result.Status.SUCCESS -> {

                try {
                    // A body that cannot be mapped onto the result type becomes a failed result.
                    val response: GetLocationByAddressResult = ObjectMapper().registerModule(KotlinModule())
                        .readValue(result.data as InputStream, GetLocationByAddressResult::class.java)
                    callback(Result.success(response))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(Result.failed(null))
                }
            }

            Result.Status.FAILED -> {
                callback(Result.failed(null))
            }

            // A timeout is reported as its own status rather than as a failure.
            Result.Status.TIMEOUT -> {
                callback(Result.timeout(null))
            }

            else -> {

            }
        }
    }
}
