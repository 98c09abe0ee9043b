/*
 * Shows a hire route with one or more stopover spots and lets the user set a stay time for each.
 * onCreate loads Args, asks RouteCheckManager for the route, and colours the screen by typeName. A
 * successful route result writes per-leg minutes into args and rebuilds the list tab and the map.
 * Each stay-time change returns through timeLauncher, which updates the matching routeSpot and
 * list row and then recomputes totalHourNeeds. The list button checks the total against the
 * 12-hour limit and the booked time window, then passes the request on according to typeName.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.tabs.TabLayout

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.RouteCheckManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.routetimelist.RouteTimeAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.model.geocoding.RouteCheckRequest
import jp.co.zalvetia.smart.Main.model.geocoding.RouteCheckResult
import jp.co.zalvetia.smart.Main.model.taxi.RouteDataContainer
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireReserveDatetimeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.RouteMap
import jp.co.zalvetia.smart.Main.view.activity.common.SelectReservationDatetimeAcrivity

import kotlin.math.ceil

/**
 * ルート、時間確認画面<br>
 * ・経由地が複数あるルートと予定時間を設定する画面
 */
class CheckRouteTimeActivity : BaseActivity() {

    /** 引数  */
    private var args: Args? = null

    /** ルートマップ  */
    lateinit var routeMap: RouteMap

