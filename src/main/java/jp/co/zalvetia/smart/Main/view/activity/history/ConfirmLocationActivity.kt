/*
 * Shows one history location on a map, with a title, an icon and a map centre marker chosen from
 * the order type and the location type. The start arguments come from the intent as StartArgs on
 * first launch, or from the saved-state Bundle as BackUpData after the activity is recreated, and
 * onSaveInstanceState writes them back. onCreate builds the header and hands mapService to the map
 * fragment as its map-ready callback. Each onResume picks the title, icon and marker and asks
 * mapService to show the point, and each onPause calls mapService.stopCurrentLocation(). Back
 * always ends the screen with RESULT_CANCELED.
 */
package jp.co.zalvetia.smart.Main.view.activity.history

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.SupportMapFragment
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.CENTER_MARKER
import jp.co.zalvetia.smart.Main.common.Constans.HISTORY_LOCATION_TYPE
import jp.co.zalvetia.smart.Main.common.Constans.HISTORY_ORDER_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices

/**
 * 履歴の地点を地図上で確認する画面
 */
class ConfirmLocationActivity : BaseActivity() {

    //region - [ バックアップ用 ]
    class BackUpData : Serializable {
        /**
         * Bundle key for the backup; restoreInstanceState only reads the backup when the Bundle
         * contains this key.
         */
        companion object {
            const val KEY = "ConfirmLocationActivity.BackUp"
        }

        /**
         * Holds the same StartArgs object the activity uses, so a restored screen shows exactly
         * the point it showed before.
         */
        var args: StartArgs? = null
    }

    /**
     * Set once in restoreInstanceState, before the layout is inflated; every later use
     * dereferences it with !!, so it must be non-null once onCreate has run.
     */
    private var startArgs: StartArgs? = null
    //endregion
    private val mapService: MapServices = MapServices();

    //region - [ Activityクラス関連 ]
    class StartArgs : Serializable {
        /**
         * Used together with locationType as the two keys of the nested when in
         * setTitleAndGetLocationImage; both are dereferenced with !!, so the caller must set both.
         */
        var orderType: Constans.HISTORY_ORDER_TYPE? = null
        var locationType: Constans.HISTORY_LOCATION_TYPE? = null
        /**
         * Passed to setTabHeader in onCreate as the screen header text.
         */
        var headerTitle: String? = null
        /**
         * Converted with location.toLatLng() in onResume to give the map position for the marker.
         */
        var locationPoint: Location = Location()

        companion object {
            // Intent extra key that the launching screen must use when it puts its StartArgs into
            // the intent.
            const val KEY = "ConfirmLocationActivity.StartArgs"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d();
        // restoreInstanceState runs after super.onCreate and before setContentView, because
        // setTabHeader on the next lines already needs startArgs.
        super.onCreate(savedInstanceState)
        //パラメータ復元
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.activity_confirm_location)
        setTabHeader(startArgs!!.headerTitle, Constans.HEADER_TYPE.NOTHING_COLOR)
        CommonFunction.menuHide(this)
        //戻るボタンクリック
        backButton.setOnSingleClickListener {
            // Routes the header back button through the onBackPressed override below, so it gives
            // the same cancelled result as the system back key.
            onBackPressed()
        }

        // GoogleMap表示
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
        // The map loads asynchronously, and mapService receives it through the callback once it is
        // ready.
        mapFragment.getMapAsync(mapService)
    }

