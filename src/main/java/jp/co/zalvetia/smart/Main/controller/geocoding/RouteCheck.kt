/*
 * Asks the Google Directions web service for a route from a start point to an end point through
 * optional waypoints, and turns the first route returned into per-leg results. start creates a
 * scope on Dispatchers.Default and launches execute. execute builds the request URL, fetches it
 * through ConnectionHelper and parses the JSON with Jackson into GeoCodingJSONResult. For each leg
 * it decodes the step polylines with getSteps into check points, and adds distance, time and
 * price. Every reported outcome reaches the caller through the constructor callback, which
 * therefore runs on a background thread.
 */
package jp.co.zalvetia.smart.Main.controller.geocoding

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.google.android.gms.maps.model.LatLng

import java.io.InputStreamReader
import java.util.ArrayList

import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.geocoding.GeoCodingJSONResult
import jp.co.zalvetia.smart.Main.model.geocoding.RouteCheckResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class RouteCheck(private val callback: (ConnectionHelper.Companion.Result<RouteCheckResult>) -> Unit) {

    private val BUFFER_SIZE = 1024

    private val ROUTE_URL =
        "https://maps.googleapis.com/maps/api/directions/json"
    private val LANGUAGE = "&language=ja&region=jp"

    var executing = false
    /**
     * Replaced by each start call; execute cancels its remaining children when it finishes.
     */
    private lateinit var scope: CoroutineScope

    fun start(context:Context, stLatLng: CommonArgs.LatLngData, edLatLng: CommonArgs.LatLngData, wpLatLng:ArrayList<CommonArgs.LatLngData>){
        LogUtils().d()

        scope = CoroutineScope(Dispatchers.Default)
        scope.launch { execute(context, stLatLng, edLatLng, wpLatLng) }
    }

    /**
     * 非同期処理を実行。
     */
    private suspend fun execute(context:Context, stLatLng: CommonArgs.LatLngData, edLatLng: CommonArgs.LatLngData, wpLatLng:ArrayList<CommonArgs.LatLngData>) {
        LogUtils().d()
        var reader: InputStreamReader? = null
        try {
            val urlBuilder = StringBuilder()
            urlBuilder.append(ROUTE_URL)
            urlBuilder.append("?destination="+edLatLng.getLat()+","+edLatLng.getLon())
            urlBuilder.append("&origin="+stLatLng.getLat()+","+stLatLng.getLon())
            // The first waypoint opens the waypoints parameter and later ones are joined with a
            // pipe, e.g. two waypoints give &waypoints=lat1,lon1|lat2,lon2; an empty list adds no
            // parameter.
            for(i in 0 until wpLatLng.size){
                if(i==0){
                    urlBuilder.append("&waypoints="+wpLatLng[i].getLat()+","+wpLatLng[i].getLon())
                }else{
                    urlBuilder.append("|"+wpLatLng[i].getLat()+","+wpLatLng[i].getLon())
                }
            }
            urlBuilder.append("&sensor=false")
            urlBuilder.append(LANGUAGE)
            urlBuilder.append(ConnectionHelper.getApiKey(context))

            LogUtils().d("URL:" + urlBuilder)

            // 通信
            val apiResult = ConnectionHelper.openGetConnection2(urlBuilder.toString())
            when (apiResult.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    // On success the body is read from the stream held on ConnectionHelper itself,
                    // so it is read here right after openGetConnection2 returns.
                    reader = InputStreamReader(ConnectionHelper.inputStream, "utf-8")
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    callback(ConnectionHelper.Companion.Result.failed(null))
                    return
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    callback(ConnectionHelper.Companion.Result.timeout(null))
                    return
                }
                else -> {
                    return
                }
            }
            // JSONデータの読み込み
            val builder = StringBuilder()
            val buff = CharArray(BUFFER_SIZE)
            while (true) {
                val read = reader.read(buff, 0, BUFFER_SIZE)
                if (read < 0) {
                    break
                }
                // Only the characters filled by this read are appended, since the final read
                // usually fills the buffer only partly.
                builder.append(buff.copyOfRange(0, read))
            }

            val json = builder.toString().trimIndent()

            // jsonから逆マッピング
            val geoCodingJSONResults: GeoCodingJSONResult = ObjectMapper().registerModule(KotlinModule()).readValue(json, GeoCodingJSONResult::class.java)

            LogUtils().d("JSONCode: " + builder)

            val routeCheckResult = RouteCheckResult()
            routeCheckResult.geoCodingResult = geoCodingJSONResults


            // Only the first route is used; if routes is empty, get(0) throws and the catch block
            // reports a failed result.
            for(i in 0 until geoCodingJSONResults.routes.get(0).legs.size){
                val tmpRouteCheckResult = RouteCheckResult.RouteCheckResponse()

                val strDecodedRouteList = getSteps(geoCodingJSONResults.routes[0].legs[i])

                for(j in 0 until strDecodedRouteList.size){
                    val tmpLatLngData = CommonArgs.LatLngData()

                    tmpLatLngData.setLat(strDecodedRouteList[j].latitude)
                    tmpLatLngData.setLon(strDecodedRouteList[j].longitude)
                    tmpRouteCheckResult.checkPoint.add(tmpLatLngData)
                }

                tmpRouteCheckResult.distData = geoCodingJSONResults.routes.get(0).legs.get(i).distance.value

                tmpRouteCheckResult.timeData = geoCodingJSONResults.routes.get(0).legs.get(i).duration.value

                // 料金 = (総距離(m) / 1000) * 500
                val dist : Float = (tmpRouteCheckResult.distData.toFloat() / 1000).toFloat() * 500
                tmpRouteCheckResult.priceData = dist.toInt()

                routeCheckResult.routeCheckResult.add(tmpRouteCheckResult)
            }

            callback(ConnectionHelper.Companion.Result.success(routeCheckResult))
        } catch (e: Exception) {
            e.printStackTrace()
            val message = e.toString()
            LogUtils().d(message)
            callback(ConnectionHelper.Companion.Result.failed(null))
        } finally {
            if (reader != null) {
                reader.close()
            }
            // Cancels whatever is still running in the scope made by start, whether the request
            // succeeded, failed or returned early.
            scope.coroutineContext.cancelChildren()
        }
    }

    /**
     * Returns the leg's start location followed by the points decoded from each step's encoded
     * polyline, in step order.
     */
    private fun getSteps(senders: GeoCodingJSONResult.Legs): ArrayList<LatLng> {
        LogUtils().d()
        // polyline(ENCODEDの情報)をLATLNG化するルーチン
        val decodedRoute: ArrayList<LatLng> = ArrayList()

        // Start Location
        decodedRoute.add(LatLng(senders.start_location.lat,
            senders.start_location.lng
        ))

        for(i in 0 until senders.steps.size){
            val encoded: ByteArray = senders.steps[i].polyline.points.toByteArray()
            // Decoding state restarts for each step, because each polyline begins with an absolute
            // value and continues with deltas.
            var index = 0
            var len = encoded.size
            var lat = 0
            var lng = 0

            while (index < len) {
                var b: Int
                var shift = 0
                var result = 0
                do {
                    // Each character minus 63 yields 5 data bits (b and 0x1f) placed at increasing
                    // shifts, and b of 0x20 or more means another chunk follows; e.g. '?' is 63,
                    // giving b = 0, which ends the number with value 0.
                    b = encoded[index++].toInt() - 63
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                } while (b >= 0x20 && index < len)
                // 経度のデータが残っていなければ終了
                if (index >= len) {
                    break
                }
                // The low bit marks a negative delta: odd results are inverted after the shift,
                // e.g. result 3 gives -2 while result 4 gives 2.
                val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                lat += dlat
                shift = 0
                result = 0
                do {
                    b = encoded[index++].toInt() - 63
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                } while (b >= 0x20 && index < len)
                // 途中で途切れたデータは捨てる
                if (index >= len && b >= 0x20) {
                    break
                }
                val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                lng += dlng

                // Coordinates are accumulated as integers in units of 1e-5 degrees, e.g. 3512345
                // becomes 35.12345.
                decodedRoute.add(LatLng(lat / 1E5,
                    lng / 1E5
                ))
            }
        }
        return decodedRoute;
    }

}
