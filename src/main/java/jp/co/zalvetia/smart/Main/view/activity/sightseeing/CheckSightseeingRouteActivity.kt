/*
 * Collects the departure point, the list of stops and the destination for a sightseeing hire
 * order, all held in args.hireOrderDispatchRequest. Each part is edited in a child screen opened
 * through an ActivityResultLauncher, and its callback writes the returned value into that shared
 * request and refreshes the matching views. onCreate first restores args, from the saved bundle or
 * from the intent, then wires the views and offers a draft saved under a per-company preference
 * key. The route-check button validates the input, numbers the stops and opens
 * CheckRouteTimeActivity; an OK result from it is passed back to the caller and this screen
 * finishes. The back button always returns RESULT_CANCELED.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.Serializable
import java.util.ArrayList

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_TYPE
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.createcourselist.CreateCourseTouchHelperCallback
import jp.co.zalvetia.smart.Main.controller.listcontroller.createcourselist.CreateCourseViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleCheckedChangeListenerDisabled
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity

/**
 * 観光予約 [貸切概要]
 */
class CheckSightseeingRouteActivity :
    BaseActivity() {

    /**
     * 引継ぎデータ
     */
    class Args(
        override var activityID: Int
    ) : CommonArgs.BaseArgs(activityID) {
        /**
         * 初回表示フラグ
         */
        var firstFlag = false

        /**
         * 配車リクエストデータ
         */
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null

        /**
         * 選択車種データ
         */
        var hireCarTypesObject: GetCarTypesResult.HireCarTypesObject? = null

        /**
         * Extra key under which the caller's Args object is read from the starting intent in
         * restoreInstanceState.
         */
        companion object {
            const val KEY = "CheckSightseeingRouteActivity.SendData"
        }
    }

    /**
     * バックアップデータ
     */
    class BackUpData : Serializable {
        /**
         * Holds the args object used when this screen is recreated. onSaveInstanceState stores the
         * live args here, not a copy.
         */
        var args: Args? = null

        companion object {
            /**
             * Bundle key written by onSaveInstanceState. restoreInstanceState checks for this key
             * to tell a recreation from a fresh start.
             */
            const val KEY = "CheckSightseeingRouteActivity.BackUp"
        }
    }

    /**
     * 戻り値
     */
    class Result : Serializable {
        /**
         * 配車ID
         */
        var orderId: String = ""

        companion object {
            /**
             * Extra key used for the returned Result in both the OK path (backActivityNext) and
             * the cancel path (backActivity).
             */
            const val KEY = "CheckSightseeingRouteActivity.Result"
        }
    }

    /**
     * Shared state for the whole screen. It is set once in restoreInstanceState before any view
     * code runs, and every method dereferences it with !!. The launcher callbacks update it in
     * place, except stoppingLauncher, which replaces the whole request object.
     */
    private var args : Args? = null

    /* 出発, 経由地, 目的地用launcher ********************************************************************************************************/
    // 出発地入力画面ActivityResult
    private val departureLauncher:ActivityResultLauncher<Intent> =
        registerForActivityResult(
            StartActivityForResult()
        ){ activityResult ->
            if (activityResult != null && activityResult.resultCode == RESULT_OK) {
                // Only reached on RESULT_OK. The delete-mode reset after this block runs for every
                // result code, so even a cancelled pick leaves the stop list out of delete mode.
                LogUtils().d("RESULT_OK")
                val data = activityResult?.data
                if(data != null) {
                    // This is the same extra key used to send the Args in
                    // startDepartureRowActivity, so the child's Args object is read back from it.
                    val objs = data.getSerializableExtra("SelectHireLocationActivity.SendData")
                    if (objs != null) {
                        val objArgs = objs as SelectHireLocationActivity.Args
                        // 戻り値を出発地に反映
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = objArgs.locationset!!
                        // 出発地を表示する
                        displayDeparture()
                        // The departure has already been replaced with the returned location set.
                        // This block fills that new location's memo from pickupLocation only when
                        // the memo is blank. Example: a returned memo "Gate A" is kept, but a
                        // blank memo takes the pickup text.
                        val pickupStopLocation = objArgs.pickupLocation
                        if(!pickupStopLocation.isNullOrBlank()){
                            val memo = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo
                            if(memo.isNullOrBlank()){
                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = objArgs.pickupLocation
                            }
                        }
                    }
                }
                // ルート探索ボタン表示
                checkRouteArgs()
            }
            // リストのゴミ箱マーク非表示
            displayResetStoppingDelete()
        }

    // 出発地の下車地メモ
    private val departureAttensionRowLauncher:ActivityResultLauncher<Intent> =
        registerForActivityResult(
            StartActivityForResult()
        ){ activityResult ->
            if (activityResult != null && activityResult.resultCode == RESULT_OK) {
                // Copies the InputTextActivity's initialText into the departure memo. No view is
                // refreshed, because displayDeparture shows only displayAddress.
                LogUtils().d("RESULT_OK")
                val data = activityResult?.data
                if(data != null) {
                    val objs = data.getSerializableExtra("InputTextActivity.SendData")
                    if (objs != null) {
                        val objArgs = objs as InputTextActivity.Args
                        // 戻り値をを出発地のメモに反映
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = objArgs.initialText
                    }
                }
            }
        }

    // 経由地入力画面ActivityResult
    private val stoppingLauncher:ActivityResultLauncher<Intent> =
        registerForActivityResult(
            StartActivityForResult()
        ){ activityResult ->
            if (activityResult != null && activityResult.resultCode == RESULT_OK) {
                // Unlike the other callbacks, this one does not reset delete mode inside the OK
                // branch. It resets delete mode after updating the adapter.
                LogUtils().d("RESULT_OK")
                val data = activityResult?.data
                if(data != null) {
                    // CreateCourseActivity returns its Args under the same key that
                    // startStoppingRowActivity sends it with.
                    val objs = data.getSerializableExtra("CreateCourseActivity.SendData")
                    if (objs != null) {
                        val objArgs = objs as CreateCourseActivity.Args
                        // 戻り値を経由地に反映
                        args!!.hireOrderDispatchRequest = objArgs.hireOrderDispatchRequest

                        // listをリフレッシュする
                        val listPlan = findViewById<RecyclerView>(R.id.listViewStopping)
                        // The cast assumes onCreate has already set a CreateCourseViewAdapter on
                        // this list. That always holds, because results only arrive after
                        // onCreate.
                        val adapter = listPlan.adapter as CreateCourseViewAdapter
                        // The request object was just swapped for the child's one. The adapter
                        // still points at the previous request's routeSpots list, so it must be
                        // re-pointed before notifying.
                        val planDatas: ArrayList<HireOrderDispatchRequest.RouteSpots> =
                            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots

                        // After this, the adapter and args share the new list. Later in-place
                        // edits, such as deletions or a draft restore, then reach both.
                        adapter.dataSet = planDatas

                        // データ更新を通知する
                        adapter.notifyDataSetChanged()
                        // リストのゴミ箱マークのON・OFF
                        enabledStoppingDelete()
                    }
                }
            }
            // リストのゴミ箱マーク非表示
            displayResetStoppingDelete()
        }

    // 経由地リストコントロール
    // 経由地削除
    private var stoppingCallback: () -> Unit = {
        // リストのゴミ箱マークのON・OFF
        // 削除後の状況により、活性・非活性を切り替える
        enabledStoppingDelete()
    }

    // 目的地入力画面ActivityResult
    private val destinationLauncher:ActivityResultLauncher<Intent> =
        registerForActivityResult(
            StartActivityForResult()
        ){ activityResult ->
            if (activityResult != null && activityResult.resultCode == RESULT_OK) {
                // Unlike the departure callback, this stores the returned locationset as is, which
                // may be null. displayDestination treats a null destination as an empty address.
                LogUtils().d("RESULT_OK")
                val data = activityResult?.data
                if(data != null) {
                    val objs = data.getSerializableExtra("SelectHireLocationActivity.SendData")
                    if (objs != null) {
                        val objArgs = objs as SelectHireLocationActivity.Args
                        // 戻り値を目的地に反映
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = objArgs.locationset
                        // 目的地を表示する
                        displayDestination()
                    }
                }
                // ルート探索ボタン表示
                checkRouteArgs()
            }
            // リストのゴミ箱マーク非表示
            displayResetStoppingDelete()
        }

    // ルートチェックからの戻り
    private val routeCheckLauncher:ActivityResultLauncher<Intent> =
        registerForActivityResult(
            StartActivityForResult()
        ){ activityResult ->
            if(activityResult != null && activityResult.resultCode == RESULT_OK) {
                // Both the route-check OK path and backActivityNext finish this screen, so nothing
                // else on this screen changes after an OK result.
                LogUtils().d("RESULT_OK")
                // A RESULT_OK from CheckRouteTimeActivity is expected to carry data. The !! and
                // the cast below throw if it does not.
                val data = activityResult.data!!

                val objs = data.getSerializableExtra("CheckRouteTimeActivity.Result")
                backActivityNext(objs as CheckRouteTimeActivity.Result)
            }
            when(activityResult?.resultCode) {
                RESULT_CANCELED -> {

                }
                RESULT_OK -> {
                }
            }
        }

    /* 初期処理 ********************************************************************************************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        // Logs "first" on a fresh start and "restore" when the system recreates the activity with
        // a saved bundle.
        val msg: String = if (savedInstanceState == null) "first" else "restore"
        LogUtils().d(msg)

        // super.onCreate runs before args is restored. Everything after restoreInstanceState
        // relies on args being non-null.
        super.onCreate(savedInstanceState)

        // 保管データのリストア
        restoreInstanceState(savedInstanceState)
        // ビューの設定
        setContentView(R.layout.check_sightseeing_route_layout)

        // ヘッダー文言変更
        val titleText = getString(R.string.check_sightseeing_route)
        // Sets the shared header to the sightseeing style with this screen's title.
        setTabHeader(titleText, HEADER_TYPE.SIGHTSEEING)
        // メニューボタンを隠す
        CommonFunction.menuHide(this)

        // 戻るボタン
        getBackButton().setOnSingleClickListener {
            // 戻る
            onBackPressed()
        }

        // ルートチェック
        setRouteCheckOnClickListener(findViewById(R.id.routeCheck))
        // ルート探索ボタン表示
        checkRouteArgs()

        // 出発地      [セットボタン押下]
        setDepartureRowOnClickListener(findViewById(R.id.departureRow))
        // 出発地 値設定
        displayDeparture()

        // 経由地選択 行クリック
        setStoppingRowOnClickListener(findViewById(R.id.stoppingRow))
        // 経由地リスト表示
        setStoppingList()
        // 経由地リスト    [編集ボタン押下]
        setStoppingDeleteOnClickListener(findViewById(R.id.stoppingDelete))
        // 経由地リスト    [編集ボタン活性・非活性]
        enabledStoppingDelete()
        // 経路調整のコンストラクター
        val dataSet = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots
        // The adapter is built on the very routeSpots list inside args, not a copy. In-place edits
        // elsewhere, such as the draft restore's clear and addAll or setNextActivity's numbering,
        // therefore reach the list after a notify. The adapter must exist before any callback that
        // casts listPlan.adapter.
        val createCourseViewAdapter: CreateCourseViewAdapter =
            CreateCourseViewAdapter(
                dataSet,
                this@CheckSightseeingRouteActivity
            )
        // 経由地削除
        createCourseViewAdapter.deleteCallback = stoppingCallback
        // 経由地リスト表示
        val listPlan: RecyclerView = findViewById(R.id.listViewStopping)

        // アダプターを設定します
        listPlan.adapter = createCourseViewAdapter
        // Redraws the list from the current routeSpots. After a recreation these are the restored
        // stops; after a fresh start the list is empty, because resetInputData cleared it.
        listPlan.adapter?.notifyDataSetChanged()

        // 出発地≠目的地  [トグルスイッチ]
        setEqualSwitchOnClickListener(findViewById(R.id.equalSwitch))
        // 出発地≠目的地  【OFF時表示】
        displayEqualSwitch()

        // 目的地       [セットボタン押下]
        setDestinationRowOnClickListener(findViewById(R.id.destinationRow))
        // 目的地 値設定
        displayDestination()

        // 一時保存ボタン
        setTemporarySavingButtonOnClickListener(findViewById(R.id.temporarySavingButton))
        // 復元データチェック
        restoreTmpListSightSeeing()

        // Cleared once setup is done. onSaveInstanceState sets it back to true on the same object
        // whenever the state is saved.
        args!!.firstFlag = false
    }

    /* 内部関数 ********************************************************************************************************/
    private fun setDebugData() {
        LogUtils().d()
    }

    /**
     * ユーザー情報の取得
     */
    private fun findUserInfo(context: Context) : GetUserResult.ResponseUser? {
        // Reads the stored user record through UserDataStore. The result may be null.
        LogUtils().d()
        val userDataStore = UserDataStore(context)
        return userDataStore.getUserDataFromPreference()
    }

    /**
     * 配車会社マスター情報の取得
     */
    private fun findCompanyMaster(companyCode: String) : GetAppMasterResult.TaxiCompanies {
        // マスター情報から会社コードに一致する配車会社を取得
        return ActivityList.getMaster(this).response!!.taxiCompanies!!
            .find{ taxiCompanies -> taxiCompanies.taxiCompanyCode == companyCode}!!
    }

    /**
     * 配車会社マスター情報の取得
     */
    private fun findHireCompanyMaster(companyCode: String) : GetAppMasterResult.HireCompanies {
        // Returns the first company whose companyCode matches. If the master has no hireCompanies
        // list, it returns an empty HireCompanies. If the list exists but nothing matches, the !!
        // throws. The departure and destination pickers use this for their default coordinates.
        LogUtils().d()
        // 配車済会社・配車モードからマスター情報を取得
        val activityList = ActivityList
        // Looked up again on every call. No master data is cached in this activity.
        val hireCompanies = activityList.getMaster(this).response?.hireCompanies
        if(hireCompanies != null){
            return hireCompanies.find{ hireCompanies -> hireCompanies.companyCode == companyCode}!!
        }
        return GetAppMasterResult.HireCompanies()
    }

    /**
     * 配車会社オプション設定の取得
     */
    private fun findHireSettingsMaster(taxiCompanyCode: String?, apiItemId: Int) : GetAppMasterResult.HireSettings {
        // Searches in two levels: first the company whose code equals taxiCompanyCode, then,
        // inside it, the first setting whose orderType equals apiItemId. Example: if the matching
        // company's settings have orderTypes [1, 3] and apiItemId is 3, the second setting is
        // returned.
        LogUtils().d()
        // 配車済会社・配車モードからマスター情報を取得
        val activityList = ActivityList
        val hireSettingsMaster = activityList.getMaster(this).response?.hireCompanies

        if (hireSettingsMaster != null) {
            for (i in 0 until hireSettingsMaster.size) {
                if (hireSettingsMaster[i].companyCode == taxiCompanyCode) {
                    // 配車会社オプション
                    if (hireSettingsMaster[i].hireSettings != null) {
                        for (j in 0 until hireSettingsMaster[i].hireSettings!!.size) {
                            if (hireSettingsMaster[i].hireSettings!![j].orderType == apiItemId) {
                                return hireSettingsMaster[i].hireSettings!![j]
                            }
                        }
                    }
                    // Stops at the first company with a matching code, even when none of its
                    // settings matched. Later entries with the same code are never checked, and
                    // the default HireSettings is returned.
                    break
                }
            }
        }

        // Returned when there is no master list, no matching company, or no matching orderType.
        return GetAppMasterResult.HireSettings()
    }

    /**
     * インスタンスの復元
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        // A saved bundle from onSaveInstanceState takes priority, so edits made before the
        // recreation are kept. Without it, the caller's intent is used.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            // 復帰時
            val backUpdata = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            // The restored args already has firstFlag set to true by onSaveInstanceState. onCreate
            // sets it back to false at the end.
            args = backUpdata.args
        } else {
            // 通常
            val objSendData =
                intent.getSerializableExtra(Args.KEY)
            // The caller must put an Args under Args.KEY. A missing extra makes this cast throw.
            args = objSendData as Args

            // 入力データ値クリア
            resetInputData()
        }
    }

    /**
     * 入力値クリア
     */
    private fun resetInputData() {
        // Every fresh start begins with empty departure and destination objects, no stops, and
        // isSameLocation set to false.
        LogUtils().d()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = HireOrderDispatchRequest.LocationSet()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = HireOrderDispatchRequest.LocationSet()
        // Setting false rather than null means displayEqualSwitch's "?: true" default does not
        // apply on a fresh start. The switch starts off and the destination row is visible.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = false
        // A new OriginalRouteOrder replaces the old one. The adapter built later in onCreate takes
        // its routeSpots list from this new object.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder = HireOrderDispatchRequest.OriginalRouteOrder()
    }

    /* 共通処理 ********************************************************************************************************/
    /**
     * ルートチェック [クリックイベント]
     */
    private fun setRouteCheckOnClickListener(view: TextView) {
        // Leaving delete mode first means the list is back in its normal state if this screen is
        // shown again after the check screen.
        LogUtils().d()
        view.setOnSingleClickListener {
            // ボタンの表示復元
            displayResetStoppingDelete()
            // ルートチェック画面へ
            startRouteCheckActivity()
        }
    }

    /**
     * ルートチェック画面へ
     */
    private fun startRouteCheckActivity() {
        // The progress dialog is shown before validation. isCheckInputData dismisses it on
        // failure, and this method dismisses it on success, so both paths close it.
        LogUtils().d()
        // プログレスバー表示
        Utils.showProgress(this@CheckSightseeingRouteActivity, layoutInflater)
        // チェック処理
        if(isCheckInputData()) {
            // 入力値エラー無しの場合プログレス終了させる
            Utils.dismissProgress()
            // 入力値に問題なければ次画面を呼び出す
            setNextActivity()
        }
    }

    /**
     * 入力値チェック
     * @return true:入力値エラー無し、false:エラー有り
     */
    private fun isCheckInputData(): Boolean{
        // The checks run in a fixed order and only the first failure is reported: missing
        // departure, missing destination, no stops, then too many stops.
        LogUtils().d()
        var check = true
        var errTitle = ""
        var errMsg = ""
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()){
            check = false
            errTitle = getString(R.string.valid_title_orderpickuplocation)
            errMsg = getString(R.string.valid_message_orderpickuplocation)
        }else if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false
            && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress.isNullOrBlank()){
            check = false
            errTitle = getString(R.string.valid_title_orderendlocation)
            errMsg = getString(R.string.valid_message_orderendlocation)
        }else if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size == 0){
            check = false
            errTitle = getString(R.string.sightseeing_stoped_required_valid_title)
            errMsg = getString(R.string.sightseeing_stoped_required_valid_message)
        }else if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size > Constans.MAX_SIGHTSEEING_ROUTE_COUNT){
            // 経由地の上限数は10件
            check = false
            errTitle = getString(R.string.sightseeing_stoped_limit_valid_title)
            // The count passed into the message must match the limit tested on the line above.
            errMsg = getString(R.string.sightseeing_stoped_limit_valid_message, Constans.MAX_SIGHTSEEING_ROUTE_COUNT)
        }

        // On failure the progress dialog is closed before the error dialog appears. The caller
        // then does nothing more.
        if(!check){
            // エラーダイアログ表示
            Utils.dismissProgress()
            Utils.showErrorDialog( this@CheckSightseeingRouteActivity,
                    errTitle,
                    errMsg,
                    getString(R.string.btn_close)
            )
        }

        return check
    }

    /**
     * ルートチェック表示のON・OFF
     */
    private fun displayRouteCheck() {
        LogUtils().d()
    }

    /**
     * ルートチェックボタンの遷移判定
     */
    private fun checkRouteArgs(){
        // Enables or disables the route-check button from the switch position and the current
        // addresses. It is called after every location change, toggle or draft restore.
        LogUtils().d()
        // トグルスイッチの状態を取得
        val equalSwitch = findViewById<Switch>(R.id.equalSwitch)
        // ルート探索ボタンを取得
        val routeCheck = findViewById<TextView>(R.id.routeCheck)
        // This reads the on-screen switch, not isSameLocation. The two are kept in step by
        // startEqualSwitchActivity.
        if(equalSwitch.isChecked){
            // 出発地が存在しているかのチェック
            routeCheck.isEnabled = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress != ""
        }else{
            // 出発地が存在しているかのチェック と 目的地が存在しているかのチェック
            routeCheck.isEnabled = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress != ""
                    && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.displayAddress != ""
        }
    }
    /**
     * 出発地 [クリックイベント]
     */
    private fun setDepartureRowOnClickListener(view: LinearLayout) {
        // The same single-click wrapper is used on all the rows and buttons of this screen.
        LogUtils().d()
        view.setOnSingleClickListener{
             // 出発地選択画面へ
             startDepartureRowActivity()
        }
    }

    /**
     * 出発地選択画面へ [Activity呼出]
     */
    private fun startDepartureRowActivity() {
        // Builds the picker's Args from the current request. The existing departure is passed so
        // the picker opens on it, and the result comes back in departureLauncher.
        LogUtils().d()
        // 出発地選択画面へ
        val objArgs = SelectHireLocationActivity.Args(0)
        objArgs.firstFlag = true
        objArgs.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        objArgs.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        objArgs.titleText = getString(R.string.title_text_other_start)
        objArgs.expandingButtonText = getString(R.string.accept_text_other_start)
        objArgs.specifyButtonText = getString(R.string.accept_up_text_other_start)
        objArgs.hiremodeText = getString(R.string.common_dialog_text_departure)
        objArgs.locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure
        // Passed unchanged, exactly as the destination picker passes it.
        objArgs.stackPosition = -1
        objArgs.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        // MODE_START, together with the "start" strings above, sets the picker up for the
        // departure. startDestinationRowActivity uses MODE_END and the "end" strings.
        objArgs.hiremode = Constans.HIRE_MODE.MODE_START
        objArgs.typeName = "SightseeingHire"
        objArgs.headerType = HEADER_TYPE.SIGHTSEEING
        objArgs.headerTitle = getString(R.string.select_hire_location_pickup)

        // デフォルトの座標を設定
        val taxiCompanies = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        objArgs.latitude = taxiCompanies.defaultLatitude
        objArgs.longitude = taxiCompanies.defaultLongitude

        val intent = Intent(this@CheckSightseeingRouteActivity, SelectHireLocationActivity::class.java)
        // The same key is read back in departureLauncher.
        intent.putExtra("SelectHireLocationActivity.SendData", objArgs)
        departureLauncher.launch(intent)
    }

    /**
     * 出発地 値設定
     */
    private fun displayDeparture() {
        // Shows only displayAddress. The memo set by the launchers is not displayed on this
        // screen.
        LogUtils().d()
        val departure = findViewById<AppCompatTextView>(R.id.departurePoint)
        departure.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress
    }

    /**
     * 経由地選択 行クリック
     */
    private fun setStoppingRowOnClickListener(view: LinearLayout) {
        // Opening the stop editor leaves the current delete mode alone. stoppingLauncher resets it
        // when the editor returns.
        LogUtils().d()
        view.setOnSingleClickListener {
            // 経由地選択画面へ
            startStoppingRowActivity()
        }
    }

    /**
     * 経由地選択画面へ [Activity呼出]
     */
    private fun startStoppingRowActivity() {
        // Hands the whole request to the stop editor. stoppingLauncher later replaces
        // args.hireOrderDispatchRequest with the one the editor returns.
        LogUtils().d()
        // 経由地選択画面へ
        val objArgs = CreateCourseActivity.Args(0)
        objArgs.firstFlag = true
        objArgs.hireOrderDispatchRequest = args!!.hireOrderDispatchRequest
        val intent = Intent(this@CheckSightseeingRouteActivity, CreateCourseActivity::class.java)
        intent.putExtra("CreateCourseActivity.SendData", objArgs)
        stoppingLauncher.launch(intent)
    }

    /**
     * 経由地リスト表示
     */
    private fun setStoppingList() {
        // Sets only the layout manager and the touch helper. The adapter is attached later in
        // onCreate.
        LogUtils().d()
        val recyclerView = findViewById<RecyclerView>(R.id.listViewStopping)
        // A vertical LinearLayoutManager, so stops appear top to bottom in routeSpots order.
        // setNextActivity numbers the stops in that same order.
        recyclerView.layoutManager = LinearLayoutManager(this)
        // スワイプ有効化
        CreateCourseTouchHelperCallback(recyclerView).build()
    }

    /**
     * 経由地リスト    [編集ボタン押下]
     */
    private fun setStoppingDeleteOnClickListener(view:AppCompatTextView) {
        // Toggles the delete mode of the stop list. The button is enabled only while the list has
        // stops, as set by enabledStoppingDelete.
        LogUtils().d()
        view.setOnSingleClickListener(500) {
            // 編集ボタン押下処理
            setStoppingDeleteActivity()
        }

    }

    /**
     * 経由地リスト    [編集ボタン押下処理]
     */
    private fun setStoppingDeleteActivity() {
        // The adapter's deleteMode is the only record of whether the trash icons are shown. This
        // method and displayResetStoppingDelete are the only places in this class that change it.
        LogUtils().d()
        val listPlan = findViewById<RecyclerView>(R.id.listViewStopping)
        val adapter = listPlan.adapter as CreateCourseViewAdapter

        // ON・OFFを反転させる
        adapter.deleteMode = !adapter.deleteMode

        // データ更新を通知する
        adapter.notifyDataSetChanged()
        //リストのゴミ箱マークのON・OFF
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        // While in delete mode, the button reads "finish". Otherwise it reads "edit".
        if (adapter.deleteMode) {
            stoppingDelete.text = getString(R.string.btn_finish)
        } else {
            stoppingDelete.text = getString(R.string.btn_edit)
        }
    }

    /**
     * 経由地リスト    [編集ボタン活性・非活性]
     */
    private fun enabledStoppingDelete() {
        // The button is enabled exactly when the stop list is non-empty. It is called after every
        // change to the list: editor result, adapter delete callback and draft restore.
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size > 0) {
            // リスト内にデータが存在する場合は活性
            stoppingDelete.isEnabled = true

            stoppingDelete.setBackgroundResource(R.drawable.sm_r_red_btn)
        }else{
            // リスト内にデータが存在しない場合は非活性
            stoppingDelete.text = getString(R.string.btn_edit)
            stoppingDelete.isEnabled = false
            stoppingDelete.setBackgroundResource(R.drawable.btn_sm_r_red_disabled)
        }
    }

    /**
     * 経由地リスト    [リストのゴミ箱マーク状態リセットの際に使用]
     */
    private fun displayResetStoppingDelete(){
        // Leaves delete mode, if it is on, before any navigation or save. It casts the list's
        // adapter, so it may only run after onCreate has attached the CreateCourseViewAdapter.
        LogUtils().d()
        val listPlan = findViewById<RecyclerView>(R.id.listViewStopping)
        // ゴミ箱マークの状態
        val adapter = listPlan.adapter as CreateCourseViewAdapter
        // Does nothing when delete mode is already off, which avoids a needless full redraw of the
        // list.
        if (adapter.deleteMode) {
            // リストのゴミ箱マークをOFF
            adapter.deleteMode = false
            // データ更新を通知する
            adapter.notifyDataSetChanged()
            val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
            stoppingDelete.text = getString(R.string.btn_edit)
        }
    }

    /**
     * 出発地≠目的地  [トグルスイッチ]
     */
    private fun setEqualSwitchOnClickListener(view: Switch) {
        // The switch is on when the trip returns to its departure point. The change handler is
        // attached before displayEqualSwitch sets the starting state.
        LogUtils().d()
        view.setOnSingleCheckedChangeListenerDisabled { _, isChecked ->
            // トグルスイッチ
            startEqualSwitchActivity(isChecked)
        }
    }

    /**
     * トグルスイッチ [処理]
     */
    private fun startEqualSwitchActivity(isChecked: Boolean) {
        // Keeps the destination row's visibility, isSameLocation and the route button in step with
        // the switch. Turning it on hides the destination but keeps the stored destination value.
        LogUtils().d()
        val destinationRow = findViewById<LinearLayout>(R.id.destinationRow)
        if (isChecked) {
            // 非表示　Gone
            destinationRow.visibility = View.GONE
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = true
        } else {
            // 表示　Visible
            destinationRow.visibility = View.VISIBLE
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = false
        }
        // ルートチェックボタンの表示
        checkRouteArgs()
    }

    /**
     * 出発地≠目的地  【OFF時表示】
     */
    private fun displayEqualSwitch() {
        // Syncs the switch with args and then applies the same row and flag logic as a user
        // toggle.
        LogUtils().d()
        // トグルスイッチ設定
        val equalSwitch = findViewById<Switch>(R.id.equalSwitch)
        // 初期値はtrueとする。
        val switchValue = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation ?: true
        equalSwitch.isChecked = switchValue
        // 初期表示時点でのトグルスイッチ表示・非表示の切り替え
        startEqualSwitchActivity(switchValue)
    }

    /**
     * 目的地       [セットボタン押下]
     */
    private fun setDestinationRowOnClickListener(view: LinearLayout) {
        // Only reachable while the switch is off, because the row is GONE when the switch is on.
        LogUtils().d()
        view.setOnSingleClickListener {
            // 目的地選択画面へ
            startDestinationRowActivity()
        }
    }

    /**
     * 目的地選択画面へ [Activity呼出]
     */
    private fun startDestinationRowActivity() {
        // Mirrors startDepartureRowActivity with the destination value, the MODE_END mode and the
        // "end" strings. The result comes back in destinationLauncher.
        LogUtils().d()
        // 目的地選択画面へ
        val objArgs = SelectHireLocationActivity.Args(0)
        objArgs.firstFlag = true
        objArgs.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        objArgs.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        objArgs.titleText = getString(R.string.title_text_other_end)
        objArgs.expandingButtonText = getString(R.string.accept_text_other_end)
        objArgs.specifyButtonText = getString(R.string.accept_up_text_other_end)
        objArgs.hiremodeText = getString(R.string.common_dialog_text_destination)
        objArgs.locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination
        objArgs.stackPosition = -1
        objArgs.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        // MODE_END tells the picker it is choosing the destination.
        objArgs.hiremode = Constans.HIRE_MODE.MODE_END
        objArgs.typeName = "SightseeingHire"
        objArgs.headerType = HEADER_TYPE.SIGHTSEEING
        objArgs.headerTitle = getString(R.string.select_hire_location_end)

        // デフォルトの座標を設定
        val taxiCompanies = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        objArgs.latitude = taxiCompanies.defaultLatitude
        objArgs.longitude = taxiCompanies.defaultLongitude

        val intent = Intent(this@CheckSightseeingRouteActivity, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", objArgs)
        destinationLauncher.launch(intent)
    }

    /**
     * 目的地 値設定
     */
    private fun displayDestination() {
        // Both a null destination and a null displayAddress display as an empty string.
        LogUtils().d()
        val destinationPoint = findViewById<AppCompatTextView>(R.id.destinationPoint)
        var displayAddress = ""
        val destination = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination
        if(destination != null){
            displayAddress = destination.displayAddress ?: ""
        }
        destinationPoint.text = displayAddress
    }

    /**
     * 一時保存ボタン
     */
    private fun setTemporarySavingButtonOnClickListener(view: TextView) {
        // Leaves delete mode before saving, as the route-check button does.
        LogUtils().d()
        view.setOnSingleClickListener {
            // ボタンの表示復元
            displayResetStoppingDelete()
            // 一時保存
            startTemporarySavingButton()
        }
    }

    /**
     * 一時保存
     */
    private fun startTemporarySavingButton() {
        // Same progress handling as startRouteCheckActivity: isCheckSaveData dismisses the dialog
        // on failure, and this method dismisses it on success.
        LogUtils().d()
        // プログレスバー表示
        Utils.showProgress(this@CheckSightseeingRouteActivity, layoutInflater)
        // チェック処理
        if(isCheckSaveData()) {
            // 入力値エラー無しの場合プログレス終了させる
            Utils.dismissProgress()
            // 入力値に問題なければ保存確認ダイアログを表示する
            saveTemporarySavingButton()
        }
    }

    /**
     * 入力値保存チェック
     * @return true:入力値エラー無し、false:エラー有り
     */
    private fun isCheckSaveData(): Boolean{
        // Saving is refused only when all three parts are empty. The destination counts only when
        // isSameLocation is exactly false.
        LogUtils().d()
        var check = true
        var errTitle = ""
        var errMsg = ""
        // 出発地 又は 目的地 又は 経由地のいずれかが埋まっていれば保存を可
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()
            && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation != false
                        || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.displayAddress.isNullOrBlank())
            && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size <= 0){
            check = false
            errTitle = getString(R.string.valid_title_savelocation)
            errMsg = getString(R.string.valid_message_savelocation)
        }

        // Same error handling as isCheckInputData: close the progress dialog, then show the error
        // dialog.
        if(!check){
            // エラーダイアログ表示
            Utils.dismissProgress()
            Utils.showErrorDialog( this@CheckSightseeingRouteActivity,
                errTitle,
                errMsg,
                getString(R.string.btn_close)
            )
        }

        return check
    }

    /**
     * 一時保存ボタン [処理]
     */
    private fun saveTemporarySavingButton() {
        // Asks for confirmation. The first button only closes the dialog; the save button writes
        // the draft.
        LogUtils().d()
        Utils.showDialog(
            this@CheckSightseeingRouteActivity,
            getString(R.string.title_text_saving_dialog),
            getString(R.string.msg_text_saving_dialog),
            getString(R.string.btn_end), { dialog, _ ->
                //閉じる
                dialog.dismiss()
            },
            getString(R.string.btn_saving),
            { _, _ ->
                try {
                    // 選択済みの会社コードを取得
                    val saveTmpKey = PREFERENCES_CODE.TMPLIST_SIGHTSEEING.value +
                            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

                    // Overwrites any earlier draft for this company. If the request were null, let
                    // would yield null and a null string would be stored.
                    val editor = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE).edit()
                            .putString(
                                saveTmpKey,
                                args!!.hireOrderDispatchRequest?.let {
                                    createTmpListSightSeeing(it)
                                }
                            )
                    // apply() commits asynchronously, so the success dialog can appear before the
                    // write reaches disk.
                    editor.apply()
                    // 一時保存しました
                    Utils.showDialog(
                        this@CheckSightseeingRouteActivity,
                        getString(R.string.nav_notice),
                        getString(R.string.saving_dialog_success_msg),
                        getString(R.string.btn_close)
                    )
                }catch(e:Exception){
                    e.stackTrace
                    // システムエラーが発生しました
                    Utils.showErrorDialog(
                        this@CheckSightseeingRouteActivity,
                        getString(R.string.common_dialog_title_error),
                        getString(R.string.saving_dialog_failled_msg),
                        getString(R.string.btn_close)
                    )
                }
            })
    }

    /**
     * JSON文字列作成
     */
    private fun createTmpListSightSeeing(hireOrderDispatchRequest : HireOrderDispatchRequest) : String {
        // Copies the four draft fields into a TmpListSightSeeing and serializes it with a Jackson
        // mapper that has the Kotlin module registered.
        LogUtils().d()
        val tmpListSightSeeing = TmpListSightSeeing().apply {
            departure = hireOrderDispatchRequest.hireOrderDispatch.departure
            isSameLocation = hireOrderDispatchRequest.hireOrderDispatch.isSameLocation
            transitPoints = hireOrderDispatchRequest.hireOrderDispatch.originalRouteOrder!!.routeSpots
            // destination!! throws if the destination is null. The surrounding try in
            // saveTemporarySavingButton then shows the failure dialog.
            destination = hireOrderDispatchRequest.hireOrderDispatch.destination!!
        }

        val mapper = ObjectMapper().registerModule(KotlinModule())
        // The JSON is logged in full before it is returned.
        val jsonStr: String = mapper.writeValueAsString(tmpListSightSeeing)
        LogUtils().d(jsonStr)
        return jsonStr
    }

    /**
     * 復元データのチェック
     */
    private fun restoreTmpListSightSeeing() {
        // Runs at the end of every onCreate, including after a recreation. Whenever a draft exists
        // for this company, the restore dialog is offered again.
        LogUtils().d()
        // 保持データのセット
        val saveTmpKey = PREFERENCES_CODE.TMPLIST_SIGHTSEEING.value + args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

        // 保持データの取得
        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // A null result means no draft exists for this company, and nothing is shown.
        val tmpListSightSeeing = preference.getString(saveTmpKey, null)
        if(tmpListSightSeeing != null) {
            // The try covers both parsing and showing the dialog. Any exception from either one
            // deletes the stored draft.
            try {
                // データに値が存在する場合
                val tmpListSightSeeing = Utils.mapper.readValue(
                        tmpListSightSeeing,
                        TmpListSightSeeing::class.java
                )
                // Choosing end only closes the dialog. The draft stays stored, and restoring does
                // not remove it either.
                Utils.showDialog(
                    this@CheckSightseeingRouteActivity,
                    getString(R.string.dialog_title_check),
                    getString(R.string.dialog_msg_check),
                    getString(R.string.btn_end), { dialog, _ ->
                        dialog.dismiss()
                    },
                    getString(R.string.btn_restart),
                    { _, _ ->
                        // 復元
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = tmpListSightSeeing.departure
                        // The saved flag may be null. displayEqualSwitch below then turns the
                        // switch on.
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = tmpListSightSeeing.isSameLocation
                        // The list is cleared and refilled in place rather than replaced, so the
                        // adapter, which holds this same list, shows the restored stops after the
                        // notify below.
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.clear()
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.addAll(tmpListSightSeeing.transitPoints)
                        // The redraw calls below must come after all fields are copied, because
                        // each one reads args directly.
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = tmpListSightSeeing.destination

                        //出発地の復元
                        displayDeparture()
                        //経由地リストの復元
                        enabledStoppingDelete()
                        //出発地≠目的地の復元
                        displayEqualSwitch()
                        //目的地の復元
                        displayDestination()
                        // ルート探索ボタン表示
                        checkRouteArgs()
                        // 画面に反映
                        val listPlan = findViewById<RecyclerView>(R.id.listViewStopping)
                        // Reads the adapter as a generic RecyclerView.Adapter, so a missing
                        // adapter skips the notify instead of throwing.
                        val adapter: RecyclerView.Adapter<*>? = listPlan.adapter
                        // データ更新を通知する
                        adapter?.notifyDataSetChanged()
                        }
                    )
            } catch (e: Exception) {
                // データの読み込みに失敗した場合
                resetTmpListSightSeeing()
            }
        }
    }

    /**
     * 保持データリセット
     */
    private fun resetTmpListSightSeeing(){
        // Deletes the draft for the current company. It is called when the stored JSON cannot be
        // parsed or the restore dialog fails to show.
        LogUtils().d()
        // 保持データのセット
        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // 選択済みの会社コードを取得
        val saveTmpKey = PREFERENCES_CODE.TMPLIST_SIGHTSEEING.value + args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

        // Removes the key only if it exists, so calling this when there is no draft does nothing.
        if (preference.contains(saveTmpKey))
            preference.edit().remove(saveTmpKey).apply()
    }

    /**
     * 保持用データクラス
     */
    class TmpListSightSeeing{
        // 出発地
        var departure: HireOrderDispatchRequest.LocationSet = HireOrderDispatchRequest.LocationSet()
        // 出発地≠目的地(trueの場合、目的地は出発地の住所が使われる)
        var isSameLocation: Boolean? = null
        // 経路設定
        var transitPoints: ArrayList<HireOrderDispatchRequest.RouteSpots> = arrayListOf()
        // 目的地
        var destination: HireOrderDispatchRequest.LocationSet = HireOrderDispatchRequest.LocationSet()
    }

    /**
     * データ保管
     * @param savedInstanceState 保管データ
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Saves args under BackUpData.KEY so that restoreInstanceState keeps the user's edits
        // instead of reloading the intent and clearing them.
        LogUtils().d()
        super.onSaveInstanceState(savedInstanceState)

        val backUpdata = BackUpData()
        backUpdata.args = args
        // backUpdata.args is the live args object, so this also sets firstFlag to true on the
        // running screen.
        backUpdata.args!!.firstFlag = true

        savedInstanceState.putSerializable(BackUpData.KEY, backUpdata)
    }

    /**
     * 経由順番設定後、次画面を呼び出す
     */
    private fun setNextActivity() {
        // Numbers the stops before the check screen opens. orderOfVisit is written in place on the
        // shared list.
        LogUtils().d()
        // 経由順番付与
        val routeSpots = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots
        for (i in 0 until routeSpots.size) {
            // The numbers are 1-based and follow list order. Example: three stops get 1, 2 and 3,
            // from the top of the list down.
            routeSpots[i].orderOfVisit = i + 1
        }
        nextActivity()
    }

    /**
     * ルートチェック画面を呼び出す
     */
    private fun nextActivity() {
        // Passes the request, with the numbered stops, together with the selected car type. The
        // result comes back in routeCheckLauncher.
        LogUtils().d()
        val objArgs = CheckRouteTimeActivity.Args(0)
        objArgs.firstFlag = true
        objArgs.hireOrderDispatchRequest = args!!.hireOrderDispatchRequest
        objArgs.hireCarTypesObject = args!!.hireCarTypesObject
        objArgs.typeName = "SightseeingHire"
        objArgs.headerType = HEADER_TYPE.SIGHTSEEING

        val intent = Intent(this@CheckSightseeingRouteActivity, CheckRouteTimeActivity::class.java)
        // The return is read under "CheckRouteTimeActivity.Result" in routeCheckLauncher, not
        // under this send key.
        intent.putExtra("CheckRouteTimeActivity.SendData", objArgs)
        routeCheckLauncher.launch(intent)
    }

    /**
     * ルートチェック画面からの戻り値を呼び出し元に渡す
     */
    private fun backActivityNext(objs:CheckRouteTimeActivity.Result) {
        // Only orderId is carried over from the check screen's result. Nothing else from it
        // reaches this screen's caller.
        LogUtils().d("orderId: " + objs!!.orderId)
        val objResult = Result()
        objResult.orderId = objs!!.orderId
        // 呼び出し元に渡す
        val returnIntent = Intent()
        returnIntent.putExtra(Result.KEY, objResult)
        // The caller receives RESULT_OK with a Result under Result.KEY. finish() then closes this
        // screen.
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    /**
     * 戻る
     */
    private fun backActivity() {
        // Even a cancel returns a Result under Result.KEY, with orderId left as the empty string.
        LogUtils().d()
        // 戻り値設定し、戻る
        val returnIntent = Intent()
        val objResult = Result()
        returnIntent.putExtra(Result.KEY, objResult)
        setResult(RESULT_CANCELED, returnIntent)
        finish()
    }

    /**
     * 戻るボタン押下イベント処理
     */
    override fun onBackPressed() {
        // Replaces the default back handling. Both the header back button and the system back call
        // this, and both end in RESULT_CANCELED.
        LogUtils().d()
        backActivity()
    }
}