    /**
     * バックアップからパラメータ復元処理
     * @param savedInstanceState バックアップデータ
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        // The backup wins whenever it is present. On first launch savedInstanceState is null, so
        // the intent extra is used; after a rotation the Bundle holds BackUpData.KEY, so its args
        // are used.
        startArgs = if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val backUpData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            backUpData.args
        } else {
            // A cast to the non-null type StartArgs, so the launching intent must carry a
            // StartArgs under StartArgs.KEY.
            intent.getSerializableExtra(StartArgs.KEY) as StartArgs
        }
    }

    /**
     * 地点の種別に合わせてタイトル・アイコンを設定し、中央マーカーの種別を返す
     */
    private fun setTitleAndGetLocationImage() : Constans.CENTER_MARKER? {
        // Picks a branch by locationType, then by orderType. A handled pair sets the locationTitle
        // text and the locationIcon image and returns its marker. A pair marked NOP leaves both
        // views unchanged and returns null, so onResume shows no point. For example, MODE_STOPPING
        // with TAXI returns null.
        LogUtils().d()
        //文字列と画像を設定
        val headerTitle: TextView = findViewById(R.id.locationTitle)
        val locationIcon :ImageView = findViewById(R.id.locationIcon)
        var centerMarker: Constans.CENTER_MARKER? = null
        when(startArgs!!.locationType!!){
            // Pickup point: TAXI and AIRPORT_TRANSFER use ride_location, while GOLF_PACK,
            // SIGHTSEEING and OTHER_HIRE use title_callHere. Each order type gets its own marker
            // and icon.
            HISTORY_LOCATION_TYPE.MODE_START->{
                when(startArgs!!.orderType!!){
                    HISTORY_ORDER_TYPE.TAXI ->{
                        headerTitle.text = getString(R.string.ride_location)
                        centerMarker = CENTER_MARKER.TAXI_PICKUP
                        locationIcon.setImageResource(R.drawable.call_search_icon_origin)
                    }
                    HISTORY_ORDER_TYPE.AIRPORT_TRANSFER ->{
                        headerTitle.text = getString(R.string.ride_location)
                        centerMarker = CENTER_MARKER.AIRPORT_PICKUP
                        locationIcon.setImageResource(R.drawable.airport_search_icon_origin)
                    }
                    HISTORY_ORDER_TYPE.GOLF_PACK ->{
                        headerTitle.text = getString(R.string.title_callHere)
                        centerMarker = CENTER_MARKER.GOLF_PICKUP
                        locationIcon.setImageResource(R.drawable.golf_search_icon_origin)
                    }
                    HISTORY_ORDER_TYPE.SIGHTSEEING ->{
                        headerTitle.text = getString(R.string.title_callHere)
                        centerMarker = CENTER_MARKER.SIGHTSEEING_PICKUP
                        locationIcon.setImageResource(R.drawable.call_search_icon_origin_red)
                    }
                    HISTORY_ORDER_TYPE.OTHER_HIRE ->{
                        headerTitle.text = getString(R.string.title_callHere)
                        centerMarker = CENTER_MARKER.OTHER_HIRE_PICKUP
                        locationIcon.setImageResource(R.drawable.call_search_icon_origin_blue)
                    }
                    HISTORY_ORDER_TYPE.UNKNOWN ->{
                        //NOP
                    }
                }
            }
            // Stopover point: only GOLF_PACK, SIGHTSEEING and OTHER_HIRE give a marker here;
            // SIGHTSEEING and OTHER_HIRE share a title but differ in marker and icon.
            HISTORY_LOCATION_TYPE.MODE_STOPPING->{
                when(startArgs!!.orderType!!){
                    HISTORY_ORDER_TYPE.GOLF_PACK ->{
                        headerTitle.text = getString(R.string.title_callHere_transit)
                        centerMarker = CENTER_MARKER.GOLF_STOPPING
                        locationIcon.setImageResource(R.drawable.hire_search_icon_origin_green)
                    }
                    HISTORY_ORDER_TYPE.SIGHTSEEING ->{
                        headerTitle.text = getString(R.string.lbl_stopoverForOtherCharter)
                        centerMarker = CENTER_MARKER.SIGHTSEEING_STOPPING
                        locationIcon.setImageResource(R.drawable.hire_search_icon_origin)
                    }
                    HISTORY_ORDER_TYPE.OTHER_HIRE ->{
                        headerTitle.text = getString(R.string.lbl_stopoverForOtherCharter)
                        centerMarker = CENTER_MARKER.OTHER_HIRE_STOPPING
                        locationIcon.setImageResource(R.drawable.hire_search_icon_origin_blue)
                    }
                    HISTORY_ORDER_TYPE.AIRPORT_TRANSFER ->{
                        //NOP
                    }
                    HISTORY_ORDER_TYPE.TAXI ->{
                        //NOP
                    }
                    HISTORY_ORDER_TYPE.UNKNOWN ->{
                        //NOP
                    }
                }
            }
            // Drop-off point: every known order type gets its own flag icon and destination
            // marker.
            HISTORY_LOCATION_TYPE.MODE_END ->{
                when(startArgs!!.orderType!!){
                    HISTORY_ORDER_TYPE.TAXI ->{
                        headerTitle.text = getString(R.string.destination_location)
                        centerMarker = CENTER_MARKER.TAXI_DESTINATION
                        locationIcon.setImageResource(R.drawable.call_search_icon_origin_flag_orange)
                    }
                    HISTORY_ORDER_TYPE.AIRPORT_TRANSFER ->{
                        headerTitle.text = getString(R.string.alightlocation)
                        centerMarker = CENTER_MARKER.AIRPORT_DESTINATION
                        locationIcon.setImageResource(R.drawable.call_search_icon_origin_flag_purple)
                    }
                    HISTORY_ORDER_TYPE.GOLF_PACK ->{
                        headerTitle.text = getString(R.string.title_endHere)
                        centerMarker = CENTER_MARKER.GOLF_DESTINATION
                        locationIcon.setImageResource(R.drawable.call_search_icon_origin_flag_green)
                    }
                    HISTORY_ORDER_TYPE.SIGHTSEEING ->{
                        headerTitle.text = getString(R.string.title_endHere)
                        centerMarker = CENTER_MARKER.SIGHTSEEING_DESTINATION
                        locationIcon.setImageResource(R.drawable.call_search_icon_origin_flag_red)
                    }
                    HISTORY_ORDER_TYPE.OTHER_HIRE ->{
                        headerTitle.text = getString(R.string.title_endHere)
                        centerMarker = CENTER_MARKER.OTHER_HIRE_DESTINATION
                        locationIcon.setImageResource(R.drawable.call_search_icon_origin_flag_blue)
                    }
                    HISTORY_ORDER_TYPE.UNKNOWN ->{
                        //NOP
                    }
                }
            }
            // Only GOLF_PACK is handled here. It reuses the GOLF_STOPPING marker and icon from
            // MODE_STOPPING, with a different title.
            HISTORY_LOCATION_TYPE.MODE_END_STOPPING ->{
                when(startArgs!!.orderType!!){
                    HISTORY_ORDER_TYPE.GOLF_PACK ->{
                        headerTitle.text = getString(R.string.title_endHere_transit)
                        centerMarker = CENTER_MARKER.GOLF_STOPPING
                        locationIcon.setImageResource(R.drawable.hire_search_icon_origin_green)
                    }
                    HISTORY_ORDER_TYPE.SIGHTSEEING ->{
                        //NOP
                    }
                    HISTORY_ORDER_TYPE.OTHER_HIRE ->{
                        //NOP
                    }
                    HISTORY_ORDER_TYPE.AIRPORT_TRANSFER ->{
                        //NOP
                    }
                    HISTORY_ORDER_TYPE.TAXI ->{
                        //NOP
                    }
                    HISTORY_ORDER_TYPE.UNKNOWN ->{
                        //NOP
                    }
                }
            }
            HISTORY_LOCATION_TYPE.UNKNOWN ->{
                //NOP
            }
        }
        // Stays null unless a handled branch assigned it.
        return centerMarker
    }

