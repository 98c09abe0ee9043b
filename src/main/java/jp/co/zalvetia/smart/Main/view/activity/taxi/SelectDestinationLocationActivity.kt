/*
 * Lets the user set a taxi destination by centring a map pin, searching an address or picking a
 * favourite. It then turns that point into an address and a dispatching company before opening the
 * route screen. Start arguments come from the intent or a saved bundle and carry a shared
 * OrderDispatchRequest, which every step reads and edits in place. The call button drives the
 * flow. Below zoom 19 it only zooms in; at 19 or more it stores the map centre, reverse-geocodes
 * it, checks the business area, fills companyCodes and launches ShowRouteInfoActivity. Each
 * network step reports to a callback that shows dialogs through runOnUiThread, and the route
 * screen's result either finishes this screen with an order ID or returns an edited request.
 */
package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.maps.SupportMapFragment
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAddressByLocationManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.common.SelectSearchResultLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity

/**
 * The per-screen state lives in selectDestinationLocationArgs. After onCreate, every lifecycle
 * method and callback below expects it to be non-null, because most of them reach it through !!.
 */
class SelectDestinationLocationActivity : BaseActivity() {

    /**
     * One MapServices instance is handed to the map fragment in onCreate and then used for camera
     * moves, zoom, the centre marker and location updates for the life of the activity.
     */
    private val mapService = MapServices()
    /**
     * Set in onCreate by restoreInstanceState, from the saved bundle or else the intent. It is
     * written back in onSaveInstanceState and partly returned to the caller in the activity
     * results.
     */
    private var selectDestinationLocationArgs: SelectDestinationLocationArgs? = null
    /**
     * Assigned in onCreate. setCallButtonTextAndListener finds the same view again by id instead
     * of reading this field.
     */
    private var callButton: AppCompatTextView? = null

    /**
     * Start arguments, read from the intent under KEY. The activityID is passed on to
     * CommonArgs.BaseArgs.
     */
    class SelectDestinationLocationArgs(override var activityID: Int) : CommonArgs.BaseArgs(activityID)
    {
        companion object {
            const val KEY = "SelectDestinationLocationActivity.SendData"
        }
        /**
         * The order being built. The destination, company codes and order type used throughout
         * this screen live here. The whole object is replaced when the route screen is cancelled
         * with data.
         */
        var orderDispatchRequest: OrderDispatchRequest? = OrderDispatchRequest()
        var firstFlag : Boolean = false
        /**
         * When true, onCreate at once runs the address and area checks on the destination already
         * stored in the request. A cancelled route screen then re-zooms to 19 so the user can pick
         * another point by hand.
         */
        var isAutoNext = false

        /**
         * Sent as departureTaxiCompanyCode in the area check, and used as the dispatching company
         * in most branches of checkDestinationBusinessAreaCallBack. Those branches dereference it
         * with !!, so it must be set whenever they are reached.
         */
        var pickupLocationCompanyCode: String? = null
        /**
         * When true, the destination's company replaces the pickup company. A destination that is
         * also outside the area ends the flow with an error dialog.
         */
        var pickupLocationIsOutBusinessArea: Boolean = false
    }

    /**
     * Result returned to the caller under KEY. orderId is filled only when the route screen
     * returns RESULT_OK; orderDispatchRequest is filled only on back press.
     */
    class SelectDestinationLocationResult() : Serializable
    {
        companion object {
            const val KEY = "SelectDestinationLocationResult"
        }
        var orderDispatchRequest: OrderDispatchRequest? = null
        var orderId: String? = null  //注文ID
    }

