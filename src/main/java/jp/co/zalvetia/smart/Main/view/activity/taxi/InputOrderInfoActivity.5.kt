package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CancelOrderManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetTaxiOrderHistoryDetailManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest

class InputOrderInfoActivity : BaseActivity() {

    //通信上限回数
    private val TIMEOUT_LIMIT = 15

    private var inputOrderInfoArgs: InputOrderInfoArgs? = null

    /**
     * Handed back to the calling screen through the result Intent, so it must stay Serializable to
     * travel as an extra.
     */
    class InputOrderInfoResult() : Serializable {

        companion object {
            const val KEY = "InputOrderInfoResult"
        }

        var orderId: String? = null
        var orderDispatchRequest: OrderDispatchRequest? = null
    }

    /**
     * Closing the dialog calls endAcceptButton, so the accept button is released only after the
     * user dismisses it.
     */
    private fun showOrderDispatchFailure(activity: InputOrderInfoActivity, companyCode: String?, errorCode: String) {
        Utils.dismissProgress()

        Utils.showErrorDialog(
                activity,
                Utils.getErrorTitle(activity, companyCode, errorCode),
                activity.getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(activity, companyCode, errorCode)),
                activity.getString(R.string.btn_close),
                { _, _ ->
                    activity.endAcceptButton()
                }
        )
    }

    private fun showOrderDispatchTimeout(activity: InputOrderInfoActivity) {
        Utils.dismissProgress()

        Utils.showErrorDialog(
            activity,
            activity.getString(R.string.common_dialog_title_connecterror),
            activity.getString(R.string.common_dialog_message_hireorderdispatchtimeout),
            activity.getString(R.string.btn_close),
            { _, _ ->
                activity.endAcceptButton()
            }
        )
    }

    /**
     * handleCallCount is carried through each retry so the callbacks can enforce TIMEOUT_LIMIT.
     */
    private fun getTaxiOrderHistoryDetail(handleOrderId: String, handleCallCount: Int) {
        LogUtils().d()

        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val request = GetTaxiOrderHistoryDetailRequest()

        request.apply {
            getTaxiOrderHistoryDetail.apply {
                //アプリ企業コード
                appCompanyCode = "000001"
                //アプリキー
                appKey = preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
                //注文ID
                orderId = handleOrderId
                //言語コード
                languageCode = LangUtil().GetLanguageCode()

            }
        }

        val connectionTask = GetTaxiOrderHistoryDetailManager(this, preferences, request, { result ->
            getTaxiOrderHistoryDetailCallback(result, handleOrderId, handleCallCount)
        })

        connectionTask.start()
    }

    private fun getTaxiOrderHistoryDetailCallback(result: ConnectionHelper.Companion.Result<GetTaxiOrderHistoryDetailResult>, orderId: String, count: Int) {
        LogUtils().d("${count} 回目の確認")

        val status = result.status
        // Evaluated before the status is checked, so every callback outcome, including timeouts,
        // requires inputOrderInfoArgs and its orderDispatchRequest to be set, or it throws.
        val orderDispatchRequest = inputOrderInfoArgs!!.orderDispatchRequest!!
        val companyCode = orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        // When no body came back, as on an HTTP failure, OTHER_ERROR picks the dialog text.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // On SUCCESS a body is assumed present; success=false means the API answered with
                // an error.
                if (result.data!!.success) {
                    //API成功時
                    LogUtils().d("API成功:")

                    checkOrderResult(result.data!!.response!!, orderId, count)

                } else {
                    //API失敗時
                    LogUtils().d("API失敗:")

                    // UI work is posted to the main thread because this callback is not assumed to
                    // run on it.
                    runOnUiThread {
                        Utils.dismissProgress()

                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, companyCode, errorCode),
                            Utils.getErrorMessage(this, companyCode, errorCode),
                            getString(R.string.btn_close),
                            { _, _ ->
                                endAcceptButton()
                            }
                        )
                    }
                }
            }

            ConnectionHelper.Companion.Result.Status.FAILED -> {
                //HTTP失敗時
                LogUtils().d("HTTP失敗:")

                runOnUiThread {
                    Utils.dismissProgress()

                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, companyCode, errorCode),
                        Utils.getErrorMessage(this, companyCode, errorCode),
                        getString(R.string.btn_close),
                        { _, _ ->
                            endAcceptButton()
                        }
                    )
                }
            }

            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                //タイムアウト
                LogUtils().d("タイムアウト:　リトライ")

                if (count <= TIMEOUT_LIMIT) {
                    // Blocks the thread running this callback for 1 second before the next query.
                    Thread.sleep(1 * 1000)
                    getTaxiOrderHistoryDetail(orderId, count + 1)
                } else {
                    cancelOrder(orderId)
                }
            }
        }
    }

    private fun checkOrderResult(response: GetTaxiOrderHistoryDetailResult.GetTaxiOrderHistoryDetailResponseObject, orderId: String, count: Int) {
        LogUtils().d("${count} 回目の確認")
        val orderResult = response.orderResult

        // null means the dispatch is still undecided, false rejected, true accepted.
        if (orderResult == null) {
            //未確定の場合
            if (count <= TIMEOUT_LIMIT) {
                Thread.sleep(1 * 1000)
                getTaxiOrderHistoryDetail(orderId, count + 1)
            } else {
                cancelOrder(orderId)
            }
        }else if(orderResult == false){
            //失敗の場合
            runOnUiThread {
                Utils.dismissProgress()

                Utils.showErrorDialog(
                    this,
                    getString(R.string.common_dialog_title_info),
                    getString(R.string.common_dialog_message_orderfailed),
                    getString(R.string.btn_close),
                    { _, _ ->
                        endAcceptButton()
                    }
                )
            }
        }else if(orderResult == true){
            //成功の場合
            runOnUiThread {
                Utils.dismissProgress()

                // Title and message come from the server when provided, otherwise from resources.
                // The result is returned only when this dialog is closed.
                Utils.showErrorDialog(
                    this,
                    response.viewInformation.dialogTitleWhenOrderAccepted ?: getString(R.string.common_dialog_title_hireorderdispatchsuccess),
                    response.viewInformation.dialogMessageWhenOrderAccepted ?: getString(R.string.common_dialog_message_orderdispatchsuccess),
                    getString(R.string.btn_close),
                    { _, _ ->
                        backActivityNext(orderId)
                    }
                )
            }
        }
    }

    private fun cancelOrder(orderId: String) {
        LogUtils().d()

        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val request = CancelOrderRequest()

        request.apply {
            cancelOrder.apply {
                //アプリキー
                appKey = preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
                //注文ID
                this.orderId = orderId
            }
        }

        val connectionTask = CancelOrderManager(this, preferences, request, { result ->
            cancelOrderCallback(result, orderId)
        })

        connectionTask.startProcess()
    }

    /**
     * The cancel status is only logged: whatever it is, the user sees the same timeout dialog.
     */
    private fun cancelOrderCallback(result: ConnectionHelper2.Companion.Result<CancelOrderResult>, orderId: String) {
        LogUtils().d("{${result.status}}")

        runOnUiThread {
            Utils.dismissProgress()

            Utils.showErrorDialog(
                this,
                getString(R.string.common_dialog_title_connecterror),
                getString(R.string.common_dialog_message_timeout),
                getString(R.string.btn_close),
                { _, _ ->
                    endAcceptButton()
                }
            )
        }

    }


    private fun backActivityNext(orderId: String) {
        LogUtils().d("orderId: " + orderId)

        val inputOrderInfoResult = InputOrderInfoResult()
        // May be null if inputOrderInfoArgs was never set. Here the order was accepted, so the
        // caller gets the request together with its order ID.
        inputOrderInfoResult.orderDispatchRequest = inputOrderInfoArgs?.orderDispatchRequest
        inputOrderInfoResult.orderId = orderId

        val resultIntent = Intent()
        resultIntent.putExtra(InputOrderInfoResult.KEY, inputOrderInfoResult)
        // RESULT_OK is set only on this accepted-order path. The error paths call endAcceptButton
        // and leave the screen open.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
}
