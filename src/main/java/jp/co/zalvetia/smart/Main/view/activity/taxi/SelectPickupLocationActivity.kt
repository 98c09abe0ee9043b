/*
 * Lets the user pick a taxi pickup point on a map, checks that point with the server in several
 * steps, and then hands an order request to the next screen. A single SelectPickupLocationArgs is
 * either restored from saved state or built fresh in onCreate. It carries the OrderDispatchRequest
 * that every step reads and changes, and onSaveInstanceState saves it again. After the first
 * device fix, a business-area check picks the current taxi company and may start a polling loop:
 * it asks for empty cars, fetches the result, animates markers and re-arms itself while
 * isPossibleGetEmptyCars stays true. Tapping the call button at zoom 19 or closer runs a
 * business-area check, a reverse geocode of the map centre and a pickup business-area check, then
 * offers ways to choose a destination. Child screens run through result launchers; an order id
 * coming back from them becomes this screen's result before it finishes.
 */
package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.maps.SupportMapFragment
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import jp.co.zalvetia.smart.Main.view.activity.common.LocationManager
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper
import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLocationByAddressManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.view.activity.common.SelectSearchResultLocationActivity
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_TYPE
import jp.co.zalvetia.smart.Main.common.Constans.TAXI_MODE
import jp.co.zalvetia.smart.Main.view.activity.common.SelectReservationDatetimeAcrivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.graphics.Typeface
import com.google.android.gms.location.LocationResult
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity
import android.view.View
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetEmptyCarsRequestManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsReqRequest
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsReqResult
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetEmptyCarsResultManager
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsRsltRequest
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsRsltResult
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAddressByLocationManager
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult
import android.content.DialogInterface
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetRouteStatusManager
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusRequest
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusResult

/**
 * Two threads of work share this activity's state: UI callbacks, and background coroutines or API
 * callbacks that sleep with Thread.sleep. Only isEmptyCarsPollingRunning is guarded by a lock; the
 * other polling flags are plain fields read from both sides.
 */
class SelectPickupLocationActivity : BaseActivity() {

  /**
   * 退避用データ
   */
  class BackUpData: Serializable {
    companion object{
      /**
       * Bundle key used both by onSaveInstanceState when writing and by restoreInstanceState when
       * reading. The two must agree, or a recreated screen starts over from the intent.
       */
      const val KEY = "SelectPickupLocationActivity.BackUp"
    }
    /**
     * Holds the whole argument object, order request included, so a restore brings back departure,
     * order type and reservation date in one piece.
     */
    var args: SelectPickupLocationArgs? = null
  }

  // 引数
  private var selectPickupLocationArgs: SelectPickupLocationArgs? = null

  /**
   * Handed to getMapAsync in onCreate, so it receives the map once it is ready. It is also the
   * source of zoomLevel and the camera target that the call button, the touch handler and the
   * polling loop read.
   */
  private var mapService = MapServices()
  /**
   * Built during field initialisation with this activity. It delivers the single device fix
   * requested in checkCurrentLocation.
   */
  private var locationManager: LocationManager = LocationManager(this)

    /**
     * Assigned only in checkCurrentLocation. onDestroy checks isInitialized before using it to
     * stop updates.
     */
    private lateinit var locationCallback: LocationCallback

  /**
   * Null until the first location callback. checkSearchArea, checkBusinessArea,
   * getEmptyCarsRequest and checkCurrentLocationBusinessArea all dereference it with !!, so they
   * must not run before a fix arrives. startCallButtonActivity guards its chain with a null check
   * for that reason.
   */
  private var nowLocation: CommonArgs.LatLngData? = null

  /**
   * Master switch for the empty-car loop: onResume sets it to true and onPause sets it to false.
   * Every retry path in the request and result callbacks checks it before issuing another API
   * call.
   */
  private var isPossibleGetEmptyCars: Boolean = true
  /**
   * Chosen by checkUseShowEmptyCars between the normal and the long interval constants. It is
   * passed straight to Thread.sleep, so it is read as milliseconds. onTouchEvent compares it with
   * the long constant to tell that the car-point button is in manual mode.
   */
  private var getEmptyCarsInterval: Long = Constans.GET_EMPTY_CARS_INTERVAL_SEC
  /**
   * True while a polling loop is alive. It prevents a second loop from starting when onResume and
   * checkUseShowEmptyCars both ask for one.
   */
  private var isEmptyCarsPollingRunning: Boolean = false
  /**
   * Guards every check-and-set of isEmptyCarsPollingRunning, so two starting threads cannot both
   * see false.
   */
  private val emptyCarsPollingLock = Any()

  /**
   * These views are assigned in onCreate. changeSelect and onTouchEvent touch them, so neither may
   * run before onCreate has set them.
   */
  private lateinit var setNowButton: AppCompatTextView
  private lateinit var setDatetimeButton: AppCompatTextView
  private lateinit var callButton: AppCompatTextView
  private lateinit var carPointButton: ImageView

  /**
   * Reset to null at the start of each checkTaiwanCallNow and set only when Utils.isTaiwan accepts
   * the map-centre company code. getPickupAddressByLocation then prefers it over the
   * current-location company.
   */
  private var centerTaxiCompanyCode: String? = null
  /**
   * Turns on marker fetching inside the polling loop. It is set to true either by the car-point
   * button at zoom 14 or closer, or automatically for companies that show empty vehicles. Nothing
   * in this class sets it back to false.
   */
  private var isActiveGetEmptyCars: Boolean = false
  /**
   * Makes the first location fix trigger checkBusinessArea only once for this activity instance.
   */
  private var started : Boolean = false


  /**
   * Builds the side menu. onCreate initialises it with false.
   */
  private val drawerHelper = MenuDrawerHelper(this)