    /**
     * Wrapper that onSaveInstanceState stores under KEY and restoreInstanceState reads back, so
     * the arguments and their edits survive activity recreation.
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "SelectDestinationLocationActivity.BackUp"
        }
        var args: SelectDestinationLocationArgs? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d("onCreate: ")

        super.onCreate(savedInstanceState)
        // Arguments are restored before anything else, because the auto-next check at the end of
        // onCreate and every later handler read them.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.select_destination_layout)
        setTabHeader(getString(R.string.select_destination_location), Constans.HEADER_TYPE.TAXI)
        CommonFunction.menuHide(this)

        // 戻るボタン設定
        val backButton = getBackButton()
        backButton.setOnSingleClickListener {
            onBackPressed()
        }

        // 検索テキストボックス
        val searchBox = findViewById<TextView>(R.id.searchBox)
        setSearchBox(searchBox)

        // 検索ボタン
        val searchButton = findViewById<ImageView>(R.id.searchButton)
        setSearchButtonOnClickListener(searchButton, searchBox)

        // お気に入りボタン
        val favListButton = findViewById<ImageView>(R.id.favListButton)
        setFavListButtonOnClickListener(favListButton)

        // 呼出ボタン
        callButton = findViewById<AppCompatTextView>(R.id.callButton)
        // The label is set before setCallButtonOnClickListener runs, because that method reads it
        // back as the label to keep and attach a listener to.
        callButton!!.text = getString(R.string.btn_destination_search)
        setCallButtonOnClickListener(callButton!!)

        // Mapフラグメントにリスナー設定
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
        // getMapAsync takes an OnMapReadyCallback, so mapService itself receives the map when it
        // is ready.
        mapFragment?.getMapAsync(mapService)

        // Runs last in onCreate. autoCallButtonActivity does nothing when the request has no
        // destination point, so isAutoNext only has an effect when a destination is preset.
        if(selectDestinationLocationArgs?.isAutoNext == true){
            autoCallButtonActivity()
        }
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?){
        // A saved BackUpData wins over the intent, so after recreation the edited request is kept
        // instead of the original start arguments. Without a backup, the intent extra is cast
        // directly, so the caller must supply SelectDestinationLocationArgs under its KEY.
        if (savedInstanceState?.keySet()?.contains(BackUpData.KEY) == true){
            val data = savedInstanceState?.getSerializable(BackUpData.KEY) as BackUpData
            selectDestinationLocationArgs = data.args
        }else{
            selectDestinationLocationArgs = intent.getSerializableExtra(SelectDestinationLocationArgs.KEY) as SelectDestinationLocationArgs
        }
    }

    // 絵文字禁止
    private fun setSearchBox(searchBox : TextView){
        // Each piece of typed or pasted text passes through Utils.removeEmoji. When that returns
        // null the original text is kept; otherwise the returned text replaces the input.
        val emojiFilter = InputFilter { source, _, _, _, _, _ ->
            val filtered = Utils.removeEmoji(source)
            if (filtered != null) {
                filtered
            } else {
                source
            }
        }
        // += builds a new array holding the existing filters plus this one, so filters already
        // set, for example from the layout, stay active.
        searchBox.filters += emojiFilter
    }

    // 検索ボタンタップ時のリスナー登録
    private fun setSearchButtonOnClickListener(searchButton: ImageView, searchBox : TextView) {

        val listener = SelectDestinationSearchButtonClickListener(searchBox, this)
        searchButton.setOnSingleClickListener(listener = listener)

    }

    // 住所から座標を検索CallBack
    fun getLocationByAddressCallback(result : ConnectionHelper.Companion.Result<GetLocationByAddressResult>)
    {
        LogUtils().d("")

        // Being public, this callback can be called from outside this class, unlike the other
        // callbacks here. companyCode only picks error texts: the first entry of companyCodes,
        // else currentLocationTaxiCompanyCode. orderDispatch is forced with !!, so the request
        // must exist. errorCode falls back to OTHER_ERROR when no body was received.
        val companyCode = selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch!!.companyCodes.firstOrNull() ?: selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status)
        {
            //呼出成功
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {

                // success is forced with !!, so a SUCCESS status must always carry a body; a
                // missing body throws instead of showing a dialog.
                if (result.data?.success!!)
                {
                    if (result.data?.response != null) {

                        LogUtils().d("API成功:")
                        // Exactly one match moves the camera there, and two or more open
                        // SelectSearchResultLocationActivity. Moving the camera does not set the
                        // destination; that happens only when the call button is pressed at zoom
                        // 19 or more.
                        if (result.data?.response!!.locationList.isNotEmpty()) {

                            if (result.data?.response!!.locationList.size == 1) {
                                // 検索結果が1件の場合はその位置へ移動
                                runOnUiThread {
                                    // Camera moves and dialogs in these callbacks are posted with
                                    // runOnUiThread, so they run on the main thread whichever
                                    // thread delivers the result.
                                    mapService.setCamera(result.data?.response!!.locationList[0].location.toLatLng())
                                }
                            } else {
                                // 検索結果が複数の場合は選択画面へ遷移
                                startSelectSearchResultLocationActivity(result.data?.response!!.locationList)
                            }

                        } else {

                            LogUtils().d("API成功:該当住所なし")
                            runOnUiThread {
                                val title = getString(R.string.common_dialog_title_info)
                                val message = getString(R.string.common_dialog_message_searchkeywordnotfound)
                                val buttonText = getString(R.string.btn_close)
                                Utils.showErrorDialog(this, title, message, buttonText)
                            }
                        }

                    } else {

                        // A null response under success=true is handled exactly like an empty
                        // location list: an information dialog, with no camera change.
                        LogUtils().d("API成功:該当住所なし")
                        runOnUiThread {
                            val title = getString(R.string.common_dialog_title_info)
                            val message = getString(R.string.common_dialog_message_searchkeywordnotfound)
                            val buttonText = getString(R.string.btn_close)
                            Utils.showErrorDialog(this, title, message, buttonText)
                        }
                    }
                }
                else
                {
                    // The server rejected the search; Utils chooses the title and message from the
                    // company code and the server's error code.
                    LogUtils().d("API失敗: errorCode = " + result.data?.errorCode)

                    runOnUiThread {
                        val title = Utils.getErrorTitle(this, companyCode, errorCode)
                        val message = Utils.getErrorMessage(this@SelectDestinationLocationActivity, companyCode, errorCode)
                        val closeButtonText = getString(R.string.btn_close)
                        Utils.showErrorDialog(this, title, message, closeButtonText)
                    }
                }
            }
            //呼出失敗
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // An HTTP failure uses the same company- and code-based texts as a rejected call,
                // with errorCode taken from the body if present, else OTHER_ERROR.
                LogUtils().d("HTTP失敗:")

                runOnUiThread {
                    val title = Utils.getErrorTitle(this, companyCode, errorCode)
                    val message = Utils.getErrorMessage(this@SelectDestinationLocationActivity, companyCode, errorCode)
                    val closeButtonText = getString(R.string.btn_close)
                    Utils.showErrorDialog(this, title, message, closeButtonText)
                }
            }
            //タイムアウト
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")

                runOnUiThread {
                    val title = getString(R.string.common_dialog_title_connecterror)
                    // The shared timeout text is inserted into the search-keyword timeout message
                    // as its format argument.
                    val message = getString(R.string.common_dialog_message_searchkeywordtimeout, getString(R.string.common_dialog_message_timeout))
                    val buttonText = getString(R.string.btn_close)
                    Utils.showErrorDialog(this, title, message, buttonText)
                }
            }
        }
    }

    /**
     * Hands all matches to the result-picker screen under its string key; the chosen match returns
     * through selectSearchResultLocationLauncher.
     */
    private fun startSelectSearchResultLocationActivity(locationList: List<GetLocationByAddressResult.LocationList>){
        LogUtils().d("")
        val args = SelectSearchResultLocationActivity.StartArgs()
        args.locationList = locationList
        args.headerType = Constans.HEADER_TYPE.TAXI
        val intent = Intent(this@SelectDestinationLocationActivity, SelectSearchResultLocationActivity::class.java)
        intent.putExtra("SelectSearchResultLocationActivity.StartArgs", args)
        selectSearchResultLocationLauncher.launch(intent)
    }

