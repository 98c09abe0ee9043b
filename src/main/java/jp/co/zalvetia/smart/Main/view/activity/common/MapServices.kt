/*
 * Draws and updates the app's Google Map: the camera, a current-location icon, a centre pin,
 * taxi-stand badges and moving car markers. onMapReady stores the GoogleMap, and every later call
 * that touches googleMap needs it. startCurrentLocation and startSetLocation build a
 * LocationCallback and hand it to a LocationManager. Each location result then moves the camera
 * once, redraws the overlays and updates the fixed-distance movement state. Car markers are
 * matched to server data by radio number through their tags and animated step by step between the
 * recorded previous list and the current one.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.CENTER_MARKER
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoRsltResult.Car
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsRsltResult
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsRsltResult.CarsObject
import jp.co.zalvetia.smart.Main.view.activity.taxi.SelectPickupLocationActivity
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the map, the marker handles and the location callback as mutable state, so one instance is
 * meant to serve one map; googleMap and locationManager are lateinit and throw if read before
 * onMapReady or a start call sets them.
 */
open class MapServices : OnMapReadyCallback, Serializable {
    /**
     * Created by startCurrentLocation or startSetLocation; stopCurrentLocation reads it, so it
     * must run after one of them.
     */
    lateinit var locationManager: LocationManager
    lateinit var googleMap: GoogleMap
    /**
     * Replaced on every start call, so stopCurrentLocation only stops the callback from the latest
     * start.
     */
    var locationCallback: LocationCallback? = null

    /**
     * The marker handles below are kept so that each redraw can remove the old marker first,
     * leaving at most one of each on the map.
     */
    private var currentLocationMarker: Marker? = null
    private var locationMarker: Marker? = null
    private var locationCircle: Circle? = null
    private var locationIconMarker: Marker? = null
    private var taxiStandMarkers: MutableList<Marker> = mutableListOf()

    /**
     * While true, setCenterMarker skips redrawing and the moveCenterMarker loop keeps
     * repositioning the existing pin.
     */
    var moveCenterMarker: Boolean = false
    /**
     * Shared by both location callbacks, so the first location result moves the camera only once
     * per instance unless a caller sets this back to true.
     */
    var firstFlag: Boolean = true
    /**
     * Default camera position used by onMapReady and by getDeviceLocation when no device location
     * is available.
     */
    val latlng: LatLng = LatLng(34.985458, 135.757755)
    /**
     * Starts at the default and is overwritten by each location result; getnowLocation returns it.
     */
    var nowlatlng: LatLng = latlng

    /**
     * Markers are tagged with the car's radioNo, which is how later updates find them.
     */
    var emptyCarsMarkerList: MutableList<Marker> = mutableListOf()
    /**
     * Previous positions, set by setDisplayedEmptyCars; moveEmptyCarsMarkers interpolates from
     * these.
     */
    var beforeDisplayEmptyCarsList: ArrayList<GetEmptyCarsRsltResult.CarsObject> = arrayListOf()
    var orderCarMarkerList: MutableList<Marker> = mutableListOf()
    var beforeDisplayOrderCarList: List<Car> = emptyList()

    /**
     * isFunctionFDMF が有効な間、指定距離以上動いたかを保持します。
     */
    var isMovementFDMF: Boolean = false;

    /**
     * 移動距離判定の起点座標。clearFixedDistanceMovementFlag でクリアされます。
     */
    private var beforeLatLngFDMF: LatLng? = null;

    /**
     * Master switch for the fixed-distance check; while false, clearFixedDistanceMovementFlag and
     * setFixedDistanceMovementFlag return at once and isMovementFDMF keeps its last value.
     */
    var isFunctionFDMF: Boolean = false;

