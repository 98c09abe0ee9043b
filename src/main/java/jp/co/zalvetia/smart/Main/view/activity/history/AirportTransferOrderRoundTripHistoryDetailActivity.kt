/*
 * Shows the details of one airport-transfer order fetched from the server, and lets the user
 * confirm locations, track or phone a car, answer a questionnaire or cancel the order. The order
 * ID arrives in StartArgs, taken from the intent or from the saved-state bundle, and every detail
 * request reads it from startArgs. Each fetch goes through getAirportTransferOrderHistoryDetail,
 * whose status value picks the callback that stores the response in orderHistoryDetail and redraws
 * it with showOrderHistoryDetail. Cancelling first checks a time limit, then sends a cancel
 * request, then keeps re-fetching the detail with a growing counter until cancelResult settles.
 * The shared nowProcessingGetDetail flag drops any fetch started while another is still in flight.
 */
package jp.co.zalvetia.smart.Main.view.activity.history

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.Serializable
import java.util.Calendar
import java.util.Locale

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CancelOrderManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferOrderHistoryDetailManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.OptionFeeNameViewAdapter
import jp.co.zalvetia.smart.Main.controller.common.OptionFeeNameViewAdapter.OptionalFeeName
import jp.co.zalvetia.smart.Main.controller.common.OptionFeeViewAdapter
import jp.co.zalvetia.smart.Main.controller.common.OptionFeeViewAdapter.OptionalFee
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.historycarinfo.HistoryCarInfoViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoReqRequest
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods

@Suppress("NAME_SHADOWING")
open class AirportTransferOrderRoundTripHistoryDetailActivity : BaseActivity(), HistoryCarInfoViewAdapter.CurrentTaxiLocationButtonClickListener {

    /**
     * Serializable launch argument stored under KEY. Every fetch forces orderId non-null with !!,
     * so whoever starts this screen must set it.
     */
    open class StartArgs : Serializable {
        var orderId: String? = null

        companion object {
            const val KEY = "AirportTransferOrderRoundTripHistoryDetailActivity.StartArgs"
        }
    }

    class ResultArgs : Serializable {
        var isHistoryUpdate: Boolean = false

        companion object {
            const val KEY = "AirportTransferOrderRoundTripHistoryDetailActivity.ResultArgs"
        }
    }

    /**
     * Wraps the start arguments for onSaveInstanceState, so a recreated activity reads the order
     * ID from the bundle instead of the intent.
     */
    class BackUpData : Serializable {
        var args: StartArgs? = null

        companion object {
            const val KEY = "AirportTransferOrderRoundTripHistoryDetailActivity.BackUp"
        }
    }

    /**
     * Set just before a detail request starts and cleared first thing in its callback. While it is
     * true, further detail requests are dropped, not queued.
     */
    var nowProcessingGetDetail = false

    /**
     * Last detail response that was stored. It stays null until the first successful fetch, and a
     * failed UPDATE fetch keeps the previous value.
     */
    private var orderHistoryDetail: GetAirportTransferOrderHistoryDetailResult.GetAirportTransferHistoryDetailResultObject? = null

    private var startArgs: StartArgs? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are restored before any view work, so onResume already has startArgs or can
        // see that it is null.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.activity_airport_transfer_order_history_detail)

        setTabHeader(getString(R.string.history_detail), Constans.HEADER_TYPE.NOTHING_COLOR)

        CommonFunction.menuHide(this)

