/*
 * Wraps the fused location provider for one Context: it starts and stops location updates sent to
 * a caller-supplied LocationCallback, and returns the last known location as a Task. The start
 * methods create the provider client and keep it in a field that getDeviceLocation and
 * stopCurrentLocation reuse, so one of them must run first. Each permission check passes when
 * either fine or coarse location is granted, and a failed check returns quietly instead of
 * throwing. Updates are delivered on the Looper of the registering thread, which must have one or
 * the !! throws.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper

import androidx.core.app.ActivityCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task

import jp.co.zalvetia.smart.Main.common.LogUtils

class LocationManager(private val context: Context) {

    var firstLatLng: LatLng? = null
    private var firstFlag: Boolean = true

    /**
     * Stays null until a start method runs; each start replaces it, and stopCurrentLocation then
     * removes the callback from the latest client only.
     */
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null

    /**
     * 現在地からの更新情報を取得開始
     * @param locationCallback
     */
    fun startCurrentLocation(locationCallback: LocationCallback) {
        LogUtils().d(locationCallback.toString())
        // 位置情報の更新を取得するメソッド
        // 現在地を取得するために必要なFusedLocationProviderClientの初期化
        fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(context)

        //  位置情報リクエストオブジェクトを生成
        val locationRequest = LocationRequest()
        locationRequest.interval = 10000       //位置情報の更新間隔（ミリ秒）
        locationRequest.priority = PRIORITY_HIGH_ACCURACY       //位置情報取得の優先順位

        // パーミッションチェック
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Returning here leaves the client created above in place but registers no updates.
            LogUtils().d("PERMISSION_DENIED")
            return
        }

        // 位置情報の更新を取得する
        fusedLocationProviderClient!!.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.myLooper()!!
        )
    }

    /**
     * デバイスの現在地情報を返却する
     */
    fun getDeviceLocation(): Task<Location>? {
        LogUtils().d()
        val mLastKnownLocation: Task<Location>
        // パーミッションチェック
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Null here means no permission; this is distinct from a returned Task whose location
            // may itself be null when the provider has no cached fix.
            return null
        }
        // lastLocation reads the cached fix and does not request a fresh one.
        mLastKnownLocation = fusedLocationProviderClient!!.lastLocation
        return mLastKnownLocation
    }

    /**
     * 現在地からの更新情報の取得を停止
     */
    fun stopCurrentLocation(locationCallback: LocationCallback) {
        LogUtils().d(locationCallback.toString())
        // 現在地情報更新の停止をする
        if (fusedLocationProviderClient != null) {
            // Only this callback is removed; if no client was ever created, the call is skipped.
            fusedLocationProviderClient!!.removeLocationUpdates(locationCallback)
        }
    }

    /**
     * 現在地からの更新情報を取得
     * @param locationCallback
     */
    fun getLastLocation(locationCallback: LocationCallback) {
        // Unlike startCurrentLocation, this checks permission before creating the client and sets
        // no interval, so LocationRequest's default applies; it still registers ongoing updates
        // rather than a single read.
        LogUtils().d(locationCallback.toString())

        // パーミッションチェック
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        //　位置情報リクエストオブジェクトを生成
        val locationRequest = LocationRequest()
        locationRequest.priority = PRIORITY_HIGH_ACCURACY //位置情報取得の優先順位
        // FusedLocationProviderClientの初期化
        fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(context)
        // 位置情報の更新を取得する
        fusedLocationProviderClient!!.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.myLooper()!!
        )
    }

}
