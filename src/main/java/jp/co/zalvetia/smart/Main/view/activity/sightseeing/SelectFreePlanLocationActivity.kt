/*
 * Lets the user pick a location, either from a map centred on a pin or from tabbed landmark lists,
 * turns it into an address by reverse geocoding, and hands the result back to the calling screen.
 * onCreate wires the search box, the two-stage next button and the async map, while onResume reads
 * FreePlanLocationArgs from the intent and, on the first pass only, builds the title and the
 * landmark tabs from its otherList. Every selection path writes coordinates into
 * freePlanLocationArgs.latLng, replaces pointGetter with a new GeocodingRoutine and starts it. On
 * success, nextActivity reads pointGetter's result into the LatLng field and returns it as
 * RESULT_OK. Touch dispatch keeps the button text in step with the map zoom, with 19 as the
 * threshold.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.tabs.TabLayout

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_TYPE
import jp.co.zalvetia.smart.Main.common.Constans.HIRE_MODE
import jp.co.zalvetia.smart.Main.common.Constans.HIRE_MODE.MODE_END
import jp.co.zalvetia.smart.Main.common.Constans.HIRE_MODE.MODE_START
import jp.co.zalvetia.smart.Main.common.Constans.HIRE_MODE.MODE_STOPPING
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.geocoding.GeocodingRoutine
import jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist.LandmarkListAdapter
import jp.co.zalvetia.smart.Main.model.api.LandmarkResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.taxi.SelectPickupLocationActivity

/**
 * Map screen for sightseeing free-plan locations. The selection state is held across callbacks in
 * freePlanLocationArgs, pointGetter and LatLng.
 */
class SelectFreePlanLocationActivity : BaseActivity(), OnItemClickListener {

    /**
     * On the first resume it is taken from the intent. Later resumes keep it and only copy the
     * incoming coordinates into LatLng. Its latLng is overwritten with each chosen point before
     * reverse geocoding.
     */
    private var freePlanLocationArgs: FreePlanLocationArgs? = null
    /**
     * A new instance is created for every search or selection. The callbacks and nextActivity read
     * the result from whichever instance was assigned last, so it must be assigned before its
     * start call.
     */
    lateinit var pointGetter: GeocodingRoutine
    val mapService = MapServices()
    /**
     * Receives the geocoded point in nextActivity, and this same object is put into the result
     * args.
     */
    private var LatLng = CommonArgs.LatLngData()
    private var pointName: String = ""
    private var backupData: SelectPickupLocationActivity.BackUpData? = null

