/*
 * Requests a route from the Google Maps Directions web service, either by coordinates or by
 * URL-encoded place names, on a coroutine scope that runs on Dispatchers.Default. Each request
 * reads the whole JSON body, decodes it, and stores the distance, duration and a derived price of
 * the first route's first leg in instance fields, along with the points decoded from its step
 * polylines. The caller learns the outcome only through callback, which gets a success flag, the
 * HTTP status (-1 if none was obtained) and the exception text. The getters return meaningful
 * values only after a successful callback, and each new request overwrites them.
 */
package jp.co.zalvetia.smart.Main.controller.geocoding

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URLEncoder
import kotlin.coroutines.coroutineContext
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.geocoding.GeoCodingJSONResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

//*********************************************************************
// ルート検索ロジック
//*********************************************************************
@Suppress("BlockingMethodInNonBlockingContext")
class RouteSearchRoutine (ctx: Context, var callback: (result: Boolean, responceCode: Int, errorCode: String?)->Unit) {

    /**
     * Size of each read from the response, in chars, and of the reusable char buffer.
     */
    private val BUFFER_SIZE = 1024
    private val ROUTE_URL = "https://maps.googleapis.com/maps/api/directions/json"
    /**
     * Starts with '&', so it has to be appended after the origin parameter that opens the query.
     */
    private val LANGUAGE = "&language=ja&region=ja"
    /**
     * Replaced with a fresh builder on every HTTP 200 response, so it holds only the most recent
     * body; both request paths share it.
     */
    private var jsonCode = java.lang.StringBuilder()
    /**
     * Filled by getSteps from the last successful response; getCheckPoint converts it for callers.
     */
    private var checkPoint = ArrayList<LatLng>()
    private var context = ctx
    /**
     * Directions API leg values: distance in meters, duration in seconds; priceData is derived
     * from distData.
     */
    private var distData = 0
    private var timeData = 0
    private var priceData = 0
    /**
     * Set only by startRouteSearchAddrress; the coordinate search never changes it.
     */
    var executing = false

    /**
     * Reassigning this does not cancel a request launched earlier, so that request can still
     * finish and write the shared result fields.
     */
    private lateinit var scope :CoroutineScope

    /**********************************************************************
     *  ルート検索
     *
     * 引数：stLatLng/LatLngData スタートの場所
     *       edLatLng/LatLngData  目的地
     **********************************************************************/
    fun startRouteSearchLatLng(stLatLng: CommonArgs.LatLngData, edLatLng: CommonArgs.LatLngData) {
        // Each call replaces the scope; the cancelChildren() at the end of a request acts on
        // that request's own coroutine context.
        scope = CoroutineScope(Dispatchers.Default)

        // Returns at once; the result arrives only through callback.
        scope.launch {
            requestRouteSearchLatLng(stLatLng, edLatLng)
        }
    }


    /**********************************************************************
     * 住所でルートを検索
     *
     * 引数：stName/String  スタートの場所
     *       edName/String  目的地
     **********************************************************************/
    fun  startRouteSearchAddrress(stName :String, edName: String) {
        // Same scope replacement as the coordinate search.
        scope = CoroutineScope(Dispatchers.Default)

        scope.launch {
            try {
                // 現在実行中であることを知らせるためのフラグ
                executing = true
                // Suspends until the callback has run on Main, so executing is still true while
                // the callback runs.
                requestRouteSearchAddress(stName, edName)
            } finally {
                // フラグを戻す
                executing = false
            }
        }
    }


