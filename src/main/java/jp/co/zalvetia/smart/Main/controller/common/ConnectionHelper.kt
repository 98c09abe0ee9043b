/*
 * Opens HTTP GET and POST requests with HttpURLConnection and reports the outcome as a raw status
 * code, an input stream or null, or wrapped in a Result of SUCCESS, FAILED or TIMEOUT. Every open
 * method stores its connection in the one shared urlConnect. getInputStream, getResponseCode,
 * disConnect and the two properties all act on whichever connection was opened last, so a caller
 * must open, read and disconnect before another request starts. openGetConnection and
 * openPostConnection let IOExceptions escape or return null; the methods ending in 2 catch
 * failures and map a socket timeout to TIMEOUT.
 */
package jp.co.zalvetia.smart.Main.controller.common

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils

class ConnectionHelper {
    companion object {
        /**
         * There is one connection for the whole process, and each open call overwrites it. Reading
         * it before any open method has run throws UninitializedPropertyAccessException.
         */
        lateinit var urlConnect : HttpURLConnection

        fun getApiKey(ctx : Context) : String{
            LogUtils().d()
            // The key is prefixed with & so the result can be appended to a URL whose query string
            // already has a parameter, e.g. ...?q=x&key=....
            return "&key=" + ctx.resources.getString(R.string.ApiKey)
        }

        @Throws(IOException::class)
        fun openGetConnection(urlName : String) : Int{
            LogUtils().d("start: " + urlName)
            val url = URL(urlName)
            urlConnect = url.openConnection() as HttpURLConnection
            // Connecting and reading each get a fixed 10 000 ms here; openGetConnection2 takes the
            // timeout as a parameter instead.
            urlConnect.connectTimeout = 1000 * 10
            urlConnect.readTimeout = 1000 * 10
            urlConnect.addRequestProperty("User-Agent", "Android")
            urlConnect.addRequestProperty("Accept-Language", LangUtil().GetLanguageCode())
            urlConnect.requestMethod = "GET"
            urlConnect.doOutput = false
            urlConnect.doInput = true

            // Reading responseCode blocks until the status line arrives. The body stays unread on
            // urlConnect for getInputStream.
            urlConnect.connect()

            return urlConnect.responseCode
        }

        /**
         * Returns the response body only for status 200; a failed write or any other status gives
         * null. A malformed URL, or a failure while reading the status, still throws.
         */
        @Throws(IOException::class)
        fun openPostConnection(urlName : String, contentType : String, data: ByteArray, token : String = "") : InputStream?{
            LogUtils().d("start: " + urlName)
            val url = URL(urlName)
            urlConnect = url.openConnection() as HttpURLConnection
            urlConnect.connectTimeout = 1000 * 20
            urlConnect.readTimeout = 1000 * 20
            // An empty token means no Authorization header is sent. The token is sent exactly as
            // given, so any scheme prefix must already be part of it.
            if(token != "") {
                urlConnect.addRequestProperty("Authorization", token)
            }
            urlConnect.addRequestProperty("Accept", "application/json")
            urlConnect.addRequestProperty("Accept-Charset", "UTF-8")
            urlConnect.addRequestProperty("Content-Type", contentType)

            urlConnect.requestMethod = "POST"
            urlConnect.doOutput = true
            urlConnect.doInput = true

            // A length of 0 selects the default chunk size. The body goes out with chunked
            // transfer encoding and no Content-Length, so the server must accept chunked requests.
            urlConnect.setChunkedStreamingMode(0)

            try {
                LogUtils().d("request: " + urlName)
                // getOutputStream makes the actual connection, so a refused or timed-out connect
                // ends up in the catches below and returns null.
                val out = urlConnect.getOutputStream()
                out.write(data)
                out.flush()
                out.close()
            }catch (e : IOException){
                e.printStackTrace()
                return null
            }catch (e : Exception){
                e.printStackTrace()
                return null
            }

            LogUtils().d("resultCode: " + urlConnect.responseCode)
            // Only exactly 200 counts as success; 201 or 204 also return null.
            if (urlConnect.responseCode==200) {
                return urlConnect.inputStream
            }else{
                return null
            }
        }

        /**
         * Pairs an outcome with its value. Only success fills data, so callers test status before
         * using it.
         */
        data class Result<T>(val status: Status, val data: T) {
            enum class Status {
                SUCCESS,
                FAILED,
                TIMEOUT
            }

            companion object {
                fun <T> success(data: T): Result<T> {
                    return Result(Status.SUCCESS, data)
                }

                // A failed or timed-out call carries no data: data stays null whatever T is.
                @Suppress("UNCHECKED_CAST")
                fun <T> failed(data: T? = null): Result<T> {
                    return Result(Status.FAILED, data as T)
                }

                @Suppress("UNCHECKED_CAST")
                fun <T> timeout(data: T? = null) : Result<T> {
                    return Result(Status.TIMEOUT, data as T)
                }
            }
        }

        const val RESULT_SUCCESS = true
        const val RESULT_FAILED = false

        /**
         * Unlike openGetConnection, this only tests the status: 200 gives SUCCESS with 200 as
         * data, and any other code gives FAILED. The URL is built before the try, so a malformed
         * address still throws.
         */
        @Throws(IOException::class)
        fun openGetConnection2(urlName: String, timeoutMillis: Int = Constans.API_TIMEOUT_SEC) : Result<Int?> {
            LogUtils().d()
            val url = URL(urlName)
            urlConnect = url.openConnection() as HttpURLConnection
            urlConnect.connectTimeout = timeoutMillis
            urlConnect.readTimeout = timeoutMillis
            urlConnect.addRequestProperty("User-Agent", "Android")
            // Sent as the default Locale's toString, e.g. ja_JP with an underscore, rather than
            // through LangUtil as openGetConnection does.
            urlConnect.addRequestProperty("Accept-Language", Locale.getDefault().toString())
            urlConnect.requestMethod = "GET"
            urlConnect.doOutput = false
            urlConnect.doInput = true

            try {
                urlConnect.connect()
                return when (urlConnect.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        Result.success(urlConnect.responseCode)
                    }
                    else -> {
                        // The error body is closed unread, while the connection itself stays on
                        // urlConnect for disConnect.
                        urlConnect.errorStream?.close()
                        Result.failed()
                    }
                }
            } catch (e: SocketTimeoutException){
                e.printStackTrace()
                return Result.timeout()
            } catch (e: IOException) {
                e.printStackTrace()
                return Result.failed()
            } catch (e: Exception) {
                e.printStackTrace()
                return Result.failed()
            }
        }

