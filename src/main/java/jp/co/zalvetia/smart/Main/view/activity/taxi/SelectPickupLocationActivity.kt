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

class SelectPickupLocationActivity : BaseActivity() {

  /**
   * 退避用データ
   */
  class BackUpData: Serializable {
    companion object{
      /**
       * This key must be the same one used to save and restore the backup; restoreInstanceState
       * looks only for this key.
       */
      const val KEY = "SelectPickupLocationActivity.BackUp"
    }
    var args: SelectPickupLocationArgs? = null
  }

  // 引数
  private var selectPickupLocationArgs: SelectPickupLocationArgs? = null

  private var mapService = MapServices()
  private var locationManager: LocationManager = LocationManager(this)
  private var locationCallback: LocationCallback? = null
  private var nowLocation: CommonArgs.LatLngData? = null

  private var isPossibleGetEmptyCars: Boolean = true
  private var getEmptyCarsInterval: Long = 2000

  private lateinit var setNowButton: AppCompatTextView
  private lateinit var setDatetimeButton: AppCompatTextView
  private lateinit var callButton: AppCompatTextView
  private lateinit var carPointButton: ImageView

  private var centerTaxiCompanyCode: String? = null
  private var isActiveGetEmptyCars: Boolean = false
  private var started : Boolean = false


  private val drawerHelper = MenuDrawerHelper(this)

