/*
 * Shows the full detail of one taxi order from the order history and lets the user cancel it,
 * call, reorder, register favorites, or open location, car-position and route screens. The order
 * ID comes from saved state or the launching intent, and each onResume fetches the detail through
 * GetTaxiOrderHistoryDetailManager. A GetOrderHistoryDetailStatus value picks the callback for
 * each reply, and the callbacks redraw through showOrderHistoryDetail from the shared
 * orderHistoryDetail and routeStatus fields. A prearranged-fare order needs a second route-status
 * request before its first draw. nowProcessingGetDetail allows one detail request at a time, and
 * TaiwanOrderStateCheck may schedule timed re-fetches.
 */
package jp.co.zalvetia.smart.Main.view.activity.history

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.SupportMapFragment

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CancelOrderManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetRouteStatusByRouteIdManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetTaxiOrderHistoryDetailManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.TaiwanOrderStateCheck
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.historycarinfo.HistoryCarInfoViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoReqRequest
import jp.co.zalvetia.smart.Main.model.api.GetFavoriteLocationResult
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusByRouteIdRequest
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusByRouteIdResult
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import jp.co.zalvetia.smart.Main.model.geocoding.GeoCodingJSONResult
import jp.co.zalvetia.smart.Main.model.taxi.RouteDataContainer
import jp.co.zalvetia.smart.Main.view.activity.common.GetRouteInfoFromJsonData
import jp.co.zalvetia.smart.Main.view.activity.common.RouteMap
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoriteDetailsActivity

import kotlinx.serialization.json.Json

/**
 * Implements the adapter's listener, so car rows call checkCurrentTaxiLocation and callCarTel with
 * a row position that indexes orderHistoryDetail.cars.
 */
