/*
 * Draws a route on a Google map once the map is ready, then frames the camera around it.
 * onMapReady stores the map and limits gestures to scroll and zoom. It writes the converted route
 * points, the pickup–destination midpoint and zoom 14 into the shared RouteDataContainer, then
 * draws the polyline. It places a pickup marker, numbered waypoint markers in the time-check mode
 * and a destination marker. The mode is container.id compared with CHECK_ROUTE_TIME's ordinal.
 * setRouteCameraView fits pickup, destination and every route point into view, and runs from the
 * map-loaded callback and from setRouteCamera.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans.ROUT_CONTAINER_ID.CHECK_ROUTE_TIME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.taxi.RouteDataContainer

/**
 * 経路マップクラス
 */
class RouteMap(
    private val container       : RouteDataContainer,
    private val pickupLatLng    : CommonArgs.LatLngData,
    private val destinationLatLng   : CommonArgs.LatLngData,
    private val routeData       : ArrayList<CommonArgs.LatLngData>,
    private val context         : Context,
    private val pointList: ArrayList<CommonArgs.LatLngData> = arrayListOf(),
) : MapServices(){

    /**
     * マップ読み込み完了時
     * @param map
     */
    override fun onMapReady(map: GoogleMap) {
        LogUtils().d()

        // Numbers the waypoint markers in order, starting at 1 for the first entry of pointList.
        var cnt = 1
        // Must come first, because every getGoogleMap call below reads the map stored here.
        setGoogleMap(map)
        this.getGoogleMap().mapType = GoogleMap.MAP_TYPE_NORMAL

        // ジェスチャー
        this.getGoogleMap().uiSettings.isAllGesturesEnabled = false
        // All gestures are switched off first and only scroll and zoom come back, so rotate and
        // tilt stay disabled.
        this.getGoogleMap().uiSettings.isScrollGesturesEnabled = true
        this.getGoogleMap().uiSettings.isZoomGesturesEnabled = true

        // ズームの上限値を設定
        this.getGoogleMap().setMaxZoomPreference(
            40.0f
        )

        // 屋内モード非表示
        this.getGoogleMap().isIndoorEnabled = false

        // ポリライン用座標配列
        this.container.routeData = Utils.convertLatLngList(this.routeData)
        // 出発地と目的地の中間点
        this.container.latlng = LatLng((destinationLatLng.lat - pickupLatLng.lat) / 2 + pickupLatLng.lat, (destinationLatLng.lon - pickupLatLng.lon) / 2 + pickupLatLng.lon)
        this.container.zoom = 14.0f

        // The first view centres on the midpoint stored above, at zoom 14. For example, pickup
        // (35.0, 139.0) and destination (35.2, 139.4) give (35.1, 139.2). The bounds fit that runs
        // after loading replaces this view.
        this.getGoogleMap()!!.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                this.container.latlng!!,
                this.container.zoom
            )
        )

        // 取得した経路座標から経路線を作製する
        this.getGoogleMap().addPolyline(
            PolylineOptions()
                .addAll(this.container.routeData!!)
                .color(ContextCompat.getColor(this.context, R.color.color_231815))
                .width(8f)
        )

        // One matrix halves every marker bitmap in both directions, so an 80x80 image is drawn at
        // 40x40.
        var matrix = Matrix()
        var scaleW = 0.5f
        var scaleH = 0.5f
        matrix.postScale(scaleW, scaleH)

        // The pickup icon depends on the mode: time check uses a different image from every other
        // mode.
        val pickupResId =
            if (this.container.id == CHECK_ROUTE_TIME.ordinal) {
                // 時間確認
                R.drawable.hire_map_lg_origin_s
            } else {
                R.drawable.call_map_lg_origin
            }

        val pickupBitmap = BitmapFactory.decodeResource(this.context.resources, pickupResId)
        val pickupScaledBitmap = Bitmap.createBitmap(
            pickupBitmap, 0, 0, pickupBitmap.width, pickupBitmap.height, matrix, true
        )

        // 引数のlatlngに始点及び終点のマーカーを設置する (1)
        this.getGoogleMap().addMarker(
            MarkerOptions().position(
                LatLng(
                    pickupLatLng.lat,
                    pickupLatLng.lon,
                )
            )
                .icon(BitmapDescriptorFactory.fromBitmap(pickupScaledBitmap))
        )

        // Waypoint markers are drawn only in the time-check mode; otherwise pointList is ignored.
        if (this.container.id == CHECK_ROUTE_TIME.ordinal) {
            // 時間確認
            for (point in pointList) {
                val resources: Resources = context.resources
                // Counts 1 to 10 get numbered icons and later points get the unnumbered
                // hire_map_lg_origin icon, so 12 points give ten numbered markers and two plain
                // ones.
                val pointResId = when (cnt) {
                    1 -> {
                        R.drawable.hire_map_lg_origin_1
                    }
                    2 -> {
                        R.drawable.hire_map_lg_origin_2
                    }
                    3 -> {
                        R.drawable.hire_map_lg_origin_3
                    }
                    4 -> {
                        R.drawable.hire_map_lg_origin_4
                    }
                    5 -> {
                        R.drawable.hire_map_lg_origin_5
                    }
                    6 -> {
                        R.drawable.hire_map_lg_origin_6
                    }
                    7 -> {
                        R.drawable.hire_map_lg_origin_7
                    }
                    8 -> {
                        R.drawable.hire_map_lg_origin_8
                    }
                    9 -> {
                        R.drawable.hire_map_lg_origin_9
                    }
                    10 -> {
                        R.drawable.hire_map_lg_origin_10
                    }
                    else -> {
                        R.drawable.hire_map_lg_origin
                    }
                }

                val bmp = BitmapFactory.decodeResource(resources, pointResId)
                // Advanced after the icon is chosen, so the next point gets the next number.
                cnt++

                val scaledBitmap = Bitmap.createBitmap(
                    bmp, 0, 0, bmp.width, bmp.height, matrix, true
                )
                this.getGoogleMap().addMarker(
                    MarkerOptions().position(
                        point.toLatLng()
                    )
                        .icon(BitmapDescriptorFactory.fromBitmap(scaledBitmap))
                )
            }
        }

        // The destination icon follows the same mode split as the pickup icon.
        val destinationResId =
            if (this.container.id == CHECK_ROUTE_TIME.ordinal) {
                // 時間確認
                R.drawable.hire_map_lg_origin_g
            } else {
                R.drawable.call_map_lg_destination
            }

        val destinationBitmap = BitmapFactory.decodeResource(this.context.resources, destinationResId)
        val destinationScaledBitmap = Bitmap.createBitmap(
            destinationBitmap, 0, 0, destinationBitmap.width, destinationBitmap.height, matrix, true
        )

        // 引数のlatlngに始点及び終点のマーカーを設置する (2)
        this.getGoogleMap().addMarker(
            MarkerOptions()
                .position(
                    LatLng(
                        destinationLatLng.lat,
                        destinationLatLng.lon
                    )
                )
                .icon(BitmapDescriptorFactory.fromBitmap(destinationScaledBitmap))
        )

        // Fitting the camera to bounds with only a padding needs the map to have a size, so the
        // fit waits for the load callback.
        this.getGoogleMap().setOnMapLoadedCallback {
            setRouteCameraView()
        }
    }

    /**
     * 経路マップカメラ位置を特定
     * @param mapFragment
     */
    fun setRouteCamera(
        mapFragment: SupportMapFragment,
    ) {
        LogUtils().d()

        // Posting to the fragment's view defers the fit until after the current layout pass;
        // requireView throws if the fragment has no view.
        mapFragment.requireView().post {
            setRouteCameraView()
        }
    }

    /**
     * 経路マップカメラ位置を特定（View）
     */
    private fun setRouteCameraView() {
        LogUtils().d()

        // The bounds always include pickup and destination, so build() never sees an empty
        // builder. Every route point is added as well, so the whole line fits.
        val builder = LatLngBounds.Builder()
        builder.include(
            LatLng(
                this.pickupLatLng.lat,
                this.pickupLatLng.lon
            )
        )
        builder.include(
            LatLng(
                this.destinationLatLng.lat,
                this.destinationLatLng.lon
            )
        )

        for (index in 0 until routeData.size) {
            builder.include(
                LatLng(
                    this.routeData[index].lat,
                    this.routeData[index].lon
                )
            )
        }

        val bounds =
            builder.build()    // 対象となる出発地～目的地の緯度経度を範囲に設定し指定する
        // The padding ends up as the smallest of 200 px and 20% of the screen width and height.
        var padding = 200                            // デフォルト値 ピクセル単位
        try {
            val width = this.context.resources.displayMetrics.widthPixels
            val height = this.context.resources.displayMetrics.heightPixels
            // For example, a 720x1280 screen gives 144 and 256, so the padding becomes 144; on a
            // 1080x2340 screen both values exceed 200, so it stays 200.
            val widthPadding = (width * 0.2).toInt()
            val heightPadding = (height * 0.2).toInt()  // 対象範囲のための更新された値
            if (widthPadding < 200) {
                padding = widthPadding
            }
            if (heightPadding < padding) padding =
                heightPadding // 小さい方の値を余白に使う
            // This call can throw when the map has no size yet; the catch then retries with the
            // screen dimensions passed explicitly.
            getGoogleMap()!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
        } catch (e: Exception) {
            // 画面サイズを指定して再度カメラを移動する
            val w = this.context.resources.displayMetrics.widthPixels
            val h = this.context.resources.displayMetrics.heightPixels
            try {
                getGoogleMap()!!.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        bounds,
                        w,
                        h,
                        padding
                    )
                )
            } catch (e2: Exception) {
                // The last attempt drops the padding to 0; an exception here is not caught and
                // reaches the caller.
                getGoogleMap()!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, h, 0))
            }
        }
    }

}