  /** 住所検索 */
  private var selectSearchResultLocationLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
    ) {
      // A search result is applied by moving the camera only. The departure point is taken later
      // from the map centre when the call button is pressed.
      onSelectSearchResultLocationResult(it)
    }

  /** 予約時間選択 */
  private var selectReservationDatetimeActivityLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      // Registered as a field initialiser, like the other launchers, because
      // registerForActivityResult must be called before the activity reaches STARTED.
      onSelectReservationDatetimeResult(it)
    }

    /**
     * Used for a favourite chosen as the pickup point. Its result recentres the map and stores the
     * favourite's pickup memo.
     */
    private val favoritesTopActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onFavoritesTopResult(result)
        }

    // インスタンス変数（結果ランチャー）
    private var selectInputOrderInfoActivityLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult: ActivityResult? ->
        this.handleInputOrderInfoResult(this, activityResult)
    }
    /**
     * Receives the outcome of choosing a destination on the map. An order id finishes this screen;
     * a cancel with data replaces the local order request.
     */
    private var selectDestinationLocationActivityLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult: ActivityResult? ->
        this.handleSelectDestinationLocationResult(this, activityResult)
    }
    /**
     * Opens the same favourites screen as favoritesTopActivityLauncher. Because the launcher is
     * different, the chosen point becomes the destination instead of moving the camera.
     */
    private var favoritesTopActivityNextLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult: ActivityResult? ->
        this.handleFavoritesTopResult(this, activityResult)
    }
    /**
     * Paired with startSelectDestinationLocationActivityNext, which opens the destination screen
     * with isAutoNext set. Its result is handled the same way as the plain destination launcher.
     */
    private var selectDestinationLocationActivityNextLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult: ActivityResult? ->
        this.handleSelectDestinationNextResult(this, activityResult)
    }

  /**
   * The order of steps matters here. Arguments are restored first because later steps read them.
   * Views are bound next, because changeSelect and the touch handler use them. The location
   * request comes last, because its callback reaches checkBusinessArea, which needs the order
   * type.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    LogUtils().d("onCreate: ")
    super.onCreate(savedInstanceState)
    // 退避データ復元
    restoreInstanceState(savedInstanceState)

    // ビューをセット
    setContentView(R.layout.select_pickup_layout)
    // The title uses the TAXI header type, which is also passed to the search-result and date
    // screens so that they look the same.
    setTabHeader(getString(R.string.select_pickup_location), Constans.HEADER_TYPE.TAXI)

    // メニュー表示
    drawerHelper.initializeMenuDrawer(false)

    // 「戻る」ボタン
    getBackButton().setOnSingleClickListener { onBackPressed() }

    // 住所検索入力部分の制御
    val searchBox: TextView = findViewById<EditText>(R.id.searchBox)
    // Adds an emoji-stripping filter to the search box; filters already set on the view are kept.
    setSearchBox(searchBox)

    // 「検索」ボタンをセットしてクリックリスナーも設定
    val searchButton = findViewById<ImageView>(R.id.searchButton)
    // The search button listener gets both the box and this activity. The activity's non-private
    // entry points for it are checkSearchArea and getLocationByAddress.
    setSearchButtonOnClickListener(searchButton, searchBox)

    // 「配車」ボタンをセット
    callButton = findViewById(R.id.callButton)
    // The label must be set before setCallButtonOnClickListener, which reads it back to decide
    // which click listener to install.
    callButton.text = getString(R.string.btn_search)
    setCallButtonOnClickListener(callButton)

    // 地図を初期化
    val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
    // mapService is the map-ready callback, so map calls made before it fires act on a map that is
    // not yet ready.
    mapFragment.getMapAsync(mapService)

    // 今すぐ / までの時間
    setNowButton = findViewById(R.id.setNowButton)
    // The "now" button returns the order to immediate dispatch. The date button opens the
    // reservation picker.
    setNowButtonOnClickListener(setNowButton)
    setDatetimeButton = findViewById(R.id.setDatetimeButton)
    setDatetimeButton.text = getString(R.string.setting_date_btn)
    // The initial label is the generic date text. changeSelect replaces it with the formatted
    // reservation time once the order is a reservation.
    setDatetimeButtonOnClickListener(setDatetimeButton)

    // 配車できるクルマのポイントボタン
    carPointButton = findViewById(R.id.carPointButton)
    // This button only switches on empty-car markers. Whether it is shown is decided by
    // checkUseShowEmptyCars and onTouchEvent.
    setCarPointButtonOnClickListener(carPointButton)

    // 配車リストボタン
    val favListButton = findViewById<ImageView>(R.id.favListButton)
    // Opens favourites for the pickup point. The location request is started right after this.
    setFavListButtonOnClickListener(favListButton)

    // 現在位置の確認
    checkCurrentLocation()

  }

  /**
   * 退避データ復元
   */
  private fun restoreInstanceState(savedInstanceState: Bundle?)
  {
    // 退避データを復元する
    if (savedInstanceState != null
      && savedInstanceState.keySet().contains(BackUpData.KEY)) {
      // Saved state takes priority over the launching intent. On recreation, the order being
      // edited must not be reset to the values the caller first sent.
      val backUpData =
        savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
      selectPickupLocationArgs = backUpData.args

      // Returning here skips both the default initialisation and the copy from the intent.
      return
    }

    // 退避データが存在しない場合…
    // とりあえず引数を作成
    selectPickupLocationArgs = SelectPickupLocationArgs(0)
    // A fresh argument object with id 0 is filled with defaults from preferences and the stored
    // user profile before any caller values are applied.
    initOrderDispatchRequest(selectPickupLocationArgs!!.orderDispatchRequest)

    // Intent からのデータがある場合はコピーする
    if (intent != null
      && intent.hasExtra("SelectPickupLocationActivity.SendData")
      && intent.getSerializableExtra("SelectPickupLocationActivity.SendData") != null)
    {
      // The intent extra uses the same key as SelectPickupLocationArgs.KEY. Only reserveDate and
      // the two location points are taken from it; every other field keeps its default.
      val sendData =
        intent.getSerializableExtra("SelectPickupLocationActivity.SendData") as SelectPickupLocationArgs
      copyOrderingRequestValue(
        selectPickupLocationArgs!!.orderDispatchRequest,
        sendData.orderDispatchRequest
      )
    }
  }

  /**
   * selectPickupLocationArgs の初期化
   */
  private fun initOrderDispatchRequest(initTarget: OrderDispatchRequest)
  {
    // Overwrites every field of the order with a known starting value, so nothing left over from
    // an earlier order object leaks into a new one.
    LogUtils().d("initOrderDispatchRequest: ")
    val orderDispatch = initTarget.orderDispatch
    // The app key comes from the "MKtaxi" preferences, with an empty default when none is stored.
    // The same lookup is repeated in every request builder in this class.
    orderDispatch.appKey = getSharedPreferences("MKtaxi", MODE_PRIVATE).getString(Constans.PREFERENCES_CODE.APP_KEY.value, "" ).toString()
    // New orders start as immediate dispatch with no reservation date. changeSelect relies on that
    // pair, because reservation mode requires reserveDate to be non-null.
    orderDispatch.orderType = Constans.TAXI_MODE.MODE_NOW.value;
    orderDispatch.reserveDate = null
    orderDispatch.fareType = Constans.FARE_TYPE.NORMAL.value
    orderDispatch.estimateFare = null
    orderDispatch.routeId = null
    orderDispatch.currentLocationTaxiCompanyCode = null

    orderDispatch.departure.displayAddress = null
    orderDispatch.departure.address = null
    // Fresh Location objects are required because startCallButtonActivity writes lat and lon
    // directly into departure.locationPoint.location.
    orderDispatch.departure.locationPoint = Location()
    orderDispatch.departure.memo = null
    orderDispatch.departure.isLandmark = false
    orderDispatch.departure.landmarkId = null

    orderDispatch.destination.displayAddress = null
    orderDispatch.destination.address = null
    orderDispatch.destination.locationPoint = Location()
    orderDispatch.destination.memo = null
    orderDispatch.destination.isLandmark = false
    orderDispatch.destination.landmarkId = null

    // Passenger details come from the stored profile. passengerName, phoneNumber and
    // phoneCountryCode are dereferenced with !!, so a profile missing any of them throws here.
    val userData =  UserDataStore(this)
    val responseUser = userData.getUserDataFromPreference()
    orderDispatch.applierName = responseUser.passengerName
    orderDispatch.passenger.passengerName = responseUser.passengerName!!
    orderDispatch.passenger.kanjiName = responseUser.kanjiName
    orderDispatch.passenger.englishName = responseUser.englishName
    orderDispatch.passenger.tel1 = responseUser.phoneNumber!!
    orderDispatch.passenger.tel2 = null
    orderDispatch.passenger.phoneCountryCode = responseUser.phoneCountryCode!!
    // The email is copied only when the profile's emailStatus is true. Otherwise the field keeps
    // whatever the target object already held.
    if(responseUser.emailStatus) {
      orderDispatch.passenger.email = responseUser.email
    }
    orderDispatch.passenger.gender = responseUser.gender

    // Defaults are one passenger, payment in the car, toll roads allowed, no discount and one car.
    orderDispatch.passenger.numberPassenger = Constans.NUMBER_PASSENGER.ONE.value
    orderDispatch.passenger.numberLaggage = null

    orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
    orderDispatch.paymentFare = null
    orderDispatch.authAccountId = null

    orderDispatch.useTollRoad = Constans.USE_TOLL_ROAD.USE.value
    orderDispatch.useDiscount = Constans.USE_DISCOUNT.NOT_USE.value

    // companyCodes starts as an empty mutable list. directInputOrderInfoActivity and
    // getRouteStatusCallback later clear it and add exactly one code.
    orderDispatch.companyCodes = arrayListOf()
    orderDispatch.radioNos = null
    orderDispatch.carTypes = arrayListOf()
    orderDispatch.driverCode = null
    orderDispatch.driverAbilities = null
    orderDispatch.driverRating = null
    orderDispatch.numberCars = Constans.AIRPORT_UNIT_LIST.ONE.value
    orderDispatch.maxCars = null
    // The language code is read once here. Later API requests read it again through LangUtil, so a
    // language change mid-flow affects only those requests.
    orderDispatch.languageCode = LangUtil().GetLanguageCode()
    orderDispatch.airpotTransferOrders = null
    orderDispatch.agentInfo = null


  }

  /**
   * 指定値をコピー
   * @param copyTo OrderDispatchRequest
   * @param copyFrom OrderDispatchRequest
   */
  private fun copyOrderingRequestValue(copyTo: OrderDispatchRequest, copyFrom: OrderDispatchRequest)
  {
    // 一部をコピー
    copyTo.orderDispatch.reserveDate = copyFrom.orderDispatch.reserveDate
    // Only the point objects are assigned. Addresses, memos and landmark flags on either side stay
    // as initialised.
    copyTo.orderDispatch.departure.locationPoint = copyFrom.orderDispatch.departure.locationPoint
    copyTo.orderDispatch.destination.locationPoint = copyFrom.orderDispatch.destination.locationPoint
  }

  /**
   * 住所検索入力部分の制御
   * @param searchBox TextView
   */
  private fun setSearchBox(searchBox: TextView)
  {
    // Keeping the existing filters preserves any length limit declared on the view.
    val filters: Array<InputFilter> = searchBox.filters
    // The new filter returns removeEmoji's result, or the unchanged source when that call returns
    // null.
    searchBox.filters = filters + InputFilter { source, _, _, _, _, _ ->
      Utils.removeEmoji(source)?: source
    }
  }

  /**
   * 「検索」ボタンをセットしてクリックリスナーも設定
   * @param searchButton ImageView
   * @param searchBox TextView
   */
  private fun setSearchButtonOnClickListener(searchButton: ImageView, searchBox: TextView)
  {
    // The listener class gets this activity so that it can call back into getLocationByAddress.
    val onSearchButtonClickListener = SelectPickupSearchButtonClickListener(searchBox, this)
    searchButton.setOnSingleClickListener(listener =  onSearchButtonClickListener)
  }



  /**
   * 現在位置が台湾か確認する
   */
  fun checkSearchArea(onSuccessCallback: (String?) -> Unit){
    // Runs the callback at once with the code that Utils.getTaiwanCompanyCode gives for the device
    // position. nowLocation!! throws if no fix has arrived yet.
    LogUtils().d()
    onSuccessCallback(Utils.getTaiwanCompanyCode(this, nowLocation!!.lat, nowLocation!!.lon))

  }

    /**
     * The label is blanked first because setCallButtonTextAndListener returns early when the text
     * is unchanged. For example, with the label already equal to btn_search, the comparison would
     * match and no listener would ever be attached.
     */
    private fun setCallButtonOnClickListener(callButton: AppCompatTextView) {
        LogUtils().d()
        val tmpText = callButton.text.toString()
        callButton.text = ""
        setCallButtonTextAndListener(tmpText)
    }

    /**
     * Re-fetches the button by id and installs a new listener only when the label actually
     * changes. Frequent callers such as onTouchEvent therefore cost nothing when nothing changes.
     */
    private fun setCallButtonTextAndListener(text: String) {
        LogUtils().d()
        val callButton = findViewById<AppCompatTextView>(R.id.callButton)
        if (callButton.text.toString() == text) return
        callButton.text = text
        // The btn_search label gets an explicit 500 argument to setOnSingleClickListener. Any
        // other label uses the extension's default.
        if (callButton.text == this.getString(R.string.btn_search)) {
            callButton.setOnSingleClickListener(500){ startCallButtonActivity() }
        } else {
            callButton.setOnSingleClickListener{ startCallButtonActivity() }
        }
    }

    /**
     * Checks the map centre, not the device position, and always sends MODE_NOW as the order type
     * whatever the order currently is.
     */
    private fun checkSearchIsInBusinessArea(callback: (String?) -> Unit) {
        LogUtils().d()
        val sharedPref = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val position = this.mapService.target
        val latLng = CommonArgs.LatLngData().apply {
            this.lat = position.latitude
            this.lon = position.longitude
        }
        val data = IsInBusinessAreaRequest()
        data.isInBusinessArea.appKey = sharedPref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        // The fixed appCompanyCode below is sent unchanged in every request built in this class.
        data.isInBusinessArea.appCompanyCode = "000001"
        data.isInBusinessArea.location = latLng
        data.isInBusinessArea.orderType = Constans.TAXI_MODE.MODE_NOW.value
        data.isInBusinessArea.locationType = Constans.LOCATION_TYPE.OTHER.value
        data.isInBusinessArea.numbarCar = Constans.AIRPORT_UNIT_LIST.ONE.value

        LogUtils().d("CallHere>営業エリア判定>C>その他：乗車地>${latLng.lat},${latLng.lon}")
        // The null second argument to startProcess is passed as is. The result goes to
        // checkSearchIsInBusinessAreaCallback together with the caller's callback.
        IsInBusinessAreaManager(this, sharedPref, data, {result -> checkSearchIsInBusinessAreaCallback(result, callback)}).startProcess(
            Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA, null)
    }

    /**
     * The result is reduced to a single code or null. The caller cannot tell an HTTP failure, an
     * API failure and an empty company list apart; all three give null.
     */
    private fun checkSearchIsInBusinessAreaCallback(result: ConnectionHelper.Companion.Result<IsInBusinessAreaResult>, callback: (String?) -> Unit) {
        LogUtils().d()
        var data: String? = null
        if (result.status == ConnectionHelper.Companion.Result.Status.SUCCESS && result.data!!.success) {
            // This throws if the response has no company list; an empty list gives null. Only the
            // first company's code is used.
            data = result.data!!.response?.taxiCompanies!!.firstOrNull()?.taxiCompanyCode
        }
        // The callback runs for every status, so checkTaiwanCallNow always continues the
        // call-button chain.
        callback(data)
    }

    /**
     * 住所検索。
     * @param searchText 住所
     * @param taxiCompanyCode タクシー会社コード
     */
    fun getLocationByAddress(searchText: String, taxiCompanyCode: String?) {
        // taxiCompanyCode may be null and is passed through unchanged into the request.
        LogUtils().d()
        val sharedPref = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val data = GetLocationByAddressRequest()
        data.getLocationByAddress.appCompanyCode = "000001"
        data.getLocationByAddress.appKey = sharedPref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        data.getLocationByAddress.taxiCompanyCode = taxiCompanyCode
        data.getLocationByAddress.searchWord = searchText
        data.getLocationByAddress.languageCode = LangUtil().GetLanguageCode()

        // Dismisses the progress indicator on the UI thread before handling the result, so it
        // disappears whatever the status.
        GetLocationByAddressManager(this, sharedPref, data, { result -> runOnUiThread { Utils.dismissProgress()}; getLocationByAddressCallback(result) }).start()
    }

    private fun getLocationByAddressCallback(result: ConnectionHelper.Companion.Result<GetLocationByAddressResult>) {
        LogUtils().d("")
        // The current-location company code is read first because the error title and message
        // helpers take it as their sender.
        val orderDispatchCurrentLocationTaxiCompanyCode = selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode
        // Falls back to OTHER_ERROR when the response body is missing, so the error helpers always
        // get a code.
        val errorCode = result.data?.errorCode ?:Constans.ERROR_CODE.OTHER_ERROR.value
        when(result.status)
        {
            ConnectionHelper.Companion.Result.Status.SUCCESS ->
            {
                // On SUCCESS the body must be present; success!! throws otherwise.
                if(result.data?.success!!)
                {
                    if(result.data!!.response != null){
                        LogUtils().d("API成功:")
                        if(result.data!!.response!!.locationList.isNotEmpty())
                        {
                            // Exactly one hit moves the camera straight there; two or more open
                            // the selection screen. For example, a list of 3 entries starts
                            // SelectSearchResultLocationActivity, while a list of 1 recentres the
                            // map.
                            if(result.data!!.response!!.locationList.size == 1)
                            {
                                runOnUiThread{
                                    mapService.setCamera(result.data!!.response!!.locationList[0].location.toLatLng())
                                }
                            }
                            else
                            {
                                startSelectSearchResultLocationActivity(result.data!!.response!!.locationList)
                            }
                        }
                        else
                        {
                            // An empty list and a null response lead to the same "keyword not
                            // found" info dialog.
                            LogUtils().d("API成功:該当住所なし")
                            runOnUiThread{
                                Utils.showErrorDialog(this,
                                                    getString(R.string.common_dialog_title_info),
                                                    getString(R.string.common_dialog_message_searchkeywordnotfound),
                                                    getString(R.string.btn_close))
                            }
                        }
                    }else{
                        LogUtils().d("API成功:該当住所なし")
                        runOnUiThread{
                            Utils.showErrorDialog(
                                this,
                                getString(R.string.common_dialog_title_info),
                                getString(R.string.common_dialog_message_searchkeywordnotfound),
                                getString(R.string.btn_close)
                            )
                        }
                    }
                }
                else
                {
                    // A body with success false gets a title and message chosen by Utils from the
                    // company code and error code.
                    LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")
                    runOnUiThread {
                        Utils.showErrorDialog(this,
                            Utils.getErrorTitle(this@SelectPickupLocationActivity,orderDispatchCurrentLocationTaxiCompanyCode,errorCode),
                            Utils.getErrorMessage(this@SelectPickupLocationActivity,orderDispatchCurrentLocationTaxiCompanyCode,errorCode),
                            getString(R.string.btn_close))
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED ->{
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.showErrorDialog(this,
                        Utils.getErrorTitle(this@SelectPickupLocationActivity,orderDispatchCurrentLocationTaxiCompanyCode,errorCode),
                        Utils.getErrorMessage(this@SelectPickupLocationActivity,orderDispatchCurrentLocationTaxiCompanyCode,errorCode),
                        getString(R.string.btn_close))
                }
            }
            // The timeout message fills the generic timeout text into the search-specific
            // template.
            ConnectionHelper.Companion.Result.Status.TIMEOUT ->{
                LogUtils().d("タイムアウト:")
                runOnUiThread{
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_searchkeywordtimeout,getString(R.string.common_dialog_message_timeout)),
                        getString(R.string.btn_close))
                }
            }
            else -> {}
        }
    }

    /**
     * 住所検索結果選択画面の起動
     * @param locationList 住所検索結果
     */
    private fun startSelectSearchResultLocationActivity(locationList: List<GetLocationByAddressResult.LocationList>){
        LogUtils().d("")
        // 引数設定
        var args = SelectSearchResultLocationActivity.StartArgs()
        // The whole result list is passed on, and the screen comes back through
        // selectSearchResultLocationLauncher.
        args.locationList = locationList
        args.headerType = Constans.HEADER_TYPE.TAXI

        // 画面起動
        var intent = Intent(this, SelectSearchResultLocationActivity::class.java)
        intent.putExtra("SelectSearchResultLocationActivity.StartArgs", args)
        selectSearchResultLocationLauncher.launch(intent)
    }

    /**
     * 住所検索結果選択画面からの戻り
     * @param result 住所検索結果選択画面からの戻り値
     */
    private fun onSelectSearchResultLocationResult(result: ActivityResult?) {
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            result.data?.let {
                // A missing extra casts to null and ends handling. A result whose selectedLocation
                // is null throws at the location!! below.
                val args = it.getSerializableExtra("SelectSearchResultLocationActivity.ResultArgs") as SelectSearchResultLocationActivity.ResultArgs?
                // 選択した結果の場所情報を取得
                args ?: return
                this.mapService.setCamera(args.selectedLocation?.location!!.toLatLng())
            }
        }
    }

    /**
     * Works in two stages: the first tap below zoom 19 only zooms in and relabels; a tap at 19 or
     * closer commits the map centre as the departure and starts the server checks.
     */
    private fun startCallButtonActivity() {
        LogUtils().d()
        if (mapService.zoomLevel >= 19f) {
            val target = mapService.getTarget()
            // The map target is written into departure before any check runs.
            // getPickupAddressByLocation and checkPickupBusinessArea read the point from there.
            selectPickupLocationArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location.lat = target.latitude
            selectPickupLocationArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location.lon = target.longitude
            // Without a device fix, the departure is stored but the chain does not start and no
            // progress is shown.
            if (nowLocation != null) {
                Utils.showProgress(this, layoutInflater)
                // The chain runs checkSearchIsInBusinessArea, checkTaiwanCallNow,
                // checkCurrentLocationBusinessArea, then reverse geocoding and finally the pickup
                // area check. The progress shown here stays up until one of those steps dismisses
                // it.
                checkSearchIsInBusinessArea { data -> checkTaiwanCallNow(data) }
            }
        } else {
            // For example, at zoom 16 the camera goes to 19 and the label becomes btn_search_up;
            // the next tap, now at 19, takes the branch above.
            mapService.setZoomlevel(19f)
            val buttonText = getString(R.string.btn_search_up)
            setCallButtonTextAndListener(buttonText)
        }
    }

    private fun checkTaiwanCallNow(taxiCompanyCode: String?) {
        LogUtils().d()
        // Cleared on every call, so a code from an earlier tap cannot carry over to a non-Taiwan
        // centre.
        centerTaxiCompanyCode = null
        // 台湾のタクシー会社の場合は目的地をクリアし、予約注文であれば即時注文に切り替える
        if (Utils.isTaiwan(taxiCompanyCode)) {
            // For Utils.isTaiwan codes, any destination already chosen is dropped: both address
            // texts are emptied and the point becomes null.
            centerTaxiCompanyCode = taxiCompanyCode
            selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.destination?.address = ""
            selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.destination?.displayAddress = ""
            selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.destination?.locationPoint = null
            // A reservation is not carried forward here. The progress is dismissed, and only
            // confirming the dialog switches the order to immediate dispatch, repaints the buttons
            // and resumes the chain with a new progress indicator.
            if (selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.orderType == TAXI_MODE.MODE_RESERVATION.value) {
                runOnUiThread {
                    Utils.dismissProgress()
                    val title = getString(R.string.common_dialog_title_info)
                    val message = getString(R.string.common_dialog_message_taiwan_call_now)
                    Utils.showDialog(
                        this,
                        title,
                        message,
                        getString(R.string.btn_check),
                        { dialog, _ ->
                            dialog.dismiss()
                            selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.orderType = TAXI_MODE.MODE_NOW.value
                            selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.reserveDate = null
                            changeSelect(false)
                            Utils.showProgress(this, layoutInflater)
                            checkCurrentLocationBusinessArea()
                        }
                    )
                }
            } else {
                // An immediate order continues straight away, with the progress from
                // startCallButtonActivity still showing.
                checkCurrentLocationBusinessArea()
            }
        } else {
            checkCurrentLocationBusinessArea()
        }
    }

    private fun setNowButtonOnClickListener(setNowButton: AppCompatTextView) {
        setNowButton.setOnSingleClickListener() {
            // Switching to immediate dispatch also clears the reservation date, keeping
            // changeSelect's rule that only reservations carry a date.
            selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.orderType = TAXI_MODE.MODE_NOW.value
            selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.reserveDate = null
            changeSelect(false)
        }
    }

    private fun setDatetimeButtonOnClickListener(setDatetimeButton: AppCompatTextView) {
        setDatetimeButton.setOnSingleClickListener() {
            startSelectReservationDateTimeActivity()
        }
    }

    /**
     * A tap activates markers only at zoom 14 or closer. Further out it does nothing, and once
     * active it stays active.
     */
    private fun setCarPointButtonOnClickListener(setCarPointButton: ImageView) {
        setCarPointButton.setOnSingleClickListener() {
            if (!isActiveGetEmptyCars) {
                if (mapService.zoomLevel >= 14f) {
                    isActiveGetEmptyCars = true
                }
            }
        }
    }

    /**
     * Each pass re-invokes itself after a one-second sleep, or, when active at zoom 14 or closer,
     * asks for the empty cars, whose result handling comes back here. Polling thus continues while
     * isPossibleGetEmptyCars stays true. Once it is false, markers are cleared and, unless it is
     * true again a second later, no further pass is scheduled.
     */
    internal fun checkStartGetEmptyCars() {
        LogUtils().d("")
        // Recording that markers were wanted lets onResume restart the loop after another screen
        // has been shown.
        selectPickupLocationArgs!!.needsToShowEmptyCars = true
        // 空車表示の条件を1秒ごとに確認する
        CoroutineScope(Dispatchers.Default).launch {
            // Each pass runs in a new CoroutineScope that nothing holds or cancels. The loop ends
            // only through the flags checked here and in the API callbacks.
            if (isPossibleGetEmptyCars) {
                if (isActiveGetEmptyCars) {
                    runOnUiThread {
                        // The zoom is read inside runOnUiThread because it comes from the map. The
                        // request itself is launched back onto the Default dispatcher.
                        if (mapService.zoomLevel >= 14f) {
                            CoroutineScope(Dispatchers.Default).launch {
                                checkStartGetEmptyCarsRequest()
                            }
                        } else {
                            // Zoomed out below 14 while active: markers are cleared, and the check
                            // repeats a second later without calling the API.
                            mapService.deleteEmptyCarsMarkers()
                            CoroutineScope(Dispatchers.Default).launch {
                                Thread.sleep(1000)
                                checkStartGetEmptyCars()
                            }
                        }
                    }
                } else {
                    runOnUiThread {
                        mapService.deleteEmptyCarsMarkers()
                    }
                    // The inactive branch waits on the Default dispatcher thread, not on the UI
                    // thread, before checking again.
                    Thread.sleep(1000)
                    checkStartGetEmptyCars()
                }
            } else {
                runOnUiThread {
                    mapService.deleteEmptyCarsMarkers()
                }
                // After onPause this pass clears markers, waits a second and then asks
                // continueEmptyCarsPolling whether to go on.
                Thread.sleep(1000)
                if (continueEmptyCarsPolling()) {
                    checkStartGetEmptyCars()
                }
            }
        }
    }

    /**
     * Returns true when polling was re-enabled during the wait; otherwise it marks the loop
     * stopped under the lock. For example, onPause sets the flag to false, the next pass returns
     * false here and clears the running flag, and a later onResume can then start a fresh loop.
     */
    private fun continueEmptyCarsPolling(): Boolean {
        synchronized(emptyCarsPollingLock) {
            if (isPossibleGetEmptyCars) return true
            isEmptyCarsPollingRunning = false
            return false
        }
    }

    /**
     * The check-and-set happens under the lock, but the first pass runs outside it. If onResume
     * and checkUseShowEmptyCars both call this, the second call returns without starting anything.
     */
    private fun startEmptyCarsPolling() {
        synchronized(emptyCarsPollingLock) {
            if (isEmptyCarsPollingRunning) return
            isEmptyCarsPollingRunning = true
        }
        checkStartGetEmptyCars()
    }

    private fun startSelectReservationDateTimeActivity() {
        // The picker is seeded with id 1, a first-time flag and the bounds below.
        var arg = SelectReservationDatetimeAcrivity.DatetimeSelectArgs(1)
        arg.firstFlag = true
        val dispatch = selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch
        // 現在地のタクシー会社のマスタから予約可能時間を取得し、会社コードがなければ30分をセットする
        val companyCode = dispatch?.currentLocationTaxiCompanyCode
        // When a current company is known, its minimum advance time comes from the master data.
        // The !! throws if the master has no entry for that code. Without a company code, 30
        // minutes is used.
        if (companyCode != null) {
            val list = ActivityList.getMaster(this).response!!.taxiCompanies!!
            val company = list.firstOrNull { it.taxiCompanyCode == companyCode }!!
            arg.minimumIntervalMinutesToReservation = company.minimumIntervalMinutesToReservation
        } else {
            arg.minimumIntervalMinutesToReservation = 30
        }
        // min and max are passed to the picker unchanged as its selectable range.
        arg.min = 0
        arg.max = 365
        arg.typeName = "CallTaxi"
        arg.headerType = HEADER_TYPE.TAXI
        arg.headerTitle = getString(R.string.text_hope_datetime)
        arg.isJustAdvance = true
        // An existing reservation pre-fills the picker. An immediate order, or a reservation
        // without a date, opens it with the picker's own default.
        if (selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.orderType == TAXI_MODE.MODE_RESERVATION.value
            && selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.reserveDate != null){
            arg.orderTime = Utils.isoToOrderTime(selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.reserveDate!!)
        }
        val intent = Intent(this, SelectReservationDatetimeAcrivity::class.java)
        intent.putExtra("SelectReservationDatetimeActivity.SendData", arg)
        selectReservationDatetimeActivityLauncher.launch(intent)
    }

    // 予約日時選択設定画面のコールバック
    private fun onSelectReservationDatetimeResult(result: ActivityResult?) {

        if (result != null) {
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                if (data != null) {
                    var resultData = data.getSerializableExtra("SelectReservationDatetimeActivity.SendData")
                    if (resultData != null) {
                        val datetimeSelectResult: SelectReservationDatetimeAcrivity.DatetimeSelectArgs =
                            resultData as SelectReservationDatetimeAcrivity.DatetimeSelectArgs

                        // 受け取った日時を乗車位置選択画面に設定
                        selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.reserveDate = Utils.orderTimeToIso(datetimeSelectResult.orderTime)
                        // The date is stored before the type so that reservation mode never exists
                        // without a date. Because the type is now MODE_RESERVATION,
                        // changeSelect(true) below returns at once; the buttons are repainted by
                        // changeSelect(false) in onResume, which follows result delivery.
                        selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.orderType = Constans.TAXI_MODE.MODE_RESERVATION.value

                        // 予約の配車時の画面に切り替え
                        changeSelect(true)
                    }
                }
            }
        }
    }

    private fun setFavListButtonOnClickListener(favListButton: ImageView) {
        // Opens favourites through the launcher that treats the choice as a pickup point.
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
        // The explicit Serializable cast makes putExtra use its Serializable overload.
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
                    // A missing extra ends handling; otherwise the cast expects
                    // FavoritesTopActivity.ResultArgsForMap.
                    val serializableExtra = data.getSerializableExtra("FavoritesTopActivity.ResultArgsForMap") ?: return
                    val resultArgsForMap = serializableExtra as FavoritesTopActivity.ResultArgsForMap
                    // The camera moves to the favourite, so the call button later takes it as the
                    // departure. favoritePoint!! throws when the result has no point.
                    mapService.setCamera(resultArgsForMap.favoritePoint!!.location.toLatLng())
                    // The favourite's pickupLocation text is kept as the departure memo. Only the
                    // memo is written here, not the coordinates.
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
        // The current-location button is re-bound on every resume. Recentring resets the call
        // button label, because the zoom may no longer meet the two-stage rule.
        findViewById<ImageView>(R.id.currentPointButton).setOnSingleClickListener {
            //現在地ボタンのクリック時
            mapService.getDeviceLocation(this)
            setCallButtonTextAndListener(getString(R.string.btn_search))
        }

        //変数初期化
        isPossibleGetEmptyCars = true

        //日時選択表示設定
        changeSelect(false)
        // Polling restarts only when markers were wanted before the pause. isPossibleGetEmptyCars
        // was set to true above, so the loop's first pass sees it enabled.
        if (selectPickupLocationArgs!!.needsToShowEmptyCars) {
            startEmptyCarsPolling()
        }
    }

    /**
     * retflg true means the caller wants nothing repainted when the order is already a
     * reservation. retflg false always repaints from the current orderType.
     */
    private fun changeSelect(retflg: Boolean) {
        LogUtils().d("changeSelect: ")
        if (retflg && selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.orderType== Constans.TAXI_MODE.MODE_RESERVATION.value) {
            return
        }
        // In immediate mode the now button is disabled because it is already selected, and the
        // date button goes back to its generic label.
        if (selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.orderType == Constans.TAXI_MODE.MODE_NOW.value) {
            //直ぐに配車の画面設定
            setNowButton.setBackgroundResource(R.drawable.btn_lg_r_orange)
            setDatetimeButton.setBackgroundResource(R.drawable.lg_r_orange_btn_call)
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
            // In reservation mode the now button is enabled again so that the user can switch
            // back. reserveDate!! requires every reservation to carry a date.
            setNowButton.isEnabled = true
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
        // Asks for a fix and stops updates inside the callback, so in practice a single position
        // is taken per screen.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                LogUtils().d()
                super.onLocationResult(result)
                nowLocation = CommonArgs.LatLngData()
                nowLocation?.let { it.lat = result.lastLocation.latitude }
                nowLocation?.let { it.lon = result.lastLocation.longitude }
                LogUtils().d("onLocationResult: " + nowLocation?.lat +" : "+ nowLocation?.lon)
                // Only the first fix triggers the business-area check. Later fixes, if any arrive
                // before the stop, just refresh nowLocation.
                if (!started) {
                    // 画面遷移時に一度だけ呼び出すようにする
                    started = true
                    checkBusinessArea()
                }
                locationManager.stopCurrentLocation(locationCallback)
            }
        }
        locationManager.startCurrentLocation(locationCallback)
    }

  /**
   * 営業エリア判定開始
   */
  private fun checkBusinessArea()
  {
      // Runs once, from the first location callback, so nowLocation!! below is already set.
      LogUtils().d()
      val prefsProfile = getSharedPreferences("MKtaxi", MODE_PRIVATE)

      val request = IsInBusinessAreaRequest()
      request.isInBusinessArea.appCompanyCode = "000001"
      request.isInBusinessArea.appKey = prefsProfile.getString(Constans.PREFERENCES_CODE.APP_KEY.value,"").toString()
      request.isInBusinessArea.location = nowLocation!!
      // Unlike checkSearchIsInBusinessArea, this check sends the order's real type, which may be a
      // reservation restored from saved state.
      request.isInBusinessArea.orderType = this.selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.orderType // 配車方法
      request.isInBusinessArea.locationType = Constans.LOCATION_TYPE.OTHER.value
      request.isInBusinessArea.numbarCar = Constans.AIRPORT_UNIT_LIST.ONE.value

      // The progress indicator is shown and dismissed only while the activity is not finishing.
      if (!isFinishing)
      {
          Utils.showProgress(this, layoutInflater)
      }

      LogUtils().d("CallHere>" + "初期表示" + ">" + "営業エリア判定" + ">" + "その他：端末位置>"
              + request.isInBusinessArea.location.lat + "," + request.isInBusinessArea.location.lon)

      // HTTP failures and API failures are only logged. In that case no company code is set, and
      // empty-car display is never considered.
      val isInBusinessAreaManager = IsInBusinessAreaManager(this, prefsProfile, request, { it ->
          if (!isFinishing) {
              Utils.dismissProgress()
          }
          when (it.status) {
              ConnectionHelper.Companion.Result.Status.SUCCESS ->
              {
                  if (it.data!!.success)
                  {
                      LogUtils().d("API成功:")
                      // Only the first returned company is used. An empty list leaves the code
                      // null, and a null response or list fails at !!.
                      this.selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode = it.data!!.response?.taxiCompanies!!.firstOrNull()?.taxiCompanyCode
                      // Runs only after the company code is set, because checkUseShowEmptyCars
                      // returns at once when it is null.
                      this.checkUseShowEmptyCars()
                  }
                  else
                  {
                      LogUtils().d("API失敗: 何もしない")
                  }

              }
              else ->
              {
                  LogUtils().d("HTTP失敗: 何もしない")
              }
          }
      })
      isInBusinessAreaManager.startProcess(Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA)
  }

    /** 空車動態表示利用判定開始  */
    private fun checkUseShowEmptyCars() {
        LogUtils().d()
        // No company at the device position means no empty-car feature and no change to the
        // car-point button.
        val currentTaxiCompanyCode = selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode ?: return
        val master = ActivityList.getMaster(this)
        // The master lookup throws if the master response or its company list is null. A company
        // absent from the list falls through to the hidden-button branch.
        val taxiCompanies = master.response!!.taxiCompanies!!
        val company = taxiCompanies.find { it.taxiCompanyCode == currentTaxiCompanyCode }
        val service = company?.services?.find { it.serviceId == Constans.SERVICE_ID.USE_SHOW_EMPTYCAR.value }

        // Three outcomes: service enabled with automatic display, service enabled with manual
        // display, or the feature off. For example, enabled with showEmptyVehicleOnMap false
        // selects the long interval and shows the button, leaving markers off until it is tapped.
        if (company != null && service != null) {
            val enabled = service.enabled
            if (enabled) {
                LogUtils().d("空車動態表示利用可能：周辺空車車両表示利用可能.enabled = " + enabled)
                //  空車動態データ取得起動
                this.startEmptyCarsPolling()

                // Automatic display hides the button and activates fetching at once. The loop just
                // started checks the flag every second, so setting it after the start only delays
                // the first request by a pass.
                if (company.showEmptyVehicleOnMap) {
                    LogUtils().d("空車動態自動表示：showEmptyVehicleOnMap = " + company.showEmptyVehicleOnMap)
                    this.getEmptyCarsInterval = Constans.GET_EMPTY_CARS_INTERVAL_SEC
                    runOnUiThread {
                        this.carPointButton.visibility = View.GONE
                    }
                    isActiveGetEmptyCars = true
                } else {
                    LogUtils().d("空車動態ボタン押下で表示：showEmptyVehicleOnMap = " + company.showEmptyVehicleOnMap)
                    // The long interval doubles as a marker for manual mode; onTouchEvent shows or
                    // hides the button only when it sees this value.
                    this.getEmptyCarsInterval = Constans.GET_EMPTY_CARS_LONG_INTERVAL_SEC
                    runOnUiThread {
                        this.carPointButton.visibility = View.VISIBLE
                    }
                }
            } else {
                LogUtils().d("空車動態表示利用不可：周辺空車車両表示利用可能.enabled = " + enabled)
                runOnUiThread {
                    this.carPointButton.visibility = View.GONE
                }
            }
        } else {
            LogUtils().d("空車動態表示利用不可：周辺空車車両表示利用可能 = " + service)
            runOnUiThread {
                this.carPointButton.visibility = View.GONE
            }
        }
    }

    /** 空車動態データ取得  */
    fun getEmptyCarsRequest() {
        LogUtils().d()
        val currentTaxiCompanyCode = selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        // Without a company the loop ends here: the running flag is cleared and no further pass is
        // scheduled, so a later startEmptyCarsPolling can begin again.
        if (currentTaxiCompanyCode == null) {
            synchronized(emptyCarsPollingLock) { isEmptyCarsPollingRunning = false }
            return
        }

        val companies:ArrayList<String> = arrayListOf(this.selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode!!)
        val prefs = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        val request = GetEmptyCarsReqRequest()
        request.getEmptyCarsRequest.appCompanyCode = "000001"
        request.getEmptyCarsRequest.appKey = prefs.getString(Constans.PREFERENCES_CODE.APP_KEY.value,"").toString()
        // The search centres on the device fix taken at start-up, not on the map centre.
        request.getEmptyCarsRequest.currentPoint.location = nowLocation!!
        // radius and maxCars are sent unchanged.
        request.getEmptyCarsRequest.radius = 500
        request.getEmptyCarsRequest.maxCars = 0
        request.getEmptyCarsRequest.companyCodes = companies

        // First half of a two-step exchange: this request returns a searching id, and
        // getEmptyCarsResult polls with that id.
        val manager = GetEmptyCarsRequestManager(this, prefs, request, {
            getEmptyCarsRequestCallback(it)
        })
        manager.startProcess(Constans.PROCESS_NAME.GET_EMPTY_CARS_REQUEST)
    }

    /** コールバック  */
    private fun getEmptyCarsRequestCallback(result: ConnectionHelper2.Companion.Result<GetEmptyCarsReqResult>) {
        LogUtils().d()
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                // After a successful request, the code waits a second before asking for the
                // result, on whatever thread delivered this callback.
                if (result.data!!.success) {
                    LogUtils().d("API成功:")
                    Thread.sleep(1000)
                    getEmptyCarsResult(result.data!!.response!!.searchingRequestsID)
                } else {
                    LogUtils().d("API失敗:")
                    // On failure it waits one interval, then either sends a fresh request or, if
                    // polling was disabled meanwhile, hands control back to checkStartGetEmptyCars
                    // to clear markers and wind down.
                    Thread.sleep(getEmptyCarsInterval)
                    if (isPossibleGetEmptyCars) {
                        getEmptyCarsRequest()
                    } else {
                        checkStartGetEmptyCars()
                    }
                }
            }
            else -> {
                LogUtils().d("HTTP失敗:")
                Thread.sleep(getEmptyCarsInterval)
                if (isPossibleGetEmptyCars) {
                    getEmptyCarsRequest()
                } else {
                    checkStartGetEmptyCars()
                }
            }
        }
    }

    private fun getEmptyCarsResult(searchingRequestsID: Int) {

        LogUtils().d()

        // 空車情報問い合わせリクエスト
        val sharedPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        val request = GetEmptyCarsRsltRequest()
        request.getEmptyCarsResult.appCompanyCode = "000001"
        request.getEmptyCarsResult.appKey =
            sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        // The same id is reused on every retry until the server reports RESULT_RECEIVED.
        request.getEmptyCarsResult.searchingRequestsID = searchingRequestsID

        GetEmptyCarsResultManager(this, sharedPreferences, request, {
            // The id travels with the callback so that a pending status can poll again for the
            // same search.
            getEmptyCarsResultCallback(it, searchingRequestsID)
        }).startProcess(Constans.PROCESS_NAME.GET_EMPTY_CARS_RESULT)
    }

    // 空車情報問い合わせコールバック
    private fun getEmptyCarsResultCallback(
        result: ConnectionHelper2.Companion.Result<GetEmptyCarsRsltResult>,
        methodBeforeSearchingRequestsID: Int
    ) {

        LogUtils().d()

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {

                    LogUtils().d("API成功:")

                    // Any status other than RESULT_RECEIVED means the search is still pending and
                    // is polled again below.
                    if (result.data.response.requestStatus == Constans.GET_EMPTY_CARS_RESULT_STATUS.RESULT_RECEIVED.value) {

                        // 空車データ取得
                        val currentCars = result.data.response.cars

                        // マーカー表示
                        runOnUiThread {
                            if (mapService.zoomLevel >= 14.0f) {
                                // Markers are placed only at zoom 14 or closer. currentCars!!
                                // throws if a received result carries no car list.
                                mapService.setEmptyCarsMarkers(currentCars!!,this)
                            }
                        }

                        // マーカー移動
                        for (moveCount in 1..20) {
                            // Each of the 20 steps moves the markers by step number, with a 50 ms
                            // pause after each, so the animation lasts about one second. Zooming
                            // out below 14 meanwhile deletes the markers instead.
                            runOnUiThread {
                                if (mapService.zoomLevel >= 14.0f) {
                                    if (mapService.emptyCarsMarkerList.isNotEmpty()) {

                                        // 現在のMapに表示しているタクシー
                                        // マーカー移動
                                        mapService.moveEmptyCarsMarkers(currentCars!!, moveCount)
                                    }
                                }else{
                                    //マーカーだけ削除
                                    mapService.deleteEmptyCarsMarkers()
                                }
                            }
                            Thread.sleep(50)
                        }

                        // ステータスコード更新
                        mapService.setDisplayedEmptyCars(currentCars!!)

                        // 次回の空車情報更新APIの呼び出しタイミング待機
                        Thread.sleep(getEmptyCarsInterval - 1000)

                        // Before this, the cars are handed to setDisplayedEmptyCars and the thread
                        // waits one interval less the second spent animating. With an interval of,
                        // say, 5000, that is 1000 animating plus 4000 waiting. The next pass then
                        // goes through checkStartGetEmptyCars, which rechecks the flags and the
                        // zoom.
                        runOnUiThread {
                            checkStartGetEmptyCars()
                        }
                    } else {
                        if (isPossibleGetEmptyCars) {
                            // 1秒間待ってから再実行
                            Thread.sleep(1000)
                            // Still pending: the same search id is polled again after the
                            // one-second wait above.
                            getEmptyCarsResult(methodBeforeSearchingRequestsID)
                        } else {
                            checkStartGetEmptyCars()
                        }
                    }
                } else {

                    // 待ってから再実行
                    LogUtils().d("API失敗:")
                    // A failed result discards the search id. After the interval less a second, a
                    // new request gets a new id.
                    if (isPossibleGetEmptyCars) {
                        Thread.sleep(getEmptyCarsInterval - 1000)
                        getEmptyCarsRequest()
                    } else {
                        checkStartGetEmptyCars()
                    }
                }
            }
            else -> {
                // 待ってから再実行
                LogUtils().d("HTTP失敗:")
                if (isPossibleGetEmptyCars) {
                    Thread.sleep(getEmptyCarsInterval - 1000)
                    getEmptyCarsRequest()
                } else {
                    checkStartGetEmptyCars()
                }
            }
        }
    }

    // 現在地が営業エリアかを判断し、コールバック後、タクシー会社コードを設定する
    private fun checkCurrentLocationBusinessArea() {

        // Device position and the current order type are sent. The result decides the company used
        // for reverse geocoding the pickup point.
        LogUtils().d()

        // SharedPreferences取得
        val sharedPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        // 営業エリア判定リクエスト作成
        val request =
            IsInBusinessAreaRequest()
        // Same fields as the other business-area requests: fixed app company code, the stored app
        // key, location type OTHER and one car.
        request.isInBusinessArea().appKey =
            sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        request.isInBusinessArea().appCompanyCode = "000001"
        request.isInBusinessArea().location = nowLocation!!
        request.isInBusinessArea().orderType = selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.orderType
        request.isInBusinessArea().locationType = Constans.LOCATION_TYPE.OTHER.value
        request.isInBusinessArea().numbarCar = Constans.AIRPORT_UNIT_LIST.ONE.value
        LogUtils().d("CallHere>営業エリア判定>A>その他：端末位置>" + nowLocation!!.lat + "," + nowLocation!!.lon)

        // 営業エリア判定マネージャー処理
        IsInBusinessAreaManager(this, sharedPreferences, request, {
            // The callback runs the next step of the call-button chain or ends it with an error
            // dialog.
            checkCurrentLocationBusinessAreaCallback(it)
        }).startProcess(Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA, null)

    }

    // 現在地が営業エリアかを判定(コールバック)
    private fun checkCurrentLocationBusinessAreaCallback(result: ConnectionHelper.Companion.Result<IsInBusinessAreaResult>) {

        // The company code is captured before the success branch overwrites it, so error texts
        // name the company as it was before this response.
        LogUtils().d()

        // 現在地のタクシー会社コード
        val firstTaxiCompanyCode = selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode

        // エラーコード（取得できない場合はその他エラー）
        val errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // 結果分岐
        when (result.status) {

            // Success stores the first returned company as the current-location company and goes
            // on to reverse geocoding with the progress still shown.
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {

                // 営業エリア判定結果の取得
                if (result.data!!.success) {

                    // 現在地営業エリア内

                    LogUtils().d("営業エリア内: ")
                            // Order依頼の準備 先頭のタクシー会社コードを入れ込む
                            selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode =
                                result.data.response?.taxiCompanies!!.firstOrNull()?.taxiCompanyCode

                        // The first entry of taxiCompanies becomes the pickup company code; an
                        // empty list leaves it null.
                        getPickupAddressByLocation()

                }

                else {

                    // 現在地営業エリア外

                    // エラーコード
                    val resultErrorCode = result.data.errorCode
                    // Falling outside the service area is not fatal for the device position. The
                    // pickup point is checked on its own later, so these codes continue the chain.
                    when {

                        // NOT_DATA and OUT_OF_ORDERABLE_AREA both continue; the current-location
                        // company code keeps its earlier value.
                        resultErrorCode == Constans.ERROR_CODE.NOT_DATA.value || resultErrorCode == Constans.ERROR_CODE.OUT_OF_ORDERABLE_AREA.value -> {

                            // エラーコード：営業エリア外
                            LogUtils().d("営業エリア外: ${result.data.errorCode}")

                            getPickupAddressByLocation()
                        }


                        // エラーコード：配車禁止表示
                        resultErrorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value -> {

                            // A dispatch prohibition shows the title and message sent by the
                            // server. Both are dereferenced with !!, so that response must carry
                            // them.
                            LogUtils().d("API失敗: errorCode = ${result.data.errorCode}")
                            runOnUiThread {

                                // プログレス非表示
                                Utils.dismissProgress()
                                // エラーダイアログ表示
                                Utils.showErrorDialog(
                                    this,
                                    result.data.response!!.displayErrorTitle!!,
                                    result.data.response!!.displayErrorMessage!!,
                                    getString(R.string.btn_close)
                                )
                            }
                        }

                        // エラーコード：その他
                        else -> {

                            // Any other error code ends the chain with texts chosen by Utils from
                            // the earlier company code.
                            LogUtils().d("API失敗: errorCode = ${result.data.errorCode}")
                            runOnUiThread {

                                // プログレス非表示
                                Utils.dismissProgress()

                                // エラーダイアログ表示
                                Utils.showErrorDialog(
                                    this,
                                    Utils.getErrorTitle(this, firstTaxiCompanyCode, errorCode),
                                    Utils.getErrorMessage(this, firstTaxiCompanyCode, errorCode),
                                    getString(R.string.btn_close)
                                )
                            }
                        }
                    }
                }
            }
            // Every ending branch dismisses the progress started in startCallButtonActivity before
            // showing its dialog.
            ConnectionHelper.Companion.Result.Status.FAILED -> {

                LogUtils().d("HTTP失敗:")
                runOnUiThread {

                    // プログレス非表示
                    Utils.dismissProgress()

                    // エラーダイアログ表示
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, firstTaxiCompanyCode, errorCode),
                        Utils.getErrorMessage(this, firstTaxiCompanyCode, errorCode),
                        getString(R.string.btn_close)
                    )
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {

                LogUtils().d("タイムアウト:")
                runOnUiThread {

                    // プログレス非表示
                    Utils.dismissProgress()

                    // エラーダイアログ表示
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(
                            R.string.btn_close
                        )
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * Reverse-geocodes the departure point written by startCallButtonActivity, then hands off to
     * the pickup business-area check on success.
     */
    private fun getPickupAddressByLocation() {
        LogUtils().d()
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // Falls back to the company code of the current location when no center company is set
        val currentLocationTaxiCompanyCode =
            if (centerTaxiCompanyCode.isNullOrEmpty())
                selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
            else
                centerTaxiCompanyCode

        val request = GetAddressByLocationRequest().apply {
            getAddressByLocation.appCompanyCode = "000001"
            getAddressByLocation.appKey = sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value,"").toString()
            getAddressByLocation.taxiCompanyCode = currentLocationTaxiCompanyCode
            // The departure location must be present; the !! on orderDispatchRequest throws when
            // the arguments are null.
            getAddressByLocation.location = selectPickupLocationArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location
            getAddressByLocation.languageCode = LangUtil().GetLanguageCode()
        }

        LogUtils().d("CallHere>住所検索>乗車地>Company:${currentLocationTaxiCompanyCode ?: ""}>${request.getAddressByLocation.location.lat},${request.getAddressByLocation.location.lon}")

        // The manager is given the request and a callback that forwards the result unchanged.
        val apiManager = GetAddressByLocationManager(this, sharedPreferences, request) {
            getPickupAddressByLocationCallBack(it)
        }
        apiManager.startProcess(Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION)
    }
    private fun getPickupAddressByLocationCallBack(result: ConnectionHelper.Companion.Result<GetAddressByLocationResult>) {
        LogUtils().d()

        // Read before any change so that error dialogs use the current-location company.
        val taxiCompanyCode = selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    // A null and an empty address are both treated as "no address found".
                    if (result.data!!.response?.address != null && result.data!!.response?.address != "") {
                        selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.departure!!.address = result.data!!.response!!.address
                        selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.departure!!.displayAddress = result.data!!.response!!.address
                        // Both address fields get the geocoded text. isLandmark is cleared because
                        // the point comes from the map, not a landmark.
                        selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.departure!!.isLandmark = false

                        // Continues to the final check with the progress still showing.
                        checkPickupBusinessArea()
                    } else {
                        LogUtils().d("API成功: 該当住所なし")
                        runOnUiThread {
                            Utils.dismissProgress()
                            Utils.showErrorDialog(
                                this,
                                getString(R.string.common_dialog_title_info),
                                getString(R.string.common_dialog_message_reversegeocodeselectedlocationerror, getString(R.string.ride_pickup)),
                                getString(R.string.btn_close))
                        }
                    }
                } else {
                    LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, taxiCompanyCode, errorCode),
                            Utils.getErrorMessage(this, taxiCompanyCode, errorCode),
                            getString(R.string.btn_close)
                        )
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, taxiCompanyCode, errorCode),
                        Utils.getErrorMessage(this,taxiCompanyCode, errorCode),
                        getString(R.string.btn_close)
                    )
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_reversegeocodeselectedlocationtimeout, getString(R.string.ride_pickup), getString(R.string.common_dialog_message_timeout)),
                        getString(R.string.btn_close))
                }
            }
            else -> {}
        }
    }

    /**
     * Final check of the chain: asks about the pickup point itself with location type PICKUP,
     * sending the reservation time and the current-location company.
     */
    private fun checkPickupBusinessArea() {
        LogUtils().d()
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val request = IsInBusinessAreaRequest().apply {
            isInBusinessArea().appKey = sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value,"").toString()
            isInBusinessArea().appCompanyCode = "000001"
            // reserveDate is null for immediate orders, so the server gets no reservation time for
            // them.
            isInBusinessArea().reserveDatetime = selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.reserveDate
            isInBusinessArea().location = selectPickupLocationArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location
            isInBusinessArea().orderType = selectPickupLocationArgs?.orderDispatchRequest!!.orderDispatch.orderType
            isInBusinessArea().locationType = Constans.LOCATION_TYPE.PICKUP.value
            isInBusinessArea().numbarCar = Constans.AIRPORT_UNIT_LIST.ONE.value
            isInBusinessArea().currentLocationTaxiCompanyCode = selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        }

        LogUtils().d("CallHere>営業エリア判定>B>乗車地>CurrCompany:${request.isInBusinessArea().currentLocationTaxiCompanyCode}>${request.isInBusinessArea().location.lat},${request.isInBusinessArea().location.lon}")

        // The manager forwards the result unchanged to checkPickupBusinessAreaCallBack.
        val businessAreaManager = IsInBusinessAreaManager(this, getSharedPreferences("MKtaxi", Context.MODE_PRIVATE), request) {
            checkPickupBusinessAreaCallBack(it)
        }
        businessAreaManager.startProcess(Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA)
    }

    //乗車地営業エリアチェックの結果
    private fun checkPickupBusinessAreaCallBack(result: ConnectionHelper.Companion.Result<IsInBusinessAreaResult>) {

        // The company code is captured first because error dialogs use it as the sender.
        LogUtils().d()
        val localTaxiCompanyCode: String? = selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode
        val errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        // FAILED and TIMEOUT end the chain with a dialog. On SUCCESS the branches below run in
        // order and each returns after choosing where to go next.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this@SelectPickupLocationActivity,
                        Utils.getErrorTitle(this@SelectPickupLocationActivity, localTaxiCompanyCode, errorCode),
                        Utils.getErrorMessage(this@SelectPickupLocationActivity, localTaxiCompanyCode, errorCode),
                        getString(R.string.btn_close)
                    )
                }
                return
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this@SelectPickupLocationActivity,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close)
                    )
                }
                return
            }
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                when (result.data!!.success) {
                    true -> {
                        LogUtils().d("API成功：" )


                        // First rule: if the first returned company takes phone orders only, the
                        // flow ends with the phone dialog for that company.
                        if ( !result.data?.response?.taxiCompanies.isNullOrEmpty() &&
                            result.data?.response?.taxiCompanies?.first()?.telOrderOnly != null &&
                            result.data?.response?.taxiCompanies?.first()?.telOrderOnly!!) {
                            //電話注文のみの会社
                            runOnUiThread {
                                Utils.dismissProgress()

                                showUseTellDialog(result.data!!.response?.taxiCompanies?.first()?.taxiCompanyCode!!)
                            }

                            return
                        }

                        //会社はFirstに
                        val pickupBusinessAreaCompanyCode: String? = if (result.data?.response?.taxiCompanies.isNullOrEmpty()) {
                            ""
                        } else {
                            //複数会社あってもFirstに
                            result.data!!.response!!.taxiCompanies!!.first().taxiCompanyCode
                        }
                        // Second rule: an empty list gives "", which goes through Utils.isTaiwan
                        // as is. An accepted code marks the pickup in-area, stores the code and
                        // goes straight to order entry with no destination step.
                        if (Utils.isTaiwan(pickupBusinessAreaCompanyCode)) {

                            selectPickupLocationArgs?.pickupLocationIsOutBusinessArea = false
                            selectPickupLocationArgs!!.pickupLocationCompanyCode = pickupBusinessAreaCompanyCode

                            runOnUiThread {
                                Utils.dismissProgress()
                                directInputOrderInfoActivity()
                            }

                            return
                        }
                        // Third rule: requireDestination set means the pickup is treated as out of
                        // area. The company code is cleared, and the out-of-area chooser, which
                        // has no direct-input item, is shown. requireDestination!! throws when the
                        // flag is missing.
                        if (result.data!!.response?.requireDestination!!) {
                            selectPickupLocationArgs?.pickupLocationIsOutBusinessArea = true
                            selectPickupLocationArgs!!.pickupLocationCompanyCode = null
                            runOnUiThread {
                                Utils.dismissProgress()
                                showHowToSelectDestinationOutofareaDialog()
                            }

                            return
                        }
                        selectPickupLocationArgs?.pickupLocationIsOutBusinessArea = false
                        // Otherwise the first company becomes the pickup company. first() throws
                        // NoSuchElementException when the list is empty. For example, a response
                        // with one company that is not phone-only and requireDestination false
                        // stores that code and opens the normal chooser.
                        selectPickupLocationArgs!!.pickupLocationCompanyCode = result.data!!.response!!.taxiCompanies!!.first().taxiCompanyCode


                        runOnUiThread {
                            Utils.dismissProgress()
                            showHowToSelectDestinationDialog()
                        }
                    }
                    false -> {
                        LogUtils().d("API失敗: " + "errorCode = " + result.data!!.errorCode)

                        runOnUiThread {
                            Utils.dismissProgress()

                            // A dispatch prohibition again uses the server's own title and
                            // message; any other code uses the Utils texts.
                            if(result.data?.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value){
                                Utils.showErrorDialog(
                                    this@SelectPickupLocationActivity,
                                    result.data!!.response!!.displayErrorTitle!!,
                                    result.data!!.response!!.displayErrorMessage!!,
                                    getString(R.string.btn_close)
                                )
                            }else{
                                Utils.showErrorDialog(
                                    this@SelectPickupLocationActivity,
                                    Utils.getErrorTitle(this@SelectPickupLocationActivity, localTaxiCompanyCode, errorCode),
                                    Utils.getErrorMessage(this@SelectPickupLocationActivity, localTaxiCompanyCode, errorCode),
                                    getString(R.string.btn_close)
                                )
                            }
                        }
                        return
                    }
                }
            }
            else -> {}
        }
    }

    //電話専用
    private fun showUseTellDialog(taxiCompanyCode: String) {

        LogUtils().d()

        // Built non-cancelable, so the user must choose call or close.
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@SelectPickupLocationActivity)
        builder.setTitle(getString(R.string.taxi_dialig_title_usetell))
        builder.setMessage(getString(R.string.taxi_dialog_message_usetell))
        builder.setCancelable(false)

        builder.setPositiveButton(
            R.string.btn_tell
        ) { _, _ ->
            val uri = ActivityList.getMaster(this).response!!.taxiCompanies!!.find {
                it.taxiCompanyCode == taxiCompanyCode
            }?.callcenterPhoneNumber
            uri?.let {
                // ACTION_CALL dials immediately rather than opening the dialer, and it needs the
                // CALL_PHONE permission. Without it, the dialer is opened instead.
                callOrDial(it)
            }
        }

        // Close only dismisses the dialog; the progress was already dismissed by the caller.
        builder.setNegativeButton(
            R.string.btn_close
        ) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }

        builder.show()

    }

    /**
     * Every touch on the window first goes to the views through super, and then also runs
     * onTouchEvent. The value returned is onTouchEvent's, not super's.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        LogUtils().d("dispatchTouchEvent: " + ev)
        super.dispatchTouchEvent(ev)
        return onTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        LogUtils().d("onTouchEvent: " + event)
        // The first touch after creation or a pause starts the centre-marker tracking. onPause
        // sets the flag to false through setMoveCenterMarker, so the next touch starts it again.
        if(!mapService.moveCenterMarker){
            mapService.moveCenterMarker = true
            mapService.moveCenterMarker(this)
        }


        // The call button label follows the zoom on every touch, which keeps the two-stage rule of
        // startCallButtonActivity in step with what the user sees.
        if(mapService.getZoomLevel() >= 19F){
            setCallButtonTextAndListener(getString(R.string.btn_search_up))
        }else{
            setCallButtonTextAndListener(getString(R.string.btn_search))
        }

        // Only in manual mode, marked by the long interval, does the car-point button appear at
        // zoom 14 or closer and hide further out.
        if (getEmptyCarsInterval == Constans.GET_EMPTY_CARS_LONG_INTERVAL_SEC) {
            when {
                mapService.getZoomLevel() >= 14F -> carPointButton.visibility = View.VISIBLE

                else -> carPointButton.visibility = View.GONE
            }
        }
        //空車マーカ削除
         if (mapService.getZoomLevel() < 14F) {
         // Markers are removed as soon as a touch happens below zoom 14, without waiting for the
         // polling pass.
         mapService.deleteEmptyCarsMarkers()
         }
        // event!! throws on a null event. The zoom check runs only when a gesture ends.
        if (event!!.action == MotionEvent.ACTION_UP) {
            mapService.checkZoomLevel()
        }
        return super.onTouchEvent(event)
    }


    private fun showHowToSelectDestinationOutofareaDialog() {

        LogUtils().d()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.title_show_to_select_dialog))
        builder.setPositiveButton(getString(R.string.cancel_kana), { dialogInterface: DialogInterface, i: Int ->
            dialogInterface.cancel()
        })

        // The tapped index is used to look up SELECT_OUTOFAREA_DIALOG_MODE.values(), so the string
        // array must list its items in the enum's order; an index past the enum's size throws.
        val currentItemName = resources.getStringArray(R.array.outofarea_dialog_item)
        builder.setItems(currentItemName, DialogInterface.OnClickListener { dialog, which ->

            when (Constans.SELECT_OUTOFAREA_DIALOG_MODE.values()[which]) {
                // This chooser has no direct-input item. That path needs
                // pickupLocationCompanyCode, which checkPickupBusinessAreaCallBack has just set to
                // null.
                Constans.SELECT_OUTOFAREA_DIALOG_MODE.MODE_FAVORITE_MAP -> {
                       startFavoritesInputOrderInfoActivity()
                }
                Constans.SELECT_OUTOFAREA_DIALOG_MODE.MODE_MAP -> {
                    startSelectDestinationLocationActivity()
                }
                else -> {}
            }
        })

        builder.show()
    }


    private fun showHowToSelectDestinationDialog() {

        LogUtils().d("showToSelectDialog: ")

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.title_show_to_select_dialog))
        builder.setPositiveButton(
            getString(R.string.cancel_kana),
            { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.cancel()
            })
        // Indices are fixed: 0 is direct input, 1 is the map and 2 is favourites. The dialog_item
        // array must keep that order.
        val currentItemName = resources.getStringArray(R.array.dialog_item)
        builder.setItems(currentItemName, DialogInterface.OnClickListener { dialog, which ->
            //直接入力
            if (which == 0) {
                // Direct input relies on pickupLocationCompanyCode, which is set just before this
                // dialog is shown.
                directInputOrderInfoActivity()
                //マップ
            } else if (which == 1) {
                startSelectDestinationLocationActivity()
                //お気に入り
            } else if (which == 2) {
                startFavoritesInputOrderInfoActivity()
            }
        })

        builder.show()

    }

    /**
     * The companion can call the activity's private methods because it is declared inside the
     * class.
     */
    companion object {
        /**
         *  選択対象のモードを選択します
         * @param activity SelectPickupLocationActivity
         * @param di DialogInterface
         */
        private fun onDialogModeSelected(
            activity: SelectPickupLocationActivity,
            di: DialogInterface,
            position: Int
        ) {
            // The position is used to look up SELECT_DIALOG_MODE.values(), so the item order must
            // match the enum, and a position past its size throws.
            when (Constans.SELECT_DIALOG_MODE.values()[position]) {
                // 地図で選択
                Constans.SELECT_DIALOG_MODE.MODE_MAP -> {
                    activity.startSelectDestinationLocationActivity()
                }
                // 自由入力
                Constans.SELECT_DIALOG_MODE.MODE_FREE_TEXT -> {
                    // Opens the free-text dialog with an empty initial text.
                    activity.showDirectDestinationDialog()
                }
                // お気に入りから選択
                Constans.SELECT_DIALOG_MODE.MODE_FAVORITE_MAP -> {
                    activity.startFavoritesInputOrderInfoActivity()
                }
                else -> {
                    // Do nothing
                }
            }
            return
        }
    }

    /**
     *  自由入力ダイアログを表示します
     * @param inputdata 住所データ
     */
    private fun showDirectDestinationDialog(inputdata: String = "") {
        // Asks for the destination as free text and then calls the route status API. Both kinds of
        // invalid input reopen the dialog after an error.
        LogUtils().d()
        val context: Context = this
        val inflater = LayoutInflater.from(context)
        // カスタムビューを設定
        val directPointLayout = inflater.inflate(jp.co.zalvetia.smart.Main.R.layout.direct_point_dialog, null)
        //  값을 입력하는 텍스트편집
        val etPointView = directPointLayout.findViewById(jp.co.zalvetia.smart.Main.R.id.directPoint) as EditText
        // The hint marks the field as required. An empty entry is rejected in the OK handler
        // below.
        etPointView.setHint(jp.co.zalvetia.smart.Main.R.string.hint_text_required)
        // すべての絵文字が入力できないようにする
        etPointView.filters += arrayOf(InputFilter { source, _, _, _, _, _ ->
            val removedSource = Utils.removeEmoji(source)
            // As in setSearchBox, the unchanged source is kept when removeEmoji returns null.
            removedSource ?: source
        })
        // Restores text passed back after a length error, so the user can shorten it instead of
        // retyping.
        etPointView.setText(inputdata)
        //    確인 、 취소단추 추가
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(getString(jp.co.zalvetia.smart.Main.R.string.title_search_dialog))
        alertDialog.setView(directPointLayout)
        alertDialog.setPositiveButton(getString(jp.co.zalvetia.smart.Main.R.string.OK)) { _, _ ->
            val etPoint = etPointView.text.toString()

            // Empty text shows an error and then opens a blank dialog again.
            if (etPointView.text.toString().isEmpty()) {
                val title = getString(jp.co.zalvetia.smart.Main.R.string.valid_title_destination)
                val message = getString(jp.co.zalvetia.smart.Main.R.string.valid_message_destination);
                Utils.showErrorDialog(
                    context, title, message,
                    getString(jp.co.zalvetia.smart.Main.R.string.btn_close)
                ) { _, _ ->
                    showDirectDestinationDialog()
                }
            } else if (etPoint.length > Constans.MAX_LENGTH_TAXI_DESTINATION) {
                // Text longer than MAX_LENGTH_TAXI_DESTINATION is rejected; for example, one
                // character over the limit shows the memo error and reopens the dialog with the
                // same text.
                val title = getString(jp.co.zalvetia.smart.Main.R.string.valid_title_memo)
                var message = getString(jp.co.zalvetia.smart.Main.R.string.valid_message_memo);
                message = String.format(message, Constans.MAX_LENGTH_TAXI_DESTINATION)
                Utils.showErrorDialog(
                    context, title, message,
                    getString(jp.co.zalvetia.smart.Main.R.string.btn_close)
                ) { _, _ ->
                    showDirectDestinationDialog(etPoint)
                }
            } else {
                // A null point marks a text-only destination. The address itself was already
                // written by the text watcher.
                selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.destination?.locationPoint = null
                getRouteStatus()
            }
        }
        // Cancel returns to the in-area chooser.
        alertDialog.setNeutralButton(getString(jp.co.zalvetia.smart.Main.R.string.cancel_kana)) { _, _ ->
            showHowToSelectDestinationDialog()
        }
        alertDialog.show()

        // The watcher writes every edit into both destination address fields. Text typed and then
        // cancelled therefore stays in the order request.
        etPointView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 何もしない
            }

            override fun afterTextChanged(s: Editable?) {
                selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.destination?.address =
                    s.toString()
                selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.destination?.displayAddress =
                    s.toString()
            }
        })
    }

    /**
     *  出発地の会社コードを設定し、注文情報入力画面へ遷移します
     */
    private fun directInputOrderInfoActivity() {
        LogUtils().d()
        // Direct order entry has no route, so routeInfo is cleared and companyCodes is reduced to
        // the single pickup company. checkNotNull throws IllegalStateException when that code is
        // null.
        checkNotNull(selectPickupLocationArgs).routeInfo = null
        checkNotNull(selectPickupLocationArgs).orderDispatchRequest.orderDispatch.companyCodes.clear()
        checkNotNull(selectPickupLocationArgs).orderDispatchRequest.orderDispatch.companyCodes.add(
            checkNotNull(
                checkNotNull(selectPickupLocationArgs).pickupLocationCompanyCode
            )
        )
        startInputOrderInfoActivity()
    }

    /**
     *  経路状況取得APIを呼び出します
     */
    private fun getRouteStatus() {
        // Shows progress, then requests route status for the pickup company and point; the
        // callback opens order entry on success.
        LogUtils().d()
        val context: Context = this
        //プログレス表示処理
        Utils.showProgress(context, layoutInflater)
        val prefs =
            getSharedPreferences(
                "MKtaxi",
                MODE_PRIVATE
            )
        // The pickup date is the reservation date if there is one; otherwise Utils.getJapanNow
        // converted to ISO.
        val pickupDate: String = if(selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.reserveDate != null) {
            checkNotNull(selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.reserveDate)
        } else {
            Utils.orderTimeToIso(Utils.getJapanNow())
        }
        var getRouteStatusRequest = GetRouteStatusRequest()
        getRouteStatusRequest.getRouteStatus.appCompanyCode =
            "000001"
        getRouteStatusRequest.getRouteStatus.appKey =
            prefs.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        // Requires pickupLocationCompanyCode; checkNotNull throws when it is null.
        getRouteStatusRequest.getRouteStatus.companyCode =
            checkNotNull(checkNotNull(selectPickupLocationArgs).pickupLocationCompanyCode)
        getRouteStatusRequest.getRouteStatus.departure.location =
            checkNotNull(selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.departure?.locationPoint).location
        getRouteStatusRequest.getRouteStatus.pickupDate = pickupDate

        val pref = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        var getRouteStatusManager =
            GetRouteStatusManager(
                context, pref, getRouteStatusRequest
            ) { apiResult ->
                Utils.dismissProgress()
                // The progress is dismissed before the result is examined, so every branch of
                // getRouteStatusCallback starts without it.
                getRouteStatusCallback(apiResult)
            }
        //経路状況取得API実行
        getRouteStatusManager.startProcess(Constans.PROCESS_NAME.GET_ROUTE_STATUS)
    }

    /**
     *  経路状況取得APIコールバック
     * @param result APIコールバック
     */
    private fun getRouteStatusCallback(result: ConnectionHelper.Companion.Result<GetRouteStatusResult>) {
        LogUtils().d()
        // The error dialogs below name the current-location company, not the pickup company.
        val currentLocationTaxiCompanyCode = checkNotNull(selectPickupLocationArgs).orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (checkNotNull(result.data).success) {
                    // A success without a response body is treated as a failure with the fallback
                    // error code.
                    if (result.data?.response != null) {
                        LogUtils().d("API成功: ")

                        // The route is kept for InputOrderInfoActivity. companyCodes is reset to
                        // the pickup company, as in directInputOrderInfoActivity.
                        checkNotNull(selectPickupLocationArgs).routeInfo = result.data?.response
                        checkNotNull(selectPickupLocationArgs).orderDispatchRequest.orderDispatch.companyCodes.clear()
                        checkNotNull(selectPickupLocationArgs).orderDispatchRequest.orderDispatch.companyCodes.add(
                            checkNotNull(
                                checkNotNull(selectPickupLocationArgs).pickupLocationCompanyCode
                            )
                        )
                        startInputOrderInfoActivity()

                    } else {
                        LogUtils().d("API失敗: ")
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, currentLocationTaxiCompanyCode, errorCode),
                                Utils.getErrorMessage(this, currentLocationTaxiCompanyCode, errorCode),
                                getString(jp.co.zalvetia.smart.Main.R.string.btn_close)
                            )
                        }
                    }
                } else {
                    LogUtils().d(
                        "API失敗: " +
                                "errorCode = ${result.data?.errorCode}"
                    )
                    runOnUiThread {
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, currentLocationTaxiCompanyCode, errorCode),
                            Utils.getErrorMessage(this, currentLocationTaxiCompanyCode, errorCode),
                            getString(jp.co.zalvetia.smart.Main.R.string.btn_close)
                        )
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, currentLocationTaxiCompanyCode, errorCode),
                        Utils.getErrorMessage(this, currentLocationTaxiCompanyCode, errorCode),
                        getString(jp.co.zalvetia.smart.Main.R.string.btn_close)
                    )
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        getString(jp.co.zalvetia.smart.Main.R.string.timeout_error_title),
                        getString(jp.co.zalvetia.smart.Main.R.string.timeout_error_message),
                        getString(jp.co.zalvetia.smart.Main.R.string.btn_close)
                    )
                }
            }
        }
    }

    // クラス内宣言
    class SelectPickupLocationResult : Serializable {
        /**
         * Every result this screen returns uses this key. orderId stays null on back navigation.
         */
        companion object {
            const val KEY : String = "SelectPickupLocationResult"
        }

        // 配車ID
        var orderId : String ? = null
    }

    // 引数
    class SelectPickupLocationArgs(id : Int) : CommonArgs.BaseArgs(id) {

        /**
         * Travels both as the intent extra and inside BackUpData. needsToShowEmptyCars,
         * pickupLocationIsOutBusinessArea, pickupLocationCompanyCode and routeInfo carry state
         * between the steps of the flow and survive recreation.
         */
        companion object {
            /**
             * The same string that restoreInstanceState looks for in the launching intent.
             */
            const val KEY: String = "SelectPickupLocationActivity.SendData"
        }

        /**
         * Overrides the base class ID with the constructor value: onCreate passes 0 here, while
         * children opened from this screen receive 2.
         */
        override var activityID : Int = id

        // 最初に来たか
        var firstFlag : Boolean = true

        // 配車電文
        var orderDispatchRequest : OrderDispatchRequest = OrderDispatchRequest()

        // 空車
        var needsToShowEmptyCars : Boolean = false

        // 迎車ポイントのある領域外か
        var pickupLocationIsOutBusinessArea : Boolean = false

        // 迎車地の会社コード
        var pickupLocationCompanyCode : String ? = null

        // ルート情報
        var routeInfo : GetRouteStatusResult.GetRouteStatusResponseObject ? = null
    }

    // エラーが発生
    private fun showRouteStatusError(
        self: SelectPickupLocationActivity,
        errorSender: String?,
        errorCode: String
    ) {
        // Title and message come from Utils using the given sender company and error code, with
        // the standard close button.
        val errorTitle : String = Utils.getErrorTitle(self, errorSender, errorCode)
        val errorMessage : String = Utils.getErrorMessage(self, errorSender, errorCode)
        val errorButton : String = self.getString(R.string.btn_close)
        Utils.showErrorDialog(self, errorTitle, errorMessage, errorButton)
    }

    // HTTPタイムアウト
    private fun showRouteStatusTimeout(self: SelectPickupLocationActivity) {

        // Uses the shared connection-error title and the generic timeout message.
        val errorTitle : String = self.getString(R.string.common_dialog_title_connecterror)
        val errorMessage : String = self.getString(R.string.common_dialog_message_timeout)
        val errorButton : String = self.getString(R.string.btn_close)
        Utils.showErrorDialog(self, errorTitle, errorMessage, errorButton)
    }

    private fun startInputOrderInfoActivity() {
        val intent : Intent = Intent(this@SelectPickupLocationActivity, InputOrderInfoActivity::class.java)
        // The order request and route info are handed on with id 2 and a first-time flag.
        val args : InputOrderInfoActivity.InputOrderInfoArgs = InputOrderInfoActivity.InputOrderInfoArgs(2)
        args.firstFlag = true
        args.orderDispatchRequest = this.selectPickupLocationArgs?.orderDispatchRequest
        args.routeInfo = this.selectPickupLocationArgs!!.routeInfo
        // Uses the same extra key that InputOrderInfoActivity's arguments are sent under.
        intent.putExtra("InputOrderInfoActivity.SendData", args)
        this.selectInputOrderInfoActivityLauncher.launch(intent)
    }

    private fun handleInputOrderInfoResult(
        self: SelectPickupLocationActivity,
        result: ActivityResult?
    ) {
        // RESULT_OK means an order was placed: its id is passed on and this screen finishes. A
        // cancel that carries data replaces the local order request with the child's edited one.
        if (result != null) {
            if (result.resultCode == Activity.RESULT_OK) {
                // 配車完了
                val resultData = result.data!!.getSerializableExtra("InputOrderInfoResult") as InputOrderInfoActivity.InputOrderInfoResult
                val selectPickupLocationResult : SelectPickupLocationResult = SelectPickupLocationResult()
                selectPickupLocationResult.orderId = resultData.orderId
                val resultIntent : Intent = Intent()
                resultIntent.putExtra(SelectPickupLocationResult.KEY, selectPickupLocationResult)
                self.setResult(RESULT_OK, resultIntent)
                self.finish()
            } else if (result.resultCode == Activity.RESULT_CANCELED && result.data != null) {
                // 前画面の条件指定変更の可能性がある
                val resultData = result.data!!.getSerializableExtra("InputOrderInfoResult") as InputOrderInfoActivity.InputOrderInfoResult
                // A plain cancel without data leaves the local request as it was.
                self.selectPickupLocationArgs!!.orderDispatchRequest = resultData.orderDispatchRequest!!
            }
        }
    }

    private fun startSelectDestinationLocationActivity() {
        val intent : Intent = Intent(this@SelectPickupLocationActivity, SelectDestinationLocationActivity::class.java)
        val args : SelectDestinationLocationActivity.SelectDestinationLocationArgs = SelectDestinationLocationActivity.SelectDestinationLocationArgs(2)
        args.firstFlag = true
        args.orderDispatchRequest = this.selectPickupLocationArgs?.orderDispatchRequest
        // The destination screen is told whether the pickup was out of area and which company
        // serves it.
        args.pickupLocationIsOutBusinessArea = this.selectPickupLocationArgs!!.pickupLocationIsOutBusinessArea
        args.pickupLocationCompanyCode = this.selectPickupLocationArgs!!.pickupLocationCompanyCode
        intent.putExtra("SelectDestinationLocationActivity.SendData", args)
        this.selectDestinationLocationActivityLauncher.launch(intent)
    }

    private fun handleSelectDestinationLocationResult(
        self: SelectPickupLocationActivity,
        result: ActivityResult?) {
        if (result != null) {
            // Same handling as for order entry. result.data!! throws when an OK result carries no
            // intent.
            if (result.resultCode == Activity.RESULT_OK) {
                val resultData = result.data!!.getSerializableExtra("SelectDestinationLocationResult") as SelectDestinationLocationActivity.SelectDestinationLocationResult
                val selectPickupLocationResult : SelectPickupLocationResult = SelectPickupLocationResult()
                selectPickupLocationResult.orderId = resultData.orderId
                val resultIntent : Intent = Intent()
                resultIntent.putExtra(SelectPickupLocationResult.KEY, selectPickupLocationResult)
                self.setResult(RESULT_OK, resultIntent)
                self.finish()
            } else if (result.resultCode == Activity.RESULT_CANCELED && result.data != null) {
                val resultData = result.data!!.getSerializableExtra("SelectDestinationLocationResult") as SelectDestinationLocationActivity.SelectDestinationLocationResult
                self.selectPickupLocationArgs!!.orderDispatchRequest = resultData.orderDispatchRequest!!
            }
        }
    }

    private fun handleFavoritesTopResult(
        self: SelectPickupLocationActivity,
        result: ActivityResult?
    ) {
        if (result != null) {
            if (result.resultCode == Activity.RESULT_OK) {
                if (result.data == null) {
                    return
                }
                val resultData : FavoritesTopActivity.ResultArgsForMap? =
                    result.data!!.getSerializableExtra("FavoritesTopActivity.ResultArgsForMap")
                        as FavoritesTopActivity.ResultArgsForMap?

                if (resultData == null) {
                    return
                }

                // The point can be null after the Utils.isTaiwan branch or after free-text input,
                // so a fresh Location is created before the favourite's coordinates are written.
                if (self.selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.destination.locationPoint == null) {
                    self.selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.destination.locationPoint = Location()
                }
                // 選択された地点の緯度経度を設定
                self.selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.destination.locationPoint!!.location = resultData.favoritePoint!!.location

                // 選択された地点で目的地設定画面を起動する
                self.startSelectDestinationLocationActivityNext()
            }
        }
    }

    private fun startFavoritesInputOrderInfoActivity() {
        // Every "favourites" choice in the destination dialogs goes through the launcher whose
        // result sets the destination.
        startFavoritesTopActivityNext()
    }

    // お気に入りTOP画面起動
    private fun startFavoritesTopActivityNext() {

        LogUtils().d()
        val intent : Intent = Intent(this@SelectPickupLocationActivity, FavoritesTopActivity::class.java)
        val startArgs : FavoritesTopActivity.StartArgs = FavoritesTopActivity.StartArgs()
        startArgs.displayType = FavoritesTopActivity.FavoritesTopDisplayType.FROM_MAP

        intent.putExtra("FavoritesTopActivity.StartArgs", startArgs)
        // The display type is the same as in startFavoritesTopActivity; only the launcher differs,
        // and it alone decides how the choice is used.
        this.favoritesTopActivityNextLauncher.launch(intent)
    }

    // 行き先変更（次に進む）
    private fun startSelectDestinationLocationActivityNext() {

        val intent : Intent = Intent(this@SelectPickupLocationActivity, SelectDestinationLocationActivity::class.java)
        val args : SelectDestinationLocationActivity.SelectDestinationLocationArgs = SelectDestinationLocationActivity.SelectDestinationLocationArgs(2)
        args.firstFlag = true
        args.orderDispatchRequest = this.selectPickupLocationArgs?.orderDispatchRequest
        args.pickupLocationIsOutBusinessArea = this.selectPickupLocationArgs!!.pickupLocationIsOutBusinessArea
        args.pickupLocationCompanyCode = this.selectPickupLocationArgs!!.pickupLocationCompanyCode
        // isAutoNext marks that the destination was already chosen from favourites.
        args.isAutoNext = true
        intent.putExtra("SelectDestinationLocationActivity.SendData", args)
        this.selectDestinationLocationActivityNextLauncher.launch(intent)
    }

    // 行き先変更（次に進む）
    private fun handleSelectDestinationNextResult(
        self: SelectPickupLocationActivity,
        result: ActivityResult?) {
        if (result != null) {
            if (result.resultCode == Activity.RESULT_OK) {
                // result.data!! requires an intent on OK; the order id is passed on and this
                // screen finishes.
                val resultData : SelectDestinationLocationActivity.SelectDestinationLocationResult = result.data!!.getSerializableExtra("SelectDestinationLocationResult") as SelectDestinationLocationActivity.SelectDestinationLocationResult
                val selectPickupLocationResult = SelectPickupLocationResult()
                selectPickupLocationResult.orderId = resultData.orderId
                val resultIntent : Intent = Intent()
                resultIntent.putExtra(SelectPickupLocationResult.KEY, selectPickupLocationResult)
                self.setResult(RESULT_OK, resultIntent)
                self.finish()
            } else if (result.resultCode == Activity.RESULT_CANCELED && result.data != null) {
                val resultData : SelectDestinationLocationActivity.SelectDestinationLocationResult = result.data!!.getSerializableExtra("SelectDestinationLocationResult") as SelectDestinationLocationActivity.SelectDestinationLocationResult
                self.selectPickupLocationArgs!!.orderDispatchRequest = resultData.orderDispatchRequest!!
            }
        }
    }

    override fun onPause() {
        LogUtils().d("onPause: ")
        // Disabling polling makes the loop and any API callback in flight wind down through
        // checkStartGetEmptyCars. Centre-marker tracking and current-location display are stopped
        // too, and markers are cleared.
        super.onPause()
        // 画面遷移中は空車取得不可
        this.isPossibleGetEmptyCars = false
        // センターポイントマーカー動作させない
        this.mapService.setMoveCenterMarker(false)
        // 現在地非表示
        this.mapService.stopCurrentLocation()
        // 空車タクシーマーカー削除
        this.mapService.deleteEmptyCarsMarkers()
    }

    override fun onDestroy() {
        LogUtils().d("onDestroy: ")
        // The guard covers an activity destroyed before checkCurrentLocation assigned the
        // callback. Stopping again after a fix is harmless to the flow.
        if (::locationCallback.isInitialized) {
            locationManager.stopCurrentLocation(locationCallback)
        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d("onSaveInstanceState: ")
        super.onSaveInstanceState(outState)

        // バックアップデータ保存
        var backUpData = BackUpData()
        // Only the argument object is saved. nowLocation, the polling flags and started are not,
        // so a recreated screen takes a new fix and runs the area check again.
        backUpData.args = selectPickupLocationArgs

        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    override fun onBackPressed() {
        LogUtils().d("onBackPressed: ")
        // Back always returns RESULT_CANCELED with an empty result whose orderId is null. The
        // header back button routes here too.
        val result : SelectPickupLocationResult = SelectPickupLocationResult()
        val retIntent : Intent = Intent()
        retIntent.putExtra(SelectPickupLocationResult.KEY, result)
        this.setResult(RESULT_CANCELED, retIntent)
        this.finish()
    }

    private fun onHowToSelectDestinationDialogClick(dialog: DialogInterface, which: Int) {

    }

    private fun onHowToSelectDestinationOutofareaDialogClick(dialog: DialogInterface, which: Int) {

    }
}
