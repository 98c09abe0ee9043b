/*
 * Lets the user choose a fare-search destination by panning a map, confirm it, and hand it to the
 * route information screen. onCreate restores the launch arguments, either from saved state or
 * from the launching intent, then wires up the emoji-filtered search box, the keyword search, the
 * favorites list and the decide button, and loads the map into mapService. Pressing the decide
 * button at zoom 19 or more runs a fixed chain: write the map centre into the destination,
 * reverse-geocode it, check the business area, then launch FareShowRouteInfoActivity. Zoom below
 * 19 only zooms in. Every step reads and mutates the same
 * selectDestinationLocationArgs.orderDispatchRequest, which is saved on rotation and returned to
 * the caller. Three result launchers bring back choices from the search-result, favorites and
 * route screens.
 */
package jp.co.zalvetia.smart.Main.view.activity.faresearch

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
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
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.LocationManager
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.common.SelectSearchResultLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity

/**
 * 目的地設定画面クラス
 */
class FareDestinationLocationActivity : BaseActivity() {
    /*------------------------------------------------------------------*/
    /* 子アクティビティに渡す情報を格納するクラス                             */
    /*------------------------------------------------------------------*/
    /** 目的地設定画面の起動時引数クラス  */
    class SelectDestinationLocationArgs(activityID: Int) : CommonArgs.BaseArgs(activityID) {
        /**
         * restoreInstanceState reads the launching intent's extra under this key when there is no
         * saved state, so every caller must put the args there.
         */
        companion object {
            const val KEY = "FareDestinationLocationActivity.SendData"
        }

        /**
         * The override's initializer sets 0 first; the init block below then replaces it with the
         * constructor argument.
         */
        override var activityID = 0

        /**
         * Starts as a fresh request. The destination point, address and company codes are written
         * into this same object during the decide flow, and it is what finally goes back to the
         * caller.
         */
        var orderDispatchRequest: OrderDispatchRequest? = OrderDispatchRequest()

        /** 乗車位置のタクシー会社コード  */
        var pickupLocationCompanyCode: String? = null

        /** 乗車位置が東京かどうかのフラグ  */
        var pickupLocationTokyo: Boolean = false

        /**
         * When true, checkDestinationBusinessAreaCallBack takes the company code from the
         * destination's business-area response instead of pickupLocationCompanyCode. A destination
         * outside the area then ends in an error dialog instead of continuing.
         */
        var pickupLocationIsOutBusinessArea: Boolean = false

        /** 有料道路の有無  */
        var isTollRoad: Boolean = true

        /** 初回フラグ  */
        var firstFlag: Boolean = false

        /**
         * Runs after the property initializers, so activityID ends up as the constructor argument
         * rather than 0.
         */
        init {
            this.activityID = activityID
        }
    }

    /** 処理結果クラス。呼び出し元に渡す情報を格納する。  */
    class SelectDestinationLocationResult : Serializable {
        /**
         * The result is stored under this key on every exit path: the OK forward from the route
         * screen, the return-to-top path and the back key.
         */
        companion object {
            const val KEY = "FareDestinationLocationActivity.Result"
        }

        /**
         * 目的地の情報を格納した配車リクエストクラス
         */
        var orderDispatchRequest: OrderDispatchRequest? = null

        /** 有料道路の有無  */
        var isTollRoad: Boolean = true

        /** TOPへ戻る  */
        var isTopBack: Boolean = false
    }

    /** 画面回転時の値引き継ぎクラス  */
    class BackUpData : Serializable {
        /*------------------------------------------------------------------*/
        /* 画面回転時の値引き継ぎクラス用変数                                   */
        /*------------------------------------------------------------------*/
        /** 引数クラス  */
        var args: SelectDestinationLocationArgs? = null

        /**
         * onSaveInstanceState writes under this key, and restoreInstanceState checks for it before
         * falling back to the intent.
         */
        companion object {
            const val KEY = "FareDestinationLocationActivity.BackUp"
        }
    }

    /*------------------------------------------------------------------*/
    /* メンバ変数                                                       */
    /*------------------------------------------------------------------*/

    /** マップサービス  */
    private val mapService: MapServices = MapServices()

    /** 位置情報マネージャ  */
    private val locationManager: LocationManager = LocationManager(this)

    /** 起動時引数クラス  */
    private var selectDestinationLocationArgs: SelectDestinationLocationArgs? = null

    /** 決定ボタン  */
    private lateinit var callButton: AppCompatTextView

    /** 現在の位置クラス  */
    @JvmField
    var nowLocation: CommonArgs.LatLngData? = null

    /** 位置情報を取得コールバック  */
    private lateinit var locationCallback: LocationCallback

    /** 初回データフラグ  */
    private var started: Boolean = false

