package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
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
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class InputGolfPackReservationInfoActivity : BaseActivity() {

    private var args: Args? = null

    /**
     * オーダー履歴詳細取得APIのコールバック
     * @param orderId オーダーID
     * @param count 問い合わせ回数
     */
    private fun getHireOrderingHistoryDetailCallback(result:ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>, orderId:String, count:Int) {
        LogUtils().d(result.status.toString())
        // エラーはどうするか
        var response: GetHireOrderingHistoryDetailResult.GetHireOrderingHistoryDetailResponse? = null
        var title: String = ""
        var message: String = ""
        var isTimeout = false
        // Requires args and its dispatch request to be set before any callback. Otherwise this
        // throws.
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // Falls back to OTHER_ERROR when data or its code is missing, so the title and message
        // lookups below always get a code.
        var errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // 成功のときは、dataの値を確認
                if (result.data != null && result.data!!.success) {
                    if (result.data!!.response != null) {
                        LogUtils().d("API処理成功:")
                        response = result.data!!.response

                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    }
                } else {
                    // apiの戻り値判定
                    LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")

                    title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                }
            }
            // 失敗のときはHTTPのレスポンスコードを確認
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                val respCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー401以外: $respCode")

                title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
            }
            // タイムアウトのときはタイムアウトダイアログ
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                isTimeout = true

                title = getString(R.string.common_dialog_title_connecterror)
                message = getString(R.string.common_dialog_message_hireorderdispatchtimeout)
            }
        }

        // A non-null response whose orderResult is null means the dispatch is not decided yet.
        // True or false is final.
        if (response != null){
            if (response!!.orderResult == null){
                // The order is still pending. Each retry waits one second and passes count+1, so
                // polling continues while count is 15 or less. After that the order is cancelled
                // instead of queried again.
                if (count<=15){
                    Thread.sleep(1000)
                    isOrderRequest(orderId, count+1)
                }else{
                    cancelOrder(orderId)
                }

            }else{
                runOnUiThread {
                    Utils.dismissProgress()
                    if (response!!.orderResult!!){
                        // 結果が成功の時

                        var titleStr = response!!.viewInformation.dialogTitleWhenOrderAccepted ?: getString(R.string.common_dialog_title_hireorderdispatchsuccess)
                        var messageStr = response!!.viewInformation.dialogMessageWhenOrderAccepted ?: getString(R.string.common_dialog_message_orderdispatchsuccess)
                        // Closing the success dialog returns the order ID to the caller with
                        // RESULT_OK.
                        Utils.showDialog(this, titleStr, messageStr, getString(R.string.btn_close), { _, _ -> backActivityNext(orderId)})
                    }
                    else{
                        // 結果が失敗の時
                        Utils.showErrorDialog(this, getString(R.string.common_dialog_title_connecterror), getString(R.string.common_dialog_message_orderfailed), getString(R.string.btn_close), { _, _ -> endAcceptButton() })
                    }
                }
            }
        }else{
            runOnUiThread {
                // A timeout is treated like a pending order. It is retried under the same count
                // limit rather than shown as an error, so the user sees the error only after
                // cancellation.
                if (isTimeout) {
                    if (count<=15){
                        Thread.sleep(1000)
                        isOrderRequest(orderId, count+1)
                    }else{
                        cancelOrder(orderId)
                    }
                }else{
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this, title, message, getString(R.string.btn_close), { _, _ -> endAcceptButton() })
                }
            }
        }
    }

    /**
     * オーダーキャンセルを行う
     * @param orderId オーダーID
     */
    private fun cancelOrder(orderId:String) {

        LogUtils().d()
        // The app key for the cancel request is read from this private preferences file.
        val sp : SharedPreferences =  getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val cancelOrderRequest = CancelOrderRequest()
        cancelOrderRequest.cancelOrder.appKey = Utils.getAppKey(sp)
        cancelOrderRequest.cancelOrder.orderId = orderId
        CancelOrderManager(this, sp, cancelOrderRequest, { cancelOrderCallback(it, orderId) }).startProcess()
    }

    /**
     * オーダーキャンセルAPIのコールバック
     * @param result APIのレスポンス
     * @param orderId オーダーID
     */
    private fun cancelOrderCallback(result: ConnectionHelper2.Companion.Result<CancelOrderResult>, orderId: String) {

        LogUtils().d(result.status.toString() + ", orderId=$orderId")
        // エラーはどうするか
        runOnUiThread {
            Utils.dismissProgress()
            // Whatever the cancel status is, the timeout message is shown. This method is reached
            // only after polling gave up.
            Utils.showErrorDialog(this, getString(R.string.common_dialog_title_connecterror), getString(R.string.common_dialog_message_timeout), getString(R.string.btn_close), { _, _ -> endAcceptButton() })
        }

    }


    override fun onNewIntent(intent: Intent?) {
        LogUtils().d()
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see the newest one.
        setIntent(intent)
        // ここでIntentを変更した

    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        val data = InputGolfPackReservationInfoActivity.BackUpData()
        data.args = args
        // data.args is the same object the activity holds, so the flag is also set on the live
        // args. Args must be non-null here.
        data.args!!.firstFlag = true
        outState.putSerializable(InputGolfPackReservationInfoActivity.BackUpData.KEY, data)

    }

    private fun nextActivity() {
        LogUtils().d()
    }

    /**
     * オーダーIDを返して前のActivityへ戻る
     */
    private fun backActivityNext(orderId:String) {
        LogUtils().d("orderId: "+orderId)
        val reslt = Result()
        reslt.orderId = orderId
        val intent = Intent()
        intent.putExtra(InputGolfPackReservationInfoActivity.Result.KEY, reslt)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * 前のActivityへ戻る
     */
    private fun backActivity() {
        LogUtils().d()
        val result = InputGolfPackReservationInfoActivity.Result()
        val intent = Intent()
        intent.putExtra(InputGolfPackReservationInfoActivity.Result.KEY, result)
        // On back, an empty Result is still attached, so the caller can always read the extra. Its
        // orderId keeps its default.
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * 端末の「戻る」ボタンの処理
     */
    override fun onBackPressed() {
        LogUtils().d()
        backActivity()
    }

    class Args(activityID: Int) : CommonArgs.BaseArgs(activityID) {
        companion object {
            const val KEY = "InputGolfPackReservationInfoActivity.SendData"
        }

        /** ActivityID  */
        override var activityID: Int = activityID

        /** 車種情報  */
        var hireCarTypesObject: GetCarTypesResult.HireCarTypesObject? = null

        /** オンラインクレジットカードの数  */
        var onlineCreditCardCount = 0

        /** オンラインクレジットカード  */
        var onlineCreditCard: GetCreditCardResult.CreditCard = GetCreditCardResult.CreditCard()

        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null

        var firstFlag = false
    }

    /**
     * Stored in the saved-state Bundle as Serializable, so everything held in args must serialize
     * too.
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "InputGolfPackReservationInfoActivity.BackUp"
        }
        var args: Args? = null
    }

    class Result: Serializable {
        companion object {
            const val KEY = "InputGolfPackReservationInfoActivity.Result"
        }

        /**
         * Filled only on a successful order. It is left unchanged when the screen is cancelled.
         */
        var orderId = ""
    }
}
