/*
 * Shows the user's order history as a list, loading it through GetOrderHistoryManager on every
 * resume and asking for further pages when the list is scrolled to its end. A row tap, or start
 * arguments that request it, opens one of three detail screens through activity-result launchers.
 * A taxi detail that returns RESULT_OK passes its two locations back to this screen's caller as
 * ReOrderArgs and finishes; other returns reload the list. The flag isPossibleListUpdate gates
 * first loads and paging, and isAlreadyDestroy makes replies that arrive after onPause be dropped.
 * After a successful load, taiwanState may arm a timer that reloads without a progress view until
 * its check reports a change.
 */
package jp.co.zalvetia.smart.Main.view.activity.history

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetOrderHistoryManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.common.TaiwanOrderStateCheck
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.historylist.HistoryListAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetOrderHistoryRequest
import jp.co.zalvetia.smart.Main.model.api.GetOrderHistoryResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper

/**
 * Registered in setHistoryList as the adapter's item click listener, so row taps arrive in
 * onItemClickListener with a position that indexes historyList.
 */
class HistoryTopActivity : BaseActivity(), OnItemClickListener {

    /**
     * Saved under KEY in onSaveInstanceState and read in restoreInstanceState; it keeps only
     * startArgs, so the list itself is fetched again rather than restored.
     */
    class BackUpData : Serializable {

        companion object {
            const val KEY = "HistoryTopActivity.BackUp"
        }

        var args : StartArgs? = null
    }

    /**
     * Read from the launching intent under KEY. When needsMoveToHistoryDetail is true, the detail
     * for orderIdWhenMoveToDetail is opened at once, and only that flag is copied into this
     * screen's own startArgs.
     */
    class StartArgs : Serializable {

        companion object {
            const val KEY = "HistoryTopActivity.StartArgs"
        }

        enum class OrderTypes(val id: Int) : Serializable {
            Taxi(1),
            AirportTransfer(2),
            Hire(3);
            companion object {
                /**
                 * Reverse lookup by id, e.g. valueOf(2) gives AirportTransfer, while any id other
                 * than 1, 2 or 3 throws IllegalArgumentException; the Int parameter keeps it apart
                 * from the generated valueOf(String).
                 */
                fun valueOf(typeId: Int): OrderTypes = values().find { it.id == typeId }
                    ?: throw IllegalArgumentException("no such enum object for the typeId: $typeId")
            }
        }

        /**
         * While true, getOrderHistory neither shows nor dismisses the progress view; each result
         * launcher resets it to false when its detail screen returns.
         */
        var needsMoveToHistoryDetail : Boolean = false

        var orderTypeWhenMoveToDetail : OrderTypes? = null

        var orderIdWhenMoveToDetail : String? = null
    }

    /**
     * Sent back to the caller in the RESULT_OK intent under KEY, with both locations copied from
     * the taxi detail screen's own ReOrderArgs.
     */
    class ReOrderArgs : Serializable {

        companion object {
            const val KEY = "HistoryTopActivity.ReOrderArgs"
        }

        var departureLocationPoint : Location? = null

        var destinationLocationPoint : Location? = null
    }

    private val drawerHelper = MenuDrawerHelper(this)
    private var startArgs : StartArgs? = null

    /**
     * Replaced whole by each first or timer load and wrapped by a new adapter in setHistoryList;
     * the orderId of its last element is the paging index for the next page.
     */
    private var historyList: MutableList<GetOrderHistoryResult.Order>? = mutableListOf()
    /**
     * Assigned only in setHistoryList, so the scroll listener and the PAGING branch can use it
     * only after a first or timer load has drawn the list.
     */
    private lateinit var historyListAdapter: HistoryListAdapter
    /**
     * Gate shared by first loads and paging. It is cleared before each request, and set again when
     * a full page of 30 arrives, when a detail screen returns, when a page request fails, when the
     * screen pauses, or when a response is discarded. After
     * a first load of fewer than 30 orders it stays false, so a later FIRST_TIME call does nothing
     * until something sets it true.
     */
    var isPossibleListUpdate = true
    /**
     * Set in onPause and onDestroy and cleared in onResume; while it is set,
     * getOrderHistoryCallback returns at once, so replies that arrive while the screen is paused
     * are discarded.
     */
    private var isAlreadyDestroy = false