    /**
     * Runs on every return to the screen, so the title and icon are reapplied and the point is
     * shown again after each onPause.
     */
    override fun onResume() {
        LogUtils().d();
        super.onResume();
        // タイトルとアイコン表示を設定する
        val centerMarker = setTitleAndGetLocationImage()
        // For a pair with no marker, startSetLocation is skipped and the map is left without the
        // point.
        centerMarker ?: return
        // 地点の表示処理開始
        mapService.startSetLocation(this, startArgs!!.locationPoint.location.toLatLng(), centerMarker)
    }

    override fun onPause() {
        LogUtils().d();
        super.onPause()
        // Balances the startSetLocation call made in onResume.
        mapService.stopCurrentLocation()
    }

    //endregion
    //region - [ 画面イベント ]
    /**
     * アクティビティ停止時のバックアップデータ保持
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)
        // Wraps the current startArgs so that restoreInstanceState can find them under
        // BackUpData.KEY when the activity is recreated.
        val backUpData = BackUpData()
        backUpData.args = startArgs
        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    //endregion
    //region - [ その他 ]

    override fun onBackPressed() {
        LogUtils().d()
        // No result data is attached, so the caller only sees a cancellation.
        setResult(RESULT_CANCELED)
        finish()
    }

    //endregion
}
