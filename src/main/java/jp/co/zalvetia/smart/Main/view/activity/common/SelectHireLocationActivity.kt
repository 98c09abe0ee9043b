/*
 * Lets the user choose a hire location by centring a map, by searching an address, by picking a
 * favourite or by tapping a landmark in tabbed lists. A confirmed point goes through a chain:
 * getAddressByLocation reverse-geocodes it, isCheckArea decides whether the hire-area check runs,
 * setNextActivity writes the point into args.locationset, and nextActivity returns it with
 * RESULT_OK and finishes. The shared Args object comes from the saved-state BackUpData or the
 * start intent, and every later step reads it, so it must be restored before any other setup. Each
 * network step shows a progress dialog, sorts its result into data, no-data or error, and then
 * handles dialogs and views inside runOnUiThread.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAddressByLocationManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLandmarksForHireOrderManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLocationByAddressManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInHireAvailableAreaManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist.HireOrderLandmarkListAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleChildClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListenerDisabled
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderRequest
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.api.IsInHireAvailableAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInHireAvailableAreaResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity

/**
 * The OnItemClickListener override below only forwards to the default, so item clicks get no extra
 * handling here.
 */
class SelectHireLocationActivity : BaseActivity(), OnItemClickListener {
    companion object {
        /**
         * Id given to the map tab in showTabsWithMap. The tab listener compares against it to
         * choose between map and list, so a landmark type whose landmarkTypeId were also -1 would
         * be treated as the map tab.
         */
        const val MAP_TAB_ID = -1
    }

    /**
     * Null until restoreInstanceState runs at the start of onCreate, and every later args!!
     * depends on that order. The same object is changed in place (pickupLocation, locationset,
     * firstFlag) and is the one written to saved state.
     */
    private var args: Args? = null
    /**
     * Passed to getMapAsync in onCreate and queried for zoomLevel and target by the call-button
     * and touch logic, so map state is read through this one instance.
     */
    private var mapService = MapServices()
    /**
     * Landmark row disabled on tap so that a second tap cannot start a second request.
     * getAddressByLocationCallback re-enables it when reverse geocoding gives no address or fails.
     */
    private var disabledLandmarkRow: View? = null

    /**
     * Holds the last landmark response. It is replaced by a freshly constructed response on no
     * data or timeout, so earlier tabs data is never reused.
     */
    private var landmarkTypes = GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse()

    /**
     * Registered in a property initializer so that registration happens before the activity
     * starts. Cancelled results, a missing intent or a missing extra are all ignored, and the
     * screen stays unchanged.
     */
    @Suppress("DEPRECATION")
    private var favoritesTopActivityLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult? ->
            if (result == null || result.resultCode != RESULT_OK) {
                return@registerForActivityResult
            }
            val data = result.data ?: return@registerForActivityResult
            // The String-only getSerializableExtra is deprecated on newer API levels, hence the
            // suppression on this launcher.
            val serializableExtra = data.getSerializableExtra(
                "FavoritesTopActivity.ResultArgsForMap"
            ) ?: return@registerForActivityResult
            val resultArgs = serializableExtra as FavoritesTopActivity.ResultArgsForMap

