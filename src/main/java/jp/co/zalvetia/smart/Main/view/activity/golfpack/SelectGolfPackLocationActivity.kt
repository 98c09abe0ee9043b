/*
 * Lets the user pick a golf-pack location either by choosing a golf course from a server-supplied
 * list shown in tabs or by centring the map, zooming to level 19 and typing a name for the point.
 * Input arrives as a Serializable Args read from the intent or from saved state, and every view
 * setup step in onCreate reads it, so it is restored first. onCreate also starts the golf course
 * request, whose callback builds either a map-only screen or a map tab plus a course-list tab,
 * while onResume starts the map at a position derived from Args. A keyword search goes through an
 * address-to-location API and moves the camera or opens a result picker. A confirmed choice is
 * written into args.locationset and returned with RESULT_OK; back presses and fatal golf-course
 * errors return RESULT_CANCELED.
 */
package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.HIRE_MODE
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAddressByLocationManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireGolfCourseManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLocationByAddressManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist.GolfCourseListAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleChildClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListenerDisabled
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult
import jp.co.zalvetia.smart.Main.model.api.GetHireGolfCourseRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireGolfCourseResult
import jp.co.zalvetia.smart.Main.model.api.GetHireGolfCourseResult.GetHireGolfCourseResponse
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult.GetLocationByAddressResponseObject
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.CommonArgs.LatLngData
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.common.SelectSearchResultLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity

/**
 * Keeps all screen state in args; the map, the call button, the tabs and the result handed back
 * all read or mutate that one object, and mapService is the single map controller.
 */
class SelectGolfPackLocationActivity : BaseActivity(), OnItemClickListener {
    /**
     * Payload passed in the intent under KEY and read back with getSerializableExtra plus a cast,
     * so every field must survive Java serialization.
     */
    class Args (id:Int):CommonArgs.BaseArgs(id){
        companion object {
            const val KEY = "SelectGolfPackLocationActivity.SendData"
        }
        /**
         * Takes the constructor id; the result built in nextActivity uses id 3.
         */
        override var activityID = id
        /**
         * Cleared at the end of onCreate and set back to true in onSaveInstanceState before the
         * state is saved.
         */
        var firstFlag = true
        /**
         * Target that setNextActivity fills in and nextActivity hands back; when it is null,
         * onResume starts the map with a zero position, and setNextActivity requires it to be
         * non-null.
         */
        var locationset: HireOrderDispatchRequest.GolfLocationSet? = null
        /**
         * Chooses the search icon in onCreate and the centre marker in onResume, but only when
         * typeName is "GolfPack".
         */
        var hiremode: Constans.HIRE_MODE? = null
        /**
         * The current-point button and the zero-coordinate fallback in onResume use this pair only
         * when both values are non-null.
         */
        var longitude: Double? = null
        var latitude: Double? = null
        /**
         * Shown as the subtitle under the header.
         */
        var titleText = ""
        /**
         * Call-button text while the zoom is below 19; a click then zooms in instead of asking for
         * a name.
         */
        var expandingButtonText = ""
        /**
         * Call-button text once the zoom is at least 19; a click then opens the name dialog.
         */
        var specifyButtonText = ""
        var hiremodeText = ""
        /**
         * Copied unchanged into the result Args.
         */
        var stackPosition = -1
        /**
         * Sent with the golf course request and used to pick error titles and messages.
         */
        var companyCode = ""
        var reserveDatetime = ""
        /**
         * The value "GolfPack" switches on the golf drawables and centre markers and is also
         * passed to the course list adapter.
         */
        var typeName = ""
    }
    /**
     * Wraps args for onSaveInstanceState under its own KEY; restoreInstanceState prefers this over
     * the intent extra.
     */
    class BackUpData:Serializable{
        companion object {
            const val KEY = "SelectGolfPackLocationActivity.BackUp"
        }
        var args: Args? = null
    }

    /**
     * Assigned by restoreInstanceState at the start of onCreate; reading it before that throws.
     */
    private lateinit var args: Args

