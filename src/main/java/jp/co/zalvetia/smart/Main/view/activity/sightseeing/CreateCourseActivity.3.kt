package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.view.View
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.ListView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist.SightseeingLandmarkListAdapter
import jp.co.zalvetia.smart.Main.controller.listcontroller.recommendationlist.RecommendationListAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleItemClickListener
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotResult
import jp.co.zalvetia.smart.Main.model.sightseeing.RecommendationListData
import jp.co.zalvetia.smart.Main.model.sightseeing.SightseeingCardData
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices

/*
 * This file holds part of the CreateCourseActivity class. It builds the tab bar
 * and its lists for landmarks and recommended spots, and switches the visible
 * panels and map service when a tab is chosen.
 *
 * Members from other parts that this code uses:
 *   private fun findHireCompanyMaster(companyCode: String): GetAppMasterResult.HireCompanies
 *   private fun startRecommendationDetailActivity(position: Int)
 *   private fun setRouteSpotsRecommendation(spots: GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot)
 *   private fun getAddressByLocation(position: CommonArgs.LatLngData, callback: (String) -> Unit, callbackNg: () -> Unit)
 *   internal fun showCenterToast(message: String)
 *   private fun startMapLandmarkSearch()
 *   private fun stopMapLandmarkSearch()
 *   class Args : CommonArgs.BaseArgs()
 */
class CreateCourseActivity : BaseActivity() {

    //==========================================================================================
    // 変数
    //==========================================================================================
    private var args: Args? = null

    private var isNowProcessing = false     //処理中フラグ
    private var mapLandmarkSearch = MapServices()
    private var mapMapSearch = MapServices()

    //現在有効なmap
    private var mapService = mapLandmarkSearch
    private var sightseeingSpots = ArrayList<SightseeingCardData>()
    private var recommendSightseeingSpots = ArrayList<GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot>()
    private var landmarkTypes = GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse()


    //==========================================================================================
    // 画面値の設定等
    //==========================================================================================


    /**
     * 内部関数：タブの生成
     * @param spot おすすめスポット配列
     */
    private fun setTabsFromList(spot: ArrayList<GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot>, landmarkTypes: List<GetLandmarksForHireOrderResult.Landmarktypes>) {

        LogUtils().d()

        //レイアウト読み込み
        val tab = this.findViewById<TabLayout>(R.id.airportTab)

        //タブ：観光おすすめ
        if (spot.size != 0) {
            //タブ：観光おすすめ作成
            tab.addTab(tab.newTab().setId(-1).setText(R.string.tab_tourist_area_recommendation))
        }

        var adapter: SightseeingLandmarkListAdapter? = null
        landmarkTypes.forEach {
            // Types with no landmarks get neither a tab nor an adapter.
            if (it.landmarks.size != 0) {
                val landmarkAdapter = SightseeingLandmarkListAdapter(this, it.landmarks, "SightseeingHire")
                val landmarkTypeId = it.landmarkTypeId
                landmarkAdapter.setCallbackAddButton { id, listView ->
                    var landmarkData: GetLandmarksForHireOrderResult.Landmarks? = null
                    // The landmark is looked up again in the landmarkTypes field by type id and
                    // landmark id. With no match the press is ignored, and if ids repeat, the last
                    // match wins.
                    this.landmarkTypes.landmarkTypes.forEach { landmarkTypes ->
                        if (landmarkTypes.landmarkTypeId == landmarkTypeId) {
                            landmarkTypes.landmarks.forEach { landmarks ->
                                if (landmarks.landmarkId == id)
                                    landmarkData = landmarks
                            }
                        }
                    }
                    if (landmarkData == null)
                        return@setCallbackAddButton
                    // A second press during a lookup must not start another request, so the row's
                    // button is restored here.
                    if (isNowProcessing) {
                        LogUtils().d("スキップ（$id:${landmarkData?.displayName}）")
                        landmarkAdapter.setEnabled(id, listView)
                        return@setCallbackAddButton
                    }
                    // Only one address lookup runs at a time. Both the success and failure
                    // callbacks clear the flag. A press while the flag is set re-enables that
                    // row's button and is dropped.
                    isNowProcessing = true
                    getAddressByLocation(landmarkData!!.location, { address ->
                        //住所取得成功
                        LogUtils().d("${landmarkData?.displayName}:$address")
                        isNowProcessing = false
                    }, {
                        //住所取得失敗
                        landmarkAdapter.setEnabled(id, listView)
                        isNowProcessing = false
                    })
                }

                val childTab = tab.newTab()
                // The tab id is the landmarkTypeId, and the tag carries this type's adapter for
                // onTabSelected to read back.
                childTab.id = it.landmarkTypeId
                childTab.text = it.landmarkTypeName
                childTab.tag = landmarkAdapter
                tab.addTab(childTab)

                // The first type with landmarks supplies the adapter shown before any type tab is
                // chosen, matching the order in which the type tabs were added.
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

            // The listener ignores reselection, so choosing the same tab again leaves the panels
            // and map as they are.
            override fun onTabSelected(tab: TabLayout.Tab) {
                LogUtils().d()

                //-1,-3,-4以外の場合
                if ((tab.id != -1) && (tab.id != -3) && (tab.id != -4)) {
                    // Any id other than the reserved -1, -3 and -4 is taken as a landmark-type
                    // tab, whose tag holds its adapter. Switching between type tabs only swaps the
                    // adapter on this one shared list.
                    val airportTabListLandmark = this@CreateCourseActivity.findViewById<ExpandableListView>(R.id.airportTabListLandmark)
                    airportTabListLandmark.setAdapter(tab.tag as SightseeingLandmarkListAdapter)
                }

                //フォームの表示制御
                displayTabForm(tab.id)
            }
        })

        //観光おすすめが0件の場合、ランドマーク・主要ランドマークから開始
        if (spot.size != 0) {
            // The starting panels are set here directly, because the listener was attached only
            // after the tabs were added. Recommendations come first, then the type list, then main
            // landmarks.
            displayTabForm(-1)
        } else if (landmarkTypes.size != 0) {
            // -2 matches no case in displayTabForm, so it falls to the else branch and shows the
            // landmark-type list. That is the panel that gets the first type's adapter further
            // below.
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
                    // Only route spots that hold a sightseeing spot add an entry. Their mappleCode
                    // values let the adapter mark recommendations already on the route.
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
            adapter.setCallbackAddButton { id ->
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
            // adapter stays null only when every type has an empty landmark list, and then the
            // list is left without an adapter.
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
                stopMapLandmarkSearch()
                airportTabMap.visibility = View.GONE

                //マップの停止
                LogUtils().d(mapService.toString())
                LogUtils().d(mapLandmarkSearch.toString())
                LogUtils().d(mapMapSearch.toString())
                // This stops the current map without changing which service is current, so a later
                // map tab stops that same service before switching.
                mapService.stopCurrentLocation()
            }
            //主要ランドマーク
            -3 -> {
                //表示
                airportTabList.visibility = View.GONE
                airportTabListLandmark.visibility = View.GONE
                airportTabMapLandmark.visibility = View.VISIBLE
                // Landmark search runs only while the -3 panel is shown, and every other branch
                // stops it.
                startMapLandmarkSearch()
                airportTabMap.visibility = View.GONE

                //マップの処理をストップして切り替え
                mapService.stopCurrentLocation()
                // The active service is stopped before it is replaced, so only one map tracks
                // location at a time. Both map tabs start centred on the hire company's default
                // coordinates.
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
}