            // Only the camera moves and pickupLocation is copied. The point is not confirmed until
            // the user goes through the call button flow.
            mapService.setCamera(resultArgs.favoritePoint!!.location.toLatLng())
            args!!.pickupLocation = resultArgs.pickupLocation
        }

    /**
     * Receives the match chosen in SelectSearchResultLocationActivity when an address search
     * returned more than one location.
     */
    @Suppress("DEPRECATION")
    private val selectSearchResultLocationLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result == null || result.resultCode != RESULT_OK) {
                return@registerForActivityResult
            }
            val data = result.data ?: return@registerForActivityResult
            val serializableExtra = data.getSerializableExtra(
                "SelectSearchResultLocationActivity.ResultArgs"
            ) ?: return@registerForActivityResult
            val resultArgs = serializableExtra as SelectSearchResultLocationActivity.ResultArgs

            mapService.setCamera(resultArgs.selectedLocation?.location!!.toLatLng())
            // The search box is emptied once the camera has moved to the chosen result.
            findViewById<TextView>(R.id.searchBox).text = ""
        }

    override fun onItemClickListener(view: View, position: Int) {
        super.onItemClickListener(view, position)
    }

    /**
     * Order matters here: args must be restored before the header, titles, button text and styling
     * read it, and the layout must be set before any findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Logs "first" on a fresh start and "restore" when re-created with saved state.
        LogUtils().d((if (savedInstanceState == null) "first" else "restore"))
        super.onCreate(savedInstanceState)

        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.select_location_layout)
        setTabHeader(args!!.headerTitle, args!!.headerType)
        CommonFunction.menuHide(this)

        // The header back button takes the same path as system back, which finishes with
        // RESULT_CANCELED.
        backButton.setOnSingleClickListener {
            onBackPressed()
        }

        findViewById<LinearLayout>(R.id.subTitleView).visibility = View.VISIBLE
        val subTitleText = findViewById<AppCompatTextView>(R.id.subTitleText)
        subTitleText.text = args!!.titleText

        // The search box gets the emoji filter, and the search button starts the address search
        // with its text.
        val searchBox = findViewById<TextView>(R.id.searchBox)
        setSearchBox(searchBox)
        setSearchButtonOnClickListener(findViewById<ImageView>(R.id.searchButton))

        val callButton = findViewById<AppCompatTextView>(R.id.callButton)
        // The text set here is only read back by setCallButtonOnClickListener, which clears it so
        // that the listener actually gets installed.
        callButton.text = args!!.expandingButtonText
        setCallButtonOnClickListener(callButton)

        val mapFragment = this.supportFragmentManager.let {
            it.findFragmentById(R.id.mapFragment) as SupportMapFragment
        }
        // mapService is the map-ready callback, so the map may not be ready until some time after
        // onCreate returns.
        mapFragment.getMapAsync(mapService)
        val currentPointButton = findViewById<ImageView>(R.id.currentPointButton)
        // With explicit coordinates in args, this zooms there at level 15. Otherwise it asks
        // mapService for the device location. In both cases the button goes back to the expanding
        // text, because level 15 is below the 19 that the call button treats as close enough.
        currentPointButton.setOnSingleClickListenerDisabled { _ ->
            if (args!!.latitude != null && args!!.longitude != null) {
                mapService.setZoomCamera(
                    LatLng(args!!.latitude!!, args!!.longitude!!),
                    15.0f
                )
            } else {
                mapService.getDeviceLocation(this)
            }
            setCallButtonTextAndListener(args!!.expandingButtonText)
        }
        val favListButton = findViewById<ImageView>(R.id.favListButton)
        favListButton.setOnSingleClickListener { startFavoritesTopActivity() }

        val taxiStopButton = findViewById<ImageButton>(R.id.taxiStopButton)
        val searchIcon = findViewById<ImageView>(R.id.searchIcon)
        // Styling depends on typeName. A typeName other than these three keeps the layout's
        // default drawables. Only GolfPack maps MODE_GOLF and MODE_END_STOPPING to icons, and any
        // other mode clears the search icon.
        when (args!!.typeName) {
            "SightseeingHire" -> {
                callButton.setBackgroundResource(R.drawable.lg_r_red_btn)
                currentPointButton.setImageResource(R.drawable.hire_map_btn_current_btn)
                taxiStopButton.setBackgroundResource(R.drawable.hire_map_car)
                favListButton.setImageResource(R.drawable.hire_map_btn_favorite_btn)
                when (args!!.hiremode) {
                    Constans.HIRE_MODE.MODE_START -> searchIcon.setImageResource(R.drawable.call_search_icon_origin_red)
                    Constans.HIRE_MODE.MODE_END -> {
                        searchIcon.setImageResource(R.drawable.call_search_icon_origin_flag_red)
                    }

                    Constans.HIRE_MODE.MODE_STOPPING -> searchIcon.setImageResource(R.drawable.hire_search_icon_origin)
                    else -> searchIcon.setImageDrawable(null)
                }
            }

            "OtherHire" -> {
                callButton.setBackgroundResource(R.drawable.lg_r_blue_btn)
                currentPointButton.setImageResource(R.drawable.otherhire_map_btn_current_btn)
                taxiStopButton.setBackgroundResource(R.drawable.call_map_car_blue)
                favListButton.setImageResource(R.drawable.otherhire_map_btn_favorite_btn)
                when (args!!.hiremode) {
                    Constans.HIRE_MODE.MODE_START -> searchIcon.setImageResource(R.drawable.call_search_icon_origin_blue)
                    Constans.HIRE_MODE.MODE_END -> searchIcon.setImageResource(R.drawable.call_search_icon_origin_flag_blue)
                    Constans.HIRE_MODE.MODE_STOPPING -> searchIcon.setImageResource(R.drawable.hire_search_icon_origin_blue)
                    else -> searchIcon.setImageDrawable(null)
                }
            }

            "GolfPack" -> {
                callButton.setBackgroundResource(R.drawable.lg_r_green_btn)
                currentPointButton.setImageResource(R.drawable.golf_map_btn_current_btn)
                taxiStopButton.setBackgroundResource(R.drawable.golf_map_car)
                favListButton.setImageResource(R.drawable.golf_map_btn_favorite_btn)
                when (args!!.hiremode) {
                    Constans.HIRE_MODE.MODE_START -> searchIcon.setImageResource(R.drawable.golf_search_icon_origin)
                    Constans.HIRE_MODE.MODE_END -> searchIcon.setImageResource(R.drawable.call_search_icon_origin_flag_green)
                    Constans.HIRE_MODE.MODE_STOPPING -> searchIcon.setImageResource(R.drawable.hire_search_icon_origin_green)
                    Constans.HIRE_MODE.MODE_GOLF -> searchIcon.setImageResource(R.drawable.golf_search_icon_origin)
                    Constans.HIRE_MODE.MODE_END_STOPPING -> searchIcon.setImageResource(R.drawable.hire_search_icon_origin_green)
                    else -> searchIcon.setImageDrawable(null)
                }
            }
        }
        // Runs on every create, including a restore, so the tabs are rebuilt from a new request
        // each time.
        getLandmarks()
        // Cleared after the first setup. onSaveInstanceState sets it back to true before saving,
        // and nextActivity sends true in its result args.
        if (args!!.firstFlag) {
            args!!.firstFlag = false
        }
    }

    /**
     * Saved state wins over the intent. The intent extra under Args.KEY is cast without a check,
     * so it must be present on a fresh start.
     */
    @Suppress("DEPRECATION")
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val backUpData: BackUpData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            args = backUpData.args
            return
        }
        args = intent.getSerializableExtra(Args.KEY) as Args
    }

    /**
     * Keeps any existing filters and appends one that passes input through Utils.removeEmoji. When
     * that returns null, the source is kept as typed.
     */
    private fun setSearchBox(searchBox: TextView) {
        val filters = searchBox.filters
        searchBox.filters = filters + InputFilter { source, _, _, _, _, _ ->
            val replaceEmoji = Utils.removeEmoji(source)
            if (replaceEmoji != null)
                return@InputFilter replaceEmoji
            else
                return@InputFilter source
        }
    }

    private fun setSearchButtonOnClickListener(view: ImageView) {
        LogUtils().d()
        view.setOnSingleClickListener { startSearchButtonActivity() }
    }

    /**
     * Blank or empty text does nothing. Otherwise the keyboard is hidden before the search so the
     * result dialog or picker is not covered.
     */
    private fun startSearchButtonActivity() {
        LogUtils().d()
        val searchBox = findViewById<TextView>(R.id.searchBox)
        if (searchBox.text == null || searchBox.text.isBlank() || searchBox.text.isEmpty()) {
            return
        }
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(searchBox.windowToken, 0)
        getLocationByAddress(searchBox.text.toString())
    }

    /**
     * Reads the current label, clears it and sets it again. Without the clear,
     * setCallButtonTextAndListener would see equal text, return early and leave the button without
     * a listener.
     */
    private fun setCallButtonOnClickListener(view: AppCompatTextView) {
        LogUtils().d()
        val buttonText = view.text.toString()
        view.text = ""
        setCallButtonTextAndListener(buttonText)
    }

    /**
     * Returns early when the label already equals data. Since onTouchEvent calls this on every
     * touch, that stops the listener from being replaced on each touch. The expanding label gets a
     * listener with the extra argument 500, and any other label gets the default form.
     */
    private fun setCallButtonTextAndListener(data: String) {
        LogUtils().d()
        val view = findViewById<AppCompatTextView>(R.id.callButton)
        if (view.text.toString() == data) {
            return
        }
        view.text = data

        if (view.text == args!!.expandingButtonText) {
            view.setOnSingleClickListener(500) {
                startCallButtonActivity()
            }
        } else {
            view.setOnSingleClickListener {
                startCallButtonActivity()
            }
        }
    }

    /**
     * Example: at zoom 16, the first tap sets zoom 19 and shows specifyButtonText. The next tap,
     * now at 19 or more, reverse-geocodes the camera target.
     */
    private fun startCallButtonActivity() {
        LogUtils().d()
        // Only resolve the address once the map is zoomed in far enough; otherwise zoom in first
        if (mapService.zoomLevel >= 19.0f) {
            // The point sent to reverse geocoding is whatever mapService reports as its target at
            // the moment of the tap.
            val location = mapService.target
            val position = CommonArgs.LatLngData().apply {
                lat = location.latitude
                lon = location.longitude
            }
            // A null landmark marks a free map point, which isCheckArea later sends through the
            // hire-area check in start and end modes.
            getAddressByLocation(position, null)
        } else {
            mapService.setZoomlevel(19.0f)
            setCallButtonTextAndListener(args!!.specifyButtonText)
        }
    }

    /**
     * Opens favourites in FROM_MAP mode, and its result is handled by
     * favoritesTopActivityLauncher.
     */
    private fun startFavoritesTopActivity() {
        LogUtils().d()
        Intent(this, FavoritesTopActivity::class.java).apply {
            val startArgs = FavoritesTopActivity.StartArgs().apply {
                displayType = FavoritesTopActivity.FavoritesTopDisplayType.FROM_MAP
            }
            putExtra("FavoritesTopActivity.StartArgs", startArgs)
            // Inside this apply, this is the Intent, so the launcher receives the intent that
            // carries the start args.
            favoritesTopActivityLauncher.launch(this)
        }
    }

    /**
     * Builds the landmark request from the stored app key, the current language code and the
     * company code in args. The progress shown here is dismissed in
     * getLandmarksForHireOrderCallback.
     */
    private fun getLandmarks() {
        LogUtils().d()
        Utils.showProgress(this, layoutInflater)
        val sharedPref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val getLandmarksForHireOrderRequest =
            GetLandmarksForHireOrderRequest()
        getLandmarksForHireOrderRequest.getLandmarksForHireOrder.appCompanyCode =
            "000001"
        getLandmarksForHireOrderRequest.getLandmarksForHireOrder.appKey =
            Utils.getAppKey(sharedPref)
        getLandmarksForHireOrderRequest.getLandmarksForHireOrder.languageCode =
            LangUtil().GetLanguageCode()
        getLandmarksForHireOrderRequest.getLandmarksForHireOrder.companyCode = args!!.companyCode
        GetLandmarksForHireOrderManager(
            this,
            sharedPref,
            getLandmarksForHireOrderRequest,
            ::getLandmarksForHireOrderCallback
        ).startProcess(
            Constans.PROCESS_NAME.GET_LANDMARKS_FOR_HIRE_ORDER,
            Constans.PROCESS_NAME.GET_LANDMARKS_FOR_HIRE_ORDER
        )
    }

    /**
     * Sorts the result into four outcomes. Data builds tabs. No data gives a map-only view. A
     * timeout gives a map-only view plus an error dialog. Any other failure shows an error dialog
     * whose close button ends the screen as cancelled. A status that is none of SUCCESS, FAILED or
     * TIMEOUT leaves every flag unset and reaches that last branch with empty title and message.
     */
    private fun getLandmarksForHireOrderCallback(
        result: ConnectionHelper.Companion.Result<GetLandmarksForHireOrderResult>
    ) {
        LogUtils().d(result.status.toString())

        var response: GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse? = null

        var title = ""

        var errorMessage = ""

        var isNotData = false;

        var isTimeout = false;
        val status = result.status
        val companyCode: String = args!!.companyCode
        // Falls back to OTHER_ERROR when there is no data or no code, so the error title and
        // message lookups always receive a code.
        val errorCode: String = result.data?.errorCode
            ?: Constans.ERROR_CODE.OTHER_ERROR.getValue()
        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // success is compared with true because result.data may be null on this path.
                if (result.data?.success == true) {
                    if (result.data?.response != null) {
                        LogUtils().d("API処理成功:")
                        response = result.data!!.response!!;
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        isNotData = true
                    }
                } else {
                    // A NOT_DATA error code counts as no data rather than as a failure, so it
                    // gives the map-only view without a dialog.
                    if (result.data != null && result.data?.errorCode == Constans.ERROR_CODE.NOT_DATA.getValue()) {
                        LogUtils().d("API処理失敗:該当データなし")
                        isNotData = true
                    } else {
                        LogUtils().d("API処理失敗: errorCode = " + result.data?.errorCode)
                        title = Utils.getErrorTitle(this, companyCode, errorCode)
                        errorMessage = Utils.getErrorMessage(this, companyCode, errorCode)
                    }
                }
            }

            ConnectionHelper.Companion.Result.Status.FAILED -> {
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("HTTPエラー401以外: $responseCode")
                title = Utils.getErrorTitle(this, companyCode, errorCode)
                errorMessage = Utils.getErrorMessage(this, companyCode, errorCode)
            }

            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                isTimeout = true;
                title = this.getString(R.string.common_dialog_title_connecterror)
                errorMessage =
                    this.getString(R.string.common_dialog_message_timeout)
            }

            else -> {}
        }
        // Progress, views and dialogs are all handled in this runOnUiThread block.
        runOnUiThread(java.lang.Runnable {
            Utils.dismissProgress()
            if (response != null) {
                landmarkTypes = response!!;
                setTabsFromList(landmarkTypes.landmarkTypes)
            } else if (isNotData) {
                landmarkTypes = GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse();
                setTabsFromList(landmarkTypes.landmarkTypes)
            } else if (isTimeout) {
                landmarkTypes = GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse();
                setTabsFromList(landmarkTypes.landmarkTypes)
                // On timeout the map stays usable and the dialog only informs, unlike the last
                // branch, which closes the screen.
                Utils.showErrorDialog(
                    this,
                    title,
                    errorMessage,
                    this.getString(R.string.btn_close)
                )
            } else {
                // Closing this dialog calls backActivity, so a landmark load failure returns
                // RESULT_CANCELED to the caller.
                Utils.showErrorDialog(this, title, errorMessage,
                    this.getString(R.string.btn_close),
                    DialogInterface.OnClickListener { dialog, id ->
                        backActivity()
                    })
            }
        })
    }

    /**
     * Chooses the centre marker from typeName and hiremode, then starts location updates from a
     * start point. Under GolfPack, MODE_GOLF reuses the pickup marker and MODE_END_STOPPING reuses
     * the stopping marker. Unknown combinations pass null.
     */
    override fun onResume() {
        LogUtils().d()
        super.onResume()
        val centerMarkerIcon = when (args!!.typeName) {
            "SightseeingHire" -> when (args!!.hiremode) {
                Constans.HIRE_MODE.MODE_START -> {
                    Constans.CENTER_MARKER.SIGHTSEEING_PICKUP
                }

                Constans.HIRE_MODE.MODE_END -> {
                    Constans.CENTER_MARKER.SIGHTSEEING_DESTINATION
                }

                Constans.HIRE_MODE.MODE_STOPPING -> {
                    Constans.CENTER_MARKER.SIGHTSEEING_STOPPING
                }

                else -> {
                    null
                }
            }

            "OtherHire" -> when (args!!.hiremode) {
                Constans.HIRE_MODE.MODE_START -> {
                    Constans.CENTER_MARKER.OTHER_HIRE_PICKUP
                }

                Constans.HIRE_MODE.MODE_END -> {
                    Constans.CENTER_MARKER.OTHER_HIRE_DESTINATION
                }

                Constans.HIRE_MODE.MODE_STOPPING -> {
                    Constans.CENTER_MARKER.OTHER_HIRE_STOPPING
                }

                else -> {
                    null
                }
            }

            "GolfPack" -> when (args!!.hiremode) {
                Constans.HIRE_MODE.MODE_START -> {
                    Constans.CENTER_MARKER.GOLF_PICKUP
                }

                Constans.HIRE_MODE.MODE_END -> {
                    Constans.CENTER_MARKER.GOLF_DESTINATION
                }

                Constans.HIRE_MODE.MODE_STOPPING -> {
                    Constans.CENTER_MARKER.GOLF_STOPPING
                }

                Constans.HIRE_MODE.MODE_GOLF -> {
                    Constans.CENTER_MARKER.GOLF_PICKUP
                }

                Constans.HIRE_MODE.MODE_END_STOPPING -> {
                    Constans.CENTER_MARKER.GOLF_STOPPING
                }

                else -> {
                    null
                }
            }

            else -> {
                null
            }
        }
        // Without a locationset, startCurrentLocation gets LatLng(0.0, 0.0) as its start point.
        if (args!!.locationset == null) {
            mapService.startCurrentLocation(
                this, LatLng(0.0, 0.0),
                centerMarkerIcon
            )
        } else {
            // Prefer the already chosen point, then the given coordinates
            val fromLatLng = if (
                args!!.locationset!!.locationPoint.location.lat != 0.0 &&
                args!!.locationset!!.locationPoint.location.lon != 0.0
            )
                args!!.locationset!!.locationPoint.location.toLatLng()
            else if (args!!.latitude != null && args!!.longitude != null)
                LatLng(args!!.latitude!!, args!!.longitude!!)
            else args!!.locationset!!.locationPoint.location.toLatLng()
            mapService.startCurrentLocation(this, fromLatLng, centerMarkerIcon)
        }
    }

    /**
     * Resetting moveCenterMarker makes the first touch after the next resume call
     * mapService.moveCenterMarker again. stopCurrentLocation pairs with startCurrentLocation in
     * onResume.
     */
    override fun onPause() {
        LogUtils().d()
        super.onPause()
        mapService.moveCenterMarker = false
        mapService.stopCurrentLocation()
    }

    /**
     * Saves args inside BackUpData under BackUpData.KEY, which restoreInstanceState checks first.
     * firstFlag is set on the live args object itself, not on a copy.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)
        BackUpData().apply {
            args = this@SelectHireLocationActivity.args
            args!!.firstFlag = true
            outState.putSerializable(BackUpData.KEY, this)
        }
    }

    /**
     * The result of super is ignored and every event is also passed to onTouchEvent, so touches on
     * the map and on buttons all update the marker and the call button label.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        LogUtils().d(ev.toString())
        super.dispatchTouchEvent(ev)
        return this.onTouchEvent(ev)
    }

    /**
     * Example: at zoom 19.5 any touch shows specifyButtonText, and at zoom 12 it shows
     * expandingButtonText. checkZoomLevel runs only when a finger lifts.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        LogUtils().d(event.toString())
        if (!mapService.moveCenterMarker) {
            mapService.moveCenterMarker = true
            // The flag is set before the call, so this runs once per resume cycle until onPause
            // clears it.
            mapService.moveCenterMarker(this)
        }
        if (mapService.zoomLevel >= 19.0f) {
            setCallButtonTextAndListener(args!!.specifyButtonText)
        } else {
            setCallButtonTextAndListener(args!!.expandingButtonText)
        }
        if (event!!.action == MotionEvent.ACTION_UP) {
            mapService.checkZoomLevel()
        }
        return super.onTouchEvent(event)
    }

    /**
     * Returns a new Args with activityID 3 that carries only locationset, stackPosition,
     * pickupLocation and firstFlag. Other fields keep their defaults. The intent only carries the
     * extra for setResult and is never started.
     */
    private fun nextActivity() {
        LogUtils().d()
        val nextArgs = Args(3).apply {
            locationset = args!!.locationset
            stackPosition = args!!.stackPosition
            pickupLocation = args!!.pickupLocation
            firstFlag = true
        }

        Intent(this, SelectHireLocationActivity::class.java).let {
            it.putExtra(Args.KEY, nextArgs)
            setResult(RESULT_OK, it)
        }
        finish()
    }

    /**
     * An empty list gives the map-only layout, and a non-empty one builds tabs with a map tab
     * first.
     */
    private fun setTabsFromList(landmarkTypes: List<GetLandmarksForHireOrderResult.Landmarktypes>) {
        LogUtils().d()
        if (landmarkTypes.isEmpty()) {
            showOnlyMap()
        } else {
            showTabsWithMap(landmarkTypes)
        }
    }

    /**
     * Shows a map title and indicator coloured by typeName, and hides the tab bar and the list.
     */
    private fun showOnlyMap() {
        LogUtils().d()
        val airportTab = findViewById<TabLayout>(R.id.airportTab)
        val airportTabList = findViewById<ExpandableListView>(R.id.airportTabList)
        val airportTabMap = findViewById<LinearLayout>(R.id.airportTabMap)
        val mapTitleLayout = findViewById<LinearLayout>(R.id.mapTitleLayout)
        val mapTitle = findViewById<TextView>(R.id.mapTitle)
        val mapTitleIndicator = findViewById<View>(R.id.mapTitleIndicator)

        mapTitleLayout.visibility = View.VISIBLE
        mapTitleIndicator.visibility = View.VISIBLE
        when (args!!.typeName) {
            "SightseeingHire" -> {
                mapTitle.setTextColor(getColor(R.color.color_EB6D80))
                mapTitleIndicator.setBackgroundColor(getColor(R.color.color_EB6D80))
            }

            "OtherHire" -> {
                mapTitle.setTextColor(getColor(R.color.color_00B7DB))
                mapTitleIndicator.setBackgroundColor(getColor(R.color.color_00B7DB))
            }

            "GolfPack" -> {
                mapTitle.setTextColor(getColor(R.color.color_00BA90))
                mapTitleIndicator.setBackgroundColor(getColor(R.color.color_00BA90))
            }
        }
        airportTab.visibility = View.GONE
        airportTabList.visibility = View.GONE
        airportTabMap.visibility = View.VISIBLE
    }

    /**
     * Adds the map tab first and then one tab per landmark type, keeping each tab's adapter in its
     * tag. TabLayout selects the first tab added, so the map tab starts selected. The listener is
     * attached after the tabs exist, so it does not fire for that first selection, and the
     * visibility check below handles it instead.
     */
    private fun showTabsWithMap(landmarkTypes: List<GetLandmarksForHireOrderResult.Landmarktypes>) {
        LogUtils().d()
        val airportTab = findViewById<TabLayout>(R.id.airportTab)
        val airportTabList = findViewById<ExpandableListView>(R.id.airportTabList)
        val airportTabMap = findViewById<LinearLayout>(R.id.airportTabMap)
        airportTab.addTab(airportTab.newTab().setId(MAP_TAB_ID).setText(R.string.tab_map))
        var selectedAdapter: HireOrderLandmarkListAdapter? = null
        for (landmtype in landmarkTypes) {
            // Types with no landmarks get no tab.
            if (landmtype.landmarks.size == 0) {
                continue
            }
            val hireOrderLandmarkListAdapter =
                HireOrderLandmarkListAdapter(
                    this, landmtype.landmarks, args!!.typeName,
                )
            val tab = airportTab.newTab()
            tab.setId(landmtype.landmarkTypeId)
            tab.setText(landmtype.landmarkTypeName)
            tab.tag = hireOrderLandmarkListAdapter
            airportTab.addTab(tab)
            // The first non-empty type's adapter is attached at once, so the list already has
            // content when its tab is chosen.
            if (selectedAdapter == null)
                selectedAdapter = hireOrderLandmarkListAdapter
        }
        when (args!!.typeName) {
            "SightseeingHire" -> {
                airportTab.setSelectedTabIndicatorColor(getColor(R.color.color_EB6D80))
                airportTab.setTabTextColors(
                    getColor(R.color.color_231815),
                    getColor(R.color.color_EB6D80)
                )
            }

            "OtherHire" -> {
                airportTab.setSelectedTabIndicatorColor(getColor(R.color.color_00B7DB))
                airportTab.setTabTextColors(
                    getColor(R.color.color_231815),
                    getColor(R.color.color_00B7DB)
                )
            }


            "GolfPack" -> {
                airportTab.setSelectedTabIndicatorColor(getColor(R.color.color_00BA90))
                airportTab.setTabTextColors(
                    getColor(R.color.color_231815),
                    getColor(R.color.color_00BA90)
                )
            }
        }
        // The map tab shows the map; every other tab shows its landmark list
        airportTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.id == MAP_TAB_ID) {
                    airportTabList.visibility = View.GONE
                    airportTabMap.visibility = View.VISIBLE
                } else {
                    airportTabList.visibility = View.VISIBLE
                    airportTabMap.visibility = View.GONE
                    // The map tab has no tag, so the safe cast returns null for it and the list
                    // keeps its current adapter.
                    val adapter = tab.tag as? HireOrderLandmarkListAdapter
                    if (adapter != null) {
                        airportTabList.setAdapter(adapter)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        // Applies the visibility for whichever tab is selected now, because the listener above did
        // not see the initial selection.
        var tab = airportTab.getTabAt(airportTab.selectedTabPosition)
        if (tab != null && tab.id == MAP_TAB_ID) {
            airportTabList.visibility = View.GONE
            airportTabMap.visibility = View.VISIBLE
        } else {
            airportTabList.visibility = View.VISIBLE
            airportTabMap.visibility = View.GONE
        }
        if (selectedAdapter != null) {
            airportTabList.setAdapter(selectedAdapter)
        }
        airportTabList.setDivider(null)
        // Every path returns false. A tap does nothing when no tab or adapter is selected, or when
        // the landmark's isSearched is false. Otherwise the row is disabled and the landmark's
        // location is reverse-geocoded together with the landmark.
        airportTabList.setOnSingleChildClickListener { _, v, groupPosition, childPosition, _ ->
            LogUtils().d()
            val selectedTab = airportTab.getTabAt(airportTab.selectedTabPosition)
            if (selectedTab == null || selectedTab.tag == null) {
                return@setOnSingleChildClickListener false
            }
            val adapter: HireOrderLandmarkListAdapter = selectedTab.tag as HireOrderLandmarkListAdapter?
                ?: return@setOnSingleChildClickListener false
            val landmark: GetLandmarksForHireOrderResult.Landmarks? =
                adapter.getLandmark(groupPosition, childPosition)
            if (false == landmark!!.isSearched) {
                return@setOnSingleChildClickListener false
            }
            // The row is remembered so that getAddressByLocationCallback can re-enable it if no
            // usable address comes back.
            v.isEnabled = false
            disabledLandmarkRow = v
            getAddressByLocation(landmark.location, landmark)
            false
        }
    }

    /**
     * Sends the search word with the app key and language code. The progress shown here is
     * dismissed in getLocationByAddressCallback.
     */
    private fun getLocationByAddress(searchText: String) {
        LogUtils().d()
        Utils.showProgress(
            this,
            layoutInflater,
            getString(R.string.title_pointing_dialog)
        )
        val sharedPref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val getLocationByAddressRequest: GetLocationByAddressRequest =
            GetLocationByAddressRequest()
        getLocationByAddressRequest.getLocationByAddress.appCompanyCode =
            "000001"
        getLocationByAddressRequest.getLocationByAddress.appKey = Utils.getAppKey(sharedPref)
        getLocationByAddressRequest.getLocationByAddress.searchWord =
            searchText
        getLocationByAddressRequest.getLocationByAddress.languageCode =
            LangUtil().GetLanguageCode()
        GetLocationByAddressManager(
            this, sharedPref,
            getLocationByAddressRequest, ::getLocationByAddressCallback
        )
            .startProcess(
                Constans.PROCESS_NAME.GET_LOCATION_BY_ADDRESS,
            )
    }

    /**
     * Handles the address search result. isNotData is checked first, so a successful response with
     * an empty locationList shows the not found dialog even though response is set. A single match
     * moves the camera directly, and two or more open the result picker.
     */
    private fun getLocationByAddressCallback(result: ConnectionHelper.Companion.Result<GetLocationByAddressResult>) {
        LogUtils().d()

        var response: GetLocationByAddressResult.GetLocationByAddressResponseObject? =
            null;

        var title: String = ""

        var errorMessage: String = ""

        var isNotData = false;
        val status = result.status

        val companyCode: String = args!!.companyCode

        val errorCode: String = result.data?.errorCode
            ?: Constans.ERROR_CODE.OTHER_ERROR.getValue()
        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // On SUCCESS, result.data is expected to be present, and the !! relies on that.
                if (result.data!!.success) {
                    if (result.data!!.response != null) {
                        LogUtils().d(
                            "API処理成功:" + result.data!!.response!!.locationList.size + "件"
                        )
                        response = result.data!!.response;
                        // A success with an empty list counts as no data, which the documented
                        // check order then turns into the not-found dialog.
                        if (result.data!!.response!!.locationList.size == 0) isNotData = true;
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        isNotData = true
                    }
                } else {
                    if (result.data!!.errorCode == Constans.ERROR_CODE.NOT_DATA.getValue()) {
                        LogUtils().d("API処理失敗:該当データなし")
                        isNotData = true
                    } else {
                        LogUtils().d("API処理失敗:")
                        title =
                            Utils.getErrorTitle(this, companyCode, errorCode)
                        errorMessage =
                            Utils.getErrorMessage(this, companyCode, errorCode)
                    }
                }
            }

            // The timeout message is built by formatting the keyword-timeout string with the
            // common timeout text as its argument.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                title = getString(R.string.common_dialog_title_connecterror)
                errorMessage =
                    this.getString(
                        R.string.common_dialog_message_searchkeywordtimeout,
                        getString(R.string.common_dialog_message_timeout)
                    )
            }

            else -> {
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("HTTPエラー401以外: $responseCode")
                title = Utils.getErrorTitle(this, companyCode, errorCode)
                errorMessage = Utils.getErrorMessage(this, companyCode, errorCode)
            }
        }
        runOnUiThread {
            Utils.dismissProgress()
            if (isNotData) {
                val title = this.getString(R.string.common_dialog_title_info)
                val message =
                    this.getString(R.string.common_dialog_message_searchkeywordnotfound)
                Utils.showDialog(
                    this,
                    title,
                    message,
                    this.getString(R.string.btn_close)
                )
            } else if (response != null) {
                // Example: one match moves the camera straight there. Three matches open the
                // picker, and its choice comes back through selectSearchResultLocationLauncher.
                if (response!!.locationList.size == 1) {
                    val list = response!!.locationList.get(0)
                    mapService.setCamera(LatLng(list.location.lat, list.location.lon))
                } else {
                    startSelectSearchResultLocationActivity(response!!.locationList)
                }
            } else {
                Utils.showErrorDialog(this, title, errorMessage, getString(R.string.btn_close))
            }
        }
    }

    /**
     * Passes the match list and the header type, so the picker uses this screen's header style.
     */
    private fun startSelectSearchResultLocationActivity(locationList: List<GetLocationByAddressResult.LocationList>) {
        LogUtils().d()
        SelectSearchResultLocationActivity.StartArgs().apply {
            this.locationList = locationList
            this.headerType = this@SelectHireLocationActivity.args!!.headerType
            Intent(
                this@SelectHireLocationActivity, SelectSearchResultLocationActivity::class.java
            ).let {
                it.putExtra("SelectSearchResultLocationActivity.StartArgs", this)
                selectSearchResultLocationLauncher.launch(it)
            }
        }
    }

    /**
     * Entry point of the confirm chain, reached from the call button with a null landmark and from
     * a landmark row with its landmark. The lambda carries position and landmark through to later
     * steps. On the success path the progress stays visible until isCheckArea or the area-check
     * callback dismisses it.
     */
    fun getAddressByLocation(
        position: CommonArgs.LatLngData,
        selectedLandmark: GetLandmarksForHireOrderResult.Landmarks?,
    ) {
        LogUtils().d()
        Utils.showProgress(
            this, layoutInflater, getString(R.string.title_pointing_dialog),
        )

        val sharedPref: SharedPreferences =
            getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val getAddressByLocationRequest: GetAddressByLocationRequest =
            GetAddressByLocationRequest()
        getAddressByLocationRequest.getAddressByLocation.appKey = Utils.getAppKey(sharedPref)
        getAddressByLocationRequest.getAddressByLocation.appCompanyCode =
            "000001"
        getAddressByLocationRequest.getAddressByLocation.languageCode =
            LangUtil().GetLanguageCode()
        getAddressByLocationRequest.getAddressByLocation.location = position;

        GetAddressByLocationManager(this,
            sharedPref,
            getAddressByLocationRequest
        ) {
            getAddressByLocationCallback(it, position, selectedLandmark)
        }
            .startProcess(Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION)
    }

    /**
     * Sorts the reverse-geocode result. A non-empty address continues to isCheckArea with the
     * progress still shown. A missing or empty address, no data or an error dismisses progress,
     * re-enables any disabled landmark row and shows a dialog, leaving the user on this screen.
     */
    private fun getAddressByLocationCallback(
        result: ConnectionHelper.Companion.Result<GetAddressByLocationResult>,
        position: CommonArgs.LatLngData,
        selectedLandmark: GetLandmarksForHireOrderResult.Landmarks?,
    ) {
        LogUtils().d()

        var response: GetAddressByLocationResult.GetAddressByLocationResponseObject? =
            null;

        var title: String = ""

        var errorMessage: String = ""

        var isNotData = false;

        val status = result.status
        val companyCode: String = args!!.companyCode
        val errorCode: String = result.data?.errorCode
            ?: Constans.ERROR_CODE.OTHER_ERROR.getValue()
        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    if (result.data!!.response != null) {
                        LogUtils().d("API処理成功:")
                        response = result.data!!.response;
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        isNotData = true
                    }
                } else {
                    if (result.data!!.errorCode == Constans.ERROR_CODE.NOT_DATA.getValue()) {
                        LogUtils().d("API処理失敗:該当データなし")
                        isNotData = true
                    } else {
                        LogUtils().d("API処理失敗:")
                        title =
                            Utils.getErrorTitle(this, companyCode, errorCode)
                        errorMessage =
                            Utils.getErrorMessage(this, companyCode, errorCode)
                    }
                }
            }

            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                title = getString(R.string.common_dialog_title_connecterror)
                // The timeout text is formatted with hiremodeText and the common timeout message,
                // so it names the kind of point being set.
                errorMessage =
                    this.getString(
                        R.string.common_dialog_message_reversegeocodeselectedlocationtimeout,
                        *arrayOf<Any>(
                            args!!.hiremodeText,
                            getString(R.string.common_dialog_message_timeout)
                        )
                    )
            }

            else -> {
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("HTTPエラー401以外: $responseCode")
                title = Utils.getErrorTitle(this, companyCode, errorCode)
                errorMessage = Utils.getErrorMessage(this, companyCode, errorCode)
            }
        }
        runOnUiThread {
            if (response != null) {
                // Both null and empty addresses are rejected, so the later steps always receive a
                // non-empty address string.
                if (response!!.address != null && response!!.address != "") {
                    isCheckArea(position, response!!.address!!, selectedLandmark)
                } else {
                    Utils.dismissProgress()
                    disabledLandmarkRow?.isEnabled = true
                    val title = getString(R.string.common_dialog_title_info)
                    val message: String =
                        this.getString(
                            R.string.common_dialog_message_reversegeocodeselectedlocationerror,
                            *arrayOf<Any>(args!!.hiremodeText)
                        )
                    Utils.showDialog(
                        this,
                        title,
                        message,
                        getString(R.string.btn_close)
                    )
                }
            } else {
                Utils.dismissProgress()
                disabledLandmarkRow?.isEnabled = true
                if (isNotData) {
                    val title = getString(R.string.common_dialog_title_info)
                    val message: String =
                        this.getString(
                            R.string.common_dialog_message_reversegeocodeselectedlocationerror,
                            *arrayOf<Any>(args!!.hiremodeText)
                        )
                    Utils.showDialog(
                        this,
                        title,
                        message,
                        getString(R.string.btn_close)
                    )
                } else {
                    Utils.showErrorDialog(this, title, errorMessage, getString(R.string.btn_close))
                }
            }
        }
    }

    /**
     * Example: in MODE_STOPPING, or for any landmark, this goes straight to setNextActivity. A
     * free map point in MODE_START or MODE_END first goes through isInHireAvailableArea.
     */
    private fun isCheckArea(
        position: CommonArgs.LatLngData,
        addressOrLocationName: String,
        selectedLandmark: GetLandmarksForHireOrderResult.Landmarks?,
    ) {
        LogUtils().d()
        val hiremode: Constans.HIRE_MODE? = args!!.hiremode
        // Only free pickup / destination points need the hire area check
        if (selectedLandmark == null && (hiremode === Constans.HIRE_MODE.MODE_START || hiremode === Constans.HIRE_MODE.MODE_END)) {
            isInHireAvailableArea(position, addressOrLocationName, selectedLandmark)
        } else {
            runOnUiThread(java.lang.Runnable {
                // The progress is dismissed here because this path skips the area-check callback,
                // which is where it would otherwise be dismissed.
                Utils.dismissProgress()
                setNextActivity(position, addressOrLocationName, selectedLandmark)
            })
        }
    }

    /**
     * Asks whether the point and address are in the hire area, sending the reservation time, order
     * type and company code from args. The point and address go on to the callback so they can be
     * stored if the check passes.
     */
    private fun isInHireAvailableArea(
        position: CommonArgs.LatLngData,
        addressOrLocationName: String, selectedLandmark: GetLandmarksForHireOrderResult.Landmarks?,
    ) {
        LogUtils().d()
        val sharedPref: SharedPreferences =
            getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val isInHireAvailableAreaRequest: IsInHireAvailableAreaRequest =
            IsInHireAvailableAreaRequest()
        isInHireAvailableAreaRequest.isInHireAvailableArea().appCompanyCode =
            "000001"
        isInHireAvailableAreaRequest.isInHireAvailableArea().appKey =
            Utils.getAppKey(sharedPref)
        isInHireAvailableAreaRequest.isInHireAvailableArea().location = position
        isInHireAvailableAreaRequest.isInHireAvailableArea().address = addressOrLocationName
        isInHireAvailableAreaRequest.isInHireAvailableArea().reserveDatetime =
            args!!.reserveDatetime
        isInHireAvailableAreaRequest.isInHireAvailableArea().orderType =
            args!!.orderType
        isInHireAvailableAreaRequest.isInHireAvailableArea().taxiCompanyCode =
            args!!.companyCode
        IsInHireAvailableAreaManager(
            this,
            sharedPref,
            isInHireAvailableAreaRequest
        ) {
            isInHireAvailableAreaCallback(
                it,
                position,
                addressOrLocationName,
                selectedLandmark
            )
        }
            .startProcess(Constans.PROCESS_NAME.IS_IN_HIRE_AVAILABLE_AREA)
    }

    /**
     * Only whether a response exists matters: any non-null response goes on to setNextActivity
     * without its content being read. No data shows the area error with hiremodeText. Other
     * failures show the code-based error. In both failure cases the screen stays open so the user
     * can choose again.
     */
    private fun isInHireAvailableAreaCallback(
        result: ConnectionHelper.Companion.Result<IsInHireAvailableAreaResult>,
        position: CommonArgs.LatLngData,
        addressOrLocationName: String,
        selectedLandmark: GetLandmarksForHireOrderResult.Landmarks?,
    ) {
        LogUtils().d()


        var response: Any? = null;

        var title: String = ""

        var errorMessage: String = ""

        var isNotData = false;
        val status: ConnectionHelper.Companion.Result.Status = result.status
        val companyCode: String = args!!.companyCode
        val errorCode: String = result.data?.errorCode
            ?: Constans.ERROR_CODE.OTHER_ERROR.getValue()

        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    if (result.data!!.response != null) {
                        LogUtils().d("API処理成功:")
                        response = result.data!!.response;
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        isNotData = true
                    }
                } else {
                    if (result.data!!.errorCode == Constans.ERROR_CODE.NOT_DATA.getValue()) {
                        LogUtils().d("API処理失敗:該当データなし")
                        isNotData = true
                    } else {
                        LogUtils().d("API処理失敗:")
                        title = Utils.getErrorTitle(this, companyCode, errorCode)
                        errorMessage =
                            Utils.getErrorMessage(this, companyCode, errorCode)
                    }
                }
            }

            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                title = getString(R.string.common_dialog_title_connecterror)
                errorMessage = getString(
                    R.string.common_dialog_message_timeout
                )
            }

            else -> {
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("HTTPエラー401以外: $responseCode")
                title = Utils.getErrorTitle(this, companyCode, errorCode)
                errorMessage = Utils.getErrorMessage(this, companyCode, errorCode)
            }
        }
        runOnUiThread {
            Utils.dismissProgress()
            if (response != null) {
                setNextActivity(position, addressOrLocationName, selectedLandmark)
            } else {
                if (isNotData) {
                    val title = getString(R.string.common_dialog_title_info)
                    val message: String = getString(
                        R.string.common_dialog_message_hireavailableareaerror,
                        *arrayOf<Any>(args!!.hiremodeText)
                    )
                    Utils.showDialog(
                        this,
                        title,
                        message,
                        this.getString(R.string.btn_close)
                    )
                } else {
                    Utils.showErrorDialog(
                        this,
                        title, errorMessage,
                        getString(R.string.btn_close)
                    )
                }
            }
        }
    }

    /**
     * Writes the confirmed point into args.locationset, which must be non-null here, and then
     * returns it. Example: the landmark with displayName "Station", reverse-geocoded to "1-2 Main
     * St", stores displayAddress "Station", address "1-2 Main St", its landmarkId and isLandmark
     * true. A free point stores the same geocoded string in both fields and a null landmarkId.
     */
    private fun setNextActivity(
        position: CommonArgs.LatLngData,
        addressOrLocationName: String,
        selectedLandmark: GetLandmarksForHireOrderResult.Landmarks?,
    ) {
        LogUtils().d()

        args!!.locationset!!.locationPoint.location = position
        if (selectedLandmark != null) {
            args!!.locationset!!.displayAddress = selectedLandmark.displayName
            args!!.locationset!!.address = addressOrLocationName
            args!!.locationset!!.landmarkId = selectedLandmark.landmarkId
            args!!.locationset!!.isLandmark = true
        } else {
            args!!.locationset!!.displayAddress = addressOrLocationName
            args!!.locationset!!.address = addressOrLocationName
            args!!.locationset!!.landmarkId = null
            args!!.locationset!!.isLandmark = false
        }
        nextActivity()
    }

    /**
     * Shared by the header back button, system back and the landmark load error dialog. It ends
     * the screen without returning a location.
     */
    private fun backActivity() {
        LogUtils().d()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onBackPressed() {
        LogUtils().d()
        backActivity()
    }

    /**
     * Start and result arguments for this screen, sent under KEY and also kept in BackUpData.
     */
    class Args(override var activityID: Int) : CommonArgs.BaseArgs(activityID) {
        companion object {
            const val KEY = "SelectHireLocationActivity.SendData"
        }

        var headerTitle: String? = null
        /**
         * Together with typeName, this chooses the search icon in onCreate, the centre marker in
         * onResume and whether the hire-area check runs.
         */
        var hiremode: Constans.HIRE_MODE? = null

        /**
         * The object that carries the result: setNextActivity fills it and nextActivity returns
         * it. onResume reads its stored point as the map start.
         */
        var locationset: HireOrderDispatchRequest.LocationSet? = null
        var firstFlag = true
        var titleText: String = ""
        /**
         * Call button label while zoom is below 19. A tap with this label zooms in instead of
         * confirming.
         */
        var expandingButtonText: String = ""
        /**
         * Call button label at zoom 19 or more. A tap with this label reverse-geocodes the map
         * target.
         */
        var specifyButtonText: String = ""
        /**
         * Inserted into the reverse-geocode and hire-area dialog messages.
         */
        var hiremodeText: String = ""
        var stackPosition: Int = -1
        var companyCode: String = ""
        var reserveDatetime: String = ""
        var orderType: Int = -1
        /**
         * Expected to be "SightseeingHire", "OtherHire" or "GolfPack". Other values keep the
         * default styling and a null centre marker.
         */
        var typeName: String = ""
        var headerType: Constans.HEADER_TYPE = Constans.HEADER_TYPE.NOTHING_COLOR

        /**
         * Optional coordinates, used by the current-point button and as the onResume fallback when
         * the stored point has a zero coordinate.
         */
        var latitude: Double? = null;
        var longitude: Double? = null;
        var pickupLocation: String? = null;
    }

    /**
     * Wrapper stored in saved state under KEY, so that restoreInstanceState can tell a restore
     * from a fresh start by the key alone.
     */
    class BackUpData() : Serializable {
        companion object {
            const val KEY = "SelectHireLocationActivity.BackUp"
        }

        var args: Args? = null
    }
}
