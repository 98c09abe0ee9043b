/*
 * Requests banner image data by posting a GetBannerImageRequest as JSON with a token to the
 * GetBannerImage endpoint, then returns a GetBannerImageResult through a ConnectionHelper2 result
 * that also carries a response code. start serializes the request inside a new Dispatchers.Default
 * coroutine, and getBannerImage, called from that coroutine, does the POST and branches on the
 * status. All callback calls happen on that worker thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.InputStream

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.model.api.GetBannerImageRequest
import jp.co.zalvetia.smart.Main.model.api.GetBannerImageResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/***
 * 画像取得クラス
 */
class GetBannerImage(private val callback: (ConnectionHelper2.Companion.Result<GetBannerImageResult>) -> Unit) {

    /**
     * The work runs in a new scope on each call, so this returns before the request is sent; the
     * caller must wait for the callback.
     */
    fun start(
        context: Context,
        getBannerImageRequest: GetBannerImageRequest,
        token: String
    ) {
        LogUtils().d("start: ")

        CoroutineScope(Dispatchers.Default).launch {

            // Exceptions thrown while building the JSON or sending the request are caught here
            // and reported to the callback as failed.
            kotlin.runCatching {

                // The request is serialized on the worker thread, so an error in serialization is
                // caught by runCatching and never reaches the caller as an exception.
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                val json = mapper.writeValueAsString(getBannerImageRequest)

                getBannerImage(context, json, token)
            }.onFailure { e ->
                e.printStackTrace()
                // Both values are null, so this failure cannot be told apart by response code from
                // the parse failure reported inside getBannerImage.
                callback(ConnectionHelper2.Companion.Result.failed(null, null))
            }
        }
    }

    /***
     * バナー画像取得通信
     */
    private fun getBannerImage(
        context: Context,
        json: String,
        token: String
    ) {
        LogUtils().d("JSON: $json")

        // The endpoint URL is BASE_URL followed directly by the path, and the body is the UTF-8
        // encoding of the JSON.
        val response = ConnectionHelper2.openPostConnection2(
            "${context.getString(R.string.BASE_URL)}api/v1/GetBannerImage",
            "application/json",
            json.toByteArray(Charsets.UTF_8),
            token
        )

        // Only SUCCESS, FAILED and TIMEOUT lead to a callback; any other status is ignored by the
        // empty else.
        when (response.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                try {
                    val mapper = ObjectMapper()
                    mapper.registerModule(KotlinModule())
                    // Jackson reads the stream straight into GetBannerImageResult, and a wrong
                    // data type, malformed JSON or an unknown field goes to the catch.
                    val result: GetBannerImageResult =
                        mapper.readValue(
                            response.data as InputStream,
                            GetBannerImageResult::class.java
                        )

                    // The response code is passed along with the parsed image result; an exception
                    // thrown by the callback is caught below and produces a second, failed call.
                    callback(
                        ConnectionHelper2.Companion.Result.success(
                            result,
                            response.responseCode
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(
                        ConnectionHelper2.Companion.Result.failed(
                            null,
                            null
                        )
                    )
                }
            }
            // FAILED passes the response code and no data, and an exception thrown by the callback
            // here goes up to runCatching in start.
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                callback(
                    ConnectionHelper2.Companion.Result.failed(
                        null,
                        response.responseCode
                    )
                )
            }
            // A timeout reports null for both data and response code.
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                callback(
                    ConnectionHelper2.Companion.Result.timeout(
                        null,
                        null
                    )
                )
            }
            else -> {}
        }
    }
}
