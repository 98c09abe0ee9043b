/*
 * Looks up places through the Google Geocoding web API, either from a place name to coordinates or
 * from coordinates to an address, and keeps the result for later reads. Each start method launches
 * a coroutine on a new Default-dispatcher scope and calls the matching request method. That method
 * fetches the reply through ConnectionHelper, decodes it with kotlinx.serialization, builds the
 * address string and stores the coordinates, then in its finally block passes the success flag,
 * HTTP code and error text to the callback on the Main dispatcher. Both request kinds share the
 * running counter and the executing flag, and getPointLatLng should be read only after a
 * successful callback.
 */
package jp.co.zalvetia.smart.Main.controller.geocoding

import android.content.Context

import com.google.android.gms.maps.model.LatLng

import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger

import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.geocoding.GeoCodingJSONResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * 固有名詞と緯度経度から住所を調べるクラス
 * @param ctx アクティビティコンテキスト
 * @param callback 受け取り後の処理をここに書く
 */
class GeocodingRoutine(ctx: Context, callback: (isSuccess: Boolean, responseCode: Int, error: String?) -> Unit) {

    private var context = ctx
    var executing = false
    /**
     * Shared by both start methods, so overlapping forward and reverse requests are counted
     * together; executing is recomputed from it whenever a request finishes.
     */
    private val running = AtomicInteger(0)                // 実行中のリクエスト数
    /**
     * Replaced by a new builder for each 200 response and holds the last raw JSON body read.
     */
    private var jsonCode = StringBuilder()
    private lateinit var scope: CoroutineScope            // コルーチンのスコープを管理する
    /**
     * Lateinit, so reading it before any successful request throws
     * UninitializedPropertyAccessException from getPointLatLng.
     */
    private lateinit var pointLatLng:LatLng               // 目的地の緯度経度
    /**
     * Stays empty until a request succeeds, and a failed request leaves the previous value in
     * place.
     */
    private var pointAddress:String = ""               // 目的地の住所
    var callback = callback