        /**
         * Sends the same request as openPostConnection, but every failure, including a malformed
         * URL, ends as a Result: 200 gives SUCCESS with the body stream, any other status gives
         * FAILED, and a connect or read timeout gives TIMEOUT.
         */
        fun openPostConnection2(urlName : String, contentType : String, data: ByteArray, token : String = "", timeoutMillis: Int = Constans.API_TIMEOUT_SEC) : Result<InputStream?> {
            LogUtils().d("start: " + urlName)

            try {
                val url = URL(urlName)
                val connection = url.openConnection()
                if (connection is HttpURLConnection) {
                    urlConnect = connection
                    urlConnect.connectTimeout = timeoutMillis
                    urlConnect.readTimeout = timeoutMillis
                    if (token != "") {
                        urlConnect.addRequestProperty("Authorization", token)
                    }
                    urlConnect.addRequestProperty("Accept", "application/json")
                    urlConnect.addRequestProperty("Accept-Charset", "UTF-8")
                    urlConnect.addRequestProperty("Content-Type", contentType)

                    urlConnect.requestMethod = "POST"
                    urlConnect.doOutput = true
                    urlConnect.doInput = true

                    urlConnect.setChunkedStreamingMode(0)

                    LogUtils().d("request: $urlName, timeout: $timeoutMillis")
                    val out = urlConnect.getOutputStream()
                    out.write(data)
                    out.flush()

                    val responseCode = urlConnect.responseCode
                    LogUtils().d("responseCode: $responseCode")
                    return when (responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            // The stream stays tied to urlConnect, so the caller reads it and then
                            // calls disConnect.
                            Result.success(urlConnect.inputStream)
                        }
                        else -> {
                            urlConnect.errorStream?.close()
                            Result.failed()
                        }
                    }
                } else {
                    // A URL with a non-HTTP scheme yields another URLConnection type; this
                    // exception is caught by the last catch and returns FAILED.
                    throw NullPointerException()
                }
            } catch (e: SocketTimeoutException){
                e.printStackTrace()
                return Result.timeout()
            } catch (e: IOException) {
                e.printStackTrace()
                return Result.failed()
            } catch (e: Exception) {
                e.printStackTrace()
                return Result.failed()
            }
        }

        /**
         * Reads the body of the last opened connection. For a status of 400 or above,
         * HttpURLConnection throws instead of returning the stream.
         */
        @Throws(IOException::class)
        fun getInputStream() : InputStream{
            LogUtils().d()
            return urlConnect.inputStream
         }

        fun getResponseCode() : Int{
            LogUtils().d()
            // A connection that got no answer at all (refused, reset) has no code: -1, as HttpURLConnection
            // gives for an invalid answer, rather than the exception its getter throws then.
            return try { urlConnect.responseCode } catch (e: IOException) { -1 } }

        // The same values read as properties; the JVM names keep them apart from the functions above.
        @get:JvmName("responseCodeProperty")
        val responseCode: Int get() = getResponseCode()

        @get:JvmName("inputStreamProperty")
        val inputStream: InputStream get() = getInputStream()

        /**
         * Acts only on the connection currently in urlConnect.
         */
        fun disConnect(){
            LogUtils().d()
            urlConnect.disconnect()
        }
    }
}
