/*
 * Lets the user append stops to the sightseeing route held in the hire order dispatch request that
 * arrives in Args, then hands that request back as the activity result. At startup two requests
 * run one after the other: recommended spots, then landmark types. Their results feed a TabLayout
 * with a recommendation list, one expandable list per non-empty landmark type, a map that searches
 * sightseeing spots by genre or keyword, and a free map whose centre is reverse-geocoded. Every
 * add path appends a RouteSpots entry whose orderOfVisit is the current list size plus one, and
 * user-triggered requests share the isNowProcessing flag so only one runs at a time. mapService
 * points at whichever of the two MapServices belongs to the visible map tab, and a self-reposting
 * Handler task shows the re-search button after that map has moved.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotResult
import jp.co.zalvetia.smart.Main.model.sightseeing.SightseeingCardData
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import android.app.Activity
import android.content.Context
import android.text.InputFilter
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.ActivityResult
import java.io.Serializable
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.ListView
import com.google.android.material.tabs.TabLayout
import jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist.SightseeingLandmarkListAdapter
import kotlin.jvm.internal.Ref
import jp.co.zalvetia.smart.Main.controller.listcontroller.recommendationlist.RecommendationListAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleItemClickListener
import jp.co.zalvetia.smart.Main.model.sightseeing.RecommendationListData
import java.util.ArrayList
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.sightseeing.RecommendationData
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLocationByAddressManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import jp.co.zalvetia.smart.Main.model.api.GetSightseeingSpotsResult
import android.content.DialogInterface
import android.view.Gravity
import android.widget.Toast
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAddressByLocationManager
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult
import jp.co.zalvetia.smart.Main.view.activity.common.SelectSearchResultLocationActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.MarkerOptions
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetSightseeingSpotsManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.extension.setOnSingleMarkerClickListener
import jp.co.zalvetia.smart.Main.model.api.GetSightseeingSpotsRequest
import android.graphics.BitmapFactory
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetRecommendSightseeingSpotManager
import jp.co.zalvetia.smart.Main.controller.listcontroller.sightseeingspotslist.SightseeingCardAdapter
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotRequest
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLandmarksForHireOrderManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderRequest

class CreateCourseActivity : BaseActivity() {
    companion object {
        /**
         * Tab ids are negative so they cannot clash with landmark type tabs, which use
         * landmarkTypeId as their id. setTabsFromList and displayTabForm use the literals -1, -3
         * and -4 rather than these names. Any tab id other than those three is treated as a
         * landmark type list, and -2 is passed only to reach that list branch.
         */
        const val LANDMARK_LIST_TAB_ID = -2
        const val LANDMARK_TAB_ID = -3
        const val MAP_TAB_ID = -4
        const val RECOMMENDATION_TAB_ID = -1

        // 再検索状態
        const val RESEARCH_NO = 1 // 再検索不要
        const val RESEARCH_AUTO = 2 // 再検索必要(自動再検索)
        const val RESEARCH_AUTO_NO = 3 // 再検索必要(自動再検索無し)
        const val RESEARCH_BUTTON = 4 // 再検索必要(「再検索」ボタン表示)
        /**
         * Aliases the button variant, the one whose behaviour the polling task in this class
         * carries out.
         */
        const val MODE_RESEARCH = RESEARCH_BUTTON

        // 前回の地点検索後、地図移動が完了した時刻から次の処理が開始される時刻までの時間間隔
        const val RESEARCH_TIME_INTERVAL = 2000
    }


    /**
     * Set by restoreInstanceState before the layout is inflated. Almost every method dereferences
     * it with !!, and its hireOrderDispatchRequest is edited in place each time a route spot is
     * added.
     */
    private var args: Args? = null

    /**
     * Replaced by getRecommendSightseeingSpotCallback. The recommendation add button and the
     * detail dialog index this list by list position, so its order must match the
     * RecommendationListAdapter rows.
     */
    internal var recommendSightseeingSpots: ArrayList<GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot> =
        arrayListOf()
    /**
     * Replaced by getLandmarksForHireOrderCallback. The landmark add-button callback searches it
     * by type id and landmark id, so it must still hold the data the tabs were built from.
     */
    internal var landmarkTypes: GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse =
        GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse()

    /**
     * Set by setSightseeingSpots: the category value after a genre search, "" after a keyword
     * search or a failure, and null while nothing needs refreshing. The polling task shows the
     * re-search button only while it is non-null.
     */
    private var lastSearched: String? = null
    /**
     * Cards from the latest sightseeing search. Marker tags and the horizontal card adapter both
     * refer to these objects, so the list is rebuilt before the markers and the cards are redrawn.
     */
    private var sightseeingSpots: ArrayList<SightseeingCardData> = arrayListOf()
    /**
     * Guard shared by the address search, the reverse geocoding from the call button and the
     * landmark rows, and the sightseeing search. Each starter returns early while it is true and
     * sets it, and the completion path clears it.
     */
    internal var isNowProcessing: Boolean = false

    /**
     * True only while runnableMapLandmarkSearch is posted by startMapLandmarkSearch, so
     * stopMapLandmarkSearch removes callbacks only after a start.
     */
    private var isMapLandmarkSearch: Boolean = false

    // 地図タブ
    private var mapLandmarkSearch: MapServices = MapServices()
    private var mapMapSearch: MapServices = MapServices()
    /**
     * Starts on the landmark-search map, so the first onResume tracks location there until a tab
     * switch changes it.
     */
    private var mapService: MapServices = mapLandmarkSearch

    /**
     * The category and keyword of the last search. getSightseeingSpots reuses them when isReSearch
     * is true, so the re-search button repeats that query around the new map centre.
     */
    private var previousCategory: Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB? = null
    private var previousKeyword: String? = null

    /**
     * Assigned in initializeMapLandmarkSearch during onCreate. That happens before onResume calls
     * startMapLandmarkSearch, which posts this task.
     */
    private lateinit var runnableMapLandmarkSearch: Runnable

    /**
     * Marker currently drawn with descriptorSel. It is reset to null whenever the map is cleared,
     * so no icon swap reaches a removed marker.
     */
    var selectMarker: Marker? = null
    /**
     * Bound to the main looper, so the polling task runs on the UI thread and may touch views
     * directly.
     */
    private val handlerMapLandmarkSearch = Handler(Looper.getMainLooper())
    /**
     * Normal and selected marker icons, decoded in initializeSightSeeingSpots. Marker drawing and
     * selection swap between the two.
     */
    var descriptor: BitmapDescriptor? = null
    var descriptorSel: BitmapDescriptor? = null

    /**
     * Markers in the order they were added, each tagged with its SightseeingCardData. Spots
     * without coordinates get no marker, so lookups go by tag rather than by list index.
     */
    private var listMarker : MutableList<Marker> = mutableListOf()

    /**
     * Registered when the field is initialised, as the Activity Result API requires registration
     * before the activity is started. The result goes to favoritesTopActivityLauncherResult.
     */
    private val favoritesTopActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            favoritesTopActivityLauncherResult(this, result)
        }

    /**
     * 位置検索結果選択画面終了時の処理
     */
    private val selectSearchResultLocationLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            // 正常終了以外の場合はここで終了
            if (result == null || result.resultCode != RESULT_OK) {
                // A cancelled or failed selection leaves the map and the search box as they are.
                return@registerForActivityResult
            }
            val data = result.data ?: return@registerForActivityResult
            // The key matches the extra name that SelectSearchResultLocationActivity is expected
            // to set on its result.
            val args =
                data.getSerializableExtra("SelectSearchResultLocationActivity.ResultArgs") ?: return@registerForActivityResult
            val resultArgs = args as SelectSearchResultLocationActivity.ResultArgs

            // A RESULT_OK result must carry a selectedLocation with a location, because both are
            // dereferenced with !! here.
            mapService.setCamera(resultArgs.selectedLocation?.location!!.toLatLng())
            // Clears the free-map search box only after the camera has moved to the chosen result.
            findViewById<TextView>(R.id.searchBox).text = ""
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Logs whether this is a fresh start or a recreation with saved state.
        LogUtils().d(if (savedInstanceState == null) "first" else "restore")
        super.onCreate(savedInstanceState)
        // Must run before anything below, because the listeners and getInitializeData read args.
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.create_landmark_course_layout)
        setTabHeader(getString(R.string.create_course), Constans.HEADER_TYPE.SIGHTSEEING)
        // Hides the common menu for this screen.
        CommonFunction.menuHide(this)
        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }
        // The list button finishes with RESULT_OK and carries the edited dispatch request back to
        // the caller.
        findViewById<TextView>(R.id.listButton).setOnSingleClickListener {
            nextActivity()
        }

        // 引き継いだ経路の地点数を初期数として保持
        val rSpots =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder?.routeSpots
        // onBackPressed compares against this count to tell whether stops were added. After a
        // recreation the count is taken from the restored list, so stops added before the
        // recreation count as initial.
        args!!.routeSpotsInitialCount = rSpots?.size ?: 0

        // 飲食
        findViewById<ImageView>(R.id.btnEat).run {
            setOnSingleClickListener {
                getSightseeingSpots(
                    Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.EAT,
                    null
                )
            }
            // The eat button is hidden, as is the inn button below, so only the amusement and
            // shopping genres can be picked.
            visibility = View.GONE
        }

        // 娯楽施設
        findViewById<ImageView>(R.id.btnAmusement)
            .run {
                setOnSingleClickListener {
                    getSightseeingSpots(
                        Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.AMUSEMENT_CENTER,
                        null
                    )
                }
            }
        // 宿泊
        findViewById<ImageView>(R.id.btnInn)
            .run {
                setOnSingleClickListener {
                    getSightseeingSpots(
                        Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.INN,
                        null
                    )
                }
                visibility = View.GONE
            }
        // ショッピング
        findViewById<ImageView>(R.id.btnShopping)
            .run {
                setOnSingleClickListener {
                    getSightseeingSpots(
                        Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.SHOPPING,
                        null
                    )
                }
            }

        // 再検索
        findViewById<TextView>(R.id.btnReSearch)
            .run {
                setOnSingleClickListener {
                    executeReSearch()
                }
                visibility = View.GONE
            }

        //地点マップ
        setSearchBoxLandmark(findViewById(R.id.searchBoxLandmark))
        setSearchButtonLandmarkOnClickListener(findViewById(R.id.searchButtonLandmark))

        //for common map setup
        (supportFragmentManager.findFragmentById(R.id.mapFragmentLandmark) as SupportMapFragment).getMapAsync(
            mapLandmarkSearch
        )
        // Creates the polling task and sets the flags on mapLandmarkSearch before onResume can
        // post the task.
        initializeMapLandmarkSearch()
        // Recentres whichever map mapService points to on the taxi company's default coordinates
        // at zoom 15.
        findViewById<ImageView>(R.id.currentPointButtonLandmark).setOnSingleClickListener {
            val companyMaster =
                findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            mapService.setZoomCamera(
                LatLng(companyMaster.defaultLatitude, companyMaster.defaultLongitude), 15f
            )
        }
        // Builds the marker icons and the card adapter so that a search result arriving later can
        // be shown.
        initializeSightSeeingSpots()
        findViewById<ImageView>(R.id.currentPointButtonLandmark)
            .setImageResource(R.drawable.hire_map_btn_current_btn)
        findViewById<ImageView>(R.id.searchIconLandmark)
            .setImageResource(R.drawable.hire_search_icon_origin)


        //for map setup
        setSearchBox(findViewById(R.id.searchBox))
        setSearchButtonOnClickListener(findViewById(R.id.searchButton))

        // コール
        findViewById<AppCompatTextView>(R.id.callButton).run {
            text = getString(R.string.accept_text_other_create_course)
            setCallButtonOnClickListener(this)
        }

        (supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync(
            mapMapSearch
        )
        // 現地座標リセット
        findViewById<ImageView>(R.id.currentPointButton).setOnSingleClickListener {

            val companyMaster =
                findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            mapService.setZoomCamera(
                LatLng(companyMaster.defaultLatitude, companyMaster.defaultLongitude), 15f
            )
            setCallButtonTextAndListener(getString(R.string.accept_text_other_create_course))
        }
        // お気に入り一覧
        findViewById<ImageView>(R.id.favListButton)
            .setOnSingleClickListener {
                startFavoritesTopActivity()
            }

        // Applies the drawables for the free map's controls.
        val callButton = findViewById<AppCompatTextView>(R.id.callButton)
        val taxiStopButton = findViewById<ImageButton>(R.id.taxiStopButton)
        val currentPointButton = findViewById<ImageView>(R.id.currentPointButton)
        val favListButton = findViewById<ImageView>(R.id.favListButton)
        val searchIcon = findViewById<ImageView>(R.id.searchIcon)

        callButton.setBackgroundResource(R.drawable.lg_r_red_btn)
        currentPointButton.setImageResource(R.drawable.hire_map_btn_current_btn)
        taxiStopButton.setBackgroundResource(R.drawable.hire_map_car)
        favListButton.setImageResource(R.drawable.hire_map_btn_favorite_btn)
        searchIcon.setImageResource(R.drawable.hire_search_icon_origin)


        // Starts the two startup requests, one after the other. The tabs depend on their results,
        // so the tab layout is filled in only after both have returned.
        getInitializeData()

        // firstFlag is cleared after the first creation; onSaveInstanceState sets it to true again
        // before saving.
        if (args!!.firstFlag) {
            args!!.firstFlag = false
        }
    }

    /**
     * Wrapper stored in the saved-state bundle under KEY; restoreInstanceState reads args back
     * from it.
     */
    class BackUpData : Serializable {
        var args: Args? = null

        companion object {
            const val KEY = "CreateCourseActivity.BackUp"
        }
    }

    /**
     * Finds the hire company entry in the app master by code. With no company list it returns a
     * default-constructed entry. When a list is present, the code must match one entry, because
     * the result of find is dereferenced with !!.
     */
    private fun findHireCompanyMaster(companyCode: String?): GetAppMasterResult.HireCompanies {
        LogUtils().d()

        val hireCompanies = ActivityList.getMaster(this).response?.hireCompanies
        if (hireCompanies != null) {
            return hireCompanies.find { it.companyCode == companyCode }!!
        }
        return GetAppMasterResult.HireCompanies()
    }

    /**
     * Prefers args from the saved bundle when BackUpData.KEY is present. Otherwise it reads them
     * from the launching intent under the same key string as Args.KEY.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()

        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            args = (savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData).args
            return
        }
        args = intent.getSerializableExtra("CreateCourseActivity.SendData") as Args
    }

    /**
     * Adds an InputFilter after any existing filters. Each inserted text is replaced by
     * Utils.removeEmoji's result, or kept unchanged when that returns null.
     */
    private fun setSearchBoxLandmark(searchBox: TextView) {
        searchBox.filters = searchBox.filters + InputFilter { source, _, _, _, _, _ ->
            Utils.removeEmoji(source) ?: source
        }
    }

    private fun setSearchButtonLandmarkOnClickListener(SearchButton: ImageView) {
        LogUtils().d()

        SearchButton.setOnSingleClickListener {
            startSearchButtonLandmarkActivity()
        }
    }

    /**
     * Runs a keyword search on the landmark-search map. Blank input is ignored, and the keyboard
     * is hidden before the request.
     */
    private fun startSearchButtonLandmarkActivity() {
        LogUtils().d()
        val searchBox: TextView = findViewById(R.id.searchBoxLandmark)
        if (searchBox.text == null || searchBox.text.isBlank() || searchBox.text.length == 0) {
            return
        }

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchBox.windowToken, 0)

        // Passing a null category makes this a keyword search. getSightseeingSpots applies the
        // isNowProcessing guard itself, so none is needed here.
        getSightseeingSpots(null, searchBox.text.toString())
    }

    private fun setSearchBox(searchBox: TextView) {
        searchBox.filters = searchBox.filters + InputFilter { source, _, _, _, _, _ ->
            Utils.removeEmoji(source) ?: source
        }
    }

    private fun setSearchButtonOnClickListener(SearchButton: ImageView) {
        LogUtils().d()

        SearchButton.setOnSingleClickListener {
            startSearchButtonActivity()
        }
    }

    /**
     * Geocodes the free-map search text. Unlike the landmark search, the busy flag is set here and
     * is cleared by the lambda that showLocationByAddressResult runs first.
     */
    private fun startSearchButtonActivity() {
        LogUtils().d()
        val searchBox: TextView = findViewById(R.id.searchBox)
        if (searchBox.text == null || searchBox.text.isBlank() || searchBox.text.length == 0) {
            return
        }

        if (isNowProcessing) {
            // A second tap while a request is running is only logged.
            LogUtils().d("スキップ（検索ボックス）")
            return
        }
        isNowProcessing = true

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchBox.windowToken, 0)

        this.getLocationByAddress(
            searchBox.text.toString(),
            {
                isNowProcessing = false
            }
        )
    }

    /**
     * Reinstalls the click listener for the button's current text. setCallButtonTextAndListener
     * skips work when the text is unchanged, which is why the text is cleared first.
     */
    private fun setCallButtonOnClickListener(callButton: AppCompatTextView) {
        LogUtils().d()

        val buttonText = callButton.text.toString()
        // 同じテキストでもリスナーが設定されるよう、処理する前にテキストを空にする。
        callButton.text = ""
        setCallButtonTextAndListener(buttonText)
    }

    /**
     * Changes the call button text and listener together, and returns at once when the text is
     * already the same, so repeated calls from onTouchEvent do not reinstall listeners. The
     * first-step text uses a 500 ms single-click interval; other texts use the extension's
     * default.
     */
    private fun setCallButtonTextAndListener(data: String) {
        LogUtils().d()

        val callButton = findViewById<AppCompatTextView>(R.id.callButton)
        if (callButton.text.toString() == data)
            return
        callButton.text = data

        if (callButton.text == getString(R.string.accept_text_other_create_course)) {
            callButton.setOnSingleClickListener(500) {
                startCallButtonActivity()
            }
        } else {
            callButton.setOnSingleClickListener {
                startCallButtonActivity()
            }
        }
    }

    /**
     * Two-step selection on the map. Below zoom 19 the map zooms to 19 and the button switches to
     * btn_accept_sightseeing. At 19 or more the map centre is reverse-geocoded and added as a
     * stop. Example: a first press at zoom 16 zooms to 19; a second press looks up the centre's
     * address and, on success, appends it, zooms back out to 15, restores the button text and
     * shows a toast.
     */
    private fun startCallButtonActivity() {
        LogUtils().d()

        if (mapService.zoomLevel >= 19.0f) {
            if (isNowProcessing) {
                LogUtils().d("スキップ（地点拡大選択ボタン）")
                return
            }
            isNowProcessing = true

            // The camera target is the point under the centre marker, and that point becomes the
            // stop.
            val position = mapService.target
            val locationData = CommonArgs.LatLngData()
            locationData.lat = position.latitude
            locationData.lon = position.longitude
            this.getAddressByLocation(
                locationData,
                {
                    // 成功時の処理
                    isNowProcessing = false
                    // The address returned by the reverse geocoding becomes both the display
                    // address and the address of the new stop.
                    setRouteSpotsMap(locationData, it)
                    mapService.setZoomCamera(locationData.toLatLng(), 15.0f)
                    setCallButtonTextAndListener(getString(R.string.accept_text_other_create_course))
                    showCenterToast(getString(R.string.set_landmark_list))
                },
                {
                    // 失敗時の処理
                    isNowProcessing = false
                }
            )
        } else {
            mapService.setZoomlevel(19f)
            setCallButtonTextAndListener(getString(R.string.btn_accept_sightseeing))
        }
    }

    /**
     * FROM_MAP tells FavoritesTopActivity that the result should be a map point; it comes back as
     * ResultArgsForMap.
     */
    private fun startFavoritesTopActivity() {
        LogUtils().d()
        val intent = Intent(this, FavoritesTopActivity::class.java)
        val args = FavoritesTopActivity.StartArgs()
        args.displayType = FavoritesTopActivity.FavoritesTopDisplayType.FROM_MAP
        intent.putExtra("FavoritesTopActivity.StartArgs", args)
        favoritesTopActivityLauncher.launch(intent)
    }

    /**
     * Only a RESULT_OK result with ResultArgsForMap moves the camera, to the favourite's location.
     * The favourite must carry a favoritePoint, which is dereferenced with !!.
     */
    private fun favoritesTopActivityLauncherResult(
        activity: CreateCourseActivity,
        result: ActivityResult?
    ) {
        if (result?.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data
            if (data != null) {
                val resultArgsForMap = data.getSerializableExtra(
                    "FavoritesTopActivity.ResultArgsForMap"
                ) ?: return

                val args = resultArgsForMap as FavoritesTopActivity.ResultArgsForMap
                activity.mapService.setCamera(args.favoritePoint!!.location.toLatLng())
            }
        }
    }

    /**
     * Resumes location tracking on the map that mapService currently points to, passing the
     * company's default coordinates and the sightseeing centre marker type. It then restarts
     * polling if the landmark-search tab is selected.
     */
    override fun onResume() {
        LogUtils().d()
        super.onResume()

        val company = this.findHireCompanyMaster(this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        mapService.startCurrentLocation(
            this,
            LatLng(
                company.defaultLatitude,
                company.defaultLongitude
            ),
            Constans.CENTER_MARKER.SIGHTSEEING_STOPPING
        )

        startMapLandmarkSearch()
    }

    /**
     * Resets moveCenterMarker so that the first touch after returning sets up the centre marker
     * again. It also stops tracking and polling so that nothing runs while the activity is in the
     * background.
     */
    override fun onPause() {
        LogUtils().d()
        super.onPause()

        mapService.moveCenterMarker = false
        mapService.stopCurrentLocation()

        stopMapLandmarkSearch()
    }

    /**
     * Marks args for restoration with firstFlag true. BackUpData holds the same Args object as the
     * activity, so the activity's own args also get firstFlag set to true.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        val backUpData = BackUpData().apply {
            args = this@CreateCourseActivity.args
            args!!.firstFlag = true
        }
        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    /**
     * Lets normal dispatch happen, then also passes every event to onTouchEvent and returns its
     * result. As a result, the call-button update and the zoom check run even for touches that the
     * map or a child view consumes.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        LogUtils().d(ev.toString())
        super.dispatchTouchEvent(ev)

        return this.onTouchEvent(ev)
    }

    /**
     * On the first touch after a resume, sets up the centre marker once. It keeps the call button
     * text matched to the zoom (19 or more shows the accept text, lower shows the first-step text)
     * and runs checkZoomLevel when a finger lifts.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        LogUtils().d(event.toString())

        if (!mapService.moveCenterMarker) {
            mapService.moveCenterMarker = true
            mapService.moveCenterMarker(this)
        }

        if (mapService.zoomLevel >= 19.0f) {
            setCallButtonTextAndListener(getString(R.string.btn_accept_sightseeing))
        } else {
            setCallButtonTextAndListener(getString(R.string.accept_text_other_create_course))
        }

        when (event!!.action) {
            MotionEvent.ACTION_UP -> {
                mapService.checkZoomLevel()
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * 結果をセットして画面を終了する
     */
    private fun nextActivity() {
        LogUtils().d()

        val argsNew = Args(3)
        argsNew.firstFlag = true

        // 配車リクエストを引き継ぐ
        argsNew.hireOrderDispatchRequest = this.args!!.hireOrderDispatchRequest

        val intent = Intent(this, CreateCourseActivity::class.java)
        intent.putExtra("CreateCourseActivity.SendData", argsNew)

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    //==========================================================================================
    // 画面値の設定等
    //==========================================================================================


    /**
     * 内部関数：タブの生成
     * @param spot おすすめスポット配列
     */
    internal fun setTabsFromList(spot: ArrayList<GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot>, landmarkTypes: List<GetLandmarksForHireOrderResult.Landmarktypes>) {

        LogUtils().d()

        //レイアウト読み込み
        val tab = this.findViewById<TabLayout>(R.id.airportTab)

        //タブ：観光おすすめ
        if (spot.size != 0) {
            //タブ：観光おすすめ作成
            tab.addTab(tab.newTab().setId(-1).setText(R.string.tab_tourist_area_recommendation))
        }

        // Keeps the first landmark type's adapter for the initial expandable list.
        var adapter: SightseeingLandmarkListAdapter? = null
        landmarkTypes.forEach {
            if (it.landmarks.size != 0) {
                val landmarkAdapter = SightseeingLandmarkListAdapter(this, it.landmarks, "SightseeingHire")
                val landmarkTypeId = it.landmarkTypeId
                // A row's add button looks up the landmark in the field this.landmarkTypes,
                // because the parameter of the same name shadows it. If several landmarks share
                // the id, the last match wins. It then reverse-geocodes the landmark's location.
                // SetLandmarkListCallback receives the landmark wrapped in a Ref.ObjectRef, and
                // EnableLandmarkCallback receives the adapter and the row.
                landmarkAdapter.callbackAddButton = setCallbackAddButton@{ id, listView ->
                    var landmarkData: GetLandmarksForHireOrderResult.Landmarks? = null
                    this.landmarkTypes.landmarkTypes.forEach { landmarkTypes ->
                        if (landmarkTypes.landmarkTypeId == landmarkTypeId) {
                            landmarkTypes.landmarks.forEach { landmarks ->
                                if (landmarks.landmarkId == id)
                                    landmarkData = landmarks
                            }
                        }
                    }
                    // A landmark id that no longer appears in the field is ignored.
                    if (landmarkData == null)
                        return@setCallbackAddButton
                    if (isNowProcessing) {
                        LogUtils().d("スキップ（$id:${landmarkData?.displayName}）")
                        // While another request is running, the row is handed back to the
                        // adapter's setEnabled and nothing is requested.
                        landmarkAdapter.setEnabled(id, listView)
                        return@setCallbackAddButton
                    }
                    isNowProcessing = true
                    getAddressByLocation(landmarkData!!.location,
                        SetLandmarkListCallback(this, Ref.ObjectRef<GetLandmarksForHireOrderResult.Landmarks>().apply { element = landmarkData }),
                        EnableLandmarkCallback(this, landmarkAdapter, id, listView))
                }

                // The tab keeps its adapter as its tag so that onTabSelected can swap the
                // expandable list to this type.
                val childTab = tab.newTab()
                childTab.id = it.landmarkTypeId
                childTab.text = it.landmarkTypeName
                childTab.tag = landmarkAdapter
                tab.addTab(childTab)

                if (adapter == null)
                    adapter = landmarkAdapter
            }

        }

        //タブ：主要ランドマーク
        tab.addTab(tab.newTab().setId(-3).setText(R.string.tab_tourist_area_landmark))

        //タブ：地図で探す
        tab.addTab(tab.newTab().setId(-4).setText(R.string.tab_tourist_area_map))

        //タブの線の色
        tab.setSelectedTabIndicatorColor(this.getColor(R.color.color_EB6D80))

        //タブの色を設定
        tab.setTabTextColors(this.getColor(R.color.color_231815), this.getColor(R.color.color_EB6D80))

        //タブ選択時
        tab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab) {
                LogUtils().d()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                LogUtils().d()
            }

            // A landmark type tab first swaps its adapter into the shared ExpandableListView. Then
            // every tab id is passed on, and type ids fall into displayTabForm's list branch.
            override fun onTabSelected(tab: TabLayout.Tab) {
                LogUtils().d()

                //-1,-3,-4以外の場合
                if ((tab.id != -1) && (tab.id != -3) && (tab.id != -4)) {
                    val airportTabListLandmark = this@CreateCourseActivity.findViewById<ExpandableListView>(R.id.airportTabListLandmark)
                    airportTabListLandmark.setAdapter(tab.tag as SightseeingLandmarkListAdapter)
                }

                //フォームの表示制御
                displayTabForm(tab.id)
            }
        })

        //観光おすすめが0件の場合、ランドマーク・主要ランドマークから開始
        if (spot.size != 0) {
            // Initial panel: recommendations when there are any; otherwise the landmark list when
            // at least one type has landmarks (-2 reaches that branch); otherwise the
            // landmark-search map.
            displayTabForm(-1)
        } else if (adapter != null) {
            displayTabForm(-2)
        } else {
            displayTabForm(-3)
        }

        //リスト作成：観光おすすめ
        if (spot.size != 0) {
            //既に選択されているスポット
            val setSpotIdList = ArrayList<String>()
            (0 until this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size).forEach { i ->
                if (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i].hireSightseeingSpot != null)
                    setSpotIdList.add(this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i].hireSightseeingSpot!!.mappleCode)
            }

            //アダプタ作成
            val adapter = RecommendationListAdapter(this, ArrayList<RecommendationListData>().also { list ->
                spot.forEach {
                    list.add(RecommendationListData().also { data ->
                        data.item = it
                    })
                }
            }, setSpotIdList)

            //表示
            val listView = this.findViewById<ListView>(R.id.airportTabList)
            listView.adapter = adapter

            //追加ボタン押下時：立ち寄り地設定
            adapter.callbackAddButton = { id ->
                //スポットのセット
                this.setRouteSpotsRecommendation(this.recommendSightseeingSpots[id])

                //トースト表示
                showCenterToast(getString(R.string.set_landmark_list))
            }

            //タップ時の挙動
            listView.setOnSingleItemClickListener { _, _, id, _ ->

                //観光おすすめ詳細画面へ遷移
                this.startRecommendationDetailActivity(id)
            }
        }

        //リスト作成：主要ランドマーク
        if (landmarkTypes.size != 0) {
            //ジャンルリスト
            val landmarkTypeList = this.findViewById<ExpandableListView>(R.id.airportTabListLandmark)
            // setAdapter is skipped when no type had landmarks; the dividers are removed either
            // way.
            if (adapter != null)
                landmarkTypeList.setAdapter(adapter)
            landmarkTypeList.setDivider(null)
        }

    }

    /**
     * 内部関数：タブのフォーム表示
     * @param id 選択タブID
     */
    private fun displayTabForm(id: Int) {

        LogUtils().d()

        //要素を取得
        val airportTabList = this.findViewById<ListView>(R.id.airportTabList)
        val airportTabListLandmark = this.findViewById<ExpandableListView>(R.id.airportTabListLandmark)
        val airportTabMapLandmark = this.findViewById<LinearLayout>(R.id.airportTabMapLandmark)
        val airportTabMap = this.findViewById<LinearLayout>(R.id.airportTabMap)

        //タブごとの表示切り替え
        when (id) {
            //観光おすすめ
            -1 -> {
                //表示
                airportTabList.visibility = View.VISIBLE
                airportTabListLandmark.visibility = View.GONE
                airportTabMapLandmark.visibility = View.GONE
                // Polling would otherwise keep running, and could show the re-search button, while
                // the map is hidden.
                stopMapLandmarkSearch()
                airportTabMap.visibility = View.GONE

                //マップの停止
                LogUtils().d(mapService.toString())
                LogUtils().d(mapLandmarkSearch.toString())
                LogUtils().d(mapMapSearch.toString())
                // Tracking stops but mapService is not repointed, so a later onResume resumes on
                // the last map that was shown.
                mapService.stopCurrentLocation()
            }
            //主要ランドマーク
            -3 -> {
                //表示
                airportTabList.visibility = View.GONE
                airportTabListLandmark.visibility = View.GONE
                airportTabMapLandmark.visibility = View.VISIBLE
                // startMapLandmarkSearch posts the task only when the selected tab's id is -3.
                startMapLandmarkSearch()
                airportTabMap.visibility = View.GONE

                //マップの処理をストップして切り替え
                mapService.stopCurrentLocation()
                // From here on, searches, markers and camera moves go to the landmark-search map.
                mapService = mapLandmarkSearch
                val companies = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
                mapService.startCurrentLocation(this, LatLng(companies.defaultLatitude, companies.defaultLongitude), Constans.CENTER_MARKER.SIGHTSEEING_STOPPING)
            }
            //地図で探す
            -4 -> {
                //表示
                airportTabList.visibility = View.GONE
                airportTabListLandmark.visibility = View.GONE
                airportTabMapLandmark.visibility = View.GONE
                stopMapLandmarkSearch()
                airportTabMap.visibility = View.VISIBLE

                //マップの処理をストップして切り替え
                mapService.stopCurrentLocation()
                // From here on, the call button and the address search work on the free map.
                mapService = mapMapSearch
                val companies = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
                mapService.startCurrentLocation(this, LatLng(companies.defaultLatitude, companies.defaultLongitude), Constans.CENTER_MARKER.SIGHTSEEING_STOPPING)
            }
            //ランドマーク
            else -> {
                //表示
                airportTabList.visibility = View.GONE
                airportTabListLandmark.visibility = View.VISIBLE
                airportTabMapLandmark.visibility = View.GONE
                stopMapLandmarkSearch()
                airportTabMap.visibility = View.GONE

                //マップの停止
                LogUtils().d(mapService.toString())
                LogUtils().d(mapLandmarkSearch.toString())
                LogUtils().d(mapMapSearch.toString())
                mapService.stopCurrentLocation()
            }
        }


    }

    /**
     * 詳細情報ダイアログを表示。
     *
     * @param position 現在の選択リストアイテムの位置
     */
    private fun startRecommendationDetailActivity(position: Int) {
        LogUtils().d()
        val recommendationList = ArrayList<RecommendationData>()
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspotname), recommendSightseeingSpots[position].sightseeingSpotName))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_genrename), recommendSightseeingSpots[position].genreName))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspotlat), recommendSightseeingSpots[position].sightseeingSpotLat.toString()))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspotlng), recommendSightseeingSpots[position].sightseeingSpotLng.toString()))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_pref), recommendSightseeingSpots[position].pref))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_county), recommendSightseeingSpots[position].county))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_city), recommendSightseeingSpots[position].city))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_otheraddress), recommendSightseeingSpots[position].otherAddress))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_buildingname), recommendSightseeingSpots[position].buildingName))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspottell1), recommendSightseeingSpots[position].sightseeingSpotTell1))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspottellremarks1), recommendSightseeingSpots[position].sightseeingSpotTellRemarks1))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspottell2), recommendSightseeingSpots[position].sightseeingSpotTell2))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspottellremarks2), recommendSightseeingSpots[position].sightseeingSpotTellRemarks2))
        var sightseeingSpotStatusStr = ""
        // Status 1 shows the closed label; any other value, including null, shows the survival
        // label.
        when (recommendSightseeingSpots[position].sightseeingSpotStatus) {
            // 1:廃業
            1 -> sightseeingSpotStatusStr = getString(R.string.lbl_recommendation_closed)
            // 上記以外:生存
            else -> sightseeingSpotStatusStr = getString(R.string.lbl_recommendation_survival)
        }
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspotstatus), sightseeingSpotStatusStr))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_traffic), recommendSightseeingSpots[position].traffic))
        var isNearstationStr = ""
        // The near-station row is an empty string unless isNearStation is true.
        if (recommendSightseeingSpots[position].isNearStation) {
            isNearstationStr = getString(R.string.lbl_recommendation_near_station)
        }
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_isNearstation), isNearstationStr))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_businessperiod), recommendSightseeingSpots[position].businessPeriod))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_businesshours), recommendSightseeingSpots[position].businessHours))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_closedday), recommendSightseeingSpots[position].closedDay))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_closeddayremarks), recommendSightseeingSpots[position].closedDayRemarks))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_fee), recommendSightseeingSpots[position].fee))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_feeremarks), recommendSightseeingSpots[position].feeRemarks))
        var creditCardStr = ""
        // 0 maps to the impossible label and 1 to the possible label; anything else, null
        // included, maps to the no-information label.
        when (recommendSightseeingSpots[position].creditCard) {
            // ０無
            0 -> creditCardStr = getString(R.string.lbl_recommendation_impossible)
            // １有
            1 -> creditCardStr = getString(R.string.lbl_recommendation_possible)
            // 上記以外:不明
            else -> creditCardStr = getString(R.string.lbl_recommendation_no_information)
        }
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_creditcard), creditCardStr))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_isexistparking),
                if (recommendSightseeingSpots[position].isExistParking)
                    getString(R.string.lbl_recommendation_ari)
                else
                    getString(R.string.lbl_recommendation_nashi)))
        // A count such as 20 is shown as "20" followed by the unit string; null leaves the value
        // empty.
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_numberparkinglots),
                if (recommendSightseeingSpots[position].numberParkingLots != null)
                    recommendSightseeingSpots[position].numberParkingLots.toString() + getString(R.string.lbl_recommendation_unit)
                else
                    ""
        ))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_parkingfee), recommendSightseeingSpots[position].parkingFee))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_parkingfeedetail), recommendSightseeingSpots[position].parkingFeeDetail))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_parkingfeeremarks), recommendSightseeingSpots[position].parkingFeeRemarks))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_copy), recommendSightseeingSpots[position].copy))
        val recommendationDetailDialog = RecommendationDetailDialog()
        recommendationDetailDialog.setCancelable(false)
        recommendationDetailDialog.recommendList = recommendationList
        recommendationDetailDialog.show(supportFragmentManager, RecommendationDetailDialog::class.simpleName)
    }

    /**
     * おすすめ観光スポットをルートスポットに追加
     */
    private fun setRouteSpotsRecommendation(recommendSightseeingSpot: GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot) {
        LogUtils().d()
        // 観光スポット
        val sightseeingSpot = HireOrderDispatchRequest.HireSightseeingSpot()
        sightseeingSpot.mappleCode = recommendSightseeingSpot.mappleCode ?: ""
        sightseeingSpot.sightseeingSpotName = recommendSightseeingSpot.sightseeingSpotName ?: ""
        sightseeingSpot.genreCode = recommendSightseeingSpot.genreCode ?: ""
        sightseeingSpot.genreName = recommendSightseeingSpot.genreName ?: ""
        sightseeingSpot.sightseeingSpotLat = recommendSightseeingSpot.sightseeingSpotLat ?: 0.toDouble()
        sightseeingSpot.sightseeingSpotLng = recommendSightseeingSpot.sightseeingSpotLng ?: 0.toDouble()
        sightseeingSpot.pref = recommendSightseeingSpot.pref ?: ""
        sightseeingSpot.county = recommendSightseeingSpot.county
        sightseeingSpot.city = recommendSightseeingSpot.city
        sightseeingSpot.otherAddress = recommendSightseeingSpot.otherAddress
        sightseeingSpot.buildingName = recommendSightseeingSpot.buildingName
        sightseeingSpot.sightseeingSpotTell1 = recommendSightseeingSpot.sightseeingSpotTell1
        sightseeingSpot.sightseeingSpotTellRemarks1 = recommendSightseeingSpot.sightseeingSpotTellRemarks1
        sightseeingSpot.sightseeingSpotTell2 = recommendSightseeingSpot.sightseeingSpotTell2
        sightseeingSpot.sightseeingSpotTellRemarks2 = recommendSightseeingSpot.sightseeingSpotTellRemarks2
        sightseeingSpot.sightseeingSpotStatus = recommendSightseeingSpot.sightseeingSpotStatus ?: 0
        sightseeingSpot.traffic = recommendSightseeingSpot.traffic
        sightseeingSpot.isNearStation = recommendSightseeingSpot.isNearStation
        sightseeingSpot.businessPeriod = recommendSightseeingSpot.businessPeriod
        sightseeingSpot.businessHours = recommendSightseeingSpot.businessHours
        sightseeingSpot.closedDay = recommendSightseeingSpot.closedDay
        sightseeingSpot.closedDayRemarks = recommendSightseeingSpot.closedDayRemarks
        sightseeingSpot.fee = recommendSightseeingSpot.fee
        sightseeingSpot.feeRemarks = recommendSightseeingSpot.feeRemarks
        sightseeingSpot.creditCard = recommendSightseeingSpot.creditCard
        sightseeingSpot.isExistParking = recommendSightseeingSpot.isExistParking
        sightseeingSpot.numberParkingLots = recommendSightseeingSpot.numberParkingLots
        sightseeingSpot.parkingFee = recommendSightseeingSpot.parkingFee
        sightseeingSpot.parkingFeeDetail = recommendSightseeingSpot.parkingFeeDetail
        sightseeingSpot.parkingFeeRemarks = recommendSightseeingSpot.parkingFeeRemarks
        sightseeingSpot.copy = recommendSightseeingSpot.copy
        sightseeingSpot.introduction = recommendSightseeingSpot.introduction
        sightseeingSpot.pictureUrl1 = recommendSightseeingSpot.pictureUrl1
        sightseeingSpot.pictureOrientation1 = recommendSightseeingSpot.pictureOrientation1
        sightseeingSpot.pictureUrl2 = recommendSightseeingSpot.pictureUrl2
        sightseeingSpot.pictureOrientation2 = recommendSightseeingSpot.pictureOrientation2
        sightseeingSpot.pictureUrl3 = recommendSightseeingSpot.pictureUrl3
        sightseeingSpot.pictureOrientation3 = recommendSightseeingSpot.pictureOrientation3
        sightseeingSpot.pictureUrl4 = recommendSightseeingSpot.pictureUrl4
        sightseeingSpot.pictureOrientation4 = recommendSightseeingSpot.pictureOrientation4
        // LocationSet
        val locationSet = HireOrderDispatchRequest.LocationSet()
        locationSet.displayAddress = recommendSightseeingSpot.sightseeingSpotName ?: ""
        // The address parts are joined with no separator, and each null part counts as "".
        locationSet.address = (recommendSightseeingSpot.pref ?: "") + (recommendSightseeingSpot.county ?: "") +
                (recommendSightseeingSpot.city ?: "") + (recommendSightseeingSpot.otherAddress ?: "") +
                (recommendSightseeingSpot.buildingName ?: "")
        locationSet.locationPoint.location.lat = recommendSightseeingSpot.sightseeingSpotLat ?: 0.toDouble()
        locationSet.locationPoint.location.lon = recommendSightseeingSpot.sightseeingSpotLng ?: 0.toDouble()
        locationSet.memo = null
        locationSet.isLandmark = false
        locationSet.landmarkId = null
        // ルートスポット
        val routeSpot = HireOrderDispatchRequest.RouteSpots()
        // The next visit number is one past the current count. Example: with 3 stops already in
        // the route the new stop gets 4. originalRouteOrder must be non-null here.
        routeSpot.orderOfVisit = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size + 1
        // stayMinutes -1 and a null transitMinutes are set in the same way by every add path in
        // this class.
        routeSpot.stayMinutes = -1
        routeSpot.transitMinutes = null
        routeSpot.spot = locationSet
        routeSpot.hireSightseeingSpot = sightseeingSpot
        // 追加
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.add(routeSpot)
    }