  /** 住所検索 */
  private var selectSearchResultLocationLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
    ) {
      // Activity result launchers must be registered before the activity reaches STARTED, so they
      // are created as field initializers.
      onSearchResultLocationResult(it)
    }

  /** 予約時間選択 */
  private var selectReservationDatetimeActivityLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      onReservationDatetimeResult(it)
    }

  /** 配車リストボタンクリック */
  private var favoritesTopActivityLauncher : ActivityResultLauncher<Intent> =
    registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
    ) {
      onFavoritesTopResult(it)
    }

  /** 注文情報入力 */
  private var selectInputOrderInfoActivityLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      onInputOrderInfoResult(it)
    }

  /** 目的地選択 */
  private var selectDestinationLocationActivityLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      onDestinationLocationResult(it)
    }

  private var favoritesTopActivityNextLauncher : ActivityResultLauncher<Intent> =
    registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
    ) {
      onFavoritesTopNextResult(it)
    }

  /** 目的地選択 （次へ遷移） */
  private var selectDestinationLocationActivityNextLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      onDestinationLocationNextResult(it)
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    LogUtils().d("onCreate: ")
    // State is restored before any view or listener is set up, so the click handlers always see a
    // non-null selectPickupLocationArgs.
    super.onCreate(savedInstanceState)
    // 退避データ復元
    restoreInstanceState(savedInstanceState)

    // ビューをセット
    setContentView(R.layout.select_pickup_layout)
    setTabHeader(getString(R.string.select_pickup_location), Constans.HEADER_TYPE.TAXI)

    // メニュー表示
    drawerHelper.initializeMenuDrawer(false)

    // 「戻る」ボタン
    getBackButton().setOnSingleClickListener { onBackPressed() }

    // 住所検索入力部分の制御
    val searchBox: TextView = findViewById<EditText>(R.id.searchBox)
    setSearchBox(searchBox)

    // 「検索」ボタンをセットしてクリックリスナーも設定
    val searchButton = findViewById<ImageView>(R.id.searchButton)
    setSearchButtonOnClickListener(searchButton, searchBox)

    // 「配車」ボタンをセット
    callButton = findViewById(R.id.callButton)
    callButton.text = getString(R.string.btn_search)
    setCallButtonOnClickListener(callButton)

    // 地図を初期化
    val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
    // MapServices receives the map asynchronously. Map operations cannot rely on it being ready
    // when onCreate returns.
    mapFragment.getMapAsync(mapService)

    // 今すぐ / までの時間
    setNowButton = findViewById(R.id.setNowButton)
    setNowButtonOnClickListener(setNowButton)
    setDatetimeButton = findViewById(R.id.setDatetimeButton)
    setDatetimeButton.text = getString(R.string.setting_date_btn)
    setDatetimeButtonOnClickListener(setDatetimeButton)

    // 配車できるクルマのポイントボタン
    carPointButton = findViewById(R.id.carPointButton)
    setCarPointButtonOnClickListener(carPointButton)

    // 配車リストボタン
    val favListButton = findViewById<ImageView>(R.id.favListButton)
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
      // A Bundle restored after process death holds the copy written under BackUpData.KEY, and its
      // args replace any Intent data. That is why the branch below returns early.
      val backUpData =
        savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
      selectPickupLocationArgs = backUpData.args

      return
    }

    // 退避データが存在しない場合…
    // とりあえず引数を作成
    selectPickupLocationArgs = SelectPickupLocationArgs()
    // The request always gets full defaults first, so fields that the Intent copy below does not
    // set still hold defined values.
    initOrderDispatchRequest(selectPickupLocationArgs!!.orderDispatchRequest)

    // Intent からのデータがある場合はコピーする
    if (intent != null
      && intent.hasExtra("SelectPickupLocationActivity.SendData")
      && intent.getSerializableExtra("SelectPickupLocationActivity.SendData") != null)
    {
      val sendData =
        intent.getSerializableExtra("SelectPickupLocationActivity.SendData") as SelectPickupLocationArgs
      // Only the reserve date and the two location points come from the caller. Everything else
      // stays at the defaults set by initOrderDispatchRequest.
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
    LogUtils().d("initOrderDispatchRequest: ")
    val orderDispatch = initTarget.orderDispatch
    // If no app key has been stored, the empty default is used.
    orderDispatch.appKey = getSharedPreferences("MKtaxi", MODE_PRIVATE).getString(Constans.PREFERENCES_CODE.APP_KEY.value, "" ).toString()
    orderDispatch.orderType = Constans.TAXI_MODE.MODE_NOW.value;
    orderDispatch.reserveDate = null
    orderDispatch.fareType = Constans.FARE_TYPE.NORMAL.value
    orderDispatch.estimateFare = null
    orderDispatch.routeId = null
    orderDispatch.currentLocationTaxiCompanyCode = null

    orderDispatch.departure.displayAddress = null
    orderDispatch.departure.address = null
    orderDispatch.departure.locationPoint = Location()
    orderDispatch.departure.memo = null
    orderDispatch.departure.landmark = false
    orderDispatch.departure.landmarkId = null

    orderDispatch.destination.displayAddress = null
    orderDispatch.destination.address = null
    orderDispatch.destination.locationPoint = Location()
    orderDispatch.destination.memo = null
    orderDispatch.destination.landmark = false
    orderDispatch.destination.landmarkId = null

    val userData =  UserDataStore(this)
    val responseUser = userData.getUserDataFromPreference()
    orderDispatch.applierName = responseUser.passengerName
    // This throws if the stored user data has no passenger name. The same holds for the phone
    // number and country code below.
    orderDispatch.passenger.passengerName = responseUser.passengerName!!
    orderDispatch.passenger.kanjiName = responseUser.kanjiName
    orderDispatch.passenger.englishName = responseUser.englishName
    orderDispatch.passenger.tel1 = responseUser.phoneNumber!!
    orderDispatch.passenger.tel2 = null
    orderDispatch.passenger.phoneCountryCode = responseUser.phoneCountryCode!!
    // The email is set only when emailStatus is true. Otherwise the passenger email keeps whatever
    // value it already held.
    if(responseUser.emailStatus) {
      orderDispatch.passenger.email = responseUser.email
    }
    orderDispatch.passenger.gender = responseUser.gender

    orderDispatch.passenger.numberPassenger = Constans.NUMBER_PASSENGER.ONE.value
    orderDispatch.passenger.numberLaggage = null

    orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
    orderDispatch.paymentFare = null
    orderDispatch.authAccountId = null

    orderDispatch.useTollRoad = Constans.USE_TOLL_ROAD.USE.value
    orderDispatch.useDiscount = Constans.USE_DISCOUNT.NOT_USE.value

    // Company codes and car types start as empty lists rather than null, unlike radioNos and the
    // other optional fields.
    orderDispatch.companyCodes = arrayListOf()
    orderDispatch.radioNos = null
    orderDispatch.carTypes = arrayListOf()
    orderDispatch.driverCode = null
    orderDispatch.driverAbilities = null
    orderDispatch.driverRating = null
    orderDispatch.numberCars = Constans.AIRPORT_UNIT_LIST.ONE.value
    orderDispatch.maxCars = null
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
    // The Location objects are assigned, not copied, so this request and sendData share the same
    // instances.
    copyTo.orderDispatch.departure.locationPoint = copyFrom.orderDispatch.departure.locationPoint
    copyTo.orderDispatch.destination.locationPoint = copyFrom.orderDispatch.destination.locationPoint
  }

  /**
   * 住所検索入力部分の制御
   * @param searchBox TextView
   */
  private fun setSearchBox(searchBox: TextView)
  {
    val filters: Array<InputFilter> = searchBox.filters
    // The emoji filter is appended after the existing filters, such as a length limit from the
    // layout, so those keep applying. When removeEmoji returns null, the input is kept unchanged.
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
    val onSearchButtonClickListener = SearchButtonClickListener(searchBox, this)
    searchButton.setOnSingleClickListener(clickListener =  onSearchButtonClickListener)
  }



  /**
   * 現在位置が台湾か確認する
   */
  fun checkSearchArea(onSuccessCallback: (String) -> Unit){
    LogUtils().d()
    // This throws if nowLocation has not been set yet. Callers must run it only after a current
    // position is known. The callback runs synchronously with the company code for that position.
    onSuccessCallback(Utils.getTaiwanCompanyCode(this, nowLocation!!.lat, nowLocation!!.lon))

  }

}