    /**
     * Only wires up views and listeners here. Anything that depends on the incoming args waits for
     * onResume, because that is where the args are read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d("onCreate: ")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_location_layout)

        val headertype :HEADER_TYPE  = HEADER_TYPE.SIGHTSEEING
        setTabHeader(null, headertype)

        CommonFunction.menuHide(this)
        //TitleLayoutを表示
        findViewById<LinearLayout>(R.id.titleView).visibility = View.VISIBLE

        // Leaving through the header back button returns RESULT_CANCELED, the same as the system
        // back button.
        getBackButton().setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        //地点検索
        var searchBox = findViewById<TextView>(R.id.searchBox)
        findViewById<ImageView>(R.id.searchButton).setOnClickListener {
            //検索ボックス入力値取得
            val ret = searchBox.getText()
            if (ret != null) {
                Utils.showProgress(this, layoutInflater, getString(R.string.search_go))
                // Both outcomes dismiss the progress dialog and the keyboard. Success only moves
                // the camera to the found point; it does not select it or leave the screen.
                pointGetter = GeocodingRoutine(this) { isSuccess, statusCode, statusMessage ->
                    LogUtils().d("GeocodingRoutineResult: ")
                    Utils.dismissProgress()
                    //キーボード閉鎖
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(searchBox.windowToken, 0)
                    if (isSuccess) {
                        mapService.setCamera(pointGetter.getPointLatLng())
                    } else {
                        Utils.showErrorDialog(
                            this@SelectFreePlanLocationActivity,
                            getString(R.string.dlg_titleConnErr),
                            getString(R.string.point_error_message)
                        )
                    }
                }
                // The text is read again here, after the callback is built, and is passed to
                // forward geocoding.
                val str = searchBox.getText().toString()
                pointGetter.startGeocoding(str)

            }
        }

        findViewById<ImageView>(R.id.searchIcon).setImageResource(R.drawable.call_search_icon_origin_red)

        //次へボタン
        callButton = findViewById(R.id.callButton)

        callButton.setBackgroundResource(R.drawable.lg_r_red_btn)

        // The button works in two stages. Below zoom 19 a tap only zooms in. For example, at zoom
        // 15 the first tap sets 19 and switches to the "specify" text, and the second tap
        // reverse-geocodes the point under the centre pin.
        callButton.setOnClickListener {
            //zoomlevelが19以上だったら
            if (mapService.getZoomLevel() >= 19f) {
                //センターのピンの座標を取ってくる
                val target = mapService.getTarget()
                //LatLngのセット
                freePlanLocationArgs?.latLng?.setLat(target.latitude)
                // startRevGeocoding reads these coordinates from the args. The !! below relies on
                // onResume having assigned freePlanLocationArgs before the user can tap.
                freePlanLocationArgs?.latLng?.setLon(target.longitude)
                //取得ダイアログ表示
                Utils.showProgress(this, layoutInflater, getString(R.string.title_pointing_dialog))
                pointGetter = GeocodingRoutine(this) { isSuccess, statusCode, statusMessage ->
                    LogUtils().d("GeocodingRoutineResult: ")
                    Utils.dismissProgress()
                    if (isSuccess) {
                        nextActivity()
                    } else {
                        Utils.showErrorDialog(
                            this@SelectFreePlanLocationActivity,
                            getString(R.string.dlg_titleConnErr),
                            getString(R.string.latlng_error_message)
                        )
                    }
                }
                pointGetter.startRevGeocoding(freePlanLocationArgs?.latLng!!)
            } else {
                //統一zoomに
                mapService.setZoomlevel(19f)
                setSpecifyButtonText()
            }

        }

        // The map becomes ready asynchronously, and mapService is the callback that receives it.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
        mapFragment.getMapAsync(mapService)
    }


    /**
     * Assigned in onCreate, which runs before onResume, where setExpandingButtonText uses it.
     */
    private lateinit var callButton: AppCompatTextView
    override fun onResume() {
        LogUtils().d("onResume: ")
        super.onResume()

        // 前の画面からの値受け取り
        val intent = getIntent()
        if (intent != null) {
            val sendData = intent.getSerializableExtra(FreePlanLocationArgs.KEY)
            if (sendData != null) {
                val args = sendData as FreePlanLocationArgs?
                if (freePlanLocationArgs == null) {
                    freePlanLocationArgs = args
                }else {
                    // Incoming coordinates go into LatLng rather than the kept args. The camera
                    // start point below still comes from freePlanLocationArgs.latLng.
                    LatLng.setLat(args!!.latLng.getLat())
                    LatLng.setLon(args!!.latLng.getLon())
                }
            } else {
                freePlanLocationArgs = FreePlanLocationArgs(0)
            }
        }

        // Title and tab setup run only while firstFlag is true. It is cleared at the end of
        // onResume, so tabs are not added again when the screen resumes.
        if (freePlanLocationArgs?.firstFlag == true) {
            val locationTitle = findViewById<TextView>(R.id.titleText)
            // A null or unknown mode falls to else, which only evaluates a string and leaves the
            // title unchanged.
            when(freePlanLocationArgs!!.inputMode) {
                MODE_START -> {
                    locationTitle.setText(getString(R.string.title_text_other_start))
                }
                MODE_END -> {
                    locationTitle.setText(getString(R.string.title_text_other_end))
                }
                MODE_STOPPING -> {
                    locationTitle.setText(getString(R.string.title_text_other_stoped))
                }
                else -> getString(R.string.when_error)
            }


            val landmarkMap = findViewById<LinearLayout>(R.id.airportTabMap)
            val landmarkTab = findViewById<TabLayout>(R.id.airportTab)
            val landmarkListView = findViewById<ExpandableListView>(R.id.airportTabList)
            var landmarkListAdapter: LandmarkListAdapter? = null
            var landmarkDateList : ArrayList<LandmarkResult.LandmarkLocation> = ArrayList<LandmarkResult.LandmarkLocation>()
            val landmarkParentPac = ArrayList<ArrayList<LandmarkResult.LandmarkLocation>>()
            //タブデータ取得
            val contains = freePlanLocationArgs!!.otherList.landmarkTypes!!
            //データがあれば表示
            if (contains.size != 0) {
                // Each landmark type gets one tab, whose id is its index. For types [A, B], the
                // tabs get ids 0 and 1, which index landmarkParentPac.
                var tabId = 0
                for (dataParent in contains) {
                    //ランドマークタイプをタブのテキストとしてセット
                    landmarkTab.addTab(landmarkTab.newTab().setId(tabId).setText(dataParent.landmarkTypeName))
                    tabId++
                }
                //タブカラー
                landmarkTab.setSelectedTabIndicatorColor(
                    getColor(R.color.color_EB6D80)
                )

                landmarkTab.setTabTextColors(
                    getColor(R.color.color_231815), //タブが選択されてないとき
                    getColor(R.color.color_EB6D80) // タブが選択されてたら
                )

                //タブの動きの設定
                landmarkTab.addOnTabSelectedListener(object :
                    TabLayout.OnTabSelectedListener {
                    // The map tab is recognised by its text, not its id, because it is added after
                    // the type tabs without an id.
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        LogUtils().d("onTabSelected: ")
                        if (tab.getText() == getString(R.string.tab_map)) {
                            //マップをタップしたとき
                            landmarkListView.visibility = View.GONE
                            landmarkMap.visibility = View.VISIBLE
                        } else {
                            //それ以外をタップしたとき
                            landmarkListView.visibility = View.VISIBLE
                            landmarkMap.visibility = View.GONE

                            //セットするデータを表示するタブ、「タクシーのりば」とか「高速バス」とかに合わせて変更
                            landmarkDateList = landmarkParentPac[tab.id]
                            //adapterにセット
                            landmarkListAdapter!!.typeList = landmarkDateList
                            //セットし終わったら叩く
                            landmarkListAdapter!!.notifyDataSetChanged()
                        }
                    }
                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        LogUtils().d("onTabUnselected: ")
                    }
                    override fun onTabReselected(tab: TabLayout.Tab?) {
                        LogUtils().d("onTabReselected: ")
                    }
                })
                //マップのタブを登録
                landmarkTab.addTab(landmarkTab.newTab().setText(R.string.tab_map))

                // landmarkListAdapter is a local that was just declared null, so the block below
                // runs every time this branch runs. A type with null landmarks gets an empty list,
                // so the indexes still line up with the tab ids.
                val otherList = freePlanLocationArgs?.otherList
                //adapterが保持されない時に使われる
                if (landmarkListAdapter == null) {
                    //nullの場合は作るしかないので、0番目を開く
                    if (otherList?.landmarkTypes!!.isNotEmpty()) {
                        //すべてのタイプのdataを一個の変数にいれて保持
                        for (dataParent in otherList.landmarkTypes.orEmpty()) {
                            //子クラス毎にまとめたデータを空白のリストに追加していく
                            landmarkParentPac.add(dataParent.landmarks?.let { it as ArrayList<LandmarkResult.LandmarkLocation> } ?: ArrayList<LandmarkResult.LandmarkLocation>())
                        }
                        landmarkDateList = landmarkParentPac[0]
                    }
                }

                //ここの、0が最初に開かれるデータの指定だよ
                landmarkListAdapter = LandmarkListAdapter(this, landmarkParentPac[0], "SightseeingHire")
                landmarkListView.setAdapter(landmarkListAdapter)
                landmarkListView.setDivider(null)

                // groupPosition and childPosition pick landmarkDateList[group].landmarks[child]
                // from the current tab's data. Those coordinates are reverse-geocoded exactly like
                // the map pin. Returning true marks the click as handled.
                landmarkListView.setOnChildClickListener(ExpandableListView.OnChildClickListener { parent, v, groupPosition, childPosition, id -> // 子ビューをタップ！

                    //座標取得
                    freePlanLocationArgs?.latLng?.setLat(landmarkDateList[groupPosition].landmarks[childPosition].latitude)
                    freePlanLocationArgs?.latLng?.setLon(landmarkDateList[groupPosition].landmarks[childPosition].longitude)
                    Utils.showProgress(this, layoutInflater, getString(R.string.title_pointing_dialog))

                    pointGetter = GeocodingRoutine(this) { isSuccess, statusCode, statusMessage ->
                        LogUtils().d("GeocodingRoutineResult: ")
                        Utils.dismissProgress()
                        if (isSuccess) {
                            nextActivity()
                        } else {
                            Utils.showErrorDialog(
                                this@SelectFreePlanLocationActivity,
                                getString(R.string.dlg_titleConnErr),
                                getString(R.string.latlng_error_message)
                            )
                        }
                    }
                    pointGetter.startRevGeocoding(freePlanLocationArgs?.latLng!!)

                    true
                })
            } else {
                //マップタブの他に何もない場合はあえてタブを表示せずこのレイアウトに変える
                val mapText = findViewById<TextView>(R.id.mapTitle)
                val mapBottomLine = findViewById<View>(R.id.mapTitleIndicator)
                findViewById<LinearLayout>(R.id.mapTitleLayout).visibility = View.VISIBLE
                mapBottomLine.visibility = View.VISIBLE
                mapText.setTextColor(getColor(R.color.color_EB6D80))
                mapBottomLine.setBackgroundColor(getColor(R.color.color_EB6D80))

                landmarkTab.visibility = View.GONE
                landmarkListView.visibility = View.GONE
                landmarkMap.visibility = View.VISIBLE

                setExpandingButtonText()
            }
        }


        // Runs on every resume, starting from the args' coordinates. It is paired with
        // stopCurrentLocation in onPause.
        mapService.startCurrentLocation(
            this,
            freePlanLocationArgs!!.latLng.toLatLng(),
            Constans.CENTER_MARKER.SIGHTSEEING_PICKUP
        )
        findViewById<ImageView>(R.id.currentPointButton).setImageResource(R.drawable.hire_map_btn_current_btn)
        //現在地ボタン
        val currentButton = findViewById<ImageView>(R.id.currentPointButton)
        // Recentres on the device location. The text is reset to the zoom-in variant, assuming the
        // camera is no longer at the selection zoom.
        currentButton.setOnClickListener {
            mapService.getDeviceLocation(this)
            setExpandingButtonText()
        }

        // Prevents a later onResume from rebuilding the tabs on these same args.
        freePlanLocationArgs?.firstFlag = false

        findViewById<ImageButton>(R.id.taxiStopButton).setBackgroundResource(R.drawable.hire_map_car)

        findViewById<ImageView>(R.id.favListButton).setImageResource(R.drawable.hire_map_btn_favorite_btn)

    }

    /**
     * Every touch anywhere on the screen, map included, is passed to onTouchEvent after normal
     * dispatch. The button text therefore follows the zoom after any gesture. The result of super
     * is ignored.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        LogUtils().d("dispatchTouchEvent: $ev")

        super.dispatchTouchEvent(ev)
        return onTouchEvent(ev)
    }

    //拡大前ボタンテキスト変更
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        LogUtils().d("onTouchEvent: $event")

        // The first touch after each resume turns on centre-marker tracking. onPause turns the
        // flag off, so tracking is switched on again after a resume.
        if (!mapService.moveCenterMarker) {
            mapService.setMoveCenterMarker(true)
            mapService.moveCenterMarker(this)
        }
        //１９は結構ズームしてる
        if (mapService.getZoomLevel() >= 19f) {
            setSpecifyButtonText()
        } else {
            setExpandingButtonText()
        }
        // The zoom is checked only when a gesture ends, not on every move event.
        if (event!!.action == MotionEvent.ACTION_UP) {
            mapService.checkZoomLevel()
        }
        return super.onTouchEvent(event)
    }

    /**
     * Shown below zoom 19, when a tap on the button will zoom in rather than select. Each input
     * mode has its own wording.
     */
    private fun setExpandingButtonText() {
        LogUtils().d("setExpandingButtonText: ")
        when(freePlanLocationArgs!!.inputMode){
            MODE_START -> {
                callButton.setText(getString(R.string.accept_text_other_start))
            }
            MODE_END -> {
                callButton.setText(getString(R.string.accept_text_other_end))
            }
            MODE_STOPPING -> {
                callButton.setText(getString(R.string.accept_text_other_stoped))
            }
            else -> getString(R.string.when_error)
        }
    }

    /**
     * Shown at zoom 19 or above, when a tap will select the centre point.
     */
    private fun setSpecifyButtonText() {
        LogUtils().d("setSpecifyButtonText: ")
        when(freePlanLocationArgs!!.inputMode){
            MODE_START -> {
                callButton.setText(getString(R.string.accept_up_text_other_start))
            }
            MODE_END -> {
                callButton.setText(getString(R.string.accept_up_text_other_end))
            }
            MODE_STOPPING -> {
                callButton.setText(getString(R.string.accept_up_text_other_stoped))
            }
            else -> getString(R.string.when_error)
        }
    }

    /**
     * Called only from geocoding success callbacks, so pointGetter already holds the resolved
     * point and address. The result args have activityID 3 and firstFlag true, and they carry over
     * the mode and stackPosition. The intent serves only as result data for the caller.
     */
    fun nextActivity() {
        LogUtils().d("nextActivity: ")

        //取得成功
        LatLng?.setLat(pointGetter.getPointLatLng().latitude)
        LatLng?.setLon(pointGetter.getPointLatLng().longitude)
        pointName = pointGetter.getPointAddress()
        val sendData = FreePlanLocationArgs(3)
        sendData.firstFlag = true
        sendData.inputMode = freePlanLocationArgs!!.inputMode
        sendData.latLng = LatLng
        sendData.geoName = pointName
        sendData.stackPosition = freePlanLocationArgs!!.stackPosition

        val intent = Intent(this, SelectFreePlanLocationActivity::class.java)
        intent.putExtra(FreePlanLocationArgs.KEY, sendData)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Stops location updates and resets tracking while the screen is not visible. onResume and the
     * next touch start them again.
     */
    override fun onPause() {
        LogUtils().d("onPause: ")
        super.onPause()
        //MoveCenterMarkerをfalseに
        mapService.setMoveCenterMarker(false)
        // 位置情報取得の停止
        mapService.stopCurrentLocation()
    }

    /**
     * Returns RESULT_CANCELED without any result extras.
     */
    override fun onBackPressed() {
        LogUtils().d("onBackPressed: ")
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /*
	 * Activityの間でデータをやり取りするためのKEY
	 */
    class FreePlanLocationArgs(
        override var activityID: Int
    ) : CommonArgs.BaseArgs(activityID) {
        /**
         * While true, onResume builds the title and landmark tabs. Results built in nextActivity
         * set it back to true.
         */
        var firstFlag = true
        /**
         * If this is null, the title and button-text switches leave the current text as it is.
         */
        var inputMode : HIRE_MODE? = null
        /**
         * Used as the initial camera target and overwritten with each selected point before
         * geocoding.
         */
        var latLng = CommonArgs.LatLngData()
        /**
         * Filled with the reverse-geocoded address in the returned args.
         */
        var geoName: String? = ""
        /**
         * Passed through unchanged from the incoming args to the result.
         */
        var stackPosition : Int? = null
        /**
         * Source of the landmark tabs. Its landmarkTypes is dereferenced with !! when firstFlag is
         * true.
         */
        var otherList: LandmarkResult.LandmarkList = LandmarkResult.LandmarkList()
        companion object {
            // The same key is used both for the incoming extra and for the result intent extra.
            const val KEY = "SelectFreePlanLocationActivity.SendData"
        }
    }

    /*
	 * Activityの間でデータをやり取りするためのKEY
	 */
    class BackUpData : Serializable{
        /**
         * Holds a copy of the args stored under its own key.
         */
        var args: FreePlanLocationArgs? = null
        companion object {
            const val KEY = "SelectFreePlanLocationActivity.BackUp"
        }
    }
}