    /**********************************************************************
     *  ルート検索
     *
     * 引数：stLatLng/LatLngData スタートの場所
     *       edLatLng/LatLngData  目的地
     **********************************************************************/
    private suspend fun requestRouteSearchLatLng(stLatLng: CommonArgs.LatLngData, edLatLng: CommonArgs.LatLngData) {

        // These defaults are what the callback gets if an exception is thrown before they are
        // reassigned.
        var result = false
        var responceCode = -1
        var errorCode: String? = null
        val cs = CharArray(BUFFER_SIZE)
        var isr: InputStreamReader? = null

        LogUtils().d("requestRouteSearchLatLng:")

        try {
            // リクエストURI作成
            val sb = StringBuilder()
            sb.append(ROUTE_URL)
            // The coordinates are joined with Double.toString and are not URL-encoded, e.g.
            // "?origin=35.68,139.76".
            sb.append("?origin=" +  stLatLng.lat + "," + stLatLng.lon)
            sb.append("&destination=" +  edLatLng.lat + "," + edLatLng.lon)
            sb.append("&sensor=false")
            sb.append(LANGUAGE)
            // Appended with no separator of its own, directly after the language parameters.
            sb.append(ConnectionHelper.getApiKey(context))
            // ログ出力
            LogUtils().d("URL:" + sb)

            // 接続
            val requestUrl    = sb.toString()
            // The body is read afterwards from ConnectionHelper.inputStream, so this call must
            // come before the reader is built.
            responceCode = ConnectionHelper.openGetConnection(requestUrl)

            // On a non-200 status, result stays false and errorCode stays null, so a callback can
            // tell an HTTP failure from an exception.
            if (responceCode != HttpURLConnection.HTTP_OK) {
                LogUtils().d("ResponceCode: $responceCode")

            } else {

                // ルート検索情報
                isr = InputStreamReader(ConnectionHelper.inputStream, "utf-8")

                jsonCode = StringBuilder()
                // JSON読み込み処理
                do {
                    // read returns -1 at end of stream, otherwise up to BUFFER_SIZE chars;
                    // copyOfRange appends only the filled part, e.g. 300 chars of a final partial
                    // chunk.
                    val len = isr.read(cs, 0, BUFFER_SIZE)
                    if (len >= 0) {
                        // 読み込んだ分を格納する
                        jsonCode.append(cs.copyOfRange(0, len))
                    }
                } while (len >= 0)

                // ROUTE情報JSON形式解析
                var s = jsonCode.toString()
                // Removes the common leading indentation and a blank first or last line before
                // decoding.
                s = s.trimIndent()
                // With default Json settings, a key that GeoCodingJSONResult does not declare
                // makes decoding throw; the catch below handles it.
                val jsonDataRoute = Json.decodeFromString(GeoCodingJSONResult.serializer(), s)
                LogUtils().d("JSONCode: $jsonCode")
                // An empty routes or legs list, as in a ZERO_RESULTS reply with HTTP 200, throws
                // here and is reported as a failure.
                checkPoint = getSteps(jsonDataRoute)

                // 距離を取り出す
                distData = jsonDataRoute.routes[0].legs[0].distance.value

                //　所要時間を取り出す
                timeData = jsonDataRoute.routes[0].legs[0].duration.value

                // 距離から料金を計算
                priceData = (distData.toFloat() / 1000 * 500).toInt()
                result = true
            }
        } catch(e: Exception) {
            // Catches every Exception, including decoding and indexing errors, so the callback
            // still runs.
            e.printStackTrace()
            result    = false
            errorCode = e.toString()
            LogUtils().d(errorCode)
        } finally {
            // The reader is closed before the callback, which on this path runs on the background
            // thread, not on Main.
            isr?.close()

            // 終わったことを知らせる
            callback(result, responceCode, errorCode)
            LogUtils().d("$result Responce Code: $responceCode")
            coroutineContext.cancelChildren()
        }
    }


    /**********************************************************************
     * 住所でルートを検索
     *
     * 引数：stName/String  スタートの場所
     *       edName/String  目的地
     **********************************************************************/
    suspend fun  requestRouteSearchAddress(stName :String, edName: String) {

        var result = false
        var responceCode = -1
        var errorCode: String? = null
        val cs = CharArray(BUFFER_SIZE)

        LogUtils().d()
        var isr: InputStreamReader? = null

        try {
            // リクエストURI作成
            val sb = StringBuilder()
            sb.append(ROUTE_URL)
            // URLEncoder turns spaces into '+' and escapes non-ASCII names as UTF-8 percent
            // sequences.
            sb.append("?origin=" + URLEncoder.encode(stName, "UTF-8"))
            sb.append("&destination=" + URLEncoder.encode(edName, "UTF-8"))
            sb.append("&sensor=false")
            sb.append(LANGUAGE)
            sb.append(ConnectionHelper.getApiKey(context))

            // ログ出力
            LogUtils().d("URL:$sb")

            // 接続確立
            val requestUrl = sb.toString()
            responceCode   = ConnectionHelper.openGetConnection(requestUrl)

            if (responceCode != HttpURLConnection.HTTP_OK) {
                result = false
                LogUtils().d("ResponseCode: $responceCode")
            } else {
                // ルート検索情報正常終了
                isr = InputStreamReader(ConnectionHelper.inputStream, "utf-8")
                jsonCode = StringBuilder()
                // JSON読み込み処理
                do {
                    val len = isr.read(cs, 0, BUFFER_SIZE)
                    if (len >= 0) {
                        // 読み込んだ分を格納する
                        jsonCode.append(cs.copyOfRange(0, len))
                    }
                } while (len >= 0)

                // ROUTE情報JSON形式解析
                var s = jsonCode.toString()
                // Parsing and field updates match the coordinate search.
                s = s.trimIndent()
                val jsonDataRoute = Json.decodeFromString(GeoCodingJSONResult.serializer(), s)
                LogUtils().d("JSONCode: $jsonCode")
                checkPoint = getSteps(jsonDataRoute)

                // 距離を取り出す
                distData = jsonDataRoute.routes[0].legs[0].distance.value

                //　所要時間を取り出す
                timeData = jsonDataRoute.routes[0].legs[0].duration.value

                // 距離から料金を計算
                priceData = (distData.toFloat() / 1000 * 500).toInt()

                result = true
            }

        }catch(e :Exception){
            e.printStackTrace()
            result = false
            errorCode = e.toString()
            LogUtils().d(errorCode) //エラーログ出力
        } finally {
            LogUtils().d("finally: ")
            isr?.close()

            // Switches to the main thread for the callback and suspends until it returns.
            withContext(Dispatchers.Main) {
                // 終わったことを知らせる
                callback(result, responceCode, errorCode)
                LogUtils().d("$result Response Code: $responceCode")
            }
            coroutineContext.cancelChildren()
        }
    }