//================================================================================
// フィールド
//================================================================================

    /**
     * ポイント設定
     * @param place    ランドマーク
     * @param location ロケーション
     */
    internal fun setRouteSpotsLandmarkList(place: GetLandmarksForHireOrderResult.Landmarks, location: String) {
        LogUtils().d()
        // route_spotsの設定
        val locationSet = HireOrderDispatchRequest.LocationSet()
        locationSet.displayAddress = place.displayName
        locationSet.address = location
        locationSet.locationPoint.location = place.location
        locationSet.memo = null
        locationSet.isLandmark = true
        locationSet.landmarkId = place.landmarkId

        val routeSpots = HireOrderDispatchRequest.RouteSpots()
        // 訪問順設定
        routeSpots.orderOfVisit = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size + 1
        // 滞在時間(分)
        routeSpots.stayMinutes = -1
        // 移動時間(分)(次の地点へ移動するまでの時間)
        routeSpots.transitMinutes = null
        // 地点
        routeSpots.spot = locationSet
        routeSpots.hireSightseeingSpot = null
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.add(routeSpots)   // 地点追加
    }

    /**
     * ポイント設定
     * @param attractions    観光スポット
     */
    private fun setRouteSpotsLandmark(attractions: GetSightseeingSpotsResult.ResponseSightseeingSpots) {
        LogUtils().d()
        val hireSightseeingSpot = HireOrderDispatchRequest.HireSightseeingSpot()
        hireSightseeingSpot.mappleCode = attractions.mappleCode ?: ""
        hireSightseeingSpot.sightseeingSpotName = attractions.sightseeingSpotName ?: ""
        hireSightseeingSpot.genreCode = attractions.genreCode ?: ""
        hireSightseeingSpot.genreName = attractions.genreName ?: ""
        hireSightseeingSpot.sightseeingSpotLat = attractions.sightseeingSpotLat ?: 0.0
        hireSightseeingSpot.sightseeingSpotLng = attractions.sightseeingSpotLng ?: 0.0
        hireSightseeingSpot.pref = attractions.pref ?: ""
        hireSightseeingSpot.county = attractions.county
        hireSightseeingSpot.city = attractions.city
        hireSightseeingSpot.otherAddress = attractions.otherAddress
        hireSightseeingSpot.buildingName = attractions.buildingName
        hireSightseeingSpot.sightseeingSpotTell1 = attractions.sightseeingSpotTell1
        hireSightseeingSpot.sightseeingSpotTellRemarks1 = attractions.sightseeingSpotTellRemarks1
        hireSightseeingSpot.sightseeingSpotTell2 = attractions.sightseeingSpotTell2
        hireSightseeingSpot.sightseeingSpotTellRemarks2 = attractions.sightseeingSpotTellRemarks2
        hireSightseeingSpot.sightseeingSpotStatus = attractions.sightseeingSpotStatus ?: 0
        hireSightseeingSpot.traffic = attractions.traffic
        hireSightseeingSpot.isNearStation = attractions.isNearStation
        hireSightseeingSpot.businessPeriod = attractions.businessPeriod
        hireSightseeingSpot.businessHours = attractions.businessHours
        hireSightseeingSpot.closedDay = attractions.closedDay
        hireSightseeingSpot.closedDayRemarks = attractions.closedDayRemarks
        hireSightseeingSpot.fee = attractions.fee
        hireSightseeingSpot.feeRemarks = attractions.feeRemarks
        hireSightseeingSpot.creditCard = attractions.creditCard
        hireSightseeingSpot.isExistParking = attractions.isExistParking
        hireSightseeingSpot.numberParkingLots = attractions.numberParkingLots
        hireSightseeingSpot.parkingFee = attractions.parkingFee
        hireSightseeingSpot.parkingFeeDetail = attractions.parkingFeeDetail
        hireSightseeingSpot.parkingFeeRemarks = attractions.parkingFeeRemarks
        hireSightseeingSpot.copy = attractions.copy
        hireSightseeingSpot.introduction = attractions.introduction
        hireSightseeingSpot.pictureUrl1 = attractions.pictureUrl1
        hireSightseeingSpot.pictureOrientation1 = attractions.pictureOrientation1
        hireSightseeingSpot.pictureUrl2 = attractions.pictureUrl2
        hireSightseeingSpot.pictureOrientation2 = attractions.pictureOrientation2
        hireSightseeingSpot.pictureUrl3 = attractions.pictureUrl3
        hireSightseeingSpot.pictureOrientation3 = attractions.pictureOrientation3
        hireSightseeingSpot.pictureUrl4 = attractions.pictureUrl4
        hireSightseeingSpot.pictureOrientation4 = attractions.pictureOrientation4

        // route_spotsの設定
        val locationSet = HireOrderDispatchRequest.LocationSet()
        locationSet.displayAddress = attractions.sightseeingSpotName ?: ""
        // The parts are joined with no separator. A null part falls back to "", like the fields
        // above.
        locationSet.address = (attractions.pref ?: "") + (attractions.county ?: "") + (attractions.city ?: "") + (attractions.otherAddress ?: "") + (attractions.buildingName ?: "")
        locationSet.locationPoint.location.lat = attractions.sightseeingSpotLat ?: 0.0
        locationSet.locationPoint.location.lon = attractions.sightseeingSpotLng ?: 0.0
        locationSet.memo = null
        locationSet.isLandmark = false
        locationSet.landmarkId = null

        val routeSpots = HireOrderDispatchRequest.RouteSpots()

        // 訪問順設定
        routeSpots.orderOfVisit = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size + 1
        // 滞在時間(分)
        routeSpots.stayMinutes = -1
        // 移動時間(分)(次の地点へ移動するまでの時間)
        routeSpots.transitMinutes = null
        // 地点
        routeSpots.spot = locationSet
        routeSpots.hireSightseeingSpot = hireSightseeingSpot
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.add(routeSpots)   // 地点追加
    }

    /**
     * ポイント設定
     * @param location ロケーション
     * @param address  アドレス
     */
    private fun setRouteSpotsMap(location: CommonArgs.LatLngData, address: String) {
        LogUtils().d()
        // route_spotsの設定
        val locationSet = HireOrderDispatchRequest.LocationSet()
        locationSet.displayAddress = address
        locationSet.address = address
        locationSet.locationPoint.location = location
        locationSet.memo = null
        locationSet.isLandmark = false
        locationSet.landmarkId = null

        val routeSpots = HireOrderDispatchRequest.RouteSpots()

        // 訪問順設定
        routeSpots.orderOfVisit = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size + 1
        // 滞在時間(分)
        routeSpots.stayMinutes = -1
        // 移動時間(分)(次の地点へ移動するまでの時間)
        routeSpots.transitMinutes = null
        // 地点
        routeSpots.spot = locationSet
        routeSpots.hireSightseeingSpot = null
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.add(routeSpots)   // 地点追加
    }

    /**
     * APIを実行 住所によるロケーションの取得
     */
    private fun getLocationByAddress(search: String?, callback: () -> Unit) {
        LogUtils().d()
        Utils.showProgress(this,this.layoutInflater, getString(R.string.title_pointing_dialog))

        val pref = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // リクエスト
        val request = GetLocationByAddressRequest()
        // The same app company code literal is sent in every request built in this class.
        request.getLocationByAddress.appCompanyCode = "000001"
        request.getLocationByAddress.appKey = Utils.getAppKey(pref)
        request.getLocationByAddress.searchWord = search ?: ""
        request.getLocationByAddress.languageCode = LangUtil().GetLanguageCode()

        val getLocationByAddressManager = GetLocationByAddressManager(
                this,
                pref,
                request,
                fun(result: ConnectionHelper.Companion.Result<GetLocationByAddressResult>) {
                    // The manager's result goes to getLocationByAddressCallback together with the
                    // caller's completion lambda.
                    getLocationByAddressCallback(result,callback)
                })
        getLocationByAddressManager.startProcess(Constans.PROCESS_NAME.GET_LOCATION_BY_ADDRESS)
    }

    /**
     * APIを実行 住所によるロケーションの取得 コールバック
     */
    private fun getLocationByAddressCallback(result: ConnectionHelper.Companion.Result<GetLocationByAddressResult>,
                                             callback: () -> Unit) {
        LogUtils().d()

        var response:GetLocationByAddressResult.GetLocationByAddressResponseObject? = null
        var title:String = ""
        var message:String = ""
        var isNotData:Boolean = false

        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val errorCodeObj = result.data
        // レスポンスエラー
        val errorCode: String = if (errorCodeObj == null) Constans.ERROR_CODE.OTHER_ERROR.value else errorCodeObj.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // 正常レスポンス
                if (result.data!!.success ) {
                    if(result.data?.response != null) {
                        LogUtils().d("API処理成功:" + result.data!!.response!!.locationList.size + "件")
                        response = result.data!!.response
                        if (response!!.locationList.size == 0) {
                            isNotData = true
                        }
                    }else{
                        LogUtils().d("API処理成功:レスポンス無し")
                        isNotData = true
                    }
                } else if (result.data!!.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                    // 該当データなし
                    LogUtils().d("API処理失敗:該当データなし")
                    isNotData = true
                } else {
                    // 異常処理
                    LogUtils().d("API処理失敗:")
                    title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                }

            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                title = this@CreateCourseActivity.getString(R.string.common_dialog_title_connecterror)
                // The timeout message formats the generic timeout text into the keyword-search
                // message.
                message = getString(R.string.common_dialog_message_searchkeywordtimeout, getString(R.string.common_dialog_message_timeout))
            }
            else -> {
                // The HTTP response code is only logged; the dialog text comes from errorCode.
                val responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー401以外: " + responseCode)
                title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)

            }
        }

        // The result is shown on the UI thread, whichever thread delivers it.
        runOnUiThread(){
            showLocationByAddressResult(callback, isNotData, response, title, message)
        }
    }

    /**
     * Dismisses the progress dialog and runs the completion lambda, which clears the busy flag,
     * before any dialog is shown. Exactly one result is then shown. Example: one match moves the
     * camera, three matches open the selection screen, and an error opens the error dialog.
     */
    private fun showLocationByAddressResult(callback: () -> Unit, isNotData: Boolean, response: GetLocationByAddressResult.GetLocationByAddressResponseObject?, title: String, errormessage: String) {
        Utils.dismissProgress()

        callback()
        when {
            // データが存在しない場合は、お知らせダイアログを開く
            isNotData -> {
                Utils.showDialog(this,
                    getString(R.string.common_dialog_title_info),
                    getString(R.string.common_dialog_message_searchkeywordnotfound),
                    getString(R.string.btn_close))
            }
            // 位置検索結果が1件の場合は地図を移動し、それ以外は位置検索結果画面を開く
            response != null -> {
                when {
                    response.locationList.size == 1 -> {
                        val location = LatLng(response.locationList[0].location.lat, response.locationList[0].location.lon)
                        mapService.setCamera(location)
                    }
                    else -> {
                        startSelectSearchResultLocationActivity(response.locationList)
                    }
                }
            }
            // エラーが発生した場合は、エラーダイアログを開く
            else -> {
                Utils.showErrorDialog(this, title, errormessage, getString(R.string.btn_close))
            }
        }
    }

    /**
     * 位置検索結果選択画面開始処理
     * <br />位置検索結果が1件でない場合に実行する。
     */
    private fun startSelectSearchResultLocationActivity(locationList: List<GetLocationByAddressResult.LocationList>) {
        LogUtils().d()

        // 画面開始引数
        val startArgs = SelectSearchResultLocationActivity.StartArgs()
        startArgs.locationList = locationList
        startArgs.headerType = Constans.HEADER_TYPE.SIGHTSEEING

        // 画面開始
        val intent =
            Intent(this, SelectSearchResultLocationActivity::class.java)
        intent.putExtra(
            "SelectSearchResultLocationActivity.StartArgs",
            startArgs
        )
        selectSearchResultLocationLauncher.launch(intent)
    }

    /**
     * Reverse-geocodes a point behind a progress dialog. callback receives a non-empty address,
     * and callbackNg runs only from the close button of a no-data or error dialog.
     */
    private fun getAddressByLocation(cameraPosition: CommonArgs.LatLngData, callback: (String) -> Unit, callbackNg: () -> Unit) {
        LogUtils().d()
        // progressダイアログ出現
        Utils.showProgress(this, layoutInflater, getString(R.string.title_pointing_dialog))

        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = GetAddressByLocationRequest().apply {
            getAddressByLocation.apply {
                appKey = Utils.getAppKey(sharedPreferences)
                appCompanyCode = "000001"
                languageCode = LangUtil().GetLanguageCode()
                location = cameraPosition
            }
        }

        val manager = GetAddressByLocationManager(this, sharedPreferences, request) {
            getAddressByLocationCallback(it, callback, callbackNg)
        }
        manager.startProcess(Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION)
    }

    /**
     * Classifies the result in the same way as the address search, except that a timeout uses the
     * plain timeout message.
     */
    private fun getAddressByLocationCallback(result: ConnectionHelper.Companion.Result<GetAddressByLocationResult>, callback: (String) -> Unit, callbackNg: () -> Unit) {
        LogUtils().d()

        var response: GetAddressByLocationResult.GetAddressByLocationResponseObject? = null
        // Holds the HTTP code only for the log line.
        var o_responseCode = 0
        var isNotData = false
        var title = ""
        var errormessage = ""
        val status = result.status
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // 処理が成功した場合
                if (result.data!!.success) {
                    if (result.data?.response != null) {
                        // 地点情報を取得できた場合
                        LogUtils().d("API処理成功:")
                        response = result.data?.response
                    }
                    else {
                        // レスポンスが無い場合
                        LogUtils().d("API処理成功:レスポンス無し")
                        isNotData = true
                    }
                }
                // API処理が正常に終了したが、エラーだった場合
                else {
                    // 存在しないエラー以外の場合
                    if (result.data?.errorCode != Constans.ERROR_CODE.NOT_DATA.value) {
                        // エラーが発生した場合
                        LogUtils().d("API処理失敗:")
                        title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        errormessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    }
                    else {
                        LogUtils().d("API処理失敗:該当データなし")
                        isNotData = true
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // タイムアウトの場合
                LogUtils().d("タイムアウト:")
                title = getString(R.string.common_dialog_title_connecterror)
                errormessage = getString(R.string.common_dialog_message_timeout)
            }
            else -> {
                // HTTPエラーの場合
                o_responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー401以外: $o_responseCode")
                title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                errormessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
            }
        }

        runOnUiThread {
            showAddressByLocationResult(response, callback, isNotData, title, errormessage, callbackNg)
        }
    }

    /**
     * Each path dismisses the progress dialog first. An address is passed on only when it is
     * non-empty; an empty address, no data or an error opens a dialog whose close button runs
     * callbackNg. Until that button is pressed the caller's busy flag stays set.
     */
    private fun showAddressByLocationResult(response: GetAddressByLocationResult.GetAddressByLocationResponseObject?, callback: (String) -> Unit, isNotData: Boolean, title: String, errormessage: String, callbackNg: () -> Unit) {
        if (response != null) {
            // 住所を取得できた場合
            Utils.dismissProgress()

            if (response.address != "") {
                // 正常にヒットした場合
                callback(response.address)
            }
            else {
                // ヒットするデータが無い場合
                val routeOrder = getString(R.string.common_dialog_text_originalrouteorder)
                val title = getString(R.string.common_dialog_title_info)
                val msg = getString(R.string.common_dialog_message_reversegeocodeselectedlocationerror, routeOrder)
                Utils.showDialog(this, title, msg, getString(R.string.btn_close), { _: DialogInterface, _: Int -> callbackNg() })
            }
        }
        else {
            Utils.dismissProgress()

            if (isNotData) {
                // ヒットするデータが無い場合
                val routeOrder = getString(R.string.common_dialog_text_originalrouteorder)
                val title = getString(R.string.common_dialog_title_info)
                val msg = getString(R.string.common_dialog_message_reversegeocodeselectedlocationerror, routeOrder)
                Utils.showDialog(this, title, msg, getString(R.string.btn_close), { _: DialogInterface, _: Int -> callbackNg() })
            }
            else {
                // エラーの場合
                Utils.showErrorDialog(this, title, errormessage, getString(R.string.btn_close), { _: DialogInterface, _: Int -> callbackNg() })
            }
        }
    }

    /// Toastを画面中央付近に表示する。
    ///
    /// @param message Toastに表示する文言。
    internal fun showCenterToast(message: String) {
        LogUtils().d()
        val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, -150)
        toast.show()
    }

    /**
     * Searches sightseeing spots around the current map centre. A new search takes a category, a
     * keyword or neither; a re-search repeats the stored pair. The busy flag is set here and
     * cleared by the lambda given to the callback.
     */
    private fun getSightseeingSpots(
        targetCategory: Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB?,
        targetKeyword: String?,
        isReSearch: Boolean = false
    ) {
        LogUtils().d()

        if (isNowProcessing) {
            LogUtils().d("スキップ（[$targetCategory]or[$targetKeyword]）")
            return
        }
        isNowProcessing = true

        // Clears the map's movement flag so that the re-search button needs a fresh map move after
        // this search.
        mapService.clearFixedDistanceMovementFlag()
        Utils.showProgress(this, layoutInflater)

        // 変数
        val sharedPref = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        // 観光地情報取得
        // リクエストを作成
        val apiRequest = GetSightseeingSpotsRequest()
        apiRequest.getSightseeingSpots.appCompanyCode = "000001"
        apiRequest.getSightseeingSpots.appKey = Utils.getAppKey(sharedPref)
        val target = mapService.getTarget()
        apiRequest.getSightseeingSpots.lat = target.latitude
        apiRequest.getSightseeingSpots.lon = target.longitude
        // The radius is 1.5 times Utils.getCircleRangeBai for the zoom, truncated to Int and
        // capped at 100000. Example: a range of 2000 gives 3000, while 80000 gives 120000, which
        // is capped to 100000.
        val circleRangeBai = (Utils.getCircleRangeBai(this, mapService.getZoomLevel()) * 1.5).toInt()
        apiRequest.getSightseeingSpots.distance = if (circleRangeBai < 100000) circleRangeBai else 100000

        // A new search overwrites the stored keyword, even with null, so a genre search drops an
        // earlier keyword. A re-search keeps it, or keeps the text that the polling task copied
        // from the search box.
        previousKeyword = if(isReSearch) previousKeyword else targetKeyword
        if(previousKeyword != null)
        {
            apiRequest.getSightseeingSpots.keyword = previousKeyword!!
        }
        // As with the keyword, the category is replaced only on a new search; a re-search reuses
        // the stored value.
        val category = if(isReSearch) previousCategory else targetCategory
        previousCategory = category
        if(category != null) {
            // Each genre maps to its own enum value as genreId; with no category, no genre filter
            // is sent.
            when(category) {
                Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.EAT -> {
                    //食事処
                    apiRequest.getSightseeingSpots.genreId = Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.EAT.value
                }
                Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.AMUSEMENT_CENTER -> {
                    //アミューズメント
                    apiRequest.getSightseeingSpots.genreId = Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.AMUSEMENT_CENTER.value
                }
                Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.INN -> {
                    //宿泊
                    apiRequest.getSightseeingSpots.genreId = Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.INN.value
                }
                Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.SHOPPING -> {
                    //買い物
                    apiRequest.getSightseeingSpots.genreId = Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.SHOPPING.value
                }
                else -> {}
            }
        }

        // The category actually used and the re-search flag are carried into the callback so that
        // it can update the genre buttons.
        val manager = GetSightseeingSpotsManager(
            this,
            sharedPref,
            apiRequest
        ) { result: Result<GetSightseeingSpotsResult> ->
            getSightseeingSpotsCallback(
                result, category, isReSearch
            ) { isNowProcessing = false }
        }
        // 処理開始
        manager.startProcess(Constans.PROCESS_NAME.GET_SIGHTSEEING_SPOTS, Constans.PROCESS_NAME.GET_SIGHTSEEING_SPOTS)
    }

    /**
     * Works out a response, no data, or an error title and message, then updates the views on the
     * UI thread. Every branch there rebuilds the spots, buttons, markers, cards and re-search
     * state in the same order.
     */
    private fun getSightseeingSpotsCallback(
        result: Result<GetSightseeingSpotsResult>,
        category: Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB?,
        isReSearch: Boolean,
        callback: () -> Unit,
    ) {
        LogUtils().d(result.status.toString())

        // 変数
        var response: GetSightseeingSpotsResult.ResponseSightseeingSpotsList? = null
        var isOk = false
        var isNotData = false
        var title = ""
        var message = ""
        val status = result.status
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val errorCode = result.data?.errorCode
            ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // 結果判定
        when (status) {
            Result.Status.SUCCESS -> {
                // レスポンス解析
                if (result.data != null && result.data.success) {
                    if (result.data.response != null) {
                        response = result.data.response
                        // レスポンスに情報がない場合も検索結果なしのメッセージ処理を行う
                        if ((response!!.sightseeingSpots.size == 0)) isNotData = true

                        isOk = true

                        LogUtils().d("API処理成功:観光地件数=" + response.sightseeingSpots.size)
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        isNotData = true
                    }
                } else {
                    if (result.data != null && (result.data.errorCode) == Constans.ERROR_CODE.NOT_DATA.value) {
                        LogUtils().d("API処理失敗:該当データなし")
                        isNotData = true
                    } else {
                        // エラーメッセージ設定
                        LogUtils().d("API処理失敗: errorCode = " + result.data?.errorCode)

                        title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    }
                }
            }
            Result.Status.FAILED -> {
                LogUtils().d("HTTPエラー401以外: " + result.responseCode)
                // エラーメッセージ設定
                title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
            }
            Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // エラーメッセージ設定
                title = getString(R.string.common_dialog_title_connecterror)
                message = getString(R.string.common_dialog_message_timeout)
            }
            else -> {}
        }

        // UIスレッドで結果を反映
        runOnUiThread {
            // Local copies of the results as they stand when the UI block runs.
            val res = response
            val nd = isNotData

            Utils.dismissProgress()
            // Clears the busy flag before any dialog, so another search can start while the dialog
            // is open.
            callback.invoke()

            // With no data, every card and marker is removed. The zero-result dialog appears only
            // for keyword searches, whose category is null.
            if(nd)
            {   //マーカーを表示しない
                sightseeingSpots = ArrayList()
                setSightseeingSpots(category)
                setSightseeingSpotsMarker()
                setSightSeeingSpots()
                setMapLandmarkSearch()
                if(category == null) {
                    Utils.showDialog(
                        this,
                        getString(R.string.dialog_title_keyword_result_zero),
                        getString(R.string.dialog_msg_keyword_result_zero),
                        getString(R.string.dialog_btn_keyword_result_confirm)
                    )
                }
            }
            else if (isOk) {
                sightseeingSpots.clear()
                // Each card records its index and the total count. The marker taps and the scroll
                // listener find cards by that index.
                for (i in 0 until res!!.sightseeingSpots.size) {
                    sightseeingSpots.add(
                        SightseeingCardData(
                            i,
                            res.sightseeingSpots.size,
                            res.sightseeingSpots[i]
                        )
                    )
                }
                setSightseeingSpots(category)
                setSightseeingSpotsMarker()
                setSightSeeingSpots()
                setMapLandmarkSearch()
            } else {
                sightseeingSpots = ArrayList()
                // Passing null re-enables all four genre buttons after an error.
                setSightseeingSpots(null)
                setSightseeingSpotsMarker()
                setSightSeeingSpots()
                setMapLandmarkSearch()
                // エラーダイアログ
                Utils.showErrorDialog(
                    this,
                    title,
                    message,
                    getString(R.string.btn_close)
                )
            }
        }
    }

    /**
     * Disables the button of the genre just searched and enables the others. A genre search clears
     * the keyword box. lastSearched records the category value, or "" for a keyword search.
     * Example: a SHOPPING search disables only the shopping button and stores SHOPPING.value.
     */
    private fun setSightseeingSpots(category : Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB?) {
        LogUtils().d()
        val btnEat = findViewById<ImageView>(R.id.btnEat)
        if(category == Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.EAT)
        {
            btnEat.isEnabled = false
        }else{
            btnEat.isEnabled = true
        }
        val btnAmuse = findViewById<ImageView>(R.id.btnAmusement)
        if(category == Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.AMUSEMENT_CENTER)
        {
            btnAmuse.isEnabled = false
        }else{
            btnAmuse.isEnabled = true
        }
        val btnInn = findViewById<ImageView>(R.id.btnInn)
        if(category == Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.INN)
        {
            btnInn.isEnabled = false
        }else{
            btnInn.isEnabled = true
        }
        val btnShopping = findViewById<ImageView>(R.id.btnShopping)
        if(category == Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.SHOPPING)
        {
            btnShopping.isEnabled = false
        }else{
            btnShopping.isEnabled = true
        }
        if(category != null)
        {
            val searchLandmark = findViewById<TextView>(R.id.searchBoxLandmark)
            searchLandmark.text = ""
        }
        // "" marks a keyword search; the polling task either resets it to null or copies the
        // current box text into previousKeyword.
        lastSearched = category?.value ?: ""
    }

    /**
     * Clears everything drawn on the active map, then adds one centre-anchored marker per spot
     * that has both coordinates, tagged with its card. A tap highlights that marker and scrolls
     * the card list to its index.
     */
    private fun setSightseeingSpotsMarker() {
        LogUtils().d()

        mapService.getGoogleMap().clear()
        listMarker.clear()
        selectMarker = null
        for (i in sightseeingSpots.indices) {

            LogUtils().d(
                i.toString() + ", " + sightseeingSpots[i].spots.sightseeingSpotName + ", " + sightseeingSpots[i].spots.sightseeingSpotLat + ", " + sightseeingSpots[i].spots.sightseeingSpotLng
            )

            if (sightseeingSpots[i].spots.sightseeingSpotLat != null && sightseeingSpots[i].spots.sightseeingSpotLng != null) {
                val latLng =
                    LatLng(sightseeingSpots[i].spots.sightseeingSpotLat!!, sightseeingSpots[i].spots.sightseeingSpotLng!!)
                val options = MarkerOptions()
                options.icon(descriptor)
                options.anchor(0.5f,0.5f)
                options.position(latLng)
                val marker = mapService.getGoogleMap().addMarker(options)
                if(marker != null)
                {
                    marker.tag = sightseeingSpots[i]
                    listMarker.add(marker)
                }
            }
        }
        // Only markers tagged with a SightseeingCardData react. The previously selected marker
        // goes back to the normal icon before the tapped one is highlighted.
        mapService.getGoogleMap().setOnSingleMarkerClickListener(500) { marker ->
            LogUtils().d("観光地の選択=" + marker.tag)
            val tag = marker.tag
            if(tag is SightseeingCardData)
            {
                val card : SightseeingCardData = tag
                selectMarker?.setIcon(descriptor)
                marker.setIcon(descriptorSel)
                selectMarker = marker
                val recyclerView = findViewById<RecyclerView>(R.id.horizontalList)
                recyclerView.scrollToPosition(card.spotsIndex)
            }
            false
        }
    }

    /// Move the camera to the spot's marker and highlight it
    private fun viewSightseeingSpotsMarker(spotsIndex: Int) {
        LogUtils().d("position=$spotsIndex")
        listMarker.forEachIndexed{ index,it ->
            val data = it.tag as SightseeingCardData
            if (data.spotsIndex == spotsIndex) {
                val latLng = LatLng(
                    data.spots.sightseeingSpotLat ?: 0.0,
                    data.spots.sightseeingSpotLng ?: 0.0
                )
                mapService.setCamera(latLng)
                selectMarker?.setIcon(descriptor)
                listMarker[index].setIcon(descriptorSel)
                selectMarker = listMarker[index]
                return
            }
        }
    }

    /**
     * Set sightseeing spots to list
     */
    private fun setSightSeeingSpots(){
        LogUtils().d()
        val hListBack: RelativeLayout = findViewById(R.id.hListBack)
        if (sightseeingSpots.size == 0) {
            hListBack.visibility = View.GONE
        } else {
            hListBack.visibility = View.VISIBLE
            val horizontalList: RecyclerView = findViewById(R.id.horizontalList)
            val adapter: SightseeingCardAdapter = horizontalList.adapter as SightseeingCardAdapter
            adapter.setList(sightseeingSpots)
            adapter.notifyDataSetChanged()
            horizontalList.scrollToPosition(0)
            viewSightseeingSpotsMarker(0)
        }
    }


    /**
     * Initialize view sightseeing spots and out put sightseeing spots to list
     */
    private fun initializeSightSeeingSpots() {
        LogUtils().d()

        descriptor = BitmapDescriptorFactory
            .fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.hire_search_icon_origin))
        descriptorSel = BitmapDescriptorFactory
            .fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.hire_map_lg_origin))

        // Create the adapter with the sightseeing spots
        val adapter = SightseeingCardAdapter()
        adapter.setList(sightseeingSpots)

        // Set call back
        adapter.callbackAddButton = { position ->
            // set single sightseeing spots
            val spot = sightseeingSpots[position].spots
            setRouteSpotsLandmark(spot)
            // Show toast
            showCenterToast(getString(R.string.set_landmark_list))
        }

        // Set view sightseeing spots list
        val targetListManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        targetListManager.orientation = RecyclerView.HORIZONTAL
        val horizontalList: RecyclerView = findViewById(R.id.horizontalList)
        horizontalList.adapter = adapter
        horizontalList.layoutManager = targetListManager

        horizontalList.addOnScrollListener(object:RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                LogUtils().d(newState.toString())
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // getChildAt(0) is the leftmost visible child, and its layout position is
                    // taken as the card whose marker is shown.
                    val view = recyclerView.layoutManager?.getChildAt(0)
                    val position = recyclerView.getChildLayoutPosition(view!!)
                    LogUtils().d("position=$position")
                    viewSightseeingSpotsMarker(position)
                }
            }
        })
        // Snapping lets the strip settle on a single card before the idle state triggers a marker
        // update.
        LinearSnapHelper().attachToRecyclerView(horizontalList)
    }

    /**
     * Hides the re-search button and clears the movement flag, so only a later map move can bring
     * the button back.
     */
    private fun setMapLandmarkSearch() {
        LogUtils().d()
        val btnReSearch : TextView = findViewById(R.id.btnReSearch)

        btnReSearch.visibility = View.GONE
        mapService.clearFixedDistanceMovementFlag()
    }

    /**
     * Repeats the last category or keyword search around the current map centre.
     */
    private fun executeReSearch() {
        LogUtils().d()
        val btnReSearch : TextView = findViewById(R.id.btnReSearch)
        btnReSearch.visibility = View.GONE
        getSightseeingSpots(null, null, true)
    }

    private fun readyReSearch() {
        LogUtils().d()
        val btnReSearch : TextView = findViewById(R.id.btnReSearch)
        btnReSearch.visibility = View.VISIBLE
    }


    /**
     * Turns on isFunctionFDMF for the landmark-search map and creates the polling task. The task
     * reads mapService, which points to mapLandmarkSearch whenever polling has been started from
     * that tab.
     */
    private fun initializeMapLandmarkSearch() {
        LogUtils().d()
        mapLandmarkSearch.isFunctionFDMF = true
        mapLandmarkSearch.clearFixedDistanceMovementFlag()

        // Checks the search state every 2 seconds and re-posts itself
        runnableMapLandmarkSearch = Runnable {
            LogUtils().d("runnableMapLandmarkSearch: " + lastSearched + ", " + mapService.isFunctionFDMF + ", " + mapService.isMovementFDMF)
            // After a keyword search, an emptied box resets lastSearched to null and hides the
            // button. A non-empty box becomes previousKeyword, so a re-search uses what is typed
            // now.
            if (lastSearched?.equals("") == true) {
                val text = findViewById<TextView>(R.id.searchBoxLandmark).text.toString()
                if (text == "") {
                    this.lastSearched = null
                    setMapLandmarkSearch()
                } else {
                    previousKeyword = text
                }
            }
            // The button appears only when a search has been run and both isFunctionFDMF and
            // isMovementFDMF are set on the active map.
            if (lastSearched != null && mapService.isFunctionFDMF && mapService.isMovementFDMF) {
                readyReSearch()
            }
            handlerMapLandmarkSearch.postDelayed(runnableMapLandmarkSearch, 2000L)
        }
    }

    /**
     * Posts the first run 2000 ms after the call; the task then reposts itself until
     * stopMapLandmarkSearch removes it.
     */
    private fun startMapLandmarkSearch() {
        LogUtils().d()
        val layoutAirportTab = findViewById<TabLayout>(R.id.airportTab)
        val index = layoutAirportTab.selectedTabPosition
        val tab = layoutAirportTab.getTabAt(index)
        // Poll only while the map search tab is selected
        if (tab?.id == -3) {
            handlerMapLandmarkSearch.postDelayed(runnableMapLandmarkSearch, 2000L)
            isMapLandmarkSearch = true
        }
    }

    /**
     * Removing callbacks cancels whichever repost is pending, which ends the loop.
     */
    private fun stopMapLandmarkSearch() {
        LogUtils().d()
        if (isMapLandmarkSearch) {
            handlerMapLandmarkSearch.removeCallbacks(runnableMapLandmarkSearch)
            isMapLandmarkSearch = false
        }
    }
    /**
     * Initialize data for Recommend sightseeing spots, then get the landmarks.
     */

    private fun getInitializeData() {
        LogUtils().d()
        Utils.showProgress(this, layoutInflater)
        this.getRecommendSightseeingSpot(fun(_: Boolean, errTitle: String, errMessage: String) {
            val callback = InitializeDataCallback(this, errTitle, errMessage)
            this.getLandmarks(callback)
        })
    }

    /**
     * Initialize and handle process to get recommend sightseeing spots
     */
    private fun getRecommendSightseeingSpot(callback: (success: Boolean, errTitle: String, errMessage: String) -> Unit) {
        LogUtils().d()
        val sharedPreferences = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // get request data
        val getRecommendSightseeingRequest = GetRecommendSightseeingSpotRequest()
        getRecommendSightseeingRequest.getRecommendSightseeingSpot.appCompanyCode =
            "000001"
        getRecommendSightseeingRequest.getRecommendSightseeingSpot.appKey =
            Utils.getAppKey(sharedPreferences)
        getRecommendSightseeingRequest.getRecommendSightseeingSpot.companyCode =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // Initialize and handle process to get recommend sightseeing spots
        GetRecommendSightseeingSpotManager(
            this,
            sharedPreferences,
            getRecommendSightseeingRequest
        ) {
            getRecommendSightseeingSpotCallback(
                it,
                callback
            )
        }
            .startProcess(
                Constans.PROCESS_NAME.GET_RECOMMENDATION_SPOT,
                Constans.PROCESS_NAME.GET_RECOMMENDATION_SPOT
            )
    }

    /**
     * Screen arguments sent in and out under KEY and stored in the saved-state bundle. A new
     * instance starts with firstFlag true and a routeSpotsInitialCount of 0, and onCreate sets the
     * count.
     */
    class Args : CommonArgs.BaseArgs {
        companion object {
            const val KEY = "CreateCourseActivity.SendData"
        }

        override var activityID: Int
        var firstFlag: Boolean
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
        var routeSpotsInitialCount: Int = 0

        constructor(id: Int) : super(id) {
            this.activityID = id
            this.firstFlag = true
        }
    }

    /**
     * Stores the recommended spots. Any outcome without a response stores an empty list, so the
     * tabs can still be built. The callback always gets true, with an empty title and message
     * unless there was an error or a timeout.
     */
    private fun getRecommendSightseeingSpotCallback(result: ConnectionHelper2.Companion.Result<GetRecommendSightseeingSpotResult>, callback: (Boolean, String, String) -> Unit) {
        LogUtils().d(result.status.toString())

        val status = result.status
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        var title = ""
        var message = ""
        var response: GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpotList? = null
        var responseNot = false

        when (status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data != null && result.data!!.success == true) {
                    if (result.data!!.response != null) {
                        LogUtils().d("API処理成功:")
                        response = result.data!!.response
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        responseNot = true
                    }
                } else {
                    if (result.data != null && result.data?.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                        LogUtils().d("API処理失敗:該当データなし")
                        responseNot = true
                    } else {
                        LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
                        title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        message = Utils.getErrorMessage(this,taxiCompanyCode, errorCode)
                    }
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                val responseCode = result.responseCode

                LogUtils().d("HTTPエラー401以外: $responseCode")
                title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                message = Utils.getErrorMessage(this,taxiCompanyCode, errorCode)
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                title = getString(R.string.common_dialog_title_connecterror)
                message = getString(R.string.common_dialog_message_timeout)
            }
            else -> {}
        }

        // No data and errors both end with an empty list; only the title and message passed on
        // tell them apart.
        if (response != null) {
            recommendSightseeingSpots = response.sightseeingSpots
        } else if (responseNot) {
            recommendSightseeingSpots = ArrayList()
        } else {
            recommendSightseeingSpots = ArrayList()
        }

        callback(true, title, message)
    }

    /**
     * Requests the landmarks for the company, filtered by the recommendation-spot landmark type,
     * and passes the outcome to getLandmarksForHireOrderCallback.
     */
    private fun getLandmarks(callback: (Boolean, String, String) -> Unit)
    {
        LogUtils().d()

        val preferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        val getLandmarksRequest = GetLandmarksForHireOrderRequest()
        getLandmarksRequest.getLandmarksForHireOrder.appCompanyCode = "000001"
        getLandmarksRequest.getLandmarksForHireOrder.appKey = Utils.getAppKey(preferences)
        getLandmarksRequest.getLandmarksForHireOrder.languageCode = LangUtil().GetLanguageCode()
        getLandmarksRequest.getLandmarksForHireOrder.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        getLandmarksRequest.getLandmarksForHireOrder.landmarkTypeId = Constans.LANDMARK_TYPE_ID.RECOMMENDATION_SPOT.value

        GetLandmarksForHireOrderManager(this, preferences, getLandmarksRequest) NEXT@{
            getLandmarksForHireOrderCallback(it, callback)
        }.startProcess(Constans.PROCESS_NAME.GET_LANDMARKS_FOR_HIRE_ORDER, Constans.PROCESS_NAME.GET_LANDMARKS_FOR_HIRE_ORDER)
    }

    /**
     * Stores the landmark types, or an empty response on every path without data, and reports
     * whether the request counts as completed. Example: a timeout stores an empty response and
     * still reports true, together with the timeout title and message.
     */
    private fun getLandmarksForHireOrderCallback(result: ConnectionHelper.Companion.Result<GetLandmarksForHireOrderResult>, callback: (Boolean, String, String) -> Unit) {
        LogUtils().d(result.status.toString())

        val status = result.status
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        var title = ""
        var message = ""
        var response: GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse? = null
        var responseNot = false
        var timeout = false
        var completed = false

        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data != null && result.data!!.success == true) {
                    if (result.data!!.response != null) {
                        LogUtils().d("API処理成功:")
                        response = result.data!!.response
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        responseNot = true
                    }
                } else {
                    if (result.data != null && result.data?.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                        LogUtils().d("API処理失敗:該当データなし")
                        responseNot = true
                    } else {
                        LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
                        title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        message = Utils.getErrorMessage(this,taxiCompanyCode, errorCode)
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                timeout = true
                title = getString(R.string.common_dialog_title_connecterror)
                message = getString(R.string.common_dialog_message_timeout)
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // Taken from ConnectionHelper for the log line only.
                val responseCode = ConnectionHelper.responseCode

                LogUtils().d("HTTPエラー401以外: $responseCode")
                title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                message = Utils.getErrorMessage(this,taxiCompanyCode, errorCode)
            }
            else -> {}
        }

        // Only an API error or connection failure reports the request as not completed
        if (response != null) {
            landmarkTypes = response
            completed = true
        } else if (responseNot) {
            landmarkTypes = GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse()
            completed = true
        } else if (timeout) {
            landmarkTypes = GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse()
            completed = true
        } else {
            landmarkTypes = GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse()
        }

        callback(completed, title, message)
    }

    /**
     * Finishes with RESULT_CANCELED and no data.
     */
    private fun backActivity()
    {
        LogUtils().d()

        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Leaves at once when the stop count is unchanged. In this activity stops are only ever
     * appended, so a different count means at least one was added, and a confirmation dialog is
     * shown. Example: 2 initial stops and 1 added gives 3, so the dialog opens.
     */
    override fun onBackPressed() {
        LogUtils().d()

        val routeSpotInitialCount = args!!.routeSpotsInitialCount
        val routeSpotsCount = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder?.routeSpots?.size ?: 0

        if (routeSpotInitialCount == routeSpotsCount) {
            backActivity()
        } else {
            Utils.showDialog(this,
                    getString(R.string.common_dialog_title_createcourse),
                    getString(R.string.common_dialog_message_createcourse),
                    getString(R.string.btn_back_createcourse),
                    {
                        // Confirming leaves with RESULT_CANCELED; the close button only dismisses
                        // the dialog.
                        di, i -> backActivity()
                    },
                    getString(R.string.btn_close),
                    {
                        di, i -> di.dismiss()
                    })
        }
    }
}