    /**
     * The launchers are created in property initialisers, that is while the activity is being
     * constructed; the Activity Result API requires registration before the activity is started.
     * On RESULT_OK with a ResultArgs extra, only the camera moves to the chosen point. A missing
     * extra or any other result code leaves the map unchanged.
     */
    private val selectSearchResultLocationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { data ->
                data.getSerializableExtra("SelectSearchResultLocationActivity.ResultArgs")?: return@registerForActivityResult
                val result = data.getSerializableExtra("SelectSearchResultLocationActivity.ResultArgs") as SelectSearchResultLocationActivity.ResultArgs
                // selectedLocation is forced through !!, so a RESULT_OK reply must include a
                // selected location.
                val latlng = result.selectedLocation?.location!!.toLatLng()
                mapService.setCamera(latlng)
            }
        }
    }

    // お気に入りボタン設定
    private fun setFavListButtonOnClickListener(favListButton: ImageView) {

        favListButton.setOnSingleClickListener {
            startFavoritesTopActivity()
        }

    }


    private fun startFavoritesTopActivity(){
        LogUtils().d()
        val intent = Intent(this, FavoritesTopActivity::class.java)
        // FROM_MAP is sent as the display type, and the reply is read as ResultArgsForMap in
        // favoritesTopActivityLauncher.
        val args = FavoritesTopActivity.StartArgs()
        args.displayType = FavoritesTopActivity.FavoritesTopDisplayType.FROM_MAP
        intent.putExtra("FavoritesTopActivity.StartArgs", args)
        favoritesTopActivityLauncher.launch(intent)
    }

    /**
     * Same pattern as the search-result launcher: a chosen favourite only recentres the map, and a
     * missing extra or non-OK result does nothing.
     */
    private val favoritesTopActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { data ->
                data.getSerializableExtra("FavoritesTopActivity.ResultArgsForMap")?: return@registerForActivityResult
                val result = data.getSerializableExtra("FavoritesTopActivity.ResultArgsForMap") as FavoritesTopActivity.ResultArgsForMap
                // favoritePoint is forced with !!, so a RESULT_OK reply carrying the extra must
                // also contain a favourite.
                val latlng = result.favoritePoint!!.location.toLatLng()
                mapService.setCamera(latlng)
            }
        }
    }

    // 呼出ボタン
    private fun setCallButtonOnClickListener(view: AppCompatTextView) {

        LogUtils().d()

        // The label set in onCreate is read and the view is then blanked. That makes the equality
        // guard in setCallButtonTextAndListener fail, so the label is written back with a click
        // listener attached. Without blanking, the guard would return early and no listener would
        // be registered.
        val linkData = view.text.toString()
        val link = ""
        view.text = link

        setCallButtonTextAndListener(linkData)

    }

    private fun setCallButtonTextAndListener(data : String){

        LogUtils().d()

        // onTouchEvent calls this on every touch, and the early return keeps it from registering
        // the click listener again when the label is unchanged. Example: at zoom 19 the first
        // touch swaps in the accept label and registers once; later touches at that zoom stop at
        // the guard.
        val callButton = findViewById<AppCompatTextView>(R.id.callButton)

        //入力と表示されている文字が同じの場合return
        if (callButton.text.toString() == data){
            return
        }
        //入力された文字列をテキストに表示
        callButton.text = data

        //ボタンを連打できないようにする。しばらく操作しないと解除。
        if (callButton.text == getString(R.string.btn_destination_search)){
            // Only the search label passes 500 as the first argument to setOnSingleClickListener;
            // the accept label uses the extension's default.
            callButton.setOnSingleClickListener(500,  listener = {
                startCallButtonActivity()
            })
        }else{
            callButton.setOnSingleClickListener {
                startCallButtonActivity()
            }
        }
    }

    // 呼出ボタン押したときの処理
    private fun startCallButtonActivity()
    {
        //ズームレベルが19以上か調べる
        //以上の場合、目的値予約画面へ遷移
        //未満の場合、メッセージ表示して処理を終了する。
        if (mapService.getZoomLevel() >= 19.0f){

            //選択した降車位置を座標にしてorderDispatchRequest.orderDispatch.destinationにセットする。
            val latLng = mapService.getTarget()

            // Creates the Location when it is absent, then writes the current camera target into
            // it. The reverse-geocoding request therefore always sends the point at the centre of
            // the map when the button was tapped.
            if (selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint == null) {
                selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint = Location()
            }
            selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location.lat = latLng.latitude
            selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location.lon = latLng.longitude

            // プログレス表示
            Utils.showProgress(this, this.layoutInflater)

            //目的地住所を取得
            getDestinationAddressByLocation()

        } else {

            //ズームレベルを19にする
            mapService.setZoomlevel(19.0f)

            //フッター表示を変更
            val data = getString(R.string.accept_up_text_other_destination)
            // Example: a tap at zoom 17.5 only zooms to 19 and switches the label to the accept
            // text. The next tap, at 19 or more, stores the centre and starts the address lookup.
            setCallButtonTextAndListener(data)
        }
    }

    // 概要:自動遷移の処理
    private fun autoCallButtonActivity()
    {
        // Unlike the call button, this path skips the zoom check and uses the destination already
        // in the request instead of the map centre. With no destination point it returns before
        // showing progress, so no dismissal is needed.
        LogUtils().d()

        if (selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint == null) {
            return
        }

        // プログレス表示
        Utils.showProgress(this, this.layoutInflater)

        //目的地住所を取得
        getDestinationAddressByLocation()
    }

    // 目的地住所を取得
    private fun getDestinationAddressByLocation()
    {
        // Requires destination.locationPoint to be non-null. Both callers ensure this:
        // startCallButtonActivity creates it, and autoCallButtonActivity returns when it is
        // missing.
        LogUtils().d()

        //顧客のアプリキーを取得する。
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        //座標から住所を検索する。
        val getAddressByLocationRequest = GetAddressByLocationRequest()
        // The same fixed appCompanyCode is also sent in the area-check request.
        getAddressByLocationRequest.getAddressByLocation.appCompanyCode = "000001"
        getAddressByLocationRequest.getAddressByLocation.appKey           = sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        getAddressByLocationRequest.getAddressByLocation.location         = selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location
        getAddressByLocationRequest.getAddressByLocation.languageCode     = LangUtil().GetLanguageCode()

        //座標から住所を検索
        GetAddressByLocationManager(this, getSharedPreferences("MKtaxi", Context.MODE_PRIVATE), getAddressByLocationRequest)
        {
            // The reply goes to getDestinationAddressByLocationCallBack. The progress shown by the
            // caller stays up until that callback or the area check dismisses it.
            getDestinationAddressByLocationCallBack(it)

        }.startProcess(Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION)
    }

    // 座標から住所を検索CallBack
    private fun getDestinationAddressByLocationCallBack(result : ConnectionHelper.Companion.Result<GetAddressByLocationResult>)
    {
        // Every error branch here dismisses the progress the caller showed. The success branch
        // leaves it visible for the area check, whose manager lambda dismisses it.
        LogUtils().d()

        // Same error-text company choice as in getLocationByAddressCallback; orderDispatch is
        // forced with !! here too.
        val companyCode = selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch!!.companyCodes.firstOrNull() ?: selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status)
        {
            //呼出成功
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {

                if (result.data?.success!!)
                {
                    //住所の取得に失敗したとき
                    if (result.data?.response?.address == null || result.data?.response?.address == "") {

                        // An empty string counts as a missing address, so the destination is never
                        // given a blank address by this method.
                        LogUtils().d("API成功: " + "該当住所なし")
                        runOnUiThread {

                            //プログレス非表示
                            Utils.dismissProgress()

                            val title = getString(R.string.common_dialog_title_info)
                            val message = getString(R.string.common_dialog_message_reversegeocodeselectedlocationerror, getString(R.string.destination_location))
                            val buttonText = getString(R.string.btn_close)
                            Utils.showErrorDialog(this, title, message, buttonText)
                        }

                    } else {

                        // 目的地座標・住所設定
                        selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.address = result.data?.response!!.address
                        // address and displayAddress both get the same geocoded text, and
                        // isLandmark is set to false for a destination resolved from coordinates.
                        // The area check then continues with the progress still showing.
                        selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.displayAddress = result.data?.response!!.address
                        selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.isLandmark = false

                        // 車両種別による営業エリアのチェック
                        checkDestinationBusinessArea()

                    }
                }
                else
                {
                    LogUtils().d("API失敗: errorCode = " + result.data?.errorCode)

                    runOnUiThread {

                        //プログレス非表示
                        Utils.dismissProgress()

                        val title = Utils.getErrorTitle(this, companyCode, errorCode)
                        val message = Utils.getErrorMessage(this@SelectDestinationLocationActivity, companyCode, errorCode)
                        val closeButtonText = getString(R.string.btn_close)
                        Utils.showErrorDialog(this, title, message, closeButtonText)
                    }
                }
            }
            //呼出失敗
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")

                runOnUiThread {

                    //プログレス非表示
                    Utils.dismissProgress()

                    val title = Utils.getErrorTitle(this, companyCode, errorCode)
                    val message = Utils.getErrorMessage(this@SelectDestinationLocationActivity, companyCode, errorCode)
                    val closeButtonText = getString(R.string.btn_close)
                    Utils.showErrorDialog(this, title, message, closeButtonText)
                }
            }
            //タイムアウト
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")

                runOnUiThread {

                    //プログレス非表示
                    Utils.dismissProgress()

                    val title = getString(R.string.common_dialog_title_connecterror)
                    // Two format arguments: the destination label and the shared timeout text.
                    val message = getString(R.string.common_dialog_message_reversegeocodeselectedlocationtimeout, getString(R.string.destination_location), getString(R.string.common_dialog_message_timeout))
                    val buttonText = getString(R.string.btn_close)
                    Utils.showErrorDialog(this, title, message, buttonText)
                }
            }
        }

    }

    // 車両種別による営業エリアのチェック
    private fun checkDestinationBusinessArea()
    {
        // Builds the area check for the destination. location is the stored destination point,
        // locationType is DESTINATION, and the pickup company is sent as departureTaxiCompanyCode.
        LogUtils().d()

        // 顧客のアプリキーを取得する。
        var sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // 車両種別による営業エリアのチェック.
        val isInBusinessAreaRequest = IsInBusinessAreaRequest()
        isInBusinessAreaRequest.isInBusinessArea.appKey               = sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        isInBusinessAreaRequest.isInBusinessArea.appCompanyCode       = "000001"
        isInBusinessAreaRequest.isInBusinessArea.location             = selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location
        isInBusinessAreaRequest.isInBusinessArea.orderType            = selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.orderType

        isInBusinessAreaRequest.isInBusinessArea.locationType                = Constans.LOCATION_TYPE.DESTINATION.value
        isInBusinessAreaRequest.isInBusinessArea.departureTaxiCompanyCode    = selectDestinationLocationArgs?.pickupLocationCompanyCode
        // The current-location company code is sent only for MODE_NOW orders; for other order
        // types that field keeps the request's default.
        if (selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.orderType == Constans.TAXI_MODE.MODE_NOW.value) {
            isInBusinessAreaRequest.isInBusinessArea.currentLocationTaxiCompanyCode = selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        }

        //車両種別による営業エリアのチェック
        IsInBusinessAreaManager(this, getSharedPreferences("MKtaxi", Context.MODE_PRIVATE), isInBusinessAreaRequest) {

            //プログレス非表示
            Utils.dismissProgress()

            // Progress is dismissed before the callback runs for every status, so the dialogs and
            // navigation that follow never run with it still on screen.
            checkDestinationBusinessAreaCallBack(it)

        }.startProcess(Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA)
    }

    // 車両種別による営業エリアのチェックCallBack
    // チェック後、出発地と目的地の条件でタクシー会社選択ダイアログを表示する。
    private fun checkDestinationBusinessAreaCallBack(result : ConnectionHelper.Companion.Result<IsInBusinessAreaResult>)
    {
        // Decides the single company code that ends up in companyCodes. Destination inside the
        // area: pickup outside gives the destination's company; isGroupOsaka(pickup) with
        // isGroupKyoto(destination) lets the user choose; otherwise the pickup company.
        // Destination outside (NOT_DATA): pickup outside gives an error, else the pickup company.
        // Each path clears the list before adding, leaving exactly one code.
        LogUtils().d()

        val companyCode = selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch!!.companyCodes.firstOrNull() ?: selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status)
        {
            //呼出成功
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {

                if (result.data!!.success)
                {
                    LogUtils().d("営業エリア内: ")

                    // Only the first returned company is used. first() throws on an empty list,
                    // and response, taxiCompanies and later taxiCompanyCode are forced with !!, so
                    // a success reply must list at least one company with a code.
                    val taxiCompanyCode = result.data!!.response!!.taxiCompanies!!.first().taxiCompanyCode
                    if (selectDestinationLocationArgs!!.pickupLocationIsOutBusinessArea){
                        // 乗車位置が営業エリア外
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.clear()
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.add(taxiCompanyCode!!)
                        startShowRouteInfoActivity()
                    }
                    else {
                        val pickupLocationCompanyCode = selectDestinationLocationArgs!!.pickupLocationCompanyCode
                        if (Utils.isGroupOsaka(pickupLocationCompanyCode) && Utils.isGroupKyoto(taxiCompanyCode)) {
                            selectOrderCompany(taxiCompanyCode!!)
                        } else {
                            selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.clear()
                            selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.add(pickupLocationCompanyCode!!)
                            startShowRouteInfoActivity()
                        }
                    }
                }
                else if(result.data!!.errorCode == Constans.ERROR_CODE.NOT_DATA.value)
                {
                    LogUtils().d("営業エリア外: " + result.data!!.errorCode)

                    // Both points outside the area stop the flow with an error dialog and leave
                    // the request unchanged.
                    if (selectDestinationLocationArgs!!.pickupLocationIsOutBusinessArea){

                        // 乗車も降車も営業エリア外
                        runOnUiThread {
                            val title = getString(R.string.common_dialog_title_error)
                            val message = getString(R.string.common_dialog_message_outofbusinessareadistination)
                            val closeButtonText = getString(R.string.btn_close)
                            Utils.showErrorDialog(this, title, message, closeButtonText)
                        }
                    }
                    else{
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.clear()
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.add(selectDestinationLocationArgs!!.pickupLocationCompanyCode!!)
                        startShowRouteInfoActivity()
                    }
                }
                else if(result.data!!.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value)
                {
                    //配車禁止
                    LogUtils().d("API失敗: errorCode = " + result.data!!.errorCode)

                    // For DISPATCH_PROHIBITION the server supplies the dialog title and message,
                    // and both are forced non-null, unlike the locally chosen texts of the other
                    // errors.
                    runOnUiThread {

                        // サーバレスポンスよりエラータイトル、メッセージを取得する。
                        val title = result.data!!.response!!.displayErrorTitle!!
                        val message = result.data!!.response!!.displayErrorMessage!!
                        val closeButtonText = getString(R.string.btn_close)
                        Utils.showErrorDialog(this, title, message, closeButtonText)
                    }
                }
                else
                {
                    // Any other error code falls back to Utils texts chosen by company and error
                    // code.
                    LogUtils().d("API失敗:")
                    runOnUiThread {

                        val title = Utils.getErrorTitle(this, companyCode, errorCode)
                        val message = Utils.getErrorMessage(this@SelectDestinationLocationActivity, companyCode, errorCode)
                        val closeButtonText = getString(R.string.btn_close)
                        Utils.showErrorDialog(this, title, message, closeButtonText)
                    }
                }
            }
            //呼出失敗
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")

                runOnUiThread {
                    val title = Utils.getErrorTitle(this, companyCode, errorCode)
                    val message = Utils.getErrorMessage(this@SelectDestinationLocationActivity, companyCode, errorCode)
                    val closeButtonText = getString(R.string.btn_close)
                    Utils.showErrorDialog(this, title, message, closeButtonText)
                }
            }
            //タイムアウト
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")

                runOnUiThread {
                    val title = getString(R.string.common_dialog_title_connecterror)
                    // Unlike the other two callbacks, the area-check timeout shows only the shared
                    // timeout text, without a format string.
                    val message = getString(R.string.common_dialog_message_timeout)
                    val buttonText = getString(R.string.btn_close)
                    Utils.showErrorDialog(this, title, message, buttonText)
                }

            }
        }
    }

    private fun selectOrderCompany(destinationLocationCompanyCode: String)
    {
        // Reached only from the area-check callback, when both points are inside the area,
        // Utils.isGroupOsaka accepts the pickup code and Utils.isGroupKyoto accepts the
        // destination code.
        LogUtils().d()

        //今予約を表示させない。
        if(selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch != null) {
            // MODE_NOW orders get no choice: the dialog's button always keeps the pickup company
            // and opens the route screen, and the method returns before the choice dialog is
            // built.
            if (selectDestinationLocationArgs?.orderDispatchRequest?.orderDispatch?.orderType == Constans.TAXI_MODE.MODE_NOW.value) {
                runOnUiThread {
                    val title = getString(R.string.common_dialog_title_info)
                    val message = getString(R.string.message_show_to_select_dialog_company)
                    val okButtonText = getString(R.string.btn_close)
                    Utils.showDialog(this, title, message, okButtonText, { _, _ ->
                        // 乗車時
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.clear()
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.add(selectDestinationLocationArgs!!.pickupLocationCompanyCode!!)
                        startShowRouteInfoActivity()
                    })
                }
                return
            }
        }

        //マスターの会社名を取得
        val pickupLocationCompanyName = ActivityList.getMaster(this).response!!.taxiCompanies!!.find { it.taxiCompanyCode == selectDestinationLocationArgs?.pickupLocationCompanyCode }?.taxiCompanyName
        // Names are looked up by code in the master's taxiCompanies, and an unknown code yields a
        // null list item. The master response and its company list are forced with !!.
        val destinationLocationCompanyName = ActivityList.getMaster(this).response!!.taxiCompanies!!.find { it.taxiCompanyCode == destinationLocationCompanyCode }?.taxiCompanyName

        // 目的地位置の会社を選択
        val dialogView: View = LayoutInflater.from(this).inflate(R.layout.select_company_dialog, null)

        val message = dialogView.findViewById<TextView>(R.id.message)
        message.text = getString(R.string.message_show_to_select_dialog_company)

        //乗車・降車位置の会社を選択できるようにする。
        //同じ場合は同じものが一つ追加される。
        val companys = arrayOf<CharSequence?>(pickupLocationCompanyName, destinationLocationCompanyName)

        val companyDialog = AlertDialog.Builder(this).apply {
            // Not cancelable, so back and outside taps do not dismiss it; the flow continues only
            // after a company is picked.
            setCancelable(false)
            setTitle(getString(R.string.title_show_to_select_dialog_company))
            setView(dialogView)
            setItems(companys)
            { _, which ->

                val selected = Constans.SELECT_ORDER_COMPANY.values()[which]
                // The tapped index goes through SELECT_ORDER_COMPANY.values(), so the enum's
                // declaration order must match the array: index 0 must be PICKUP_LOCATION_COMPANY
                // and index 1 DESTINATION_LOCATION_COMPANY. Reordering either one swaps the
                // companies chosen.
                when(selected) {
                    Constans.SELECT_ORDER_COMPANY.PICKUP_LOCATION_COMPANY -> {
                        // 乗車時
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.clear()
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.add(selectDestinationLocationArgs!!.pickupLocationCompanyCode!!)
                        startShowRouteInfoActivity()
                    }
                    Constans.SELECT_ORDER_COMPANY.DESTINATION_LOCATION_COMPANY -> {
                        // 降車時
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.clear()
                        selectDestinationLocationArgs!!.orderDispatchRequest?.orderDispatch?.companyCodes?.add(destinationLocationCompanyCode)
                        startShowRouteInfoActivity()
                    }
                    else -> {}
                }
            }
        }
        // The dialog is built on the calling thread and only shown through runOnUiThread.
        runOnUiThread {
            companyDialog.show()
        }

    }

    private fun startShowRouteInfoActivity(){

        LogUtils().d()

        //画面遷移
        val args = ShowRouteInfoActivity.ShowRouteInfoArgs(3)
        // Sends the request edited on this screen, forced non-null. The route screen replies
        // through showRouteInfoActivityLauncher.
        args.orderDispatchRequest = selectDestinationLocationArgs?.orderDispatchRequest!!
        val intent = Intent(this, ShowRouteInfoActivity::class.java)
        intent.putExtra("ShowRouteInfoActivity.SendData", args)
        showRouteInfoActivityLauncher.launch(intent)
    }

    /**
     * RESULT_OK ends this screen too, returning only the order ID. RESULT_CANCELED with data
     * replaces the request with the route screen's version, so edits made there persist and are
     * returned on back press. A cancel without data changes nothing.
     */
    private val showRouteInfoActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

        if (result.resultCode == Activity.RESULT_OK) {

            // An OK reply must carry data with a ShowRouteInfoResult; both are forced or cast
            // without checks.
            val data      = result.data!!
            val retParam  = data.getSerializableExtra("ShowRouteInfoResult") as ShowRouteInfoActivity.ShowRouteInfoResult
            val selectDestinationLocationResult = SelectDestinationLocationResult()
            selectDestinationLocationResult.orderId = retParam.orderId

            val intent = Intent()
            intent.putExtra(SelectDestinationLocationResult.KEY, selectDestinationLocationResult)
            setResult(RESULT_OK, intent)
            finish()

        } else if (result.resultCode == RESULT_CANCELED) {

            if (result.data != null) {

                val data      = result.data!!
                val retParam  = data.getSerializableExtra("ShowRouteInfoResult") as ShowRouteInfoActivity.ShowRouteInfoResult
                val orderDispatchRequest = retParam.orderDispatchRequest!!
                selectDestinationLocationArgs!!.orderDispatchRequest = orderDispatchRequest

                // In auto-next mode the map zooms to 19 and the label is switched, so the user can
                // confirm a different point by hand right away.
                if (selectDestinationLocationArgs?.isAutoNext == true){
                    mapService.setZoomlevel(19.0f)
                    //フッター表示を変更
                    val callbuttontext = getString(R.string.accept_up_text_other_destination)
                    setCallButtonTextAndListener(callbuttontext)
                }
            }
        }
    }


    override fun onResume()
    {
        LogUtils().d("onResume: ")
        super.onResume()

        // 場所取得開始
        if( selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint != null &&
            selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location.lat != 0.0 &&
            selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location.lon != 0.0)
        {
            // Centres on the stored destination only when it exists and both coordinates are
            // non-zero. Example: lat 35.0 with lon 0.0 falls back to the departure point. This
            // runs on every resume, so after returning from another screen the map recentres
            // there, not where the camera was left.
            mapService.startCurrentLocation(this, selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location.toLatLng(), Constans.CENTER_MARKER.TAXI_DESTINATION)
        }
        else
        {
            // 乗車位置に移動する。
            mapService.startCurrentLocation(this, selectDestinationLocationArgs!!.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location.toLatLng(), Constans.CENTER_MARKER.TAXI_DESTINATION)
        }

        //現在地へ移動ボタン
        val currentPointButton = findViewById<ImageView>(R.id.currentPointButton)
        // Registered again on every resume. Jumping to the device location also resets the label
        // to the search text.
        currentPointButton.setOnSingleClickListener {
            mapService.getDeviceLocation(this)

            //フッター表示を変更
            val buttontext = getString(R.string.btn_destination_search)
            setCallButtonTextAndListener(buttontext)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        LogUtils().d("dispatchTouchEvent: " + ev)
        super.dispatchTouchEvent(ev)
        // Every touch goes to the views first and then always to onTouchEvent as well, whose
        // result is returned instead of the views'. Drags handled by the map fragment therefore
        // still update the marker and the button label.
        return this.onTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        LogUtils().d("onTouchEvent: " + event)

        // 地図移動中か否か
        // true:地図移動中
        // false:地図移動中以外

        // 画面をタッチ → 地図移動開始
        if (!mapService.moveCenterMarker)
        {
            // The first touch switches the centre marker into its moving state. The flag stops
            // this from repeating on later touches until it is cleared, as onPause does.
            mapService.setMoveCenterMarker(true)
            //ピン画像を変更する。
            mapService.moveCenterMarker(this)
        }
        // Relabels the button on every touch by the current zoom; setCallButtonTextAndListener
        // ignores a label that has not changed.
        if ( mapService.getZoomLevel() >= 19.0f)
        {
            // 「この場所を降車位置に設定」を選択できるようにする。
            val data = getString(R.string.accept_up_text_other_destination)
            setCallButtonTextAndListener(data)
        }
        else
        {
            // 「目的値を検索」を選択できるようにする。
            val data = getString(R.string.btn_destination_search)
            setCallButtonTextAndListener(data)
        }

        // event is forced with !!. Only ACTION_UP, the end of a drag, triggers the zoom check.
        when(event!!.action) {

            // 画面からの指を離す → 地図移動終了
            MotionEvent.ACTION_UP -> {

                // ズームレベルチェック
                mapService.checkZoomLevel()
            }
        }

        return super.onTouchEvent(event)
    }

    // 画面を遷移する際に呼ばれるメソッド
    override fun onPause() {
        LogUtils().d("onPause: ")
        super.onPause()

        // 場所取得終了
        mapService.setMoveCenterMarker(false)
        // Resetting the flag lets the first touch after resuming switch the marker into its moving
        // state again. Location updates stop while paused, and onResume starts them again.
        mapService.stopCurrentLocation()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d("onSaveInstanceState: ")
        super.onSaveInstanceState(outState)

        // Saves the live args, including destination and company edits, for restoreInstanceState
        // to read after recreation.
        val backup = BackUpData()
        backup.args = selectDestinationLocationArgs
        outState.putSerializable(BackUpData.KEY, backup)
    }

    override fun onBackPressed()
    {
        LogUtils().d("onBackPressed: ")
        // Back, including the header back button, returns RESULT_CANCELED but still hands the
        // current request to the caller. A destination or company set here is therefore passed
        // back even when no order was placed.
        val selectDestinationLocationResult = SelectDestinationLocationResult()
        selectDestinationLocationResult.orderDispatchRequest = selectDestinationLocationArgs!!.orderDispatchRequest

        val intent = Intent()
        intent.putExtra(SelectDestinationLocationResult.KEY, selectDestinationLocationResult)
        setResult(RESULT_CANCELED, intent)
        finish()
    }

}
