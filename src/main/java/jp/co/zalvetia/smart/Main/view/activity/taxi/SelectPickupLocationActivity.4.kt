package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.common.LocationManager
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.common.SelectReservationDatetimeAcrivity
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity

class SelectPickupLocationActivity: BaseActivity() {
    private var started = false
    private var nowLocation: CommonArgs.LatLngData? = null

    private lateinit var setDatetimeButton: AppCompatTextView
    private lateinit var setNowButton: AppCompatTextView

    private lateinit var locationCallback: LocationCallback

    private var selectPickupLocationArgs: SelectPickupLocationArgs? = null

    private var mapService = MapServices()
    private var locationManager = LocationManager(this)

    private var isPossibleGetEmptyCars = true

    /**
     * Registered in a property initializer so it exists before the activity is started, which
     * registerForActivityResult requires. The same launcher is reused for every favorites request.
     */
    private val favoritesTopActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onFavoritesTopResult(result)
        }

    // 予約日時選択設定画面のコールバック
    private fun onSelectReservationDatetimeResult(result: ActivityResult?) {

        if (result != null) {
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                if (data != null) {
                    var resultData = data.getSerializableExtra("SelectReservationDatetimeActivity.SendData")
                    if (resultData != null) {
                        // This throws ClassCastException if the extra under this key is of another
                        // type.
                        val datetimeSelectResult: SelectReservationDatetimeAcrivity.DatetimeSelectArgs =
                            resultData as SelectReservationDatetimeAcrivity.DatetimeSelectArgs

                        // 受け取った日時を乗車位置選択画面に設定
                        selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.reserveDate = Utils.orderTimeToIso(datetimeSelectResult.orderTime)
                        // This sets the reservation type before changeSelect(true) runs, and
                        // changeSelect returns early when retflg is true and the type is a
                        // reservation.
                        selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.orderType = Constans.TAXI_MODE.MODE_RESERVATION.value

                        // 予約の配車時の画面に切り替え
                        changeSelect(true)
                    }
                }
            }
        }
    }

    private fun setFavListButtonOnClickListener(favListButton: ImageView) {
        favListButton.setOnSingleClickListener {
            // お出かけ地・よく行く場所TOPActivityへ遷移
            startFavoritesTopActivity()
        }
    }

    private fun startFavoritesTopActivity() {
        LogUtils().d()
        val intent: Intent = Intent(this, FavoritesTopActivity::class.java)
        val args = FavoritesTopActivity.StartArgs()
        args.displayType = FavoritesTopActivity.FavoritesTopDisplayType.FROM_MAP
        // The cast picks the Serializable overload of putExtra.
        intent.putExtra("FavoritesTopActivity.StartArgs", args as Serializable)

        favoritesTopActivityLauncher.launch(intent)
    }

    // FavoritesTopActivityのコールバック
    private fun onFavoritesTopResult(result: ActivityResult?) {
        // お気に入りで選択された場所にカメラの中心をセットする
        if (result != null) {
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                if (data != null) {
                    // A missing extra ends the callback without moving the camera.
                    val serializableExtra = data.getSerializableExtra("FavoritesTopActivity.ResultArgsForMap") ?: return
                    val resultArgsForMap = serializableExtra as FavoritesTopActivity.ResultArgsForMap
                    // This throws if the result carries no favoritePoint.
                    mapService.setCamera(resultArgsForMap.favoritePoint!!.location.toLatLng())
                    selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.departure.memo = resultArgsForMap.pickupLocation
                }
            }
        }
    }

    override fun onResume() {
        LogUtils().d("onResume: ")
        super.onResume()
        //現在値の検出開始
        mapService.startCurrentLocation(this, selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.departure.locationPoint.location.toLatLng(), Constans.CENTER_MARKER.TAXI_PICKUP)
        // onResume runs again after each returned result, so this listener is replaced on every
        // resume.
        findViewById<ImageView>(R.id.currentPointButton).setOnSingleClickListener {
            //現在地ボタンのクリック時
            mapService.getDeviceLocation(this)
            // After jumping to the device location, the call button goes back to the search label.
            setCallButtonTextAndListener(getString(R.string.btn_search))
        }

        //変数初期化
        isPossibleGetEmptyCars = true

        //日時選択表示設定
        changeSelect(false)
        // Empty cars are requested only when the start arguments ask for them.
        if (selectPickupLocationArgs!!.needsToShowEmptyCars) {
            checkStartGetEmptyCars()
        }
    }

    private fun changeSelect(retflg: Boolean) {
        LogUtils().d("changeSelect: ")
        // onResume passes false, so the buttons are always redrawn there. Only a true call with a
        // reservation type leaves them as they are.
        if (retflg && selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.orderType== Constans.TAXI_MODE.MODE_RESERVATION.value) {
            return
        }
        if (selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.orderType == Constans.TAXI_MODE.MODE_NOW.value) {
            //直ぐに配車の画面設定
            setNowButton.setBackgroundResource(R.drawable.btn_lg_r_orange)
            setDatetimeButton.setBackgroundResource(R.drawable.lg_r_orange_btn_call)
            // In now mode the now button is disabled. The reservation branch re-enables it so the
            // user can switch back.
            setNowButton.isEnabled = false
            setDatetimeButton.setText(R.string.setting_date_btn)

            setNowButton.typeface = Typeface.DEFAULT
            setNowButton.setTextColor(getColor(R.color.black))
            setDatetimeButton.typeface = Typeface.DEFAULT
            setDatetimeButton.setTextColor(getColor(R.color.black))
        }
        else {
            //予約の配車時の画面設定
            setNowButton.setBackgroundResource(R.drawable.lg_r_orange_btn_call)
            setDatetimeButton.setBackgroundResource(R.drawable.lg_r_orange_btn)
            setNowButton.isEnabled = true
            // Every order type other than MODE_NOW lands here, so reserveDate must already be set
            // or the !! throws.
            setDatetimeButton.text= Utils.isoToDateTimeString(selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.reserveDate!!)

            setNowButton.typeface = Typeface.DEFAULT
            setNowButton.setTextColor(getColor(R.color.black))
            setDatetimeButton.typeface = Typeface.DEFAULT
            setDatetimeButton.setTextColor(getColor(R.color.black))
        }
    }

    /**
     * 現在地位置を取得
     */
    private fun checkCurrentLocation() {
        LogUtils().d()
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                LogUtils().d()
                super.onLocationResult(result)
                // A new object replaces any earlier fix rather than updating it.
                nowLocation = CommonArgs.LatLngData()
                nowLocation?.let { it.lat = result.lastLocation.latitude }
                nowLocation?.let { it.lon = result.lastLocation.longitude }
                LogUtils().d("onLocationResult: " + nowLocation?.lat +" : "+ nowLocation?.lon)
                // The started flag is never reset, so checkBusinessArea runs at most once per
                // activity instance, even if location is requested again.
                if (!started) {
                    // 画面遷移時に一度だけ呼び出すようにする
                    started = true
                    checkBusinessArea()
                }
                // Updates stop after the first result, so each checkCurrentLocation call yields a
                // single fix.
                locationManager.stopCurrentLocation(locationCallback)
            }
        }
        locationManager.startCurrentLocation(locationCallback)
    }
}
