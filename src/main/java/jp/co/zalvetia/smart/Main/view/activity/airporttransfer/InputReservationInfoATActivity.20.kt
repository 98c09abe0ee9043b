package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CancelOrderManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchResult

class InputReservationInfoATActivity : BaseActivity() {

    companion object

    private lateinit var preferences: SharedPreferences

    private var startArgs = StartArgs()

    /**
     * Handles one poll of the Fukuro order history. Accepted shows the accepted dialog and returns
     * RESULT_OK, rejected cancels only orderResultOuro, and any error cancels both orders.
     */
    private fun getAirportTransferOrderHistoryDetailManagerFukuroCallback(orderResultFukuro: OrderDispatchResult.ResultOrder,
                                                                          historyResult: ConnectionHelper2.Companion.Result<GetAirportTransferOrderHistoryDetailResult>,
                                                                          retryCount: Int,
                                                                          orderResultOuro: OrderDispatchResult.ResultOrder
    ) {
        val status = historyResult.status
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        // Falls back to OTHER_ERROR when no body was parsed, so the error title and message
        // lookups always get a code.
        val errorCode = historyResult.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (historyResult.data!!.success) {
                    // A null orderResult means the outcome is not decided yet. Wait one second on
                    // the calling thread, then poll again with retryCount incremented.
                    if (historyResult.data!!.response!!.orderResult == null) {
                        // 結果が未確定のため再確認する
                        Thread.sleep(1000L)
                        checkOrderHistoryResultFukuro(orderResultFukuro, orderResultOuro, retryCount + 1)
                        return
                    } else {
                        // サクセスor失敗
                        if (historyResult.data!!.response!!.orderResult!!) {
                            // Dialog work is posted with runOnUiThread; the one-second sleeps run
                            // on whichever thread delivered this callback.
                            runOnUiThread {
                                Utils.dismissProgress()
                                // Uses the server-supplied title and message when present,
                                // otherwise the bundled string resources.
                                Utils.showErrorDialog(
                                        this,
                                        historyResult.data!!.response!!.viewInformation.dialogTitleWhenOrderAccepted
                                                ?: getString(R.string.common_dialog_title_orderdispatchsuccess),
                                        historyResult.data!!.response!!.viewInformation.dialogMessageWhenOrderAccepted
                                                ?: getString(R.string.common_dialog_message_orderdispatchsuccess),
                                        null,
                                        null,
                                        getString(R.string.btn_close)
                                ) { _, _:Int ->
                                    val dispatchResult =
                                            InputReservationInfoATAResult().also { last ->
                                                last.orderDispatchRequest = startArgs.orderDispatchRequest
                                                last.inputExtension = startArgs.inputExtension
                                                // The result carries the Ouro order id, not the
                                                // Fukuro one.
                                                last.orderId = orderResultOuro.orderId
                                            }
                                    // setResult must run before finish() so the caller receives
                                    // RESULT_OK with the "InputReservationInfoATAResult" extra.
                                    Intent().also { last ->
                                        last.putExtra("InputReservationInfoATAResult",
                                                dispatchResult as Serializable)
                                        setResult(Activity.RESULT_OK, last)
                                    }.also { last -> finish() }
                                }
                            }
                        } else {
                            runOnUiThread {
                                Utils.dismissProgress()
                                Utils.showErrorDialog(
                                        this,
                                        getString(R.string.common_dialog_title_info),
                                        getString(R.string.common_dialog_message_orderfailed),
                                        getString(R.string.btn_close),
                                        { dialog, _ ->
                                            dialog.dismiss()
                                            // 往路のインポッシブル取消
                                            cancelOrder(orderResultOuro.orderId)
                                            // Only orderResultOuro is cancelled on rejection,
                                            // unlike the error paths, which cancel both orders.
                                            endAcceptButton()
                                        },
                                        null)
                            }
                        }
                    }

                } else {
                    // データエラー・接続エラー
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(this,
                                Utils.getErrorTitle(this, companyCode, errorCode),
                                Utils.getErrorMessage(this, companyCode, errorCode),
                                getString(R.string.btn_close),
                                { dialog, _ ->
                                    dialog.dismiss()
                                    // 往路と復路のインポッシブル取消
                                    cancelOrder(orderResultOuro.orderId)
                                    // Both orders are cancelled, then the accept button is
                                    // released.
                                    cancelOrder(orderResultFukuro.orderId)
                                    endAcceptButton()
                                },
                                null)
                    }
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                // 接続エラーダイアログ
                val responseCode = ConnectionHelper.Companion.responseCode
                LogUtils().d("HTTPエラー: $responseCode")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                            Utils.getErrorTitle(this, companyCode, errorCode),
                            Utils.getErrorMessage(this, companyCode, errorCode),
                            getString(R.string.btn_close),
                            { dialog, _ ->
                                dialog.dismiss()
                                // 往路と復路のインポッシブル取消
                                cancelOrder(orderResultOuro.orderId)
                                cancelOrder(orderResultFukuro.orderId)
                                endAcceptButton()
                            },
                            null)
                }
            }
            // A timeout is retried the same way as an undecided result.
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                // タイムアウト時はリトライする
                LogUtils().d("タイムアウト:")
                Thread.sleep(1000L)
                checkOrderHistoryResultFukuro(orderResultFukuro, orderResultOuro, retryCount + 1)
            }
        }
    }

    // インポッシブル取消
    private fun cancelOrder(orderId: String) {
        // Requires preferences to be initialised first; the lateinit property throws if it is read
        // earlier.
        val cancelReq = CancelOrderRequest().also { last ->
            last.cancelOrder.appKey = Utils.getAppKey(preferences)
            last.cancelOrder.orderId = orderId
        }

        // The completion callback is empty, so the outcome of the cancellation is not checked
        // here.
        val manager = CancelOrderManager(this, preferences, cancelReq) { }
        manager.startProcess()
    }
}