class TaxiOrderHistoryDetailActivity : BaseActivity(),
    HistoryCarInfoViewAdapter.CurrentTaxiLocationButtonClickListener {

    /**
     * Set in onDestroy. The first-time fetch callback checks it, so a reply or timer fetch that
     * arrives after the screen is gone leaves views and dialogs alone.
     */
    private var isAlreadyDestroy: Boolean = false

    /**
     * The latest order returned by the detail API, null until the first successful fetch.
     * showOrderHistoryDetail returns early while it is null, and the click handlers read it with
     * !!.
     */
    private var orderHistoryDetail: GetTaxiOrderHistoryDetailResult.Order? = null
    /**
     * Filled only for prearranged-fare orders, by getRouteStatusByRouteIdCallback. It supplies the
     * route JSON and the prearranged fees that the route section draws.
     */
    private var routeStatus: GetRouteStatusByRouteIdResult.GetRouteStatusByRouteIdResponseObject? =
        null
    /**
     * Text for the cancel confirmation dialog. Each redraw resets it to the standard text, then
     * switches it for isTaiwan orders in WHILE_PICKING_UP or PART_UNDER_ARRANGEMENT.
     * showCancelDialog shows whatever the last redraw chose.
     */
    private var canCancelMessage: String = ""
    /**
     * Supplies the order ID for every fetch. restoreInstanceState sets it and onSaveInstanceState
     * saves it. Fetch calls use startArgs!!.orderId!!, so both values must be present once
     * onResume passes its null check.
     */
    private var startArgs: StartArgs? = null

    // 注文詳細状態チェッククラス
    private val taiwanState: TaiwanOrderStateCheck = TaiwanOrderStateCheck("注文詳細")

    /**
     * getTaxiOrderHistoryDetail sets this before starting the manager, and the manager callback
     * clears it before dispatching. A call made while a request is pending is dropped, not queued.
     * For example, onResume's FIRST_TIME fetch returns at once if a launcher's UPDATE fetch is
     * still running.
     */
    var nowProcessingGetDetail: Boolean = false

    /**
     * Launch arguments passed as an intent extra under KEY. orderId is the only field, and every
     * fetch needs it to be non-null.
     */
    class StartArgs : Serializable {
        companion object {
            const val KEY = "TaxiOrderHistoryDetailActivity.StartArgs"
        }
        var orderId: String? = null
    }

    /**
     * Stored in the saved-instance Bundle under its KEY so that startArgs survives recreation.
     * restoreInstanceState prefers it over the intent extra.
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "TaxiOrderHistoryDetailActivity.BackUp"
        }
        var args: StartArgs? = null
    }

    /**
     * Result payload that returnReorderInfo hands back to the caller under KEY, carrying this
     * order's pickup and destination points.
     */
    class ReOrderArgs : Serializable {
        companion object {
            const val KEY = "TaxiOrderHistoryDetailActivity.ReOrderArgs"
        }
        var departureLocationPoint: Location? = null
        var destinationLocationPoint: Location? = null
    }

    /**
     * 戻り値
     * 注文履歴の更新フラグ(true：更新)
     */
    class ResultArgs : Serializable {
        companion object {
            const val KEY = "TaxiOrderHistoryDetailActivity.ResultArgs"
        }

        var isHistoryUpdate: Boolean = false
    }

    /**
     * All three launchers are fields because AndroidX requires registerForActivityResult to be
     * called before the activity is started. Each one ignores the returned result and re-fetches
     * the order with UPDATE, so the screen picks up anything changed in the screen it launched.
     */
    private val confirmLocationActivityLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
                getTaxiOrderHistoryDetail(startArgs!!.orderId!!, GetOrderHistoryDetailStatus.UPDATE, null)
            }

    /**
     * Same refresh-on-return behaviour for when the favorite details screen closes.
     */
    private val favoriteDetailsActivityLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
                getTaxiOrderHistoryDetail(startArgs!!.orderId!!, GetOrderHistoryDetailStatus.UPDATE, null)
            }

    /**
     * Same refresh-on-return behaviour for when the car location screen closes.
     */
    private val carLocationActivityLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
                getTaxiOrderHistoryDetail(startArgs!!.orderId!!, GetOrderHistoryDetailStatus.UPDATE, null)
            }

    /**
     * Sets up the screen once: restores the arguments, inflates the layout, and attaches the
     * listeners that do not depend on the order's content. Listeners that do depend on it (the
     * destination row, the cancel button, the questionnaire and the destination favorite) are
     * attached in showOrderHistoryDetail. The first fetch is left to onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()

        super.onCreate(savedInstanceState)

        // Runs before the layout is set. If no order ID is found it calls finish, and onResume
        // keeps its own null check on startArgs.
        restoreInstanceState(savedInstanceState)

        // Must come before the findViewById calls here and in showOrderHistoryDetail.
        setContentView(R.layout.activity_taxi_order_history_detail)

        setTabHeader(getString(R.string.history_detail), Constans.HEADER_TYPE.NOTHING_COLOR)

        //メニュー隠し
        CommonFunction.menuHide(this)

        // 「<」ボタン
        backButton.setOnSingleClickListener {
            // Goes through onBackPressed so the progress view is dismissed and RESULT_CANCELED is
            // set.
            onBackPressed()
        }

        // 乗車位置
        setPickupPointRowOnClickListener(findViewById<LinearLayout>(R.id.pickupPointRow))

        // お気に入り登録ボタン
        setRegisterFavoriteButtonOnClickListener(findViewById<TextView>(R.id.registerFavoriteButton))

        // 予約の呼び出しボタン
        setReorderButtonOnClickListener(findViewById<TextView>(R.id.reorderButton))

    }

    override fun onPause() {
        super.onPause()
        LogUtils().d("台湾大車隊>注文詳細タクシー>onPause>")
    }

    /**
     * Stops the TaiwanOrderStateCheck timer so no re-fetch fires after this point, then marks the
     * screen destroyed for callbacks already in flight.
     */
    override fun onDestroy() {
        super.onDestroy()
        taiwanState.stopTimer()
        isAlreadyDestroy = true
        LogUtils().d("台湾大車隊>注文詳細タクシー>onDestroy>")
    }

    /**
     * The order ID is not read from newIntent; the order already held in startArgs is re-fetched.
     * This happens only after a first draw has stored an order, since until then the pending
     * FIRST_TIME fetch covers it.
     */
    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)

        // 表示済みの場合は注文情報を更新
        if (orderHistoryDetail != null) {
            getTaxiOrderHistoryDetail(startArgs!!.orderId!!, GetOrderHistoryDetailStatus.UPDATE, null)
        }
    }

    /**
     * Sources are checked in order: the saved state first, then the launching intent's StartArgs.
     * With neither, finish is called and startArgs stays null.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()

        if (savedInstanceState != null && savedInstanceState.keySet()
                        .contains(TaxiOrderHistoryDetailActivity.BackUpData.KEY)
        ) {
            val backUpData: BackUpData =
                    savedInstanceState.getSerializable(TaxiOrderHistoryDetailActivity.BackUpData.KEY) as BackUpData
            startArgs = backUpData.args
        } else if (intent.hasExtra(TaxiOrderHistoryDetailActivity.StartArgs.KEY)) {
            startArgs =
                    intent.getSerializableExtra(TaxiOrderHistoryDetailActivity.StartArgs.KEY) as TaxiOrderHistoryDetailActivity.StartArgs
        } else {
            // 必須パラメーターが受け取れない場合
            finish()
        }
    }

    /**
     * A tap opens ConfirmLocationActivity for the departure point. It dereferences
     * orderHistoryDetail, which is only non-null after a successful fetch.
     */
    private fun setPickupPointRowOnClickListener(view: LinearLayout) {
        // 乗車位置
        view.setOnSingleClickListener {
            startConfirmLocationActivity(
                    Constans.HISTORY_LOCATION_TYPE.MODE_START,
                    orderHistoryDetail!!.departure.locationPoint
            )
        }
    }

    /**
     * Attached only from showOrderHistoryDetail, and only when destination.locationPoint is
     * non-null, which is why the !! on it holds here.
     */
    private fun setDestinationPointRowOnClickListener(view: LinearLayout) {
        // 目的地
        view.setOnSingleClickListener {
            startConfirmLocationActivity(
                    Constans.HISTORY_LOCATION_TYPE.MODE_END,
                    orderHistoryDetail!!.destination.locationPoint!!
            )
        }
    }

    /**
     * Builds ConfirmLocationActivity.StartArgs with the point and a header title chosen by
     * locationType; any other type leaves headerTitle unset. FLAG_ACTIVITY_SINGLE_TOP reuses an
     * instance already on top of the task instead of stacking a new one.
     */
    private fun startConfirmLocationActivity(
        locationType: Constans.HISTORY_LOCATION_TYPE,
            locationPoint: Location)
    {
        LogUtils().d()

        val intent = Intent(this, ConfirmLocationActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val args: ConfirmLocationActivity.StartArgs = ConfirmLocationActivity.StartArgs()
        // locationType
        args.locationType = locationType
        // orderType
        args.orderType = Constans.HISTORY_ORDER_TYPE.TAXI
        // 選択した地点
        args.locationPoint = locationPoint
        // ヘダータイトル
        if (locationType == Constans.HISTORY_LOCATION_TYPE.MODE_START) {
            args.headerTitle =
                    getString(
                            R.string.confirm_location,
                            getString(R.string.ride_location)
                    )
        } else if (locationType == Constans.HISTORY_LOCATION_TYPE.MODE_END) {
            args.headerTitle =
                    getString(
                            R.string.confirm_location,
                            getString(R.string.destination_location)
                    )
        }
        intent.putExtra(ConfirmLocationActivity.StartArgs.KEY, args)

        confirmLocationActivityLauncher.launch(intent)
    }

    /**
     * Copies the departure's address and point into the favorite. The departure memo goes into
     * pickupLocation only when present, otherwise Favorite keeps its own default. The address must
     * be non-null.
     */
    private fun setRegisterFavoriteButtonOnClickListener(view: TextView) {
        // お気に入り登録（注文詳細）画面遷移
        view.setOnSingleClickListener {
            val favorite = GetFavoriteLocationResult.Favorite()
            favorite.address = orderHistoryDetail!!.departure.address!!
            favorite.favoritePoint = orderHistoryDetail!!.departure.locationPoint
            if (orderHistoryDetail!!.departure.memo != null) {
                favorite.pickupLocation = orderHistoryDetail!!.departure.memo
            }
            startFavoriteDetailsActivity(favorite)
        }
    }

    /**
     * Destination counterpart of the pickup favorite, attached only when destination.locationPoint
     * is non-null. The destination memo also goes into pickupLocation.
     */
    private fun setRegisterFavoriteDestinationButtonOnClickListener(view: TextView) {
        // お気に入り登録（注文詳細）画面遷移（目的地）
        view.setOnSingleClickListener {
            val favorite = GetFavoriteLocationResult.Favorite()
            favorite.address = orderHistoryDetail!!.destination.address!!
            favorite.favoritePoint = orderHistoryDetail!!.destination.locationPoint!!
            if (orderHistoryDetail!!.destination.memo != null) {
                favorite.pickupLocation = orderHistoryDetail!!.destination.memo
            }
            startFavoriteDetailsActivity(favorite)
        }
    }

    /**
     * Opens FavoriteDetailsActivity in FROM_HISTORY mode with the prefilled favorite. When it
     * returns, the launcher re-fetches the order.
     */
    private fun startFavoriteDetailsActivity(addFavoriteLocation: GetFavoriteLocationResult.Favorite) {
        LogUtils().d()

        val intent = Intent(this, FavoriteDetailsActivity::class.java)
        val args: FavoriteDetailsActivity.StartArgs = FavoriteDetailsActivity.StartArgs()
        args.displayMode = FavoriteDetailsActivity.FavoriteDetailDisplayMode.FROM_HISTORY
        args.favoriteLocation = addFavoriteLocation
        intent.putExtra(FavoriteDetailsActivity.StartArgs.KEY, args)

        favoriteDetailsActivityLauncher.launch(intent)
    }

    private fun setReorderButtonOnClickListener(view: TextView) {
        // 予約の呼び出し画面遷移
        view.setOnSingleClickListener {
            returnReorderInfo()
        }
    }

    /**
     * Returns this order's points to the caller as RESULT_OK and closes the screen. A missing
     * destination is sent as an empty Location() rather than null, so the receiver always gets an
     * object for both points.
     */
    private fun returnReorderInfo() {
        LogUtils().d()

        val args: TaxiOrderHistoryDetailActivity.ReOrderArgs = TaxiOrderHistoryDetailActivity.ReOrderArgs()
        args.departureLocationPoint = orderHistoryDetail!!.departure.locationPoint
        if (orderHistoryDetail!!.destination.locationPoint != null) {
            args.destinationLocationPoint = orderHistoryDetail!!.destination.locationPoint
        } else {
            args.destinationLocationPoint = Location()
        }

        val intent: Intent = Intent()
        intent.putExtra(TaxiOrderHistoryDetailActivity.ReOrderArgs.KEY, args)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // 台湾大車隊>再読み込み
    fun checkTaiwanOrderState(currResponce: GetTaxiOrderHistoryDetailResult.GetTaxiOrderHistoryDetailResponseObject?) {
        // Any running timer is stopped first, so each call leaves at most one timer pending from
        // this screen. If the response has an order and isNeedCheck approves its company, order
        // type, display status and order time, the response becomes the comparison baseline. A
        // timer is then started that re-fetches as FIRST_TIME with isTimerCall true, so no
        // progress view appears.
        taiwanState.stopTimer()
        if (currResponce?.order == null) {
            return
        }
        val currOrder = currResponce!!.order

        // 再読み込み確認
        if (taiwanState.isNeedCheck(
                        currOrder.taxiCompanyCode,
                        currOrder.orderType,
                        currOrder.displayOrderStatus,
                        currOrder.orderAt
                )
        ) {
            runOnUiThread(Runnable {
                LogUtils().d("台湾大車隊>状態チェック>注文詳細（タクシー）>設定>")
                taiwanState.setBeforValueByTaxiOrderHistoryDetail(currResponce)
                // The baseline is saved before the timer starts because the timer fetch's callback
                // compares its reply against it in isExitUpdateByTaxiOrderHistoryDetail.
                taiwanState.startTimer {
                    // タイマーからの再取得
                    getTaxiOrderHistoryDetail(
                            startArgs!!.orderId!!,
                            GetOrderHistoryDetailStatus.FIRST_TIME,
                            null,
                            true
                    )
                }
            })
        }
    }

    /**
     * Common entry point for detail fetches. The request carries a hard-coded app company code,
     * the stored app key (empty if none is saved), the order ID and the current language code. The
     * progress view is skipped for ORDER_CANCEL polling, whose view is already up from
     * cancelOrder, and for timer calls. count is used, and must be non-null, only for
     * ORDER_CANCEL.
     */
    internal  fun getTaxiOrderHistoryDetail(
            orderId: String,
            status: GetOrderHistoryDetailStatus,
            count: Int?,
            isTimerCall: Boolean = false
    ) {
        LogUtils().d()

        // Drops the call rather than queueing it while a request is pending.
        if (nowProcessingGetDetail) {
            return
        }
        // APIを2重で呼び出さないようにする
        nowProcessingGetDetail = true

        val prefs = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val param = GetTaxiOrderHistoryDetailRequest()
        param.getTaxiOrderHistoryDetail.appCompanyCode = "000001"
        param.getTaxiOrderHistoryDetail.appKey = prefs.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        param.getTaxiOrderHistoryDetail.orderId = orderId
        param.getTaxiOrderHistoryDetail.languageCode = LangUtil().GetLanguageCode()
        // プログレス表示
        if ((status != GetOrderHistoryDetailStatus.ORDER_CANCEL) && !isTimerCall) {
            Utils.showProgress(this, layoutInflater)
        }
        GetTaxiOrderHistoryDetailManager(this, prefs, param) {
            // Cleared before dispatch so that callbacks which fetch again, such as cancel polling
            // or the refresh after a cancel, are not blocked by their own request.
            nowProcessingGetDetail = false
            when (status) {
                GetOrderHistoryDetailStatus.FIRST_TIME -> getTaxiOrderHistoryDetailFirstTimeCallback(it, isTimerCall)
                GetOrderHistoryDetailStatus.UPDATE -> getTaxiOrderHistoryDetailUpdateCallback(it)
                GetOrderHistoryDetailStatus.ORDER_CANCEL -> getTaxiOrderHistoryDetailOrderCancelCallback(
                        it,
                        count!!
                )
            }
        }.start()
    }

    /**
     * Handles fetches from onResume and from the re-fetch timer. On success, a timer reply that
     * shows no change only re-arms the check and keeps the current view. Otherwise the order is
     * stored and is either drawn at once (normal fare) or first routed through
     * getRouteStatusByRouteId (prearranged fare). Failures and timeouts show an error dialog whose
     * button leaves the screen.
     */
    private fun getTaxiOrderHistoryDetailFirstTimeCallback(
        result: ConnectionHelper.Companion.Result<GetTaxiOrderHistoryDetailResult>
        ,isTimerCall: Boolean = false)
    {
        LogUtils().d()

        // Late replies are ignored after onDestroy so that no views or dialogs are touched.
        if (isAlreadyDestroy) {
            LogUtils().d("台湾大車隊>状態チェック>注文詳細（タクシー）>何もしない（画面破棄済み）>")
            return
        }

        // Falls back to OTHER_ERROR when there is no response body, so the title and message
        // lookups always get a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d(
                            "API成功："
                    )

                    // For timer fetches only: if the reply shows no difference from the stored
                    // baseline, the timer is re-armed and nothing is redrawn.
                    if(isTimerCall) {
                        if(!taiwanState.isExitUpdateByTaxiOrderHistoryDetail(result.data!!.response)) {
                            LogUtils().d("台湾大車隊>状態チェック>注文詳細（タクシー）>表示変更なし>")
                            checkTaiwanOrderState(result.data!!.response)
                            return
                        } else {
                            LogUtils().d("台湾大車隊>状態チェック>注文詳細（タクシー）>表示変更あり>")
                        }
                    }

                    // Stored before either draw path, so the immediate draw and the later
                    // route-status draw both read this order.
                    orderHistoryDetail = result.data!!.response!!.order

                    // 料金種別をチェック
                    if (result.data!!.response!!.order.fareType == Constans.FARE_TYPE.NORMAL.value) {
                        runOnUiThread {
                            Utils.dismissProgress()
                            showOrderHistoryDetail()
                        }
                    } else if (result.data!!.response!!.order.fareType == Constans.FARE_TYPE.PREARRANGED.value) {
                        // 事前確定運賃の場合
                        getRouteStatusByRouteId(result.data!!.response!!.order.routeId!!)
                    }

                    // 台湾大車隊>再読み込み
                    checkTaiwanOrderState(result.data!!.response)
                } else {
                    LogUtils().d(
                            "API失敗: errorCode = " + result.data!!.errorCode
                    )
                    runOnUiThread {
                        Utils.dismissProgress()

                        Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, null, errorCode),
                                Utils.getErrorMessage(this, null, errorCode),
                                getString(R.string.btn_close),
                                { _, _ ->
                                    onBackPressed()
                                }
                        )
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d(
                        "HTTP失敗:"
                )
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_close),
                            { _, _ ->
                                onBackPressed()
                            }
                    )
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d(
                        "タイムアウト:"
                )
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                            this,
                            getString(R.string.common_dialog_title_connecterror),
                            getString(R.string.common_dialog_message_timeout),
                            getString(R.string.btn_close),
                            { _, _ ->
                                onBackPressed()
                            }
                    )
                }
            }
        }
    }

    /**
     * Refresh after returning from another screen, after onNewIntent, or after a successful
     * cancel. Only a successful reply replaces orderHistoryDetail. On failure or timeout no error
     * is shown and the screen is redrawn from the previous order.
     */
    private fun getTaxiOrderHistoryDetailUpdateCallback(
            result: ConnectionHelper.Companion.Result<GetTaxiOrderHistoryDetailResult>
    ) {
        LogUtils().d()

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d(
                            "API成功："
                    )

                    // 注文情報を登録
                    orderHistoryDetail = result.data!!.response!!.order
                }
            }

            else -> {
            }
        }

        runOnUiThread {
            Utils.dismissProgress()
            showOrderHistoryDetail()
        }
    }

    /**
     * One step of polling the order after a cancel request, with count starting at 1 from
     * cancelOrderCallback. A timeout retries while count <= 15, so attempts run 1 through 16: at
     * count 15 a retry is made with 16, and at 16 the failure dialog is shown. API and HTTP
     * failures show the failure dialog at once.
     */
    private fun getTaxiOrderHistoryDetailOrderCancelCallback(
            result: ConnectionHelper.Companion.Result<GetTaxiOrderHistoryDetailResult>,
            count: Int
    ) {
        LogUtils().d("$count 回目の確認")

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功:")
                    checkCancelResult(result, count)
                } else {
                    LogUtils().d("API失敗:")

                    runOnUiThread {
                        Utils.dismissProgress()
                        showCancelErrorDialog()
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d(
                        "HTTP失敗:"
                )
                runOnUiThread {
                    Utils.dismissProgress()
                    showCancelErrorDialog()
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d(
                        "タイムアウト:"
                )

                if (count <= 15) {
                    getTaxiOrderHistoryDetail(
                            startArgs!!.orderId!!,
                            GetOrderHistoryDetailStatus.ORDER_CANCEL,
                            count + 1
                    )
                } else {
                    runOnUiThread {
                        Utils.dismissProgress()
                        showCancelErrorDialog()
                    }
                }
            }
        }
    }

    /**
     * Reads cancelResult from the detail response. PROCESSING polls again under the same limit of
     * 15 as timeouts, since both pass count + 1. SUCCESS shows a dialog whose close button
     * refreshes the order with UPDATE. A null result or FAILURE shows the failure dialog.
     */
    private fun checkCancelResult(
            result: ConnectionHelper.Companion.Result<GetTaxiOrderHistoryDetailResult>,
            count: Int
    ) {
        LogUtils().d("$count 回目の確認")

        val cancelResult: Int? = result.data?.response?.cancelResult
        if (cancelResult == null) {
            runOnUiThread {
                Utils.dismissProgress()
                showCancelErrorDialog()
            }
        } else if (cancelResult == Constans.ORDER_CANCEL_RESULT.PROCESSING.value) {
            if (count <= 15) {
                getTaxiOrderHistoryDetail(
                        startArgs!!.orderId!!,
                        GetOrderHistoryDetailStatus.ORDER_CANCEL,
                        count + 1
                )
            } else {
                runOnUiThread {
                    Utils.dismissProgress()
                    showCancelErrorDialog()
                }
            }
        } else if (cancelResult == Constans.ORDER_CANCEL_RESULT.SUCCESS.value) {
            runOnUiThread {
                Utils.dismissProgress()

                // The progress view is already dismissed, and the close button's UPDATE fetch
                // shows a new one and redraws with the order's status after the cancel.
                Utils.showDialog(this,
                        getString(R.string.dialog_title_cancel_success),
                        getString(R.string.dialog_message_cancel_success),
                        getString(R.string.btn_close),
                        { _, _ ->
                            getTaxiOrderHistoryDetail(
                                    startArgs!!.orderId!!,
                                    GetOrderHistoryDetailStatus.UPDATE,
                                    null
                            )
                        })
            }
        } else if (cancelResult == Constans.ORDER_CANCEL_RESULT.FAILURE.value) {
            runOnUiThread {
                Utils.dismissProgress()
                showCancelErrorDialog()
            }
        }
    }

    /**
     * A dialog that back presses and outside touches cannot dismiss. Its cancel button restarts
     * the whole cancel and polling flow from count 1, and the other buttons call the company's
     * call center or close.
     */
    private fun showCancelErrorDialog() {
        LogUtils().d()

        // キャンセル失敗のダイアログを編集
        val errorCancelDialog = AlertDialog.Builder(this)

        // タイトル
        errorCancelDialog.setTitle(R.string.dialog_title_cancel_failure)
        // メッセージ
        errorCancelDialog.setMessage(R.string.dialog_message_cancel_failure)
        // 背景タッチでダイアログを閉じないようにする
        errorCancelDialog.setCancelable(false)
        // 注文キャンセルボタン
        errorCancelDialog.setPositiveButton(R.string.btn_order_cancel) { _, _ ->
            cancelOrder()
        }
        // 電話連絡ボタン
        errorCancelDialog.setNegativeButton(R.string.btn_tell) { _, _ ->
            callCenterPhoneCall()
        }
        // 閉じるボタン
        errorCancelDialog.setNeutralButton(R.string.btn_close) { dialog, _ ->
            dialog.dismiss()
        }

        errorCancelDialog.show()
    }

    /**
     * Second request, made only for prearranged-fare orders, using the same hard-coded app company
     * code and stored app key. No progress view is shown here because the one from the first-time
     * fetch is still up; the callback dismisses it before handling the reply.
     */
    private fun getRouteStatusByRouteId(routeId: String) {
        LogUtils().d()

        val prefs = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val param = GetRouteStatusByRouteIdRequest()
        param.getRouteStatusByRouteId.appCompanyCode = "000001"
        param.getRouteStatusByRouteId.appKey =
                prefs.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        param.getRouteStatusByRouteId.routeId = routeId

        // プログレスは表示しない

        GetRouteStatusByRouteIdManager(this, prefs, param) {
            Utils.dismissProgress()
            getRouteStatusByRouteIdCallback(it)
        }.start()
    }

    /**
     * Stores routeStatus and redraws only when the reply succeeds with a non-null response. A
     * success with no response, an API error, an HTTP failure or a timeout each show an error
     * dialog that leaves the screen, so this path draws a prearranged order only once routeStatus
     * is set.
     */
    private fun getRouteStatusByRouteIdCallback(
            result: ConnectionHelper2.Companion.Result<GetRouteStatusByRouteIdResult>
    ) {
        LogUtils().d()

        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    if (result.data!!.response != null) {
                        LogUtils().d(
                                "API成功："
                        )

                        routeStatus = result.data!!.response

                        runOnUiThread {
                            showOrderHistoryDetail()
                        }
                    } else {
                        LogUtils().d(
                                "API失敗："
                        )
                        runOnUiThread {
                            Utils.showErrorDialog(
                                    this,
                                    Utils.getErrorTitle(this, null, errorCode),
                                    Utils.getErrorMessage(this, null, errorCode),
                                    getString(R.string.btn_close),
                                    { _, _ ->
                                        onBackPressed()
                                    }
                            )
                        }
                    }
                } else {
                    LogUtils().d(
                            "API失敗: errorCode = " + result.data!!.errorCode
                    )
                    runOnUiThread {
                        Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, null, errorCode),
                                Utils.getErrorMessage(this, null, errorCode),
                                getString(R.string.btn_close),
                                { _, _ ->
                                    onBackPressed()
                                }
                        )
                    }
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                LogUtils().d(
                        "HTTP失敗:"
                )
                runOnUiThread {
                    Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_close),
                            { _, _ ->
                                onBackPressed()
                            }
                    )
                }
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d(
                        "タイムアウト:"
                )
                runOnUiThread {
                    Utils.showErrorDialog(
                            this,
                            getString(R.string.common_dialog_title_connecterror),
                            getString(R.string.common_dialog_message_timeout),
                            getString(R.string.btn_close),
                            { _, _ ->
                                onBackPressed()
                            }
                    )
                }
            }
        }
    }

    /**
     * Redraws the views from orderHistoryDetail, and from routeStatus for prearranged fares, and
     * re-attaches the listeners that depend on the order. Company texts and services come from the
     * app master entry whose taxiCompanyCode matches the order. The isTaiwan block runs last and
     * hides sections that earlier steps may have shown.
     */
    private fun showOrderHistoryDetail() {
        LogUtils().d()

        // Nothing is drawn before the first successful fetch; this also covers an UPDATE reply
        // failing before any order was stored.
        orderHistoryDetail ?: return

        val isTaiwan = Utils.isTaiwan(orderHistoryDetail!!.taxiCompanyCode)

        // 注文確認メッセージ
        val topMessageText = findViewById<TextView>(R.id.topMessageText)
        // Null when the master has no entry for this company. Later uses go through ?., so the
        // company's messages and service settings are then skipped.
        val taxiCompanyMaster = ActivityList.getMaster(this).response!!.taxiCompanies!!
                .find {x -> x.taxiCompanyCode == orderHistoryDetail!!.taxiCompanyCode }
        val topMessage = taxiCompanyMaster?.topMessageForTaxiOrdering
        if (topMessage != null) {
            // The master text stores line breaks as a backslash followed by n; these are turned
            // into real newlines.
            topMessageText.text = topMessage.replace("\\n", "\n")
        }

        // 注文状態
        val orderStatusText = findViewById<TextView>(R.id.orderStatus)
        // Maps the API display status, together with company code and order type, to the app's
        // label, color and app-side code. The code is reused below for the questionnaire check.
        val displayOrderStatus = Utils.replaceToDisplayOrderStatusForApp(
                orderHistoryDetail!!.displayOrderStatus,
                orderHistoryDetail!!.taxiCompanyCode,
                orderHistoryDetail!!.orderType
        )
        orderStatusText.text = displayOrderStatus.status
        orderStatusText.setTextColor(getColor(displayOrderStatus.color))

        // 要請会社名
        val orderCompanyText = findViewById<TextView>(R.id.orderCompany)
        orderCompanyText.text = orderHistoryDetail!!.taxiCompanyName

        // 注文受付日時
        val orderDate = findViewById<TextView>(R.id.orderDate)
        orderDate.text = Utils.isoToDateTimeWeekString(orderHistoryDetail!!.orderAt)

        // 配車日時
        val reserveDate = findViewById<TextView>(R.id.reserveDate)
        // Immediate orders show the fixed "call now" text and reservations show the reserved date
        // and time. Any other order type leaves the text unchanged.
        if (orderHistoryDetail!!.orderType == Constans.TAXI_MODE.MODE_NOW.value) {
            reserveDate.text = getString(R.string.call_now)
        } else if (orderHistoryDetail!!.orderType == Constans.TAXI_MODE.MODE_RESERVATION.value) {
            reserveDate.text = Utils.isoToDateTimeWeekString(orderHistoryDetail!!.reserveDatetime)
        }

        // クレジットカード決済番号
        val creditPaymentNoRow = findViewById<LinearLayout>(R.id.creditPaymentNoRow)
        // The payment number row appears only for online credit card payment, and the number text
        // is set only when the order has one.
        if (PaymentMethods.valueOf(orderHistoryDetail!!.desiredPaymentMethod) == PaymentMethods.OnlineCreditCardSettlement) {

            val creditPaymentNo = findViewById<TextView>(R.id.creditPaymentNo)
            creditPaymentNoRow.visibility = View.VISIBLE
            if (orderHistoryDetail!!.creditPaymentNo != null) {
                creditPaymentNo.text = orderHistoryDetail!!.creditPaymentNo
            }
        } else {
            creditPaymentNoRow.visibility = View.GONE
        }

        // 注文キャンセルボタン
        canCancelMessage = getString(R.string.dialog_message_cancel)
        val orderCancelButton = findViewById<LinearLayout>(R.id.orderCancelButton)
        val displayOrderStatusCode = orderHistoryDetail!!.displayOrderStatus
        // The cancel button is shown for five statuses, but what a tap offers is decided again
        // from the same status in setOrderCancelButtonOnClickListener.
        if (
                displayOrderStatusCode == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.UNDER_ARRANGEMENT.code ||
                displayOrderStatusCode == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.WHILE_PICKING_UP.code ||
                displayOrderStatusCode == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.PART_UNDER_ARRANGEMENT.code ||
                displayOrderStatusCode == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.RESERVE.code ||
                displayOrderStatusCode == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.VEHICLE_TRANSFER.code
        ) {
            orderCancelButton.visibility = View.VISIBLE
            setOrderCancelButtonOnClickListener(orderCancelButton)
            if (isTaiwan) {
                if (displayOrderStatusCode == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.WHILE_PICKING_UP.code ||
                        displayOrderStatusCode == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.PART_UNDER_ARRANGEMENT.code
                ) {
                    canCancelMessage = getString(R.string.dialog_message_cancel_taiwan)
                }
            }
        } else {
            orderCancelButton.visibility = View.GONE

        }

        // 車両情報
        val carInfoListView = findViewById<RecyclerView>(R.id.carInfoListView)
        val linearLayoutManager = LinearLayoutManager(this)
        carInfoListView.layoutManager = linearLayoutManager

        // isNotHideBase is true when the company has no TAXI_NOT_DISPLAY_CARTYPE service or that
        // service is disabled. The adapter receives it together with the company code and order
        // type.
        val serviceNotDisplayModel = taxiCompanyMaster?.services?.find { it.serviceId == Constans.SERVICE_ID.TAXI_NOT_DISPLAY_CARTYPE.value }
        val isNotHideBase = (serviceNotDisplayModel == null || !serviceNotDisplayModel.enabled)
        val carInfoViewAdapter = HistoryCarInfoViewAdapter(this, isNotHideBase)
        carInfoViewAdapter.setList(orderHistoryDetail!!.taxiCompanyCode, orderHistoryDetail!!.orderType, orderHistoryDetail!!.cars)
        carInfoListView.adapter = carInfoViewAdapter

        // 車種
        if (orderHistoryDetail!!.carType.imageUrl != null) {
            val carImage = findViewById<ImageView>(R.id.carImage)
            val cw = ContextWrapper(this)
            val directory = cw.filesDir.toString() + "/Resources"
            // The image is not downloaded from imageUrl: only its file name is used, under
            // filesDir/Resources/TaxiOrderingCarTypes/ plus the company code, so it appears only
            // if that file was stored there beforehand.
            carImage.setImageURI(Uri.parse("${directory}/TaxiOrderingCarTypes/${taxiCompanyMaster?.taxiCompanyCode}/${Utils.getFileNameOfUrl(orderHistoryDetail!!.carType.imageUrl!!)}"))
        }

        val carType = findViewById<TextView>(R.id.carTypeText)
        carType.text = orderHistoryDetail!!.carType.displayName

        val capacityText = findViewById<TextView>(R.id.capacityText)
        // The resource format string receives passengerUpperLimit as its argument.
        capacityText.text = String.format(getString(R.string.text_max_people),orderHistoryDetail!!.carType.passengerUpperLimit)

        // 予約台数
        val carCount = findViewById<TextView>(R.id.carCount)
        // Shows the car count followed by the unit label, with no separator added in code.
        carCount.text = orderHistoryDetail!!.numberCar.toString() + getString(R.string.lbl_unitText)

        // 人数
        if (orderHistoryDetail!!.passenger.numberPassenger != null) {
            val peopleCount = findViewById<TextView>(R.id.peopleCount)
            peopleCount.text =
                    orderHistoryDetail!!.passenger.numberPassenger.toString() + getString(R.string.lbl_passengers_count)
        }

        // 支払い方法
        val paymentMethod = findViewById<TextView>(R.id.paymentMethod)
        // Only the three known payment methods set a text; any other value leaves the previous
        // text.
        when(PaymentMethods.valueOf(orderHistoryDetail!!.desiredPaymentMethod)) {
            PaymentMethods.InCarSettlement -> {
                // 車内決済
                paymentMethod.text = getString(R.string.payment_method_in_car_settlement)
            }
            PaymentMethods.OnlineCreditCardSettlement -> {
                // クレジットカード決済
                val creditCardEndNumber = orderHistoryDetail!!.creditCardEndNumber
                // The four-digit suffix is appended only when an end number is present and not
                // blank; otherwise the base label stands alone.
                val endNumberString = if (creditCardEndNumber != null && !creditCardEndNumber.isBlank()) getString(R.string.payment_method_online_creditcard_settlement_4digits, creditCardEndNumber) else ""
                paymentMethod.text = getString(R.string.payment_method_online_creditcard_settlement) + endNumberString
            }
            PaymentMethods.OnlineTacpoSettlement -> {
                // タクポ決済
                paymentMethod.text = getString(R.string.payment_method_online_tacpo_settlement)
            }
            else -> {
                // 無効値
            }
        }

        // 料金計算
        val priceCalc = findViewById<TextView>(R.id.priceCalc)
        if (orderHistoryDetail!!.fareType == Constans.FARE_TYPE.NORMAL.value) {
            priceCalc.text = getString(R.string.meter_fare)
        } else if (orderHistoryDetail!!.fareType == Constans.FARE_TYPE.PREARRANGED.value) {
            priceCalc.text = getString(R.string.prearranged_fare)
        }

        // 乗車位置
        val pickupPoint = findViewById<TextView>(R.id.pickupPoint)
        pickupPoint.text = orderHistoryDetail!!.departure.displayAddress

        // 注意事項
        if (orderHistoryDetail!!.departure.memo != null) {
            val attensionData = findViewById<TextView>(R.id.attentionData)
            attensionData.text = orderHistoryDetail!!.departure.memo
        }

        // 目的地
        val destinationPoint = findViewById<TextView>(R.id.destinationPoint)
        destinationPoint.text = orderHistoryDetail!!.destination.displayAddress
        // Without a destination point, the edit icon is made INVISIBLE, which keeps its space, and
        // no click listener is attached in this redraw.
        if(orderHistoryDetail!!.destination.locationPoint != null){
            setDestinationPointRowOnClickListener(findViewById<LinearLayout>(R.id.destinationPointRow))
        } else {
            findViewById<ImageView>(R.id.destinationPointEdit).visibility = View.INVISIBLE
        }

        // 金額詳細（設定されている場合のみ表示）
        val priceSection = findViewById<LinearLayout>(R.id.priceSection)
        // Normal fares show the itemised price section. Prearranged fares hide it and use the
        // route section instead.
        if (orderHistoryDetail!!.fareType == Constans.FARE_TYPE.NORMAL.value) {
            priceSection.visibility = View.VISIBLE

            // 予約手数料は、設定されている場合のみ表示
            val reservationFeeRow = findViewById<LinearLayout>(R.id.reservationFeeRow)
            if (orderHistoryDetail!!.reservationFee != null) {
                val reservationFee = findViewById<TextView>(R.id.reservationFee)
                // %,d groups thousands using the default locale; with a comma separator, 1500
                // shows as 1,500円.
                reservationFee.text = String.format("%,d円", orderHistoryDetail!!.reservationFee)
                reservationFeeRow.visibility = View.VISIBLE
            } else {
                reservationFeeRow.visibility = View.GONE
            }

            // 運賃
            val carTypeFare = findViewById<TextView>(R.id.carTypeFare)
            carTypeFare.text = String.format("%,d円", orderHistoryDetail!!.carType.fare)

            // 迎車料金は、設定されている場合のみ表示
            val pickupFeeRow = findViewById<LinearLayout>(R.id.pickupFeeRow)
            // Elvis binds tighter than !=, so this reads (pickupFee ?: 0) != 0, and a null or zero
            // fee hides the row. For example, null becomes 0 and the row is hidden, while 400 is
            // shown as 400円.
            if (orderHistoryDetail!!.pickupFee ?: 0 != 0) {
                val pickupFee = findViewById<TextView>(R.id.pickupFee)
                pickupFee.text = String.format("%,d円", orderHistoryDetail!!.pickupFee)
                pickupFeeRow.visibility = View.VISIBLE
            } else {
                pickupFeeRow.visibility = View.GONE
            }

        } else if (orderHistoryDetail!!.fareType == Constans.FARE_TYPE.PREARRANGED.value) {
            priceSection.visibility = View.GONE
        }

        // ルート（設定されている場合のみ表示）
        val routeSection = findViewById<LinearLayout>(R.id.routeSection)
        if (orderHistoryDetail!!.fareType == Constans.FARE_TYPE.NORMAL.value) {
            routeSection.visibility = View.GONE
        } else if (orderHistoryDetail!!.fareType == Constans.FARE_TYPE.PREARRANGED.value) {
            // The route section is shown only once routeStatus is loaded; until then its
            // visibility is left untouched.
            if (routeStatus != null) {
                routeSection.visibility = View.VISIBLE

                // The map fragment is found in the layout. getMapAsync takes the RouteMap as its
                // map-ready callback, and setRouteCamera then receives the fragment.
                val mapFragment =
                        supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
                val routeMap = getRouteMap(routeStatus!!.routeInfo)
                mapFragment.getMapAsync(routeMap)

                routeMap.setRouteCamera(mapFragment)

                // 予約手数料は、設定されている場合のみ表示
                val prearrangedReservationFeeRow = findViewById<LinearLayout>(R.id.prearrangedReservationFeeRow)
                if (routeStatus!!.reservationFee != null) {
                    val prearrangedReservationFee = findViewById<TextView>(R.id.prearrangedReservationFee)
                    prearrangedReservationFee.text =
                            String.format("%,d円",routeStatus!!.reservationFee)
                    prearrangedReservationFeeRow.visibility = View.VISIBLE
                } else {
                    prearrangedReservationFeeRow.visibility = View.GONE
                }

                // 運賃
                val prearrangedCarTypeFare = findViewById<TextView>(R.id.prearrangedCarTypeFare)
                prearrangedCarTypeFare.text = String.format("%,d円",orderHistoryDetail!!.carType.fare)

                // 迎車料金は、設定されている場合のみ表示
                val prearrangedPickupFeeRow = findViewById<LinearLayout>(R.id.prearrangedPickupFeeRow)
                // Same null-or-zero rule as the normal pickup fee, applied to the fee from
                // routeStatus.
                if (routeStatus!!.pickupFee ?: 0 != 0) {
                    val prearrangedPickupFee = findViewById<TextView>(R.id.prearrangedPickupFee)
                    prearrangedPickupFee.text = String.format("%,d円",routeStatus!!.pickupFee)
                    prearrangedPickupFeeRow.visibility = View.VISIBLE
                } else {
                    prearrangedPickupFeeRow.visibility = View.GONE
                }

                // 合計
                val prearrangedFare = findViewById<TextView>(R.id.prearrangedFare)
                // The total and the discounted amount come from routeStatus, while the fare line
                // above comes from the order's car type.
                prearrangedFare.text = String.format("%,d円",routeStatus!!.prearrangedFare)

                // 身障割引後金額
                val prearrangedFareForDisabilities = findViewById<TextView>(R.id.prearrangedFareForDisabilities)
                prearrangedFareForDisabilities.text =  String.format("%,d円",routeStatus!!.prearrangedFareForDisabilities)
            }
        }

        // 注文確認下部メッセージ
        val bottomMessageText = findViewById<TextView>(R.id.bottomMessageText)
        val bottomMessage = taxiCompanyMaster?.bottomMessageForTaxiOrdering
        if (bottomMessage != null) {
            bottomMessageText.text = bottomMessage.replace("\\n", "\n")
        }

        // お気に入り登録（目的地）ボタン
        val registerFavoriteDestinationButton =
                findViewById<TextView>(R.id.registerFavoriteDestinationButton)
        if ( orderHistoryDetail!!.destination.locationPoint != null) {
            registerFavoriteDestinationButton.visibility = View.VISIBLE
            setRegisterFavoriteDestinationButtonOnClickListener(registerFavoriteDestinationButton)
        } else {
            registerFavoriteDestinationButton.visibility = View.GONE
        }

        // アンケートボタン
        val questionnaireButton = findViewById<TextView>(R.id.questionnaireButton)
        // Checks the app-side code from the mapping above, not the raw API status. The URL is a
        // string resource formatted with the order ID, and a blank result hides the button.
        if (displayOrderStatus.code == Constans.APP_DISPLAY_ORDER_STATUS.ACTUAL_CAR.code) {
            val questionnaireUrl = getString(
                    R.string.questionnaire_url_taxi,
                    orderHistoryDetail!!.orderId
            )

            if (questionnaireUrl.isBlank()) {
                questionnaireButton.visibility = View.GONE
            } else {
                questionnaireButton.visibility = View.VISIBLE
                setQuestionnaireButtonOnClickListener(questionnaireButton, questionnaireUrl)
            }
        } else {
            questionnaireButton.visibility = View.GONE
        }

        // 台湾の場合、項目を非表示とする
        if (isTaiwan) {
            // These lines run after every other visibility choice, so for isTaiwan orders they
            // override them. The car selection, fee calculation, notes, destination row, price and
            // route sections are hidden, and the location section title is replaced.
            findViewById<LinearLayout>(R.id.carSelect).visibility = View.GONE
            findViewById<View>(R.id.unitDivider).visibility = View.GONE
            findViewById<View>(R.id.feeCalcDivider).visibility = View.GONE
            findViewById<LinearLayout>(R.id.feeCalcLayout).visibility = View.GONE
            findViewById<TextView>(R.id.locationSectionText).text = getString(R.string.text_title_ride_location)
            findViewById<View>(R.id.attensionDivider).visibility = View.GONE
            findViewById<TextView>(R.id.attensionLabel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.attensionLayout).visibility = View.GONE
            findViewById<View>(R.id.destinationDivider).visibility = View.GONE
            findViewById<LinearLayout>(R.id.destinationPointRow).visibility = View.GONE
            findViewById<LinearLayout>(R.id.priceSection).visibility = View.GONE
            findViewById<LinearLayout>(R.id.routeSection).visibility = View.GONE
        }
    }

    /**
     * Parses the route JSON with kotlinx.serialization into GeoCodingJSONResult, reduces it to
     * steps and then to points, and builds a RouteMap from the departure to the destination. It is
     * called only when routeStatus is set, and it requires destination.locationPoint to be
     * non-null.
     */
    private fun getRouteMap(json: String): RouteMap {
        LogUtils().d()

        val routeInfo = Json.decodeFromString(GeoCodingJSONResult.serializer(), json)

        val getRoute = GetRouteInfoFromJsonData()
        val steps = getRoute.getSteps(routeInfo)
        val points = getRoute.getPoints(steps)

        val routeContext = RouteDataContainer()
        // The container ID is the ordinal of the TAXI_ORDER_HISTORY_DETAIL entry, so it follows
        // that entry's position in its enum.
        routeContext.id = Constans.ROUT_CONTAINER_ID.TAXI_ORDER_HISTORY_DETAIL.ordinal

        return RouteMap(
                routeContext,
                orderHistoryDetail!!.departure.locationPoint.location,
                orderHistoryDetail!!.destination.locationPoint!!.location,
                points,
                this
        )
    }

    /**
     * Builds a one-car request list from the row's company code and radio number and opens
     * CarLocationActivity labelled with displayRadioNo. Both radioNo and displayRadioNo must be
     * non-null.
     */
    override fun checkCurrentTaxiLocation(position: Int) {
        LogUtils().d()

        val car = orderHistoryDetail!!.cars[position]
        val cars = listOf(GetCarInfoReqRequest.Car().also {
            it.car.companyCode = car.car.companyCode
            it.car.radioNo = car.car.radioNo!!
        })

        startCarLocationActivity(cars, car.car.displayRadioNo!!)
    }

    /**
     * Shows a confirmation dialog with the car's number that back presses and outside touches
     * cannot dismiss, and hands the number to callOrDial only when the call button is pressed.
     */
    override fun callCarTel(position: Int) {
        LogUtils().d()

        // carTel must be non-null. ACTION_CALL dials without a confirmation screen and needs the
        // CALL_PHONE permission. Without it, the dialer is opened instead.
        val tel = orderHistoryDetail!!.cars[position].carTel!!

        // カーTELダイアログを編集
        val callCarDialog = AlertDialog.Builder(this)

        // タイトル
        callCarDialog.setTitle(R.string.common_dialog_title_cartel)
        // メッセージ
        callCarDialog.setMessage(getString(R.string.common_dialog_message_cartel, tel))
        // 背景タッチでダイアログを閉じないようにする
        callCarDialog.setCancelable(false)
        // TELボタン
        callCarDialog.setPositiveButton(R.string.btn_tell) { _, _ ->
            callOrDial(tel)
        }
        // 閉じるボタン
        callCarDialog.setNegativeButton(R.string.btn_close) { dialog, _ ->
            dialog.dismiss()}

        callCarDialog.show()
    }

    /**
     * Passes the cars, order ID, pickup point, display number and TAXI order type to
     * CarLocationActivity. When it returns, the launcher refreshes the order.
     */
    private fun startCarLocationActivity(
            cars: List<GetCarInfoReqRequest.Car>,
            displayRadioNo: String
    ) {
        LogUtils().d()

        val intent = Intent(this, CarLocationActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val args: CarLocationActivity.StartArgs = CarLocationActivity.StartArgs()
        // 車
        args.cars = cars
        // 注文ID
        args.orderId = orderHistoryDetail!!.orderId
        // 乗車位置
        args.pickupLocation = orderHistoryDetail!!.departure.locationPoint
        // 表示用無線番号
        args.displayRadioNo = displayRadioNo
        // 注文種別
        args.orderType = Constans.HISTORY_ORDER_TYPE.TAXI
        intent.putExtra(CarLocationActivity.StartArgs.KEY, args)

        carLocationActivityLauncher.launch(intent)
    }

    /**
     * Decides at tap time from the current status. UNDER_ARRANGEMENT and RESERVE go straight to
     * the cancel dialog. WHILE_PICKING_UP and PART_UNDER_ARRANGEMENT allow an in-app cancel only
     * if the company's service with ID RECEPTION_CANCEL_AFTER_CAR_CONFIRMED_ID exists and is
     * enabled; otherwise only the phone option is offered. VEHICLE_TRANSFER always gets the
     * phone-only dialog.
     */
    private fun setOrderCancelButtonOnClickListener(view: LinearLayout) {
        view.setOnSingleClickListener {
            val isTaiwan = Utils.isTaiwan(orderHistoryDetail!!.taxiCompanyCode)
            val displayOrderStatusCode = orderHistoryDetail!!.displayOrderStatus
            if (
                    displayOrderStatusCode == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.UNDER_ARRANGEMENT.code ||
                    displayOrderStatusCode == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.RESERVE.code
            ) {
                showCancelDialog()
            } else if (
                    displayOrderStatusCode == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.WHILE_PICKING_UP.code ||
                    displayOrderStatusCode == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.PART_UNDER_ARRANGEMENT.code
            ) {
                val taxiCompanyMaster = ActivityList.getMaster(this).response!!.taxiCompanies!!
                    .find {x -> x.taxiCompanyCode == orderHistoryDetail!!.taxiCompanyCode }
                // The company entry and its services list are dereferenced with !! here, unlike
                // the ?. lookups in showOrderHistoryDetail.
                val orderCancelsetting = taxiCompanyMaster!!.services!!
                        .find {x ->
                            x.serviceId == RECEPTION_CANCEL_AFTER_CAR_CONFIRMED_ID
                        }
                // True only when the service exists and is enabled; a missing entry or enabled ==
                // false both give false.
                val orderCancelSettingMode = !((orderCancelsetting == null) || (!orderCancelsetting.enabled))
                if (orderCancelSettingMode) {
                    showCancelDialog()
                } else {
                    showCancelUseTellDialog()
                }
            } else if (displayOrderStatusCode == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.VEHICLE_TRANSFER.code) {
                showCancelUseTellDialog()
            }
        }
    }

    /**
     * Shows the canCancelMessage from the last redraw and offers cancel, a call to the call
     * center, or close. Back presses and outside touches do not dismiss it.
     */
    private fun showCancelDialog() {
        LogUtils().d()

        // キャンセルのダイアログを編集
        val cancelDialog = AlertDialog.Builder(this)

        // タイトル
        cancelDialog.setTitle(R.string.dialog_title_cancel)
        // メッセージ
        cancelDialog.setMessage(canCancelMessage)
        // 背景タッチでダイアログを閉じないようにする
        cancelDialog.setCancelable(false)
        // 注文キャンセルボタン
        cancelDialog.setPositiveButton(R.string.btn_order_cancel) { _, _ ->
            cancelOrder()
        }
        // 電話連絡ボタン
        cancelDialog.setNegativeButton(R.string.btn_tell) { _, _ ->
            callCenterPhoneCall()
        }
        // 閉じるボタン
        cancelDialog.setNeutralButton(R.string.btn_close) { dialog, _ ->
            dialog.dismiss()
        }

        cancelDialog.show()
    }

    /**
     * For cases where no in-app cancel is offered, only calling the call center or closing.
     */
    private fun showCancelUseTellDialog() {
        LogUtils().d()

        // キャンセルのダイアログを編集
        val cancelDialog = AlertDialog.Builder(this)

        // タイトル
        cancelDialog.setTitle(R.string.dialog_title_cancel)
        // メッセージ
        cancelDialog.setMessage(R.string.dialog_message_cancel_tell)
        // 背景タッチでダイアログを閉じないようにする
        cancelDialog.setCancelable(false)
        // 電話連絡ボタン
        cancelDialog.setPositiveButton(R.string.btn_tell) { _, _ ->
            callCenterPhoneCall()
        }
        // 閉じるボタン
        cancelDialog.setNegativeButton(R.string.btn_close) { dialog, _ ->
            dialog.dismiss()
        }

        cancelDialog.show()
    }

    /**
     * Looks up the call center number in the master entry for the order's company; with no entry
     * or no number, nothing happens.
     */
    private fun callCenterPhoneCall() {
        val taxiCompanyMaster = ActivityList.getMaster(this).response!!.taxiCompanies!!
            .find {x -> x.taxiCompanyCode == orderHistoryDetail!!.taxiCompanyCode }
        val tel = taxiCompanyMaster?.callcenterPhoneNumber

        // 電話番号が取得できた場合のみ発信
        if (tel != null) {
            callOrDial(tel)
        }
    }

    /**
     * Sends the cancel request with the stored app key and the order's ID and shows the progress
     * view. The view stays up through the polling that follows until a result dialog dismisses it.
     */
    private fun cancelOrder() {
        LogUtils().d()

        val prefs = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val param = CancelOrderRequest()
        param.cancelOrder.appKey = prefs.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        param.cancelOrder.orderId = orderHistoryDetail!!.orderId

        // プログレス表示
        Utils.showProgress(this, layoutInflater)

        CancelOrderManager(this, prefs, param) {
            cancelOrderCallback(it)
        }.startProcess()
    }

    /**
     * On success, polling starts at count 1 with ORDER_CANCEL. An API or HTTP failure shows an
     * error dialog that only closes, so the user stays on this screen. A timeout dialog offers a
     * retry button that sends the cancel request again.
     */
    private fun cancelOrderCallback(
            result: ConnectionHelper2.Companion.Result<CancelOrderResult>
    ) {
        LogUtils().d()

        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                // A successful cancel request only starts polling; the outcome shown to the user
                // comes from cancelResult in checkCancelResult.
                if (result.data?.success!!) {
                    getTaxiOrderHistoryDetail(
                            startArgs!!.orderId!!,
                            GetOrderHistoryDetailStatus.ORDER_CANCEL,
                            1
                    )
                } else {
                    LogUtils().d(
                            "API失敗: errorCode = " + result.data!!.errorCode
                    )
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, null, errorCode),
                                Utils.getErrorMessage(this, null, errorCode),
                                getString(R.string.btn_close))
                    }
                }
            }

            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                LogUtils().d(
                        "HTTP失敗:"
                )
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_close))
                }
            }

            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d(
                        "タイムアウト: リトライ"
                )
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                            this,
                            getString(R.string.common_dialog_title_connecterror),
                            getString(R.string.common_dialog_message_timeout),
                            getString(R.string.btn_close),
                            null,
                            getString(R.string.btn_retry)) { _, _ ->
                        cancelOrder()
                    }
                }
            }
        }
    }

    /**
     * ActivityNotFoundException is caught, so a tap does nothing on a device with no app to open
     * the URL.
     */
    private fun setQuestionnaireButtonOnClickListener(button: TextView, url: String) {
        // クリックリスナー（アンケートURLを開く）
        button.setOnSingleClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    /**
     * Runs on every return to the foreground, so the order is fetched as FIRST_TIME each time; a
     * fetch already in flight makes this call a no-op. If startArgs is null, the screen closes.
     */
    override fun onResume() {
        LogUtils().d()

        super.onResume()

        if(startArgs == null) {
            finish()
            return
        }

        getTaxiOrderHistoryDetail(startArgs!!.orderId!!, GetOrderHistoryDetailStatus.FIRST_TIME, null)

        LogUtils().d("台湾大車隊>注文詳細タクシー>onResume>")
    }

    /**
     * Stores startArgs wrapped in BackUpData, and restoreInstanceState reads it back under the
     * same key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()

        super.onSaveInstanceState(outState)

        val backUpData = BackUpData()
        backUpData.args = startArgs
        outState.putSerializable(TaxiOrderHistoryDetailActivity.BackUpData.KEY, backUpData)
    }

    /**
     * Dismisses any progress view before leaving and reports RESULT_CANCELED, so the caller gets
     * no reorder data.
     */
    override fun onBackPressed() {
        LogUtils().d()


        runOnUiThread {
            Utils.dismissProgress()
        }

        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    companion object {
        /**
         * Service ID that setOrderCancelButtonOnClickListener looks up in the company's services.
         */
        const val RECEPTION_CANCEL_AFTER_CAR_CONFIRMED_ID = 21
    }

    /**
     * Picks the callback for a detail reply in getTaxiOrderHistoryDetail. FIRST_TIME is used for
     * onResume and timer fetches, UPDATE for refreshes after other screens or a successful cancel,
     * and ORDER_CANCEL for polling a cancel with an attempt count.
     */
    enum class GetOrderHistoryDetailStatus {
        FIRST_TIME,
        UPDATE,
        ORDER_CANCEL
    }



}
