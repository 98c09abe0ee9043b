/*
 * Lets the user pick a taxi pickup point for a fare search by moving the map or searching, then
 * passes the order draft on to the destination screen and returns that screen's result to the
 * caller. One SelectPickupLocationArgs holds the OrderDispatchRequest that every step reads and
 * writes; onCreate either creates it fresh or restores it from the instance bundle. A call-button
 * tap at zoom 19 or more takes the camera centre as the departure, reverse geocodes it, checks the
 * business area, and only then starts FareDestinationLocationActivity. Below zoom 19 the tap only
 * zooms in. Address search, favorites and the destination screen each report back through their
 * own activity-result launcher, mostly by moving the camera.
 */
package jp.co.zalvetia.smart.Main.view.activity.faresearch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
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
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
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
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import jp.co.zalvetia.smart.Main.view.activity.common.LocationManager
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.common.SelectSearchResultLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper

class FarePickupLocationActivity : BaseActivity() {
    /**
     * Per-screen state that survives recreation through BackUpData: the order draft plus the
     * pickup-area outcome. checkPickupBusinessAreaCallBack fills the three pickupLocation fields.
     * startFareDestinationLocationActivity copies them, with isTollRoad, into the destination
     * screen's arguments. A cancelled destination screen writes isTollRoad back here.
     */
    class SelectPickupLocationArgs(override var activityID: Int) : CommonArgs.BaseArgs(activityID) {
        var firstFlag: Boolean = true
        var orderDispatchRequest = OrderDispatchRequest()
        var pickupLocationIsOutBusinessArea = false
        var pickupLocationCompanyCode: String? = null
        var pickupLocationTokyo = false
        /**
         * Starts true; in this activity, only a destination screen cancelled with data changes it.
         */
        var isTollRoad = true

        companion object {
            const val KEY = "FarePickupLocationActivity.SendData"
        }
    }

    /**
     * Wrapper that onSaveInstanceState puts into the bundle under KEY and restoreInstanceState
     * looks for, so the whole args object, order draft included, comes back after recreation.
     */
    class BackUpData : Serializable {
        var args: SelectPickupLocationArgs? = null

        companion object {
            const val KEY = "FarePickupLocationActivity.BackUp"
        }
    }

    /**
     * Result handed back to the caller under KEY. With RESULT_OK it carries the request returned
     * by the destination screen. onBackPressed sends it with orderDispatchRequest left null and
     * RESULT_CANCELED.
     */
    class SelectPickupLocationResult : Serializable {
        var orderDispatchRequest: OrderDispatchRequest? = null

        companion object {
            const val KEY = "FarePickupLocationActivity.Result"
        }
    }

    /**
     * Wraps the map: it is passed to getMapAsync, and its zoomLevel and target decide what the
     * call button does.
     */
    private var mapService: MapServices = MapServices()
    /**
     * Built during field initialisation with this activity. It serves only the one-shot device
     * fix, which starts in checkCurrentLocation and stops in that callback or in onDestroy.
     */
    private var locationManager: LocationManager = LocationManager(this)
    /**
     * lateinit because checkCurrentLocation creates it; onDestroy checks isInitialized before
     * using it to stop updates.
     */
    private lateinit var locationCallback: LocationCallback
    private lateinit var callButton: AppCompatTextView
    private val drawerHelper = MenuDrawerHelper(this)

    /**
     * Last device position from the one-shot fix; it stays null until the first location result
     * arrives.
     */
    var nowLocation: CommonArgs.LatLngData? = null

    /**
     * restoreInstanceState assigns this at the start of onCreate, before any other lifecycle
     * method or listener runs; the many !! dereferences below rely on that order.
     */
    private var selectPickupLocationArgs: SelectPickupLocationArgs? = null
    private var started = false

