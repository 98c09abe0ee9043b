/*
 * Fetches one order's history detail from the server by its order ID and fills a detail screen
 * with it: status, dates, passenger, payment, car type, fees and a route section that depends on
 * the order type. The order ID comes from StartArgs in the intent, or from BackUpData after the
 * activity is recreated. Each onResume starts a FIRST_TIME fetch, and later refreshes use UPDATE.
 * The cancel button posts a cancel request and then polls the detail with ORDER_CANCEL status
 * until cancelResult leaves the processing state, for at most 16 polls. The latest response lives
 * in orderHistoryDetail, and nowProcessingGetDetail allows only one detail request in flight at a
 * time.
 */
package jp.co.zalvetia.smart.Main.view.activity.history

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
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
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireOrderingHistoryDetailManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.OptionFeeViewAdapter
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.historycarinfo.HireHistoryCarInfoViewAdapter
import jp.co.zalvetia.smart.Main.controller.listcontroller.historytransitlocation.TransitLocationViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import jp.co.zalvetia.smart.Main.view.activity.airporttransfer.InputReservationInfoATActivity

/**
 * Implements the transit row click listener so that stop rows in the TransitLocationViewAdapter
 * lists, which get this activity as their listener, come back through selectTransitLocation and
 * open the same location confirmation screen as the pickup and destination rows.
 */
class HireOrderingHistoryDetailActivity() : BaseActivity(), TransitLocationViewAdapter.TransitLocationAddressRowClickListener {
    /**
     * Launch arguments, read from the intent extra stored under KEY. orderId must be set: every
     * fetch dereferences it with !!, so a missing ID throws on the first onResume.
     */
    class StartArgs() : Serializable {
        var orderId: String? = null

        companion object {
            const val KEY = "HireOrderingHistoryDetailActivity.StartArgs"
        }
    }
    /**
     * Wraps startArgs for the saved-state bundle. restoreInstanceState checks this key before the
     * intent, so a recreated activity keeps the order ID it was showing.
     */
    class BackUpData() : Serializable {
        var args: StartArgs? = null
        companion object {
            const val KEY = "HireOrderingHistoryDetailActivity.BackUp"
        }
    }
    /**
     * Result payload type keyed by KEY, carrying the display refresh flag.
     */
    class ResultArgs() : Serializable {
        var isHistoryUpdate = false // 表示更新フラグ
        companion object {
            const val KEY = "HireOrderingHistoryDetailActivity.ResultArgs"
        }
    }

    /**
     * Stays null only when neither saved state nor intent held arguments; restoreInstanceState
     * then calls finish, and onResume calls finish again instead of fetching.
     */
    private var startArgs: StartArgs? = null
    /**
     * Last successfully fetched detail. It is null until the first API success, so onNewIntent
     * skips its refresh and showOrderHistoryDetail returns early. Failed UPDATE fetches leave the
     * previous value in place.
     */
    private var orderHistoryDetail: GetHireOrderingHistoryDetailResult.GetHireOrderingHistoryDetailResponse? = null
    /**
     * Set to true when a fetch starts and cleared at the top of the manager callback, before the
     * status handler runs. Clearing it first lets a cancel-poll retry issued from inside the
     * callback start a new request instead of being dropped.
     */
    var nowProcessingGetDetail: Boolean = false // API処理中フラグ 呼出中・完了待ち＝true

    /**
     * Only restores arguments and wires the static header here. The first fetch happens in
     * onResume, so every return to this screen also fetches the detail again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onResume, which reads startArgs to decide whether to fetch or finish.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.activity_hire_ordering_history_detail)
        setTabHeader(getString(R.string.history_detail), Constans.HEADER_TYPE.NOTHING_COLOR)
        CommonFunction.menuHide(this)

        // Goes through onBackPressed so that leaving by the header button also sets
        // RESULT_CANCELED.
        backButton.setOnSingleClickListener {
            onBackPressed()
        }
    }

    /**
     * Extras on the new intent are not read. The refresh reuses the order ID already held in
     * startArgs, and it runs only after a first successful display.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // 表示済の場合のみ通知を受け取る
        if (orderHistoryDetail != null) {
            getHireOrderingHistoryDetail(startArgs!!.orderId!!, GetOrderHistoryDetailStatus.UPDATE, null)
        }
    }

    /**
     * Picks the order ID source in a fixed order: saved BackUpData first, then the StartArgs
     * intent extra, and otherwise finishes. For example, after recreation both the bundle and the
     * original intent hold arguments, and the saved copy wins.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        if (savedInstanceState != null && savedInstanceState.keySet().contains(HireOrderingHistoryDetailActivity.BackUpData.KEY)) {
            startArgs = (savedInstanceState.getSerializable(HireOrderingHistoryDetailActivity.BackUpData.KEY) as BackUpData).args
        } else if (intent.hasExtra(HireOrderingHistoryDetailActivity.StartArgs.KEY)) {
            startArgs = intent.getSerializableExtra(HireOrderingHistoryDetailActivity.StartArgs.KEY) as StartArgs
        } else {
            finish()
        }
    }

    /**
     * Builds the detail request and sends the response to one of three handlers chosen by status.
     * count matters only for ORDER_CANCEL, where it numbers the poll and must not be null;
     * FIRST_TIME and UPDATE pass null.
     */
    private fun getHireOrderingHistoryDetail(orderId: String, status: GetOrderHistoryDetailStatus, count: Int?) {
        LogUtils().d()
        // A call made while another request is in flight returns without queuing. For example, an
        // UPDATE from onNewIntent that arrives during the FIRST_TIME fetch is dropped, and that
        // screen shows the FIRST_TIME result.
        if (nowProcessingGetDetail) return
        nowProcessingGetDetail = true

        // The app key is read from these preferences. A missing key is sent as an empty string
        // rather than failing here.
        val sharedPref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val getHireOrderingHistoryDetailRequest = GetHireOrderingHistoryDetailRequest()
        getHireOrderingHistoryDetailRequest.getHireOrderingHistoryDetail.appCompanyCode = "000001"
        getHireOrderingHistoryDetailRequest.getHireOrderingHistoryDetail.appKey = sharedPref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        getHireOrderingHistoryDetailRequest.getHireOrderingHistoryDetail.orderId = orderId
        // Sends the current language code with the request, so text fields in the response can
        // follow the app's language.
        getHireOrderingHistoryDetailRequest.getHireOrderingHistoryDetail.languageCode = LangUtil().GetLanguageCode()

        // 履歴詳細取得状態が注文キャンセル処理中以外の場合は状態表示
        if (status != GetOrderHistoryDetailStatus.ORDER_CANCEL) {
            // ORDER_CANCEL fetches do not show progress again, because cancelOrder already shows
            // it and it stays up across all polls until a final outcome dismisses it.
            Utils.showProgress(this, layoutInflater)
        }

        // The handlers wrap their view work in runOnUiThread, so they do not depend on which
        // thread delivers the result. The in-flight flag is cleared before the dispatch below.
        val getHireOrderingHistoryDetailManager = GetHireOrderingHistoryDetailManager(this, sharedPref, getHireOrderingHistoryDetailRequest){ result ->
            nowProcessingGetDetail = false
            when (status) {
                GetOrderHistoryDetailStatus.FIRST_TIME -> getHireOrderingHistoryDetailFirstTimeCallback(result)
                GetOrderHistoryDetailStatus.UPDATE -> getHireOrderingHistoryDetailUpdateCallback(result)
                // count!! throws if ORDER_CANCEL is ever requested without a poll number.
                GetOrderHistoryDetailStatus.ORDER_CANCEL -> getHireOrderingHistoryDetailOrderCancelCallback(result, count!!)
            }
        }
        getHireOrderingHistoryDetailManager.startProcess(Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL, Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL)
    }