    /**
     * 緯度経度を受け取って地点の名前を調べる処理を呼び出す。
     * @param latlng 緯度経度
     */
    fun startRevGeocoding(latlng:CommonArgs.LatLngData) {
        LogUtils().d(latlng.toString())
        // Each call puts a new scope in this field; an earlier request's coroutine is not
        // cancelled by this and still runs to its callback.
        scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            try {
                // true while any request's body runs; finally clears it on return,
                // exception or cancellation of the last running request.
                running.incrementAndGet()
                executing = true
                requestRevGeocoding(latlng)
            } finally {
                // Example: two overlapping requests raise the counter to 2; the first to finish
                // drops it to 1 and keeps executing true, and the second drops it to 0 and sets it
                // false.
                executing = running.decrementAndGet() > 0
            }
        }
    }

    /**
     * 場所の名前を受け取って地点の緯度経度を調べる処理を呼び出す。
     * @param name 場所の名前
     */
    fun startGeocoding(name:String) {
        LogUtils().d(name)
        scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            try {
                running.incrementAndGet()
                executing = true
                requestGeocoding(name)
            } finally {
                executing = running.decrementAndGet() > 0
            }
        }
    }

    /**
     * 受け取った緯度経度と一致する場所の名前をGeocodingで調べる。
     * @param latlng 緯度経度
     */
    private suspend fun requestRevGeocoding(latlng: CommonArgs.LatLngData) {
        LogUtils().d(latlng.toString())
        // Stays -1 if openGetConnection throws before returning a code, so the callback then gets
        // -1 with the exception text.
        var resCode = -1            //レスポンスコード格納用
        var error:String? = null              //エラーメッセージ格納用
        var isSuccess = false       //この関数の成否
        val cs = CharArray(1024)    // json読み取り用
        var ids:InputStreamReader? = null
        try {
            val urlString = StringBuilder()
            urlString.append("https://maps.google.com/maps/api/geocode/json")
            // Latitude and longitude are joined as "lat,lon"; they are numbers, so unlike the
            // address form no URL encoding is applied.
            urlString.append("?latlng=" + latlng.lat + "," + latlng.lon)
            urlString.append("&sensor=false")
            urlString.append("&language=ja&region=jp")
            val apiKey = ConnectionHelper.getApiKey(context)
            // No '&' or parameter name is added here, so the string getApiKey returns is used
            // verbatim as the URL's tail.
            urlString.append(apiKey)
            // APIキーはログに出さない
            LogUtils().d("URL:" + urlString.removeSuffix(apiKey))
            resCode = ConnectionHelper.openGetConnection(urlString.toString())
            // On a non-200 code no body is read and error stays null; the callback gets false with
            // the code itself.
            if (resCode != 200) {
                isSuccess = false
                LogUtils().d("ResponseCode:$resCode")
            }
            else {
                //UTF-8で受け取る
                ids = InputStreamReader(ConnectionHelper.getInputStream(), "utf-8")
                // 1024文字ずつ読み込む
                jsonCode = StringBuilder()
                var readSize : Int
                do {
                    // read returns -1 at end of stream; e.g. a 2500-character body arrives as
                    // 1024, 1024 and 452 characters, and only the characters actually read are
                    // appended.
                    readSize = ids.read(cs, 0, 1024)
                    if (readSize >= 0) {
                        jsonCode.append(cs.copyOfRange(0, readSize))
                    }
                } while (readSize >= 0)
                // Malformed JSON or missing fields throw here and end up in the catch below as a
                // failed request.
                val geocodingData = Json.decodeFromString(GeoCodingJSONResult.JSONDataLatLng.serializer(), jsonCode.toString().trimIndent())
                LogUtils().d("JSONCode:$jsonCode")
                // The address builder reads results[1], so a reply with fewer than two results
                // throws IndexOutOfBoundsException and is reported as a failure.
                pointAddress = createAddressFromLatLng(geocodingData)
                // Coordinates come from results[0], while the address above comes from results[1].
                pointLatLng = LatLng(geocodingData.results[0].geometry.location.lat, geocodingData.results[0].geometry.location.lng)
                isSuccess = true
            }
        }
        catch (e:Exception) {
            e.printStackTrace()
            // toString gives the exception class name plus its message, and this is what the
            // callback receives.
            error = e.toString()
            isSuccess = false
            LogUtils().d(error)
        }
        finally {
            LogUtils().d("finally: ")
            // リソースの解放
            ids?.close()
            // The callback runs on the Main thread, so it may touch UI; this coroutine waits until
            // it returns.
            withContext(Dispatchers.Main) {
                callback(isSuccess, resCode, error)
                LogUtils().d("ResponseCode: $resCode")
            }
            // Runs after the callback, so the caller has been notified before this request's
            // child coroutines are cancelled.
            currentCoroutineContext().cancelChildren()
        }
    }
    /**
     * 受け取った場所の名前と一致する緯度経度をGeocodingで調べる。
     * @param name 場所の名前
     */
    private suspend fun requestGeocoding(name:String) {
        var resCode = -1            //レスポンスコード格納用
        var error:String? = null              //エラーメッセージ格納用
        var isSuccess = false       //この関数の成否
        val cs = CharArray(1024)    // json読み取り用
        var ids:InputStreamReader? = null
        LogUtils().d()
        try {
            val urlString = StringBuilder()
            urlString.append("https://maps.google.com/maps/api/geocode/json")
            // Percent-encoded as UTF-8 so spaces and Japanese characters survive in the query
            // string.
            urlString.append("?address=" + URLEncoder.encode(name, "UTF-8"))
            urlString.append("&sensor=false")
            urlString.append("&language=ja&region=jp")
            val apiKey = ConnectionHelper.getApiKey(context)
            urlString.append(apiKey)
            // APIキーはログに出さない
            LogUtils().d("URL:" + urlString.removeSuffix(apiKey))
            resCode = ConnectionHelper.openGetConnection(urlString.toString())
            if (resCode != 200) {
                isSuccess = false
                LogUtils().d("ResponseCode: $resCode")
            }
            else {
                //UTF-8で受け取る
                ids = InputStreamReader(ConnectionHelper.getInputStream(), "utf-8")
                // 1024文字ずつ読み込む
                jsonCode = StringBuilder()
                var readSize : Int
                do {
                    readSize = ids.read(cs, 0, 1024)
                    if (readSize >= 0) {
                        jsonCode.append(cs.copyOfRange(0, readSize))
                    }
                } while (readSize >= 0)
                val geocodingData = Json.decodeFromString(GeoCodingJSONResult.JSONDataAddress.serializer(), jsonCode.toString().trimIndent())
                LogUtils().d("JSONCode: $jsonCode")
                // Uses results[0] for both address and coordinates, unlike the reverse lookup.
                pointAddress = createAddressFromName(geocodingData)
                pointLatLng = LatLng(geocodingData.results[0].geometry.location.lat, geocodingData.results[0].geometry.location.lng)
                isSuccess = true
            }
        }
        catch (e:Exception) {
            e.printStackTrace()
            error = e.toString()
            isSuccess = false
            LogUtils().d(error)
        }
        finally {
            // リソースの解放
            ids?.close()
            withContext(Dispatchers.Main) {
                callback(isSuccess, resCode, error)
                LogUtils().d("ResponseCode:$resCode")
            }
            currentCoroutineContext().cancelChildren()
        }
    }

    /**
     * Geocodingで取得した住所の文字列を返す。
     */
    fun getPointAddress():String {
        LogUtils().d()
        return pointAddress
    }

    /**
     * Geocodingで取得した緯度経度の情報を返す。
     */
    fun getPointLatLng(): LatLng {
        LogUtils().d()
        // Throws if no request has succeeded yet, because the field is lateinit.
        return pointLatLng
    }

    /***
     * 厳密な住所の項目を構築する。市区町村が含まれていない場合はIllegal Addressと返す。
     * @param json 市区町村が含まれるJSONデータ
     * @return formatted_addressの代わりに住所を構築して返す
     */
    private fun createAddressFromLatLng(json:GeoCodingJSONResult.JSONDataLatLng): String {
        LogUtils().d()
        val stringBuilder = StringBuilder()
        // 都道府県、市町村等の住所を構築中
        var flag = false            // 住所の判定に使うフラグ
        var i = 0                   // 住所構築用のループカウンタ
        var j : Int                 // type検索用のループカウンタ
        // Finds the index of the first component whose types include "locality"; with an empty
        // component list the first pass already indexes out of range and throws.
        do {
            j = 0
            // localityが含まれていればIllegal Addressではない
            while (j in json.results[1].address_components[i].types.indices) {
                if (json.results[1].address_components[i].types[j] == "locality") {
                    flag = true
                    break
                }
                j++
            }
            if (flag) break
            i++
        } while (i in json.results[1].address_components.indices)
        if (flag){
            // localityから逆順に住所をつなげる
            while (i > -1) {
                if (isPremise(json.results[1].address_components[i].types)) {
                    stringBuilder.append("\uff0d")
                }
                // Components named "Unnamed Road" are skipped only in the reverse lookup.
                if(json.results[1].address_components[i].long_name != "Unnamed Road")
                    stringBuilder.append(json.results[1].address_components[i].long_name)
                i--
            }
        }
        else stringBuilder.append("ILLEGAL ADDRESS")
        return stringBuilder.toString()
    }

    /***
     * 厳密な住所の項目を構築する。市区町村が含まれていない場合はIllegal Addressと返す。
     * @param json 市区町村が含まれるJSONデータ
     * @return formatted_addressの代わりに住所を構築して返す
     */
    fun createAddressFromName(json:GeoCodingJSONResult.JSONDataAddress): String {
        val stringBuilder = StringBuilder()
        // 都道府県、市町村等の住所を構築中
        var flag = false            // 住所の判定に使うフラグ
        var i = 0                   // 住所構築用のループカウンタ
        var j : Int                 // type検索用のループカウンタ
        LogUtils().d()
        do {
            j = 0
            // localityが含まれていればIllegal Addressではない
            while (j in json.results[0].address_components[i].types.indices) {
                if (json.results[0].address_components[i].types[j] == "locality") {
                    flag = true
                    break
                }
                j++
            }
            if (flag) break
            i++
        } while (i in json.results[0].address_components.indices)
        if (flag) {
            // localityから逆順に住所をつなげる
            while (i > -1) {
                if (isPremise(json.results[0].address_components[i].types)) {
                    stringBuilder.append("\uff0d")
                }
                stringBuilder.append(json.results[0].address_components[i].long_name)
                i--
            }
        }
        else stringBuilder.append("ILLEGAL ADDRESS")

        return stringBuilder.toString()
    }

    /***
     * "premise"属性が含まれるか判定する。
     * @param  typeList GeocordingAPIで収集した異なる"type"リスト
     * @return true　主に町字・番地が入っている上位住所
     * @see createAddressFromLatLng
     * @see createAddressFromName
     */
    fun isPremise(typeList:List<String>):Boolean {
        LogUtils().d()
        var isFindPremise = false
        // Scans from the last entry backwards and stops at the first "premise"; an empty list
        // returns false.
        var i = typeList.size - 1
        while (i > -1) {
            if (typeList[i] == "premise"){
                isFindPremise = true
                break
            }
            i--
        }
        LogUtils().d(isFindPremise.toString())
        return isFindPremise
    }


}