    /**
     * 現在のデバイスロケーション取得
     *
     * @param context 画面/アクティビティ
     * @param firstLatLng 初期設置座標
     * @param centerMarker  中心マーカー情報
     */
    fun startCurrentLocation(
        context: Context,
        firstLatLng: LatLng,
        centerMarker: Constans.CENTER_MARKER?
    ) {
        // The callback closes over firstLatLng and centerMarker, so each result uses the values
        // from this call.
        LogUtils().d(firstLatLng.toString())
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Any exception, including reading googleMap before onMapReady has stored it, is
                // logged and that result is skipped; later results still run.
                try {
                    LogUtils().d("startCurrentLocation: ${locationResult}, $firstLatLng")
                    super.onLocationResult(locationResult)
                    val location = locationResult.lastLocation
                    nowlatlng =
                        LatLng(location.latitude, location.longitude)

                    // Only the first result moves the camera, so later updates don't pull the view
                    // away from where the user has scrolled.
                    if (firstFlag) {
                        firstFlag = false
                        // A latitude of exactly 0.0 is treated as "no start point given", and the
                        // camera then goes to the device position instead.
                        if (firstLatLng.latitude != 0.0){ // 新しい座標が設定された場合
                            googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    firstLatLng,
                                    15F
                                )
                            )
                        } else {
                            googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    nowlatlng,
                                    15F
                                )
                            )
                        }
                        // Resetting after the first camera move makes the next
                        // setFixedDistanceMovementFlag call take the new camera target as its
                        // origin.
                        clearFixedDistanceMovementFlag()
                    }
                    // Runs on every result, measuring from the stored origin to the current camera
                    // target, not to the device position.
                    setFixedDistanceMovementFlag()
                    setOverlay(nowlatlng)

                    if (centerMarker != null) {
                        setCenterMarker(context, centerMarker)
                    }
                    // Taxi-stand badges are redrawn only when the screen is a
                    // SelectPickupLocationActivity; setTaxiStand removes the previous badges
                    // first, so repeated results don't stack them.
                    if (context is SelectPickupLocationActivity) {
                        setTaxiStand(context)
                    }
                } catch (e: Exception) {
                    LogUtils().d(e.toString())
                }
            }
        }

        // A fresh LocationManager is created on each call, and firstLatLng is passed to it before
        // the callback is started.
        locationManager = LocationManager(context)
        locationManager.firstLatLng = firstLatLng
        locationManager.startCurrentLocation(locationCallback as LocationCallback)
    }

    /**
     * 座標から場所設置
     *
     * @param context 画面/アクティビティ
     * @param locationLatLng 設置座標
     * @param locationIcon  設置マーカー
     */
    fun startSetLocation(
        context: Context,
        locationLatLng: LatLng,
        locationIcon: Constans.CENTER_MARKER
    ) {
        LogUtils().d(locationLatLng.toString())

        // Same flow as startCurrentLocation, but each result also redraws the fixed icon at
        // locationLatLng, and it has no centre pin, taxi stands or fixed-distance handling.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                try {
                    LogUtils().d("startSetLocation: ${locationResult}, $locationLatLng")

                    super.onLocationResult(locationResult)
                    val location = locationResult.lastLocation
                    nowlatlng = LatLng(location.latitude, location.longitude)

                    if (firstFlag) {
                        firstFlag = false
                        // As in startCurrentLocation, latitude 0.0 means "use the device
                        // position".
                        if (locationLatLng.latitude != 0.0){ // 新しい座標が設定された場合
                            googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    locationLatLng,
                                    15F
                                )
                            )
                        } else {
                            googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    nowlatlng,
                                    15F
                                )
                            )
                        }
                    }
                    setOverlay(nowlatlng)
                    setLocationIcon(context, locationLatLng, locationIcon)
                } catch (e: Exception) {
                    LogUtils().d(e.toString())
                }
            }
        }

        locationManager = LocationManager(context)
        locationManager.firstLatLng = locationLatLng
        locationManager.startCurrentLocation(locationCallback as LocationCallback)
    }

    /**
     * マップ準備が完了した場合
     *
     * @param map googleMap情報
     */
    override fun onMapReady(map: GoogleMap) {
        LogUtils().d("onMapReady: ")
        // Every other method reads googleMap, so none may run before this callback has fired.
        googleMap = map
        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL

        // Gestures are first all turned off and then scroll and zoom are turned back on, so this
        // order matters: swapping these lines would disable scroll and zoom again.
        googleMap.uiSettings.setAllGesturesEnabled(false) // タッチ操作すべて無効
        googleMap.uiSettings.isScrollGesturesEnabled = true // マップの移動(ドラッグ)のみ有効
        googleMap.uiSettings.isZoomGesturesEnabled = true
        googleMap.setMaxZoomPreference(40F)
        googleMap.isIndoorEnabled = false

        // Starts at the default position and zoom 15 until a location result or another call moves
        // the camera.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latlng))
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(15.0f))
    }

    /**
     * マップのZoomlevel情報を取得
     *
     * @return Float マップのZoom情報
     */
    fun getZoomLevel(): Float {
        // Zoom and target come from the live camera position, so they change as the user scrolls
        // or pinches.
        LogUtils().d("ZoomLevel: ${googleMap.cameraPosition.zoom}")
        return googleMap.cameraPosition.zoom
    }

    /**
     * 画面中心座標取得
     *
     * @return LatLng 現在の場所
     */
    fun getTarget(): LatLng {
        return googleMap.cameraPosition.target
    }

    // Read as properties, or Java-style, by some callers; the JVM names keep them apart.
    @get:JvmName("zoomLevelProperty") val zoomLevel: Float get() = getZoomLevel()
    /**
     * The property getters call the functions above, so both forms return the same value.
     */
    @get:JvmName("targetProperty") val target: LatLng get() = getTarget()
    /**
     * These JVM names keep the explicit functions from clashing with the accessors Kotlin already
     * generates for googleMap and moveCenterMarker.
     */
    @JvmName("googleMapOf") fun getGoogleMap() = googleMap
    @JvmName("googleMapSet") fun setGoogleMap(map: GoogleMap) { googleMap = map }
    @JvmName("moveCenterMarkerSet") fun setMoveCenterMarker(move: Boolean) { moveCenterMarker = move }

    /**
     * 見込み場所再取得
     *
     * @return LatLng nowLocation, 現在の場所
     */
    fun getnowLocation(): LatLng {
        LogUtils().d()
        return nowlatlng
    }

    /**
     * 座標とズーム設定
     *
     * @param latLng マップの座標
     * @param zoom マップのズーム
     */
    fun setZoomCamera(latLng: LatLng, zoom: Float) {
        LogUtils().d("LatLng: $latLng, ZoomLevel: $zoom")
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
    }

    /**
     * 設定座標に移動
     *
     * @param latLng マップの座標
     */
    fun setCamera(latLng: LatLng) {
        LogUtils().d("LatLng: $latLng")
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
    }

    /**
     * 設定ズーム設定
     *
     * @param zoom マップのズーム
     */
    fun setZoomlevel(zoom: Float) {
        LogUtils().d("ZoomLevel: $zoom")
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom))
    }

    /**
     * 現在の場所にアイコン設定
     *
     * @param nowLowLoc 現在の場所座標
     */
    fun setOverlay(nowLowLoc: LatLng) {
        LogUtils().d()
        // The old marker is removed before the new one is added, so repeated location results move
        // a single icon instead of leaving a trail.
        val curMarker = MarkerOptions()
        val icon = BitmapDescriptorFactory.fromResource(R.drawable.current_location_icon)
        curMarker.position(nowLowLoc)
        curMarker.icon(icon)
        // Centring the icon on its bitmap puts the middle of the icon on the coordinate rather
        // than its bottom edge.
        curMarker.anchor(0.5f, 0.5f) // 中心を(0.5, 0.5)とする。
        currentLocationMarker?.remove()
        currentLocationMarker = googleMap.addMarker(curMarker)
    }

    /**
     * 現在の場所に青い円アイコン設定
     *
     * @param context 画面/アクティビティ
     */
    fun setCircle(context: Context) {
        try {
            val zoomLevel = getZoomLevel()

            // The zoom is rounded up and capped at 19, then used as a 1-based index; for example,
            // zoom 14.2 becomes 15 and reads lst_standDist[14], and zoom 0.5 becomes 1 and reads
            // index 0.
            var intZoom = ceil(zoomLevel.toDouble()).toInt()

            val lstStand = context.resources.getIntArray(R.array.lst_standDist)

            if (intZoom > 19) intZoom = 19

            // The index is never negative, but the array must have at least 19 entries; a shorter
            // one throws, the catch logs it and no circle is drawn.
            val index = if (intZoom - 1 < 0) 0 else intZoom - 1

            val radius = lstStand[index] // 半径(m)

            LogUtils().d("ズーム=$zoomLevel($intZoom), 半径=${radius}m")

            locationCircle?.remove()

            val c = CircleOptions()
            // The circle is centred on the camera target (the screen centre), not on the device
            // position.
            c.center(getTarget()) //LatLng
            c.radius(radius.toDouble()) //単位はm
            c.strokeWidth(2f) //線幅
            locationCircle = googleMap.addCircle(c)
        } catch (ex: Exception) {
            LogUtils().d("Exception: $ex")
        }
    }

    /**
     * 中間座標にアイコン設定
     *
     * @param context 画面/アクティビティ
     * @param centerMarker 中間マーカー情報
     */
    fun setCenterMarker(
        context: Context,
        centerMarker: CENTER_MARKER
    ) {
        LogUtils().d()
        // Skipped while the moveCenterMarker loop is running, so the loop keeps moving the
        // existing marker instead of a new one being created each time.
        if (!moveCenterMarker) {
            val iconBD =
                BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(
                        context.resources,
                        centerMarker.image
                    )
                )

            val markerOptions = MarkerOptions()
            markerOptions.position(getTarget())
            markerOptions.icon(iconBD)
            // The vertical anchor of 0.88 puts a point near the bottom of the image on the
            // coordinate; the horizontal anchor depends on the icon type.
            markerOptions.anchor(getCenterMarkerAnchorU(centerMarker), 0.88f)
            // A z-index of 100 keeps the pin above the car, stand and location-icon markers, which
            // use lower or default values.
            markerOptions.zIndex(100f)
            markerOptions.alpha(0.75f)

            // Only one centre pin is kept; the previous one is removed before the new one is
            // added.
            locationMarker?.remove()
            locationMarker = googleMap.addMarker(markerOptions)
        }
    }

    /**
     * setCenterMarker補助関数(アイコンずれ軽減)
     * 座標にアイコンを設置する際、座標とアイコンずれを減らす
     *
     * @param centerMarker 中間マーカー情報
     *
     * @return Float 浮動小数点数
     */
    private fun getCenterMarkerAnchorU(
        centerMarker: CENTER_MARKER
    ): Float {
        LogUtils().d()
        // The listed destination icons are anchored at 30% of their width, and every other icon is
        // centred horizontally.
        return when (centerMarker) {
            CENTER_MARKER.TAXI_DESTINATION,
            CENTER_MARKER.AIRPORT_DESTINATION,
            CENTER_MARKER.GOLF_DESTINATION,
            CENTER_MARKER.SIGHTSEEING_DESTINATION,
            CENTER_MARKER.OTHER_HIRE_DESTINATION -> 0.3f
            else -> 0.5f
        }

    }

    /**
     *  地図中心に 乗車希望位置 を表示し続ける
     *  moveCenterMarker が true の間、5ms ごとに自身を再度起動する
     */
    fun moveCenterMarker(context: Context) {
        // The context must be an Activity, or this cast throws ClassCastException.
        val activity = context as Activity
        // Each round launches a new coroutine on the Default dispatcher, sleeps 5 ms and calls
        // itself again; the chain ends on the first round that finds moveCenterMarker false.
        CoroutineScope(Dispatchers.Default).launch {
            if (moveCenterMarker) {
                // The marker position is changed through runOnUiThread because Maps objects must
                // be touched on the main thread.
                activity.runOnUiThread {
                    if (locationMarker != null) {
                        locationMarker!!.position = getTarget()
                    }
                }
                Thread.sleep(5)
                moveCenterMarker(context)
            }
        }
    }

    /**
     * 空車両位置設置
     *
     * @param emptyCars 空車両リスト
     * @param context 画面/Activity
     */
    fun setEmptyCarsMarkers(emptyCars: ArrayList<CarsObject>, context: Context) {
        LogUtils().d()
        // An empty list returns at once, so the markers already on the map stay as they are
        // instead of being cleared.
        if (emptyCars.isEmpty()) {
            return
        }
        // One bitmap descriptor is decoded per call and shared by all new markers.
        val iconBD = BitmapDescriptorFactory.fromBitmap(
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.call_map_car
            )
        )
        val markers: MutableList<Marker> = mutableListOf()

        for (emptyCar in emptyCars) {
            // Cars are matched to existing markers by the radioNo stored in the marker tag; a
            // matched marker is reused without being moved, and movement is left to
            // moveEmptyCarsMarkers.
            val existMarker = emptyCarsMarkerList.firstOrNull { it.tag == emptyCar.radioNo }
            if (existMarker != null) {
                markers.add(existMarker)
            } else {
                val markerOps = MarkerOptions()
                markerOps.icon(iconBD)
                markerOps.anchor(0.5f, 0.5f)
                markerOps.zIndex(10f)
                // A new marker starts at the car's current position, and it is rotated only if a
                // direction is known.
                markerOps.position(emptyCar.carPoint.location.toLatLng())
                if (emptyCar.directionDegree != null) {
                    markerOps.rotation(emptyCar.directionDegree!!.toFloat())
                }
                val emptyCarMarker = googleMap.addMarker(markerOps)
                emptyCarMarker?.tag = emptyCar.radioNo
                // addMarker's result is force-unwrapped here, so a null result throws.
                markers.add(emptyCarMarker!!)
            }
        }
        //以前表示されていたが今回表示されない空車は消去する
        for (marker in emptyCarsMarkerList) {
            if (!markers.contains(marker)) {
                marker.remove()
            }
        }
        // The list is replaced rather than edited, so it holds exactly the markers kept or created
        // in this call.
        emptyCarsMarkerList = markers
    }

    /**
     * 空車両位置移動
     *
     * @param emptyCars 空車両リスト
     * @param count 移動座標カウント
     */
    fun moveEmptyCarsMarkers(emptyCars: ArrayList<CarsObject>, count: Int) {
        LogUtils().d()
        if (emptyCars.isEmpty()) {
            return
        }
        // Cars with no marker yet are skipped, so setEmptyCarsMarkers must have run for this data
        // first.
        for (emptyCar in emptyCars) {
            val displayMarker =
                emptyCarsMarkerList.firstOrNull { it.tag == emptyCar.radioNo }
            if (displayMarker != null) {
                val beforeData =
                    beforeDisplayEmptyCarsList.firstOrNull { it.radioNo == emptyCar.radioNo }
                if (beforeData != null) {
                    // The marker is placed at step count between the recorded previous position
                    // and the new one, using getMoveLatLng's 5% per step.
                    displayMarker.position = getMoveLatLng(
                        beforeData.carPoint.location.toLatLng(),
                        emptyCar.carPoint.location.toLatLng(),
                        count)
                    //前回位置と今回位置から方向を算出してセットする
                    emptyCar.directionDegree =
                        geoDirectionDegree(
                            beforeData.carPoint.location.lat,
                            beforeData.carPoint.location.lon,
                            emptyCar.carPoint.location.lat,
                            emptyCar.carPoint.location.lon)

                    // The rotation is animated only when the previous entry has a direction;
                    // otherwise the marker keeps its current rotation.
                    if (beforeData.directionDegree != null && emptyCar.directionDegree != null) {
                        displayMarker.rotation = getMoveDirection(
                            beforeData.directionDegree!!.toFloat(),
                            emptyCar.directionDegree!!.toFloat(),
                            count
                        )
                    }
                } else {
                    // With no previous entry the marker jumps straight to the current position.
                    displayMarker.position = emptyCar.carPoint.location.toLatLng()
                    if (emptyCar.directionDegree != null) {
                        displayMarker.rotation = emptyCar.directionDegree!!.toFloat()
                    }
                }
            }
        }
    }

    /**
     * 表示中の位置情報リストを記録
     *
     * @param displayedList 位置情報のリスト
     */
    fun setDisplayedEmptyCars(displayedList: ArrayList<CarsObject>) {
        LogUtils().d()
        // The list is stored by reference, not copied.
        beforeDisplayEmptyCarsList = displayedList
    }

    /**
     * タクシー位置情報のマーカーを削除
     */
    fun deleteEmptyCarsMarkers() {
        LogUtils().d()
        if (emptyCarsMarkerList.isEmpty()) {
            return
        }
        for (marker in emptyCarsMarkerList) {
            marker.remove()
        }
        // Only the markers are cleared; beforeDisplayEmptyCarsList keeps the last recorded
        // positions.
        emptyCarsMarkerList.clear()
    }

    /**
     * 移動先LatLng取得
     *
     * @param from 起点座標
     * @param to 終点座標
     * @param count 移動座標カウント
     *
     * @return LatLng 移動先座標
     */
    private fun getMoveLatLng(from: LatLng, to: LatLng, count: Int): LatLng {
        LogUtils().d()
        var new_lat: Double
        var new_lng: Double
        val from_lat = from.latitude
        val from_lng = from.longitude
        val to_lat = to.latitude
        val to_lng = to.longitude
        val lat_dsc = 0.05
        val lng_dsc = 0.05
        // Both branches come to from + (to - from) × 0.05 × count; for example, a latitude going
        // from 35.00 to 35.02 with count 10 gives 35.01, and count 20 reaches 35.02.
        if (from_lat < to_lat) {
            new_lat = from_lat + (to_lat - from_lat) * lat_dsc * count
        } else {
            new_lat = from_lat - (from_lat - to_lat) * lat_dsc * count
        }
        if (from_lng < to_lng) {
            new_lng = from_lng + (to_lng - from_lng) * lng_dsc * count
        } else new_lng = from_lng - (from_lng - to_lng) * lng_dsc * count
        return LatLng(new_lat, new_lng)
    }

    /**
     * 移動先座標方向取得
     *
     * @param fromDirection 起点座標方向
     * @param toDirection 終点座標方向
     * @param count 移動座標カウント
     *
     * @return Float 移動先座標方向
     */
    private fun getMoveDirection(fromDirection: Float, toDirection: Float, count: Int): Float {
        LogUtils().d()
        val direction: Double
        // When the signed change is more than 180°, the turn goes the short way across 0°/360°;
        // otherwise the change is applied directly at 5% per step.
        val changeDirection = toDirection - fromDirection
        direction =
            if (abs(changeDirection) > 180) {
                if (fromDirection < toDirection) {
                    // Example: from 10 to 350 gives a change of 340, so the result is 10 − 20 ×
                    // 0.05 × count; with count 20 that is −10, which becomes 350 below.
                    fromDirection - ((360 - changeDirection) * 0.05 * count)
                } else {
                    // Example: from 350 to 10 gives a change of −340, so the result is 350 + 20 ×
                    // 0.05 × count; with count 10 that is 360, which becomes 0 below.
                    fromDirection + ((360 + changeDirection) * 0.05 * count)
                }
            } else {
                fromDirection + (changeDirection * 0.05 * count)
            }

        // Adds or subtracts 360 once, so results just outside the range are brought back to 0–359;
        // the result is not fully reduced modulo 360.
        return (direction + ((if (direction > 359) {
            -360
        } else if (direction < 0) {
            360
        } else {
            0
        })).toDouble()).toFloat()
    }

    /**
     * 2点間の座標から方向を取得
     *
     * @param lat1 起点座標緯度
     * @param lng1 起点座標経度
     * @param lat2 終点座標緯度
     * @param lng2 終点座標経度
     *
     * @return Int 2点距離方向
     */
    private fun geoDirectionDegree(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int {
        LogUtils().d("$lat1,$lng1 -> $lat2,$lng2")

        val pi = Math.PI

        // 緯度と経度をそれぞれラジアンに変換します。
        val lngRad1 = lng1 * pi / 180
        // Longitudes go into the cos/sin terms and the latitude difference into the delta term,
        // and the formula below uses them in those places.
        val lngRad2 = lng2 * pi / 180
        val latRadDiff = lat2 * pi / 180 - lat1 * pi / 180

        // atan2(y, x) gives the angle between these two terms in radians; it is converted to
        // degrees, made non-negative, then shifted by 90°.
        val y = cos(lngRad2) * sin(latRadDiff)
        val x = cos(lngRad1) * sin(lngRad2) - sin(lngRad1) * cos(lngRad2) * cos(latRadDiff)

        // Angle from [-pi,+pi] is converted to [0,360)
        // 結果が負になる場合は、360°をたします。
        val angle = 180 * atan2(y, x) / pi // -180～180
        // Example: an angle of −90° becomes 270°, and (270 + 90) % 360 gives 0.
        val orientationAngle = if (angle < 0) angle + 360 else angle
        val orientationAngle2 = (orientationAngle + 90) % 360 // 0(右)～360(右)

        // toInt() truncates toward zero, so 123.9° is returned as 123.
        val result = orientationAngle2.toInt()
        LogUtils().d("$result ($orientationAngle2)")
        return result
    }

    /**
     * 受取車両位置設置
     *
     * @param cars 受取車両リスト
     * @param context 画面/Activity
     */
    fun setOrderCarMarker(cars: List<Car>, context: Context) {
        LogUtils().d()
        // Same reconcile-by-radioNo flow as setEmptyCarsMarkers, but keyed on carData.car.radioNo;
        // an empty list leaves the existing markers in place.
        if (cars.isEmpty()) {
            return
        }
        val iconBD = BitmapDescriptorFactory.fromBitmap(
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.call_map_car
            )
        )
        val markers: MutableList<Marker> = mutableListOf()

        for (carData in cars) {
            val existMarker =
                orderCarMarkerList.firstOrNull { it.tag == carData.car.radioNo }
            if (existMarker != null) {
                markers.add(existMarker)
            } else {
                val markerOps = MarkerOptions()
                markerOps.icon(iconBD)
                markerOps.anchor(0.5f, 0.5f)
                markerOps.zIndex(10f)
                // A new marker starts at the car's current position and is rotated only when
                // directionDegree is set.
                markerOps.position(carData.car.carPoint.location.toLatLng())
                if (carData.car.directionDegree != null) {
                    markerOps.rotation(carData.car.directionDegree!!.toFloat())
                }
                val orderCarMarker = googleMap.addMarker(markerOps)
                orderCarMarker?.tag = carData.car.radioNo
                markers.add(orderCarMarker!!)
            }
        }
        //以前表示されていたが今回表示されない車両は消去する
        for (marker in orderCarMarkerList) {
            if (!markers.contains(marker)) {
                marker.remove()
            }
        }
        orderCarMarkerList = markers
    }

    /**
     * 受取車両位置移動
     *
     * @param cars 受取車両リスト
     * @param count 移動座標カウント
     */
    fun moveOrderCarMarker(cars: List<Car>, count: Int) {
        LogUtils().d()
        if (cars.isEmpty()) {
            return
        }
        for (carData in cars) {
            val displayMarker =
                orderCarMarkerList.firstOrNull { it.tag == carData.car.radioNo }
            if (displayMarker != null) {
                // The previous entry is looked up by radioNo in the list stored by
                // setDisplayedOrderCar.
                val beforeData =
                    beforeDisplayOrderCarList.firstOrNull { it.car.radioNo == carData.car.radioNo }
                if (beforeData != null) {
                    displayMarker.position = getMoveLatLng(
                        beforeData.car.carPoint.location.toLatLng(),
                        carData.car.carPoint.location.toLatLng(),
                        count
                    )
                    //前回位置と今回位置から方向を算出してセットする
                    carData.car.directionDegree =
                        geoDirectionDegree(
                            beforeData.car.carPoint.location.lat,
                            beforeData.car.carPoint.location.lon,
                            carData.car.carPoint.location.lat,
                            carData.car.carPoint.location.lon
                        )

                    if (beforeData.car.directionDegree != null && carData.car.directionDegree != null) {
                        displayMarker.rotation = getMoveDirection(
                            beforeData.car.directionDegree!!.toFloat(),
                            carData.car.directionDegree!!.toFloat(),
                            count
                        )
                    }
                } else {
                    // With no previous data the marker jumps directly to the current position and
                    // rotation.
                    displayMarker.position = carData.car.carPoint.location.toLatLng()
                    if (carData.car.directionDegree != null)
                        displayMarker.rotation = carData.car.directionDegree!!.toFloat()
                }
            }
        }
    }

    /**
     * 表示中の位置情報リストを記録
     *
     * @param displayedList 位置情報リスト
     */
    fun setDisplayedOrderCar(displayedList: List<Car>) {
        LogUtils().d()
        beforeDisplayOrderCarList = displayedList
    }

    /**
     * タクシー受け取りマーカーを削除
     */
    fun deleteOrderCarMarker() {
        LogUtils().d()
        if (orderCarMarkerList.isEmpty()) {
            return
        }
        for (marker in orderCarMarkerList) {
            marker.remove()
        }
        // beforeDisplayOrderCarList is left unchanged.
        orderCarMarkerList.clear()
    }

    /**
     * taxi乗車位置位置設置
     *
     * @param context 画面/Activity
     */
    fun setTaxiStand(context: Context) {
        LogUtils().d("")

        // One MarkerOptions object is reused for every stand; each iteration resets its position,
        // icon and anchor before addMarker.
        val markerOps = MarkerOptions()
        val iconMK =
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.map_noriba_badge_mk
                )
            )
        val iconCompass =
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.map_noriba_badge_23
                )
            )
        val iconShuttle =
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.map_noriba_badge_24
                )
            )
        // Each entry is a comma-separated string: field 0 is latitude, field 1 is longitude and
        // field 3 is an integer type; field 2 is not read, and an entry with fewer than four
        // fields throws.
        val rstStand: Array<String> = context.resources.getStringArray(R.array.lst_MKStand)
        // Previous badges are removed first, so the badges shown always match one pass over the
        // array.
        taxiStandMarkers.forEach { it.remove() }
        taxiStandMarkers.clear()

        for (stand in rstStand) {
            val pos = stand.split(",").toTypedArray()

            markerOps.position(LatLng(pos[0].toDouble(), pos[1].toDouble()))
            // Type 6 uses iconCompass, type 7 uses iconShuttle, and any other value uses iconMK;
            // all are centre-anchored.
            when (pos[3].toInt()) {
                6 -> {
                    markerOps.icon(iconCompass)
                    markerOps.anchor(0.5f, 0.5f)
                }
                7 -> {
                    markerOps.icon(iconShuttle)
                    markerOps.anchor(0.5f, 0.5f)
                }
                else -> {
                    markerOps.icon(iconMK)
                    markerOps.anchor(0.5f, 0.5f)
                }
            }
            // Only markers that addMarker actually returns are kept for later removal.
            googleMap.addMarker(markerOps)?.let { taxiStandMarkers.add(it) }
        }
    }

    /**
     * 中間座標にアイコン設定
     *
     * @param context 画面/Activity
     * @param locationLatLng アイコン位置
     * @param locationIcon 設置マーカー情報
     */
    fun setLocationIcon(context: Context, locationLatLng: LatLng, locationIcon: CENTER_MARKER) {
        LogUtils().d()
        val markerOptions = MarkerOptions()
        val iconBD =
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(
                    context.resources,
                    locationIcon.image
                )
            )

        markerOptions.position(locationLatLng)
        markerOptions.icon(iconBD)
        // Uses the same anchor rule as the centre pin, but with z-index 10, so a centre pin at 100
        // draws above it.
        markerOptions.anchor(getCenterMarkerAnchorU(locationIcon), 0.88f)
        markerOptions.zIndex(10f)

        // Only one location icon is kept; each call replaces the previous one.
        locationIconMarker?.remove()
        locationIconMarker = googleMap.addMarker(markerOptions)
    }

    /**
     * 現在デバイスロケーション取得
     *
     * @param context 画面/Activity
     */
    fun getDeviceLocation(context: Context) {
        LogUtils().d("getDeviceLocation: ")
        try {
            // Get the most recent location of the device, which may be null.
            val locationResult = locationManager.getDeviceLocation()

            // The task is null-checked first; with a null task no listener is added and the camera
            // does not move.
            if (locationResult != null) {
                // The listener is bound to the Activity, so the context must be an Activity or
                // this cast throws.
                locationResult.addOnCompleteListener(context as Activity) { task ->
                    LogUtils().d(task.isSuccessful.toString())
                    if (task.isSuccessful && task.result != null) {
                        // Set the map's camera position to the current location of the device.
                        val currentLocation = task.result
                        val lat1 = currentLocation!!.latitude
                        val lng1 = currentLocation.longitude
                        val currentLatLng: LatLng = LatLng(lat1, lng1)
                        // On success the camera moves to the device at zoom 15 and the
                        // current-location icon is redrawn there.
                        setZoomCamera(currentLatLng, 15f)
                        setOverlay(currentLatLng)
                    } else {
                        LogUtils().d("Current location is null. Using defaults.")
                        LogUtils().e("Exception:" + task.exception)
                        // On failure or a null result the camera falls back to the default
                        // coordinates and the my-location button is hidden.
                        setZoomCamera(latlng, 15f)
                        googleMap.uiSettings.isMyLocationButtonEnabled = false
                    }
                }
            }
        } catch (e: SecurityException) {
            // A SecurityException (for example, when location permission is missing) is only
            // logged and the map is left where it was.
            Log.e("Exception: %s", e.message, e)
        }
    }

    /**
     * 現在のデバイスロケーション取得停止
     */
    fun stopCurrentLocation() {
        LogUtils().d("stopCurrentLocation: ")
        // Needs a prior start call; otherwise the lateinit locationManager or the cast of a null
        // callback throws.
        locationManager.stopCurrentLocation(locationCallback as LocationCallback)
    }

    /**
     * マップのZoom情報をチェック(2f～40f)
     */
    fun checkZoomLevel() {
        LogUtils().d("checkZoomLevel: ")
        // Keeps the zoom between 2 and 40; for example, zoom 1.5 is raised to 2 and zoom 15 is
        // left unchanged.
        if (getZoomLevel() < 2.0f) {
            setZoomlevel(2f)
        } else if (getZoomLevel() > 40f) {
            setZoomlevel(40f)
        }
    }

    /**
     * 固定距離に移動するかを保持する機能を解除する
     * isFunctionFDMFは解除しません
     */
    fun clearFixedDistanceMovementFlag() {
        // Does nothing while the feature is off, so the stored origin is kept until the feature is
        // turned on and this runs.
        if (!isFunctionFDMF) {
            return
        }
        // LatLngはクリア
        this.isMovementFDMF = false
        this.beforeLatLngFDMF = null
    }

    /**
     * 固定距離に移動するかを保持する機能 (設定中)
     */
    fun setFixedDistanceMovementFlag() {
        // The first call after a clear stores the current camera target as the origin, so that
        // call always measures a distance of 0.
        if (!isFunctionFDMF) {
            return
        }
        val latlng = getTarget()
        if (beforeLatLngFDMF == null) {
            this.beforeLatLngFDMF = latlng
        }

        val distance = getDistance(
            beforeLatLngFDMF!!.latitude,
            beforeLatLngFDMF!!.longitude,
            latlng.latitude,
            latlng.longitude
        )
        // The distance is in metres and is compared with the range Utils.getCircleRange returns
        // for the current zoom, so the same camera move may count as movement at one zoom but not
        // at another.
        val distanceRange = Utils.getCircleRange(getZoomLevel())

        // 指定距離以上移動したか、範囲の判定
        if (distance >= distanceRange) {
            this.isMovementFDMF = true
        } else {
            this.isMovementFDMF = false
        }

        LogUtils().d("LatLng=$beforeLatLngFDMF -> $latlng, kyori=$distance, range=$distanceRange, over=$isMovementFDMF")
    }

    /**
     * 2点間の距離の近似計算
     *
     * @param lat1 起点座標緯度
     * @param lng1 起点座標経度
     * @param lat2 終点座標緯度
     * @param lng2 終点座標経度
     *
     * @return Double 2点の距離
     */
    private fun getDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // The equatorial radius of the Earth, meters
        val a = 6_378_137.0

        // Curvature radii are taken at the mean latitude of the two points, which keeps the
        // approximation close only over short distances.
        val a_rad = Math.toRadians((lat1 + lat2) / 2.0)

        // 第一離心率の二乗 ee
        val _e2 = 0.006694379990197585

        // a(1 − e²) divided by the cube of _b gives the meridian radius, which scales the latitude
        // difference; for example, 0.001° of latitude at the equator gives about 110.6 m.
        val _a = a * (1 - _e2) //     a(1-ee)
        val _b = sqrt(1 - sin(a_rad) * sin(a_rad) * _e2) // sqrt(1-ee*sin(a_rad)*sin(a_rad))
        val _c = a / _b                      // a / sqrt(1-ee*sin(a_rad)*sin(a_rad))
        // 子午線曲率半径
        val d_rad = Math.toRadians(lat1 - lat2)
        val _at = _a / (_b * _b * _b) * d_rad
        // 卯酉線曲率半径
        val l_rad = Math.toRadians(lng1 - lng2)
        // The prime-vertical radius times cos(mean latitude) scales the longitude difference, so a
        // fixed difference in degrees shrinks toward the poles.
        val _ct = _c * cos(a_rad) * l_rad

        // The two metric components are combined as a flat right triangle, and the result is in
        // metres.
        return sqrt(_at * _at + _ct * _ct)
    }
}
