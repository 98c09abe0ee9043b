/*
 * Lets the user choose the non-airport end of an airport transfer, then builds the order and opens
 * the reservation input screen. The point can come from landmark lists grouped into tabs, from the
 * map centre marker, from an address search or from a favourite. A chosen point is
 * reverse-geocoded in getAddressByLocation. It then goes through a business-area check that picks
 * the taxi company. After that comes a chain of requests for car types, options and two airport
 * transfer spots, and each request starts only from the previous one's success callback. All state
 * lives in one Serializable Args object, restored from the saved bundle or the intent before
 * anything reads it, filled by the callbacks, saved on recreation and returned to the caller on
 * back.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAddressByLocationManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferOptionsManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferSpotManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCarTypesManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLandmarksForAirportTransferManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLocationByAddressManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist.AirportTransferLandmarkListAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleChildClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.airporttransfer.InputExtensionData
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotResult
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForAirportTransferRequest
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForAirportTransferResult
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.LocationManager
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.common.SelectSearchResultLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity
import java.io.Serializable
import java.util.Calendar

class SelectAirportTransferLocationActivity : BaseActivity(), OnItemClickListener {
    private var started : Boolean = false
    /**
     * Map wrapper handed to getMapAsync in onCreate as the callback that receives the map. Its
     * zoomLevel and getTarget decide whether a call-button press zooms in or selects the map
     * centre.
     */
    private val mapService : MapServices = MapServices()
    /**
     * One-shot device location listener created in checkCurrentLocation near the end of onCreate.
     * Because it is lateinit, onDestroy checks isInitialized before unregistering it.
     */
    private lateinit var locationCallback : LocationCallback
    private val locationManager : LocationManager = LocationManager(this)
    /**
     * Last device fix from checkCurrentLocation, used only to derive the company code for address
     * searches. It stays null until the first location result arrives.
     */
    private var nowLocation : CommonArgs.LatLngData? = null
    /**
     * Assigned partway through onCreate. Request builders read the app key from it, so no request
     * may start before that assignment.
     */
    private lateinit var preferences : SharedPreferences
    /**
     * The screen's single state object. restoreInstanceState assigns it at the top of onCreate,
     * and every later read depends on that having happened first. Callbacks write API results into
     * it, and onSaveInstanceState stores the whole object.
     */
    private lateinit var args : Args
    private var getLandmarksForAirportTransferManager : GetLandmarksForAirportTransferManager? = null


    /**
     * Looked up once in onCreate, while setCallButtonTextAndListener looks the same view up again
     * by id instead of using this field.
     */
    private lateinit var callButton: AppCompatTextView

    companion object {
        /**
         * Group key for landmarks whose landmarkSubtypeId is null, so extractSubTypes still gives
         * them a group of their own.
         */
        const val SUB_TYPE_ID_FOR_NULL: Int = -1
    }

    /*************************************************************
     * 内部クラス
     ************************************************************/
    class Args : Serializable {
        /**
         * Passed in as an intent extra under KEY and saved again inside BackUpData. landmarkTypes
         * stays null until the landmark request finishes. A non-null value, even the empty list
         * stored after a failed request, makes onCreate build the tabs from it without asking
         * again.
         */
        var landmarkTypes : List<GetLandmarksForAirportTransferResult.LandmarkType>? = null
        /**
         * The airport landmark for this transfer. Its landmarkId goes into the landmark,
         * business-area, option and spot requests, and its location and display name fill the
         * airport end of the order. The spot request made with ouro true replaces it with the
         * first spot returned.
         */
        var airportTransferSpot : GetAirportTransferSpotResult.AirportTransferSpot =
            GetAirportTransferSpotResult.AirportTransferSpot()
        /**
         * Filled by the spot request made with ouro false, which asks about the opposite flight
         * type. It is passed unchanged to the reservation input screen.
         */
        var airportTransferSpotFukuro : GetAirportTransferSpotResult.AirportTransferSpot =
            GetAirportTransferSpotResult.AirportTransferSpot()
        /**
         * Order under construction. The chosen point, the company code and the car type are
         * written into it here. The reservation screen can hand back an edited copy, and back
         * press returns it to the caller.
         */
        var orderDispatchRequest : OrderDispatchRequest = OrderDispatchRequest()
        /**
         * Options and settings are stored together by getAirportTransferOptionsCallback.
         * startInputReservationInfoATActivity requires the settings to be non-null when it runs.
         */
        var airportTransferOptions : List<GetAirportTransferOptionsResult.AirportTransferOptionsObject>? = null
        var airportTransferSetting : GetAirportTransferOptionsResult.AirportTransferSettingsObject? = null
        /**
         * Filled by getCarTypesCallback. initDefaultCarTypeOfOrder reads it to pick or check the
         * order's car type.
         */
        var carTypeResponse : GetCarTypesResult.GetCarTypesResponseObject? = null
        var inputExtension : InputExtensionData = InputExtensionData()

        companion object {
            const val KEY : String = "SelectAirportTransferLocationActivity.SendData"
        }
    }

    /**
     * Result handed to the caller in one of two forms. onBackPressed sends only
     * orderDispatchRequest with RESULT_CANCELED. The reservation launcher sends only orderId with
     * RESULT_OK.
     */
    class SelectAirportTransferLocationResult : Serializable{
        var orderDispatchRequest : OrderDispatchRequest? = null
        var orderId : String? = null

        companion object {
            const val KEY : String = "SelectAirportTransferLocationResult"
        }
    }

    /**
     * Wrapper used only in the saved-instance bundle. Its presence under KEY lets
     * restoreInstanceState tell a recreation apart from a fresh start.
     */
    class BackUpData : Serializable{
        var args : Args? = null

        companion object {
            const val KEY : String = "SelectAirportTransferLocationActivity.BackUp"
        }
    }

    /*************************************************************
     * コールバッククラス
     ************************************************************/
    //ランドマークタイプ取得
    private fun getLandmarksForAirportTransferCallback(
        result : ConnectionHelper.Companion.Result<GetLandmarksForAirportTransferResult>
    ){
        // Called by the landmark manager. Tab and view building is posted to the UI thread. On
        // failure an empty list is stored rather than null, so the screen shows only the map and a
        // later recreation from saved state does not send the request again.
        LogUtils().d("getLandmarksForAirportTransfer: ")

        runOnUiThread(Runnable {
            // Success needs both a SUCCESS status and success true in the body. Any other
            // combination is handled exactly like an empty type list.
            if(result.status == ConnectionHelper.Companion.Result.Status.SUCCESS && result.data?.success == true){
                LogUtils().d("API処理成功:")
                args.landmarkTypes = result.data!!.response!!.landmarkTypes
                this.setTabsFromList(result.data!!.response!!.landmarkTypes)
            } else {
                args.landmarkTypes = ArrayList()
                this.setTabsFromList(ArrayList())
            }
        })
    }

    private fun setTabsFromList(list: List<GetLandmarksForAirportTransferResult.LandmarkType>) {
        // An empty type list, including the failure case, hides the tabs, the list and the map
        // title and leaves only the map. Otherwise one tab is built per type, followed by a
        // trailing map tab.
        if (list.isEmpty()) {
            this.showOnlyMap()
        } else {
            this.showTabsWithMap(list)
        }
    }
    private fun showOnlyMap() {
        val tabHolder : TabLayout = findViewById(R.id.airportTab)
        val tabContentArea  : ExpandableListView = findViewById(R.id.airportTabList)
        val tabMapArea  : LinearLayout = findViewById(R.id.airportTabMap)
        val mapTitleLayout : LinearLayout = findViewById(R.id.mapTitleLayout)
        val mapTitleIndicator : View = findViewById(R.id.mapTitleIndicator)
        mapTitleLayout.visibility = View.GONE
        mapTitleIndicator.visibility = View.GONE
        tabHolder.visibility = View.GONE
        tabContentArea.visibility = View.GONE
        tabMapArea.visibility = View.VISIBLE
    }

    private fun showTabsWithMap(list: List<GetLandmarksForAirportTransferResult.LandmarkType>) {
        val tabHolder : TabLayout = findViewById(R.id.airportTab)
        val tabContentArea  : ExpandableListView = findViewById(R.id.airportTabList)
        val tabMapArea  : LinearLayout = findViewById(R.id.airportTabMap)
        // The first type's landmarks are shown before any tab event fires. initialList is a var
        // captured by both listeners below, so a child click always indexes into the groups of the
        // most recently shown landmark tab. Selecting the map tab leaves initialList unchanged.
        var initialList = this.extractSubTypes(list[0].landmarks!!)
        val adapter : AirportTransferLandmarkListAdapter = AirportTransferLandmarkListAdapter(this, initialList, "AirportTransfer")
        tabContentArea.setAdapter(adapter)
        tabContentArea.setDivider(null)
        // When all landmarks fall into a single subtype group, that group is opened at once so its
        // items show without an extra tap.
        if(initialList.size == 1){
            tabContentArea.expandGroup(0)
        }

        // Each tab's id is set to the landmark type id, which onTabSelected uses to find the type
        // again.
        for(landmarkType : GetLandmarksForAirportTransferResult.LandmarkType in list){
            tabHolder.addTab(
                tabHolder.newTab()
                    .setId(landmarkType.landmarkTypeId)
                    .setText(landmarkType.landmarkTypeName)
            )
        }
        // Map tab, added last and recognised in onTabSelected by its id of -1.
        tabHolder.addTab(
            tabHolder.newTab()
                .setId(-1)
                .setText(R.string.tab_map)
        )
        tabHolder.setSelectedTabIndicatorColor(getColor(R.color.color_8578C6))
        tabHolder.setTabTextColors(
            getColor(R.color.color_231815),
            getColor(R.color.color_8578C6)
        )
        tabHolder.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // 地図タブ選択時は地図のみ表示
                if (tab.id == -1) {
                    tabContentArea.visibility = View.GONE
                    tabMapArea.visibility = View.VISIBLE
                    return
                }
                // A tab id that matches no type is ignored. Otherwise the list gets a new adapter
                // built from that type's landmarks regrouped by subtype, and it replaces the map
                // view.
                val selectedType = list.firstOrNull { it.landmarkTypeId == tab.id } ?: return
                initialList = extractSubTypes(selectedType.landmarks!!)
                tabContentArea.setAdapter(
                    AirportTransferLandmarkListAdapter(
                        this@SelectAirportTransferLocationActivity,
                        initialList,
                        "AirportTransfer"
                    )
                )
                if (initialList.size == 1) {
                    tabContentArea.expandGroup(0)
                }
                tabMapArea.visibility = View.GONE
                tabContentArea.visibility = View.VISIBLE
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // ランドマーク選択時は選択地点の住所を取得
        tabContentArea.setOnSingleChildClickListener { _, _, groupPosition, childPosition, _ ->
            val landmark = initialList[groupPosition][childPosition]
            // A landmark click skips the call button's zoom step and goes straight to reverse
            // geocoding. The landmark is passed along so its display name and id go into the order
            // instead of the geocoded address.
            getAddressByLocation(landmark.location, landmark)
            true
        }
    }

    /**
     * Groups landmarks by landmarkSubtypeId, one inner list per subtype, in the order each subtype
     * first appears. Null subtypes share the SUB_TYPE_ID_FOR_NULL group, and an empty input gives
     * an empty result.
     */
    fun extractSubTypes(landmarkList: List<GetLandmarksForAirportTransferResult.Landmark>):
            ArrayList<ArrayList<GetLandmarksForAirportTransferResult.Landmark>> {
        // LinkedHashMap keeps insertion order. For items a, b, c, d with subtype ids 3, null, 3, 5
        // the result is [[a, c], [b], [d]].
        val subTypeIdAndListMap = LinkedHashMap<Int, ArrayList<GetLandmarksForAirportTransferResult.Landmark>>()
        for (item in landmarkList) {
            val subTypeId = item.landmarkSubtypeId ?: SUB_TYPE_ID_FOR_NULL
            if(!subTypeIdAndListMap.contains(subTypeId)){
                subTypeIdAndListMap.put(subTypeId, arrayListOf())
            }
            subTypeIdAndListMap[subTypeId]!!.add(item)
        }
        val result : ArrayList<ArrayList<GetLandmarksForAirportTransferResult.Landmark>> = ArrayList()
        for(subTypeBucket : ArrayList<GetLandmarksForAirportTransferResult.Landmark>
            in subTypeIdAndListMap.values){
            result.add(subTypeBucket)
        }
        return result
    }

    /*************************************************************
     * ライフサイクルコールバック
     ************************************************************/
    override fun onResume() {
        LogUtils().d()
        super.onResume()

        // The centre marker kind depends on whether flightType is 1, as do the search icon and the
        // call-button texts. onPause stops this tracking, so it is restarted on every resume.
        if (args.orderDispatchRequest!!.orderDispatch.airpotTransferOrders!!.flightType == 1) {
            mapService.startCurrentLocation(this, LatLng(0.0,0.0), Constans.CENTER_MARKER.AIRPORT_PICKUP)
        } else {
            mapService.startCurrentLocation(
                this,
                LatLng(0.0, 0.0),
                Constans.CENTER_MARKER.AIRPORT_DESTINATION
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d("onCreate: ")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_location_layout)
        // Must run before anything that reads args. The call button text and the search icon below
        // both depend on the order's flightType.
        this.restoreInstanceState(savedInstanceState)
        setTabHeader(getString(R.string.select_airport_transfer_location), Constans.HEADER_TYPE.AIRPORT_TRANSFER)
        CommonFunction.menuHide(this)

        val messageArea = findViewById<LinearLayout>(R.id.LinearLayoutMessage)
        val inflater = layoutInflater
        // Inflates the shared message layout into this screen's message area, then sets
        // message_text to the pickup-location prompt.
        inflater.inflate(R.layout.message_layout, messageArea)
        (findViewById<TextView>(R.id.message_text)).apply {
            setTextColor(getColor(R.color.color_231815))
            setText(R.string.message_pickupLocation)
        }

        // 戻るボタンの設定
        val backButton = getBackButton()
        backButton.setOnSingleClickListener{
            onBackPressed()
        }

        // 検索ボタンの設定
        val searchBox : TextView = findViewById(R.id.searchBox)
        setSearchBox(searchBox)
        val searchButton: ImageView = findViewById(R.id.searchButton)
        setSearchButtonOnClickListener(searchButton, searchBox)

        // コールボタンの設定
        callButton = findViewById(R.id.callButton)
        callButton.setBackgroundResource(R.drawable.lg_r_purple_btn)
        // The call button starts with the expanding (zoom-in) label. setCallButtonOnClickListener
        // then attaches the matching click handler.
        callButton.text = getExpandingButtonText()
        setCallButtonOnClickListener(callButton)

        val taxiStopButton : ImageView = findViewById(R.id.taxiStopButton)
        taxiStopButton.setBackgroundResource(R.drawable.airport_map_car)

        val favListButton : ImageView = findViewById(R.id.favListButton)
        favListButton.setImageResource(R.drawable.airport_map_btn_favorite_btn)
        setFavListButtonOnClickListener(favListButton)

        //検索アイコン更新
        val searchIcon : ImageView = findViewById(R.id.searchIcon)
        // The search icon also follows whether flightType is 1.
        if (args.orderDispatchRequest!!.orderDispatch.airpotTransferOrders!!.flightType == 1) {
            searchIcon.setImageResource(R.drawable.airport_search_icon_origin)
        } else {
            searchIcon.setImageResource(R.drawable.call_search_icon_origin_flag_purple)
        }

        // Must stay above startGetLandmarksForAirport below, which reads the app key from these
        // preferences.
        preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val mapFragment : SupportMapFragment = supportFragmentManager.findFragmentById(
            R.id.mapFragment
        ) as SupportMapFragment
        // mapService is given to getMapAsync as the callback that receives the map.
        mapFragment.getMapAsync(mapService)
        

        //現在地取得ボタンの設定
        val currentPointButton : ImageView = findViewById(R.id.currentPointButton)
        currentPointButton.setImageResource(R.drawable.airport_map_btn_current_btn)
        currentPointButton.setOnSingleClickListener {
            mapService.getDeviceLocation(this)
            // After recentring on the device, the call button goes back to its zoom-in label and
            // listener.
            setCallButtonTextAndListener(getExpandingButtonText())
        }


        // After a recreation the saved args already hold landmarkTypes, possibly as an empty list,
        // so the tabs are rebuilt from them. Only a fresh start sends the landmark request.
        if (args.landmarkTypes == null) {
            startGetLandmarksForAirport()
        } else {
            this.setTabsFromList(args.landmarkTypes!!)
        }


        // Starts the one-shot location fix that address searches later use.
        this.checkCurrentLocation()
    }

    private fun startGetLandmarksForAirport(){
        // Asks for landmarks belonging to the airport landmark, in the current language. The
        // answer arrives in getLandmarksForAirportTransferCallback.
        val request = GetLandmarksForAirportTransferRequest()
        request.getLandmarksForAirportTransfer.languageCode = LangUtil().GetLanguageCode()
        request.getLandmarksForAirportTransfer.appKey = Utils.getAppKey(preferences)
        request.getLandmarksForAirportTransfer.landmarkId = args.airportTransferSpot.landmark.landmarkId

        getLandmarksForAirportTransferManager = GetLandmarksForAirportTransferManager(
            this,
            preferences,
            request,
            {result -> this.getLandmarksForAirportTransferCallback(result)}
        )
        getLandmarksForAirportTransferManager!!.startProcess(Constans.PROCESS_NAME.GET_LANDMARKS_FOR_AIRPORT_TRANSFER)
    }


    override fun onItemClickListener(v: View, position: Int) {
        super.onItemClickListener(v, position)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()

        super.onSaveInstanceState(outState)
        // The whole args object is saved, including landmark data, fetched results and edits
        // returned by the reservation screen. A recreated activity therefore resumes with the same
        // order.
        val backupData = BackUpData()
        backupData.args = args
        outState.putSerializable(BackUpData.KEY, backupData)
    }

    override fun onPause() {
        LogUtils().d()

        super.onPause()
        // Cleared so that the first touch after resuming calls moveCenterMarker again (see
        // onTouchEvent).
        mapService.moveCenterMarker = false
        mapService.stopCurrentLocation()
    }

    override fun onDestroy() {
        LogUtils().d()

        // locationCallback is lateinit and only set by checkCurrentLocation at the end of
        // onCreate.
        if (::locationCallback.isInitialized) {
            locationManager.stopCurrentLocation(locationCallback)
        }
        super.onDestroy()
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?){
        // The saved bundle takes precedence over the intent extra, so changes made after launch
        // survive recreation. A fresh launch reads Args from the intent under Args.KEY.
        if(savedInstanceState != null){
            if(savedInstanceState.keySet().contains(BackUpData.KEY)){
                val backupData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
                args = backupData.args!!
                return
            }
        }
        args = intent.getSerializableExtra(Args.KEY) as Args
    }

    private fun checkCurrentLocation(){
        LogUtils().d()

        // Uses only the first location result. It copies latitude and longitude into a fresh
        // nowLocation and then unregisters itself, so later fixes are not received.
        locationCallback = object : LocationCallback() {

            override fun onLocationResult(result: LocationResult) {
                LogUtils().d()

                super.onLocationResult(result)
                nowLocation = CommonArgs.LatLngData()
                nowLocation?.lat = result.lastLocation.latitude
                nowLocation?.lon = result.lastLocation.longitude
                LogUtils().d("onLocationResult: ${nowLocation?.lat} : ${nowLocation?.lon}")

                locationManager.stopCurrentLocation(locationCallback)
            }
        }
        locationManager.startCurrentLocation(locationCallback)
    }

    private fun setSearchBox(searchBox : TextView){
        // 絵文字の入力を不可能に
        searchBox.filters += InputFilter { source, _, _, _, _, _ ->
            Utils.removeEmoji(source) ?: source
        }
    }

    private fun setSearchButtonOnClickListener(searchButton : ImageView, searchBox : TextView){
        // 入力文字列で地点検索
        searchButton.setOnSingleClickListener {
            // The box text is sent as typed, including empty text. Results come back in
            // getLocationByAddressCallback.
            getLocationByAddress(searchBox.text.toString())
        }
    }

    private fun setCallButtonOnClickListener(callButton : AppCompatTextView){
        LogUtils().d()

        // The text is blanked first because setCallButtonTextAndListener returns without attaching
        // a listener when the new text equals the current one. Clearing the button forces the
        // listener to be attached for the text set in onCreate.
        val text = callButton.text.toString()
        callButton.text = ""
        this.setCallButtonTextAndListener(text)
    }
    private fun setCallButtonTextAndListener(text : String){
        LogUtils().d()

        val button : AppCompatTextView = findViewById(R.id.callButton)
        // Touch events call this repeatedly, and the early return keeps the listener from being
        // re-registered each time. The listener changes only when the label changes. The expanding
        // label uses the overload with the 500 argument, and the other label uses the default one.
        if(button.text.toString() == text) {
            return
        }

        button.text = text

        if(text == this.getExpandingButtonText()) {
            button.setOnSingleClickListener(500) {
                startCallButtonActivity()
            }
        }else{
            button.setOnSingleClickListener {
                startCallButtonActivity()
            }
        }
    }

    private fun startCallButtonActivity(){
        LogUtils().d()

        // Two-step button. Below zoom 19 a press only zooms in to 19 and switches the label to the
        // specify text. At 19 or more the map centre becomes the chosen point and is
        // reverse-geocoded with no landmark. For example, a press at zoom 15 zooms in, and a
        // second press selects.
        if(mapService.zoomLevel >= 19f){
            //選択地点を取得
            val cameraPosition : LatLng = mapService.getTarget()
            val pickupAddress : CommonArgs.LatLngData = CommonArgs.LatLngData()
            pickupAddress.lat = cameraPosition.latitude
            pickupAddress.lon = cameraPosition.longitude
            getAddressByLocation(
                pickupAddress,
                null
            )
        }else{
            mapService.setZoomlevel(19f)
            this.setCallButtonTextAndListener(getSpecifyButtonText())
        }
    }

    fun getAddressByLocation(
        position : CommonArgs.LatLngData,
        selectedLandmark : GetLandmarksForAirportTransferResult.Landmark?
    ){
        LogUtils().d()

        val context = this
        // The progress dialog stays up through the business-area check and the whole fetch chain.
        // Each error path and the final step of the chain dismiss it.
        Utils.showProgress(context, this.getLayoutInflater(), context.getString(R.string.title_pointing_dialog))

        val request = GetAddressByLocationRequest()
        request.getAddressByLocation.appKey = Utils.getAppKey(preferences)
        request.getAddressByLocation.appCompanyCode = "000001"
        // The company code is derived by Utils from the coordinates being geocoded. Address search
        // instead uses the device location.
        request.getAddressByLocation.taxiCompanyCode = Utils.getTaiwanCompanyCode(
            context,
            position.lat,
            position.lon
        )
        request.getAddressByLocation.languageCode = LangUtil().GetLanguageCode()
        request.getAddressByLocation.location = position

        // position and selectedLandmark are carried into the callback, so the business-area check
        // and the order update use exactly this point.
        val getAddressByLocationManager = GetAddressByLocationManager(
            context,
            preferences,
            request
        ) { result ->
            getAddressByLocationCallback(result, position, selectedLandmark)
        }
        getAddressByLocationManager.startProcess(Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION)
    }
    private fun getAddressByLocationCallback(
        result : ConnectionHelper.Companion.Result<GetAddressByLocationResult>,
        position : CommonArgs.LatLngData,
        selectedLandmark : GetLandmarksForAirportTransferResult.Landmark?
    ) {
        LogUtils().d()

        val context =  this
        // Null when the order has no company codes yet. It is passed with the API error code, or
        // OTHER_ERROR when there is none, to Utils.getErrorTitle and getErrorMessage.
        val orderCompanyCode = args.orderDispatchRequest!!.orderDispatch.companyCodes.firstOrNull()
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if(result.data!!.success){
                    LogUtils().d("API処理成功:")
                    val address : String? = result.data!!.response?.address
                    // A successful call with a null or empty address is reported as a
                    // reverse-geocode error. The pickup or destination wording is chosen by
                    // whether flightType equals DEPARTURE.
                    if(address == null || address == "") {
                        runOnUiThread(Runnable {
                            Utils.dismissProgress()
                            if (args.orderDispatchRequest!!.orderDispatch.airpotTransferOrders!!.flightType
                                == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                                Utils.showErrorDialog(
                                    context,
                                    getString(R.string.common_dialog_title_info),
                                    getString(R.string.common_dialog_message_reversegeocodeselectedlocationerror,
                                        getString(R.string.ride_pickup)),
                                    getString(R.string.btn_close)
                                )
                            } else {
                                Utils.showErrorDialog(
                                    context,
                                    getString(R.string.common_dialog_title_info),
                                    getString(R.string.common_dialog_message_reversegeocodeselectedlocationerror,
                                        getString(R.string.destination_location)),
                                    getString(R.string.btn_close)
                                )
                            }
                        })
                        return
                    }
                    // Only a non-empty address continues. The progress dialog stays open, and the
                    // next step runs in isInBusinessArea.
                    this.isInBusinessArea(
                        position.lat,
                        position.lon,
                        address,
                        selectedLandmark
                    )
                    return
                } else {
                    LogUtils().d("API処理失敗:")
                    runOnUiThread(Runnable {
                        Utils.dismissProgress()
                        runOnUiThread(Runnable {
                            Utils.dismissProgress()
                            Utils.showErrorDialog(
                                context,
                                Utils.getErrorTitle(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                                Utils.getErrorMessage(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                                getString(R.string.btn_close)
                            )
                        })
                    })
                }
            }
            // A timeout gets its own dialog, with the same pickup or destination wording plus the
            // timeout text. Any other status uses the API error code mapping.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                runOnUiThread(Runnable {
                    Utils.dismissProgress()
                    if(args.orderDispatchRequest!!.orderDispatch.airpotTransferOrders!!.flightType
                        == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                        Utils.showErrorDialog(
                            context,
                            getString(R.string.common_dialog_title_connecterror),
                            getString(R.string.common_dialog_message_reversegeocodeselectedlocationtimeout,
                                getString(R.string.ride_pickup),
                                getString(R.string.common_dialog_message_timeout)
                            ),
                            getString(R.string.btn_close)
                        )
                    }else {
                        Utils.showErrorDialog(
                            context,
                            getString(R.string.common_dialog_title_connecterror),
                            getString(R.string.common_dialog_message_reversegeocodeselectedlocationtimeout,
                                getString(R.string.destination_location),
                                getString(R.string.common_dialog_message_timeout)
                            ),
                            getString(R.string.btn_close)
                        )
                    }
                })
            }
            else -> {
                runOnUiThread(Runnable {
                    Utils.dismissProgress()
                    runOnUiThread(Runnable {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            context,
                            Utils.getErrorTitle(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                            Utils.getErrorMessage(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                            getString(R.string.btn_close)
                        )
                    })
                })
            }
        }
    }

    private fun setFavListButtonOnClickListener(favListButton : ImageView){
        favListButton.setOnSingleClickListener {
            startFavoritesTopActivity()
        }
    }
    /*************************************************************
     * 画面遷移メソッド
     ************************************************************/
    private fun startFavoritesTopActivity(){
        LogUtils().d()

        // Opens favourites in FROM_MAP mode. The picked point comes back through
        // favoritesTopActivityLauncher.
        val intent : Intent = Intent(this, FavoritesTopActivity::class.java)
        val startArgs : FavoritesTopActivity.StartArgs = FavoritesTopActivity.StartArgs()
        startArgs.displayType = FavoritesTopActivity.FavoritesTopDisplayType.FROM_MAP
        intent.putExtra(
            "FavoritesTopActivity.StartArgs",
            startArgs
        )
        favoritesTopActivityLauncher.launch(intent)
    }
    /**
     * Launchers are created as property initialisers because AndroidX requires
     * registerForActivityResult to be called before the activity is started.
     */
    private val favoritesTopActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                result ->
            if (result != null && result.resultCode == RESULT_OK) {
                // A missing intent or extra ends the handler without any message. A valid
                // favourite only moves the camera, and the user still confirms the point with the
                // call button.
                val intent: Intent = result.data ?: return@registerForActivityResult
                val data = (intent.getSerializableExtra(
                    "FavoritesTopActivity.ResultArgsForMap")
                        ?: return@registerForActivityResult)
                        as FavoritesTopActivity.ResultArgsForMap
                val favoritePoint = data.favoritePoint!!
                mapService.setCamera(favoritePoint.location.toLatLng())

                // When flightType is 1, the favourite's pickupLocation is also copied into the
                // departure memo.
                if(args.orderDispatchRequest!!.orderDispatch.airpotTransferOrders!!.flightType == 1){
                    args.orderDispatchRequest!!.orderDispatch.departure.memo = data.pickupLocation
                }
            }
        }

    private val selectSearchResultLocationLauncher : ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                result ->
            if (result != null && result.resultCode == RESULT_OK) {
                val intent: Intent = result.data ?: return@registerForActivityResult
                val data = (intent.getSerializableExtra(
                    "SelectSearchResultLocationActivity.ResultArgs")
                        ?: return@registerForActivityResult)
                        as SelectSearchResultLocationActivity.ResultArgs

                val location = data.selectedLocation?.location
                // Moves the map to the chosen search result and clears the search box. Selection
                // still happens through the call button.
                mapService.setCamera(location!!.toLatLng())
                (findViewById<TextView>(R.id.searchBox)).text = ""
            }
        }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        LogUtils().d(ev.toString())

        // The super result is discarded, and every event also goes to this activity's
        // onTouchEvent. The marker and button-label logic therefore runs even for touches the map
        // or other views consume.
        super.dispatchTouchEvent(ev)
        return onTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        LogUtils().d(event.toString())

        // The first touch after each resume switches the centre marker into moving mode once,
        // because onPause clears the flag.
        if (!mapService.moveCenterMarker) {
            mapService.moveCenterMarker = true
            mapService.moveCenterMarker(this)
        }
        // The label follows the current zoom: 19 or more shows the specify text, anything less the
        // expanding text. setCallButtonTextAndListener ignores calls that would not change it.
        if (mapService.zoomLevel >= 19f) {
            setCallButtonTextAndListener(getSpecifyButtonText())
        } else {
            setCallButtonTextAndListener(getExpandingButtonText())
        }
        // event is assumed non-null here. The zoom level is rechecked only when a gesture ends.
        if (event!!.action == MotionEvent.ACTION_UP) {
            mapService.checkZoomLevel()
        }
        return super.onTouchEvent(event)
    }

    //地点検索フィールド：
    private fun getExpandingButtonText() : String{
        LogUtils().d()

        // Label for the zoom-in step of the call button. flightType 1 gets the search wording, and
        // any other value gets the destination search wording.
        return if (args.orderDispatchRequest!!.orderDispatch.airpotTransferOrders!!.flightType == 1) {
            getString(R.string.btn_search)
        } else {
            getString(R.string.btn_destination_search)
        }
    }
    //現在地機能：
    private fun getSpecifyButtonText() : String {
        LogUtils().d()

        // Label shown once zoom is 19 or more, when a press selects the map centre.
        return if (args.orderDispatchRequest!!.orderDispatch.airpotTransferOrders!!.flightType == 1) {
            getString(R.string.btn_search_up)
        } else {
            getString(R.string.accept_up_text_other_destination)
        }
    }

    fun getLocationByAddress(searchText : String){
        LogUtils().d()

        val context = this
        Utils.showProgress(context, this.getLayoutInflater(), context.getString(R.string.title_pointing_dialog))

        val preferences : SharedPreferences =
            getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = GetLocationByAddressRequest()
        request.getLocationByAddress.appCompanyCode = "000001"
        request.getLocationByAddress.appKey = Utils.getAppKey(preferences)
        // The company code comes from the device location. nowLocation is null until
        // checkCurrentLocation gets its fix, and until then null coordinates are passed.
        request.getLocationByAddress.taxiCompanyCode = Utils.getTaiwanCompanyCode(
            context,
            nowLocation?.lat,
            nowLocation?.lon
        )
        request.getLocationByAddress.searchWord = searchText
        request.getLocationByAddress.languageCode = LangUtil().GetLanguageCode()

        val getLocationByAddressManager = GetLocationByAddressManager(
            context,
            preferences,
            request
        ) { result ->
            getLocationByAddressCallback(result)
        }
        getLocationByAddressManager.startProcess(Constans.PROCESS_NAME.GET_LOCATION_BY_ADDRESS)
    }
    private fun getLocationByAddressCallback(result : ConnectionHelper.Companion.Result<GetLocationByAddressResult>) {
        LogUtils().d()

        val context = this
        // The outcome is collected into these variables first and then shown in one UI-thread
        // block below.
        var response : GetLocationByAddressResult.GetLocationByAddressResponseObject? = null
        var errorTitle = ""
        var errorMessage = ""
        var notDataFlg = false
        val orderCompanyCode = args.orderDispatchRequest!!.orderDispatch.companyCodes.firstOrNull()
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                when {
                    // Three cases count as not found: a successful call with no response, a
                    // successful call with an empty list, and a failure with NOT_DATA. Other
                    // failures and statuses fill errorTitle and errorMessage instead.
                    result.data!!.success -> {
                        if (result.data!!.response != null){
                            LogUtils().d(
                                "API処理成功:" +
                                        result.data!!.response!!.locationList.size +
                                        "件"
                            )
                            response = result.data!!.response!!
                            if (response.locationList.size == 0){
                                notDataFlg = true
                            }
                        }
                        else{
                            LogUtils().d( "API処理成功:レスポンス無し")
                            notDataFlg = true
                        }
                    }
                    result.data!!.errorCode == Constans.ERROR_CODE.NOT_DATA.value -> {
                        LogUtils().d( "API処理失敗:該当データなし")
                        notDataFlg = true
                    }
                    else -> {
                        LogUtils().d("API処理失敗:")
                        errorTitle = Utils.getErrorTitle(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value)
                        errorMessage = Utils.getErrorMessage(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value)
                    }
                }

            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                errorTitle = getString(R.string.common_dialog_title_connecterror)
                errorMessage = getString(
                    R.string.common_dialog_message_searchkeywordtimeout,
                    getString(R.string.common_dialog_message_timeout)
                )
            }
            else -> {
                val code = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー401以外: " + code)
                errorTitle = Utils.getErrorTitle(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value)
                errorMessage = Utils.getErrorMessage(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value)
            }
        }

        // Copied into vals so that the posted Runnable reads a fixed snapshot of the outcome.
        val r = response //GetLocationByAddressResult.GetLocationByAddressResponseObject
        val e = errorTitle  //String
        val m = errorMessage    //String
        val n = notDataFlg  //Boolean
        runOnUiThread(Runnable {
            Utils.dismissProgress()
            // Checks run in this order: not found, then a response, then the error. For instance,
            // three matches open the search result chooser, while exactly one moves the camera
            // straight to it.
            if(n){
                Utils.showDialog(context,
                    getString(R.string.common_dialog_title_info),
                    getString(R.string.common_dialog_message_searchkeywordnotfound),
                    getString(R.string.btn_close)
                )
            }else {
                if (r != null) {
                    val size = r.locationList.size
                    if (size == 1) {
                        val locationList = r.locationList[0]
                        val latLng = LatLng(
                            locationList.location.lat,
                            locationList.location.lon,
                        )
                        mapService.setCamera(latLng)
                    } else {
                        this.startSelectSearchResultLocationActivity(r.locationList)
                    }
                } else {
                    Utils.showErrorDialog(
                        this,
                        e,
                        m,
                        getString(R.string.btn_close)
                    )
                }
            }
        })
    }


    private fun startSelectSearchResultLocationActivity(
        locationList : List<GetLocationByAddressResult.LocationList>
    ){
        LogUtils().d()

        val startArgs : SelectSearchResultLocationActivity.StartArgs =
            SelectSearchResultLocationActivity.StartArgs()
        // The results go to the chooser screen, and its choice returns through
        // selectSearchResultLocationLauncher.
        startArgs.locationList = locationList
        startArgs.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER

        val intent : Intent =
            Intent(this, SelectSearchResultLocationActivity::class.java)
        intent.putExtra(
            "SelectSearchResultLocationActivity.StartArgs",
            startArgs
        )
        selectSearchResultLocationLauncher.launch(intent)
    }

    private fun isInBusinessArea(
        latitude : Double,
        longitude : Double,
        addressOrLocationName : String,
        selectedLandmark : GetLandmarksForAirportTransferResult.Landmark?
    ){
        LogUtils().d()

        val location = CommonArgs.LatLngData()
        location.lat = latitude
        location.lon = longitude
        val preferences : SharedPreferences =
            getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = IsInBusinessAreaRequest()
        request.isInBusinessArea.appCompanyCode = "000001"
        // This request reads the app key directly from preferences, using empty text when it is
        // absent, instead of calling Utils.getAppKey.
        request.isInBusinessArea.appKey = preferences.getString(
            Constans.PREFERENCES_CODE.APP_KEY.value,
            ""
        ).toString()
        request.isInBusinessArea.location = location
        // Sends one car, the airport transfer order type and the airport landmark id, along with
        // the address and coordinates.
        request.isInBusinessArea.numbarCar = 1
        request.isInBusinessArea.orderType =
            Constans.API_ITEM_ID.ITEM_ID_AIRPORTTRANSFER.value
        request.isInBusinessArea.landmarkId = this.args.airportTransferSpot.landmark.landmarkId

        request.isInBusinessArea.address = addressOrLocationName
        // The check is sent as TO_AIRPORT pickup for flightType 1, otherwise as FROM_AIRPORT
        // destination.
        if (args.orderDispatchRequest!!.orderDispatch.airpotTransferOrders!!.flightType == 1) {
            request.isInBusinessArea.pickupPattern =
                Constans.PICKUP_PATTERN.TO_AIRPORT.value
            request.isInBusinessArea.locationType =
                Constans.LOCATION_TYPE.PICKUP.value
        } else {
            request.isInBusinessArea.pickupPattern =
                Constans.PICKUP_PATTERN.FROM_AIRPORT.value
            request.isInBusinessArea.locationType =
                Constans.LOCATION_TYPE.DESTINATION.value
        }

        // The location, the address and the landmark are carried to the callback, so the order is
        // filled with exactly the point that was checked.
        val isInBusinessAreaManager = IsInBusinessAreaManager(
            this,
            preferences,
            request
        ) { result ->
            this.isInBusinessAreaCallback(
                result,
                location,
                addressOrLocationName,
                selectedLandmark)
        }
        isInBusinessAreaManager.startProcess(Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA)
    }
    private fun isInBusinessAreaCallback(
        result : ConnectionHelper.Companion.Result<IsInBusinessAreaResult>,
        latLng: CommonArgs.LatLngData,
        addressOrLocationName: String,
        selectedLandmark: GetLandmarksForAirportTransferResult.Landmark?
    ) {
        LogUtils().d()

        val context = this
        val orderCompanyCode = args.orderDispatchRequest!!.orderDispatch.companyCodes.firstOrNull()
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if(result.data!!.success) {
                    LogUtils().d("API処理成功:")
                    // An empty taxiCompanies list stops the flow with an error dialog naming the
                    // pickup or destination, chosen by flightType.
                    val list = result.data!!.response!!.taxiCompanies!!
                    if(list.size <= 0){
                        runOnUiThread(Runnable {
                            Utils.dismissProgress()
                            if(args.orderDispatchRequest!!.orderDispatch.airpotTransferOrders!!.flightType
                                == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                                Utils.showErrorDialog(context,
                                    getString(R.string.common_dialog_title_error),
                                    getString(R.string.common_dialog_message_getinbusinessareaerror,
                                        getString(R.string.ride_pickup),
                                        getString(R.string.ride_pickup)
                                    ),
                                    getString(R.string.btn_close)
                                )
                            }else {
                                Utils.showErrorDialog(context,
                                    getString(R.string.common_dialog_title_error),
                                    getString(R.string.common_dialog_message_getinbusinessareaerror,
                                        getString(R.string.destination_location),
                                        getString(R.string.destination_location)
                                    ),
                                    getString(R.string.btn_close)
                                )
                            }
                        })
                        return
                    }
                    // The first company returned becomes the order's only company code. Every
                    // later request in the chain reads companyCodes.first(), so
                    // setDepartureAndDestinations must run before the chain starts.
                    val orderCompanyCode = list.first().taxiCompanyCode!!
                    this.setDepartureAndDestinations(
                        latLng,
                        addressOrLocationName,
                        selectedLandmark,
                        orderCompanyCode
                    )
                    // 車種・オプション・送迎地点を順に取得してから予約情報入力へ
                    this.getCarTypes(null) {
                        // Each step runs inside the previous one's success callback.
                        // initDefaultCarTypeOfOrder needs carTypeResponse from getCarTypes. The
                        // second getAirportTransferSpot call reads the landmark id from the spot
                        // the first call stored. A failure stops the chain with a retry dialog
                        // that resumes at the failed step.
                        this.getAirportTransferOptions(null) {
                            initDefaultCarTypeOfOrder()
                            getAirportTransferSpot(null, true) {
                                getAirportTransferSpot(null, false) {
                                    Utils.dismissProgress()
                                    startInputReservationInfoATActivity()
                                }
                            }
                        }
                    }
                }else {
                    LogUtils().d("API処理失敗: errorCode = ${result.data!!.errorCode}")
                    runOnUiThread(Runnable {
                        Utils.dismissProgress()
                        // For DISPATCH_PROHIBITION the dialog title and message come from the
                        // response itself. Other error codes use the Utils mapping.
                        if (result.data!!.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {

                            Utils.showErrorDialog(
                                context,
                                result.data!!.response!!.displayErrorTitle!!,
                                result.data!!.response!!.displayErrorMessage!!,
                                getString(R.string.btn_close)
                            )
                        } else {
                            Utils.showErrorDialog(
                                context,
                                Utils.getErrorTitle(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                                Utils.getErrorMessage(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                                getString(R.string.btn_close)
                            )
                        }
                    })
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                runOnUiThread(Runnable {
                    Utils.dismissProgress()
                    // A timeout at this step shows a dialog with an empty close action and no
                    // retry.
                    Utils.showTimeOutErrorDialog(
                        context,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        {}
                    )
                })
            }
            else -> {
                runOnUiThread(Runnable {
                    Utils.dismissProgress()
                    runOnUiThread(Runnable {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            context,
                            Utils.getErrorTitle(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                            Utils.getErrorMessage(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                            getString(R.string.btn_close)
                        )
                    })
                })
            }
        }
    }
    private fun setDepartureAndDestinations(
        latLong: CommonArgs.LatLngData,
        address: String,
        selectedLandmark: GetLandmarksForAirportTransferResult.Landmark?,
        companyCode: String
    ) {
        // Replaces any earlier company codes with the single code from the business-area check.
        args.orderDispatchRequest.orderDispatch.companyCodes.clear()
        args.orderDispatchRequest.orderDispatch.companyCodes.add(companyCode)

        // The chosen point fills the departure side when flightType equals DEPARTURE and the
        // destination side otherwise. The other side always becomes the airport landmark. A chosen
        // landmark supplies its display name for both address fields, its id and isLandmark true.
        // A map point uses the geocoded address and clears the landmark id.
        if(args.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType
            == Constans.FLIGHT_TYPE.DEPARTURE.value){
            args.orderDispatchRequest.orderDispatch.departure.locationPoint.location = latLong
            if(selectedLandmark != null){
                args.orderDispatchRequest.orderDispatch.departure.displayAddress = selectedLandmark.displayName
                args.orderDispatchRequest.orderDispatch.departure.address = selectedLandmark.displayName
                args.orderDispatchRequest.orderDispatch.departure.landmarkId = selectedLandmark.landmarkId
                args.orderDispatchRequest.orderDispatch.departure.isLandmark = true
            }else{
                args.orderDispatchRequest.orderDispatch.departure.displayAddress = address
                args.orderDispatchRequest.orderDispatch.departure.address = address
                args.orderDispatchRequest.orderDispatch.departure.landmarkId = null
                args.orderDispatchRequest.orderDispatch.departure.isLandmark = false
            }

            // The airport side sets lat and lon on the existing location object. The chosen side
            // is instead given the passed location object itself.
            args.orderDispatchRequest.orderDispatch.destination.locationPoint!!.location.lat =
                args.airportTransferSpot.landmark.location.lat
            args.orderDispatchRequest.orderDispatch.destination.locationPoint!!.location.lon =
                args.airportTransferSpot.landmark.location.lon
            args.orderDispatchRequest.orderDispatch.destination.address =
                args.airportTransferSpot.landmark.displayName
            args.orderDispatchRequest.orderDispatch.destination.displayAddress=
                args.airportTransferSpot.landmark.displayName
            args.orderDispatchRequest.orderDispatch.destination.isLandmark = true
            args.orderDispatchRequest.orderDispatch.destination.landmarkId=
                args.airportTransferSpot.landmark.landmarkId
        }else{
            args.orderDispatchRequest.orderDispatch.destination.locationPoint!!.location = latLong
            if(selectedLandmark != null){
                args.orderDispatchRequest.orderDispatch.destination.displayAddress = selectedLandmark.displayName
                args.orderDispatchRequest.orderDispatch.destination.address = selectedLandmark.displayName
                args.orderDispatchRequest.orderDispatch.destination.landmarkId = selectedLandmark.landmarkId
                args.orderDispatchRequest.orderDispatch.destination.isLandmark = true
            }else{
                args.orderDispatchRequest.orderDispatch.destination.displayAddress = address
                args.orderDispatchRequest.orderDispatch.destination.address = address
                args.orderDispatchRequest.orderDispatch.destination.landmarkId = null
                args.orderDispatchRequest.orderDispatch.destination.isLandmark = false
            }
            args.orderDispatchRequest.orderDispatch.departure.locationPoint.location.lat =
                args.airportTransferSpot.landmark.location.lat
            args.orderDispatchRequest.orderDispatch.departure.locationPoint.location.lon =
                args.airportTransferSpot.landmark.location.lon
            args.orderDispatchRequest.orderDispatch.departure.address =
                args.airportTransferSpot.landmark.displayName
            args.orderDispatchRequest.orderDispatch.departure.displayAddress=
                args.airportTransferSpot.landmark.displayName
            args.orderDispatchRequest.orderDispatch.departure.isLandmark = true
            args.orderDispatchRequest.orderDispatch.departure.landmarkId=
                args.airportTransferSpot.landmark.landmarkId
        }
    }

    private fun getCarTypes(reservationDateTime: CommonArgs.OrderTime?, onSuccessCallback: () -> Unit){
        LogUtils().d()

        val context = this
        val request : GetCarTypesRequest = GetCarTypesRequest()
        request.getCarTypes.appKey = Utils.getAppKey(preferences)
        request.getCarTypes.companyCode = args.orderDispatchRequest!!.orderDispatch.companyCodes.first()
        // Callers here pass null, so the request asks for car types at the current Japan time.
        if (reservationDateTime == null) {
            request.getCarTypes.reserveDatetime = Utils.orderTimeToIso(Utils.getJapanNow())
        } else {
            request.getCarTypes.reserveDatetime = Utils.orderTimeToIso(reservationDateTime)
        }
        request.getCarTypes.orderType =
            Constans.API_ITEM_ID.ITEM_ID_AIRPORTTRANSFER.value
        request.getCarTypes.languageCode = LangUtil().GetLanguageCode()


        // reservationDateTime and the continuation are passed through so that a retry repeats
        // exactly this call.
        val getCarTypesManager = GetCarTypesManager(
            context,
            preferences,
            request
        ) { result ->
            this.getCarTypesCallback(
                result,
                reservationDateTime,
                onSuccessCallback
            )
        }
        getCarTypesManager.startProcess(Constans.PROCESS_NAME.GET_CAR_TYPES)
    }
    private fun getCarTypesCallback(
        result: ConnectionHelper.Companion.Result<GetCarTypesResult>,
        reservationDate: CommonArgs.OrderTime?,
        onSuccessCallback: () -> Unit
    ) {
        LogUtils().d()

        val context = this
        val orderCompanyCode = args.orderDispatchRequest!!.orderDispatch.companyCodes.firstOrNull()
        // Runs on the UI thread, including the continuation, so the next request in the chain is
        // started from there.
        runOnUiThread(Runnable {
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    // Success stores the response and continues the chain. Every failure dismisses
                    // progress and offers a retry, which shows progress again and calls
                    // getCarTypes with the same continuation. Statuses other than SUCCESS, TIMEOUT
                    // and FAILED take no action.
                    if (result.data!!.success) {
                        args.carTypeResponse = result.data!!.response!!
                        onSuccessCallback()
                    } else {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(context,
                            Utils.getErrorTitle(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                            Utils.getErrorMessage(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                            getString(R.string.btn_close),
                            null,
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                getCarTypes(reservationDate, onSuccessCallback)
                            }
                        )
                    }
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(context,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getCarTypes(reservationDate, onSuccessCallback)
                        }
                    )
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    val code: Int = ConnectionHelper.getResponseCode()
                    LogUtils().d("HTTPエラー: " + code)
                    Utils.dismissProgress()
                    Utils.showErrorDialog(context,
                        Utils.getErrorTitle(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                        Utils.getErrorMessage(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getCarTypes(reservationDate, onSuccessCallback)
                        }
                    )
                }
                else -> {}
            }
        })
    }

    /**
     * Ensures the order holds a car type that the latest car-type response offers.
     */
    fun initDefaultCarTypeOfOrder(){
        val listAirportCarTypeObject =
            args.carTypeResponse!!.airportTransferCarTypes
        var carTypeObject: GetCarTypesResult.AirportTransferCarTypes

        // With no car type yet, the first entry flagged isDefault is added, or the first entry
        // when none is flagged.
        if (args.orderDispatchRequest!!.orderDispatch.carTypes.isEmpty()) {
            var defaultCarOnResponse: GetCarTypesResult.AirportTransferCarTypes? = null
            for (car in listAirportCarTypeObject!!) {
                if (car.isDefault) {
                    defaultCarOnResponse = car
                    break
                }
            }
            val defaultCar: Int
            if (defaultCarOnResponse != null) {
                defaultCar = defaultCarOnResponse.airportTransferCarTypeId
            } else {
                carTypeObject = listAirportCarTypeObject.first()
                defaultCar = carTypeObject.airportTransferCarTypeId
            }
            args.orderDispatchRequest!!.orderDispatch.carTypes.add(defaultCar)
        } else {
            // Only the first stored type is checked. If the response contains it, it is kept;
            // otherwise the list is cleared and this method runs again, now taking the empty
            // branch, so recursion goes one level at most. Example: order holds 7 and the response
            // has 2 (default) and 5, so 7 is dropped and 2 added.
            val currentType =
                args.orderDispatchRequest!!.orderDispatch.carTypes.first()
            var currentCarOnResponse: GetCarTypesResult.AirportTransferCarTypes? = null

            for (car in listAirportCarTypeObject!!) {
                if (car.airportTransferCarTypeId == currentType) {
                    currentCarOnResponse = car
                    break
                }
            }
            if (currentCarOnResponse != null) {
                return
            }
            args.orderDispatchRequest!!.orderDispatch.carTypes.clear()
            this.initDefaultCarTypeOfOrder()
        }
    }

    private fun getAirportTransferOptions(
        reservationDate: CommonArgs.OrderTime?,
        onSuccessCallback: () -> Unit
    ){
        LogUtils().d()

        val context = this
        val request = GetAirportTransferOptionsRequest()
        request.getAirportTransferOptions.appCompanyCode = "000001"
        request.getAirportTransferOptions.appKey = Utils.getAppKey(preferences)
        request.getAirportTransferOptions.taxiCompanyCode = args.orderDispatchRequest!!.orderDispatch.companyCodes.first()
        // Options are requested for the taxi company chosen by the business-area check and for the
        // airport landmark.
        request.getAirportTransferOptions.landmarkId = args.airportTransferSpot.landmark.landmarkId
        request.getAirportTransferOptions.languageCode = LangUtil().GetLanguageCode()
        if (reservationDate == null) {
            request.getAirportTransferOptions.reserveDatetime = Utils.orderTimeToIso(Utils.getJapanNow())
        } else {
            request.getAirportTransferOptions.reserveDatetime = Utils.orderTimeToIso(reservationDate)
        }

        val getAirportTransferOptionsManager =
            GetAirportTransferOptionsManager(
                context,
                preferences,
                request
            ) { result ->
                this.getAirportTransferOptionsCallback(
                    result,
                    reservationDate,
                    onSuccessCallback
                )
            }
        getAirportTransferOptionsManager.startProcess(Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_OPTIONS)
    }
    private fun getAirportTransferOptionsCallback(
        result: ConnectionHelper.Companion.Result<GetAirportTransferOptionsResult>,
        reservationDate: CommonArgs.OrderTime?,
        onSuccessCallback: () -> Unit
    ) {
        LogUtils().d()

        val context = this
        val orderCompanyCode = args.orderDispatchRequest!!.orderDispatch.companyCodes.firstOrNull()
        // Follows the same success and retry pattern as getCarTypesCallback. Success stores both
        // options and settings before continuing.
        runOnUiThread(Runnable {
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    if (result.data!!.success) {
                        args.airportTransferOptions = result.data!!.response!!.airportTransferOptions!!
                        args.airportTransferSetting = result.data!!.response!!.airportTransferSettings
                        onSuccessCallback()
                    } else {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(context,
                            Utils.getErrorTitle(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                            Utils.getErrorMessage(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                            getString(R.string.btn_close),
                            null,
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                getAirportTransferOptions(reservationDate, onSuccessCallback)
                            }
                        )
                    }
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")

                    Utils.dismissProgress()
                    Utils.showErrorDialog(context,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getAirportTransferOptions(reservationDate, onSuccessCallback)
                        }
                    )
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    val code: Int = ConnectionHelper.getResponseCode()
                    LogUtils().d("HTTPエラー: $code")

                    Utils.dismissProgress()
                    Utils.showErrorDialog(context,
                        Utils.getErrorTitle(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                        Utils.getErrorMessage(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getAirportTransferOptions(reservationDate, onSuccessCallback)
                        }
                    )
                }
                else -> {}
            }
        })
    }

    /**
     * Builds one request with an additional-fee part and a margin-time part. Both use the company,
     * the airport landmark and the user's chosen point. ouro decides which flight direction sets
     * the pickup pattern and which Args field receives the answer.
     */
    fun getAirportTransferSpot(
        reservationDate: CommonArgs.OrderTime?,
        ouro: Boolean, //true: 往路  false: 復路
        onSuccessCallback: () -> Unit
    ){
        LogUtils().d()

        val context = this
        val request = GetAirportTransferSpotRequest()
        // Read once, so both parts of the request share the same moment.
        val japanNow = Utils.getJapanNow()
        request.getAirportTransferSpot.appKey = Utils.getAppKey(preferences)
        request.getAirportTransferSpot.languageCode = LangUtil().GetLanguageCode()
        request.getAirportTransferSpot.getAdditionalFee = GetAirportTransferSpotRequest.GetAdditionalFee()
        request.getAirportTransferSpot.getAdditionalFee!!.taxiCompanyCode =
            args.orderDispatchRequest!!.orderDispatch.companyCodes.first()
        // Without a reservation date, the current Japan time is split into OrderTime fields.
        // Calendar.MONTH counts from 0, hence the +1: March reads as 2 and is stored as 3.
        if (reservationDate != null) {
            request.getAirportTransferSpot.getAdditionalFee!!.reserveDatetime = Utils.orderTimeToIso(
                reservationDate!!)
        } else {
            val cal = Calendar.getInstance()
            cal.setTime(japanNow)
            val orderTime = CommonArgs.OrderTime()
            orderTime.year = cal.get(Calendar.YEAR)
            orderTime.month = cal.get(Calendar.MONTH) + 1
            orderTime.day = cal.get(Calendar.DAY_OF_MONTH)
            orderTime.hour = cal.get(Calendar.HOUR_OF_DAY)
            orderTime.minutes = cal.get(Calendar.MINUTE)
            request.getAirportTransferSpot.getAdditionalFee!!.reserveDatetime =
                Utils.orderTimeToIso(orderTime)
        }
        request.getAirportTransferSpot.getAdditionalFee!!.landmarkId =
            args.airportTransferSpot.landmark.landmarkId

        request.getAirportTransferSpot.getMarginTime = GetAirportTransferSpotRequest.GetMarginTime()
        request.getAirportTransferSpot.getMarginTime!!.taxiCompanyCode =
            args.orderDispatchRequest!!.orderDispatch.companyCodes.first()
        // The margin-time part always sends the current Japan time, whether or not a reservation
        // date was given.
        request.getAirportTransferSpot.getMarginTime!!.nowDatetime = Utils.orderTimeToIso(japanNow!!)
        request.getAirportTransferSpot.getMarginTime!!.landmarkId =
            args.airportTransferSpot.landmark.landmarkId

        // Both parts use the user's chosen point, read back from the order: the departure side
        // when flightType equals DEPARTURE, otherwise the destination side.
        // setDepartureAndDestinations must have filled it, because the address is unwrapped with
        // !!.
        if (args.orderDispatchRequest!!.orderDispatch.airpotTransferOrders!!.flightType ==
            Constans.FLIGHT_TYPE.DEPARTURE.value) {
            request.getAirportTransferSpot.getAdditionalFee!!.address =
                args.orderDispatchRequest!!.orderDispatch.departure.address!!
            request.getAirportTransferSpot.getAdditionalFee!!.locationPoint =
                args.orderDispatchRequest!!.orderDispatch.departure.locationPoint
            request.getAirportTransferSpot.getMarginTime!!.address =
                args.orderDispatchRequest!!.orderDispatch.departure.address!!
            request.getAirportTransferSpot.getMarginTime!!.locationPoint =
                args.orderDispatchRequest!!.orderDispatch.departure.locationPoint
        } else {
            request.getAirportTransferSpot.getAdditionalFee!!.address =
                args.orderDispatchRequest!!.orderDispatch.destination.address!!
            request.getAirportTransferSpot.getAdditionalFee!!.locationPoint =
                args.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!
            request.getAirportTransferSpot.getMarginTime!!.address =
                args.orderDispatchRequest!!.orderDispatch.destination.address!!
            request.getAirportTransferSpot.getMarginTime!!.locationPoint =
                args.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!
        }

        // With ouro true the order's own flight type is used. With false it is flipped: DEPARTURE
        // becomes LANDING and any other value becomes DEPARTURE. For a DEPARTURE order, the true
        // call sends TO_AIRPORT and the false call sends FROM_AIRPORT.
        val flightType: Int =
            if (ouro) {
                args.orderDispatchRequest!!.orderDispatch.airpotTransferOrders!!.flightType
            } else {
                if (args.orderDispatchRequest!!.orderDispatch.airpotTransferOrders!!.flightType ==
                    Constans.FLIGHT_TYPE.DEPARTURE.value) {
                    Constans.FLIGHT_TYPE.LANDING.value
                } else {
                    Constans.FLIGHT_TYPE.DEPARTURE.value
                }
            }

        if (flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            request.getAirportTransferSpot.getAdditionalFee!!.pickupPattern =
                Constans.PICKUP_PATTERN.TO_AIRPORT.value
            request.getAirportTransferSpot.getMarginTime!!.pickupPattern =
                Constans.PICKUP_PATTERN.TO_AIRPORT.value
        } else {
            request.getAirportTransferSpot.getAdditionalFee!!.pickupPattern =
                Constans.PICKUP_PATTERN.FROM_AIRPORT.value
            request.getAirportTransferSpot.getMarginTime!!.pickupPattern =
                Constans.PICKUP_PATTERN.FROM_AIRPORT.value
        }

        val getAirportTransferSpotManager =
            GetAirportTransferSpotManager(
                context,
                preferences,
                request
            ) { result ->
                this.getAirportTransferSpotCallback(
                    result,
                    reservationDate,
                    ouro,
                    onSuccessCallback
                )
            }
        getAirportTransferSpotManager.startProcess(Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_SPOT)
    }
    private fun getAirportTransferSpotCallback(
        result: ConnectionHelper.Companion.Result<GetAirportTransferSpotResult>,
        reservationDate: CommonArgs.OrderTime?,
        ouro: Boolean,
        onSuccessCallback: () -> Unit
    ) {
        LogUtils().d()

        val context = this
        val orderCompanyCode = args.orderDispatchRequest!!.orderDispatch.companyCodes.firstOrNull()
        runOnUiThread(Runnable {
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    if (result.data!!.success) {
                        // Only the first spot returned is kept: in airportTransferSpot for ouro
                        // true, otherwise in airportTransferSpotFukuro. Retries repeat the call
                        // with the same ouro and continuation.
                        if (ouro) {
                            args.airportTransferSpot =
                                result.data!!.response!!.airportTransferSpots!!.first()
                        } else {
                            args.airportTransferSpotFukuro =
                                result.data!!.response!!.airportTransferSpots!!.first()
                        }
                        onSuccessCallback()
                    } else {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(context,
                            Utils.getErrorTitle(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                            Utils.getErrorMessage(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                            getString(R.string.btn_close),
                            null,
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                getAirportTransferSpot(reservationDate, ouro, onSuccessCallback)
                            }
                        )
                    }
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(context,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getAirportTransferSpot(reservationDate, ouro, onSuccessCallback)
                        }
                    )
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    val code: Int = ConnectionHelper.getResponseCode()
                    LogUtils().d("HTTPエラー: $code")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(context,
                        Utils.getErrorTitle(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                        Utils.getErrorMessage(context, orderCompanyCode, result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getAirportTransferSpot(reservationDate, ouro, onSuccessCallback)
                        }
                    )
                }
                else -> {}
            }
        })
    }


    /*************************************************************
     * 画面遷移メソッド
     ************************************************************/
    private val inputReservationInfoATActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                // RESULT_OK means the reservation was made. The order id is passed up to this
                // screen's caller, and this screen closes too.
                result ->
            if (result.resultCode == RESULT_OK) {
                val intent: Intent = result.data ?: return@registerForActivityResult
                val activityResult = intent.getSerializableExtra(
                    "InputReservationInfoATAResult"
                ) as InputReservationInfoATActivity.InputReservationInfoATAResult

                val result = SelectAirportTransferLocationResult()
                result.orderId = activityResult.orderId
                val intent2 = Intent()
                intent2.putExtra(SelectAirportTransferLocationResult.KEY, result)
                setResult(RESULT_OK, intent2)
                finish()
            }else{
                // Any other result with data hands back the edited order and extension data.
                // Storing them in args keeps the user's input for the next visit to the
                // reservation screen, for back press and for saved state.
                val intent: Intent = result.data ?: return@registerForActivityResult
                val activityResult = intent.getSerializableExtra(
                    "InputReservationInfoATAResult"
                ) as InputReservationInfoATActivity.InputReservationInfoATAResult

                args.orderDispatchRequest = activityResult.orderDispatchRequest!!
                args.inputExtension = activityResult.inputExtension!!
            }
        }

    fun startInputReservationInfoATActivity(){
        val startArgs : InputReservationInfoATActivity.StartArgs =
            InputReservationInfoATActivity.StartArgs()

        // Everything the reservation screen needs is taken from args, which the fetch chain has
        // just filled.
        startArgs.orderDispatchRequest = args.orderDispatchRequest
        startArgs.inputExtension = args.inputExtension
        startArgs.selectedAirportTransferSpot = args.airportTransferSpot
        startArgs.selectedAirportTransferSpotFukuro = args.airportTransferSpotFukuro
        startArgs.airportTransferOptions = args.airportTransferOptions
        startArgs.airportTransferSetting = args.airportTransferSetting!!
        startArgs.carTypeResponse = args.carTypeResponse

        val intent : Intent =
            Intent(this, InputReservationInfoATActivity::class.java)
        intent.putExtra(
            "InputReservationInfoATActivity.Args",
            startArgs
        )
        inputReservationInfoATActivityLauncher.launch(intent)

    }

    override fun onBackPressed() {
        LogUtils().d()

        // Back returns the current order with RESULT_CANCELED instead of calling super, so the
        // caller receives any changes made here or on the reservation screen.
        val intent = Intent()
        val result = SelectAirportTransferLocationResult()
        result.orderDispatchRequest = args.orderDispatchRequest
        intent.putExtra(SelectAirportTransferLocationResult.KEY, result)
        setResult(RESULT_CANCELED, intent)

        finish()
    }

}
