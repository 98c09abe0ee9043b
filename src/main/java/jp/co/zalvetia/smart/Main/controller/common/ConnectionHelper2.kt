/*
 * Sends a POST with HttpURLConnection and returns a Result of SUCCESS, FAILED or TIMEOUT that also
 * carries the HTTP status. Unlike ConnectionHelper, the connection lives in a local variable, so
 * concurrent calls share no connection state. The connection is disconnected on every path except
 * success, where the open response stream is handed to the caller, who reads and closes it.
 */
package jp.co.zalvetia.smart.Main.controller.common

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils

class ConnectionHelper2 {
    companion object {
        /**
         * responseCode holds the HTTP status when one was read and null when an exception came
         * first; e.g. a 404 gives FAILED with code 404, but a timeout gives TIMEOUT with null.
         */
        data class Result<T>(val status: Status, val data: T, val responseCode: Int?) {
            enum class Status {
                SUCCESS,
                FAILED,
                TIMEOUT
            }

            companion object {
                fun <T> success(data: T, responseCode : Int?): Result<T> {
                    return Result(Status.SUCCESS, data, responseCode)
                }

                // A failed or timed-out call carries no data: data stays null whatever T is.
                @Suppress("UNCHECKED_CAST")
                fun <T> failed(data: T? = null, responseCode : Int?): Result<T> {
                    return Result(Status.FAILED, data as T, responseCode)
                }

                @Suppress("UNCHECKED_CAST")
                fun <T> timeout(data: T? = null, responseCode : Int?) : Result<T> {
                    return Result(Status.TIMEOUT, data as T, responseCode)
                }
            }
        }

        /**
         * Every failure, including a malformed URL or a non-HTTP scheme, comes back as a Result,
         * so nothing is thrown to the caller.
         */
        fun openPostConnection2(urlName : String, contentType : String, data: ByteArray, token : String = "", timeoutMillis: Int = Constans.API_TIMEOUT_SEC) : Result<InputStream?> {
            LogUtils().d("start: " + urlName)

            // Declared outside the try and set before any configuration, so each catch can
            // disconnect whatever was opened. It stays null if the URL could not be opened at all.
            var connection: HttpURLConnection? = null
            try {
                val urlConnection = URL(urlName).openConnection()
                if (urlConnection is HttpURLConnection) {
                    connection = urlConnection
                    urlConnection.connectTimeout = timeoutMillis
                    urlConnection.readTimeout = timeoutMillis
                    if (token != "") {
                        urlConnection.addRequestProperty("Authorization", token)
                    }
                    urlConnection.addRequestProperty("Accept", "application/json")
                    urlConnection.addRequestProperty("Accept-Charset", "UTF-8")
                    urlConnection.addRequestProperty("Content-Type", contentType)

                    urlConnection.requestMethod = "POST"
                    urlConnection.doOutput = true
                    urlConnection.doInput = true

                    urlConnection.setChunkedStreamingMode(0)

                    LogUtils().d("request: $urlName, timeout: $timeoutMillis")
                    val out = urlConnection.outputStream
                    out.write(data)
                    out.flush()

                    val responseCode = urlConnection.responseCode
                    LogUtils().d("responseCode: $responseCode")
                    return when (responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            // The connection stays open because the stream is read after this
                            // method returns.
                            Result.success(urlConnection.inputStream, responseCode)
                        }
                        else -> {
                            urlConnection.errorStream?.close()
                            // No stream escapes on failure, so the error body is closed and the
                            // connection released here.
                            urlConnection.disconnect()
                            Result.failed(responseCode = responseCode)
                        }
                    }
                } else {
                    throw NullPointerException()
                }
            } catch (e: SocketTimeoutException){
                e.printStackTrace()
                connection?.disconnect()
                return Result.timeout(responseCode = null)
            } catch (e: IOException) {
                e.printStackTrace()
                connection?.disconnect()
                return Result.failed(responseCode = null)
            } catch (e: Exception) {
                e.printStackTrace()
                connection?.disconnect()
                return Result.failed(responseCode = null)
            }
        }
    }
}
