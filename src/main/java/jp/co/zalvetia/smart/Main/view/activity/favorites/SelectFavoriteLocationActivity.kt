/*
 * Lets the user choose a favorite point on a map and returns it, with its reverse-geocoded
 * address, to the calling screen. onCreate gets startArgs from saved state or the launch Intent,
 * then wires the emoji-filtered search box, the search button and the set button, and makes a
 * one-shot device location request that fills nowLocation. A keyword search goes through
 * GetLocationByAddressManager. One hit moves the map camera. Several hits open
 * SelectSearchResultLocationActivity, and the candidate picked there also only moves the camera.
 * The set button reverse-geocodes the map center through GetAddressByLocationManager, and a
 * non-empty address finishes the screen with RESULT_OK and ResultArgs, while back finishes with
 * RESULT_CANCELED.
 */
package jp.co.zalvetia.smart.Main.view.activity.favorites

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.SupportMapFragment

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAddressByLocationManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLocationByAddressManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.common.LocationManager
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.common.SelectSearchResultLocationActivity

/**
 * Needs startArgs to be set before onResume, because onResume dereferences
 * defaultFavoritePoint.location with !! to seed the map.
 */
class SelectFavoriteLocationActivity :  BaseActivity() {

    //region StartArgs
    /** スタートアクティビティパラメータ */
    class StartArgs : Serializable {

        /** お気に入り登録地点 */
        var defaultFavoritePoint: Location = Location()

        /**
         * Extra key under which the caller must put StartArgs. restoreInstanceState reads it
         * whenever no BackUpData is present.
         */
        companion object {
            /** キー */
            const val KEY = "SelectFavoriteLocationActivity.StartArgs"
        }
    }
    //endregion

    //region BackUpData
    /** インスタンス保存用クラス */
    class BackUpData : Serializable {

        /** スタートアクティビティパラメータ */
        var args: StartArgs? = null

        /**
         * Bundle key for the BackUpData written in onSaveInstanceState. Whether this key is in the
         * saved Bundle decides if restoreInstanceState uses the backup or the launch Intent.
         */
        companion object {
            /** キー */
            const val KEY = "SelectFavoriteLocationActivity.BackUp"
        }
    }
    //endregion

    //region ResultArgs
    /** リザルトアクティビティパラメータ */
    class ResultArgs : Serializable {
        /** お気に入り登録地点 */
        var favoritePoint: Location? = null

        /** 住所 */
        var address: String? = null

        /**
         * Key of the ResultArgs extra in the Intent built by returnResult. It is only filled on
         * the RESULT_OK path.
         */
        companion object {
            /** キー */
            const val KEY = "SelectFavoriteLocationActivity.ResultArgs"
        }
    }
    //endregion

    ////////////////////////////////////////////////////////////
    /// プロパティ
    ////////////////////////////////////////////////////////////
    /** スタートアクティビティパラメータ */
    private var startArgs: StartArgs? = null
    private var started = false

    /** MapServices */
    private val mapService = MapServices()

    /** 今のところの座標 */
    private var nowLocation: CommonArgs.LatLngData? = null

    /** 現在位置更新コールバック */
    private lateinit var locationCallback: LocationCallback

    /** LocationManager */
    private val locationManager = LocationManager(this)

    ////////////////////////////////////////////////////////////
    /// オーバーライド
    ////////////////////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()

        super.onCreate(savedInstanceState)

        // Runs before the views are built so that startArgs is already available when onResume
        // reads it.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.activity_select_favorite_location)
        setTabHeader(
            getString(R.string.select_favorite_location),
            Constans.HEADER_TYPE.NOTHING_COLOR
        )

        CommonFunction.menuHide(this)

        // 戻るボタン処理
        backButton.setOnSingleClickListener {
            onBackPressed()
        }

        // MapFragment
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment?
        mapFragment!!.getMapAsync(mapService)

        // 入力ボックス
        val searchBox  = findViewById<EditText>(R.id.searchBox)
        // Adds the emoji filter before any text can be typed, so every input is filtered.
        setSearchBox(searchBox)

        // 検索ボタン処理
        val searchButton = findViewById<ImageView>(R.id.searchButton)
        setSearchButtonOnClickListener(searchButton, searchBox)

