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

/**
 * Course-building screen with two map tabs, one for landmark search and one for free map search,
 * each driven by its own MapServices instance.
 */
class CreateCourseActivity : BaseActivity() {
    companion object {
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
         * Selects which re-search state applies after the map moves; set to the button variant, so
         * the user triggers re-search from btnReSearch.
         */
        const val MODE_RESEARCH = RESEARCH_BUTTON

        // 前回の地点検索後、地図移動が完了した時刻から次の処理が開始される時刻までの時間間隔
        const val RESEARCH_TIME_INTERVAL = 2000
    }


    private var args: Args? = null

    internal var recommendSightseeingSpots: ArrayList<GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot> =
        arrayListOf()
    internal var landmarkTypes: GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse =
        GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse()

    private var lastSearched: String? = null
    private var sightseeingSpots: ArrayList<SightseeingCardData> = arrayListOf()
    internal var isNowProcessing: Boolean = false

    private var isMapLandmarkSearch: Boolean = false

    // 地図タブ
    private var mapLandmarkSearch: MapServices = MapServices()
    private var mapMapSearch: MapServices = MapServices()
    /**
     * Holds a reference to one of the two map instances and starts on the landmark map, so camera
     * calls through mapService reach that map until it is reassigned.
     */
    private var mapService: MapServices = mapLandmarkSearch

    private var previousCategory: Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB? = null
    private var previousKeyword: String? = null
    private var runnableMapLandmarkSearch: Runnable? = null
    var selectMarker: Marker? = null
    /**
     * Bound to the main looper, so any runnable posted here runs on the UI thread and can touch
     * views and the map.
     */
    private val handlerMapLandmarkSearch = Handler(Looper.getMainLooper())
    var descriptor: BitmapDescriptor? = null
    var descriptorSel: BitmapDescriptor? = null

    var listMarker: List<Marker> = ArrayList()

    /**
     * Registered during field initialisation because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED; registering later throws
     * IllegalStateException.
     */
    private var favoritesTopActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onFavoritesTopActivityResult(result)
        }

    private val selectSearchResultLocationLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onSelectSearchResultLocationResult(result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d(if (savedInstanceState == null) "first" else "restore")
        super.onCreate(savedInstanceState)
        // Must run before the args!! reads below; if args is still null afterwards, the !! on the
        // route lookup throws.
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.create_landmark_course_layout)
        setTabHeader(getString(R.string.create_course), Constans.HEADER_TYPE.SIGHTSEEING)
        CommonFunction.menuHide(this)
        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.listButton).setOnSingleClickListener {
            nextActivity()
        }

        // 引き継いだ経路の地点数を初期数として保持
        val rSpots =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder?.routeSpots
        // Records the number of inherited route spots, or 0 when there is no original route order.
        args!!.routeSpotsInitialCount = rSpots?.size ?: 0

        // 飲食
        findViewById<ImageView>(R.id.btnEat).run {
            setOnSingleClickListener {
                getSightseeingSpots(
                    Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.EAT,
                    null
                )
            }
            // The eat button keeps its listener but starts hidden, as does the inn button, so only
            // amusement and shopping are shown.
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
                // Hidden until a re-search becomes needed.
                visibility = View.GONE
            }

        //地点マップ
        setSearchBoxLandmark(findViewById(R.id.searchBoxLandmark))
        setSearchButtonLandmarkOnClickListener(findViewById(R.id.searchButtonLandmark))

        //for common map setup
        (supportFragmentManager.findFragmentById(R.id.mapFragmentLandmark) as SupportMapFragment).getMapAsync(
            mapLandmarkSearch
        )
        // getMapAsync delivers the map asynchronously, so the map may not be ready when this runs.
        initializeMapLandmarkSearch()
        findViewById<ImageView>(R.id.currentPointButtonLandmark).setOnSingleClickListener {
            // Recentres on the taxi company's default coordinates at zoom 15, on whichever map
            // mapService currently refers to.
            val companyMaster =
                findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            mapService.setZoomCamera(
                LatLng(companyMaster.defaultLatitude, companyMaster.defaultLongitude), 15f
            )
        }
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
            // Unlike the landmark tab's button, this one also restores the call button's default
            // text and listener.
            setCallButtonTextAndListener(getString(R.string.accept_text_other_create_course))
        }
        // お気に入り一覧
        findViewById<ImageView>(R.id.favListButton)
            .setOnSingleClickListener {
                startFavoritesTopActivity()
            }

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


        // Runs after every listener and icon is set, so loaded data meets a fully wired screen.
        getInitializeData()

        if (args!!.firstFlag) {
            // Cleared at the end of the first creation, so anything checking it afterwards sees
            // false.
            args!!.firstFlag = false
        }
    }

}
