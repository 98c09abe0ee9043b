package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.tabs.TabLayout
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetRecommendSightseeingSpotManager
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.sightseeingspotslist.SightseeingCardAdapter
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotRequest
import jp.co.zalvetia.smart.Main.model.sightseeing.SightseeingCardData
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices

class CreateCourseActivity : BaseActivity() {

    companion object

    private var args: Args? = null

    private var sightseeingSpots:ArrayList<SightseeingCardData> = ArrayList()

    private var isMapLandmarkSearch               = false
    private var previousKeyword: String?          = null
    private var lastSearched: String?             = null
    private var mapLandmarkSearch: MapServices    = MapServices()
    /**
     * mapService and mapLandmarkSearch are the same instance, so the flags set through
     * mapLandmarkSearch in initializeMapLandmarkSearch are the ones the poller reads through
     * mapService.
     */
    private var mapService: MapServices           = mapLandmarkSearch
    private lateinit var runnableMapLandmarkSearch: Runnable
    private val handlerMapLandmarkSearch          = Handler(Looper.getMainLooper())

    private var selectMarker: Marker? = null
    private var listMarker : MutableList<Marker> = ArrayList()
    private var descriptor:                  BitmapDescriptor? = null
    private var descriptorSel:               BitmapDescriptor? = null

    /// Move the camera to the spot's marker and highlight it
    private fun viewSightseeingSpotsMarker(spotsIndex: Int) {
        LogUtils().d("position=$spotsIndex")
        // Each marker's tag must be a SightseeingCardData, or the cast throws. The return stops at
        // the first marker whose spotsIndex matches; if none match, the camera and icons stay
        // unchanged.
        listMarker.forEachIndexed{ index,it ->
            val data = it.tag as SightseeingCardData
            if (data.spotsIndex == spotsIndex) {
                val latLng = LatLng(
                    data.spots.sightseeingSpotLat ?: 0.0,
                    data.spots.sightseeingSpotLng ?: 0.0
                )
                mapService.setCamera(latLng)
                // The previous marker goes back to the normal icon before the new one is
                // highlighted. On the first call selectMarker is null and nothing is reset.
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
        // With no spots the card strip is hidden and no marker is highlighted.
        if (sightseeingSpots.size == 0) {
            hListBack.visibility = View.GONE
        } else {
            hListBack.visibility = View.VISIBLE
            val horizontalList: RecyclerView = findViewById(R.id.horizontalList)
            val adapter: SightseeingCardAdapter = horizontalList.adapter as SightseeingCardAdapter
            adapter.setList(sightseeingSpots)
            adapter.notifyDataSetChanged()
            horizontalList.scrollToPosition(0)
            // After a reload the strip is back at the first card, so marker 0 is highlighted to
            // match.
            viewSightseeingSpotsMarker(0)
        }
    }


    /**
     * Initialize view sightseeing spots and out put sightseeing spots to list
     */
    private fun initializeSightSeeingSpots() {
        LogUtils().d()

        // Both icons are decoded once here and reused for every marker. descriptor is the normal
        // icon, descriptorSel the highlighted one.
        descriptor = BitmapDescriptorFactory
            .fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.hire_search_icon_origin))
        descriptorSel = BitmapDescriptorFactory
            .fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.hire_map_lg_origin))

        // Create the adapter with the sightseeing spots
        val adapter = SightseeingCardAdapter()
        adapter.setList(sightseeingSpots)

        // Set call back
        adapter.setCallbackAddButton { position ->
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
                    val view = recyclerView.layoutManager?.getChildAt(0)
                    // This assumes at least one card is laid out when scrolling stops; the !!
                    // throws if the list has no children.
                    val position = recyclerView.getChildLayoutPosition(view!!)
                    LogUtils().d("position=$position")
                    // The layout position is passed as spotsIndex, so this only finds the right
                    // marker while each card's spotsIndex equals its position in the list.
                    viewSightseeingSpotsMarker(position)
                }
            }
        })
        // The snap helper settles a fling on one card, so SCROLL_STATE_IDLE fires with that card
        // as the first child read above.
        LinearSnapHelper().attachToRecyclerView(horizontalList)
    }

    private fun setMapLandmarkSearch() {
        LogUtils().d()
        val btnReSearch : TextView = findViewById(R.id.btnReSearch)

        btnReSearch.visibility = View.GONE
        // The movement flag is cleared so the button stays hidden until the map moves again.
        mapService.clearFixedDistanceMovementFlag()
    }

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


    private fun initializeMapLandmarkSearch() {
        LogUtils().d()
        mapLandmarkSearch.setFunctionFDMF(true)
        mapLandmarkSearch.clearFixedDistanceMovementFlag()

        // Checks the search state every 2 seconds and re-posts itself
        runnableMapLandmarkSearch = Runnable {
            LogUtils().d("runnableMapLandmarkSearch: " + lastSearched + ", " + mapService.isFunctionFDMF() + ", " + mapService.isMovementFDMF())
            // If lastSearched is empty and the search box is empty too, search state is cleared.
            // Then lastSearched is null, and the check below cannot show the re-search button.
            if (lastSearched?.equals("") == true) {
                val text = findViewById<TextView>(R.id.searchBoxLandmark).text.toString()
                if (text == "") {
                    this.lastSearched = null
                    setMapLandmarkSearch()
                } else {
                    previousKeyword = text
                }
            }
            // The re-search button appears only after a search, and only when fixed-distance
            // movement is both enabled and triggered.
            if (lastSearched != null && mapService.isFunctionFDMF() && mapService.isMovementFDMF()) {
                readyReSearch()
            }
            // The runnable re-posts itself every 2000 ms, so polling continues until
            // stopMapLandmarkSearch removes it.
            handlerMapLandmarkSearch.postDelayed(runnableMapLandmarkSearch, 2000L)
        }
    }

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

    private fun stopMapLandmarkSearch() {
        LogUtils().d()
        // runnableMapLandmarkSearch is lateinit, so initializeMapLandmarkSearch must run before
        // start or stop. The flag limits removal to polling that was started.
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
        // The success flag is ignored: landmarks are fetched even when the spot request fails, and
        // its error text is passed along.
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
}
