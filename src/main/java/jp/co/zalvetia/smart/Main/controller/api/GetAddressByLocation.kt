/*
 * Posts a location request as JSON to the server's GetAddressByLocation endpoint on a background
 * coroutine and hands the decoded address, or a failed or timeout status, to the callback given at
 * construction. start serializes the request and passes the JSON to getAddressByLocation, which
 * sends it with the token through ConnectionHelper and maps the connection status onto the
 * callback. The callback runs on a Dispatchers.Default thread, so callers that touch views must
 * switch threads themselves.
 */
package jp.co.zalvetia.smart.Main.controller.api

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.InputStream

class GetAddressByLocation(private val context: Context, private val callback: (ConnectionHelper.Companion.Result<GetAddressByLocationResult>) -> Unit) {

    fun start(getAddressByLocationRequest: GetAddressByLocationRequest, token: String){
        LogUtils().d("start: ")
        // Each call creates a fresh scope that is not stored, so overlapping calls each report to
        // the same callback on their own.
        CoroutineScope(Dispatchers.Default).launch {
            // Anything thrown outside the parse try, such as a serialization or connection error,
            // is reported here to the callback as failed.
            runCatching {
                val mapper = ObjectMapper()
                val json = mapper.registerModule(KotlinModule()).writeValueAsString(getAddressByLocationRequest)
                getAddressByLocation(json, token)
            }.onFailure { e ->
                e.printStackTrace()
                callback(ConnectionHelper.Companion.Result.failed(null))
            }
        }

    }
    private fun getAddressByLocation(json: String, token: String){
        LogUtils().d("JSON: $json")
        // BASE_URL must end with a slash: a base of "X/" gives "X/api/v1/GetAddressByLocation".
        val url = "${context.getString(R.string.BASE_URL)}api/v1/GetAddressByLocation"
        ConnectionHelper.openPostConnection2(urlName = url, contentType = "application/json", json.toByteArray(), token).let{ result ->
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    try {
                        val mapper = ObjectMapper()
                        // A body that is not an InputStream, or JSON that does not match the
                        // result type, throws here and the catch reports failed; a throw from the
                        // callback inside this try lands there too, so the callback is called
                        // again.
                        val i = mapper.registerModule(KotlinModule())
                            .readValue(result.data as InputStream, GetAddressByLocationResult::class.java)
                        callback(ConnectionHelper.Companion.Result.success(i))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback(ConnectionHelper.Companion.Result.failed(null))
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }
                // TIMEOUT keeps its own status so callers can tell it from FAILED; any other
                // status gets no callback.
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    callback(ConnectionHelper.Companion.Result.timeout(null))
                }
                else ->{}
            }
        }
    }

}
