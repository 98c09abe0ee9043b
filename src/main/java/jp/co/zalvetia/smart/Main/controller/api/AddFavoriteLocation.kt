/*
 * Sends one add-favorite-location request to the server on a background coroutine and gives the
 * outcome to the callback passed to the constructor. start serializes the request with Jackson and
 * passes the JSON to addFavorite. addFavorite posts the JSON with the token and maps the
 * connection status onto a success, failed or timeout result. Nothing is returned, so the callback
 * is the only output, and it runs on a Default dispatcher thread rather than the main thread.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.AddFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.AddFavoriteLocationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddFavoriteLocation (
    private val callback: (ConnectionHelper.Companion.Result<AddFavoriteLocationResult>) -> Unit) {

    fun start(context: Context, favoriteRequest: AddFavoriteLocationRequest, token: String){
        LogUtils().d("start: ")
        // A fresh scope is made for each call and its job is not kept, so a request that has
        // started can't be cancelled from here.
        CoroutineScope(Dispatchers.Default).launch{
            // An exception from serializing or sending is reported here to the callback as failed.
            runCatching {
                val json = ObjectMapper().registerModule(KotlinModule()).writeValueAsString(favoriteRequest)
                addFavorite(context, json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }
    }

    private fun addFavorite(context: Context, json: String, token: String) {
        LogUtils().d("JSON: ${json}")

        val result = ConnectionHelper.openPostConnection2(context.getString(R.string.BASE_URL) +  "api/v1/AddFavoriteLocation", "application/json", json.toByteArray(), token)

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                try {
                    // A body that doesn't match AddFavoriteLocationResult throws here and turns a
                    // SUCCESS into failed. An exception thrown by the callback below is caught the
                    // same way, so the callback is then called a second time.
                    val res = ObjectMapper().registerModule(KotlinModule()).readValue(result.data, AddFavoriteLocationResult::class.java)
                    callback(ConnectionHelper.Companion.Result.success(res))//呼び出し元に返す
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(ConnectionHelper.Companion.Result.failed(null))//呼び出し元に返す
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                callback(ConnectionHelper.Companion.Result.failed(null))//呼び出し元に返す
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                callback(ConnectionHelper.Companion.Result.timeout(null))
            }
            else -> {
                //TODO 未対応の結果　どうする？
            }
        }
    }
}
