package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.DialogInterface
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferOrderHistoryDetailManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.OrderDispatchManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchResult

class InputReservationInfoATActivity : BaseActivity() {

    var startArgs = StartArgs()

    private lateinit var preferences : SharedPreferences

    private fun orderDispatchOuro() {
        // The manager's result is handed to the UI thread before it is handled.
        val manager = OrderDispatchManager(this, preferences, OrderDispatchRequest().apply {
            orderDispatch = createOuroOrderRequest()
        }) { result ->
            runOnUiThread {
                orderDispatchOuroCallback(result)
            }
        }
        manager.start()
    }

    private fun orderDispatchOuroCallback(result: ConnectionHelper.Companion.Result<OrderDispatchResult>) {
        LogUtils().d()
        val status = result.status
        // This is the first company code, or null when the list is empty. It only picks the error
        // title and message.
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        // Falls back to OTHER_ERROR when no body came back, as on an HTTP failure, so the dialogs
        // always have a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (status) {
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                val responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー: $responseCode")
                // エラーメッセージ表示。
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this, Utils.getErrorTitle(this, companyCode, errorCode), getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(this, companyCode, errorCode)), getString(R.string.btn_close),
                            DialogInterface.OnClickListener { dialog, which -> endAcceptButton()}, null)
                }
            }
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (result.data!!.success) {
                    // API成功
                    onOrderDispatchOuroSucceeded(result.data!!.response!!)
                } else {
                    // API失敗
                    LogUtils().d("API失敗: errorCode = ${result.data?.errorCode}")
                    runOnUiThread {
                        Utils.dismissProgress()
                        // A dispatch prohibition shows the server's own title and message rather
                        // than the local lookup by error code.
                        if (result.data!!.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
                            Utils.showErrorDialog(this, result.data!!.response!!.displayErrorTitle!!, result.data!!.response!!.displayErrorMessage!!, getString(R.string.btn_close),
                                    DialogInterface.OnClickListener { dialog, which -> endAcceptButton() }, null)
                        } else {
                            Utils.showErrorDialog(this, Utils.getErrorTitle(this, companyCode, errorCode), getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(this, companyCode, errorCode)), getString(R.string.btn_close),
                                DialogInterface.OnClickListener { dialog, which -> endAcceptButton() }, null)
                        }
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    // A timeout here gives no order id to cancel. The retry button runs
                    // orderDispatch() again, and close resets the accept button.
                    Utils.showErrorDialog(this, getString(R.string.common_dialog_title_connecterror), getString(R.string.common_dialog_message_hireorderdispatchtimeout),
                        getString(R.string.btn_close), DialogInterface.OnClickListener { dialog, which ->
                        endAcceptButton()
                    }, getString(R.string.btn_retry), DialogInterface.OnClickListener { dialog, which ->
                        orderDispatch()
                    })
                }
            }
        }
    }

    private fun onOrderDispatchOuroSucceeded(result: OrderDispatchResult.ResultOrder) {
        // Waits a second before the first history check so the dispatch can be processed first.
        Thread.sleep(1000)
        checkOrderHistoryResultOuro(result, 1)
    }

    /**
     * Polls the order history until the order is decided. count starts at 1 and a second passes
     * before each request, so it gives up after the 15th check, about 15 seconds plus request
     * time.
     */
    private fun checkOrderHistoryResultOuro(orderResult: OrderDispatchResult.ResultOrder, count: Int) {
        if (count > 15) {
            runOnUiThread {
                Utils.dismissProgress()
                Utils.showErrorDialog(this
                        , getString(R.string.common_dialog_title_connecterror)
                        , getString(R.string.common_dialog_message_timeout)
                        , getString(R.string.btn_close),
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                            // The dispatch already succeeded, so giving up cancels the order
                            // rather than leaving it open with no result shown.
                            cancelOrder(orderResult.orderId)
                            endAcceptButton()
                        }, null)
            }
            return
        }
        // This callback is not moved to the UI thread, so each dialog below is wrapped in
        // runOnUiThread.
        val manager = GetAirportTransferOrderHistoryDetailManager(
                this,
                preferences,
            GetAirportTransferOrderHistoryDetailRequest().apply {
                getAirportTransferOrderHistoryDetail.appKey = Utils.getAppKey(preferences)
                getAirportTransferOrderHistoryDetail.languageCode = LangUtil().GetLanguageCode()
                getAirportTransferOrderHistoryDetail.orderId = orderResult.orderId
            }) { it ->
            getAirportTransferOrderHistoryDetailManagerOuroCallback(orderResult, it, count)
        }.startProcess()
    }

    private fun getAirportTransferOrderHistoryDetailManagerOuroCallback(
            orderResult: OrderDispatchResult.ResultOrder,
            historyResult: ConnectionHelper2.Companion.Result<GetAirportTransferOrderHistoryDetailResult>,
            count: Int) {
        val status = historyResult.status
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        val errorCode = historyResult.data?.errorCode?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (historyResult.data!!.success) {
                    // API成功
                    // orderResultがnullの時は再リクエストする
                    if (historyResult.data!!.response!!.orderResult == null) {
                        Thread.sleep(1000)
                        checkOrderHistoryResultOuro(orderResult, count + 1)
                        return
                    }
                    // True means the order was accepted. False means it was not assigned, so
                    // nothing needs cancelling on that path.
                    if (historyResult.data!!.response!!.orderResult!!) {
                        // With a Fukuro order the progress stays up and no dialog is shown here;
                        // the chained dispatch reports the outcome.
                        if (startArgs.inputExtension.withFukuroOrder) {
                            // 福廊のオーダーがある場合
                            orderDispatchFukuro(orderResult)
                        } else {
                            // 福廊のオーダーがない場合
                            runOnUiThread {
                                Utils.dismissProgress()
                                // Server-supplied texts take priority, and local strings are used
                                // only when they are null. Closing the dialog moves on to work
                                // control for this order.
                                Utils.showErrorDialog(
                                    this,
                                    historyResult.data!!.response!!.viewInformation.dialogTitleWhenOrderAccepted ?: getString(R.string.common_dialog_title_orderdispatchsuccess),
                                    historyResult.data!!.response!!.viewInformation.dialogMessageWhenOrderAccepted ?: getString(R.string.common_dialog_message_orderdispatchsuccess),
                                    null, null,
                                    getString(R.string.btn_close), { dialog, which ->
                                        startWorkControl(orderResult.orderId)
                                    })
                            }
                        }
                    } else {
                        // オーダーが割り振られなかった場合
                        runOnUiThread {
                            Utils.dismissProgress()
                            Utils.showErrorDialog(this, getString(R.string.common_dialog_title_orderdispatchfailure)
                                    , getString(R.string.common_dialog_message_orderdispatchfailure), getString(R.string.btn_close),
                                    DialogInterface.OnClickListener { dialog, which ->
                                        endAcceptButton()
                                    }, null)
                        }
                    }
                } else {
                    // API失敗
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(this, Utils.getErrorTitle(this, companyCode, errorCode), getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(this, companyCode, errorCode))
                                , getString(R.string.btn_close), DialogInterface.OnClickListener { dialog, which ->
                                cancelOrder(orderResult.orderId)
                                endAcceptButton()
                            }, null)
                    }
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                val responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー: $responseCode")
                // エラーメッセージ表示。
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this, Utils.getErrorTitle(this, companyCode, errorCode), getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(this, companyCode, errorCode))
                        , getString(R.string.btn_close), DialogInterface.OnClickListener { dialog, which ->
                            cancelOrder(orderResult.orderId)
                            endAcceptButton()
                        }, null)
                }
            }
            // A timeout while polling is retried after a second instead of failing, and it uses up
            // one of the 15 checks.
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // 再実行する
                Thread.sleep(1000)
                checkOrderHistoryResultOuro(orderResult, count + 1)
            }
        }
    }

}