    /** 台湾大車隊 ****************************************************/
    private val taiwanState = TaiwanOrderStateCheck("注文一覧")

    /**
     * restoreInstanceState runs before setContentView and may already launch a detail screen; the
     * list is not loaded here but by the FIRST_TIME call in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.activity_history_top)

        setTabHeader(getString(R.string.history_top), Constans.HEADER_TYPE.NOTHING_COLOR)
        drawerHelper.initializeMenuDrawer(false)

        // Routes the header back button through onBackPressed, so it also finishes with
        // RESULT_CANCELED.
        getBackButton().setOnSingleClickListener {
            this.onBackPressed()
        }
    }

    /**
     * Stopping the timer and setting isAlreadyDestroy makes a reply still in flight be dropped,
     * and forcing isPossibleListUpdate to true lets the FIRST_TIME call in onResume pass the gate
     * even if that reply never lands.
     */
    override fun onPause() {
        super.onPause()
        /** 台湾大車隊 ****************************************************/
        taiwanState.stopTimer()
        LogUtils().d("台湾大車隊>注文一覧>onPause>")

        isAlreadyDestroy = true
        isPossibleListUpdate = true
        LogUtils().d("台湾大車隊>注文一覧>onDestroy>isAlreadyDestroy:${isAlreadyDestroy}")
    }

    override fun onDestroy() {
        super.onDestroy()
        /** 台湾大車隊 ****************************************************/
        taiwanState.stopTimer()
        isAlreadyDestroy = true
        LogUtils().d("台湾大車隊>注文一覧>onDestroy>isAlreadyDestroy:${isAlreadyDestroy}")
    }

    /**
     * The new intent's extras are not read; only the list is reloaded, and only if
     * isPossibleListUpdate is true at that moment.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        taiwanState.stopTimer()
        getOrderHistory(null, GetOrderHistoryStatus.FIRST_TIME)
    }

    /**
     * Without saved BackUpData, fresh StartArgs are built from the intent; with it, the saved args
     * are taken as they are, so the automatic move to a detail screen happens on first creation
     * and not after recreation.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {

        LogUtils().d()
        if (savedInstanceState == null ||
            !savedInstanceState.keySet().contains(BackUpData.KEY)) {

            startArgs = StartArgs()

            // With no intent, startArgs stays at its defaults, leaving needsMoveToHistoryDetail
            // false.
            intent ?: return

            if (intent.hasExtra(StartArgs.KEY)) {
                val safeStartArgs = intent.getSerializableExtra(StartArgs.KEY) as StartArgs
                // Only the flag is kept here; the order type and id are handed straight to
                // moveToHistoryDetail and not stored.
                if (safeStartArgs.needsMoveToHistoryDetail) {
                    startArgs!!.needsMoveToHistoryDetail = safeStartArgs.needsMoveToHistoryDetail
                    moveToHistoryDetail(safeStartArgs)
                }
            }

            return
        }

        val safeData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
        startArgs = safeData.args
    }

    /**
     * Picks the launcher by OrderTypes; for each of the three types orderIdWhenMoveToDetail must
     * be non-null, or the !! throws before anything is launched.
     */
    private fun moveToHistoryDetail(startArgs: StartArgs) {

        LogUtils().d()
        when (startArgs.orderTypeWhenMoveToDetail) {
            StartArgs.OrderTypes.Taxi -> startTaxiOrderHistoryDetailActivity(startArgs.orderIdWhenMoveToDetail!!)
            StartArgs.OrderTypes.AirportTransfer -> startAirportTransferOrderHistoryDetailActivity(startArgs.orderIdWhenMoveToDetail!!)
            StartArgs.OrderTypes.Hire -> startHireOrderingHistoryDetailActivity(startArgs.orderIdWhenMoveToDetail!!)
            else -> TODO()
        }
    }