    /*------------------------------------------------------------------*/
    /* 子アクティビティの結果を受け取るためのランチャー                       */
    /*------------------------------------------------------------------*/
    /** 検索結果選択画面の結果を受け取るためのランチャー  */
    private val selectSearchResultLocationLauncher: ActivityResultLauncher<Intent> =
        this.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult? ->
                if (result != null && result.resultCode == RESULT_OK) {
                    // SelectSearchResultLocationActivityのリザルトデータを取得
                    val data = result.data ?: return@registerForActivityResult
                    // The extra key must match what SelectSearchResultLocationActivity writes. If
                    // there is no data or no args, the callback returns without touching the map.
                    val resultArgs = data.getSerializableExtra(
                        "SelectSearchResultLocationActivity.ResultArgs"
                    ) as SelectSearchResultLocationActivity.ResultArgs?
                        ?: return@registerForActivityResult

                    // 選択された位置情報の情報で、地図をreload
                    mapService.setCamera(resultArgs.selectedLocation!!.location!!.toLatLng())
                }
            }

    /** お気に入り画面の結果を受け取るためのランチャー  */
    private val favoritesTopActivityLauncher: ActivityResultLauncher<Intent> =
        this.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult? ->
                if (result != null && result.resultCode == RESULT_OK) {
                    // FavoritesTopActivityのリザルトを取得
                    val data = result.data ?: return@registerForActivityResult
                    // The favorites screen is launched with FROM_MAP, and its map-specific result
                    // is read under this key. A missing extra is ignored.
                    val resultForMap = data.getSerializableExtra(
                        "FavoritesTopActivity.ResultArgsForMap"
                    ) as FavoritesTopActivity.ResultArgsForMap?
                        ?: return@registerForActivityResult

                    // 選択された場所を画面表示
                    val favoritePoint = resultForMap.favoritePoint
                    // Only the camera moves. The destination is fixed later, from the map centre,
                    // when the decide button is pressed at zoom 19 or more.
                    mapService.setCamera(favoritePoint!!.location.toLatLng())
                }
            }

    /** 経路情報画面の結果を受け取るためのランチャー  */
    private val fareShowRouteInfoActivityLauncher: ActivityResultLauncher<Intent> = this.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult? ->
            if (result != null && result.resultCode == RESULT_OK) {
                // FareShowRouteInfoActivityリザルトを取得
                val data = result.data
                // On OK the extra is cast to a non-null type, so the route screen must supply it.
                // Only its orderDispatchRequest is forwarded, and isTollRoad in the result keeps
                // its default of true.
                val requestResultData = data!!.getSerializableExtra(
                    "FareShowRouteInfoActivity.Result"
                ) as FareShowRouteInfoActivity.ShowRouteInfoResult

                // selectDestinationLocationResultに格納し、resultデータとして返す
                val selectDestinationLocationResult = SelectDestinationLocationResult()
                selectDestinationLocationResult.orderDispatchRequest = requestResultData.orderDispatchRequest

                val resultData = Intent()
                resultData.putExtra(
                    SelectDestinationLocationResult.KEY,
                    selectDestinationLocationResult
                )
                // The route screen's OK result is passed straight through as this screen's OK
                // result, so the caller gets the finished request without this screen showing
                // again.
                this.setResult(RESULT_OK, resultData)

                finish()
            } else if (result != null && result.resultCode == RESULT_CANCELED) {
                // FareShowRouteInfoActivityのリザルトデータが空じゃないか判定
                if (result.data != null) {
                    // A cancel that carries data copies the route screen's edited request and toll
                    // flag back into the args. A later back press or decide press then carries
                    // those edits.
                    val data = result.data
                    val requestResultData =
                        data!!.getSerializableExtra("FareShowRouteInfoActivity.Result") as FareShowRouteInfoActivity.ShowRouteInfoResult

                    // 格納したデータを更新
                    checkNotNull(selectDestinationLocationArgs)
                    selectDestinationLocationArgs!!.orderDispatchRequest = requestResultData.orderDispatchRequest
                    selectDestinationLocationArgs!!.isTollRoad = requestResultData.isTollRoad

                    // TOPへ戻るフラグを判定
                    if (requestResultData.isTopBack) {
                        // TOP画面戻る時
                        run {
                            // The return-to-top path answers CANCELED with isTopBack set. finish()
                            // does not return early, so the camera and button updates below still
                            // run afterwards.
                            LogUtils().d()
                            val selectDestinationLocationResult = SelectDestinationLocationResult()
                            checkNotNull(selectDestinationLocationArgs)
                            selectDestinationLocationResult.orderDispatchRequest =
                                selectDestinationLocationArgs!!.orderDispatchRequest
                            selectDestinationLocationResult.isTollRoad = selectDestinationLocationArgs!!.isTollRoad
                            selectDestinationLocationResult.isTopBack = true
                            val resultData = Intent()
                            resultData.putExtra(
                                SelectDestinationLocationResult.KEY,
                                selectDestinationLocationResult
                            )
                            this.setResult(RESULT_CANCELED, resultData)
                            finish()
                        }
                    }

                    // 目的地を画面表示
                    checkNotNull(selectDestinationLocationArgs)
                    // The destination's locationPoint was created by startCallButtonActivity
                    // before the route screen opened, so it is expected to be present here. The
                    // camera re-centres on it at zoom 15.
                    val destination =
                        selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination
                    mapService.setZoomCamera(
                        destination.locationPoint!!.location!!.toLatLng(),
                        15f
                    )

                    // Resets the button to the search label. Because zoom 15 is below 19, the next
                    // press zooms in first instead of confirming.
                    val text = this.getString(R.string.btn_destination_search)
                    setCallButtonTextAndListener(text)
                }
            }
        }

    /*------------------------------------------------------------------*/
    /* ライフサイクルメソッド                                           */
    /*------------------------------------------------------------------*/
    /**
     * 目的地設定画面のライフサイクル処理
     *
     * @param savedInstanceState Bundle?
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The args are restored first because onResume, the button handlers and every API callback
        // read selectDestinationLocationArgs.
        LogUtils().d()
        super.onCreate(savedInstanceState)

        // savedInstanceState反映処理
        restoreInstanceState(savedInstanceState)

        // UI処理
        setContentView(R.layout.select_destination_layout)
        setTabHeader(getString(R.string.select_destination_location), Constans.HEADER_TYPE.TAXI)
        CommonFunction.menuHide(this)
        // 戻るボタン設定
        backButton.setOnSingleClickListener { onBackPressed() }

        // The search box gets the emoji filter, and the search button reads the box's text only at
        // tap time.
        val searchBox = findViewById<TextView>(R.id.searchBox)
        setSearchBox(searchBox)
        val searchButton = findViewById<ImageView>(R.id.searchButton)
        setSearchButtonOnClickListener(searchButton, searchBox)
        val favListButton = findViewById<ImageView>(R.id.favListButton)
        setFavListButtonOnClickListener(favListButton)
        // The decide button starts with the search label. setCallButtonOnClickListener then clears
        // and re-applies that label so the listener actually gets attached.
        this.callButton = findViewById<AppCompatTextView>(R.id.callButton)
        callButton.setText(this.getString(R.string.btn_destination_search))

        setCallButtonOnClickListener(this.callButton)

        val supportMapFragment =
            supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
        // mapService is handed to the fragment as its map-ready callback. The zoom and target
        // reads done by the button and touch handlers depend on that map.
        supportMapFragment.getMapAsync(mapService)

        val firstTitle = findViewById<TextView>(R.id.firstTitle)
        firstTitle.setText(this.getString(R.string.destination_point_title))

        //現在地取得
        checkCurrentLocation()
    }

    /** 起動時引数・退避データの復元  */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // Saved state takes priority, so after a rotation the edited args survive instead of the
        // original intent extra being reused.
        if (savedInstanceState != null && savedInstanceState.keySet()
                .contains(BackUpData.KEY)
        ) {
            val data = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            this.selectDestinationLocationArgs = data.args
        } else {
            // The cast is to a non-null type, so launching without this extra fails here.
            val data = getIntent().getSerializableExtra(SelectDestinationLocationArgs.KEY)
                as SelectDestinationLocationArgs
            this.selectDestinationLocationArgs = data
        }
    }

    /** 現在地取得する  */
    private fun checkCurrentLocation() {
        // Requests location updates once. The callback records the fix in nowLocation and then
        // unregisters itself, so only the first result is kept.
        LogUtils().d()
        // 現在地取得
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                LogUtils().d()
                super.onLocationResult(locationResult)
                nowLocation = CommonArgs.LatLngData()
                nowLocation?.lat = locationResult.lastLocation.latitude
                nowLocation?.lon = locationResult.lastLocation.longitude
                LogUtils().d("onLocationResult: " + nowLocation?.lat + " : " + nowLocation?.lon)

                // Stops after the first fix. onDestroy stops it again in case no fix ever arrived.
                locationManager.stopCurrentLocation(locationCallback)
            }
        }
        locationManager.startCurrentLocation(locationCallback)
    }

    /** 絵文字フィルタ設定処理  */
    private fun setSearchBox(searchBox: TextView) {
        // Copies the existing filters so any limits set in the layout stay in force, and appends
        // the emoji filter after them.
        val currentFilters: MutableList<InputFilter> = searchBox.filters.toMutableList()
        val emojiFilter =
            InputFilter { charSequence: CharSequence?, i: Int, i1: Int, spanned: Spanned?, i2: Int, i3: Int ->
                val value = Utils.removeEmoji(charSequence!!)
                if (value == null) charSequence else value
            }
        currentFilters.add(emojiFilter)
        searchBox.filters = currentFilters.toTypedArray()
    }

    /**
     * 検索ボタンクリック処理
     */
    private fun setSearchButtonOnClickListener(searchButton: ImageView, searchBox: TextView) {
        // Each tap builds a new keyword request from the app key in "MKtaxi" preferences, the
        // box's current text and the device language code. The result arrives in
        // getLocationByAddressCallback.
        searchButton.setOnSingleClickListener {
            // 入力されたキーワードで位置情報を検索
            val sharedPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)
            val getLocationByAddressRequest = GetLocationByAddressRequest()
            val getLocationByAddressRequestBody = getLocationByAddressRequest.getLocationByAddress
            getLocationByAddressRequestBody.appCompanyCode = "000001"
            getLocationByAddressRequestBody.appKey = Utils.getAppKey(sharedPreferences)
            getLocationByAddressRequestBody.searchWord = searchBox.text.toString()
            getLocationByAddressRequestBody.languageCode = LangUtil().GetLanguageCode()

            val locationByAddressManager = GetLocationByAddressManager(
                this, sharedPreferences, getLocationByAddressRequest
            ) { result ->
                this.getLocationByAddressCallback(result)
            }
            // The process name is passed to the manager, which later invokes the lambda above with
            // a Result.
            locationByAddressManager.startProcess(Constans.PROCESS_NAME.GET_LOCATION_BY_ADDRESS)
        }
    }

    /** 位置検索（キーワード）結果をUIに反映させる  */
    fun getLocationByAddressCallback(result: Result<GetLocationByAddressResult>) {
        LogUtils().d()

        // The company code used for error wording is the first entry of companyCodes, or
        // currentLocationTaxiCompanyCode when that list is empty. The !! throws if the args or the
        // request is null.
        val companyCode =
            selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch!!.companyCodes.firstOrNull()
                ?: selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        // When the result carries no data, such as after an HTTP failure, the error wording falls
        // back to OTHER_ERROR.
        val taxiErrorCode =
            result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // UI work in each branch is wrapped in runOnUiThread so it runs on the main thread
        // whichever thread delivers the result. Statuses other than the three handled here are
        // ignored silently.
        when (result.status) {
            Status.SUCCESS -> {
                if (result.data!!.success!!) {
                    val locationResult = result.data!!.response
                    if (locationResult != null) {
                        LogUtils().d("API成功:")
                        if (!locationResult.locationList.isEmpty()) {
                            // Exactly one hit moves the camera directly. For example, three hits
                            // open the chooser screen, whose pick comes back through
                            // selectSearchResultLocationLauncher.
                            if (locationResult.locationList.size == 1) {
                                runOnUiThread {
                                    mapService.setCamera(
                                        locationResult.locationList[0].location.toLatLng()
                                    )
                                }
                            } else {
                                // Unlike the other branches this call is not wrapped in
                                // runOnUiThread.
                                startSelectSearchResultLocationActivity(locationResult.locationList)
                            }
                        } else {
                            // データが存在しない場合
                            LogUtils().d("API成功:該当住所なし")
                            // An empty location list gets the same "keyword not found" info dialog
                            // as a null response below.
                            runOnUiThread {
                                val title =
                                    this.getString(R.string.common_dialog_title_info)
                                val message = this.getString(
                                    R.string.common_dialog_message_searchkeywordnotfound
                                )
                                Utils.showErrorDialog(
                                    this,
                                    title,
                                    message,
                                    this.getString(R.string.btn_close)
                                )
                            }
                        }
                    } else {
                        // データが存在しない場合
                        LogUtils().d("API成功:該当住所なし")
                        // A successful call with a null response is treated the same as zero hits.
                        runOnUiThread {
                            val title =
                                this.getString(R.string.common_dialog_title_info)
                            val message = this.getString(
                                R.string.common_dialog_message_searchkeywordnotfound
                            )
                            Utils.showErrorDialog(
                                this,
                                title,
                                message,
                                this.getString(R.string.btn_close)
                            )
                        }
                    }
                } else {
                    // APIで失敗した場合
                    LogUtils().d("API失敗: errorCode = " + result.data!!.errorCode)
                    // The API answered but reported failure, so the title and message are chosen
                    // by Utils from the company code and the server's error code.
                    runOnUiThread {
                        // エラーダイアログを出す
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, companyCode, taxiErrorCode),
                            Utils.getErrorMessage(this, companyCode, taxiErrorCode),
                            this.getString(R.string.btn_close)
                        )
                    }
                }
            }

            // An HTTP failure uses the same error-code-based wording, normally with OTHER_ERROR
            // since there is no data.
            Status.FAILED -> {
                // HTTP通信で失敗した場合
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    // エラーダイアログを出す
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, companyCode, taxiErrorCode),
                        Utils.getErrorMessage(this, companyCode, taxiErrorCode),
                        this.getString(R.string.btn_close)
                    )
                }
            }

            // A timeout gets a fixed connection-error title, with a keyword-specific message that
            // embeds the generic timeout text.
            Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    // エラーダイアログを出す
                    val title = this.getString(
                        R.string.common_dialog_title_connecterror
                    )
                    val message = this.getString(
                        R.string.common_dialog_message_searchkeywordtimeout,
                        this.getString(R.string.common_dialog_message_timeout)
                    )
                    Utils.showErrorDialog(
                        this, title, message, this.getString(R.string.btn_close)
                    )
                }
            }

            else -> {}
        }
    }

    /** 検索結果選択画面呼出し  */
    private fun startSelectSearchResultLocationActivity(locationList: List<GetLocationByAddressResult.LocationList>) {
        LogUtils().d()

        // The chooser needs the full hit list and the taxi header type. The extra key string must
        // match what SelectSearchResultLocationActivity reads.
        val startArgs = SelectSearchResultLocationActivity.StartArgs()
        startArgs.locationList = locationList
        startArgs.headerType = Constans.HEADER_TYPE.TAXI

        val intent = Intent(this, SelectSearchResultLocationActivity::class.java)
        intent.putExtra("SelectSearchResultLocationActivity.StartArgs", startArgs)
        // Going through the launcher is what routes the chooser's pick back into
        // selectSearchResultLocationLauncher's callback.
        selectSearchResultLocationLauncher.launch(intent)
    }

    /**
     * お気に入りボタンにクリックリスナーを登録
     */
    private fun setFavListButtonOnClickListener(favListButton: ImageView) {
        // A single-click listener, so quick repeated taps open the favorites screen once.
        favListButton.setOnSingleClickListener { startFavoritesTopActivity() }
    }

    /** お気に入り選択画面呼出し  */
    private fun startFavoritesTopActivity() {
        LogUtils().d()
        val intent = Intent(this, FavoritesTopActivity::class.java)
        // お気に入り画面に渡す起動時引数を登録
        val mApplication = FavoritesTopActivity.StartArgs()
        mApplication.displayType = FavoritesTopActivity.FavoritesTopDisplayType.FROM_MAP
        intent.putExtra("FavoritesTopActivity.StartArgs", mApplication)
        favoritesTopActivityLauncher.launch(intent)
    }

    /** 決定ボタンの初期設定  */
    private fun setCallButtonOnClickListener(view: AppCompatTextView) {
        // The label is read, the button is cleared, and the label is re-applied. Clearing first
        // stops setCallButtonTextAndListener from returning early on equal text, which is what
        // lets the listener get registered.
        LogUtils().d()
        // 画面表示変更
        val text = view.getText().toString()
        view.setText("")
        setCallButtonTextAndListener(text)
    }

    /** 決定ボタンの文言とリスナーの設定処理  */
    private fun setCallButtonTextAndListener(text: String?) {
        LogUtils().d()

        // Looks the button up by id again, which is the same view held in callButton.
        val call = findViewById<AppCompatTextView>(R.id.callButton)
        // Returns early when the label is unchanged. onTouchEvent calls this on every touch, so
        // the listener is only replaced when the label really changes.
        if (call.getText().toString() == text) {
            return
        }

        call.setText(text)

        val setText = this.getString(R.string.btn_destination_search)

        // The search label gets its single-click listener with the argument 500, while any other
        // label uses the extension's default. Both listeners run startCallButtonActivity.
        if (call.getText() == setText) {
            call.setOnSingleClickListener(500) { this.startCallButtonActivity() }
        } else {
            call.setOnSingleClickListener { this.startCallButtonActivity() }
        }
    }

    /** 決定ボタン押下処理  */
    private fun startCallButtonActivity() {
        LogUtils().d()
        // A two-step button. Below zoom 19 a press only zooms in; at zoom 19 or more it confirms
        // the destination. For example, zoom 17 leads to setZoomlevel(19), and zoom 19.3 goes on
        // to confirm.
        val zoom = mapService.zoomLevel
        if (zoom >= 19) {
            // The camera target is the map centre, which is where the centre marker sits, so that
            // point becomes the destination.
            val center = mapService.target

            checkNotNull(selectDestinationLocationArgs)
            checkNotNull(selectDestinationLocationArgs!!.orderDispatchRequest)
            var destinationPoint =
                selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint
            // The first confirmation creates the destination Location and stores it in the
            // request, so later code can dereference locationPoint.
            if (destinationPoint == null) {
                destinationPoint = Location()
                selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint =
                    destinationPoint
            }

            // For example, a centre of 35.68, 139.76 becomes the destination lat/lon that the
            // reverse-geocode and business-area requests then send.
            destinationPoint.location!!.lat = center.latitude
            destinationPoint.location!!.lon = center.longitude

            // The progress indicator stays up across both API calls. It is dismissed in each
            // failure branch of the reverse-geocode callback, or in the business-area manager's
            // callback.
            Utils.showProgress(this, getLayoutInflater())

            // 目的地住所取得処理
            getDestinationAddressByLocation()
        } else {
            // Only zooms and relabels the button; no API call is made. The next press at this zoom
            // goes through the confirm branch.
            mapService.setZoomlevel(19f)
            val text = this.getString(R.string.accept_up_text_other_destination)
            setCallButtonTextAndListener(text)
        }
    }

    /** 目的地住所取得  */
    private fun getDestinationAddressByLocation() {
        LogUtils().d()
        // Requires startCallButtonActivity to have filled the destination point, because the !!
        // reads below dereference it.
        val sharedPreferences = getSharedPreferences(
            "MKtaxi",
            MODE_PRIVATE
        )
        // Request設定
        val getAddressByLocationRequest = GetAddressByLocationRequest()
        val getAddressByLocationRequestBody =
            getAddressByLocationRequest.getAddressByLocation
        getAddressByLocationRequestBody.appCompanyCode = "000001"
        getAddressByLocationRequestBody.appKey = Utils.getAppKey(sharedPreferences)


        val lat = selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location!!.lat
        val lon = selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location!!.lon
        // The request's taxi company code comes from Utils.getTaiwanCompanyCode for the
        // destination coordinates, not from the args.
        val companyCode = Utils.getTaiwanCompanyCode(
            this, lat, lon
        )
        getAddressByLocationRequestBody.taxiCompanyCode = companyCode
        // The location sent is the destination point just taken from the map centre.
        getAddressByLocationRequestBody.location =
            selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location
        getAddressByLocationRequestBody.languageCode = LangUtil().GetLanguageCode()

        val destinationAddressByLocationManager = GetAddressByLocationManager(
            this, getSharedPreferences("MKtaxi", MODE_PRIVATE),
            getAddressByLocationRequest
        ) { result ->
                this.getDestinationAddressByLocationCallBack(
                    result
                )
            }
        // The result arrives in getDestinationAddressByLocationCallBack, which either continues
        // the chain or ends it with a dialog.
        destinationAddressByLocationManager.startProcess(Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION)
    }

    /** 目的地住所取得コールバック  */
    private fun getDestinationAddressByLocationCallBack(result: Result<GetAddressByLocationResult>) {
        LogUtils().d()

        // Uses the same company-code fallback as the keyword search: the first of companyCodes,
        // else currentLocationTaxiCompanyCode.
        val companyCode =
            selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch!!.companyCodes.firstOrNull()
                ?: selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        val taxiErrorCode =
            result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            // Only a non-empty address moves on. It becomes both the stored and the displayed
            // address, the landmark flag is cleared, and the business-area check follows with the
            // progress indicator still shown.
            Status.SUCCESS -> if (result.data!!.success!!) {
                val response = result.data!!.response
                // A null response, a null address and an empty address all count as "no address
                // found".
                if (response?.address != null && response.address != "") {
                    checkNotNull(selectDestinationLocationArgs)
                    checkNotNull(selectDestinationLocationArgs!!.orderDispatchRequest)
                    val destination =
                        selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination
                    destination.address = response.address
                    destination.displayAddress = response.address
                    destination.isLandmark = false
                    checkDestinationBusinessArea()
                } else {
                    LogUtils().d("API成功: 該当住所なし")
                    runOnUiThread {
                        // Each stopping branch closes the progress indicator itself, because the
                        // chain ends here and the business-area callback that would otherwise
                        // dismiss it never runs.
                        Utils.dismissProgress()
                        // 該当住所なしエラーダイアログを出す
                        val title = this.getString(
                            R.string.common_dialog_title_info
                        )
                        val message = this.getString(
                            R.string.common_dialog_message_reversegeocodeselectedlocationerror,
                            this.getString(R.string.destination_location)
                        )
                        Utils.showErrorDialog(
                            this,
                            title,
                            message,
                            this.getString(R.string.btn_close)
                        )
                    }
                }
            } else {                // APIで失敗した場合
                // The API reported failure, so the wording comes from the company code and the
                // server's error code.
                LogUtils().d("API失敗: errorCode = " + result.data!!.errorCode)
                runOnUiThread {
                    Utils.dismissProgress()
                    // エラーダイアログを出す
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, companyCode, taxiErrorCode),
                        Utils.getErrorMessage(this, companyCode, taxiErrorCode),
                        this.getString(R.string.btn_close)
                    )
                }
            }

            // An HTTP failure ends the chain with the generic error wording.
            Status.FAILED -> {
                // HTTP通信で失敗した場合
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.dismissProgress()
                    // エラーダイアログを出す
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, companyCode, taxiErrorCode),
                        Utils.getErrorMessage(this, companyCode, taxiErrorCode),
                        this.getString(R.string.btn_close)
                    )
                }
            }

            // The timeout message embeds both the destination-location label and the generic
            // timeout text.
            Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    // エラーダイアログを出す
                    val title = this.getString(
                        R.string.common_dialog_title_connecterror
                    )
                    val message = this.getString(
                        R.string.common_dialog_message_reversegeocodeselectedlocationtimeout,
                        this.getString(R.string.destination_location),
                        this.getString(R.string.common_dialog_message_timeout)
                    )
                    Utils.showErrorDialog(
                        this,
                        title,
                        message,
                        this.getString(R.string.btn_close)
                    )
                }
            }

            else -> {}
        }
    }

    /** 選択された住所が営業エリア内か判定する  */
    private fun checkDestinationBusinessArea() {
        // The area check sends the destination location, the order type, location type OTHER and
        // the pickup's company code as the departure company.
        LogUtils().d()

        val sharedPreferences = getSharedPreferences(
            "MKtaxi",
            MODE_PRIVATE
        )
        // Request設定
        val isInBusinessAreaRequest = IsInBusinessAreaRequest()
        isInBusinessAreaRequest.isInBusinessArea().appKey = Utils.getAppKey(sharedPreferences)
        isInBusinessAreaRequest.isInBusinessArea().appCompanyCode = "000001"
        checkNotNull(selectDestinationLocationArgs)
        isInBusinessAreaRequest.isInBusinessArea().location =
            selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location
        checkNotNull(selectDestinationLocationArgs!!.orderDispatchRequest)
        isInBusinessAreaRequest.isInBusinessArea().orderType =
            selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.orderType
        isInBusinessAreaRequest.isInBusinessArea().locationType = Constans.LOCATION_TYPE.OTHER.value
        isInBusinessAreaRequest.isInBusinessArea().departureTaxiCompanyCode =
            selectDestinationLocationArgs?.pickupLocationCompanyCode
        // currentLocationTaxiCompanyCode is sent only for MODE_NOW orders; other order types leave
        // it unset.
        if (selectDestinationLocationArgs?.orderDispatchRequest!!.orderDispatch.orderType == Constans.TAXI_MODE.MODE_NOW.value) {
            isInBusinessAreaRequest.isInBusinessArea().currentLocationTaxiCompanyCode =
                selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        }

        // The callback dismisses the progress indicator before looking at the result, so every
        // outcome, including errors, closes it.
        val isInBusinessAreaManager = IsInBusinessAreaManager(
            this, getSharedPreferences("MKtaxi", MODE_PRIVATE),
            isInBusinessAreaRequest
        ) { result ->
                Utils.dismissProgress()
                checkDestinationBusinessAreaCallBack(result)
            }
        // The result arrives in checkDestinationBusinessAreaCallBack, which decides the company
        // code and whether the route screen opens.
        isInBusinessAreaManager.startProcess(Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA)
    }

    /** 選択された住所が営業エリア内かコールバック  */
    private fun checkDestinationBusinessAreaCallBack(result: Result<IsInBusinessAreaResult>) {
        LogUtils().d()

        // 配車先のタクシー会社コードを取得
        val companyCode =
            selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch!!.companyCodes.firstOrNull()
                ?: selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode

        val taxiErrorCode =
            result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // The outcome depends on the API's success and on whether the pickup was outside the area.
        // Pickup inside always continues with the pickup's company. Pickup outside needs a company
        // from this response for the destination.
        when (result.status) {
            Status.SUCCESS -> {
                if (result.data!!.success!!) {
                    LogUtils().d("営業エリア内: ")
                    // 乗車位置が営業エリア外の場合
                    if (selectDestinationLocationArgs!!.pickupLocationIsOutBusinessArea) {
                        val response = result.data!!.response
                        checkNotNull(response)
                        // A null or empty taxiCompanies list yields null, which shows the
                        // out-of-area dialog and stops without opening the route screen.
                        val taxiCompanyCode = response.taxiCompanies?.firstOrNull()?.taxiCompanyCode
                        if (taxiCompanyCode == null) {
                            runOnUiThread {
                                // エラーダイアログを出す
                                val title =
                                    this.getString(R.string.common_dialog_title_error)
                                val message = this.getString(
                                    R.string.common_dialog_message_outofbusinessareadistination
                                )
                                Utils.showErrorDialog(
                                    this,
                                    title,
                                    message,
                                    this.getString(R.string.btn_close)
                                )
                            }
                            return
                        }
                        // True only when the list is non-empty and its first entry's telOrderOnly
                        // is true; a null flag counts as false. The value is passed as the route
                        // screen's isLocationTokyo argument.
                        val isTelOrderOnly = !response.taxiCompanies.isNullOrEmpty() && (response.taxiCompanies
                            ?.first()?.telOrderOnly != null && response.taxiCompanies
                            ?.first()?.telOrderOnly!!)
                        // Clear-then-add leaves exactly one code. For example, ["A","B"] becomes
                        // [taxiCompanyCode].
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.clear()
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.add(
                            taxiCompanyCode
                        )
                        startFareShowRouteInfoActivity(isTelOrderOnly)
                    } else {
                        // 乗車位置が営業エリア内の場合
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.clear()
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.add(
                            selectDestinationLocationArgs!!.pickupLocationCompanyCode!!
                        )
                        // When the pickup is inside the area, the pickup's company code and Tokyo
                        // flag are used. pickupLocationCompanyCode must be non-null here.
                        startFareShowRouteInfoActivity(selectDestinationLocationArgs!!.pickupLocationTokyo)
                    }
                } else {
                    // NOT_DATA and OUT_OF_ORDERABLE_AREA mean the destination is outside the area.
                    // That blocks the flow only when the pickup is also outside; otherwise the
                    // pickup's company is used.
                    val dataErrorCode = result.data!!.errorCode
                    // 営業エリア外処理
                    if (dataErrorCode == Constans.ERROR_CODE.NOT_DATA.value || dataErrorCode == Constans.ERROR_CODE.OUT_OF_ORDERABLE_AREA.value) {
                        LogUtils().d("営業エリア外: " + result.data!!.errorCode)
                        // 乗車位置が営業エリア外の場合
                        if (selectDestinationLocationArgs!!.pickupLocationIsOutBusinessArea) {
                            runOnUiThread {
                                // エラーダイアログを出す
                                val title =
                                    this.getString(R.string.common_dialog_title_error)
                                val message = this.getString(
                                    R.string.common_dialog_message_outofbusinessareadistination
                                )
                                Utils.showErrorDialog(
                                    this,
                                    title,
                                    message,
                                    this.getString(R.string.btn_close)
                                )
                            }
                        } else {
                            // 乗車位置が営業エリア内の場合
                            selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.clear()
                            selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.add(
                                selectDestinationLocationArgs!!.pickupLocationCompanyCode!!
                            )
                            startFareShowRouteInfoActivity(selectDestinationLocationArgs!!.pickupLocationTokyo)
                        }
                        // 配車規制中処理
                    } else if (dataErrorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
                        LogUtils().d("API失敗: errorCode = " + result.data!!.errorCode)
                        runOnUiThread {
                            // エラーダイアログを出す
                            val resultData = result.data!!.response
                            checkNotNull(resultData)
                            val title =
                                resultData.displayErrorTitle!!
                            val message =
                                resultData.displayErrorMessage!!
                            Utils.showErrorDialog(
                                this,
                                title,
                                message,
                                this.getString(R.string.btn_close)
                            )
                        }
                    } else {
                        // その他のエラーの場合
                        LogUtils().d("API失敗:")
                        runOnUiThread {
                            // エラーダイアログを出す
                            Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, companyCode, taxiErrorCode),
                                Utils.getErrorMessage(this, companyCode, taxiErrorCode),
                                this.getString(R.string.btn_close)
                            )
                        }
                    }
                }
            }

            // An HTTP failure shows the generic error dialog. The progress indicator was already
            // dismissed in the manager callback.
            Status.FAILED -> {
                // HTTP通信で失敗した場合
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    // エラーダイアログを出す
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, companyCode, taxiErrorCode),
                        Utils.getErrorMessage(this, companyCode, taxiErrorCode),
                        this.getString(R.string.btn_close)
                    )
                }
            }

            // This timeout uses only the generic timeout message, without the destination label.
            Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    // エラーダイアログを出す
                    val title =
                        this.getString(R.string.common_dialog_title_connecterror)
                    val message =
                        this.getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(
                        this,
                        title,
                        message,
                        this.getString(R.string.btn_close)
                    )
                }
            }

            else -> {}
        }
    }

    /** 経路情報画面呼出し  */
    private fun startFareShowRouteInfoActivity(isLocationTokyo: Boolean) {
        // Every launch sets firstFlag to true and passes the same request object that this screen
        // keeps in its args.
        LogUtils().d()
        val sendData =
            FareShowRouteInfoActivity.ShowRouteInfoArgs(3)

        // 起動時引数を登録
        sendData.firstFlag = true
        // Whatever the route screen changes comes back through fareShowRouteInfoActivityLauncher,
        // on both OK and CANCELED.
        sendData.orderDispatchRequest = selectDestinationLocationArgs?.orderDispatchRequest
        sendData.isLocationTokyo = isLocationTokyo
        sendData.isTollRoad = selectDestinationLocationArgs!!.isTollRoad

        val intent =
            Intent(this, FareShowRouteInfoActivity::class.java)
        intent.putExtra(
            "FareShowRouteInfoActivity.SendData",
            sendData
        )

        // The decide chain ends here, and control returns in the launcher's callback.
        fareShowRouteInfoActivityLauncher.launch(intent)
    }

    /**
     * 画面再表示処理
     */
    override fun onResume() {
        // On each resume the map starts at the stored destination when it exists with both
        // coordinates non-zero, and otherwise at the departure point. For example, lat 0.0 with
        // lon 139.7 falls back to the departure point.
        LogUtils().d()
        super.onResume()

        // 位置情報を開始
        checkNotNull(selectDestinationLocationArgs)
        val orderDispatchRequest = selectDestinationLocationArgs!!.orderDispatchRequest
        if ((orderDispatchRequest!!.orderDispatch.destination.locationPoint != null && orderDispatchRequest.orderDispatch.destination.locationPoint?.location?.lat != 0.0 && orderDispatchRequest.orderDispatch.destination.locationPoint?.location?.lon != 0.0)
        ) {
            mapService.startCurrentLocation(
                this,
                orderDispatchRequest.orderDispatch.destination.locationPoint!!.location.toLatLng(),
                Constans.CENTER_MARKER.TAXI_DESTINATION
            )
        } else {
            mapService.startCurrentLocation(
                this,
                orderDispatchRequest.orderDispatch.departure.locationPoint.location.toLatLng(),
                Constans.CENTER_MARKER.TAXI_DESTINATION
            )
        }

        // UI処理
        val currentPointButton = findViewById<ImageView>(R.id.currentPointButton)
        // The current-location button moves the map to the device location and resets the label.
        // Because getDeviceLocation usually leaves the zoom below 19, the next press zooms in
        // first.
        currentPointButton.setOnSingleClickListener {
            mapService.getDeviceLocation(
                this
            )
            val text = this.getString(R.string.btn_destination_search)
            setCallButtonTextAndListener(text)
        }
    }

    /**
     * super runs first, so the map and views still receive the event. onTouchEvent then runs for
     * every touch, even ones the views consumed, and its value is returned instead of super's.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        LogUtils().d("dispatchTouchEvent: $event")

        super.dispatchTouchEvent(event)
        return onTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        LogUtils().d("onTouchEvent: $event")
        // The flag makes moveCenterMarker(this) run once, on the first touch after each resume,
        // because onPause clears the flag again.
        if (!mapService.moveCenterMarker) {
            mapService.moveCenterMarker = true
            mapService.moveCenterMarker(this)
        }
        var text = ""
        // 地図ズームレベル取得
        val zoom = mapService.zoomLevel
        // The label follows the zoom on every touch. For example, zoom 19.4 shows the
        // confirm-destination text and zoom 16 shows the search text, and unchanged labels are
        // skipped cheaply.
        if (zoom >= 19) {
            text = this.getString(R.string.accept_up_text_other_destination)
            setCallButtonTextAndListener(text)
        } else {
            text = this.getString(R.string.btn_destination_search)
            setCallButtonTextAndListener(text)
        }

        // The event is assumed non-null. The zoom level is checked only when a finger lifts.
        if (event!!.action == MotionEvent.ACTION_UP) {
            mapService.checkZoomLevel()
        }
        return super.onTouchEvent(event)
    }

    /**
     * Clearing the flag here is what makes the first touch after the next resume call
     * moveCenterMarker again.
     */
    override fun onPause() {
        LogUtils().d()
        super.onPause()

        // 現在地取得停止
        mapService.moveCenterMarker = false
        // Stops mapService's own location updates, which onResume restarts through
        // startCurrentLocation.
        mapService.stopCurrentLocation()
    }

    override fun onDestroy() {
        LogUtils().d()
        // locationCallback is lateinit and is assigned in checkCurrentLocation. The guard avoids
        // an access error if onCreate did not get that far.
        if (this::locationCallback.isInitialized) {
            locationManager.stopCurrentLocation(locationCallback)
        }
        super.onDestroy()
    }

    /**
     * Saving the args, including the request edited by the decide flow and by the route screen,
     * lets the destination and toll flag survive rotation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)
        // 画面回転中に退避処理
        val backUpData = BackUpData()
        backUpData.args = selectDestinationLocationArgs
        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    /** バックキー押下  */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back always answers CANCELED, but it still carries the current request and toll flag
        // with isTopBack false, so the caller can keep edits made on the route screen.
        LogUtils().d()

        val selectDestinationLocationResult = SelectDestinationLocationResult()
        checkNotNull(selectDestinationLocationArgs)
        selectDestinationLocationResult.orderDispatchRequest =
            selectDestinationLocationArgs!!.orderDispatchRequest
        selectDestinationLocationResult.isTollRoad = selectDestinationLocationArgs!!.isTollRoad

        val resultData = Intent()
        resultData.putExtra(SelectDestinationLocationResult.KEY, selectDestinationLocationResult)

        this.setResult(RESULT_CANCELED, resultData)
        finish()
    }
}