    /**
     * Returns from the picker shown when an address search has several hits. A RESULT_OK with
     * missing data or ResultArgs is ignored. Otherwise only the camera moves; the departure itself
     * is taken from the camera later, when the call button is pressed.
     */
    private var selectSearchResultLocationLauncher = registerForActivityResult(StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            val outPut = it.data ?: return@registerForActivityResult
            val resultArgs = outPut.getSerializableExtra("SelectSearchResultLocationActivity.ResultArgs")
                    as SelectSearchResultLocationActivity.ResultArgs?
                    ?: return@registerForActivityResult

            mapService.setCamera(resultArgs.selectedLocation?.location!!.toLatLng())
        }
    }
    /**
     * A favorite picked in FavoritesTopActivity moves the camera to its location, and its
     * pickupLocation text becomes the departure memo. The memo is kept afterwards, because the
     * later steps set only coordinates, addresses and the landmark flag.
     */
    private var favoritesTopActivityLauncher =
        registerForActivityResult(StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result?.data ?: return@registerForActivityResult
                val favoritesResultForMapData =
                    data.getSerializableExtra("FavoritesTopActivity.ResultArgsForMap") as FavoritesTopActivity.ResultArgsForMap?
                        ?: return@registerForActivityResult
                mapService.setCamera(favoritesResultForMapData.favoritePoint!!.location.toLatLng())
                selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.departure.memo =
                    favoritesResultForMapData.pickupLocation
            }
        }

    /**
     * Outcome of the destination screen. RESULT_OK finishes this screen and forwards the
     * destination's request to the caller, so pickup and destination return together.
     * RESULT_CANCELED with data restores the state edited there and leaves this map open for
     * another try.
     */
    private var fareDestinationLocationActivityLauncher =
        registerForActivityResult(StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val resultData = result.data!!.getSerializableExtra(
                    "FareDestinationLocationActivity.Result"
                ) as FareDestinationLocationActivity.SelectDestinationLocationResult

                val outputData = SelectPickupLocationResult()
                outputData.orderDispatchRequest = resultData.orderDispatchRequest

                val intent = Intent()
                intent.putExtra(SelectPickupLocationResult.KEY, outputData)
                setResult(RESULT_OK, intent)
                finish()
            } else if (result.resultCode == RESULT_CANCELED) {
                // A cancel without data leaves the current args and the map untouched.
                if (result.data == null) {
                    return@registerForActivityResult
                }

                val resultData = result.data!!.getSerializableExtra(
                    "FareDestinationLocationActivity.Result"
                ) as FareDestinationLocationActivity.SelectDestinationLocationResult

                // Adopts the request and toll choice from the destination screen so edits made
                // there are kept. The camera then returns to the saved departure at zoom 15, which
                // is below the 19 startCallButtonActivity needs. That is why the label is reset to
                // search: the next tap zooms in before it confirms.
                selectPickupLocationArgs!!.orderDispatchRequest = resultData.orderDispatchRequest!!
                selectPickupLocationArgs!!.isTollRoad = resultData.isTollRoad
                mapService.setZoomCamera(
                    selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.departure.locationPoint.location.toLatLng(),
                    15f
                )
                setCallButtonTextAndListener(getString(R.string.btn_search))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()

        super.onCreate(savedInstanceState)

        // ステートが保存されている場合はステートの復元
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.select_pickup_layout)

        setTabHeader(getString(R.string.select_pickup_location), Constans.HEADER_TYPE.TAXI)

        // ドロワーによる各画面への遷移で必要
        drawerHelper.initializeMenuDrawer(false)

        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }

        val searchBox = findViewById<EditText>(R.id.searchBox)
        setSearchBox(searchBox)

        val searchButton = findViewById<ImageView>(R.id.searchButton)
        setSearchButtonOnClickListener(searchButton, searchBox)

        // onCreate sets the search label first; setCallButtonOnClickListener then clears and
        // reapplies it, so a listener actually gets bound.
        callButton = findViewById<AppCompatTextView>(R.id.callButton)
        callButton.text = getString(R.string.btn_search)
        setCallButtonOnClickListener(callButton)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
        // mapService is the map-ready callback, so the map object reaches it asynchronously after
        // onCreate returns.
        mapFragment.getMapAsync(mapService)

        val firstTitleRow = findViewById<LinearLayout>(R.id.firstTitleRow)
        // The first title row is hidden; this screen shows only the second title, with the
        // pickup-point wording.
        firstTitleRow.visibility = View.GONE

        val secondTitle = findViewById<TextView>(R.id.secondTitle)
        secondTitle.text = getString(R.string.faresearch_pickup_point_title)

        val favListButton = findViewById<ImageView>(R.id.favListButton)
        setFavListButtonOnClickListener(favListButton)

        // 現在地取得
        checkCurrentLocation()
    }

    // 復元バンドルの取得
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()

        // State is restored only when the bundle holds BackUpData.KEY. A fresh start, or a bundle
        // without that key, gets new args with activityID 0 and a newly initialised order draft.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            selectPickupLocationArgs =
                (savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData).args
        } else {
            selectPickupLocationArgs = SelectPickupLocationArgs(0)
            initOrderDispatchRequest(selectPickupLocationArgs!!.orderDispatchRequest)
        }
    }

    /**
     * Resets the draft to an immediate, normal-fare ride: one passenger, one car, paid in the car,
     * toll roads used, no discount. It fills the applier and passenger from the stored user data
     * and clears departure, destination, route and fare fields.
     */
    private fun initOrderDispatchRequest(initTarget: OrderDispatchRequest) {
        LogUtils().d()

        // The same preferences file used by every request built in this activity; the app key is
        // read from it.
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        initTarget.orderDispatch.appKey = Utils.getAppKey(sharedPreferences)
        initTarget.orderDispatch.orderType = Constans.TAXI_MODE.MODE_NOW.value
        initTarget.orderDispatch.reserveDate = null
        initTarget.orderDispatch.fareType = Constans.FARE_TYPE.NORMAL.value
        initTarget.orderDispatch.estimateFare = null
        initTarget.orderDispatch.routeId = null
        initTarget.orderDispatch.currentLocationTaxiCompanyCode = null
        initTarget.orderDispatch.departure.displayAddress = null
        initTarget.orderDispatch.departure.address = null
        initTarget.orderDispatch.departure.locationPoint = Location()
        initTarget.orderDispatch.departure.memo = null
        initTarget.orderDispatch.departure.isLandmark = false
        initTarget.orderDispatch.departure.landmarkId = null
        initTarget.orderDispatch.destination.displayAddress = null
        initTarget.orderDispatch.destination.address = null
        initTarget.orderDispatch.destination.locationPoint = Location()
        initTarget.orderDispatch.destination.memo = null
        initTarget.orderDispatch.destination.isLandmark = false
        initTarget.orderDispatch.destination.landmarkId = null
        val userDataStore = UserDataStore(this)
        val userData = userDataStore.getUserDataFromPreference()
        initTarget.orderDispatch.applierName = userData.passengerName
        // passengerName, phoneNumber and phoneCountryCode are required, because !! throws if the
        // stored user data lacks any of them. Kanji name, English name and gender are copied even
        // when null.
        initTarget.orderDispatch.passenger.passengerName = userData.passengerName!!
        initTarget.orderDispatch.passenger.kanjiName = userData.kanjiName
        initTarget.orderDispatch.passenger.englishName = userData.englishName
        initTarget.orderDispatch.passenger.tel1 = userData.phoneNumber!!
        initTarget.orderDispatch.passenger.tel2 = null
        initTarget.orderDispatch.passenger.phoneCountryCode = userData.phoneCountryCode!!
        // Email is copied only when emailStatus is true; otherwise the field keeps whatever the
        // fresh request already held.
        if (userData.emailStatus) {
            initTarget.orderDispatch.passenger.email = userData.email
        }
        initTarget.orderDispatch.passenger.gender = userData.gender
        initTarget.orderDispatch.passenger.numberPassenger = Constans.NUMBER_PASSENGER.ONE.value
        initTarget.orderDispatch.passenger.numberLaggage = null
        initTarget.orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
        initTarget.orderDispatch.paymentFare = null
        initTarget.orderDispatch.authAccountId = null
        initTarget.orderDispatch.useTollRoad = Constans.USE_TOLL_ROAD.USE.value
        initTarget.orderDispatch.useDiscount = Constans.USE_DISCOUNT.NOT_USE.value
        initTarget.orderDispatch.companyCodes = mutableListOf()
        initTarget.orderDispatch.radioNos = null
        initTarget.orderDispatch.carTypes = mutableListOf()
        initTarget.orderDispatch.driverCode = null
        initTarget.orderDispatch.driverAbilities = null
        initTarget.orderDispatch.driverRating = null
        initTarget.orderDispatch.numberCars = Constans.AIRPORT_UNIT_LIST.ONE.value
        initTarget.orderDispatch.maxCars = null
        initTarget.orderDispatch.languageCode = LangUtil().GetLanguageCode()
        initTarget.orderDispatch.airpotTransferOrders = null
        initTarget.orderDispatch.agentInfo = null
    }

    // 現在地取得
    private fun checkCurrentLocation() {
        LogUtils().d()

        // The callback stops updates after its first result, so this is a single fix. nowLocation
        // is replaced with that result's latitude and longitude, and then the location requests
        // end.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                LogUtils().d()

                super.onLocationResult(result)
                nowLocation = CommonArgs.LatLngData()
                nowLocation?.run {
                    lat = result.lastLocation!!.latitude
                }
                nowLocation?.run {
                    lon = result.lastLocation!!.longitude
                }
                LogUtils().d("onLocationResult: ${nowLocation?.lat} : ${nowLocation?.lon}")
                locationManager.stopCurrentLocation(locationCallback)
            }
        }
        // Starts the device fix during onCreate, independently of the map's own location display
        // that onResume starts.
        locationManager.startCurrentLocation(locationCallback)
    }

    // 文字入力時に絵文字は入力できないようにする
    private fun setSearchBox(searchBox: TextView) {
        // The emoji filter is appended after the filters already on the view rather than replacing
        // them, so those keep running. When removeEmoji returns null, the source text is accepted
        // unchanged.
        val filters = searchBox.filters
        val newFilters = filters + InputFilter { source, start, end, dest, dstart, dend ->
            Utils.removeEmoji(source) ?: source
        }
        searchBox.filters = newFilters
    }

    // 虫眼鏡ボタンが押下された場合のリスナー
    private fun setSearchButtonOnClickListener(searchButton: ImageView, searchBox: TextView) {
        // Each tap sends the current box text as it is to the address-to-location API; the answer
        // arrives in getLocationByAddressCallback.
        searchButton.setOnSingleClickListener {
            // 入力されたキーワードで住所検索を行う
            val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
            val getLocationByAddressRequest = GetLocationByAddressRequest()
            // Fixed app company code, the same literal used by the other requests in this
            // activity.
            getLocationByAddressRequest.getLocationByAddress.appCompanyCode = "000001"
            getLocationByAddressRequest.getLocationByAddress.appKey = Utils.getAppKey(sharedPreferences)
            getLocationByAddressRequest.getLocationByAddress.searchWord = searchBox.text.toString()
            getLocationByAddressRequest.getLocationByAddress.languageCode = LangUtil().GetLanguageCode()

            val manager = GetLocationByAddressManager(
                this,
                sharedPreferences,
                getLocationByAddressRequest
            ) {
                getLocationByAddressCallback(it)
            }
            manager.startProcess(Constans.PROCESS_NAME.GET_LOCATION_BY_ADDRESS)
        }
    }

    // 住所検索結果
    fun getLocationByAddressCallback(it: Result<GetLocationByAddressResult>) {
        LogUtils().d()

        val currentLocationTaxiCompanyCode =
            selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode
        // Falls back to OTHER_ERROR when the result has no data or no error code, so the error
        // dialogs always get a code to look up.
        val errorCode: String = it.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // Dialogs are wrapped in runOnUiThread so they run on the main thread, whichever thread
        // the manager calls back on.
        when (it.status) {
            Result.Status.SUCCESS -> {
                if (it.data?.success!!) {
                    if (it.data!!.response != null) {
                        LogUtils().d("API成功:")
                        if (it.data!!.response!!.locationList.isNotEmpty()) {
                            if (it.data!!.response!!.locationList.size == 1) {
                                // 1件出ればそのポイントにマーカーを表示する（広域検索する）
                                runOnUiThread {
                                    mapService.setCamera(it.data!!.response!!.locationList[0].location.toLatLng())
                                }
                            } else {
                                // 2件以上出た場合は住所を選択することが必須のため地図を表示することはない
                                startSelectSearchResultLocationActivity(it.data!!.response!!.locationList)
                            }
                        } else {
                            LogUtils().d("API成功:該当住所なし")
                            runOnUiThread {
                                // インフォメーション表示
                                Utils.showErrorDialog(
                                    this,
                                    getString(R.string.common_dialog_title_info),
                                    getString(R.string.common_dialog_message_searchkeywordnotfound),
                                    getString(R.string.btn_close)
                                )
                            }
                        }
                    } else {
                        LogUtils().d("API成功:該当住所なし")
                        runOnUiThread {
                            // インフォメーション表示
                            Utils.showErrorDialog(
                                this,
                                getString(R.string.common_dialog_title_info),
                                getString(R.string.common_dialog_message_searchkeywordnotfound),
                                getString(R.string.btn_close)
                            )
                        }
                    }
                } else {
                    LogUtils().d("API失敗: errorCode = ${it.data!!.errorCode}")

                    runOnUiThread {
                        Utils.showErrorDialog(
                            context = this@FarePickupLocationActivity,
                            title = Utils.getErrorTitle(
                                this@FarePickupLocationActivity,
                                currentLocationTaxiCompanyCode,
                                errorCode
                            ),
                            message = Utils.getErrorMessage(
                                this@FarePickupLocationActivity,
                                currentLocationTaxiCompanyCode,
                                errorCode
                            ),
                            cancelTitle = getString(R.string.btn_close)
                        )
                    }
                }
            }
            Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")

                runOnUiThread {
                    Utils.showErrorDialog(
                        context = this@FarePickupLocationActivity,
                        title = Utils.getErrorTitle(
                            this@FarePickupLocationActivity,
                            currentLocationTaxiCompanyCode,
                            errorCode
                        ),
                        message = Utils.getErrorMessage(
                            this@FarePickupLocationActivity,
                            currentLocationTaxiCompanyCode,
                            errorCode
                        ),
                        cancelTitle = getString(R.string.btn_close)
                    )
                }
            }
            // The search-timeout text gets the common timeout wording inserted as its argument.
            Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this@FarePickupLocationActivity,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(
                            R.string.common_dialog_message_searchkeywordtimeout,
                            getString(R.string.common_dialog_message_timeout)
                        ),
                        getString(R.string.btn_close)
                    )
                }
            }
            else -> {
                // 対応なし
            }
        }
    }

    // 住所が複数の場合は住所選択画面に遷移する
    private fun startSelectSearchResultLocationActivity(locationList: List<GetLocationByAddressResult.LocationList>) {
        // The hit list goes over in the intent extras; the user's choice comes back through
        // selectSearchResultLocationLauncher.
        LogUtils().d()

        val startArgs = SelectSearchResultLocationActivity.StartArgs()
        startArgs.locationList = locationList
        startArgs.headerType = Constans.HEADER_TYPE.TAXI
        val intent = Intent(this, SelectSearchResultLocationActivity::class.java)
        intent.putExtra("SelectSearchResultLocationActivity.StartArgs", startArgs)
        selectSearchResultLocationLauncher.launch(intent)
    }

    // 呼び出しボタンの制御
    private fun setCallButtonOnClickListener(callButton: AppCompatTextView) {
        // The text is cleared first because setCallButtonTextAndListener rebinds only when the new
        // label differs from the current one. Without the reset, the search label set in onCreate
        // would match, and no listener would ever be attached.
        LogUtils().d()

        val buttonText = callButton.text.toString()
        callButton.text = ""
        setCallButtonTextAndListener(buttonText)
    }

    /**
     * Changes the label and rebinds the click listener only when the label actually changes, so
     * the calls from every touch event do not rebind. Both labels run startCallButtonActivity; the
     * search label uses an interval of 500 for single-click suppression, and the other label uses
     * the extension's default.
     */
    private fun setCallButtonTextAndListener(buttonText: String) {
        LogUtils().d()

        val callButton = findViewById<AppCompatTextView>(R.id.callButton)
        if (callButton.text.toString() != buttonText) {
            callButton.apply {
                text = buttonText
                val searchButtonText = getString(R.string.btn_search)
                if (text == searchButtonText) {
                    setOnSingleClickListener(500) {
                        startCallButtonActivity()
                    }
                } else {
                    setOnSingleClickListener {
                        startCallButtonActivity()
                    }
                }
            }
        }
    }

    //検索ボタン
    private fun startCallButtonActivity() {
        // Two-step confirm. Below zoom 19 a tap only zooms to 19 and relabels the button. At 19 or
        // more the camera target becomes the departure and the reverse-geocode and business-area
        // requests start. For example, starting at zoom 15, the first tap zooms in and the second
        // one confirms.
        LogUtils().d()

        if (mapService.zoomLevel >= 19F) {
            val locateCenter = mapService.target
            selectPickupLocationArgs?.orderDispatchRequest!!
                .orderDispatch.departure.locationPoint.location.lat = locateCenter.latitude
            selectPickupLocationArgs?.orderDispatchRequest!!
                .orderDispatch.departure.locationPoint.location.lon = locateCenter.longitude

            // The progress indicator stays up through both requests. Reverse-geocode success
            // passes straight on to checkPickupBusinessArea, and the handled outcomes of both
            // callbacks dismiss it.
            Utils.showProgress(this, layoutInflater)
            getPickupAddressByLocation()

        } else {
            mapService.setZoomlevel(19F)
            val text = getString(R.string.btn_search_up)
            setCallButtonTextAndListener(text)
        }
    }

    // お気に入りリストボタン
    private fun setFavListButtonOnClickListener(favListButton: ImageView) {
        favListButton.setOnSingleClickListener {
            startFavoritesTopActivity()
        }
    }

    /**
     * Opens favorites in FROM_MAP mode; the chosen point comes back through
     * favoritesTopActivityLauncher.
     */
    private fun startFavoritesTopActivity() {
        LogUtils().d()

        val intent = Intent(this, FavoritesTopActivity::class.java).apply {
            val startArgs = FavoritesTopActivity.StartArgs()
            startArgs.displayType = FavoritesTopActivity.FavoritesTopDisplayType.FROM_MAP
            putExtra("FavoritesTopActivity.StartArgs", startArgs)
        }
        favoritesTopActivityLauncher.launch(intent)
    }

    /**
     * Runs after onCreate and on each return from another screen. The map's location display
     * restarts centred on the current departure with the pickup centre marker, and onPause stops
     * it again. On a fresh start, the departure is the new Location() set by
     * initOrderDispatchRequest.
     */
    override fun onResume() {
        LogUtils().d()

        super.onResume()
        mapService.startCurrentLocation(
            this,
            selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.departure.locationPoint.location.toLatLng(),
            Constans.CENTER_MARKER.TAXI_PICKUP
        )

        val currentPointButton = findViewById<ImageView>(R.id.currentPointButton)
        // The current-location button recentres on the device and resets the label to search,
        // because the new camera position has not been confirmed at zoom 19. The listener is set
        // again on every resume.
        currentPointButton.setOnSingleClickListener {
            mapService.getDeviceLocation(this)

            setCallButtonTextAndListener(getString(R.string.btn_search))
        }
    }

    /**
     * Reverse geocodes the departure coordinates that startCallButtonActivity just copied from the
     * camera. The taxi company code sent with them is derived from the same coordinates by
     * Utils.getTaiwanCompanyCode.
     */
    private fun getPickupAddressByLocation() {
        LogUtils().d()

        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val getAddressByLocationRequest = GetAddressByLocationRequest()
        getAddressByLocationRequest.getAddressByLocation.appCompanyCode = "000001"
        getAddressByLocationRequest.getAddressByLocation.appKey =
            Utils.getAppKey(sharedPreferences)
        getAddressByLocationRequest.getAddressByLocation.taxiCompanyCode = Utils.getTaiwanCompanyCode(
            this,
            selectPickupLocationArgs?.orderDispatchRequest!!
                .orderDispatch.departure.locationPoint.location.lat,
            selectPickupLocationArgs?.orderDispatchRequest!!
                .orderDispatch.departure.locationPoint.location.lon
        )
        // The request receives the departure Location object itself, so it carries exactly the
        // coordinates set from the camera target.
        getAddressByLocationRequest.getAddressByLocation.location =
            selectPickupLocationArgs?.orderDispatchRequest!!
                .orderDispatch.departure.locationPoint.location
        getAddressByLocationRequest.getAddressByLocation.languageCode = LangUtil().GetLanguageCode()

        val manager = GetAddressByLocationManager(
            this,
            sharedPreferences,
            getAddressByLocationRequest
        ) {
            getPickupAddressByLocationCallBack(it)
        }
        manager.startProcess(Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION)
    }

    // 逆ジオコーディングAPIの実行結果を受け取るコールバック
    private fun getPickupAddressByLocationCallBack(it: Result<GetAddressByLocationResult>) {
        LogUtils().d()

        val currentLocationTaxiCompanyCode =
            selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode
        val errorCode: String = it.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (it.status) {
            Result.Status.SUCCESS -> {
                if (it.data!!.success) {
                    if (it.data!!.response?.address != null && it.data!!.response?.address != "") {
                        selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.departure!!.address =
                            it.data!!.response!!.address
                        selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.departure!!.displayAddress =
                            it.data!!.response!!.address
                        selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.departure!!.isLandmark =
                            false
                        checkPickupBusinessArea()
                    } else {
                        LogUtils().d("API成功: 該当住所なし")

                        runOnUiThread {
                            Utils.dismissProgress()
                            // The not-found message is formatted with the pickup wording, so the
                            // same text resource can name either end of a ride.
                            Utils.showErrorDialog(
                                this,
                                getString(R.string.common_dialog_title_info),
                                getString(
                                    R.string.common_dialog_message_reversegeocodeselectedlocationerror,
                                    getString(R.string.ride_pickup)
                                ),
                                getString(R.string.btn_close)
                            )
                        }
                    }
                } else {
                    LogUtils().d("API失敗: errorCode = ${it.data!!.errorCode}")
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            context = this@FarePickupLocationActivity,
                            title = Utils.getErrorTitle(
                                this@FarePickupLocationActivity,
                                currentLocationTaxiCompanyCode,
                                errorCode
                            ),
                            message = Utils.getErrorMessage(
                                this@FarePickupLocationActivity,
                                currentLocationTaxiCompanyCode,
                                errorCode
                            ),
                            cancelTitle = getString(R.string.btn_close)
                        )
                    }
                }
            }
            Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        context = this@FarePickupLocationActivity,
                        title = Utils.getErrorTitle(
                            this@FarePickupLocationActivity,
                            currentLocationTaxiCompanyCode,
                            errorCode
                        ),
                        message = Utils.getErrorMessage(
                            this@FarePickupLocationActivity,
                            currentLocationTaxiCompanyCode,
                            errorCode
                        ),
                        cancelTitle = getString(R.string.btn_close)
                    )
                }
            }
            // The timeout message names the pickup point and then appends the common timeout
            // wording.
            Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(
                            R.string.common_dialog_message_reversegeocodeselectedlocationtimeout,
                            getString(R.string.ride_pickup),
                            getString(R.string.common_dialog_message_timeout)
                        ),
                        getString(R.string.btn_close)
                    )
                }
            }
            else -> {
                // 対応なし
            }
        }
    }

    /**
     * Asks whether the departure lies in a business area for the draft's order type and reserve
     * date. On a fresh draft the order type is MODE_NOW and reserveDatetime is null, both set by
     * initOrderDispatchRequest.
     */
    private fun checkPickupBusinessArea() {
        LogUtils().d()

        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val isInBusinessAreaRequest = IsInBusinessAreaRequest()
        isInBusinessAreaRequest.isInBusinessArea().appKey = Utils.getAppKey(sharedPreferences)
        isInBusinessAreaRequest.isInBusinessArea().appCompanyCode = "000001"
        isInBusinessAreaRequest.isInBusinessArea().reserveDatetime =
            selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.reserveDate
        isInBusinessAreaRequest.isInBusinessArea().location =
            selectPickupLocationArgs?.orderDispatchRequest!!
                .orderDispatch.departure.locationPoint.location
        isInBusinessAreaRequest.isInBusinessArea().orderType =
            selectPickupLocationArgs?.orderDispatchRequest!!
                .orderDispatch.orderType
        // Location type OTHER and a single car are sent as fixed values, whatever the draft holds.
        isInBusinessAreaRequest.isInBusinessArea().locationType = Constans.LOCATION_TYPE.OTHER.value
        isInBusinessAreaRequest.isInBusinessArea().numbarCar = Constans.AIRPORT_UNIT_LIST.ONE.value
        isInBusinessAreaRequest.isInBusinessArea().currentLocationTaxiCompanyCode =
            selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode

        val manager = IsInBusinessAreaManager(
            this,
            getSharedPreferences("MKtaxi", Context.MODE_PRIVATE),
            isInBusinessAreaRequest
        ) {
            checkPickupBusinessAreaCallBack(it)
        }
        manager.startProcess(Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA)
    }

    // 営業エリア内外チェック
    private fun checkPickupBusinessAreaCallBack(it: Result<IsInBusinessAreaResult>) {
        LogUtils().d()

        val currentLocationTaxiCompanyCode =
            selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode
        val errorCode: String = it.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (it.status) {
            Result.Status.SUCCESS -> {
                if (it.data!!.success) {
                    LogUtils().d("API成功：")
                    // Reset first, so it is true only when a first company exists and its
                    // telOrderOnly is true; an empty or null company list leaves it false.
                    selectPickupLocationArgs?.pickupLocationTokyo = false
                    if (it.data?.response?.taxiCompanies?.isEmpty() == false) {
                        if (it.data?.response?.taxiCompanies?.first()?.telOrderOnly != null &&
                            it.data?.response?.taxiCompanies?.first()?.telOrderOnly!!
                        ) {
                            selectPickupLocationArgs?.pickupLocationTokyo = true
                        }
                    }

                    if (it.data?.response != null &&
                        it.data?.response?.requireDestination == true
                    ) {
                        selectPickupLocationArgs?.pickupLocationIsOutBusinessArea = true
                        selectPickupLocationArgs!!.pickupLocationCompanyCode = null
                    } else {
                        selectPickupLocationArgs?.pickupLocationIsOutBusinessArea = false
                        selectPickupLocationArgs!!.pickupLocationCompanyCode =
                            it.data!!.response!!.taxiCompanies!!.firstOrNull()?.taxiCompanyCode
                    }
                    // These assignments come after the requireDestination check and set the same
                    // two fields, so they decide the values forwarded. No first company code means
                    // outside the area with a null code; otherwise the pickup is inside, with that
                    // code. For example, companies whose first code is "A" give false and "A".
                    val taxiCompanyCode = it.data!!.response!!.taxiCompanies?.firstOrNull()?.taxiCompanyCode

                    if (taxiCompanyCode == null) {
                        selectPickupLocationArgs?.pickupLocationIsOutBusinessArea = true
                        selectPickupLocationArgs!!.pickupLocationCompanyCode = taxiCompanyCode
                    } else {
                        selectPickupLocationArgs?.pickupLocationIsOutBusinessArea = false
                        selectPickupLocationArgs!!.pickupLocationCompanyCode = taxiCompanyCode
                    }

                    // The progress is dismissed on the main thread just before the destination
                    // screen starts, since this callback ends the confirm chain.
                    runOnUiThread {
                        Utils.dismissProgress()
                        startFareDestinationLocationActivity()
                    }
                } else if (
                    it.data!!.errorCode == Constans.ERROR_CODE.NOT_DATA.value ||
                    it.data!!.errorCode == Constans.ERROR_CODE.OUT_OF_ORDERABLE_AREA.value
                ) {
                    LogUtils().d("営業エリア外: ${it.data!!.errorCode}")
                    selectPickupLocationArgs?.pickupLocationTokyo = false
                    selectPickupLocationArgs?.pickupLocationIsOutBusinessArea = true
                    selectPickupLocationArgs!!.pickupLocationCompanyCode = null
                    runOnUiThread {
                        Utils.dismissProgress()
                        startFareDestinationLocationActivity()
                    }
                } else if (it.data!!.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
                    // 配車禁止は詳細メッセージをそのまま表示する
                    LogUtils().d("API失敗: errorCode = ${it.data!!.errorCode}")
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            this,
                            it.data!!.response!!.displayErrorTitle!!,
                            it.data!!.response!!.displayErrorMessage!!,
                            getString(R.string.btn_close)
                        )
                    }
                } else {
                    LogUtils().d("API失敗: errorCode = ${it.data!!.errorCode}")
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            context = this@FarePickupLocationActivity,
                            title = Utils.getErrorTitle(
                                this@FarePickupLocationActivity,
                                currentLocationTaxiCompanyCode,
                                errorCode
                            ),
                            message = Utils.getErrorMessage(
                                this@FarePickupLocationActivity,
                                currentLocationTaxiCompanyCode,
                                errorCode
                            ),
                            cancelTitle = getString(R.string.btn_close)
                        )
                    }
                }
            }
            Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        context = this@FarePickupLocationActivity,
                        title = Utils.getErrorTitle(
                            this@FarePickupLocationActivity,
                            currentLocationTaxiCompanyCode,
                            errorCode
                        ),
                        message = Utils.getErrorMessage(
                            this@FarePickupLocationActivity,
                            currentLocationTaxiCompanyCode,
                            errorCode
                        ),
                        cancelTitle = getString(R.string.btn_close)
                    )
                }
            }
            Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")

                // Unlike the other two callbacks, this timeout shows only the common timeout
                // message, with no screen-specific text around it.
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close)
                    )
                }
            }
            else -> {
            }
        }
    }

    /**
     * Calls the normal dispatch for its side effects but returns onTouchEvent's result instead of
     * its own. onTouchEvent therefore runs for every touch on the screen, including touches the
     * map or buttons consumed, and that is how map drags reach the label logic.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        LogUtils().d("dispatchTouchEvent: $event")

        super.dispatchTouchEvent(event)
        return onTouchEvent(event)
    }

    /**
     * On each touch it rearms centre-marker tracking if onPause turned it off, then relabels the
     * call button by the current zoom: 19 or more gives the search-up label, less gives the search
     * label. On finger lift it lets mapService check the zoom. The relabel costs little, because
     * setCallButtonTextAndListener does nothing when the label is unchanged.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        LogUtils().d("onTouchEvent: $event")

        if (!mapService.moveCenterMarker) {
            mapService.moveCenterMarker = true
            mapService.moveCenterMarker(this)
        }
        if (mapService.zoomLevel >= 19f) {
            //見るボタンへ切り替える
            val text = getString(R.string.btn_search_up)
            setCallButtonTextAndListener(text)
        } else {
            //検索ボタンへ切り替える
            val text = getString(R.string.btn_search)
            setCallButtonTextAndListener(text)
        }
        if (event!!.action == MotionEvent.ACTION_UP) {
            mapService.checkZoomLevel()
        }
        return super.onTouchEvent(event)
    }

    // 目的地画面に遷移する
    private fun startFareDestinationLocationActivity() {
        val intent = Intent(this, FareDestinationLocationActivity::class.java)
        val sendData = FareDestinationLocationActivity.SelectDestinationLocationArgs(2)
        sendData.firstFlag = true
        sendData.orderDispatchRequest = selectPickupLocationArgs?.orderDispatchRequest
        sendData.pickupLocationIsOutBusinessArea =
            selectPickupLocationArgs!!.pickupLocationIsOutBusinessArea
        sendData.pickupLocationCompanyCode = selectPickupLocationArgs!!.pickupLocationCompanyCode
        sendData.pickupLocationTokyo = selectPickupLocationArgs!!.pickupLocationTokyo
        sendData.isTollRoad = selectPickupLocationArgs!!.isTollRoad
        intent.putExtra("FareDestinationLocationActivity.SendData", sendData)
        fareDestinationLocationActivityLauncher.launch(intent)
    }

    /**
     * The flag is left false here; the next call to onTouchEvent sets it again and restarts marker
     * movement.
     */
    override fun onPause() {
        LogUtils().d()

        super.onPause()
        //マップの移動リスナを解除する。
        mapService.moveCenterMarker = false
        mapService.stopCurrentLocation()
    }

    /**
     * Covers destruction before the first fix arrived, when the callback has not yet stopped the
     * updates itself. The isInitialized check avoids reading the lateinit field if
     * checkCurrentLocation never ran.
     */
    override fun onDestroy() {
        LogUtils().d()

        if (::locationCallback.isInitialized) {
            locationManager.stopCurrentLocation(locationCallback)
        }
        super.onDestroy()
    }

    // アプリ外部へ遷移する場合にシリアライズしたargsを Bundle に保存する
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()

        // Saves the args object as it is, so a recreated activity resumes with the same draft,
        // pickup-area flags and toll choice.
        super.onSaveInstanceState(outState)
        val backUpData = BackUpData()
        backUpData.args = selectPickupLocationArgs
        outState.putSerializable(
            BackUpData.KEY,
            backUpData
        )
    }

    /**
     * Back always reports RESULT_CANCELED with an empty result, so the caller gets no order draft
     * from this screen, and edits made here do not reach it.
     */
    override fun onBackPressed() {
        LogUtils().d()

        //返却値を生成して戻す。
        val resultData = SelectPickupLocationResult()
        val intent = Intent()
        intent.putExtra(SelectPickupLocationResult.KEY, resultData)
        setResult(RESULT_CANCELED, intent)
        finish()
    }
}