    /**
     * The order id travels in the detail screen's own StartArgs, and launching through the
     * registered launcher routes the result back to taxiOrderHistoryDetailActivityLauncher.
     */
    private fun startTaxiOrderHistoryDetailActivity(orderId:String) {
        LogUtils().d()
        val intent = Intent(this, TaxiOrderHistoryDetailActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            val args = TaxiOrderHistoryDetailActivity.StartArgs()
            args.orderId = orderId
            putExtra(TaxiOrderHistoryDetailActivity.StartArgs.KEY, args)
        }
        taxiOrderHistoryDetailActivityLauncher.launch(intent)
    }

    /**
     * Registered as a property initializer, that is while the activity is constructed, which
     * registerForActivityResult needs because it must be called before the activity is started.
     */
    private val taxiOrderHistoryDetailActivityLauncher: ActivityResultLauncher<Intent> =
        this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

            this.startArgs!!.needsMoveToHistoryDetail = false
            // RESULT_OK requires a data intent that holds ReOrderArgs; the locations are copied
            // into this screen's ReOrderArgs and returned to the caller, and the list is not
            // reloaded because the screen finishes.
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val orderDetailArgs =
                    data!!.getSerializableExtra(TaxiOrderHistoryDetailActivity.ReOrderArgs.KEY) as TaxiOrderHistoryDetailActivity.ReOrderArgs

                val args = ReOrderArgs()
                args.departureLocationPoint = orderDetailArgs.departureLocationPoint
                args.destinationLocationPoint = orderDetailArgs.destinationLocationPoint