        // お気に入り登録地点に設定
        val setFavoriteLocationButton = findViewById<TextView>(R.id.setFavoriteLocationButton)
        // This button works on whatever point the map is centered on, not on the device position
        // held in nowLocation.
        setFavoriteLocationButtonOnClickListener(setFavoriteLocationButton)

        // 現在位置を取得
        checkCurrentLocation()
    }

    /**
     * After recreation it takes startArgs from the BackUpData saved by onSaveInstanceState.
     * Otherwise it takes the StartArgs extra of the launching Intent. Checking keySet first means
     * a saved Bundle without a backup still falls through to the Intent.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()

        // 再生成されたらインスタンス状態を復元
        if (savedInstanceState != null &&
            savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val backUp = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            startArgs = backUp.args
        } else {
            // The non-null cast means the screen cannot be launched without a StartArgs extra
            // under StartArgs.KEY.
            startArgs = intent.getSerializableExtra(StartArgs.KEY) as StartArgs
        }
    }

    /**
     * Keeps only the first device fix: the callback stores it in nowLocation and then stops the
     * updates. Until that fix arrives nowLocation stays null, so a search made earlier passes null
     * coordinates to getTaiwanCompanyCode.
     */
    private fun checkCurrentLocation() {
        LogUtils().d()

        // 現在位置更新コールバック
        locationCallback = object : LocationCallback() {
            // Builds a fresh LatLngData from lastLocation, so later readers see either null or a
            // complete pair.
            override fun onLocationResult(locationResult: LocationResult) {
                LogUtils().d()
                super.onLocationResult(locationResult)
                nowLocation = CommonArgs.LatLngData()
                nowLocation?.lat = locationResult.lastLocation!!.latitude
                nowLocation?.lon = locationResult.lastLocation!!.longitude
                LogUtils().d("onLocationResult: " + nowLocation?.lat + " : " + nowLocation?.lon)

                // Stopping inside the callback makes this a one-shot request. onDestroy stops it
                // again in case no fix ever arrived.
                locationManager.stopCurrentLocation(locationCallback)
            }
        }

        // The callback is assigned before updates start, which lets onDestroy find it through its
        // isInitialized check.
        locationManager.startCurrentLocation(locationCallback)
    }

    /**
     * Appends to the existing filters instead of replacing them, so any filters set on the view
     * stay in force.
     */
    private fun setSearchBox(searchBox: TextView) {
        //絵文字をはじく
        searchBox.filters += InputFilter { source, start, end, dest, dstart, dend ->
            val emoji = Utils.removeEmoji(source)
            // If removeEmoji gives null, the typed source is kept unchanged.
            emoji ?: source
        }
    }

    private fun setSearchButtonOnClickListener(searchButton: ImageView, searchBox: TextView) {
        searchButton.setOnSingleClickListener {
            // Only non-blank text triggers a search. For example, three spaces pass isNotEmpty but
            // are rejected by isNullOrBlank, so nothing happens.
            if (searchBox.text!=null && !searchBox.text.isNullOrBlank() && searchBox!!.text!!.isNotEmpty()) {
                //キーボード閉じる
                val imm = getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                // Closes the soft keyboard before the search starts.
                imm.hideSoftInputFromWindow(searchBox.windowToken, 0)
                getLocationByAddress(searchBox)
            }
        }
    }

    /**
     * Builds the request from the stored app key, a company code derived from nowLocation, the
     * typed keyword and the current language code. It shows a progress dialog and starts the
     * manager, whose callback dismisses the progress before passing the result on to
     * getLocationByAddressCallback.
     */
    internal fun getLocationByAddress(searchBox: TextView) {

        LogUtils().d()
        // プリファレンス
        val preferences =
            getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // リクエスト作成
        val request = GetLocationByAddressRequest()
        request.getLocationByAddress.appCompanyCode = "000001"
        // A missing app key is sent as an empty string rather than null.
        request.getLocationByAddress.appKey = preferences.getString(
            Constans.PREFERENCES_CODE.APP_KEY.value, ""
        ).toString()
        // The company code comes from the device position, not from the map center or the search
        // word.
        request.getLocationByAddress.taxiCompanyCode = Utils.getTaiwanCompanyCode(
            this,
            nowLocation?.lat, nowLocation?.lon
        )
        request.getLocationByAddress.searchWord = searchBox.getText().toString()
        request.getLocationByAddress.languageCode = LangUtil().GetLanguageCode()


        // The progress dialog is dismissed in the manager callback for every status, so each path
        // that shows it also closes it.
        Utils.showProgress(
            this,
            layoutInflater,
            getString(R.string.search_go)
        )

        // マネージャー
        val manager =
            GetLocationByAddressManager(this, preferences, request) { result ->
                Utils.dismissProgress()
                getLocationByAddressCallback(result)
            }
        manager.start()
    }

    /**
     * Turns the search outcome into UI actions. On SUCCESS, one location moves the camera, several
     * open the result list, and none or a null response shows the not-found info dialog. API
     * failure and HTTP failure show dialogs built from errorCode, and a timeout shows a
     * connection-error dialog. UI work goes through runOnUiThread, so it runs on the main thread
     * whichever thread delivers the result.
     */
    private fun getLocationByAddressCallback(result: ConnectionHelper.Companion.Result<GetLocationByAddressResult>) {
        LogUtils().d()

        // Falls back to OTHER_ERROR when data or its errorCode is null. For example, an HTTP
        // failure with no body still yields a code for getErrorTitle and getErrorMessage.
        val errorCode = if (result.data?.errorCode != null) result.data?.errorCode else Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {  // 成功

                // The SUCCESS status requires data and its success flag to be non-null.
                if (result.data?.success!!) {  // API成功
                    if (result.data?.response != null) { //住所の場所
                        //該当住所なしでも成功?
                        LogUtils().d("API成功:")
                        // An empty list is handled the same way as a null response: the
                        // keyword-not-found dialog.
                        if (result.data?.response!!.locationList.isNotEmpty()) {
                            // 最初が一つだけは例外
                            if (result.data?.response!!.locationList.size == 1) {

                                // A single hit only recenters the map. The user still has to press
                                // the set button to return a result.
                                runOnUiThread {
                                    val location = result.data?.response!!.locationList[0].location!!
                                    mapService.setCamera(
                                        location.toLatLng()
                                    )
                                }
                            }
                            else {
                                // 住所検索結果画面へ
                                startSelectSearchResultLocationActivity(
                                    result.data?.response!!.locationList
                                )
                            }
                        }
                        else
                        {
                            // This branch and the null-response branch below show the same info
                            // dialog.
                            LogUtils().d("API成功:該当住所なし")
                            runOnUiThread {
                                Utils.showErrorDialog(
                                    this,
                                    getString(R.string.common_dialog_title_info),
                                    getString(R.string.common_dialog_message_searchkeywordnotfound),
                                    getString(R.string.btn_close)
                                )
                            }
                        }
                    } else {  // 該当住所なし

                        //該当住所なしでも成功?
                        LogUtils().d("API成功:該当住所なし")
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                getString(R.string.common_dialog_title_info),
                                getString(R.string.common_dialog_message_searchkeywordnotfound),
                                getString(R.string.btn_close)
                            )
                        }
                    }
                }
                else // API失敗
                {
                    // On API failure the dialog text comes from the server's errorCode, or
                    // OTHER_ERROR when the server sent none.
                    LogUtils().d("API失敗: errorCode = " + result.data!!.errorCode)
                    runOnUiThread {
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode!!),
                            Utils.getErrorMessage(this, null, errorCode!!),
                            getString(R.string.btn_close)
                        )
                    }
                }
            }

            // An HTTP failure usually has no data, so errorCode is normally OTHER_ERROR here.
            ConnectionHelper.Companion.Result.Status.FAILED ->  // HTTP失敗
            {
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode!!),
                        Utils.getErrorMessage(this, null, errorCode!!),
                        getString(R.string.btn_close)
                    )
                }
            }

            // The search-specific timeout template gets the generic timeout text inserted into it.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> // タイムアウト
            {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(
                            R.string.common_dialog_message_searchkeywordtimeout,
                            getString(R.string.common_dialog_message_timeout)
                        ),
                        getString(R.string.btn_close)
                    )
                }
            }
        }
    }

    /**
     * Hands the full candidate list to the result screen with the NOTHING_COLOR header. The
     * candidate chosen there comes back through selectSearchResultLocationLauncher.
     */
    private fun startSelectSearchResultLocationActivity(
        locationList: List<GetLocationByAddressResult.LocationList>
    ) {
        LogUtils().d()

        val startArgs = SelectSearchResultLocationActivity.StartArgs()
        startArgs.headerType = Constans.HEADER_TYPE.NOTHING_COLOR
        startArgs.locationList = locationList
        val intent = Intent(this, SelectSearchResultLocationActivity::class.java).apply {
            putExtra(
                "SelectSearchResultLocationActivity.StartArgs",
                startArgs
            )
        }
        // The launcher is created as a property when the activity is constructed, because
        // registerForActivityResult has to be called before the activity starts.
        selectSearchResultLocationLauncher.launch(intent)
    }

    private fun setFavoriteLocationButtonOnClickListener(setFavoriteLocationButton: TextView) {
        setFavoriteLocationButton.setOnSingleClickListener {

            // target is the current map center, so the point reflects any panning or camera move
            // made before the press.
            val target = mapService.target

            // Only the coordinates are set on the new Location. The address travels separately in
            // ResultArgs.
            val favoritePoint = Location()
            favoritePoint.location.lat = target.latitude
            favoritePoint.location.lon = target.longitude

            // 逆ジオコードで住所を取得
            getPickupAddressByLocation(favoritePoint)
        }
    }

    /**
     * Reverse-geocodes the chosen point. Unlike the keyword search, the company code here is
     * derived from the chosen point's own coordinates. The manager is started through startProcess
     * with the GET_ADDRESS_BY_LOCATION process name, not through start().
     */
    private fun getPickupAddressByLocation(favoritePoint: Location) {
        LogUtils().d()

        // プリファレンス
        val preferences =
            getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        //リクエスト送信
        val request = GetAddressByLocationRequest()
        request.getAddressByLocation.appCompanyCode = "000001"
        request.getAddressByLocation.appKey = preferences.
        getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        request.getAddressByLocation.taxiCompanyCode = Utils.getTaiwanCompanyCode(this,
            favoritePoint.location?.lat, favoritePoint.location?.lon)
        request.getAddressByLocation.location = favoritePoint.location
        request.getAddressByLocation.languageCode = LangUtil().GetLanguageCode()


        // The progress dialog has no message here, and the manager callback dismisses it before
        // the result is handled.
        Utils.showProgress(this, layoutInflater)
        val manager = GetAddressByLocationManager(this, preferences, request) { result ->
            Utils.dismissProgress()
            getPickupAddressByLocationCallBack(result, favoritePoint)
        }
        manager.startProcess(Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION)
    }

    /**
     * On SUCCESS with a non-empty address it returns the point to the caller. A null or empty
     * address shows an info dialog with the fixed point label inserted into the template. API
     * failure and HTTP failure show errorCode-based dialogs, and a timeout shows the plain timeout
     * message.
     */
    private fun getPickupAddressByLocationCallBack(
        result: ConnectionHelper.Companion.Result<GetAddressByLocationResult>,
        favoritePoint: Location
    ) {
        LogUtils().d()

        // Uses the same fallback as the search callback: OTHER_ERROR whenever the response carries
        // no code.
        val errorCode = if (result.data?.errorCode != null) result.data?.errorCode else Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {  // 成功

                if (result.data?.success!!) {  // API成功

                    // Null and empty addresses are both treated as not found, so a favorite is
                    // never returned without address text.
                    if (result.data!!.response?.address == null || result.data?.response?.address == "") {  // 該当住所なし

                        LogUtils().d("API成功: 該当住所なし")
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                getString(R.string.common_dialog_title_info),
                                getString(
                                    R.string.common_dialog_message_reversegeocodeselectedlocationerror,
                                    "お気に入り地点"
                                ),
                                getString(R.string.btn_close)
                            )
                        }
                    } else
                    {  // 成功

                        // This is the only path that ends the screen with RESULT_OK.
                        returnResult(favoritePoint, result.data?.response?.address!!)
                    }
                } else// API失敗
                {
                    LogUtils().d("API失敗: errorCode = " + result.data!!.errorCode)
                    runOnUiThread {
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode!!),
                            Utils.getErrorMessage(this, null, errorCode!!),
                            getString(R.string.btn_close)
                        )
                    }
                }
            }

            ConnectionHelper.Companion.Result.Status.FAILED ->  // HTTP失敗
            {
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode!!),
                        Utils.getErrorMessage(this, null, errorCode!!),
                        getString(R.string.btn_close)
                    )
                }
            }

            ConnectionHelper.Companion.Result.Status.TIMEOUT -> // タイムアウト
            {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close)
                    )
                }
            }
        }
    }

    /**
     * Wraps the point and address in ResultArgs under ResultArgs.KEY and finishes with RESULT_OK,
     * so the caller gets both values together.
     */
    private fun returnResult(favoritePoint: Location, address: String) {
        LogUtils().d()

        // 結果パラメータ設定
        val resultArgs = ResultArgs()
        resultArgs.favoritePoint = favoritePoint
        resultArgs.address = address

        // 画面終了
        val intent = Intent()
        intent.putExtra(
            ResultArgs.KEY,
            resultArgs
        )
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Non-OK results do nothing, and an OK result without ResultArgs returns early. A selection
     * only moves the camera, and this screen stays open for the set button.
     */
    private val selectSearchResultLocationLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result != null) {
                if (result.resultCode == RESULT_OK) {
                    val data: Intent? = result.data
                    val resultArgs = data?.
                        getSerializableExtra(
                            "SelectSearchResultLocationActivity.ResultArgs"
                        ) as SelectSearchResultLocationActivity.ResultArgs? ?: return@registerForActivityResult
                    val selectedLocation = resultArgs.selectedLocation
                    // selectedLocation and its location are both required here, because of the !!
                    // operator.
                    mapService.setCamera(selectedLocation?.location!!.toLatLng())
                }
            }
        }

    /**
     * Runs on every resume and starts map-center tracking at the caller's default favorite point
     * with the FAVORITE_LOCATION marker. onPause stops it.
     */
    override fun onResume() {
        LogUtils().d()
        super.onResume()

        // MapServer設定
        mapService.startCurrentLocation(
            this,
            startArgs?.defaultFavoritePoint?.location!!.toLatLng(),
            Constans.CENTER_MARKER.FAVORITE_LOCATION
        )
    }

    //region オーバーライド
    /**
     * touchイベントをActivityで処理
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Every touch goes to super first and then to onTouchEvent. The value returned by
        // onTouchEvent is what gets returned, and super's value is discarded.
        LogUtils().d("dispatchTouchEvent: " + ev)

        super.dispatchTouchEvent(ev)
        return onTouchEvent(ev)
    }
    //endregion

    //region 画面タッチ
    /**
     * 画面タッチ時の処理
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        LogUtils().d(event.toString())

        // 地図移動中でなかったら移動開始
        if (!mapService.moveCenterMarker) {
            // The flag is set before the call, so later touches do not start the move again while
            // it is set. onPause clears it.
            mapService.moveCenterMarker = true
            mapService.moveCenterMarker(this)
        }
        return super.onTouchEvent(event)
    }

    //endregion

    override fun onPause() {
        LogUtils().d()

        super.onPause()
        // Clearing the flag lets the first touch after the next resume start the marker move
        // again.
        mapService.moveCenterMarker = false
        mapService.stopCurrentLocation()
    }

    override fun onDestroy() {
        LogUtils().d()

        // The guard is needed because reading an unassigned lateinit property throws.
        if (::locationCallback.isInitialized) {
            locationManager.stopCurrentLocation(locationCallback)
        }
        super.onDestroy()
    }

    //region インスタンス状態の保存
    /**
     * インスタンス保存
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        // インスタンス状態の保存
        val backUp = BackUpData()
        backUp.args = startArgs
        // Only startArgs is backed up. nowLocation and the map position are not saved across
        // recreation.
        outState.putSerializable(BackUpData.KEY, backUp)
    }
    //endregion

    override fun onBackPressed() {
        LogUtils().d()

        // The result carries no Intent, so the caller gets no ResultArgs on back.
        setResult(RESULT_CANCELED)
        finish()
    }
}
