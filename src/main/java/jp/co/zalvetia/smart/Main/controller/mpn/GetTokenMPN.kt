/*
 * Requests a payment token with an HTTP GET and reports the outcome through the constructor
 * callback. start creates a new coroutine scope on Dispatchers.Default and launches execute.
 * execute builds the URL from a string resource plus the card fields, opens the connection through
 * ConnectionHelper and reads the whole response body as UTF-8 text, which becomes the token.
 * Success, failure, timeout and any thrown exception each map to a Result. The callback runs on
 * the background dispatcher, not the main thread.
 */
package jp.co.zalvetia.smart.Main.controller.mpn

import android.content.Context

import java.io.InputStreamReader

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.mpn.GetTokenMPNRequest
import jp.co.zalvetia.smart.Main.model.mpn.GetTokenMPNResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class GetTokenMPN(private val callback: (ConnectionHelper.Companion.Result<GetTokenMPNResult>) -> Unit) {

    /**
     * Reassigned on every start; when execute finishes, it cancels the children of whatever scope
     * this field holds at that moment.
     */
    private lateinit var scope: CoroutineScope

    /** 通信最大量(1度に通信する通信長) */
    private val BUFFER_SIZE = 1024

    /** MPN決済トークン取得URL()*/
    private val GET_TOKEN_MPN = "https://e-test.payment.example/crtoken/GetTokenEX.aspx"

    /** 表示言語（日本語） */
    private val LANGUAGE: String = "&language=ja&region=ja"

    /**
     * 決済トークンの取得を開始する
     *
     * @param context [Context]
     * @param request [GetTokenMPNRequest]
     */
    fun start(context: Context, request: GetTokenMPNRequest) { LogUtils().d()
        scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            execute(context, request)
        }
    }

    /**
     * 決済トークンを取得する
     *
     * @param context [Context]
     * @param requestData [GetTokenMPNRequest]
     */
    private suspend fun execute(context: Context, requestData: GetTokenMPNRequest) { LogUtils().d()
        // Declared outside the try so the finally block can close it; it stays null unless the
        // SUCCESS branch runs.
        var isr: InputStreamReader? = null
        var url = ""
        try {
            url = context.getString(R.string.GET_TOKEN_MPN)
            url += "?card=" + requestData.creditCardNumber
            url += "&limit=" + requestData.creditCardExpiry
            url += "&sec=" + requestData.creditCardSecurity
            // Only the base URL and "?..." are logged, so the card query values are not written to
            // the log.
            LogUtils().d("URL:${context.getString(R.string.GET_TOKEN_MPN)}"+ "?...")

            // The status decides the branch; on SUCCESS the body comes from the shared
            // ConnectionHelper.inputStream field, not from result.
            val result = ConnectionHelper.openGetConnection2(url)

            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    val inputStream = ConnectionHelper.inputStream
                    isr = InputStreamReader(inputStream, "utf-8")
                    val readCodes = StringBuilder()
                    val readEachBuffer = CharArray(BUFFER_SIZE)
                    var readBufferSize = 0
                    while (true) {
                        // read returns -1 at end of stream, which ends the loop; copyOfRange
                        // appends only the characters filled, so a final read of 300 chars adds
                        // 300, not 1024.
                        readBufferSize = isr.read(readEachBuffer, 0, BUFFER_SIZE)
                        if (readBufferSize < 0) {
                            break
                        }
                        readCodes.append(readEachBuffer.copyOfRange(0, readBufferSize))
                    }
                    // trimIndent removes common leading indentation and blank first and last
                    // lines; the body is then used as the token without being parsed.
                    val jsonCode = readCodes.toString().trimIndent()
                    LogUtils().d("JSONCode: length=${readCodes.length}")

                    val getTokenMPNResult = GetTokenMPNResult()
                    getTokenMPNResult.token = jsonCode
                    callback(ConnectionHelper.Companion.Result.success(getTokenMPNResult))
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    callback(ConnectionHelper.Companion.Result.timeout(null))
                }
                else -> {

                }
            }
        } catch (e: Exception) {
            // Any exception, including one from getString or from reading, is reported as failed
            // with null data.
            e.printStackTrace()
            LogUtils().d(e.toString())
            callback(ConnectionHelper.Companion.Result.failed(null))
        } finally {
            isr?.close()
            // Runs after the callback in every path, including after an exception.
            scope.coroutineContext.cancelChildren()
        }
    }
}