    /**********************************************************************
     * チェックポイント取り出し
     **********************************************************************/
    fun getCheckPoint(): ArrayList<CommonArgs.LatLngData> {
        // A new list is built on each call; it is empty before any successful search.
        var checkPoints = ArrayList<CommonArgs.LatLngData>()

        LogUtils().d()

        var i = 0
        val maxi = checkPoint.size
        while (i < maxi) {
            val data = CommonArgs.LatLngData()
            data.lat = checkPoint[i].latitude
            data.lon = checkPoint[i].longitude
            checkPoints.add(data)
            i++
        }

        return checkPoints
    }

    /**********************************************************************
     * 距離のゲット
     **********************************************************************/
    fun getDistance() :Int {
        LogUtils().d(distData.toString())
        return distData
    }
    /**********************************************************************
     *  料金取り出し
     **********************************************************************/
    fun getPrice() :Int {

        LogUtils().d(priceData.toString())
        return priceData
    }



    /**********************************************************************
     *  所要時間取り出し
     **********************************************************************/
    fun getDuration() :Int {
        LogUtils().d(timeData.toString())
        return timeData
    }


    /**********************************************************************
     * チェックポイントを拾い出す
     **********************************************************************/
    private fun getSteps(jsonDataRoute: GeoCodingJSONResult): ArrayList<LatLng> {
        // Holds the leg's start point, then every point decoded from the polylines of all its
        // steps.
        val latLngs = arrayListOf<LatLng>()

        LogUtils().d(jsonDataRoute.toString())
        // 開始点をLatLngsに追加
        var latLng = LatLng(jsonDataRoute.routes[0].legs[0].start_location.lat,jsonDataRoute.routes[0].legs[0].start_location.lng)
        latLngs.add(latLng)
        val stepNumber = jsonDataRoute.routes[0].legs[0].steps.size

        for (i in 0 until stepNumber) {

            // Each step's polyline is decoded on its own: the latitude and longitude accumulators
            // restart at zero, because each encoded string begins from absolute values.
            val polyline     = jsonDataRoute.routes[0].legs[0].steps[i].polyline.points

            // エンコード済みポリラインを緯度経度に復号する
            val encodeString = polyline.toByteArray()
            var b: Int
            var shift: Int
            var result: Int
            var latitude = 0
            var longitude = 0
            var index = 0

            // Encoded polyline format: each value is split into 5-bit chunks, each offset by 63,
            // and the 0x20 bit marks that more chunks follow.
            while (index < encodeString.size) {
                shift = 0
                result = 0
                while (true) {
                    // Example: 'A' (65) gives 2, which has no continuation bit, so result is 2 and
                    // the decoded delta is 1, i.e. 0.00001 degrees.
                    b = encodeString[index++] - 0x3F
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                    if (b < 0x20 || index >= encodeString.size) {
                        break
                    }
                }
                // A latitude that ends exactly at the end of the string has no longitude after it,
                // so decoding of this step stops.
                if (index >= encodeString.size) {
                    break
                }
                // Zigzag decoding: an odd result is negative, e.g. 3 becomes ~(1) = -2, and an
                // even 4 becomes 2.
                latitude += if (result and 1 != 0) (result shr 1).inv() else result shr 1
                shift = 0
                result = 0
                while (true) {
                    b = encodeString[index++] - 0x3F
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                    if (b < 0x20 || index >= encodeString.size) {
                        break
                    }
                }
                // Stops only when the string ran out while a longitude chunk still signaled
                // continuation.
                if (index >= encodeString.size && b >= 0x20) {
                    break
                }
                longitude += if (result and 1 != 0) (result shr 1).inv() else result shr 1
                // The accumulated integers are in units of 1e-5 degrees, so 3568000 becomes 35.68.
                latLng = LatLng(latitude/100000.toDouble(),longitude/100000.toDouble())
                latLngs.add(latLng)
            }
        }
        return latLngs
    }
}