    /**
     * Handles the first load. On API failure, HTTP failure or timeout it shows an error dialog
     * whose close button leaves through onBackPressed, because the screen has nothing to show
     * without data.
     */
    private fun getHireOrderingHistoryDetailFirstTimeCallback(result: ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>) {
        LogUtils().d()
        // Falls back to OTHER_ERROR when no response body was parsed, for example on an HTTP
        // failure, so the dialog title and message lookups always get a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> { // HTTP成功
                // data!! assumes every HTTP success has a parsed body.
                if (result.data!!.success) { // API成功
                    LogUtils().d("API成功：")
                    // Stored before posting to the UI thread, so showOrderHistoryDetail reads the
                    // new response when it runs.
                    orderHistoryDetail = result.data.response
                    runOnUiThread {
                        Utils.dismissProgress()
                        showOrderHistoryDetail()
                    }
                } else { // API失敗
                    LogUtils().d("API失敗: errorCode = ${result.data.errorCode}")
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            context = this,
                            title = Utils.getErrorTitle(this, null, errorCode),
                            message = Utils.getErrorMessage(this, null, errorCode),
                            cancelTitle = getString(R.string.btn_close),
                            cancelCallback = { dialogInterface, which ->
                                onBackPressed()
                            }
                        )
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> { // HTTP失敗
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        context = this,
                        title = Utils.getErrorTitle(this, null, errorCode),
                        message = Utils.getErrorMessage(this, null, errorCode),
                        cancelTitle = getString(R.string.btn_close),
                        cancelCallback = { dialogInterface, which ->
                            onBackPressed()
                        }
                    )
                }
            }
            // A timeout has no server error code, so fixed connection-error strings are used
            // instead of the errorCode lookup.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> { // HTTPタイムアウト
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    val title = getString(R.string.common_dialog_title_connecterror)
                    val message = getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(
                        context = this,
                        title = title,
                        message = message,
                        cancelTitle = getString(R.string.btn_close),
                        cancelCallback = { dialogInterface, which ->
                            onBackPressed()
                        }
                    )
                }
            }
        }
    }

    // 履歴詳細更新時用の処理 ダイアログ表示など行わない 画面更新のみ
    private fun getHireOrderingHistoryDetailUpdateCallback(result: ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>) {
        // Any failure is ignored: orderHistoryDetail keeps its previous value and is redrawn as it
        // was. If no earlier fetch ever succeeded, showOrderHistoryDetail returns at its null
        // check, and only the progress indicator is dismissed.
        LogUtils().d()
        if (result?.status == ConnectionHelper.Companion.Result.Status.SUCCESS) { // HTTP成功
            if (result.data!!.success) { // API成功
                LogUtils().d("API成功：")
                orderHistoryDetail = result.data.response
            }
        }
        runOnUiThread {
            // Dismisses the progress that getHireOrderingHistoryDetail showed for this UPDATE
            // request.
            Utils.dismissProgress()
            showOrderHistoryDetail()
        }
    }

    /**
     * Handles one poll after a cancel request. An API success goes to checkCancelResult, which
     * reads the cancel state. An API or HTTP failure ends polling with the cancel failure dialog.
     * A timeout counts as a poll and retries within the same limit as a processing state.
     */
    private fun getHireOrderingHistoryDetailOrderCancelCallback(result: ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>, count: Int) {
        LogUtils().d("${count} 回目の確認")

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> { // HTTP成功
                if (result.data!!.success) { // API成功
                    LogUtils().d("API成功：")
                    checkCancelResult(result, count)
                } else { // API失敗
                    LogUtils().d("API失敗: errorCode = ${result.data.errorCode}")
                    runOnUiThread {
                        Utils.dismissProgress()
                        showCancelErrorDialog()
                    }
                }
                return
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> { // HTTP失敗
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.dismissProgress()
                    showCancelErrorDialog() // 失敗時の処理
                }
                return
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> { // HTTPタイムアウト
                LogUtils().d("タイムアウト:")
                // Retries while count is at most 15. cancelOrderCallback starts at 1, so poll 15
                // issues poll 16, and a timeout on poll 16 shows the failure dialog. That allows
                // at most 16 detail requests per cancellation.
                if (count <= 15) {
                    // 最大15回検索する
                    getHireOrderingHistoryDetail(startArgs!!.orderId!!, GetOrderHistoryDetailStatus.ORDER_CANCEL, count + 1) // もう一度かけなおす
                } else {
                    runOnUiThread {
                        Utils.dismissProgress()
                        showCancelErrorDialog() // 失敗時の処理
                    }
                }
                return
            }
        }
    }

    /**
     * Turns the response's cancelResult into one outcome: null or FAILURE shows the cancel failure
     * dialog, PROCESSING polls again under the same limit of 16, and SUCCESS stores the response
     * and shows the success dialog.
     */
    private fun checkCancelResult(result: ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>, count: Int) {
        LogUtils().d("${count} 回目の確認")

        val cancelResult = result.data?.response?.cancelResult
        // null の場合はキャンセル失敗として扱う
        if (cancelResult == null) {
            runOnUiThread {
                Utils.dismissProgress()
                showCancelErrorDialog()
            }
        } else if (cancelResult == Constans.ORDER_CANCEL_RESULT.PROCESSING.value) { // 処理中
            // Same limit as the timeout path. A PROCESSING answer on poll 16 gives up with the
            // failure dialog, even though the server may still finish the cancellation later.
            if (count <= 15) {
                // 最大15回検索する
                getHireOrderingHistoryDetail(startArgs!!.orderId!!, GetOrderHistoryDetailStatus.ORDER_CANCEL, count + 1) // まだ処理中の場合はもう一度かけなおす
            } else {
                runOnUiThread {
                    Utils.dismissProgress()
                    showCancelErrorDialog() // 失敗時の処理
                }
            }
        } else if (cancelResult == Constans.ORDER_CANCEL_RESULT.SUCCESS.value) { // キャンセル成功
            // Keeps the response that confirmed the cancellation as the current detail, so the
            // screen holds the canceled order even before the follow-up refresh.
            orderHistoryDetail = result.data!!.response!!
            runOnUiThread {
                Utils.dismissProgress()
                var title: String = getString(R.string.dialog_title_cancel_success)
                var message: String = getString(R.string.dialog_message_cancel_success)
                // Closing the success dialog starts an UPDATE fetch. Its redraw hides the cancel
                // button when the new displayOrderStatus is not in the cancellable list.
                Utils.showDialog(
                    context = this,
                    title = title,
                    message = message,
                    cancelTitle = getString(R.string.btn_close),
                    cancelCallback = { dialogInterface, which ->
                        getHireOrderingHistoryDetail(startArgs!!.orderId!!, GetOrderHistoryDetailStatus.UPDATE, null)
                    }
                )
            }
        } else if (cancelResult == Constans.ORDER_CANCEL_RESULT.FAILURE.value) { // キャンセル失敗
            runOnUiThread {
                Utils.dismissProgress()
                showCancelErrorDialog()
            }
        }
    }

    /**
     * Non-cancelable dialog shown after any failed or unresolved cancellation. The positive button
     * runs the whole cancel flow again, the negative button calls the company's call center, and
     * the neutral button only closes.
     */
    private fun showCancelErrorDialog() {
        LogUtils().d()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.dialog_title_cancel_failure))
        builder.setMessage(getString(R.string.dialog_message_cancel_failure))
        builder.setCancelable(false) // 外がタッチでキャンセルされないように
        builder.setPositiveButton(R.string.btn_order_cancel) { dialog, which ->
            cancelOrder()
        }
        // Finds the company in the app master by the order's taxiCompanyCode. If no company
        // matches or it has no call center number, the dialog closes without placing a call.
        builder.setNegativeButton(R.string.btn_tell) { dialog, which ->
            val companies: GetAppMasterResult.HireCompanies? = ActivityList.getMaster(this).response!!.hireCompanies!!.find { it.companyCode == orderHistoryDetail!!.order.taxiCompanyCode }
            companies?.callcenterPhoneNumber?.let { tellNumber ->
                callOrDial(tellNumber)
            }
        }
        builder.setNeutralButton(R.string.btn_close) { dialog, which ->
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Redraws the whole screen from orderHistoryDetail after each fetch. Most rows set their
     * visibility both ways, so a refresh can hide them again. Rows written only when their value
     * is non-null, such as remarks, the credit slip number and the top and bottom messages, keep
     * their earlier text when a later response has null.
     */
    private fun showOrderHistoryDetail() {
        LogUtils().d()
        // Reached with null after a failed UPDATE when no fetch has ever succeeded.
        if (orderHistoryDetail == null) return

        // The master's company entry for this order supplies the per-order-type messages here and
        // the company code used in the car image path further down.
        val companies = ActivityList.getMaster(this).response!!.hireCompanies!!.find { it.companyCode == orderHistoryDetail!!.order.taxiCompanyCode }
        val orderTypeTopBottomMessage = companies?.hireSettings?.find { it.orderType == orderHistoryDetail!!.order.orderType }
        orderTypeTopBottomMessage?.let {
            // トップメッセージ設定
            if (it.topMessageForSmpOrder != null) {
                // The message text holds literal backslash-n pairs. Replacing them with real
                // newlines means a text like "a\\nb" shows as two lines.
                findViewById<TextView>(R.id.topMessageText).setText(it.topMessageForSmpOrder!!.replace("\\n", "\n"))
            }
            // ボトムメッセージ設定
            if (it.bottomMessageForSmpOrder != null) {
                findViewById<TextView>(R.id.bottomMessageText).setText(it.bottomMessageForSmpOrder!!.replace("\\n", "\n"))
            }
        }

        // 注文状態
        val statusAndColorPair = Utils.replaceToDisplayOrderStatusForApp(orderHistoryDetail!!.order.displayOrderStatus)
        // The pair maps the server's displayOrderStatus to a label, a color resource and an
        // app-side status code. The code is checked again below to decide whether the
        // questionnaire button appears.
        findViewById<TextView>(R.id.orderStatus).setText(statusAndColorPair.status)
        findViewById<TextView>(R.id.orderStatus).setTextColor(getColor(statusAndColorPair.color))

        // 注文会社名
        findViewById<TextView>(R.id.orderCompany).setText(orderHistoryDetail!!.order.taxiCompanyName)

        // 注文No
        val hireSystemOrderNoRow = findViewById<LinearLayout>(R.id.hireSystemOrderNoRow)
        // The order number row uses the same showCarDetails flag as the car info section, so both
        // appear or hide together.
        if (orderHistoryDetail!!.viewInformation.showCarDetails) {
            hireSystemOrderNoRow.visibility = View.VISIBLE
            findViewById<TextView>(R.id.hireSystemOrderNo).setText(orderHistoryDetail!!.order.hireSystemOrderNo)
        } else {
            hireSystemOrderNoRow.visibility = View.GONE
        }

        // ご注文日時
        findViewById<TextView>(R.id.orderDate).setText(Utils.isoToDateTimeWeekString(orderHistoryDetail!!.order.orderAt))

        // ご予約日時
        findViewById<TextView>(R.id.reserveDate).setText(Utils.isoToDateTimeWeekString(orderHistoryDetail!!.order.reserveDatetime))

        // ご利用時間
        val orderStartTime = orderHistoryDetail!!.order.reserveDatetime
        val orderEndTime = orderHistoryDetail!!.order.endDatetime
        // The result is split into quotient and remainder by 60. A value of 150 becomes
        // getTimesString(2, 30).
        val totalTime = Utils.diffTimeIso(orderStartTime, orderEndTime, 2).toInt()
        findViewById<TextView>(R.id.usageTime).setText(Utils.getTimesString(totalTime / 60, totalTime % 60))

        // 終了日時
        findViewById<TextView>(R.id.endDatetime).setText(Utils.isoToDateTimeWeekString(orderHistoryDetail!!.order.endDatetime))

        // クレジットカード伝票番号
        val creditPaymentNoRow = findViewById<LinearLayout>(R.id.creditPaymentNoRow)
        // The credit slip row appears only for OnlineCreditCardSettlement. Enum valueOf throws
        // IllegalArgumentException when the method name matches no PaymentMethods constant, and
        // the payment section below makes the same call.
        if (orderHistoryDetail!!.order.desiredPaymentMethod == null) {
            creditPaymentNoRow.visibility = View.GONE
        } else if (PaymentMethods.valueOf(orderHistoryDetail!!.order.desiredPaymentMethod!!) != PaymentMethods.OnlineCreditCardSettlement) {
            creditPaymentNoRow.visibility = View.GONE
        } else {
            val creditPaymentNo = findViewById<TextView>(R.id.creditPaymentNo)
            creditPaymentNoRow.visibility = View.VISIBLE
            if (orderHistoryDetail!!.order.creditPaymentNo != null) {
                creditPaymentNo.setText(orderHistoryDetail!!.order.creditPaymentNo)
            }
        }

        // 注文キャンセルボタン表示判定
        val orderCancelButton = findViewById<LinearLayout>(R.id.orderCancelButton)
        // The cancel button appears only for these seven accepting, holding or confirmed statuses.
        // Any other status, including canceled or dispatched orders, hides it.
        when (orderHistoryDetail!!.order.displayOrderStatus) {
            Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_ACCEPTING.code,
            Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_ACCEPTED.code,
            Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_RECEPTION_HOLD.code,
            Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.HIRE_ACCEPTING.code,
            Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.HIRE_ACCEPTING_WAITING_LIST.code,
            Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.HIRE_RESERVATION_CONFIRMED.code,
            Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.HIRE_RESERVATION_CONFIRMED_CONFIRMED.code -> {
                orderCancelButton.visibility = View.VISIBLE
                setOrderCancelButtonOnClickListener(orderCancelButton)
            }
            else -> {
                orderCancelButton.visibility = View.GONE
            }
        }

        val carInfoSection = findViewById<LinearLayout>(R.id.carInfoSection)
        // Builds one row per entry in cars, using only its radio number. car!! requires every
        // entry to carry a car object.
        if (orderHistoryDetail!!.viewInformation.showCarDetails) {
            carInfoSection.visibility = View.VISIBLE
            val carInfoList = ArrayList<HireHistoryCarInfoViewAdapter.HireHistoryCarInfo>()
            orderHistoryDetail!!.order.cars.forEach {
                carInfoList.add(HireHistoryCarInfoViewAdapter.HireHistoryCarInfo().apply {
                    radioNo = it.car!!.radioNo
                })
            }
            val carInfoListView = findViewById<RecyclerView>(R.id.carInfoListView)
            carInfoListView.layoutManager = LinearLayoutManager(this)
            // A new adapter is attached on each redraw, so the list always reflects the latest
            // response.
            carInfoListView.adapter = HireHistoryCarInfoViewAdapter(carInfoList)
        } else {
            carInfoSection.visibility = View.GONE
        }

        // 代表名
        findViewById<TextView>(R.id.representativeName).setText(orderHistoryDetail!!.order.passenger.kanjiName)

        // 代表名（カナ）
        findViewById<TextView>(R.id.representativeNameKana).setText(orderHistoryDetail!!.order.passenger.passengerName)

        // 携帯電話番号
        findViewById<TextView>(R.id.cellPhoneNumber).setText(orderHistoryDetail!!.order.passenger.tel1)

        // 当日連絡先
        findViewById<TextView>(R.id.phoneNumberOnTheDay).setText(orderHistoryDetail!!.order.passenger.tel2)

        // メールアドレス
        findViewById<TextView>(R.id.mailAddress).setText(orderHistoryDetail!!.order.passenger.email)

        // 決済方法 決済手段とクレジットカードの下4桁を表示
        val payment = findViewById<TextView>(R.id.paymentMethod)
        // Without a desired payment method the payment text is left as it was. Methods outside the
        // three handled ones also leave it unchanged.
        if (orderHistoryDetail!!.order.desiredPaymentMethod != null) {

            val paymentMethod = PaymentMethods.valueOf(orderHistoryDetail!!.order.desiredPaymentMethod!!)
            when (paymentMethod) {
                PaymentMethods.InCarSettlement -> { // 車内決済
                    payment.setText(getString(R.string.payment_method_in_car_settlement))
                }
                PaymentMethods.OnlineCreditCardSettlement -> { // クレジットカード決済
                    var cardNumber = ""
                    // The last-digits suffix is added only when the end number is non-blank. An
                    // end number such as "1234" is formatted through its string resource and
                    // appended after the card settlement label.
                    if (orderHistoryDetail!!.order.creditCardEndNumber != null && orderHistoryDetail!!.order.creditCardEndNumber!!.isNotBlank()) {
                        cardNumber = getString(R.string.payment_method_online_creditcard_settlement_4digits, orderHistoryDetail!!.order.creditCardEndNumber)
                    }
                    payment.setText(getString(R.string.payment_method_online_creditcard_settlement) + cardNumber)
                }
                PaymentMethods.OnlineTacpoSettlement -> { // TACPO（即時）決済
                    payment.setText(getString(R.string.payment_method_online_tacpo_settlement))
                }
                else -> {
                }
            }
        }

        // The route section layout is chosen by orderType. Each setter clears locationInfoLayout
        // and inflates its own layout, and an order type not listed here leaves the section as it
        // was.
        when (orderHistoryDetail!!.order.orderType) {
            Constans.API_ITEM_ID.ITEM_ID_CHARTER_SIGHTSEEING.value -> { // 観光フリー
                setSightseeingFreeLocationInfoLayout()
            }
            Constans.API_ITEM_ID.ITEM_ID_CHARTER_OTHER.value -> { // その他ハイヤー
                setOtherHireLocationInfoLayout()
            }
            Constans.API_ITEM_ID.ITEM_ID_GOLF.value -> { // ゴルフパック
                setGolfLocationInfoLayout()
            }
            Constans.API_ITEM_ID.ITEM_ID_MODEL_COURSE.value -> { // モデルコース
                setModelCourseLocationInfoLayout()
            }
            Constans.API_ITEM_ID.ITEM_ID_SIGHTSEEING_COURSE.value -> { // 定額観光
                setSightseeingCourseLocationInfoLayout()
            }
        }

        // 車種写真
        if (orderHistoryDetail!!.order.carType.imageUrl != null) {
            val carImage = findViewById<ImageView>(R.id.carImage)
            val filePath = ContextWrapper(this).filesDir.toString() + "/Resources" + "/HireCarTypes/" + companies?.companyCode + "/" + Utils.getFileNameOfUrl(orderHistoryDetail!!.order.carType.imageUrl!!)
            val fileUri: Uri = Uri.parse(filePath)
            carImage.setImageURI(fileUri)
        }

        // 車種
        findViewById<TextView>(R.id.carTypeText).setText(orderHistoryDetail!!.order.carType.hireCarTypeName)

        // 定員
        findViewById<TextView>(R.id.capacityText).setText(String.format(getString(R.string.text_max_people), orderHistoryDetail!!.order.carType.maxPassengersCapacity))

        // 荷物制限
        findViewById<TextView>(R.id.luggageLimitText).setText(String.format(getString(R.string.text_baggage_limit), orderHistoryDetail!!.order.carType.maxLuggareCapacity))

        // 台数
        findViewById<TextView>(R.id.carCount).setText(orderHistoryDetail!!.order.numberCars.toString() + getString(R.string.lbl_unitText))

        // 人数
        findViewById<TextView>(R.id.peopleCount).setText(orderHistoryDetail!!.order.passenger.numberPassenger.toString() + getString(R.string.lbl_passengers_count))

        // ゴルフバッグ数
        val golfbagDivider = findViewById<View>(R.id.golfbagDivider)
        val golfbagRow = findViewById<LinearLayout>(R.id.golfbagRow)
        // The golf bag row and its divider are shown only for golf pack orders.
        if (orderHistoryDetail!!.order.orderType == Constans.API_ITEM_ID.ITEM_ID_GOLF.value) { // ゴルフの場合のみ表示される
            val numberGolfBag = findViewById<TextView>(R.id.numberGolfBag)
            numberGolfBag.setText(orderHistoryDetail!!.order.hireGolfPackOrder?.numberGolfbag.toString() + getString(R.string.lbl_luggageText))
            golfbagDivider.visibility = View.VISIBLE
            golfbagRow.visibility = View.VISIBLE
        } else {
            golfbagDivider.visibility = View.GONE // ゴルフ以外の場合は見えない
            golfbagRow.visibility = View.GONE
        }

        // 備考 nullでないときだけ表示
        if (orderHistoryDetail!!.order.remarks != null) {
            val remarks = findViewById<TextView>(R.id.remarks)
            remarks.setText(orderHistoryDetail!!.order.remarks)
        }

        // 運賃
        findViewById<TextView>(R.id.estimateFare).setText(getString(R.string.lbl_yen_or_more, String.format("%,d", orderHistoryDetail!!.order.estimateFare)))

        // その他料金 ある場合のみ表示
        val listViewFeeOptionLayout = findViewById<LinearLayout>(R.id.listViewFeeOptionLayout)
        // Each other fee becomes an OptionalFee tagged OTHER_HIRE, whatever the order's real type.
        // A null or empty list hides the whole fee block.
        if (orderHistoryDetail!!.order.otherFees.isNullOrEmpty()) {
            listViewFeeOptionLayout.visibility = View.GONE
        } else {
            listViewFeeOptionLayout.visibility = View.VISIBLE
            val optionList = ArrayList<OptionFeeViewAdapter.OptionalFee>()
            orderHistoryDetail!!.order.otherFees!!.forEach {
                val optionalFee = OptionFeeViewAdapter.OptionalFee()
                optionalFee.title = it.displayFeeName
                optionalFee.fee = it.fee
                optionalFee.orderType = Constans.HISTORY_ORDER_TYPE.OTHER_HIRE
                optionList.add(optionalFee)
            }
            val listViewFeeOption = findViewById<RecyclerView>(R.id.listViewFeeOption)
            val optionManager = LinearLayoutManager(this)
            listViewFeeOption.layoutManager = optionManager
            listViewFeeOption.adapter = OptionFeeViewAdapter(this, optionList)

            // The fee RecyclerView belongs to the main layout and survives redraws, so the divider
            // is added only while none exists. Without this check every refresh would stack
            // another divider.
            if (listViewFeeOption.itemDecorationCount == 0) {
                setOptionDivider(listViewFeeOption)
            }
        }

        val questionnaireButton = findViewById<TextView>(R.id.questionnaireButton)
        // The questionnaire button appears only when the mapped app status is ACTUAL_CAR.
        if (statusAndColorPair.code == Constans.APP_DISPLAY_ORDER_STATUS.ACTUAL_CAR.code) { // 配車済み状態のみアンケートボタンを表示する
            var linkUrl = ""
            when (orderHistoryDetail!!.order.orderType) {
                Constans.API_ITEM_ID.ITEM_ID_CHARTER_SIGHTSEEING.value -> { // 観光ハイヤー
                    questionnaireButton.setBackgroundResource(R.drawable.lg_r_red_btn) // 赤
                    // getString inserts the orderId into the questionnaire URL template, so each
                    // link points at this order.
                    linkUrl = getString(R.string.questionnaire_url_sightseeinghire, orderHistoryDetail!!.order.orderId)
                }
                Constans.API_ITEM_ID.ITEM_ID_CHARTER_OTHER.value -> { // その他ハイヤー
                    questionnaireButton.setBackgroundResource(R.drawable.lg_r_blue_btn) // 青
                    linkUrl = getString(R.string.questionnaire_url_otherhire, orderHistoryDetail!!.order.orderId)
                }
                Constans.API_ITEM_ID.ITEM_ID_GOLF.value -> { // ゴルフ
                    questionnaireButton.setBackgroundResource(R.drawable.lg_r_green_btn) // 緑
                    linkUrl = getString(R.string.questionnaire_url_golfpack, orderHistoryDetail!!.order.orderId)
                }
                // Model course and fixed-price sightseeing orders reuse the sightseeing hire
                // questionnaire URL and the red button.
                Constans.API_ITEM_ID.ITEM_ID_MODEL_COURSE.value -> { // モデルコース
                    questionnaireButton.setBackgroundResource(R.drawable.lg_r_red_btn) // 赤
                    linkUrl = getString(R.string.questionnaire_url_sightseeinghire, orderHistoryDetail!!.order.orderId)
                }
                Constans.API_ITEM_ID.ITEM_ID_SIGHTSEEING_COURSE.value -> { // 定額観光
                    questionnaireButton.setBackgroundResource(R.drawable.lg_r_red_btn) // 赤
                    linkUrl = getString(R.string.questionnaire_url_sightseeinghire, orderHistoryDetail!!.order.orderId)
                }
            }
            // A blank link means the order type matched no branch above, so the button stays
            // hidden instead of opening an empty URL.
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
     * Fills the sightseeing free route section. The inflated layout replaces any previous one, so
     * findViewById below finds the new views and list views start without decorations. The title
     * colors and row taps depend on the order type, with separate branches for CHARTER_SIGHTSEEING
     * and CHARTER_OTHER.
     */
    private fun setSightseeingFreeLocationInfoLayout() {
        LogUtils().d()
        val locationInfoLayout = findViewById<LinearLayout>(R.id.locationInfoLayout)
        locationInfoLayout.removeAllViews()
        layoutInflater.inflate(R.layout.sightseeingfree_history_location_info, locationInfoLayout)

        // 出発地
        val pickUpPoint = findViewById<TextView>(R.id.pickupPoint)
        pickUpPoint.setText(orderHistoryDetail!!.order.departure.displayAddress)

        // 立ち寄り地
        val stoppingGoneSpace = findViewById<TextView>(R.id.stoppingGoneSpace)
        // With no transit points a placeholder line is shown instead of the stop list.
        if (orderHistoryDetail!!.order.transitPoints.isNullOrEmpty()) {
            stoppingGoneSpace.visibility = View.VISIBLE
        } else {
            stoppingGoneSpace.visibility = View.GONE
            val stoppingList = ArrayList<TransitLocationViewAdapter.TransitLocation>()
            orderHistoryDetail!!.order.transitPoints!!.forEach {
                stoppingList.add(TransitLocationViewAdapter.TransitLocation().apply {
                    locationSet = it
                })
            }
            val manager = LinearLayoutManager(this)
            val listViewStopping = findViewById<RecyclerView>(R.id.listViewStopping)
            listViewStopping.layoutManager = manager

            // The adapter gets this activity as its row listener, and tapped stops come back
            // through selectTransitLocation with the order type chosen here.
            when (orderHistoryDetail!!.order.orderType) {
                Constans.API_ITEM_ID.ITEM_ID_CHARTER_SIGHTSEEING.value -> {
                    listViewStopping.adapter = TransitLocationViewAdapter(
                        stoppingList,
                        Constans.HISTORY_LOCATION_TYPE.MODE_STOPPING,
                        Constans.HISTORY_ORDER_TYPE.SIGHTSEEING,
                        this
                    )
                }
                Constans.API_ITEM_ID.ITEM_ID_CHARTER_OTHER.value -> {
                    listViewStopping.adapter = TransitLocationViewAdapter(
                        stoppingList,
                        Constans.HISTORY_LOCATION_TYPE.MODE_STOPPING,
                        Constans.HISTORY_ORDER_TYPE.OTHER_HIRE,
                        this
                    )
                }
            }
            // listViewStopping comes from the layout inflated just above, so it gets exactly one
            // divider even though this call is not guarded like the fee list.
            setDivider(listViewStopping)
        }

        // 目的地
        val destinationPoint = findViewById<TextView>(R.id.destinationPoint)
        destinationPoint.setText(orderHistoryDetail!!.order.destination.displayAddress)

        // 案件種別ごとの見出し色とタップ時の遷移
        val pickupPointTitle: TextView = findViewById<TextView>(R.id.pickupPointTitle)
        val listViewStoppingTitle: TextView = findViewById<TextView>(R.id.listViewStoppingTitle)
        val destinationPointTitle: TextView = findViewById<TextView>(R.id.destinationPointTitle)
        val pickupPointRow: LinearLayout = findViewById<LinearLayout>(R.id.pickupPointRow)
        val destinationPointRow: LinearLayout = findViewById<LinearLayout>(R.id.destinationPointRow)
        // Sets the title colors and the pickup and destination tap targets per order type. An
        // order type matching neither branch keeps the layout's default colors and gets no row
        // listeners.
        when (orderHistoryDetail!!.order.orderType) {
            Constans.API_ITEM_ID.ITEM_ID_CHARTER_SIGHTSEEING.value -> {
                pickupPointTitle.setTextColor(getColor(R.color.color_EB6D80))
                listViewStoppingTitle.setTextColor(getColor(R.color.color_EB6D80))
                destinationPointTitle.setTextColor(getColor(R.color.color_EB6D80))

                pickupPointRow.setOnSingleClickListener {
                    startConfirmLocationActivity(Constans.HISTORY_LOCATION_TYPE.MODE_START, Constans.HISTORY_ORDER_TYPE.SIGHTSEEING, orderHistoryDetail!!.order.departure.locationPoint)
                }
                destinationPointRow.setOnSingleClickListener {
                    startConfirmLocationActivity(Constans.HISTORY_LOCATION_TYPE.MODE_END, Constans.HISTORY_ORDER_TYPE.SIGHTSEEING, orderHistoryDetail!!.order.destination.locationPoint)
                }
            }
            Constans.API_ITEM_ID.ITEM_ID_CHARTER_OTHER.value -> {
                pickupPointTitle.setTextColor(getColor(R.color.color_00B7DB))
                listViewStoppingTitle.setTextColor(getColor(R.color.color_00B7DB))
                destinationPointTitle.setTextColor(getColor(R.color.color_00B7DB))

                pickupPointRow.setOnSingleClickListener {
                    startConfirmLocationActivity(Constans.HISTORY_LOCATION_TYPE.MODE_START, Constans.HISTORY_ORDER_TYPE.OTHER_HIRE, orderHistoryDetail!!.order.departure.locationPoint)
                }
                destinationPointRow.setOnSingleClickListener {
                    startConfirmLocationActivity(Constans.HISTORY_LOCATION_TYPE.MODE_END, Constans.HISTORY_ORDER_TYPE.OTHER_HIRE, orderHistoryDetail!!.order.destination.locationPoint)
                }
            }
        }
    }

    /**
     * Two sources can supply the stops. When hireOriginalRouteOrder exists, its routeSpots are
     * listed with stay and transit minutes. Otherwise the plain transitPoints are listed. The
     * minutes-to-first-spot row is shown only when the route has at least one spot.
     */
    private fun setOtherHireLocationInfoLayout() {
        LogUtils().d()
        val locationInfoLayout = findViewById<LinearLayout>(R.id.locationInfoLayout)
        locationInfoLayout.removeAllViews()
        layoutInflater.inflate(R.layout.otherhire_history_location_info, locationInfoLayout)

        // 出発地
        val pickUpPoint = findViewById<TextView>(R.id.pickupPoint)
        pickUpPoint.setText(orderHistoryDetail!!.order.departure.displayAddress)
        val pickupPointRow = findViewById<LinearLayout>(R.id.pickupPointRow)
        pickupPointRow.setOnSingleClickListener {
            startConfirmLocationActivity(Constans.HISTORY_LOCATION_TYPE.MODE_START, Constans.HISTORY_ORDER_TYPE.OTHER_HIRE, orderHistoryDetail!!.order.departure.locationPoint)
        }

        // 出発地から最初のスポットまでにかかる時間
        val pickupPointMinutesRow = findViewById<LinearLayout>(R.id.pickupPointMinutesRow)
        val hireOriginalRouteOrder = orderHistoryDetail!!.order.hireOriginalRouteOrder
        if (hireOriginalRouteOrder == null) {
            pickupPointMinutesRow.visibility = View.GONE
        } else if (hireOriginalRouteOrder.routeSpots.isNullOrEmpty()) {
            // 1スポットも設定されてない
            pickupPointMinutesRow.visibility = View.GONE
        } else {
            pickupPointMinutesRow.visibility = View.VISIBLE
            val pickupPointMinutes = findViewById<TextView>(R.id.pickupPointMinutes)
            // "%,d" adds grouping separators for the default locale, so 1234 minutes shows as
            // "1,234分".
            pickupPointMinutes.setText(String.format("%,d分", hireOriginalRouteOrder!!.firstTransitMinutes))
        }

        // 立ち寄り地
        val stoppingGoneSpace = findViewById<TextView>(R.id.stoppingGoneSpace)
        // Plain transit points are used only for orders without an original route order.
        if (orderHistoryDetail!!.order.hireOriginalRouteOrder == null) {
            if (orderHistoryDetail!!.order.transitPoints.isNullOrEmpty()) {
                stoppingGoneSpace.visibility = View.VISIBLE
            } else {
                stoppingGoneSpace.visibility = View.GONE
                val stoppingList = ArrayList<TransitLocationViewAdapter.TransitLocation>()
                orderHistoryDetail!!.order.transitPoints!!.forEach {
                    stoppingList.add(TransitLocationViewAdapter.TransitLocation().apply {
                        locationSet = it
                    })
                }
                val manager = LinearLayoutManager(this)
                val listViewStopping = findViewById<RecyclerView>(R.id.listViewStopping)
                listViewStopping.layoutManager = manager

                listViewStopping.adapter = TransitLocationViewAdapter(
                    stoppingList,
                    Constans.HISTORY_LOCATION_TYPE.MODE_STOPPING,
                    Constans.HISTORY_ORDER_TYPE.OTHER_HIRE,
                    this
                )

                setDivider(listViewStopping)
            }
        } else {
            // ルートのスポット一覧
            if (orderHistoryDetail!!.order.hireOriginalRouteOrder!!.routeSpots.isNotEmpty()) {
                // Each route spot carries its location plus stay and transit minutes, which the
                // adapter receives through the TransitLocation fields set below.
                stoppingGoneSpace.visibility = View.GONE
                val stoppingList = ArrayList<TransitLocationViewAdapter.TransitLocation>()
                orderHistoryDetail!!.order.hireOriginalRouteOrder!!.routeSpots.forEach {
                    stoppingList.add(TransitLocationViewAdapter.TransitLocation().apply {
                        locationSet = it.spot
                        stayMinutes = it.stayMinuutes
                        transitMinutes = it.transitMinutes
                    })
                }
                val manager = LinearLayoutManager(this)
                val listViewStopping = findViewById<RecyclerView>(R.id.listViewStopping)
                listViewStopping.layoutManager = manager

                listViewStopping.adapter = TransitLocationViewAdapter(
                    stoppingList,
                    Constans.HISTORY_LOCATION_TYPE.MODE_STOPPING,
                    Constans.HISTORY_ORDER_TYPE.OTHER_HIRE,
                    this
                )

                setDivider(listViewStopping)
            } else {
                // A route order with no spots shows the placeholder, the same as an order without
                // stops.
                stoppingGoneSpace.visibility = View.VISIBLE
            }
        }

        // 目的地
        val destinationPoint = findViewById<TextView>(R.id.destinationPoint)
        destinationPoint.setText(orderHistoryDetail!!.order.destination.displayAddress)
        val destinationPointRow = findViewById<LinearLayout>(R.id.destinationPointRow)
        destinationPointRow.setOnSingleClickListener {
            startConfirmLocationActivity(Constans.HISTORY_LOCATION_TYPE.MODE_END, Constans.HISTORY_ORDER_TYPE.OTHER_HIRE, orderHistoryDetail!!.order.destination.locationPoint)
        }
    }

    /**
     * Fills the golf pack route section and requires hireGolfPackOrder to be non-null (!!). Stops
     * on the way to the course come from toGolfCourseTransitPoints with MODE_STOPPING. Stops after
     * the course come from transitPoints with MODE_END_STOPPING, which gives the confirmation
     * screen a different header.
     */
    private fun setGolfLocationInfoLayout() {
        LogUtils().d()
        val locationInfoLayout = findViewById<LinearLayout>(R.id.locationInfoLayout)
        locationInfoLayout.removeAllViews()
        layoutInflater.inflate(R.layout.golf_history_location_info, locationInfoLayout)

        // ゴルフ場 メモがあればメモを、なければ住所を表示
        val golfField = findViewById<TextView>(R.id.golfField)
        var displayAddress: String? = ""
        // A non-blank course memo is shown instead of the course address; a null or blank memo
        // falls back to the address.
        if (orderHistoryDetail!!.order.hireGolfPackOrder!!.golfCourse.memo.isNullOrBlank()) {
            displayAddress = orderHistoryDetail!!.order.hireGolfPackOrder!!.golfCourse.displayAddress
        } else {
            displayAddress = orderHistoryDetail!!.order.hireGolfPackOrder!!.golfCourse.memo
        }
        golfField.setText(displayAddress)

        // 出発地
        val pickupPoint = findViewById<TextView>(R.id.pickupPoint)
        pickupPoint.setText(orderHistoryDetail!!.order.departure.displayAddress)
        val pickupPointRow = findViewById<LinearLayout>(R.id.pickupPointRow)
        pickupPointRow.setOnSingleClickListener {
            startConfirmLocationActivity(Constans.HISTORY_LOCATION_TYPE.MODE_START, Constans.HISTORY_ORDER_TYPE.GOLF_PACK, orderHistoryDetail!!.order.departure.locationPoint)
        }

        // 出発地からゴルフ場までの立ち寄り地
        val stoppingGoneSpace = findViewById<TextView>(R.id.startStoppingGoneSpace)
        // Each stop list has its own placeholder, so the outbound and return legs can be empty
        // independently.
        if (orderHistoryDetail!!.order.hireGolfPackOrder!!.toGolfCourseTransitPoints.isNullOrEmpty()) {
            stoppingGoneSpace.visibility = View.VISIBLE
        } else {
            stoppingGoneSpace.visibility = View.GONE
            val stoppingList = ArrayList<TransitLocationViewAdapter.TransitLocation>()
            orderHistoryDetail!!.order.hireGolfPackOrder!!.toGolfCourseTransitPoints!!.forEach {
                stoppingList.add(TransitLocationViewAdapter.TransitLocation().apply {
                    locationSet = it
                })
            }
            val manager = LinearLayoutManager(this)
            val listViewStartStopping = findViewById<RecyclerView>(R.id.listViewStartStopping)
            listViewStartStopping.layoutManager = manager

            listViewStartStopping.adapter = TransitLocationViewAdapter(
                stoppingList,
                Constans.HISTORY_LOCATION_TYPE.MODE_STOPPING,
                Constans.HISTORY_ORDER_TYPE.GOLF_PACK,
                this
            )

            setDivider(listViewStartStopping)
        }

        // ゴルフ場から目的地までの立ち寄り地
        val endStoppingGoneSpace = findViewById<TextView>(R.id.endStoppingGoneSpace)
        if (orderHistoryDetail!!.order.transitPoints.isNullOrEmpty()) {
            endStoppingGoneSpace.visibility = View.VISIBLE
        } else {
            endStoppingGoneSpace.visibility = View.GONE
            val stoppingList = ArrayList<TransitLocationViewAdapter.TransitLocation>()
            orderHistoryDetail!!.order.transitPoints!!.forEach {
                stoppingList.add(TransitLocationViewAdapter.TransitLocation().apply {
                    locationSet = it
                })
            }
            val manager = LinearLayoutManager(this)
            val listViewEndStopping = findViewById<RecyclerView>(R.id.listViewEndStopping)
            listViewEndStopping.layoutManager = manager

            // MODE_END_STOPPING makes startConfirmLocationActivity use the return-leg stop title
            // for these rows.
            listViewEndStopping.adapter = TransitLocationViewAdapter(
                stoppingList,
                Constans.HISTORY_LOCATION_TYPE.MODE_END_STOPPING,
                Constans.HISTORY_ORDER_TYPE.GOLF_PACK,
                this
            )

            setDivider(listViewEndStopping)
        }

        // 目的地
        val destinationPoint = findViewById<TextView>(R.id.destinationPoint)
        destinationPoint.setText(orderHistoryDetail!!.order.destination.displayAddress)
        val destinationPointRow = findViewById<LinearLayout>(R.id.destinationPointRow)
        destinationPointRow.setOnSingleClickListener {
            startConfirmLocationActivity(Constans.HISTORY_LOCATION_TYPE.MODE_END, Constans.HISTORY_ORDER_TYPE.GOLF_PACK, orderHistoryDetail!!.order.destination.locationPoint)
        }
    }

    /**
     * Fills the model course section: the course name plus pickup and destination rows, with no
     * stop list. hireModelCourseOrder must be non-null, and taps open the confirmation screen as
     * SIGHTSEEING.
     */
    private fun setModelCourseLocationInfoLayout() {
        LogUtils().d()
        val locationInfoLayout = findViewById<LinearLayout>(R.id.locationInfoLayout)
        locationInfoLayout.removeAllViews()
        layoutInflater.inflate(R.layout.modelcourse_history_location_info, locationInfoLayout)

        // モデルコース名
        val modelCourse = findViewById<TextView>(R.id.modelCourse)
        modelCourse.setText(orderHistoryDetail!!.order.hireModelCourseOrder!!.modelCourseName)

        // 出発地
        val pickupPoint = findViewById<TextView>(R.id.pickupPoint)
        pickupPoint.setText(orderHistoryDetail!!.order.departure.displayAddress)
        val pickupPointRow = findViewById<LinearLayout>(R.id.pickupPointRow)
        pickupPointRow.setOnSingleClickListener {
            startConfirmLocationActivity(Constans.HISTORY_LOCATION_TYPE.MODE_START, Constans.HISTORY_ORDER_TYPE.SIGHTSEEING, orderHistoryDetail!!.order.departure.locationPoint)
        }

        // 目的地
        val destinationPoint = findViewById<TextView>(R.id.destinationPoint)
        destinationPoint.setText(orderHistoryDetail!!.order.destination.displayAddress)
        val destinationPointRow = findViewById<LinearLayout>(R.id.destinationPointRow)
        destinationPointRow.setOnSingleClickListener {
            startConfirmLocationActivity(Constans.HISTORY_LOCATION_TYPE.MODE_END, Constans.HISTORY_ORDER_TYPE.SIGHTSEEING, orderHistoryDetail!!.order.destination.locationPoint)
        }
    }

    /**
     * Fills the fixed-price sightseeing course section. It requires hireOriginalRouteOrder to be
     * non-null, and unlike the other hire section it always shows the minutes to the first spot.
     */
    private fun setSightseeingCourseLocationInfoLayout() {
        LogUtils().d()
        val locationInfoLayout = findViewById<LinearLayout>(R.id.locationInfoLayout)
        locationInfoLayout.removeAllViews()
        layoutInflater.inflate(R.layout.sightseeingcourse_history_location_info, locationInfoLayout)

        // 出発地
        val pickupPoint = findViewById<TextView>(R.id.pickupPoint)
        pickupPoint.setText(orderHistoryDetail!!.order.departure.displayAddress)
        // 出発地から最初のスポットまでの時間を表示
        val pickupPointMinutes = findViewById<TextView>(R.id.pickupPointMinutes)
        val minutes = orderHistoryDetail!!.order.hireOriginalRouteOrder!!.firstTransitMinutes
        // Same "%,d分" formatting as the other hire section: 45 shows as "45分".
        pickupPointMinutes.setText(String.format("%,d分", minutes))
        val pickupPointRow = findViewById<LinearLayout>(R.id.pickupPointRow)
        pickupPointRow.setOnSingleClickListener {
            startConfirmLocationActivity(Constans.HISTORY_LOCATION_TYPE.MODE_START, Constans.HISTORY_ORDER_TYPE.SIGHTSEEING, orderHistoryDetail!!.order.departure.locationPoint)
        }

        // ルートのスポット一覧
        val stoppingGoneSpace = findViewById<TextView>(R.id.stoppingGoneSpace)
        if (orderHistoryDetail!!.order.hireOriginalRouteOrder!!.routeSpots.isNullOrEmpty()) {
            stoppingGoneSpace.visibility = View.VISIBLE
        } else {
            stoppingGoneSpace.visibility = View.GONE
            val stoppingList = ArrayList<TransitLocationViewAdapter.TransitLocation>()
            orderHistoryDetail!!.order.hireOriginalRouteOrder!!.routeSpots.forEach {
                stoppingList.add(TransitLocationViewAdapter.TransitLocation().apply {
                    locationSet = it.spot
                    stayMinutes = it.stayMinuutes
                    transitMinutes = it.transitMinutes
                })
            }
            val manager = LinearLayoutManager(this)
            val listViewStopping = findViewById<RecyclerView>(R.id.listViewStopping)
            listViewStopping.layoutManager = manager

            listViewStopping.adapter = TransitLocationViewAdapter(
                stoppingList,
                Constans.HISTORY_LOCATION_TYPE.MODE_STOPPING,
                Constans.HISTORY_ORDER_TYPE.SIGHTSEEING,
                this
            )

            setDivider(listViewStopping)
        }

        // 目的地
        val destinationPoint = findViewById<TextView>(R.id.destinationPoint)
        destinationPoint.setText(orderHistoryDetail!!.order.destination.displayAddress)
        val destinationPointRow = findViewById<LinearLayout>(R.id.destinationPointRow)
        destinationPointRow.setOnSingleClickListener {
            startConfirmLocationActivity(Constans.HISTORY_LOCATION_TYPE.MODE_END, Constans.HISTORY_ORDER_TYPE.SIGHTSEEING, orderHistoryDetail!!.order.destination.locationPoint)
        }
    }

    /**
     * Callback from TransitLocationViewAdapter rows. It forwards the row's type, order type and
     * location to the same launcher the pickup and destination rows use.
     */
    override fun selectTransitLocation(locationType: Constans.HISTORY_LOCATION_TYPE, orderType: Constans.HISTORY_ORDER_TYPE, locationPoint: Location) {
        LogUtils().d()
        startConfirmLocationActivity(locationType, orderType, locationPoint)
    }

    /**
     * Opens the location confirmation screen with a header chosen by location type. A stop in a
     * golf pack uses the on-the-way title, and other order types use the other-charter stop label.
     * UNKNOWN leaves headerTitle unset. When that screen returns, the launcher refreshes this
     * screen.
     */
    private fun startConfirmLocationActivity(locationType: Constans.HISTORY_LOCATION_TYPE, orderType: Constans.HISTORY_ORDER_TYPE, locationPoint: Location) {
        LogUtils().d()
        val newIntent = Intent(this, ConfirmLocationActivity::class.java)
        // SINGLE_TOP applies when ConfirmLocationActivity is already at the top of the task: that
        // instance receives the intent instead of a new copy being created.
        newIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val newStartArgs = ConfirmLocationActivity.StartArgs()
        newStartArgs.locationType = locationType
        newStartArgs.orderType = orderType
        newStartArgs.locationPoint = locationPoint
        when (locationType) {
            Constans.HISTORY_LOCATION_TYPE.MODE_START -> { // ご乗車場所
                newStartArgs.headerTitle = getString(R.string.confirm_location, getString(R.string.title_callHere))
            }
            Constans.HISTORY_LOCATION_TYPE.MODE_END -> { // 目的地
                newStartArgs.headerTitle = getString(R.string.confirm_location, getString(R.string.title_endHere))
            }
            Constans.HISTORY_LOCATION_TYPE.MODE_STOPPING -> { // 立ち寄り地
                if (orderType == Constans.HISTORY_ORDER_TYPE.GOLF_PACK) {
                    newStartArgs.headerTitle = getString(R.string.confirm_location, getString(R.string.title_callHere_transit)) // 途中地
                } else {
                    newStartArgs.headerTitle = getString(R.string.confirm_location, getString(R.string.lbl_stopoverForOtherCharter))
                }
            }
            Constans.HISTORY_LOCATION_TYPE.MODE_END_STOPPING -> { // 立ち寄り
                newStartArgs.headerTitle = getString(R.string.confirm_location, getString(R.string.title_endHere_transit))
            }
            Constans.HISTORY_LOCATION_TYPE.UNKNOWN -> {
                //NOP
            }
        }
        // The arguments go under a literal key string, and the reading side has to look up that
        // same string.
        newIntent.putExtra("ConfirmLocationActivity.StartArgs", newStartArgs)
        confirmLocationActivityLauncher.launch(newIntent)
    }

    /**
     * Adds a divider inset by list_divider_margin on the left and right. LinearLayoutManager(this)
     * is vertical by default, so the decoration is built for vertical lists.
     */
    private fun setDivider(listViewStopping: RecyclerView) {
        LogUtils().d()
        // 左右端にマージンのある仕切り線
        val divDrawable: Drawable? = getDrawable(R.drawable.list_divider)
        val margin = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        val drawable = InsetDrawable(divDrawable, margin, 0, margin, 0)
        val decoration = InputReservationInfoATActivity.Decoration(this, LinearLayoutManager(this).orientation)
        decoration.setDrawable(drawable)
        listViewStopping.addItemDecoration(decoration)
    }

    /**
     * Same inset divider as setDivider, but built with OptionDividerItemDecoration for the fee
     * list.
     */
    private fun setOptionDivider(listViewFeeOption: RecyclerView) {
        LogUtils().d()
        // 左右端にマージンのある仕切り線
        val divDrawable: Drawable? = getDrawable(R.drawable.list_divider)
        val margin = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        val drawable = InsetDrawable(divDrawable, margin, 0, margin, 0)
        val decoration = OptionDividerItemDecoration(this, LinearLayoutManager(this).orientation)
        decoration.setDrawable(drawable)
        listViewFeeOption.addItemDecoration(decoration)
    }

    // 注文キャンセルボタン設定
    private fun setOrderCancelButtonOnClickListener(orderCancelButton: LinearLayout) {
        // Inside the deadline the in-app cancel dialog appears; past it, only the phone dialog is
        // offered.
        LogUtils().d()
        orderCancelButton.setOnSingleClickListener {
            // キャンセル期限内ならアプリからキャンセル、期限を過ぎていれば電話でのキャンセルを案内
            if (checkCancelUseCancelDelayDays()) {
                showCancelDialog()
            } else {
                showCancelUseTellDialog()
            }
        }
    }

    // 現在時刻がキャンセル期限（予約日のcancelLimitDays日前のcancelLimitHour時）より前か
    private fun checkCancelUseCancelDelayDays(): Boolean {
        // The deadline is cancelLimitDays before the reservation day, at the hour in
        // cancelLimitHour with its last two characters dropped, at minute 0. For example, "1800"
        // becomes "18". Calendar is lenient by default, so day 2 minus 3 days gives DAY_OF_MONTH
        // -1, which rolls back into the previous month. A missing company or limit hour throws on
        // !!.
        LogUtils().d()
        val reserveOrderTime = Utils.isoToOrderTime(orderHistoryDetail!!.order.reserveDatetime)
        val company: GetAppMasterResult.HireCompanies? = ActivityList.getMaster(this).response!!.hireCompanies!!.find { it.companyCode == orderHistoryDetail!!.order.taxiCompanyCode }
        val cancelLimitDays = company!!.cancelLimitDays
        val cancelDelayTime = company!!.cancelLimitHour!!.substring(0, company!!.cancelLimitHour!!.length - 2)
        var cancelLimitTime = Calendar.getInstance(Locale.JAPAN)
        cancelLimitTime.set(Calendar.YEAR, reserveOrderTime.year)
        // Calendar months are zero-based, so a reservation month of 3 is stored as 2.
        cancelLimitTime.set(Calendar.MONTH, reserveOrderTime.month - 1)
        cancelLimitTime.set(Calendar.DAY_OF_MONTH, reserveOrderTime.day - cancelLimitDays)
        cancelLimitTime.set(Calendar.HOUR_OF_DAY, cancelDelayTime.toInt())
        cancelLimitTime.set(Calendar.MINUTE, 0) // 0分で切り捨てる

        var japanCalendar = Calendar.getInstance(Locale.JAPAN)
        // The current time comes from getJapanNow rather than the device clock's default calendar.
        japanCalendar.time = Utils.getJapanNow()

        // True only while now is strictly before the deadline. At the exact deadline, cancelling
        // in the app is no longer offered.
        return japanCalendar.compareTo(cancelLimitTime) < 0
    }

    /**
     * Shown after the cancel deadline: offers only a call to the company's call center or closing.
     * Like the other dialogs here, it cannot be dismissed by tapping outside.
     */
    private fun showCancelUseTellDialog() {
        LogUtils().d()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.dialog_title_cancel))
        builder.setMessage(getString(R.string.dialog_message_cancel_tell))
        builder.setCancelable(false) // 外がタッチでキャンセルされないように
        builder.setPositiveButton(R.string.btn_tell) { dialog, which ->
            val companies: GetAppMasterResult.HireCompanies? = ActivityList.getMaster(this).response!!.hireCompanies!!.find { it.companyCode == orderHistoryDetail!!.order.taxiCompanyCode }
            companies?.callcenterPhoneNumber?.let { tellNumber ->
                callOrDial(tellNumber)
            }
        }
        builder.setNegativeButton(R.string.btn_close) { dialog, which ->
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Shown within the deadline: the user can cancel in the app, call the call center or close.
     * Only the first choice starts cancelOrder.
     */
    private fun showCancelDialog() {
        LogUtils().d()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.dialog_title_cancel))
        builder.setMessage(getString(R.string.dialog_message_cancel))
        builder.setCancelable(false) // 外がタッチでキャンセルされないように
        builder.setPositiveButton(R.string.btn_order_cancel) { dialog, which -> // 注文キャンセル
            cancelOrder()
        }
        builder.setNegativeButton(R.string.btn_tell) { dialog, which -> // コールセンターへ電話
            val companies: GetAppMasterResult.HireCompanies? = ActivityList.getMaster(this).response!!.hireCompanies!!.find { it.companyCode == orderHistoryDetail!!.order.taxiCompanyCode }
            companies?.callcenterPhoneNumber?.let { tellNumber ->
                callOrDial(tellNumber)
            }
        }
        builder.setNeutralButton(R.string.btn_close) { dialog, which -> // 閉じる
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Sends the cancel request for the displayed order, with the app key from the same preferences
     * as the detail fetch. The progress shown here stays up through all the ORDER_CANCEL polls
     * that follow and is dismissed only when a final outcome is shown.
     */
    private fun cancelOrder() {
        LogUtils().d()
        val sharedPref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val cancelOrderRequest = CancelOrderRequest()
        cancelOrderRequest.cancelOrder.appKey = sharedPref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        cancelOrderRequest.cancelOrder.orderId = orderHistoryDetail!!.order.orderId

        Utils.showProgress(this, layoutInflater)

        // Every result is routed to cancelOrderCallback, including timeouts, which offer a retry
        // of this method.
        val cancelOrderManager = CancelOrderManager(this, sharedPref, cancelOrderRequest) { result ->
            cancelOrderCallback(result)
        }
        cancelOrderManager.startProcess()
    }

    /**
     * On API success it starts polling the detail at count 1, without dismissing progress, because
     * the cancellation is confirmed asynchronously. API and HTTP failures show an error dialog
     * with no callback, so the user stays on this screen. A timeout offers a retry that resends
     * the whole cancel request.
     */
    private fun cancelOrderCallback(result: ConnectionHelper2.Companion.Result<CancelOrderResult>) {
        LogUtils().d()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> { // HTTP成功
                // success!! throws if an HTTP success carries no parsed body.
                if (result.data?.success!!) { // API成功
                    getHireOrderingHistoryDetail(startArgs!!.orderId!!, GetOrderHistoryDetailStatus.ORDER_CANCEL, 1)
                } else { // API失敗
                    LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            context = this,
                            title = Utils.getErrorTitle(this, null, errorCode),
                            message = Utils.getErrorMessage(this, null, errorCode),
                            cancelTitle = getString(R.string.btn_close)
                        )
                    }
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> { // HTTP失敗
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        context = this,
                        title = Utils.getErrorTitle(this, null, errorCode),
                        message = Utils.getErrorMessage(this, null, errorCode),
                        cancelTitle = getString(R.string.btn_close)
                    )
                }
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> { // HTTPタイムアウト
                LogUtils().d("タイムアウト: リトライ")
                runOnUiThread {
                    Utils.dismissProgress()
                    val title = getString(R.string.common_dialog_title_connecterror)
                    val message = getString(R.string.common_dialog_message_timeout)
                    // Positional arguments: close button without a callback, then a retry button
                    // that calls cancelOrder again, which shows progress again.
                    Utils.showErrorDialog(
                        this,
                        title,
                        message,
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry),
                        { dialogInterface, which ->
                            cancelOrder() // リトライ
                        }
                    )
                }
            }
        }
    }

    /**
     * Opens the questionnaire URL with ACTION_VIEW. If no app can handle the URL,
     * ActivityNotFoundException is caught and the tap has no effect.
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
     * Fetches with FIRST_TIME on every resume, so any error leaves the screen through its dialog.
     * Coming back from ConfirmLocationActivity also triggers the launcher's UPDATE, and the
     * in-flight flag drops whichever of the two requests starts second.
     */
    override fun onResume() {
        LogUtils().d()
        super.onResume()

        // Null means restoreInstanceState found no arguments; finishing here avoids the !! on
        // startArgs below.
        if (startArgs == null) {
            finish()
        } else {
            getHireOrderingHistoryDetail(startArgs!!.orderId!!, GetOrderHistoryDetailStatus.FIRST_TIME, null)
        }
    }

    /**
     * Only the launch arguments are saved. The fetched detail is not kept, and the next onResume
     * fetches it again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)
        val backUpData = HireOrderingHistoryDetailActivity.BackUpData().apply {
            args = startArgs
        }
        outState.putSerializable(HireOrderingHistoryDetailActivity.BackUpData.KEY, backUpData)
    }

    /**
     * Always reports RESULT_CANCELED with no ResultArgs extra, whether the user leaves by the
     * header button, the system back key or an error dialog.
     */
    override fun onBackPressed() {
        LogUtils().d()
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Chooses which handler getHireOrderingHistoryDetail uses. Only FIRST_TIME shows error
     * dialogs, UPDATE silently redraws, and ORDER_CANCEL drives the cancellation poll with its
     * count.
     */
    enum class GetOrderHistoryDetailStatus {
        FIRST_TIME, // 初回起動時
        UPDATE, // 表示更新のみ
        ORDER_CANCEL // 注文キャンセル処理中
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is being
     * constructed, before it is started, as registerForActivityResult requires. The returned
     * result is not read: any return from the confirmation screen triggers an UPDATE refresh.
     */
    private val confirmLocationActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->

        // 再表示
        getHireOrderingHistoryDetail(startArgs!!.orderId!!, GetOrderHistoryDetailStatus.UPDATE, null)
    }
}