    /**
     *
     * 初期処理
     *
     * @param savedInstanceState データ
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d( if (savedInstanceState == null) "first" else "restore")
        // super処理(一度最初に呼び出す)
        super.onCreate(savedInstanceState)
        // インスタンス復元
        restoreInstanceState(savedInstanceState)
        // レイアウト指定
        setContentView(R.layout.select_route_time_layout)
        // ヘッダー
        val header = getString(R.string.check_route_time)
        // args must already be filled by restoreInstanceState above, otherwise this non-null
        // assertion throws.
        setTabHeader(header, args!!.headerType)
        // メインメニューを隠す
        CommonFunction.menuHide(this)
        // Back.ボタン
        super.getBackButton().setOnSingleClickListener{ onBackPressed()}
        // 一覧を見るボタの初期化
        val listButton: TextView = findViewById(R.id.listButton)
        // Only the click handler is attached here; whether the button can be pressed is decided
        // separately by startListButtonEnabled and re-evaluated after every stay-time edit.
        setListButtonOnClickListener(listButton)
        // 一覧を見るボタン押下可能に
        startListButtonEnabled()


        // 合計所要時間のエリア背景色
        val timeRequiredViewArea: LinearLayout = findViewById(R.id.timeRequiredViewArea)
        // Only these three typeName values restyle the total-time area and list button; any other
        // value keeps the layout's default colours and text.
        when(args!!.typeName){
            "SightseeingHire" -> {
                timeRequiredViewArea.setBackgroundColor(getColor(R.color.color_EB6D80))
                listButton.setBackgroundResource(R.drawable.lg_r_red_btn)
            }
            "OtherHire" -> {
                timeRequiredViewArea.setBackgroundColor(getColor(R.color.color_00B7DB))
                // OtherHire also replaces the list button's label, because for that type the
                // button leads to detail input rather than a list.
                listButton.setBackgroundResource(R.drawable.lg_r_blue_btn)
                //　一覧を見るボタン
                listButton.text = getString(R.string.otherhire_btn_details_input)
            }
            "GolfPack" -> {
                timeRequiredViewArea.setBackgroundColor(getColor(R.color.color_00BA90))
                listButton.setBackgroundResource(R.drawable.lg_r_green_btn)
            }
        }

        // 経路を取得し、画面描画
        getRouteCalculation()

        // リストとマップのボタンを設定
        setTabsFromList()
        // 初回移動所要分数
        getTotalFirstTime()
        // 合計所要時間の計算
        getTotalTime()

    }


    /**
     * デバグ
     */
    private fun setDebugData() {
        LogUtils().d()
        for (i in 0 until args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i].stayMinutes < 0) {
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i].stayMinutes = 0
            }
        }
        setTabRouteList()
        getTotalTime()
        startListButtonEnabled()
    }

    /**
     * 会社情報取得
     *
     * @param companyCode 会社コード
     * @return GetAppMasterResult.HireCompanies
     */
    private fun findHireCompanyMaster(companyCode: String):GetAppMasterResult.HireCompanies {
        LogUtils().d()
        val hireCompaniesMaster = ActivityList.getMaster(this).response?.hireCompanies
        if (hireCompaniesMaster != null) {
            var hireCompany: GetAppMasterResult.HireCompanies? = null
            for (hireCompanies in hireCompaniesMaster) {
                if (hireCompanies.companyCode == companyCode) {
                    hireCompany = hireCompanies
                    break
                }
            }
            return hireCompany!!
        }
        return GetAppMasterResult.HireCompanies()
    }

    /**
     * ハイヤー設定情報取得<br>
     *
     * @param taxiCompanyCode 会社コード
     * @param apiItemId       hireDemand種類
     * @return GetAppMasterResult.HireSettings
     */
    private fun findHireSettingsMaster(taxiCompanyCode: String, apiItemId: Int): GetAppMasterResult.HireSettings {
        LogUtils().d()
        val hireCompaniesMaster = ActivityList.getMaster(this).response?.hireCompanies
        if (hireCompaniesMaster != null) {
            for (j in hireCompaniesMaster.indices) {
                if (hireCompaniesMaster[j].companyCode == taxiCompanyCode) {
                    if (hireCompaniesMaster[j].hireSettings != null) {
                        for (k in hireCompaniesMaster[j].hireSettings!!.indices) {
                            if (hireCompaniesMaster[j].hireSettings!![k].orderType == apiItemId) {
                                return hireCompaniesMaster[j].hireSettings!![k]
                            }
                        }
                    }
                    break
                }
            }
        }
        return GetAppMasterResult.HireSettings()
    }

    /**
     * インスタンス復元<br>
     *
     * @param savedInstanceState インスタンス
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        // A saved bundle takes precedence only when it holds the BackUpData key; otherwise the
        // Args extra from the launching intent is used, and a missing extra makes the non-null
        // cast throw.
        args = if (savedInstanceState == null || !savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val intent = intent
            intent.getSerializableExtra(Args.KEY) as Args
        } else {
            val backUp = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            // The restored args carry firstFlag = true, because onSaveInstanceState sets it before
            // saving.
            backUp.args
        }
    }

    /**
     * 一覧を見るボタンのONクリックリスナー
     *
     * @param listButton ボタン
     */
    private fun setListButtonOnClickListener(listButton: TextView) {
        LogUtils().d()
        // The single-click wrapper keeps a quick double tap from running the validation and
        // launching the next screen twice.
        listButton.setOnSingleClickListener{ startListButtonActivity()}
    }

    /**
     * 入力値と合計所要時間が有効の場合、次画面に移動する。
     */
    private fun startListButtonActivity() {
        LogUtils().d()
        // The progress overlay is dismissed on every path: isCheckInputData dismisses it on
        // failure, isOverCheckTotalTime dismisses it before its dialog, and the success branch
        // dismisses it just below.
        Utils.showProgress(this, layoutInflater)
        if (isCheckInputData()) {
            if (isOverCheckTotalTime()) {
                Utils.dismissProgress()
                // Reached only when the total is within 12 hours and within 60 minutes of the
                // booked time window.
                nextActivity()
            }
        }
    }

    /**
     *
     * 値検証
     *
     * @return true:成功 false:失敗
     */
    private fun isCheckInputData(): Boolean {
        LogUtils().d()
        var result = true
        var title = ""
        var message = ""
        // 最大利用時間
        val hireMaxDurationHour = 12
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.totalHourNeeds > hireMaxDurationHour * 60) { // 最大利用時間エラー
            title = getString(R.string.valid_title_detailinput)
            // The message is formatted with the hour limit and its minute equivalent, 12 and 720.
            message = getString(R.string.valid_message_detailinput, 12, hireMaxDurationHour * 60)
            result = false
        }
        // 入力不正
        if (!result) {
            // The progress overlay shown by startListButtonActivity is removed before the error
            // dialog so the dialog is not covered.
            Utils.dismissProgress()
            Utils.showErrorDialog(this, title, message, getString(R.string.btn_close))
        }
        // 結果
        return result
    }

    /**
     * 全経由地のstayMinutesが選ばれたかを確認し、
     * listButtonに反映する。
     */
    private fun startListButtonEnabled() {
        LogUtils().d()
        val listButton: TextView = findViewById(R.id.listButton)
        // The button starts enabled and is disabled if any spot still has stayMinutes of -1, the
        // marker for a stay time not yet chosen; an empty spot list leaves it enabled.
        listButton.isEnabled = true
        for (routeSpot in args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots) {
            if (routeSpot.stayMinutes == -1) {
                listButton.isEnabled = false
            }
        }
    }

    /**
     * ルート計算<br>
     *
     */
    private fun getRouteCalculation() {
        LogUtils().d()
        // The overlay stays up until routeCalculationCallback dismisses it on the UI thread, on
        // success or failure alike.
        Utils.showProgress(this, layoutInflater)
        // 状態保存領域
        val sharedPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        // 経路計算リクエストデータ作成
        val routeCheckRequest = RouteCheckRequest()
        // 出発地
        routeCheckRequest.stLatLng = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location
        // 目的地
        routeCheckRequest.edLatLng = if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == true){
            // 出発地を使用
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location
        } else{
            // 目的地
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.locationPoint.location
        }
        // 経由地
        routeCheckRequest.wpLatLng = java.util.ArrayList()
        // Waypoints are added in routeSpots order, so the legs in the result line up with that
        // order when the callback maps them back by index.
        for(i in 0 until args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size) {
            routeCheckRequest.wpLatLng.add(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i].spot.locationPoint.location)
        }
        // 処理
        val routeCheckManager = RouteCheckManager(this, sharedPreferences, routeCheckRequest, routeCalculationCallback)
        // The result arrives in routeCalculationCallback; its failure dialog can call this method
        // again as a retry, which builds a fresh request from the current args.
        routeCheckManager.startProcess(Constans.PROCESS_NAME.ROUTE_CHECK, Constans.PROCESS_NAME.ROUTE_CHECK)
    }

    /** 計算後処理  */
    private val routeCalculationCallback: (ConnectionHelper.Companion.Result<RouteCheckResult>) -> Unit = {
        val routeCheckResult: RouteCheckResult?
        var errorMessage = ""
        // メッセージ選択
        when (it.status) {
            // Only SUCCESS yields a result; FAILED and TIMEOUT each choose a message for the retry
            // dialog, and any other status leaves the message empty with no result.
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // 成功
                LogUtils().d("ルート検索成功")
                // When the result is applied below, each leg's timeData is divided by 60 and
                // rounded up, so 125 becomes 3 and 120 stays 2.
                routeCheckResult = it.data
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // 失敗
                LogUtils().d("ルート検索失敗")
                errorMessage = getString(R.string.common_dialog_message_getridetimebygoogleerror)
                routeCheckResult = null
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // タイムアウト
                LogUtils().d( "タイムアウト:")
                errorMessage = getString(R.string.common_dialog_message_timeout)
                routeCheckResult = null
            }
            else -> {
                // その他はここには来ない
                routeCheckResult = null
            }
        }

        routeCheckResult?.let {
            // ルート情報を設定
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.route = Utils.mapper.writeValueAsString(it.geoCodingResult)
            // 出発地からの移動所要分数
            args!!.firstMoveTime = ceil(it.routeCheckResult[0].timeData / 60.toDouble()).toInt()
            // 経由地ごとの移動所要分数
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.forEachIndexed { index, _ ->
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[index].transitMinutes = ceil(it.routeCheckResult[index + 1].timeData / 60.toDouble()).toInt()
            }
            // 目的地までの移動所要分数
            args!!.lastMoveTime = ceil(it.routeCheckResult[it.routeCheckResult.size - 1].timeData / 60.toDouble()).toInt()
        }
        runOnUiThread {
            // 処理完了
            Utils.dismissProgress()
            // 画面表示処理
            routeCheckResult?.let { res ->
                val latLngDatas = ArrayList<CommonArgs.LatLngData>()
                // 経路の計算結果
                for (j in res.routeCheckResult.indices) {
                    // Check points of all legs are joined in leg order into one polyline for the
                    // map.
                    latLngDatas.addAll(res.routeCheckResult[j].checkPoint)
                }
                // リストのセット
                setTabRouteList()
                // 合計所要時間の計算
                getTotalTime()
                // ルートをマップに表示
                setRouteMap(latLngDatas)
            } ?: run {
                // ダイアログ表示(再計算oder閉じる)
                Utils.showErrorDialog(this, getString(R.string.common_dialog_title_connecterror), errorMessage, getString(R.string.btn_close), { _, _ -> // 画面閉じる
                    backActivity()
                }, getString(R.string.btn_retry), { _, _ ->
                    // 再計算
                    getRouteCalculation()
                })
            }
        }
    }


    /** 選択 Callback  */
    private val timeLauncher: ActivityResultLauncher<Intent>
            = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result != null) {
            // Whatever the result code, startListButtonEnabled still runs at the end of this
            // callback, so the button state always reflects the current stay times.
            if (result.resultCode == RESULT_OK) {
                // 画面OKで戻ってきた場合
                val data: Intent? = result.data
                if (data != null) {
                    // 編集していれば、リストに戻って表記を変更する
                    LogUtils().d("RESULT_OK${args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!}")
                    // 入力内容復元
                    val sendData = data.getSerializableExtra("SelectReservationDatetimeActivity.SendData") as SelectReservationDatetimeAcrivity.DatetimeSelectArgs?
                    if (sendData != null) {
                        // 停車時間設定
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[sendData.routePositon!! - 1].stayMinutes = sendData.orderTime.hour * 60 + sendData.orderTime.minutes
                        // 既存データ取得
                        val recyclerView: RecyclerView = findViewById(R.id.airportTabList)
                        // Adapter取得
                        val tabListAdapter = recyclerView.adapter as RouteTimeAdapter
                        // Row 0 of the list is the departure, so the adapter row index equals
                        // routePositon while the routeSpots index is routePositon - 1; for
                        // example, row 2 maps to routeSpots[1].
                        val routeCheckListList: ArrayList<CommonArgs.RouteCheckList> = tabListAdapter.getList()
                        // 停車時間設定
                        routeCheckListList[sendData.routePositon!!].stopTime = sendData.orderTime.hour * 60 + sendData.orderTime.minutes
                        // The adapter row and the routeSpot both get the same minutes, hour * 60 +
                        // minutes, so 1 h 30 becomes 90, and list and args stay in step without
                        // rebuilding the adapter.
                        tabListAdapter.setList(routeCheckListList)
                        // 一覧更新
                        tabListAdapter.notifyItemChanged(sendData.routePositon!!)
                    }
                }
                // 合計所要時間の計算
                getTotalTime()
            }
        }
        // 一覧を見るボタン制御
        startListButtonEnabled()
    }

    /** 予約日時 Callback  */
    private val inputOrderTimeLauncher: ActivityResultLauncher<Intent>
            = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result != null) {
            if (result.resultCode == RESULT_OK) {
                // 画面OKで戻ってきた場合
                LogUtils().d("RESULT_OK")
                // 入力内容復元
                val data = result.data!!
                // The returned request replaces the one in args, so edited reserve and end times
                // are carried into the next screen.
                val inputHireReserveDatetimeActivityResult = data.getSerializableExtra("InputHireReserveDatetimeActivity.Result") as InputHireReserveDatetimeActivity.Result
                // リクエスト更新
                args!!.hireOrderDispatchRequest = inputHireReserveDatetimeActivityResult.hireOrderDispatchRequest
                // The flow moves on straight away without validating again, because the user has
                // just revised the times from the time-over dialog.
                nextActivity()
            }
            result.resultCode
        }
    }

    /** 次画面 Call back  */
    private val launcher: ActivityResultLauncher<Intent>
            = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result != null) {
            if (result.resultCode == RESULT_OK) {
                // 画面OKで戻ってきた場合
                LogUtils().d("RESULT_OK")
                // 結果を返して終了
                val data = result.data!!
                // Only the orderId of the reservation-info screen's result is forwarded, through
                // backActivityNext, which closes this screen as well.
                val inputBasicInfoActivityResult = data.getSerializableExtra("InputSightseeingReservationInfoActivity.Result") as InputSightseeingReservationInfoActivity.Result
                backActivityNext(inputBasicInfoActivityResult)
            }
            result.resultCode
        }
    }
    /**
     * リスト選択Tabの初期化
     *
     */
    private fun setTabsFromList() {
        LogUtils().d()
        // tab切り替え
        showTabsWithMap()
    }

    /**
     * マップとリスト選択Tab
     */
    private fun showTabsWithMap() {
        LogUtils().d()
        val mapFragment: LinearLayout = findViewById(R.id.airportTabMap)
        // The tab listener registered below only toggles which view is shown; the list and the map
        // are filled separately once the route result arrives.
        val tabLayout: TabLayout = findViewById(R.id.airportTab)
        val nestedScrollView: NestedScrollView = findViewById(R.id.airportTabListArea)
        // TAB
        tabLayout.addTab(tabLayout.newTab().setId(LIST_TAB_ID).setText(R.string.tab_road_map))
        // The list tab is added first, so it becomes the selected tab and the list area is what
        // the screen shows at start.
        tabLayout.addTab(tabLayout.newTab().setId(MAP_TAB_ID).setText(R.string.tab_route))

        // Tab選択中文字色/TABの線の色
        when(args!!.typeName){
            "SightseeingHire" -> {
                // Each type uses the same colour as the background chosen in onCreate, with a
                // shared colour for unselected tab text.
                tabLayout.setSelectedTabIndicatorColor(getColor(R.color.color_EB6D80))
                // テキスト色/選択中テキスト色
                tabLayout.setTabTextColors(getColor(R.color.color_231815), getColor(R.color.color_EB6D80))
            }
            "OtherHire" -> {
                tabLayout.setSelectedTabIndicatorColor(getColor(R.color.color_00B7DB))
                tabLayout.setTabTextColors(getColor(R.color.color_231815), getColor(R.color.color_00B7DB))
            }
            "GolfPack" -> {
                tabLayout.setSelectedTabIndicatorColor(getColor(R.color.color_00BA90))
                tabLayout.setTabTextColors(getColor(R.color.color_231815), getColor(R.color.color_00BA90))
            }
        }


        // タブ押下リスナー
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                LogUtils().d()
                // Tabs are told apart by the ids set above, not by their position.
                if (tab.id == MAP_TAB_ID) {
                    // 一覧表の空白を潰す
                    nestedScrollView.visibility = View.GONE
                    // マップ表示
                    mapFragment.visibility = View.VISIBLE
                    // ルートをマップに表示
                    val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
                    // routeMap is assigned only in setRouteMap, after a successful route result,
                    // so this needs that result to have arrived first.
                    routeMap.setRouteCamera(mapFragment)
                } else {
                    // 一覧表示
                    nestedScrollView.visibility = View.VISIBLE
                    // マップ非表示
                    mapFragment.visibility = View.GONE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // 何もしない。
                LogUtils().d()
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // 何もしない。
                LogUtils().d()
            }
        })
    }

    /**
     * 経路をマップにセットする
     *
     * @param routeList 経路
     */
    private fun setRouteMap(routeList: java.util.ArrayList<CommonArgs.LatLngData>) {
        // コンテナ作成
        val routeDataContainer = RouteDataContainer()
        // The container id tags the route data as belonging to this screen.
        routeDataContainer.id = Constans.ROUT_CONTAINER_ID.CHECK_ROUTE_TIME.ordinal
        // 経由地地点
        val wayPointsLatLng = ArrayList<CommonArgs.LatLngData>()
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.isNotEmpty()){
            for(i in 0 until args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size){
                wayPointsLatLng.add(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i].spot.locationPoint.location)
            }
        }
        // 出発地
        val startPoint = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location
        // 目的地
        val endPoint = if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == true){
            // 出発地を使用
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location
        } else{
            // 目的地
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.locationPoint.location
        }
        // 経路マップ
        routeMap = RouteMap(routeDataContainer, startPoint, endPoint, routeList, this, wayPointsLatLng)
        // ロードコンプリート
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
        // getMapAsync registers routeMap as the OnMapReadyCallback, so drawing happens once the
        // map is ready; the camera is then set through the same fragment.
        mapFragment.getMapAsync(routeMap)
        // ルートをマップに表示
        routeMap.setRouteCamera(mapFragment)
    }

    /**
     * リストタブにリストの内容をセット
     *
     */
    private fun setTabRouteList() {
        // The list is rebuilt from args each time: one departure row, one row per routeSpot, and
        // one destination row, so n spots give n + 2 rows.
        val routeList = java.util.ArrayList<CommonArgs.RouteCheckList>()
        // 出発地
        val routeListStart = CommonArgs.RouteCheckList()
        routeListStart.pointName = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress
        // firstMoveTime is -1 until a route result has been applied.
        routeListStart.moveTime = args!!.firstMoveTime
        routeList.add(routeListStart)
        // 経由地
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.isNotEmpty()) {
            for (i in args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.indices) {
                // 中継地
                val routeListMiddle = CommonArgs.RouteCheckList()
                routeListMiddle.pointName = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i].spot.displayAddress
                // A spot's transitMinutes is the leg that leaves that spot, because the callback
                // stores leg index + 1 into routeSpots[index].
                routeListMiddle.moveTime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i].transitMinutes
                // 選択された停車時間を入力
                routeListMiddle.stopTime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i].stayMinutes
                routeList.add(routeListMiddle)
            }
        }
        // 目的地
        val routeListEnd = CommonArgs.RouteCheckList()
        // A round trip (isSameLocation true) shows the departure address again as its end point.
        routeListEnd.pointName =
            if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == true){
            // 出発地を使用
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress
        } else{
            // 目的地
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.displayAddress
        }
        // lastMoveTime is the final leg, which is the same leg as the last spot's transitMinutes.
        routeListEnd.moveTime = args!!.lastMoveTime
        routeList.add(routeListEnd)
        // LayoutManagerを設定
        val layoutManager = LinearLayoutManager(this)
        // Adapterの用意
        val tabListAdapter = RouteTimeAdapter(routeList, this,  args!!.typeName, args!!.headerType)
        // Listenerをセット
        tabListAdapter.saveLauncher(timeLauncher)
        // 既存データ取得
        val recyclerView: RecyclerView = findViewById(R.id.airportTabList)
        // RecyclerViewの完成
        recyclerView.adapter = tabListAdapter
        // The adapter is handed timeLauncher, and timeLauncher's callback later reads this adapter
        // back from the RecyclerView to update a row.
        recyclerView.layoutManager = layoutManager
    }

    /**
     * 初回移動時間<br>
     */
    private fun getTotalFirstTime() {
        // This shows the span from reserveDatetime to endDatetime, the same figure that
        // isOverCheckTotalTime compares against the route total.
        LogUtils().d()
        // 予約日時から終了日時までの時間
        val totalFirstTime =
            Utils.diffTimeIso(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime,
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime,
                2).toInt()
        // 時間表示
        val button: TextView = findViewById(R.id.totalFirstTime)
        button.text = Utils.minuteToText(totalFirstTime)
    }

    /**
     * 合計所要時間の計算<br>
     */
    private fun getTotalTime() {
        LogUtils().d()

        // 合計所要時間
        var sum = 0
        // Unchosen stays (-1) count as 0 and missing transit minutes count as 0, so a partly
        // filled route still gives a partial total.
        var sumMovingTime = 0
        for (routeSpot in args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots) {
            sum += if (routeSpot.stayMinutes == -1) 0 else routeSpot.stayMinutes
            sumMovingTime += routeSpot.transitMinutes?: 0
        }
        // The total is stays plus transits plus firstMoveTime; for example, a first leg of 15,
        // stays of 60 and 30, and transits of 20 and 25 give 150.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.totalHourNeeds = sum + sumMovingTime + args!!.firstMoveTime
        // 合計所要時間の表示
        val button: TextView = findViewById(R.id.timeRequiredText)
        // -1 comes out when every stay and transit adds to 0 and firstMoveTime is still -1, and it
        // is shown as an empty text rather than a time.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.totalHourNeeds == -1) {
            button.text = ""
        } else {
            button.text = Utils.minuteToText(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.totalHourNeeds)
        }
    }

    /**
     * 合計時間の確認<br>
     * 合計時間が合わない場合、注意メッセージを表示し、
     * 注文時間と終了時間の変更、または次画面への遷移を選択いただく。
     *
     * @return true:注文可能 false:注文不可
     */
    private fun isOverCheckTotalTime(): Boolean {
        LogUtils().d()
        // 時間計算
        val totalTime = Utils.diffTimeIso(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime,
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime,
            2).toInt()
        // A positive diff means the booked window is longer than the route needs, and a negative
        // diff means it is shorter.
        val diff = totalTime - args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.totalHourNeeds
        // 時間オーバー
        if (!(diff > -60 && diff < 60)) {
            runOnUiThread { // ProgressDialog終了
                Utils.dismissProgress()
                showOverDialog()
            }
            return false
        }
        return true
    }

    /**
     * 時間オーバーメッセージダイアログ
     */
    private fun showOverDialog() {
        LogUtils().d()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.valid_title_orderenddatetimeregulations))
        builder.setMessage(getString(R.string.valid_message_orderenddatetimeshorttime))
        // The dialog cannot be dismissed from outside, so the user must pick one of its three
        // buttons.
        builder.setCancelable(false)
        // Opens the reserve-time screen; its result goes to inputOrderTimeLauncher, which goes on
        // to the next screen.
        builder.setPositiveButton(R.string.btn_usagetime_continue,
        { _, _ ->
            // 注文時間に
            startInputOrderTimeActivity()
        })
        builder.setNegativeButton(R.string.btn_close,
        { dialog, _ ->
            // Dialogを閉じる
            dialog.dismiss()
        })
        // Lets the user proceed with the mismatch as it stands, skipping the time check.
        builder.setNeutralButton(R.string.btn_continue,
        { _, _ ->
            // 次画面へ
            nextActivity()
        })
        builder.show()
    }

    /**
     * 注文時間入力画面へ
     */
    private fun startInputOrderTimeActivity() {
        LogUtils().d()
        // The request object in args is passed as is, and the edited request that comes back
        // replaces it in inputOrderTimeLauncher.
        val orderTimeData = InputHireReserveDatetimeActivity.Args(0)
        // 最初画面
        orderTimeData.firstFlag = true
        orderTimeData.backFlag = true
        orderTimeData.enabledOrderTime = true
        orderTimeData.hireOrderDispatchRequest = args!!.hireOrderDispatchRequest
        orderTimeData.explanation = getString(R.string.otherhire_inputhirereservedatetime_label_explain)
        orderTimeData.typeName = args!!.typeName
        orderTimeData.headerType = args!!.headerType
        val intent = Intent(this, InputHireReserveDatetimeActivity::class.java)
        intent.putExtra("InputHireReserveDatetimeActivity.SendData", orderTimeData)
        // 起動
        inputOrderTimeLauncher.launch(intent)
    }

    /**
     * onResume
     */
    override fun onResume() {
        LogUtils().d()
        super.onResume()
    }

    /**
     * onPause
     */
    override fun onPause() {
        LogUtils().d()
        super.onPause()
    }
    /**
     * インスタンス状態<br>
     *
     * @param outState アウト状態
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)
        val backUpData = BackUpData()
        // backUpData.args is the same object as args, so setting firstFlag below also changes the
        // live args of this screen.
        backUpData.args = args
        backUpData.args!!.firstFlag = true
        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    /**
     * 次画面遷移<br>
     */
    private fun nextActivity() {
        LogUtils().d()
        // Each of the three typeName values has its own route; any other value leaves the screen
        // open.
        when(args!!.typeName){
            "OtherHire" -> {
                nextActivityOtherhire()
            }
            "SightseeingHire" -> {
                nextActivitySightseeing()
            }
            "GolfPack" -> {
                nextActivityGolfpack()
            }
        }
    }

    /**
     * 次画面へ
     */
    private fun nextActivitySightseeing() {
        LogUtils().d()
        // Args設定
        val backUpData = InputSightseeingReservationInfoActivity.Args(0)
        backUpData.firstFlag = true
        backUpData.hireOrderDispatchRequest = args!!.hireOrderDispatchRequest
        backUpData.hireCarTypesObject = args!!.hireCarTypesObject
        // 画面表示
        val intent = Intent(this, InputSightseeingReservationInfoActivity::class.java)
        intent.putExtra("InputSightseeingReservationInfoActivity.SendData", backUpData)
        // The result returns through launcher, which closes this screen with the order id.
        launcher.launch(intent)
    }


    /**
     * 前画面に戻る<br>
     *
     * @param inputBasicInfoActivityResult 引数
     */
    private fun backActivityNext(inputBasicInfoActivityResult: InputSightseeingReservationInfoActivity.Result) {
        LogUtils().d("orderId: ${inputBasicInfoActivityResult.orderId}")
        // Only orderId is filled; hireOrderDispatchRequest stays null in this result.
        val result = Result()
        result.orderId = inputBasicInfoActivityResult.orderId
        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * 次画面へ
     */
    private fun nextActivityGolfpack() {
        LogUtils().d()
    }

    /**
     * 次画面へ
     */
    private fun nextActivityOtherhire() {
        LogUtils().d()
        // OtherHire has no further screen here; it returns the request with the route, per-spot
        // times and total filled in, with RESULT_OK.
        val result = Result()
        result.hireOrderDispatchRequest = args!!.hireOrderDispatchRequest
        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        setResult(RESULT_OK, intent)
        finish()
    }


    /**
     * 前画面に戻る<br>
     *
     */
    private fun backActivity() {
        LogUtils().d()
        val intent = Intent()
        // An empty Result is still attached so the caller can read the same key on cancel as on
        // success.
        val result = Result()
        intent.putExtra(Result.KEY, result)
        setResult(RESULT_CANCELED, intent)
        finish()
    }


    /**
     * BackPress
     */
    override fun onBackPressed() {
        LogUtils().d()
        // Both the system back action and the header back button end here and close the screen
        // with RESULT_CANCELED.
        backActivity()
    }

    /**
     *
     * BackUpクラス<br>
     *
     */
    class BackUpData : Serializable {
        /** 引数  */
        var args: Args? = null
        /**
         * KEY names the bundle entry that restoreInstanceState looks for to choose between saved
         * state and the intent extra.
         */
        companion object {
            /** KEY  */
            const val KEY = "CheckRouteTimeActivity.BackUp"
        }
    }


    /**
     *
     * 引数クラス<br>
     *
     * @constructor コンストラクタ
     */
    class Args constructor(override var activityID: Int) : CommonArgs.BaseArgs(activityID) {
        /** 最初画面Flag  */
        var firstFlag = false

        /** TypeName  */
        var typeName: String = ""

        /** 出発地からの移動所要分数  */
        var firstMoveTime: Int = -1

        /** 目的地までの移動所要分数  */
        var lastMoveTime: Int = -1

        /** リクエスト OriginalRouteOrder.Data  */
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null

        /** 車種一覧  */
        var hireCarTypesObject: GetCarTypesResult.HireCarTypesObject? = null

        /** ヘッダー種別  */
        var headerType = Constans.HEADER_TYPE.NOTHING_COLOR
        /**
         * KEY is the intent extra that restoreInstanceState reads when there is no saved state.
         */
        companion object {
            /** KEY  */
            const val KEY = "CheckRouteTimeActivity.SendData"
        }
    }

    /**
     *
     * 結果クラス<br>
     *
     */
    class Result : Serializable {
        /** オーダーID  */
        var orderId = ""

        /** hireOrder 共通  */
        var hireOrderDispatchRequest: HireOrderDispatchRequest?  = null

        /**
         * KEY names the result extra, used for success and cancel alike.
         */
        companion object {
            /** KEY  */
            const val KEY = "CheckRouteTimeActivity.Result"
        }
    }


    companion object {
        /**
         * These ids are set on the tabs in showTabsWithMap and compared in onTabSelected to choose
         * between the map and the list.
         */
        const val MAP_TAB_ID = 1
        const val LIST_TAB_ID = 0
    }
}