    /**
     * One controller is given to getMapAsync as the map callback and is also used for camera
     * moves, zoom checks and the centre marker.
     */
    private val mapService = MapServices()
    /**
     * Registered in a property initializer because result launchers must be registered before the
     * activity starts; with RESULT_OK and the expected extra it moves the camera to the chosen
     * favourite, otherwise it does nothing.
     */
    private val favoritesTopActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()){result ->
            if (result != null && result.resultCode == Activity.RESULT_OK){
                val resultData = result.data ?: return@registerForActivityResult
                val resultArgs =
                    (resultData.getSerializableExtra("FavoritesTopActivity.ResultArgsForMap")
                        ?: return@registerForActivityResult) as FavoritesTopActivity.ResultArgsForMap
                // favoritePoint is asserted non-null once the result extra is present.
                val favoritePoint = resultArgs.favoritePoint!!
                mapService.setCamera(favoritePoint.location.toLatLng())
            }
        }

    /**
     * Receives the item picked from a multi-hit search and centres the camera on it.
     */
    private val selectSearchResultLocationLauncher=
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()){result ->
            if (result != null && result.resultCode == Activity.RESULT_OK){
                val resultData = result.data ?: return@registerForActivityResult
                val resultArgs =
                    (resultData.getSerializableExtra("SelectSearchResultLocationActivity.ResultArgs")
                        ?: return@registerForActivityResult) as SelectSearchResultLocationActivity.ResultArgs
                mapService.setCamera(resultArgs.selectedLocation?.location!!.toLatLng())
                // Clears the search box after a successful pick so the old keyword is not left in
                // the field.
                findViewById<TextView>(R.id.searchBox).text = ""
            }
        }


    /**
     * Order matters: args must be restored before the layout is wired, because the subtitle, the
     * call button text, the icons and the golf course request all read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // region 処理開始ログ
        val logUtil = LogUtils()
        // 処理開始ログ
        logUtil.d(if (savedInstanceState== null) "first" else "restore")
        // endregion

        super.onCreate(savedInstanceState)

        // region 引継ぎ情報取得
        restoreInstanceState(savedInstanceState)

        // region レイアウトセット
        setContentView(R.layout.select_location_layout)
        setTabHeader(
            getString(R.string.select_golf_pack_location),
            Constans.HEADER_TYPE.GOLF_PACK
        )

        // endregion

        // region ヘッダー戻るボタン設定
        CommonFunction.menuHide(this)
        // Routes the header back button through onBackPressed, so it also ends with
        // RESULT_CANCELED.
        backButton.setOnSingleClickListener { onBackPressed() }
        // endregion

        // region 上部サブタイトル
        val subTitleView = findViewById<LinearLayout>(R.id.subTitleView)
        subTitleView.visibility = View.VISIBLE
        // The subtitle text is the titleText supplied by the caller.
        val subTitleText = findViewById<AppCompatTextView>(R.id.subTitleText)
        subTitleText.text = args.titleText
        // endregion

        // region 検索ボックス
        val searchBox = findViewById<TextView>(R.id.searchBox)
        // Adds the emoji filter to the search field.
        setSearchBox(searchBox)
        // endregion

        // region 検索ボタン
        val searchButton = findViewById<ImageView>(R.id.searchButton)
        setSearchButtonOnClickListener(searchButton)
        // endregion

        // region コールボタン
        val callButton = findViewById<AppCompatTextView>(R.id.callButton)
        // The text is set before the listener helper runs because that helper reads the current
        // text back to decide the click interval.
        callButton.text = args.expandingButtonText
        setCallButtonOnClickListener(callButton)
        // endregion

        // region マップフラグメント
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.mapFragment)
        (mapFragment as SupportMapFragment).getMapAsync(mapService)
        // endregion

        // region 現在地ボタン
        val currentPointButton = findViewById<ImageView>(R.id.currentPointButton)
        // Moves to the caller's coordinates when both latitude and longitude are set, otherwise to
        // the device position; for example latitude 35.6 with no longitude still falls back to the
        // device position.
        currentPointButton.setOnSingleClickListenerDisabled(
        ) {
            // 緯度と経度が渡されているかチェック
            if (args.latitude != null) {
                if (args.longitude != null) {
                    // 両方が渡された場合、その位置を中心に設定しズームレベルも設定
                    val targetLocation = LatLng(args.latitude!!, args.longitude!!)
                    // Zoom 15 is below the 19 threshold, so the expanding text set afterwards
                    // matches the new zoom.
                    mapService.setZoomCamera(targetLocation, 15F)
                } else {
                    mapService.getDeviceLocation(this)
                }
            } else {
                mapService.getDeviceLocation(this)
            }
            // ボタンを押したら一旦指定文字列にする
            setCallButtonTextAndListener(args.expandingButtonText)
        }
        // endregion

        // region お気に入りへ移動ボタン設定
        val favListButton = findViewById<ImageView>(R.id.favListButton)
        // Opens the favourites screen; the chosen favourite comes back through
        // favoritesTopActivityLauncher.
        favListButton.setOnSingleClickListener { startFavoritesTopActivity() }
        // endregion

        // region 配車ボタン
        val taxiStopButton = findViewById<ImageButton>(R.id.taxiStopButton)
        // endregion

        // region 検索ボックスカテゴリアイコン
        val searchIcon = findViewById<ImageView>(R.id.searchIcon)
        // endregion

        // region ボタン表示
        if (args.typeName == "GolfPack")
        {
            // The golf look applies only when typeName is "GolfPack"; other callers keep the
            // drawables from the layout.
            callButton.setBackgroundResource(R.drawable.lg_r_green_btn)
            currentPointButton.setImageResource(R.drawable.golf_map_btn_current_btn)
            taxiStopButton.setBackgroundResource(R.drawable.golf_map_car)
            favListButton.setImageResource(R.drawable.golf_map_btn_favorite_btn)
            // MODE_START and MODE_GOLF share one icon, MODE_STOPPING and MODE_END_STOPPING share
            // another, and any other mode, null included, clears the icon.
            when (args.hiremode){
                HIRE_MODE.MODE_START->{
                    searchIcon.setImageResource(R.drawable.golf_search_icon_origin)
                }
                HIRE_MODE.MODE_END->{
                    searchIcon.setImageResource(R.drawable.call_search_icon_origin_flag_green)
                }
                HIRE_MODE.MODE_STOPPING->{
                    searchIcon.setImageResource(R.drawable.hire_search_icon_origin_green)
                }
                HIRE_MODE.MODE_GOLF->{
                    searchIcon.setImageResource(R.drawable.golf_search_icon_origin)
                }
                HIRE_MODE.MODE_END_STOPPING->{
                    searchIcon.setImageResource(R.drawable.hire_search_icon_origin_green)
                }
                else ->{
                    searchIcon.setImageDrawable(null)
                }
            }
        }

        // endregion

        // region ゴルフ場リスト取得
        getGolfCourse()
        // endregion

        // 始めの処理だった場合はフラグを解除しておく
        if (args.firstFlag) {
            // Clearing the flag here is paired with onSaveInstanceState setting it back to true.
            args.firstFlag = false
        }
    }

    /**
     * A saved bundle holding BackUpData.KEY wins, so a recreated activity keeps any changes made
     * to args; otherwise the intent must carry Args under Args.KEY, or the cast throws.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // region 処理開始ログ
        LogUtils().d()
        // endregion

        when {
            // 画面復帰の場合
            savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY) -> {
                // The saved BackUpData is expected to hold non-null args.
                args = (savedInstanceState.getSerializable(BackUpData.KEY)
                        as BackUpData ).args!!

            }
            else -> {
                args = intent.getSerializableExtra(Args.KEY) as Args

            }
        }
    }
    private fun setSearchBox(searchBox: TextView){
        // Starts from the existing filters so that any limits from the layout stay in force.
        val filterList = searchBox.filters.toMutableList()
        // Returns the text with emoji removed, or the original source when removeEmoji yields
        // null.
        filterList += InputFilter { source, start, end, dest, dstart, dend -> Utils.removeEmoji(
            source
        ) ?: source }
        searchBox.filters = filterList.toTypedArray()
    }
    private fun setSearchButtonOnClickListener(searchButton: ImageView){
        // region 処理開始ログ
        LogUtils().d()
        // endregion
        searchButton.setOnSingleClickListener()
        {
            // region 検索ボタン押下時の処理開始
            startSearchButtonActivity()
            // endregion
        }
    }
    private fun startSearchButtonActivity(){
        // region 処理開始ログ
        LogUtils().d()
        // endregion

        val searchBox = findViewById<TextView>(R.id.searchBox)
        // A blank keyword does nothing: no keyboard change and no API call.
        if (searchBox.text.isNullOrBlank())
            return
        // キーボードを隠す
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard before the progress dialog and API call start.
        imm.hideSoftInputFromWindow(searchBox.windowToken,0)

        // region APIでの位置名取得からの処理
        getLocationByAddress(searchBox.text.toString())
        // endregion
    }
    /**
     * Installs the first click listener for the call button using the text already set in
     * onCreate.
     */
    private fun setCallButtonOnClickListener(callButton: AppCompatTextView){
        // region 処理開始ログ
        LogUtils().d()
        // endregion

        // 一旦空にしてから文字列とリスナーを設定し直す
        val buttonString = callButton.text.toString()
        // Clearing the text first is required: setCallButtonTextAndListener returns early when the
        // text already equals its argument, so without this no listener would be attached.
        callButton.text = ""
        setCallButtonTextAndListener(buttonString)
    }
    /**
     * Called on every touch event, so it rebinds the listener only when the text really changes;
     * the same string twice in a row is a no-op.
     */
    private fun setCallButtonTextAndListener(data: String){
        // region 処理開始ログ
        LogUtils().d()
        // endregion

        val callButton = findViewById<AppCompatTextView>(R.id.callButton)
        if (callButton.text.toString() == data) {
            // 指定文字列と一緒の文字列ならリスナーは変更しない
            return
        }

        callButton.text = data

        // The expanding text gets a 500 ms single-click interval, while the specify text uses the
        // extension's default interval.
        if (callButton.text == args.expandingButtonText) {
            // 拡大用の文字列の場合はクリック間隔を500msにする
            callButton.setOnSingleClickListener(
                500
            ) {
                // region コールボタン押下時の処理開始
                startCallButtonActivity()
                // endregion
            }
        }
        else {
            callButton.setOnSingleClickListener {
                // region コールボタン押下時の処理開始
                startCallButtonActivity()
                // endregion
            }
        }
    }
    /**
     * Two-step button: below zoom 19 a click zooms to 19 and switches to the specify text; at 19
     * or more it reverse-geocodes the map centre and then asks for a name. For example a click at
     * zoom 17.5 only zooms, and a second click at 19 opens the dialog.
     */
    private fun startCallButtonActivity(){
        // region 処理開始ログ
        LogUtils().d()
        // endregion

        // ズームレベルが指定レベル以上の場合は名称入力ダイアログを表示
        if (mapService.getZoomLevel() >= 19F) {
            // The map centre is the point that will be stored if the user confirms a name.
            val position = mapService.getTarget()
            val data = CommonArgs.LatLngData()
            data.lat = position.latitude
            data.lon = position.longitude
            // 処理確定が時間がかかる処理の場合、ProgressDialogを表示
            val inflater = layoutInflater
            // getAddressByLocationCallBack or the success lambda below dismisses this progress
            // dialog.
            Utils.showProgress(this, inflater)
            // region APIでの位置情報取得(呼び出し元判定)
            getAddressByLocation(data, args.companyCode) {
                // The success lambda is invoked only for a non-empty address; the address itself
                // is not used, and the dialog is opened with the centre coordinates and no
                // landmark.
                this.runOnUiThread {
                    // progressBar消す
                    Utils.dismissProgress()
                    // 選択ランドマークなしでダイアログを表示
                    showGolfDialog(data, null)
                }
            }
        }
        else {
            // ズームレベルが指定レベル未満の場合は指定レベルのカメラ位置に移動させる
            mapService.setZoomlevel(19F)
            // ボタンを押したら一旦指定文字列にする
            setCallButtonTextAndListener(args.specifyButtonText)
        }
    }
    private fun startFavoritesTopActivity(){
        // region 処理開始ログ
        LogUtils().d()
        // endregion
        val sendActivity = FavoritesTopActivity::class.java
        // FROM_MAP tells the favourites screen that it was opened from a map, and its pick returns
        // through the launcher.
        val intent = Intent(this, sendActivity)

        val startArgs = FavoritesTopActivity.StartArgs()
        startArgs.displayType = FavoritesTopActivity.FavoritesTopDisplayType.FROM_MAP

        intent.putExtra(
            "FavoritesTopActivity.StartArgs",
            startArgs)

        favoritesTopActivityLauncher.launch(intent)
    }

    /**
     * Latest golf course response; replaced by the API result, or by a fresh empty response when
     * there is no data or the call times out.
     */
    private var golfCourse = GetHireGolfCourseResponse()
    /**
     * Requests the golf course list for the caller's company code in the current language, with
     * the app key read from shared preferences.
     */
    private fun getGolfCourse() {
        // region 処理開始ログ(WebAPI呼び出し)
        LogUtils().d()
        // endregion
        // 処理確定が時間がかかる処理の場合、ProgressDialogを表示
        val inflater = layoutInflater
        Utils.showProgress(this, inflater)

        val pref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)!!
        // WebAPI呼び出し
        val requestObject = GetHireGolfCourseRequest()
        requestObject.getHireGolfCourse.appCompanyCode = "000001"
        requestObject.getHireGolfCourse.appKey = Utils.getAppKey(pref)
        requestObject.getHireGolfCourse.taxiCompanyCode = args.companyCode
        requestObject.getHireGolfCourse.languageCode = LangUtil().GetLanguageCode()

        val manager =
            GetHireGolfCourseManager(this, pref, requestObject) { getHireGolfCourseCallback(it) }
        // The same process name is passed for both parameters of startProcess.
        manager.startProcess(
            Constans.PROCESS_NAME.GET_HIRE_GOLF_COURSE,
            Constans.PROCESS_NAME.GET_HIRE_GOLF_COURSE
        )

    }

    /**
     * Sorts the outcome into a response, a no-data flag, a timeout flag or an error title and
     * message, then applies it on the UI thread. A status outside the three handled ones sets no
     * flag and keeps empty texts, so it reaches the final error-dialog branch.
     */
    private fun getHireGolfCourseCallback(result: Result<GetHireGolfCourseResult>) {
        // region 処理開始ログ
        LogUtils().d(result.status.toString())
        // endregion
        var apiErrorTitle: String? = ""
        var apiErrorMessage: String? = ""
        var notDataError = false
        var resultGolf: GetHireGolfCourseResponse? = null
        var timeOutError = false
        // エラーコードが無い場合はその他エラーとして扱う
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            // API呼び出し成功
            Result.Status.SUCCESS -> if (result.data != null && result.data!!.success) {
                if (result.data!!.response != null) {
                    // region 成功ログ
                    LogUtils().d("API処理成功:")
                    // endregion
                    resultGolf = result.data!!.response
                } else {
                    // region 成功ログ(レスポンス無し)
                    LogUtils().d("API処理成功:レスポンス無し")
                    // endregion
                    notDataError = true
                }
            } else {
                // A NOT_DATA error code is treated as an empty list, not as a failure.
                if (result.data != null && result.data!!.errorCode ==
                    Constans.ERROR_CODE.NOT_DATA.value
                ) {
                    // region 成功ログ(該当データなし)
                    LogUtils().d("API処理失敗:該当データなし")
                    // endregion
                    notDataError = true
                } else {
                    // region 失敗ログ
                    LogUtils().d("API処理失敗: errorCode = " + result.data?.errorCode)
                    // endregion
                    // エラーメッセージ設定
                    apiErrorTitle =
                        Utils.getErrorTitle(this, args.companyCode, errorCode)
                    apiErrorMessage =
                        Utils.getErrorMessage(this, args.companyCode, errorCode)
                }
            }

            // サーバーエラー
            Result.Status.FAILED ->                 // region 失敗(サーバーエラー)ログ
                // HTTPステータス取得
                run {
                    // The HTTP status is only logged; the texts come from the error code.
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("HTTPエラー401以外: $responseCode")
                    // endregion
                    // エラーメッセージ設定
                    apiErrorTitle =
                        Utils.getErrorTitle(this, args.companyCode, errorCode)
                    apiErrorMessage =
                        Utils.getErrorMessage(this, args.companyCode, errorCode)
                }

            Result.Status.TIMEOUT -> {
                // region タイムアウトログ
                LogUtils().d("タイムアウト:")
                // endregion
                timeOutError = true
                apiErrorTitle = getString(
                    R.string.common_dialog_title_connecterror
                )
                apiErrorMessage = getString(
                    R.string.common_dialog_message_timeout
                )
            }

            else -> {}
        }
        // Copies the locals into read-only values so the UI lambda works with fixed results.
        val golfResultOrNull = resultGolf
        val tOut = timeOutError
        val nData = notDataError
        val aETitle = apiErrorTitle
        val aEText = apiErrorMessage
        this.runOnUiThread {
            // progressBar消す
            Utils.dismissProgress()
            // Checked in order: a response, then no data, then timeout, then any other error.
            if (golfResultOrNull != null) {
                // 取得成功
                golfCourse = golfResultOrNull
                // Builds the tabs from the returned prefectures; an empty list gives the map-only
                // layout.
                setTabsFromList(golfCourse.prefectures!!)
            } else if (nData) {
                // データ無し
                golfCourse = GetHireGolfCourseResponse()
                setTabsFromList(golfCourse.prefectures!!)
            } else if (tOut) {
                // タイムアウトダイアログ
                golfCourse = GetHireGolfCourseResponse()
                // スマート用タイムアウトエラーダイアログ表示
                setTabsFromList(golfCourse.prefectures!!)
                // After a timeout the screen stays open with a close-only dialog, so the map can
                // still be used.
                Utils.showErrorDialog(this,
                    aETitle!!,
                    aEText!!,
                    getString(
                        R.string.btn_close
                    )
                )
            } else {
                // API処理エラーダイアログ表示
                Utils.showErrorDialog(this,
                    aETitle!!,
                    aEText!!,
                    getString(R.string.btn_close), { _, _ -> backActivity() })
            }
        }
    }

    override fun onResume() {
        // region 画面開始ログ
        LogUtils().d()
        // endregion
        super.onResume()
        // Chooses the centre marker from the hire mode; START and GOLF share the pickup marker and
        // both STOPPING modes share the stopping marker, while non-golf callers pass null.
        var hireMode: Constans.CENTER_MARKER? = null
        if (args.typeName == "GolfPack") {
            when (args.hiremode) {
                HIRE_MODE.MODE_START -> {
                    hireMode = Constans.CENTER_MARKER.GOLF_PICKUP
                }

                HIRE_MODE.MODE_END -> {
                    hireMode = Constans.CENTER_MARKER.GOLF_DESTINATION
                }

                HIRE_MODE.MODE_STOPPING -> {
                    hireMode = Constans.CENTER_MARKER.GOLF_STOPPING
                }

                HIRE_MODE.MODE_GOLF -> {
                    hireMode = Constans.CENTER_MARKER.GOLF_PICKUP
                }

                HIRE_MODE.MODE_END_STOPPING -> {
                    hireMode = Constans.CENTER_MARKER.GOLF_STOPPING
                }

                else -> {}
            }
        }
        // マップの位置が未設定の場合、現在位置を元に設定
        if (args.locationset == null) {
            // region マップStart処理呼び出し
            val currentLatLng = LatLng(0.0f.toDouble(), 0.0f.toDouble())
            // Without a location set, a zero latitude and longitude is passed together with the
            // marker.
            mapService.startCurrentLocation(
                this,
                currentLatLng, hireMode
            )
            // endregion

        } else {
            // region 表示位置取得

            var location = args.locationset!!.locationPoint.location!!.toLatLng()
            // A stored coordinate with exactly 0.0 latitude or longitude is replaced by the
            // caller's coordinates when both are given; for example a stored (0.0, 139.7) with an
            // argument of 35.6/139.7 starts the map at 35.6/139.7.
            if (args.locationset!!.locationPoint.location!!.lat == 0.0
                || args.locationset!!.locationPoint.location!!.lon == 0.0
            ) {
                if (args!!.latitude != null && args!!.longitude != null) {
                    // 緯度経度が指定されている場合、その位置を使う
                    location = LatLng(args!!.latitude!!, args!!.longitude!!)
                } else {
                    // 指定がない場合、選択された場所を設定
                    location = args.locationset!!.locationPoint.location!!.toLatLng()
                }
            }
            // endregion

            // region マップStart処理呼び出し
            mapService.startCurrentLocation(
                this,
                location, hireMode
            )
            // endregion
        }
    }

    /**
     * Turns centre-marker mode off and stops location tracking; the next touch turns the mode back
     * on.
     */
    override fun onPause() {
        // region 画面停止ログ
        LogUtils().d()
        // endregion
        super.onPause()
        // region マップstop処理呼び出し
        mapService.setMoveCenterMarker(false)
        mapService.stopCurrentLocation()
        // endregion
    }

    /**
     * Saves args so restoreInstanceState can rebuild the screen with the current selection state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        val backUpData = BackUpData()
        backUpData.args = args

        // backUpData.args is the same object as args, so this also sets the live args.firstFlag
        // back to true.
        backUpData.args!!.firstFlag = true
        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    // region タッチイベント


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // region 処理開始ログ
        LogUtils().d(ev.toString())
        // endregion
        // region 本来の挙動
        super.dispatchTouchEvent(ev)
        // endregion
        // region タッチイベント処理
        return onTouchEvent(ev)
        // endregion
    }

    /**
     * dispatchTouchEvent calls this after normal dispatch for every event, map gestures included,
     * so it runs throughout panning and zooming.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // region 処理開始ログ
        LogUtils().d(event.toString())
        // endregion
        if (!mapService.moveCenterMarker) {
            // 地図が動き始めたら中心マーカーを動かすモードに変更、初回呼出以外は何もしない
            mapService.setMoveCenterMarker(true)
            // Only the first touch after onPause or startup enters centre-marker mode; later
            // touches skip this block.
            mapService.moveCenterMarker(this)
        }
        // ズームレベルが指定レベル以上の場合、ボタンを通常表示
        if (mapService.getZoomLevel() >= 19F) {
            setCallButtonTextAndListener(args.specifyButtonText)
        } else {
            setCallButtonTextAndListener(args.expandingButtonText)
        }
        // 指が離れた場合
        if (event.action == MotionEvent.ACTION_UP) {
            // ズームレベルを確認
            mapService.checkZoomLevel()
        }
        // The return value comes from the default handler.
        return super.onTouchEvent(event)
    }
    // endregion

    // region その他処理


    private fun nextActivity() {
        // region 画面開始ログ
        LogUtils().d()
        // endregion
        val settings = Args(
            3
        )
        // The result carries only firstFlag, locationset and stackPosition; every other field
        // keeps its default.
        settings.firstFlag = true
        // The same object that setNextActivity just filled in is returned, so the caller reads the
        // choice from Args.KEY.
        settings.locationset = args.locationset
        settings.stackPosition = args.stackPosition
        val intent = Intent(
            this,
            SelectGolfPackLocationActivity::class.java
        )
        intent.putExtra(Args.KEY, settings)
        // RESULT_OK is set before finish so the caller's result handler receives it.
        setResult(RESULT_OK, intent)
        finish()
    }

    // ゴルフ場リストを設定
    // あるときだけタブを表示し、マップ画面も表示
    private fun setTabsFromList(landmarkList: List<GetHireGolfCourseResult.Prefectures>){
        // region 画面開始ログ
        LogUtils().d()
        // endregion
        if (landmarkList.isNullOrEmpty()) {
            // マップのみ表示
            showOnlyMap()
        } else{
            // ゴルフ場リストあり
            showTabsWithMap(landmarkList)
        }
    }
    /**
     * Used when the course list is empty: hides the tab bar and list and shows the map with its
     * title bar highlighted.
     */
    private fun showOnlyMap(){
        // region 画面開始ログ
        LogUtils().d()
        // endregion
        val airportTab = findViewById<TabLayout>(R.id.airportTab)
        val airportTabList = findViewById<ExpandableListView>(R.id.airportTabList)
        val airportTabMap = findViewById<LinearLayout>(R.id.airportTabMap)


        val mapTitleLayout = findViewById<LinearLayout>(R.id.mapTitleLayout)
        val mapTitle = findViewById<TextView>(R.id.mapTitle)
        val mapTitleIndicator = findViewById<View>(R.id.mapTitleIndicator)

        mapTitleLayout.visibility = View.VISIBLE
        mapTitleIndicator.visibility = View.VISIBLE
        mapTitle.setTextColor(getColor(R.color.color_00BA90))
        mapTitleIndicator.setBackgroundColor(getColor(R.color.color_00BA90))

        airportTab.visibility = View.GONE
        airportTabList.visibility = View.GONE
        airportTabMap.visibility = View.VISIBLE
    }
    /**
     * Adds a map tab with MAP_TAB_ID and a golf course tab whose tag holds its adapter, then shows
     * the list or the map according to the selected tab.
     */
    private fun showTabsWithMap(landmarkList: List<GetHireGolfCourseResult.Prefectures>){
        // region 画面開始ログ
        LogUtils().d()
        // endregion
        val airportTab = findViewById<TabLayout>(R.id.airportTab)
        val airportTabList = findViewById<ExpandableListView>(R.id.airportTabList)
        val airportTabMap = findViewById<LinearLayout>(R.id.airportTabMap)
        // Make map tab.
        val newTab = airportTab.newTab()
        newTab.id = MAP_TAB_ID
        newTab.setText(R.string.tab_map)
        // TabLayout selects the first tab added when none is selected, so the map tab is the
        // default.
        airportTab.addTab(newTab)
        // Make tab.
        // タブとなるリスト作成
        var adapter: GolfCourseListAdapter? = null
        if (landmarkList.size != 0) {
            adapter = GolfCourseListAdapter(
                this, landmarkList,
                args.typeName
            )
            val tab = airportTab.newTab()

            // Any id other than MAP_TAB_ID makes the listener below show the list.
            tab.id = 1
            tab.text = getString(R.string.text_tag_landmark_golf_field)

            // The adapter kept in the tag lets the child-click handler read the course from
            // whichever tab is selected.
            tab.tag = adapter
            airportTab.addTab(tab)

            // With no location chosen yet, or a blank display address, the golf course tab opens
            // first; with a previous choice the map tab stays selected.
            if (args.locationset == null || args.locationset!!.displayAddress.isNullOrBlank()) {
                val tab2 = airportTab.getTabAt(airportTab.tabCount - 1)
                tab2?.select()
            }
        }


        airportTab.setSelectedTabIndicatorColor(
            getColor(R.color.color_00BA90)
        )
        airportTab.setTabTextColors(getColor(R.color.color_231815), getColor(R.color.color_00BA90))

        // This listener is added after the initial selection, so that select() call never reaches
        // it and the visibility is set by hand below.
        airportTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // マップタブ選択時はマップ、それ以外はリストを表示
                if (tab != null && tab.id == MAP_TAB_ID) {
                    airportTabList.visibility = View.GONE
                    airportTabMap.visibility = View.VISIBLE
                } else {
                    airportTabList.visibility = View.VISIBLE
                    airportTabMap.visibility = View.GONE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // Show tab on the top.
        val tab = airportTab.getTabAt(airportTab.getSelectedTabPosition())

        // Applies the visibility for the tab already selected, for example the list when the golf
        // tab was selected above.
        if (tab != null && tab.id == MAP_TAB_ID) {
            airportTabList.visibility = View.GONE
            airportTabMap.visibility = View.VISIBLE
        } else {
            airportTabList.visibility = View.VISIBLE
            airportTabMap.visibility = View.GONE
        }

        if (adapter != null)
            (airportTabList.setAdapter(adapter as ExpandableListAdapter?))
        // Removes the divider between list rows.
        airportTabList.setDivider(null)

        // expを限定的にタップのイベントを与える。(グループリストでは反応しない)
        airportTabList.setOnSingleChildClickListener { _, _, groupPosition, childPosition, _ ->
            // 選択中タブのアダプタから選択されたゴルフ場を取得
            val selectedTab = airportTab.getTabAt(airportTab.selectedTabPosition)
            // The safe casts make a tab without an adapter tag, or a child that is not a golf
            // course, fall through without action.
            val listAdapter = selectedTab?.tag as? ExpandableListAdapter
            val selectedCourse =
                listAdapter?.getChild(groupPosition, childPosition) as? GetHireGolfCourseResult.GolfCourses
            // Builds the stored position from the course's own latitude and longitude.
            val position = selectedCourse?.let { LatLngData().apply { lat = it.golfCourseLat; lon = it.golfCourseLng } }
            if (selectedCourse != null && position != null) {
                // A course picked from the list skips the name dialog and is stored as a landmark.
                setNextActivity(position, selectedCourse.golfCourseName.orEmpty(), selectedCourse)
            }
            // Returning true marks the child click as handled.
            true
        }
    }
    // region APIでの位置情報取得
    private fun getLocationByAddress(searchText: String) {
        // region 処理開始ログ(WebAPI呼び出し)
        LogUtils().d()
        // endregion

        // region 処理確定が時間がかかる処理の場合、ProgressDialogを表示
        val inflater = layoutInflater
        // Progress dialog for the keyword search; getLocationByAddressCallback dismisses it.
        Utils.showProgress(this, inflater, getString(R.string.title_pointing_dialog))
        // endregion

        val pref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)!!

        // region webAPIリクエストオブジェクト作成
        val requestObject = GetLocationByAddressRequest()

        requestObject.getLocationByAddress.appCompanyCode = "000001"
        requestObject.getLocationByAddress.appKey = Utils.getAppKey(pref)
        // The search keyword is sent as entered; blank input has already been rejected.
        requestObject.getLocationByAddress.searchWord = searchText
        requestObject.getLocationByAddress.languageCode = LangUtil().GetLanguageCode()
        // endregion

        // region API呼び出し
        val manager =
            GetLocationByAddressManager(this, pref, requestObject) { getLocationByAddressCallback(it) }
        manager.startProcess(Constans.PROCESS_NAME.GET_LOCATION_BY_ADDRESS)
        // endregion

    }

    /**
     * Maps the search result to a not-found dialog, a location list or an error dialog; a body
     * with success set but an empty list is still shown as not found.
     */
    private fun getLocationByAddressCallback(result: Result<GetLocationByAddressResult>) {
        // region 処理開始ログ
        LogUtils().d()
        // endregion
        var apiErrorTitle: String? = ""
        var apiErrorMessage: String? = ""
        var notDataError = false
        var resultLocation: GetLocationByAddressResponseObject? = null
        // エラーコードが無い場合はその他エラーとして扱う
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            // API呼び出し成功
            Result.Status.SUCCESS -> if (result.data!!.success) {
                if (result.data!!.response != null) {
                    // region 成功ログ
                    LogUtils().d("API処理成功:" + result.data!!.response!!.locationList.size + "件")
                    // endregion
                    resultLocation = result.data!!.response
                    // Zero hits sets the no-data flag, and since that flag is checked first on the
                    // UI thread, the empty list never reaches the camera.
                    if (result.data!!.response!!.locationList.size == 0)
                        notDataError = true
                } else {
                    // region 成功ログ(レスポンス無し)
                    LogUtils().d("API処理成功:レスポンス無し")
                    // endregion
                    notDataError = true
                }
            } else {
                // A NOT_DATA error code is treated like zero hits.
                if (result.data!!.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                    // region 成功ログ(該当データなし)
                    LogUtils().d("API処理失敗:該当データなし")
                    // endregion
                    notDataError = true
                } else {
                    // region 失敗ログ
                    LogUtils().d("API処理失敗:")
                    apiErrorTitle =
                        Utils.getErrorTitle(
                            this, args.companyCode ,
                            errorCode
                        )
                    apiErrorMessage =
                        Utils.getErrorMessage(
                            this, args.companyCode,
                            errorCode
                        )
                }
            }

            // タイムアウト
            Result.Status.TIMEOUT ->
                run {
                    LogUtils().d("タイムアウト:")
                    apiErrorTitle = getString(
                        R.string.common_dialog_title_connecterror
                    )
                    // The timeout text is inserted into the keyword-timeout message as its format
                    // argument.
                    apiErrorMessage =
                        getString(
                            R.string.common_dialog_message_searchkeywordtimeout,
                            getString(
                                R.string.common_dialog_message_timeout
                            )
                        )
                }

            // サーバーエラー
            else -> {
                // Covers FAILED and every other status; the HTTP code is only logged.
                val responseCode = ConnectionHelper.getResponseCode()
                // region 失敗(サーバーエラー)ログ
                LogUtils().d("HTTPエラー401以外: $responseCode")
                // endregion
                // エラーメッセージ設定
                apiErrorTitle =
                    Utils.getErrorTitle(this, args.companyCode, errorCode)
                apiErrorMessage =
                    Utils.getErrorMessage(this, args.companyCode, errorCode)
            }
        }
        val tempNoData = notDataError
        val tempResult = resultLocation
        val tErrorMessage = apiErrorMessage
        val tErrorTitle = apiErrorTitle
        this.runOnUiThread {
            // progressBar消す
            Utils.dismissProgress()
            // No-data shows an information dialog, not an error dialog.
            if (tempNoData) {
                // 該当データなしダイアログ表示
                val apiErrorTitle =
                    getString(R.string.common_dialog_title_info)
                val apiErrorMessage =
                    getString(
                        R.string.common_dialog_message_searchkeywordnotfound
                    )
                Utils.showDialog(this,
                    apiErrorTitle,
                    apiErrorMessage,
                    getString(
                        R.string.btn_close
                    )
                )
            } else if (tempResult != null) {
                // 取得成功、結果が1件の場合はその位置へ移動、2件以上の場合は選択画面でリスト表示
                if (tempResult.locationList.size == 1) {
                    val result = tempResult.locationList[0]
                    val location = LatLng(result.location.lat, result.location.lon)
                    mapService.setCamera(location)
                } else {
                    startSelectSearchResultLocationActivity(tempResult.locationList)
                }
            } else {
                // API処理エラーダイアログ表示
                Utils.showErrorDialog(this,
                    tErrorTitle!!,
                    tErrorMessage!!,
                    getString(
                        R.string.btn_close
                    )
                )
            }
        }
    }

    // endregion

    //
    // 検索APIで2件以上情報が帰ってきた場合、リスト表示から対象をピックアップしてもらう画面を表示する
    // locationlistのみを受け取る
    private fun startSelectSearchResultLocationActivity(
        locationList: List<GetLocationByAddressResult.LocationList>
    ) {
        // region 画面開始ログ
        LogUtils().d()
        // endregion
        val nextActivity = SelectSearchResultLocationActivity::class.java
        // Inside this method args is the picker's StartArgs, not the activity's Args.
        val args = SelectSearchResultLocationActivity.StartArgs()
        args.locationList = locationList
        // The picker uses the golf-pack header style.
        args.headerType = Constans.HEADER_TYPE.GOLF_PACK
        val intent = Intent(this, nextActivity)
        intent.putExtra("SelectSearchResultLocationActivity.StartArgs", args)
        selectSearchResultLocationLauncher.launch(intent)
    }
    /**
     * Reverse-geocodes a map point; the request is sent without a taxi company code, and the given
     * code is only passed on for error texts.
     */
    private fun getAddressByLocation(position: LatLngData, taxiCompanyCode: String, onSuccessCallback: (String?) -> Unit) {
        LogUtils().d()
        val pref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val requestObject = GetAddressByLocationRequest()
        requestObject.getAddressByLocation.appCompanyCode = "000001"
        requestObject.getAddressByLocation.appKey = Utils.getAppKey(pref)
        requestObject.getAddressByLocation.taxiCompanyCode = null
        requestObject.getAddressByLocation.location = position
        requestObject.getAddressByLocation.languageCode = LangUtil().GetLanguageCode()
        // onSuccessCallback is passed through to the callback, which calls it only when a
        // non-empty address comes back.
        val manager = GetAddressByLocationManager(this, pref, requestObject) { getAddressByLocationCallBack(it, taxiCompanyCode, onSuccessCallback) }
        manager.startProcess(Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION)
    }
    /**
     * Every handled outcome except a non-empty address dismisses the progress dialog and shows a
     * dialog itself; a non-empty address is left to onSuccessCallback.
     */
    private fun getAddressByLocationCallBack(result: Result<GetAddressByLocationResult>, taxiCompanyCode: String, onSuccessCallback: (String?) -> Unit) {
        LogUtils().d()
        // エラーコードが無い場合はその他エラーとして扱う
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            // API呼び出し成功
            Result.Status.SUCCESS ->
                if (result.data!!.success) {
                    val data = result.data!!.response
                    val extraMessage = data?.address
                    // A null or empty address shows an information dialog and no name dialog.
                    if (extraMessage != null && extraMessage != "") {
                        onSuccessCallback(extraMessage)
                    } else {
                        // 成功: 住所なし
                        LogUtils().d("API成功: 該当住所なし")
                        this.runOnUiThread {
                            // progressBar消す
                            Utils.dismissProgress()

                            val apiErrorTitle =getString(
                                R.string.common_dialog_title_info
                            )
                            // The golf course order text is inserted into the reverse-geocoding
                            // error message.
                            val apiErrorMessage = getString(
                                R.string.common_dialog_message_reversegeocodeselectedlocationerror,
                                getString(
                                    R.string.common_dialog_text_golfcourseorder
                                )
                            )
                            Utils.showErrorDialog(this,
                                apiErrorTitle,
                                apiErrorMessage,
                                getString(
                                    R.string.btn_close
                                )
                            )
                        }
                    }
                } else {
                    // An unsuccessful body uses its error code, or OTHER_ERROR when none is given,
                    // for the dialog texts.
                    LogUtils().d("API失敗: errorCode = " + result.data!!.errorCode)
                    this.runOnUiThread {
                        // progressBar消す
                        Utils.dismissProgress()
                        Utils.showErrorDialog(this,
                            Utils.getErrorTitle(this, taxiCompanyCode, errorCode),
                            Utils.getErrorMessage(this, taxiCompanyCode, errorCode),
                            getString(R.string.btn_close))
                    }
                }

            // API呼び出し失敗
            Result.Status.FAILED -> {
                // 失敗: HTTP
                LogUtils().d("HTTP失敗:")
                this.runOnUiThread {
                    // progressBar消す
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        Utils.getErrorTitle(this, taxiCompanyCode, errorCode),
                        Utils.getErrorMessage(this, taxiCompanyCode, errorCode),
                        getString(R.string.btn_close))
                }
            }

            // タイムアウト
            Result.Status.TIMEOUT -> {
                // 失敗: タイムアウト
                LogUtils().d("タイムアウト:")
                this.runOnUiThread {
                    // progressBar消す
                    Utils.dismissProgress()

                    val apiErrorTitle =
                        getString(R.string.common_dialog_title_connecterror)
                    // The timeout message takes two format arguments: the golf course order text
                    // and the general timeout text.
                    val apiErrorMessage = getString(
                        R.string.common_dialog_message_reversegeocodeselectedlocationtimeout,
                        getString(
                            R.string.common_dialog_text_golfcourseorder
                        ),
                        getString(
                            R.string.common_dialog_message_timeout
                        )
                    )
                    // エラーダイアログ表示(閉じるのみ)
                    Utils.showErrorDialog(this,
                        apiErrorTitle,
                        apiErrorMessage,
                        getString(
                            R.string.btn_close
                        ))
                }
            }
            else -> {}
        }
    }


    // 選択位置を使用するダイアログ
    private fun showGolfDialog(args: CommonArgs.LatLngData,selectedLandmark: GetHireGolfCourseResult.GolfCourses?) {
        // region 処理開始ログ
        LogUtils().d()
        // endregion
        val inflater = LayoutInflater.from(
            this
        )
        // レイアウトインフラ
        val dialogView =
            inflater.inflate(R.layout.direct_point_dialog, null) // ダイアログの部品のビューを読み込み
        // テキストエディットの設定
        val txtEdt =
            dialogView.findViewById<EditText>(R.id.directPoint)
        // Inside showGolfDialog args is the point to store, not the activity's Args.
        txtEdt.setHint(R.string.hint_text_required)
        // Emojiの入力禁止設定
        val filterList: MutableList<InputFilter> = ArrayList(
            txtEdt.filters.asList()
        )
        // Same emoji filter as the search box, added after the existing filters.
        filterList.add(InputFilter { source, start, end, dest, dstart, dend ->
            val input =
                Utils.removeEmoji(source)
            input ?: source
        })
        txtEdt.setFilters(filterList.toTypedArray())
        // ダイアログビルダ作成
        val dialogBuilder =
            AlertDialog.Builder(this)
        // タイトル設定
        dialogBuilder.setTitle(getString(R.string.title_golfName_dialog))
        // 部品の設定(レイアウトXML)
        dialogBuilder.setView(dialogView) // アラートダイアログに部品を設定
        // OK・Nボタンの設定
        dialogBuilder.setPositiveButton(
            getString(R.string.decision),
            null
        )
        // The neutral button only closes the dialog.
        dialogBuilder.setNeutralButton(
            getString(R.string.cancel_kana),
            DialogInterface.OnClickListener { _, _ ->

            })

        // ダイアログ表示
        val dialog = dialogBuilder.show()
        // リスナーの付け替え
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // The positive button gets its listener after show() so a click no longer closes the
        // dialog on its own; startNameActivity keeps it open when validation fails.
        button.setOnSingleClickListener()
        {
            // region イベントリスナOK
            startNameActivity(dialog, args,selectedLandmark)
            // endregion
        }
    }

    // endregion

    // region 名称未入力有効リスナ
    private fun startNameActivity(dialog: Dialog,position: LatLngData,selectedLandmark: GetHireGolfCourseResult.GolfCourses?) {
        // region 処理開始ログ
        LogUtils().d()
        // endregion

        //入力値取得
        val inputText = dialog.findViewById<EditText>(R.id.directPoint).text.toString()
        // Blank input shows an error and leaves the name dialog open.
        if (inputText.isBlank()) {
            val errorTitle = getString(R.string.valid_title_ordergolf)
            val errorMessage = getString(R.string.valid_message_ordergolfname)
            // ダイアログ表示
            Utils.showErrorDialog(this, errorTitle, errorMessage, getString(R.string.btn_close))
        } else if (inputText.length > Constans.MAX_LENGTH_GOLF_COURSE_NAME) {

            // A name one character longer than MAX_LENGTH_GOLF_COURSE_NAME is rejected, with the
            // limit inserted into the message.
            val errorTitle = getString(R.string.valid_title_memo)
            val errorMessageFormat = getString(R.string.valid_message_memo)
            val errorMessage = String.format(errorMessageFormat, Constans.MAX_LENGTH_GOLF_COURSE_NAME)
            // ダイアログ表示
            Utils.showErrorDialog(
                this,
                errorTitle,
                errorMessage,
                getString(R.string.btn_close)
            )
        } else
        {
            // The dialog is closed before the result is set and the activity finishes.
            dialog.dismiss()
            setNextActivity(position, inputText,selectedLandmark)
        }
    }
    // endregion

    // region 画面復帰処理
    fun setNextActivity(position: LatLngData,addressOrLocationName: String,selectedLandmark: GetHireGolfCourseResult.GolfCourses?) {
        // region 処理開始ログ
        LogUtils().d()
        // Needs a location set from the caller and changes that object in place, so the caller's
        // own instance is what nextActivity returns.
        val locationSet = args.locationset!!
        locationSet.locationPoint.location = position

        // A list pick fills the address, display address and memo from the course name and marks
        // the point as a landmark; a map pick uses the typed name and clears landmarkId.
        if (selectedLandmark != null) {
            // ゴルフ場リストからの選択
            locationSet.displayAddress = selectedLandmark.golfCourseName
            locationSet.address = selectedLandmark.golfCourseName
            locationSet.memo = selectedLandmark.golfCourseName
            locationSet.landmarkId = selectedLandmark.golfCourseId
            locationSet.isLandmark = true
        } else
        {
            // 地図上での決定
            locationSet.displayAddress=(addressOrLocationName)
            locationSet.address = addressOrLocationName
            locationSet.memo = addressOrLocationName
            locationSet.landmarkId = null
            locationSet.isLandmark = false
        }
        // Ends the screen with RESULT_OK and the updated location set.
        nextActivity()
    }
    // endregion

    private fun backActivity() {
        // region 処理開始ログ
        LogUtils().d()
        // endregion
        setResult(RESULT_CANCELED)
        // Finishes with RESULT_CANCELED, so the caller gets no location set.
        finish()
    }

    /**
     * Every back press cancels instead of using the default back handling.
     */
    override fun onBackPressed() {
        // region 処理開始ログ
        LogUtils().d()
        // endregion
        backActivity()
    }

    companion object {
        /**
         * Id of the map tab; the golf course tab uses 1, and any tab without this id shows the
         * list.
         */
        const val MAP_TAB_ID = -1
    }
}