        backButton.setOnSingleClickListener {
            // 戻るボタンタップ
            onBackPressed()
        }
        // Both row listeners are attached once and read orderHistoryDetail only when tapped, so
        // later refreshes apply without registering them again.
        val pickupPointRow: LinearLayout = findViewById(R.id.pickupPointRow)
        setPickupPointRowOnClickListener(pickupPointRow)
        val destinationPointRow: LinearLayout = findViewById(R.id.destinationPointRow)
        setDestinationPointRowOnClickListener(destinationPointRow)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // The new intent's extras are never read. The refresh reuses the order ID already in
        // startArgs, and only runs once a detail has been loaded.
        if (orderHistoryDetail != null) {
            getAirportTransferOrderHistoryDetail(startArgs?.orderId!!, GetOrderHistoryDetailStatus.UPDATE, null)
        }
    }

    /**
     * The saved-state bundle takes priority over the launch intent. With neither source present
     * the activity finishes and startArgs stays null, which onResume checks again.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()

        // The key is checked first because a bundle can exist without this backup, for example
        // when the system saved only view state.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val backUp = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            startArgs = backUp.args
        } else {
            // A launch without the extra cannot identify an order, so the screen closes instead of
            // fetching.
            if (!intent.hasExtra(StartArgs.KEY)) {
                finish()
                return
            }

            startArgs = intent.getSerializableExtra(StartArgs.KEY) as StartArgs
        }
    }

    /**
     * The pickup row opens the location confirmation screen in MODE_START with the order's
     * departure point.
     */
    private fun setPickupPointRowOnClickListener(pickupPointRow: LinearLayout) {
        pickupPointRow.setOnSingleClickListener {
            startConfirmLocationActivity(
                    Constans.HISTORY_LOCATION_TYPE.MODE_START,
                    orderHistoryDetail!!.order.departure.locationPoint
            )
        }
    }

    /**
     * The destination row does the same in MODE_END; the destination point is forced non-null
     * here.
     */
    private fun setDestinationPointRowOnClickListener(destinationPointRow: LinearLayout) {
        destinationPointRow.setOnSingleClickListener {
            startConfirmLocationActivity(
                    Constans.HISTORY_LOCATION_TYPE.MODE_END,
                    orderHistoryDetail!!.order.destination.locationPoint!!
            )
        }
    }

    /**
     * Builds the arguments for the location confirmation screen. A header title is set only for
     * MODE_START and MODE_END; any other type leaves headerTitle at its default.
     */
    private fun startConfirmLocationActivity(locationType: Constans.HISTORY_LOCATION_TYPE, locationPoint: Location) {
        LogUtils().d()

        val intent = Intent(this, ConfirmLocationActivity::class.java)
        // With SINGLE_TOP, an already-top instance of the target receives the intent in
        // onNewIntent instead of a new copy being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val startArgs = ConfirmLocationActivity.StartArgs()
        startArgs.locationType = locationType
        startArgs.orderType = Constans.HISTORY_ORDER_TYPE.AIRPORT_TRANSFER
        startArgs.locationPoint = locationPoint
        if(locationType == Constans.HISTORY_LOCATION_TYPE.MODE_START){
            startArgs.headerTitle = getString(R.string.confirm_location, getString(R.string.ride_location))
        } else if (locationType == Constans.HISTORY_LOCATION_TYPE.MODE_END) {
            startArgs.headerTitle = getString(R.string.confirm_location, getString(R.string.alightlocation))
        }

        // The extra goes under a literal key string rather than a constant of the target class.
        intent.putExtra("ConfirmLocationActivity.StartArgs", startArgs)

        confirmLocationActivityLauncher.launch(intent)
    }

    /**
     * Registered in a property initializer, so the registration happens while the activity is
     * being constructed, before it is started, as registerForActivityResult requires. The result
     * code and data are ignored; any return triggers an UPDATE re-fetch.
     */
    private val confirmLocationActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        getAirportTransferOrderHistoryDetail(startArgs?.orderId!!, GetOrderHistoryDetailStatus.UPDATE, null)
    }

    /**
     * Picks the callback for a detail response and decides whether the progress overlay is shown
     * when the request starts.
     */
    enum class GetOrderHistoryDetailStatus {
        FIRST_TIME,
        UPDATE,
        ORDER_CANCEL
    }

    /**
     * count is used only for ORDER_CANCEL, where it is forced non-null; the other statuses pass
     * null.
     */
    private fun getAirportTransferOrderHistoryDetail(orderId: String, status: GetOrderHistoryDetailStatus, count: Int?) {
        LogUtils().d()

        // Example: on return from a launched screen, the launcher callback starts an UPDATE
        // request before onResume runs. onResume's FIRST_TIME request then finds the flag set and
        // is dropped while the first request is in flight.
        if (nowProcessingGetDetail) return
        nowProcessingGetDetail = true

        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val request = GetAirportTransferOrderHistoryDetailRequest()
        // The app key comes from shared preferences; when it is missing, the empty default is
        // sent.
        request.getAirportTransferOrderHistoryDetail.appKey = "${preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "")}"
        request.getAirportTransferOrderHistoryDetail.orderId = orderId
        request.getAirportTransferOrderHistoryDetail.languageCode = LangUtil().GetLanguageCode()

        // During cancel polling the overlay opened by cancelOrder is still showing, so it is not
        // shown again for each poll.
        if (status != GetOrderHistoryDetailStatus.ORDER_CANCEL) Utils.showProgress(this, layoutInflater)

        GetAirportTransferOrderHistoryDetailManager(this, preferences, request) { result ->
            nowProcessingGetDetail = false

            when (status) {
                GetOrderHistoryDetailStatus.FIRST_TIME -> getAirportTransferOrderHistoryDetailFirstTimeCallback(result)
                GetOrderHistoryDetailStatus.UPDATE -> getAirportTransferOrderHistoryDetailUpdateCallback(result)
                GetOrderHistoryDetailStatus.ORDER_CANCEL -> getAirportTransferOrderHistoryDetailOrderCancelCallback(result, count!!)
            }
        }.startProcess()
    }

    /**
     * Handles the response to the fetch made from onResume. When the detail cannot be loaded there
     * is nothing to show, so each error dialog's close button leaves the screen through
     * onBackPressed. UI work is wrapped in runOnUiThread because the manager callback may run off
     * the main thread.
     */
    private fun getAirportTransferOrderHistoryDetailFirstTimeCallback(result: ConnectionHelper2.Companion.Result<GetAirportTransferOrderHistoryDetailResult>) {
        LogUtils().d()

        // Falls back to OTHER_ERROR when the response has no body, so the error title and message
        // lookups always get a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功：")

                    // The response is forced non-null here, so a success flag with a null response
                    // throws.
                    orderHistoryDetail = result.data!!.response!!

                    runOnUiThread {
                        Utils.dismissProgress()
                        showOrderHistoryDetail()
                    }
                } else {
                    LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")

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
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")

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
            // A timeout uses fixed connection-error texts instead of the code-based lookup used
            // for the other failures.
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")

                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                            this,
                            this.getString(R.string.common_dialog_title_connecterror),
                            this.getString(R.string.common_dialog_message_timeout),
                            this.getString(R.string.btn_close),
                            { _, _ ->
                                onBackPressed()
                            }
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * Stores the new detail only on an API success and otherwise keeps the old one. Either way it
     * dismisses progress and redraws, and the redraw returns early while no detail is held.
     */
    private fun getAirportTransferOrderHistoryDetailUpdateCallback(result: ConnectionHelper2.Companion.Result<GetAirportTransferOrderHistoryDetailResult>) {
        LogUtils().d()

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功：")

                    // No !! here: a null response clears the field, and the redraw below then
                    // returns without touching the views.
                    orderHistoryDetail = result.data!!.response
                }
            }
            else -> {}
        }
        runOnUiThread {
            Utils.dismissProgress()
            showOrderHistoryDetail()
        }
    }

    /**
     * One step of the poll that follows a cancel request. API and HTTP failures end in the
     * cancel-failure dialog, timeouts re-fetch with the counter raised, and successful responses
     * go to checkCancelResult.
     */
    private fun getAirportTransferOrderHistoryDetailOrderCancelCallback(result: ConnectionHelper2.Companion.Result<GetAirportTransferOrderHistoryDetailResult>, count: Int) {
        LogUtils().d("$count 回目の確認")

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功:")

                    checkCancelResult(result, count)
                } else {
                    LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")

                    runOnUiThread {
                        Utils.dismissProgress()
                        showCancelErrorDialog()
                    }
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")

                runOnUiThread {
                    Utils.dismissProgress()
                    showCancelErrorDialog()
                }
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")

                // Polling starts at count 1 from cancelOrderCallback, so counts 1 to 15 each
                // trigger another request and count 16 shows the error. That allows at most 16
                // detail requests per cancel, sent back to back with no delay added here.
                if (count <= 15) {
                    getAirportTransferOrderHistoryDetail(startArgs?.orderId!!, GetOrderHistoryDetailStatus.ORDER_CANCEL, count + 1)
                } else {
                    runOnUiThread {
                        Utils.dismissProgress()
                        showCancelErrorDialog()
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Reads cancelResult from the polled detail. Null or FAILURE shows the failure dialog,
     * PROCESSING polls again under the same limit of 16, and SUCCESS stores the detail and reports
     * success.
     */
    private fun checkCancelResult(result: ConnectionHelper2.Companion.Result<GetAirportTransferOrderHistoryDetailResult>, count: Int) {
        LogUtils().d("$count 回目の確認")

        val cancelResult = result.data?.response?.cancelResult

        if (cancelResult == null) {
            runOnUiThread {
                Utils.dismissProgress()
                showCancelErrorDialog()
            }
        } else if (cancelResult == Constans.ORDER_CANCEL_RESULT.PROCESSING.value) {
            // Same limit as the timeout path, and both paths share one counter: a PROCESSING
            // answer at count 3 followed by timeouts still stops after count 16.
            if (count <= 15) {
                getAirportTransferOrderHistoryDetail(startArgs?.orderId!!, GetOrderHistoryDetailStatus.ORDER_CANCEL, count + 1)
            } else {
                runOnUiThread {
                    Utils.dismissProgress()
                    showCancelErrorDialog()
                }
            }
        } else if (cancelResult == Constans.ORDER_CANCEL_RESULT.SUCCESS.value) {
            // Stored now, but the screen is redrawn only when the success dialog's close button
            // triggers an UPDATE fetch.
            orderHistoryDetail = result.data!!.response!!

            runOnUiThread {
                Utils.dismissProgress()
                Utils.showDialog(
                        this,
                        getString(R.string.dialog_title_cancel_success),
                        getString(R.string.dialog_message_cancel_success),
                        getString(R.string.btn_close),
                        { _, _ ->
                            getAirportTransferOrderHistoryDetail(startArgs?.orderId!!, GetOrderHistoryDetailStatus.UPDATE, null)
                        }
                )
            }
        } else if (cancelResult == Constans.ORDER_CANCEL_RESULT.FAILURE.value) {
            runOnUiThread {
                Utils.dismissProgress()
                showCancelErrorDialog()
            }
        }
    }

    /**
     * Cannot be dismissed by tapping outside. The cancel button sends a fresh cancel request
     * through cancelOrder, which restarts polling at count 1, rather than continuing the previous
     * poll.
     */
    private fun showCancelErrorDialog() {
        LogUtils().d()

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.dialog_title_cancel_failure))
        builder.setMessage(getString(R.string.dialog_message_cancel_failure))
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.btn_order_cancel) { _, _ ->
            cancelOrder()
        }
        builder.setNegativeButton(R.string.btn_tell) { _, _ ->
            val callcenterPhoneNumber = orderHistoryDetail!!.viewInformation.callcenterPhoneNumber
            // ACTION_CALL dials directly and needs the CALL_PHONE permission; without it, the
            // dialer is opened instead. This is the same for every tel: intent here.
            callOrDial(callcenterPhoneNumber)
        }
        builder.setNeutralButton(R.string.btn_close) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * The lint suppression covers the text built by concatenating values with unit strings, such
     * as car and passenger counts.
     */
    @SuppressLint("SetTextI18n")
    private fun showOrderHistoryDetail() {
        LogUtils().d()

        // Works on a local copy, so the body uses a non-null value even if the field changes while
        // it runs.
        val orderHistoryDetail = this.orderHistoryDetail ?: return // 万が一要素が設定される前に変数がnullになった場合、要素が設定されないようにする

        // タクシー会社の情報を取得
        val taxiCompany = ActivityList.getMaster(this).response!!.taxiCompanies!!.find { it.taxiCompanyCode == orderHistoryDetail.order.taxiCompanyCode }

        // 上部告知文言
        val topMessageForSmpOrder = orderHistoryDetail.viewInformation.topMessageForSmpOrder
        if (topMessageForSmpOrder != null) { // 上部告知文言がnullじゃない場合のみ
            // The server text holds literal backslash-n pairs; for example "A\nB" as sent becomes
            // two lines after the replace.
            findViewById<TextView>(R.id.topMessageText).text = topMessageForSmpOrder.replace("\\n", "\n")
        }

        // 配車状況
        val orderStatus = findViewById<TextView>(R.id.orderStatus)
        // The mapped status supplies the label, the colour resource and the app-side code that the
        // questionnaire check reuses below.
        val appDisplayOrderStatusInfo = Utils.replaceToDisplayOrderStatusForApp(orderHistoryDetail.order.displayOrderStatus)
        orderStatus.text = appDisplayOrderStatusInfo.status
        orderStatus.setTextColor(getColor(appDisplayOrderStatusInfo.color))

        // 予約した会社
        findViewById<TextView>(R.id.orderCompany).text = orderHistoryDetail.order.taxiCompanyName

        // 予約が入った日付
        findViewById<TextView>(R.id.orderDate).text = Utils.isoToDateTimeWeekString(orderHistoryDetail.order.orderAt)

        // 乗車日時
        findViewById<TextView>(R.id.reserveDate).text = Utils.isoToDateTimeWeekString(orderHistoryDetail.order.reserveDatetime)

        // クレジット決済番号（クレジット決済ではない場合は、行自体を非表示にする）
        val creditPaymentNoRow = findViewById<LinearLayout>(R.id.creditPaymentNoRow)
        // Enum valueOf throws IllegalArgumentException when desiredPaymentMethod is not exactly
        // the name of a PaymentMethods constant.
        if (PaymentMethods.valueOf(orderHistoryDetail.order.desiredPaymentMethod) == PaymentMethods.OnlineCreditCardSettlement) {
            val creditPaymentNo = findViewById<TextView>(R.id.creditPaymentNo)
            creditPaymentNoRow.visibility = View.VISIBLE
            // A null number leaves the row visible with whatever text it already had.
            if (orderHistoryDetail.order.creditPaymentNo != null) {
                creditPaymentNo.text = orderHistoryDetail.order.creditPaymentNo
            }
        } else {
            creditPaymentNoRow.visibility = View.GONE
        }

        // キャンセルボタン
        val orderCancelButton = findViewById<LinearLayout>(R.id.orderCancelButton)
        // The cancel button is shown for four statuses. Its listener is replaced on each redraw
        // and checks the status again when tapped.
        when (orderHistoryDetail.order.displayOrderStatus) {
            Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.RESERVE_AIRPORT_TRANSFER.code,
            Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_ACCEPTING.code,
            Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_ACCEPTED.code,
            Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_RECEPTION_HOLD.code -> {
                // 予約中・手動受付中・手動受付済・手動受付保留の場合、キャンセルボタンを表示
                orderCancelButton.visibility = View.VISIBLE
                setOrderCancelButtonOnClickListener(orderCancelButton)
            }
            else -> {
                orderCancelButton.visibility = View.GONE
            }
        }

        // 車両情報リスト
        val carInfoSection = findViewById<LinearLayout>(R.id.carInfoSection)
        if (orderHistoryDetail.viewInformation.showCarDetails) {
            carInfoSection.visibility = View.VISIBLE
            val carInfoListView = findViewById<RecyclerView>(R.id.carInfoListView)
            carInfoListView.layoutManager = LinearLayoutManager(this)
            // The current-location button is enabled unless the company has the
            // AIRPORT_NOT_DISPLAY_CARTYPE service enabled. Because of "!= true", a missing
            // company, missing services, missing service entry or enabled=false all give true.
            val currentTaxiLocationDisplayEnabled = taxiCompany?.services?.find { it.serviceId == Constans.SERVICE_ID.AIRPORT_NOT_DISPLAY_CARTYPE.value }?.enabled != true
            val carInfoViewAdapter = HistoryCarInfoViewAdapter(this, currentTaxiLocationDisplayEnabled)
            // The car list is forced non-null whenever showCarDetails is set.
            carInfoViewAdapter.setList(orderHistoryDetail.order.taxiCompanyCode, orderHistoryDetail.order.orderType, orderHistoryDetail.order.cars!!)
            carInfoListView.adapter = carInfoViewAdapter
        } else {
            carInfoSection.visibility = View.GONE
        }

        // 車種画像
        if (orderHistoryDetail.order.carType.imageUrl != null) { // 画像URLがnullの場合は、画像を表示しない
            val carImage = findViewById<ImageView>(R.id.carImage)
            // The car-type image is read from the app's files directory, not downloaded here. If
            // no company matched, the string template writes "null" as the folder name.
            val imageDirPath = "${ContextWrapper(this).filesDir}/Resources/AirportTransferCarTypes/${taxiCompany?.taxiCompanyCode}" // タクシー会社別の画像フォルダパスを計算
            val imagePathName = "${Utils.getFileNameOfUrl(orderHistoryDetail.order.carType.imageUrl!!)}"
            // setImageURI decodes the file at that path; this method does not check that the file
            // exists.
            carImage.setImageURI(Uri.parse("$imageDirPath/$imagePathName"))
        }

        // 車種名称
        findViewById<TextView>(R.id.carTypeText).text = orderHistoryDetail.order.carType.displayName

        // 乗車定員
        findViewById<TextView>(R.id.capacityText).text = String.format(getString(R.string.text_max_people), orderHistoryDetail.order.carType.passengerUpperLimit)

        // 車数
        findViewById<TextView>(R.id.carCount).text = "${orderHistoryDetail.order.numberCar}${getString(R.string.lbl_unitText)}"

        // 人数（人数がnullの場合は設定しない）
        if (orderHistoryDetail.order.passenger.numberPassenger != null) {
            findViewById<TextView>(R.id.peopleCount).text = "${orderHistoryDetail.order.passenger.numberPassenger}${getString(R.string.lbl_passengers_count)}"
        }

        // 手荷物（手荷物がnullの場合は設定しない）
        if (orderHistoryDetail.order.passenger.numberLaggage != null) {
            findViewById<TextView>(R.id.luggageCount).text = "${orderHistoryDetail.order.passenger.numberLaggage}${getString(R.string.lbl_luggageText)}"
        }


        // 料金支払方法
        val paymentMethod = findViewById<TextView>(R.id.paymentMethod)
        // The company code is compared as text against the TAIWAN code converted to a string. That
        // company gets a fixed payment label, and valueOf is not called for it.
        if(orderHistoryDetail.order.taxiCompanyCode == Constans.TAXI_COMPANY_CODE.TAIWAN.code.toString()){
            paymentMethod.text = getString(R.string.payment_method_taiwantaxi_settlement)

        } else {
            when (PaymentMethods.valueOf(orderHistoryDetail.order.desiredPaymentMethod)) {
                PaymentMethods.InCarSettlement -> paymentMethod.text = getString(R.string.payment_method_in_car_settlement)
                PaymentMethods.OnlineCreditCardSettlement -> {
                    // A null or blank card ending gives no suffix; otherwise the four-digit format
                    // string is appended to the base label.
                    val creditCardEndNumber = if (orderHistoryDetail.order.creditCardEndNumber.isNullOrBlank()) 
                        "" 
                    else 
                        getString(R.string.payment_method_online_creditcard_settlement_4digits, orderHistoryDetail.order.creditCardEndNumber)
                    paymentMethod.text = getString(R.string.payment_method_online_creditcard_settlement) + creditCardEndNumber
                }
                // Payment methods not listed here leave the label unchanged.
                PaymentMethods.OnlineTacpoSettlement -> paymentMethod.text = getString(R.string.payment_method_online_tacpo_settlement)
                else -> {}
            }
        }

        // フライト情報（必要な場合のみ表示する）
        val flightInfoSection = findViewById<LinearLayout>(R.id.flightInfoSection)

        if (orderHistoryDetail.viewInformation.needsFlightNumber) {
            flightInfoSection.visibility = View.VISIBLE

            // フライト日時
            val airportTransferOrder = orderHistoryDetail.order.airportTransferOrder
            // The flight fields are cleared explicitly so a redraw does not keep values from a
            // previous snapshot.
            if (airportTransferOrder.flightDatetime != null) {
                findViewById<TextView>(R.id.flightDate).text = Utils.isoToDateString(airportTransferOrder.flightDatetime!!)
                findViewById<TextView>(R.id.flightTime).text = Utils.isoToTimeString(airportTransferOrder.flightDatetime!!)
            } else {
                findViewById<TextView>(R.id.flightDate).text = ""
                findViewById<TextView>(R.id.flightTime).text = ""
            }

            if (airportTransferOrder.flightCode != null) {
                // フライトナンバー
                findViewById<TextView>(R.id.flightNumber).text = airportTransferOrder.flightCode
            }else{
                findViewById<TextView>(R.id.flightNumber).text = ""
            }
        }else{
            flightInfoSection.visibility = View.GONE
        }

        // 乗車地
        findViewById<TextView>(R.id.pickupPoint).text = orderHistoryDetail.order.departure.displayAddress

        // 注意事項
        if (orderHistoryDetail.order.departure.memo != null) { // 注意事項がnullの場合、注意事項を設定しない
            findViewById<TextView>(R.id.attentionData).text = orderHistoryDetail.order.departure.memo
        }

        // 降車地
        findViewById<TextView>(R.id.destinationPoint).text = orderHistoryDetail.order.destination.displayAddress

        // オプションリスト
        val optionListSection = findViewById<LinearLayout>(R.id.optionListSection)
        // Selection options are the other fees whose type is SELECTION_OPTION; only their names
        // are listed here, and the priced ones are listed again below.
        if (orderHistoryDetail.order.otherFees != null) {
            val optionalFees = orderHistoryDetail.order.otherFees!!.filter { it.otherFeeType == Constans.AIRPORT_TRANSFER_OTHER_FEE_TYPE.SELECTION_OPTION.value }
            val listOptional: ArrayList<OptionalFeeName> = ArrayList()
            if (optionalFees.isNotEmpty()) {
                optionListSection.visibility = View.VISIBLE
                optionalFees.forEach {
                    val optional = OptionalFeeName()
                    optional.title = it.displayFeeName
                    listOptional.add(optional)
                }
                val optionListView = findViewById<RecyclerView>(R.id.listViewOption)
                optionListView.layoutManager = LinearLayoutManager(this)
                val optionListViewAdapter = OptionFeeNameViewAdapter(this, listOptional)
                optionListView.adapter = optionListViewAdapter
                setOptionDivider(optionListView)
            } else {
                optionListSection.visibility = View.GONE
            }
        } else {
            optionListSection.visibility = View.GONE
        }

        // 料金
        val totalFare = findViewById<TextView>(R.id.totalFare)
        val flatRate = findViewById<TextView>(R.id.flatRate)
        val carTypeFare = findViewById<TextView>(R.id.carTypeFare)
        val reservationFee = findViewById<TextView>(R.id.reservationFee)
        val reservationFeeRow = findViewById<LinearLayout>(R.id.reservationFeeRow)
        val pickupFee = findViewById<TextView>(R.id.pickupFee)
        val pickupFeeRow = findViewById<LinearLayout>(R.id.pickupFeeRow)
        val toll = findViewById<TextView>(R.id.tollRoadPrice)

        // Null estimate means a meter fare; zero hides the total-fare block; any other value is
        // added to the car-type fare, the reservation fee, the pickup fee and every other fee,
        // with nulls counted as 0. Example: estimate 10000, car 2000, reservation null, pickup 500
        // and other fees 300 and null give a total of 12800.
        val estimateFare = orderHistoryDetail.order.estimateFare
        if (estimateFare != null) {
            if (estimateFare == 0) {
                findViewById<LinearLayout>(R.id.AirportTransferFeeListSectionTotalFare).visibility = View.GONE
            } else {
                val reserveFeeFare = orderHistoryDetail.order.reservationFee ?: 0
                val pickUpFeeFare = orderHistoryDetail.order.pickupFee ?: 0
                // Here otherFees is forced non-null, unlike the null-checked uses around it.
                val otherFeeFare = orderHistoryDetail.order.otherFees!!.sumOf { it.fee ?: 0 }
                val carFare = orderHistoryDetail.order.carType.fare
                totalFare.text = String.format(getString(R.string.format_yen), estimateFare + carFare + reserveFeeFare + pickUpFeeFare + otherFeeFare)
                flatRate.text = String.format(getString(R.string.format_yen), estimateFare)
                carTypeFare.text = String.format(getString(R.string.format_yen), orderHistoryDetail.order.carType.fare)
                // The reservation row is shown whenever the fee is non-null, including 0, while
                // the pickup row below is hidden for both null and 0.
                if (orderHistoryDetail.order.reservationFee != null) {
                    reservationFee.text = String.format(getString(R.string.format_yen), orderHistoryDetail.order.reservationFee)
                    reservationFeeRow.visibility = View.VISIBLE
                } else {
                    reservationFeeRow.visibility = View.GONE
                }
                if ((orderHistoryDetail.order.pickupFee ?: 0) != 0) {
                    pickupFee.text = String.format(getString(R.string.format_yen), orderHistoryDetail.order.pickupFee)
                    pickupFeeRow.visibility = View.VISIBLE
                } else {
                    pickupFeeRow.visibility = View.GONE
                }
            }
        } else {
            totalFare.text = getString(R.string.meter_fare)
            flatRate.text = getString(R.string.meter_fare)

            carTypeFare.text = String.format(getString(R.string.format_yen), orderHistoryDetail.order.carType.fare)
            if (orderHistoryDetail.order.reservationFee != null) {
                reservationFee.text = String.format(getString(R.string.format_yen), orderHistoryDetail.order.reservationFee)
                reservationFeeRow.visibility = View.VISIBLE
            } else {
                reservationFeeRow.visibility = View.GONE
            }

            if ((orderHistoryDetail.order.pickupFee ?: 0) != 0) {
                pickupFee.text = String.format(getString(R.string.format_yen), orderHistoryDetail.order.pickupFee)
                pickupFeeRow.visibility = View.VISIBLE
            } else {
                pickupFeeRow.visibility = View.GONE
            }
        }

        val listViewFeeOptionLayout = findViewById<LinearLayout>(R.id.listViewFeeOptionLayout)
        val listViewNoFeeOptionLayout = findViewById<LinearLayout>(R.id.listViewNoFeeOptionLayout)
        // Other fees are split into priced and unpriced lists, each sorted by optionFessIndex from
        // highest to lowest; for example, indexes 1, 3 and 2 are shown as 3, 2 and 1.
        if (orderHistoryDetail.order.otherFees != null && orderHistoryDetail.order.otherFees!!.isNotEmpty()) {
            val otherFees = orderHistoryDetail.order.otherFees!!

            val feeOptions = otherFees.filter { it.fee != null }.sortedByDescending { it.optionFessIndex }
            if (feeOptions.isNotEmpty()) {
                listViewFeeOptionLayout.visibility = View.VISIBLE
                val feeOptionalFees = ArrayList<OptionalFee>()
                feeOptions.forEach {
                    val optional = OptionalFee()
                    optional.title = it.displayFeeName
                    optional.fee = it.fee
                    feeOptionalFees.add(optional)
                }
                val listViewFeeOption = findViewById<RecyclerView>(R.id.listViewFeeOption)
                listViewFeeOption.layoutManager = LinearLayoutManager(this)
                val feeOptionListViewAdapter = OptionFeeViewAdapter(this, feeOptionalFees)
                listViewFeeOption.adapter = feeOptionListViewAdapter
                setOptionDivider(listViewFeeOption)
            } else {
                listViewFeeOptionLayout.visibility = View.GONE
            }

            // Unpriced entries go into OptionalFee objects with only a title set, shown through
            // the same fee adapter.
            val noFeeOptions = otherFees.filter { it.fee == null }.sortedByDescending { it.optionFessIndex }
            if (noFeeOptions.isNotEmpty()) {
                listViewNoFeeOptionLayout.visibility = View.VISIBLE
                val noFeeOptionalFees = ArrayList<OptionalFee>()
                noFeeOptions.forEach {
                    val optional = OptionalFee()
                    optional.title = it.displayFeeName
                    noFeeOptionalFees.add(optional)
                }
                val listViewNoFeeOption = findViewById<RecyclerView>(R.id.listViewNoFeeOption)
                listViewNoFeeOption.layoutManager = LinearLayoutManager(this)
                val noFeeOptionListViewAdapter = OptionFeeViewAdapter(this, noFeeOptionalFees)
                listViewNoFeeOption.adapter = noFeeOptionListViewAdapter
                setOptionDivider(listViewNoFeeOption)
            } else {
                listViewNoFeeOptionLayout.visibility = View.GONE
            }
        } else {
            listViewFeeOptionLayout.visibility = View.GONE
            listViewNoFeeOptionLayout.visibility = View.GONE
        }

        // Only this company replaces the toll text; for the others it keeps what the layout
        // defines.
        if (orderHistoryDetail.order.taxiCompanyCode == Constans.TAXI_COMPANY_CODE.TAIWAN.code.toString()) {
            toll.text = getString(R.string.separately_taiwan)
        }

        // 往復予約セクション
        val roundTripOrderSection = findViewById<LinearLayout>(R.id.roundTripOrderSection)
        // This screen always hides the round-trip section.
        roundTripOrderSection.visibility = View.GONE

        // 下部告知文言
        val bottomMessageForSmpOrder = orderHistoryDetail.viewInformation.bottomMessageForSmpOrder
        if (bottomMessageForSmpOrder != null) { // 下部告知文言がnullじゃない場合のみ
            findViewById<TextView>(R.id.bottomMessageText).text = bottomMessageForSmpOrder.replace("\\n", "\n")
        }

        // アンケートボタン
        val questionnaireButton = findViewById<TextView>(R.id.questionnaireButton)

        // The questionnaire button appears only for the ACTUAL_CAR app status. Its link is a
        // string resource formatted with the order ID, and a blank result hides the button, for
        // example when a translation leaves that string empty.
        if (appDisplayOrderStatusInfo.code == Constans.APP_DISPLAY_ORDER_STATUS.ACTUAL_CAR.code) {
            // 実車の場合のみ、アンケートボタンを表示
            val linkUrl = getString(R.string.questionnaire_url_airporttransfer, orderHistoryDetail.order.orderId)
            if (linkUrl.isBlank()) {
                questionnaireButton.visibility = View.GONE
            } else {
                questionnaireButton.visibility = View.VISIBLE
                setQuestionnaireButtonOnClickListener(questionnaireButton, linkUrl)
            }
        } else {
            questionnaireButton.visibility = View.GONE
        }
    }

    /**
     * Existing decorations are removed and a new one is added on each call.
     */
    private fun setOptionDivider(recyclerView: RecyclerView) {
        LogUtils().d()

        val dividerDrawable = getDrawable(R.drawable.list_divider)
        val dividerMargin = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        val insetDrawable = InsetDrawable(dividerDrawable, dividerMargin, 0, dividerMargin, 0)
        val decoration = object : DividerItemDecoration(this, LinearLayoutManager(this).orientation) {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // 最後の行には区切り線の余白を付けない
                if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
                    outRect.setEmpty()
                } else {
                    super.getItemOffsets(outRect, view, parent, state)
                }
            }
        }
        decoration.setDrawable(insetDrawable)
        // Every redraw calls this again on the same list, so the decorations are cleared to keep
        // dividers from stacking.
        while (recyclerView.itemDecorationCount > 0) {
            recyclerView.removeItemDecorationAt(0)
        }
        recyclerView.addItemDecoration(decoration)
    }

    // 車両の現在地ボタンがタップされたときのイベント
    override fun checkCurrentTaxiLocation(position: Int) {
        LogUtils().d()

        val orderHistoryDetail = this.orderHistoryDetail!!

        val cars = orderHistoryDetail.order.cars!![position]
        val car = GetCarInfoReqRequest.Car()
        car.car.companyCode = cars.car.companyCode
        car.car.radioNo = cars.car.radioNo!!
        val carInfos: List<GetCarInfoReqRequest.Car> = listOf(car)

        startCarLocationActivity(carInfos, cars.car.displayRadioNo!!)
    }

    // 車両の電話番号アイコンがタップされたときのイベント
    override fun callCarTel(position: Int) {
        LogUtils().d()

        val orderHistoryDetail = this.orderHistoryDetail!!
        val carTel = orderHistoryDetail.order.cars!![position]!!.carTel!!
        val builder = AlertDialog.Builder(this)
        builder.setTitle(this.getString(R.string.common_dialog_title_cartel))
        builder.setMessage(this.getString(R.string.common_dialog_message_cartel, carTel))
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.btn_tell) { _, _ ->
            callOrDial(carTel)
        }
        builder.setNegativeButton(R.string.btn_close) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Passes the car list, the order ID, the pickup point and the display radio number to the car
     * location screen under a literal extra key.
     */
    private fun startCarLocationActivity(cars: List<GetCarInfoReqRequest.Car>, displayRadioNo: String) {
        LogUtils().d()

        val intent = Intent(this, CarLocationActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val startArgs = CarLocationActivity.StartArgs()
        startArgs.cars = cars
        startArgs.orderId = orderHistoryDetail!!.order.orderId
        startArgs.pickupLocation = orderHistoryDetail!!.order.departure.locationPoint
        startArgs.orderType = Constans.HISTORY_ORDER_TYPE.AIRPORT_TRANSFER // 空港送迎予約
        startArgs.displayRadioNo = displayRadioNo

        intent.putExtra("CarLocationActivity.StartArgs", startArgs)

        carLocationActivityLauncher.launch(intent)
    }

    /**
     * As with the location screen, any return from the car location screen triggers an UPDATE
     * re-fetch.
     */
    private val carLocationActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        getAirportTransferOrderHistoryDetail(startArgs?.orderId!!, GetOrderHistoryDetailStatus.UPDATE, null)
    }

    /**
     * Decides whether the user may cancel in the app or must phone. Manual-acceptance statuses use
     * the day-based limit; a reserved order uses the minute margin for departure flights and the
     * day limit otherwise. Any other status does nothing on tap.
     */
    private fun setOrderCancelButtonOnClickListener(orderCancelButton: LinearLayout) {
        orderCancelButton.setOnSingleClickListener {
            when (orderHistoryDetail!!.order.displayOrderStatus) {
                Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_ACCEPTING.code,
                Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_ACCEPTED.code,
                Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_RECEPTION_HOLD.code -> {
                    // 手動受付中・手動受付済・手動受付保留の場合
                    if (checkCancelUseCancelDelayDays()) {
                        showCancelDialog()
                    } else {
                        showCancelUseTellDialog()
                    }
                }
                Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.RESERVE_AIRPORT_TRANSFER.code -> {
                    // 予約中の場合
                    // 出発便はキャンセルマージン時間、それ以外はキャンセル期限日数で判定
                    if (orderHistoryDetail!!.order.airportTransferOrder.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                        if (checkCancelUseCancelMarginTime()) {
                            showCancelDialog()
                        } else {
                            showCancelUseTellDialog()
                        }
                    } else {
                        if (checkCancelUseCancelDelayDays()) {
                            showCancelDialog()
                        } else {
                            showCancelUseTellDialog()
                        }
                    }
                }
            }
        }
    }

    // 現在時刻が、乗車日の cancelDelayDays 日前の 17:00 より前であれば true
    private fun checkCancelUseCancelDelayDays(): Boolean {
        LogUtils().d()

        // Utils.isoToOrderTime splits the ISO reserve time into year, month, day, hour and minutes
        // fields used below.
        val reserve = Utils.isoToOrderTime(orderHistoryDetail!!.order.reserveDatetime) // 乗車日時
        val cancelDelayDays = orderHistoryDetail!!.viewInformation.cancelDelayDays

        // キャンセル期限の範囲内かをチェック
        val cancelLimit = Calendar.getInstance(Locale.JAPAN)
        cancelLimit.set(Calendar.YEAR, reserve.year)
        // Calendar months are zero-based, so the 1-based month is shifted down by one.
        cancelLimit.set(Calendar.MONTH, reserve.month - 1)
        // A lenient Calendar rolls underflow back: with cancelDelayDays 2, a reserve day of 10
        // gives day 8, and a reserve day of 1 gives -1, the second-to-last day of the previous
        // month.
        cancelLimit.set(Calendar.DAY_OF_MONTH, reserve.day - cancelDelayDays)
        cancelLimit.set(Calendar.HOUR_OF_DAY, 17)
        cancelLimit.set(Calendar.MINUTE, 0)
        // Locale.JAPAN sets only the locale; both calendars use the default time zone. "Now" comes
        // from Utils.getJapanNow rather than the device clock.
        val now = Calendar.getInstance(Locale.JAPAN)
        now.time = Utils.getJapanNow()

        // compareTo is negative only when now is strictly before the limit, so exactly 17:00
        // already counts as too late.
        return 0 > now.compareTo(cancelLimit)
    }

    // 現在時刻が、乗車日時の cancelMarginTime 分前より前であれば true
    private fun checkCancelUseCancelMarginTime(): Boolean {
        LogUtils().d()

        // Same field extraction as the day-based check, but the limit keeps the reserve hour and
        // moves only the minutes.
        val reserve = Utils.isoToOrderTime(orderHistoryDetail!!.order.reserveDatetime) // 乗車日時
        val cancelMarginTime = orderHistoryDetail!!.viewInformation.cancelMarginTime

        // キャンセル期限の範囲内かをチェック
        val cancelLimit = Calendar.getInstance(Locale.JAPAN)
        cancelLimit.set(Calendar.YEAR, reserve.year)
        cancelLimit.set(Calendar.MONTH, reserve.month - 1)
        cancelLimit.set(Calendar.DAY_OF_MONTH, reserve.day)
        cancelLimit.set(Calendar.HOUR_OF_DAY, reserve.hour)
        // The minute field may go negative and rolls back: a reserve time of 10:20 with a margin
        // of 30 gives 9:50.
        cancelLimit.set(Calendar.MINUTE, reserve.minutes - cancelMarginTime)
        val now = Calendar.getInstance(Locale.JAPAN)
        now.time = Utils.getJapanNow()

        return 0 > now.compareTo(cancelLimit)
    }

    /**
     * Offered once the cancel limit has passed: the user can only call the call centre or close,
     * and no cancel request is possible from here.
     */
    private fun showCancelUseTellDialog() {
        LogUtils().d()

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.dialog_title_cancel))
        builder.setMessage(getString(R.string.dialog_message_cancel_tell))
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.btn_tell) { _, _ ->
            val callcenterPhoneNumber = orderHistoryDetail!!.viewInformation.callcenterPhoneNumber
            callOrDial(callcenterPhoneNumber)
        }
        builder.setNegativeButton(R.string.btn_close) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Offered within the limit: cancel sends the request, call phones the call centre, close
     * dismisses; tapping outside does nothing.
     */
    private fun showCancelDialog() {
        LogUtils().d()

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.dialog_title_cancel))
        builder.setMessage(getString(R.string.dialog_message_cancel))
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.btn_order_cancel) { _, _ ->
            cancelOrder()
        }
        builder.setNegativeButton(R.string.btn_tell) { _, _ ->
            val callcenterPhoneNumber = orderHistoryDetail!!.viewInformation.callcenterPhoneNumber
            callOrDial(callcenterPhoneNumber)
        }
        builder.setNeutralButton(R.string.btn_close) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * The progress overlay opened here stays up through the whole ORDER_CANCEL poll and is
     * dismissed by whichever callback ends it.
     */
    private fun cancelOrder() {
        LogUtils().d()

        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val request = CancelOrderRequest()
        request.cancelOrder.appKey = "${preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "")}"
        request.cancelOrder.orderId = orderHistoryDetail!!.order.orderId

        Utils.showProgress(this, layoutInflater)

        CancelOrderManager(this, preferences, request) { result ->
            cancelOrderCallback(result)
        }.startProcess()
    }

    /**
     * On an API success, starts polling the detail at count 1 with the overlay still showing. API
     * and HTTP failures show a code-based error, and a timeout offers a retry that sends the whole
     * cancel request again.
     */
    private fun cancelOrderCallback(result: ConnectionHelper2.Companion.Result<CancelOrderResult>) {
        LogUtils().d()

        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                // success is forced non-null, so a SUCCESS status with no body throws here.
                if (result.data?.success!!) {
                    getAirportTransferOrderHistoryDetail(startArgs?.orderId!!, GetOrderHistoryDetailStatus.ORDER_CANCEL, 1)
                } else {
                    LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")

                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, null, errorCode),
                                Utils.getErrorMessage(this, null, errorCode),
                                getString(R.string.btn_close)
                        )
                    }
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")

                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_close)
                    )
                }
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト: リトライ")

                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                            this,
                            this.getString(R.string.common_dialog_title_connecterror),
                            this.getString(R.string.common_dialog_message_timeout),
                            this.getString(R.string.btn_close),
                            null,
                            this.getString(R.string.btn_retry)
                    ) { _, _ ->
                        cancelOrder()
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * If no app can open the link, ActivityNotFoundException is caught and the tap has no visible
     * effect.
     */
    private fun setQuestionnaireButtonOnClickListener(questionnaireButton: TextView, linkUrl: String) {
        questionnaireButton.setOnSingleClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)))
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    /**
     * Fetches in FIRST_TIME mode on every resume, not only the first, so an error dialog there
     * leaves the screen even when an older detail is already shown.
     */
    override fun onResume() {
        LogUtils().d()

        super.onResume()

        // Covers a launch without arguments, where restoreInstanceState called finish but the
        // lifecycle still reached onResume.
        if (startArgs == null) {
            finish()
            return
        }

        getAirportTransferOrderHistoryDetail(startArgs?.orderId!!, GetOrderHistoryDetailStatus.FIRST_TIME, null)
    }

    /**
     * Only the start arguments are saved; the order detail is fetched again after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()

        super.onSaveInstanceState(outState)

        val backUp = BackUpData()
        backUp.args = startArgs
        outState.putSerializable(BackUpData.KEY, backUp)
    }

    /**
     * Always returns RESULT_CANCELED with no data and finishes directly instead of calling the
     * superclass.
     */
    override fun onBackPressed() {
        LogUtils().d()

        setResult(
                Activity.RESULT_CANCELED
        )
        finish()
    }
}