                val intent = Intent()
                intent.putExtra(ReOrderArgs.KEY, args)
                this.setResult(Activity.RESULT_OK, intent)
                this.finish()
            }
            // A cancelled detail reopens the gate and reloads from the top; result codes other
            // than OK and CANCELED only clear the navigation flag.
            if (result.resultCode == Activity.RESULT_CANCELED) {
                /** 台湾大車隊 ****************************************************/
                this.isPossibleListUpdate = true
                this.getOrderHistory(null, GetOrderHistoryStatus.FIRST_TIME)
            }
        }

    private fun startAirportTransferOrderHistoryDetailActivity(orderId:String) {
        LogUtils().d()
        val intent = Intent(this, AirportTransferOrderHistoryDetailActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            val args = AirportTransferOrderHistoryDetailActivity.StartArgs()
            args.orderId = orderId
            putExtra(AirportTransferOrderHistoryDetailActivity.StartArgs.KEY, args)
        }
        airportTransferOrderHistoryDetailActivity.launch(intent)
    }

    /**
     * Unlike the taxi launcher, the result code is ignored here: every return reopens the gate and
     * reloads the list.
     */
    private val airportTransferOrderHistoryDetailActivity: ActivityResultLauncher<Intent> =
        this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            this.startArgs!!.needsMoveToHistoryDetail = false
            /** 台湾大車隊 ****************************************************/
            this.isPossibleListUpdate = true
            this.getOrderHistory(null, GetOrderHistoryStatus.FIRST_TIME)
        }

    private fun startHireOrderingHistoryDetailActivity(orderId:String) {
        LogUtils().d()
        val intent = Intent(this, HireOrderingHistoryDetailActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            val args = HireOrderingHistoryDetailActivity.StartArgs()
            args.orderId = orderId
            putExtra(HireOrderingHistoryDetailActivity.StartArgs.KEY, args)
        }
        hireOrderingHistoryDetailActivity.launch(intent)
    }

    /**
     * Same handling as the airport transfer launcher: any return clears the navigation flag and
     * reloads the list.
     */
    private val hireOrderingHistoryDetailActivity: ActivityResultLauncher<Intent> =
        this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            this.startArgs!!.needsMoveToHistoryDetail = false
            /** 台湾大車隊 ****************************************************/
            this.isPossibleListUpdate = true
            this.getOrderHistory(null, GetOrderHistoryStatus.FIRST_TIME)
        }

    /**
     * 台湾大車隊 状態チェック用タイマー設定
     */
    fun checkTaiwanOrderState(currResponce: GetOrderHistoryResult.GetOrderHistoryResponseObject?){
        // Stops any running timer first, then arms a new one for the first order that
        // taiwanState.isNeedCheck accepts, storing the current response through
        // setBeforValueByOrderHistory so the timer reload has something to compare with. When the
        // timer fires, it reopens the gate and calls getOrderHistory as TIMER_UPDATE with
        // isTimerCall true, so no progress view appears.
        LogUtils().d("台湾大車隊>状態チェック>注文一覧>チェック>")
        taiwanState.stopTimer()

        // A null response or a null order list counts as zero orders, so the method returns with
        // the timer stopped and nothing armed.
        val cnt:Int = currResponce?.orders?.size ?: 0
        if(cnt == 0){
            return
        }
        for (order in currResponce!!.orders!!){
            // A null taxiCompanyCode is passed as an empty string rather than skipped.
            if(taiwanState.isNeedCheck(order.taxiCompanyCode ?: "",order.orderType,order.displayOrderStatus,order.orderDate)){
                /** 条件を満たした場合一度キャッチ */
                runOnUiThread {
                    LogUtils().d("台湾大車隊>状態チェック>注文一覧>設定>OrderId:${order.orderId}")

                    taiwanState.setBeforValueByOrderHistory(currResponce)
                    taiwanState.startTimer {
                        LogUtils().d("台湾大車隊>状態チェック>注文一覧>タイマー処理>")
                        runOnUiThread {
                            isPossibleListUpdate = true
                            getOrderHistory(null, GetOrderHistoryStatus.TIMER_UPDATE, true)
                        }
                    }
                }
                // Stops the scan, so each response arms at most one timer.
                break
            }
        }
    }

    /**
     * 注文履歴取得処理
     */
    internal fun getOrderHistory(pagingIndex: String?, status: GetOrderHistoryStatus, isTimerCall:Boolean = false) {
        // Only FIRST_TIME passes through the gate below. PAGING relies on the scroll listener
        // having closed the gate already, and the timer reopens it before it calls, so neither is
        // blocked here.
        LogUtils().d()

        // 初回取得の重複呼び出しを回避
        if (status == GetOrderHistoryStatus.FIRST_TIME){
            // E.g. onResume issues FIRST_TIME and closes the gate; a second FIRST_TIME from
            // onNewIntent before the reply returns here and sends nothing.
            if (!isPossibleListUpdate) {
                /** 台湾大車隊 ****************************************************/
                LogUtils().d("台湾大車隊>注文一覧>CALL>1>重複処理回避>")
                return
            } else {
                /** 台湾大車隊 ****************************************************/
                isPossibleListUpdate = false
            }
        }

        // SharedPreferences
        val pref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // リクエスト値
        val request = GetOrderHistoryRequest()
        // maxCount must match the page size compared against the response size below. A full page
        // means more pages may exist.
        request.getOrderHistory.appCompanyCode = "000001"
        // With no stored APP_KEY, the request carries an empty string.
        request.getOrderHistory.appKey = pref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        request.getOrderHistory.unfinishedOrderOnly = false
        // pagingIndex is set only for PAGING, so first and timer loads always ask for the newest
        // page.
        if (status == GetOrderHistoryStatus.PAGING) request.getOrderHistory.pagingIndex = pagingIndex
        request.getOrderHistory.maxCount = Constans.GET_ORDER_HISTORY_MAX_COUNT

        // The progress view is skipped during an automatic move to a detail screen and for timer
        // reloads.
        if (!startArgs!!.needsMoveToHistoryDetail && !isTimerCall) {    //画面遷移をするときとタイマー発火時には出さない
            Utils.showProgress(this, layoutInflater)
        }
        // 注文履歴取得API
        GetOrderHistoryManager(this, pref, request) {
            // Only the navigation flag is checked here, so timer replies still reach
            // dismissProgress.
            if (!startArgs!!.needsMoveToHistoryDetail) {    //画面遷移をするときには閉じない
                Utils.dismissProgress()
            }

            // status and isTimerCall are passed through so the callback can choose between
            // replacing the list, appending a page, or comparing with the timer snapshot.
            getOrderHistoryCallback(it, status, isTimerCall)
        }.start()
    }

    /**
     * 注文履歴取得処理（コールバック)
     */
    private fun getOrderHistoryCallback(result: Result<GetOrderHistoryResult>, status: GetOrderHistoryStatus, isTimerCall:Boolean = false) {
        // Branches on the transport status first, then on the server's success flag, and uses
        // status to decide how the list and the gate change.
        LogUtils().d()

        // A reply that lands after onPause reopens the gate, so the FIRST_TIME call of the next
        // onResume is not blocked.
        if (this.isAlreadyDestroy) {
            /** 台湾大車隊 ****************************************************/
            LogUtils().d("台湾大車隊>状態チェック>注文一覧>何もしない（画面破棄済み）>")
            isPossibleListUpdate = true
            return
        }

        // ErrorCode
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // レスポンスの判定
        when (result.status) {
            Result.Status.SUCCESS -> {
                // The !! throws if data or success is null.
                if (result.data?.success!!) {
                    LogUtils().d("API成功:")
                    /** 台湾大車隊 ****************************************************/
                    if (isTimerCall){
                        // A timer reply whose shown state matches the stored snapshot is not
                        // drawn; the gate is reopened and checkTaiwanOrderState arms the timer
                        // again, returning before any list update.
                        if (taiwanState.isExitUpdateByOrderHistory(result.data!!.response)) {
                            /** 台湾大車隊 ****************************************************/
                            LogUtils().d("台湾大車隊>状態チェック>注文一覧>表示変更あり>")
                        } else {
                            /** 台湾大車隊 ****************************************************/
                            LogUtils().d("台湾大車隊>状態チェック>注文一覧>表示変更なし>")

                            /**
                             * 表示情報が変わらない場合には期待結果ではないため、再度状態チェック
                             */
                            isPossibleListUpdate = true
                            checkTaiwanOrderState(result.data!!.response)
                            return
                        }
                    } else{
                        /** 台湾大車隊 ****************************************************/
                        LogUtils().d("台湾大車隊>注文一覧>取得後>Not Timer>")
                    }

                    // The list update is posted with runOnUiThread so the views are changed on the
                    // main thread.
                    runOnUiThread {

                        when (status) {
                            // Timer and first loads rebuild the list the same way, and paging
                            // opens again only on a full page: e.g. if GET_ORDER_HISTORY_MAX_COUNT
                            // is 30, a reply of 30 orders reopens the gate, while 29 leaves it
                            // closed and scrolling asks for nothing.
                            GetOrderHistoryStatus.TIMER_UPDATE -> {
                                historyList = result.data!!.response!!.orders
                                setHistoryList()
                                if (result.data!!.response!!.orders!!.size == Constans.GET_ORDER_HISTORY_MAX_COUNT) isPossibleListUpdate = true
                            }
                            GetOrderHistoryStatus.FIRST_TIME -> {
                                historyList = result.data!!.response!!.orders
                                setHistoryList()
                                if (result.data!!.response!!.orders!!.size == Constans.GET_ORDER_HISTORY_MAX_COUNT) isPossibleListUpdate = true
                            }
                            GetOrderHistoryStatus.PAGING -> {
                                // An empty page closes the gate, so paging stops until a later
                                // load opens it again.
                                if (result.data!!.response!!.orders!!.isNotEmpty()) {
                                    historyListAdapter.addItem(result.data!!.response!!.orders)
                                    isPossibleListUpdate = true
                                } else {
                                    isPossibleListUpdate = false
                                }
                            }
                        }

                    }
                    /**
                     * 状態チェック（台湾大車隊）
                     */
                    checkTaiwanOrderState(result.data!!.response)
                } else {
                    // サーバーエラー
                    if (result.data!!.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                        // No matching data shows no dialog, closes the gate and leaves the list as
                        // it was.
                        LogUtils().d("該当データなし: errorCode = ${result.data!!.errorCode}")
                        isPossibleListUpdate = false
                    } else {
                        LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")
                        // On dialog close, a failed first load leaves the screen, a failed page
                        // reopens the gate so scrolling can retry, and a timer reload does nothing
                        // further.
                        runOnUiThread {
                            val dialogTitle = Utils.getErrorTitle(this, null, errorCode)
                            val dialogMessage = Utils.getErrorMessage(this, null, errorCode)
                            Utils.showErrorDialog(this, dialogTitle, dialogMessage, getString(R.string.btn_close), DialogInterface.OnClickListener { _, _ ->
                                when (status) {
                                    GetOrderHistoryStatus.FIRST_TIME -> this.onBackPressed()
                                    GetOrderHistoryStatus.PAGING -> isPossibleListUpdate = true
                                    else -> {}
                                }
                            })
                        }
                    }
                }
            }
            // Without data, errorCode here is usually the OTHER_ERROR fallback; the close handling
            // matches the server-error dialog.
            Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    // 通信エラー
                    val dialogTitle = Utils.getErrorTitle(this, null, errorCode)
                    val dialogMessage = Utils.getErrorMessage(this, null, errorCode)
                    Utils.showErrorDialog(this, dialogTitle, dialogMessage, getString(R.string.btn_close), DialogInterface.OnClickListener { _, _ ->
                        when (status) {
                            GetOrderHistoryStatus.FIRST_TIME -> this.onBackPressed()
                            GetOrderHistoryStatus.PAGING -> isPossibleListUpdate = true
                            else -> {}
                        }
                    })
                }
            }
            // Uses fixed connection-error and timeout strings instead of an error code, with the
            // same close handling by status.
            Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    // タイムアウトエラー
                    val dialogTitle = getString(R.string.common_dialog_title_connecterror)
                    val dialogMessage = getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(this, dialogTitle, dialogMessage, getString(R.string.btn_close), DialogInterface.OnClickListener { _, _ ->
                        when (status) {
                            GetOrderHistoryStatus.FIRST_TIME -> this.onBackPressed()
                            GetOrderHistoryStatus.PAGING -> isPossibleListUpdate = true
                            else -> {}
                        }
                    })
                }
            }
            else -> {}
        }
    }

    /**
     * 注文履歴RecyclerView設定
     */
    private fun setHistoryList() {
        // Each call creates a new layout manager and adapter around historyList, so the view shows
        // exactly the latest first or timer load.
        LogUtils().d()
        val layoutManager = LinearLayoutManager(this)
        val orderArrivalView: RecyclerView = findViewById(R.id.historyListView)
        orderArrivalView.layoutManager = layoutManager
        historyListAdapter = HistoryListAdapter(historyList!!)
        historyListAdapter.setOnItemClickListener(this)
        orderArrivalView.adapter = historyListAdapter
        // The count is zero only on the first call, because the divider is added later in the same
        // call; this keeps a single scroll listener attached.
        if (orderArrivalView.itemDecorationCount == 0) {
            orderArrivalView.addOnScrollListener(InfiniteScrollListener())
        }

        // リストのdivider
        val divider = InsetDrawable(getDrawable(R.drawable.list_divider), 0, 0, 0, 0)
        // A fresh LinearLayoutManager is vertical by default, which gives a vertical divider that
        // matches the list.
        val itemDecoration:DividerItemDecoration = DividerItemDecoration(this, LinearLayoutManager(this).orientation)
        itemDecoration.setDrawable(divider)
        if (orderArrivalView.itemDecorationCount == 0) {
            orderArrivalView.addItemDecoration(itemDecoration)
        }
    }

    // RecyclerViewのスクロールリスナー
    inner class InfiniteScrollListener : RecyclerView.OnScrollListener() {
        /**
         * Asks for the next page once the last item is visible: e.g. with 30 items, first visible
         * position 22 and 8 children on screen, 30 equals 22 + 8 and a request goes out.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // 現在の項目数
            val lastPosition = historyListAdapter.itemCount

            // スクロールしていなくても表示される項目数
            val visibleItemCount = recyclerView.childCount

            // スクロールされた項目リストの値が最初に来た時の値
            val firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

            if (isPossibleListUpdate) {
                if (lastPosition == firstVisibleItem + visibleItemCount) {
                    // Closing the gate before the request stops later scroll events from sending
                    // the same page again while it loads.
                    isPossibleListUpdate = false
                    // An empty list never gets here: itemCount 0, NO_POSITION (-1) and 0 children
                    // give 0 against -1, so last() is not reached.
                    getOrderHistory(historyList!!.last().orderId, GetOrderHistoryStatus.PAGING)
                }
            }
        }
    }

    /**
     * Maps the API orderType of the tapped row to a detail screen: two taxi types, one airport
     * transfer type and five hire types; any other value does nothing.
     */
    override fun onItemClickListener(v: View, position: Int) {

        LogUtils().d("$position")
        val orderType = historyList!![position].orderType!!
        val orderId = historyList!![position].orderId!!

        if (orderType == Constans.API_ITEM_ID.ITEM_ID_TAXI_NOW.value || orderType == Constans.API_ITEM_ID.ITEM_ID_TAXI_RESERVATION.value) {
            // タクシー注文詳細画面へ遷移
            startTaxiOrderHistoryDetailActivity(orderId)
        } else if (orderType == Constans.API_ITEM_ID.ITEM_ID_AIRPORTTRANSFER.value) {
            // 空港送迎注文詳細画面へ遷移
            startAirportTransferOrderHistoryDetailActivity(orderId)
        } else if (orderType == Constans.API_ITEM_ID.ITEM_ID_CHARTER_SIGHTSEEING.value || orderType == Constans.API_ITEM_ID.ITEM_ID_CHARTER_OTHER.value || orderType == Constans.API_ITEM_ID.ITEM_ID_GOLF.value || orderType == Constans.API_ITEM_ID.ITEM_ID_MODEL_COURSE.value || orderType == Constans.API_ITEM_ID.ITEM_ID_SIGHTSEEING_COURSE.value) {
            // ハイヤー注文詳細画面へ遷移
            startHireOrderingHistoryDetailActivity(orderId)
        }
    }

    /**
     * TIMER_UPDATE reloads without a progress view, FIRST_TIME reloads behind the gate, and PAGING
     * appends a page to the adapter.
     */
    enum class GetOrderHistoryStatus {
        TIMER_UPDATE,
        FIRST_TIME,
        PAGING,
    }

    /**
     * isAlreadyDestroy is cleared before the load so its reply is accepted; every return to the
     * screen reloads the list from the newest page.
     */
    override fun onResume() {
        LogUtils().d()
        super.onResume()

        /** 台湾大車隊 ****************************************************/
        isAlreadyDestroy = false

        getOrderHistory(null, GetOrderHistoryStatus.FIRST_TIME)

        /** 台湾大車隊 ****************************************************/
        LogUtils().d("台湾大車隊>注文一覧>onResume>")
    }

    /**
     * Only startArgs is saved, which lets restoreInstanceState tell a recreation apart from a
     * first start.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        val dataToSave = BackUpData()
        dataToSave.args = startArgs
        outState.putSerializable(BackUpData.KEY, dataToSave)
    }

    /**
     * Finishes with RESULT_CANCELED so the caller gets no ReOrderArgs; the error dialogs for a
     * failed first load also end up here.
     */
    override fun onBackPressed() {
        LogUtils().d()
        this.setResult(RESULT_CANCELED)
        this.finish()
    }
}
