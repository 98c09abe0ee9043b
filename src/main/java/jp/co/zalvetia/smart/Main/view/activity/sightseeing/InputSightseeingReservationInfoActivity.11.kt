package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CancelOrderManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseResult
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class InputSightseeingReservationInfoActivity : BaseActivity() {

    companion object {
        // タイムアウトリトライ回数
        val RETRY_COUNR = 15
    }

    // ----------------------------------------------------------------

    // 遷移引数
    private var args: Args? = null

    // ----------------------------------------------------------------

    // 遷移引数クラス
    class Args(override var activityID: Int) : CommonArgs.BaseArgs(activityID) {

        companion object {
            // ハンドルキー
            const val KEY = "InputSightseeingReservationInfoActivity" + ".SendData"
        }

        // 初回起動フラグ
        var firstFlag: Boolean = false

        // 車種情報オブジェクト
        var hireCarTypesObject: GetCarTypesResult.HireCarTypesObject? = null

        // モデルコース情報
        var modelCourse: GetHireModelCourseResult.ResponseModelCourse? = null

        // クレジットカード
        var onlineCreditCard = GetCreditCardResult.CreditCard()
        // クレジットカード数
        var onlineCreditCardCount: Int = 0

        // オーダー情報
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
    }

    // 前画面引数クラス
    class Result : Serializable {

        companion object {
            // ハンドルキー
            const val KEY = "InputSightseeingReservationInfoActivity" + ".Result"
        }

        // 予約番号
        var orderId: String = ""

    }

    // ▽ 復元データ

    // バックアップデータ
    class BackUpData : Serializable {

        companion object {
            // ハンドルキー
            const val KEY = "InputSightseeingReservationInfoActivity" + ".BackUp"
        }

        var args: Args? = null
    }

    // ▲ 復元データ

    // 配車リクエスト成功のリスナー処理
    private fun handleHireOrderingHistoryDetail(response: GetHireOrderingHistoryDetailResult.GetHireOrderingHistoryDetailResponse, activity: InputSightseeingReservationInfoActivity, orderId: String) {

        // プログレスクローズ
        Utils.dismissProgress()

        // 配車リクエスト完了かどうか
        val result = response.orderResult!!
        // orderResult must be non-null here, or the !! throws before the progress state is acted
        // on.
        if (result) {

            // 配車完了のダイアログを表示
            Utils.showDialog(
                activity,
                response.viewInformation.dialogTitleWhenOrderAccepted
                    ?: activity.getString(R.string.common_dialog_title_hireorderdispatchsuccess),
                response.viewInformation.dialogMessageWhenOrderAccepted
                    ?: activity.getString(R.string.common_dialog_message_orderdispatchsuccess),
                activity.getString(R.string.btn_close),
                { _, _ ->
                    // 前画面へ結果を返す
                    activity.backActivityNext(orderId)
                }
            )

        } else {

            // 配車リクエスト失敗を表示
            Utils.showErrorDialog(
                activity,
                activity.getString(R.string.common_dialog_title_connecterror),
                activity.getString(R.string.common_dialog_message_orderfailed),
                activity.getString(R.string.btn_close),
                { _, _ -> activity.endAcceptButton() }
            )

        }

    }

    // 配車リクエスト失敗のリスナー処理
    private fun retryHireOrderingHistoryDetail(
        isTimeout: Boolean,
        count: Int,
        activity: InputSightseeingReservationInfoActivity,
        orderId: String,
        title: String,
        errorMessage: String
    ) {

        // Only a timeout leads to polling again. Any other failure ends the request with the given
        // title and message, and closing the dialog re-enables the accept button.
        if (isTimeout) {
            // Re-checks continue while count is at most RETRY_COUNR, and each pass waits one
            // second first, so the wait grows by about a second per pass before the order is
            // cancelled.
            if (count <= RETRY_COUNR) {
                // 1秒待ってから再確認する
                Thread.sleep(1000)
                activity.isOrderRequest(orderId, count + 1)
            } else {
                // キャンセルオーダーをリクエストする
                activity.cancelOrder(orderId)
            }
        } else {

            // プログレスを閉じる
            Utils.dismissProgress()

            Utils.showErrorDialog(
                activity,
                title,
                errorMessage,
                activity.getString(R.string.btn_close),
                { _, _ -> activity.endAcceptButton() }
            )

        }

    }

    // キャンセルオーダーを行う
    private fun cancelOrder(orderId: String) {

        LogUtils().d()

        val prefs = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val sendData = CancelOrderRequest()
        sendData.cancelOrder.appKey = Utils.getAppKey(prefs)
        // The cancel request targets the same orderId that was being polled.
        sendData.cancelOrder.orderId = orderId

        CancelOrderManager(this, prefs, sendData, { result ->
            cancelOrderCallback(result, orderId) }).startProcess()
    }

    // キャンセルオーダーのコールバック
    private fun cancelOrderCallback(result: ConnectionHelper2.Companion.Result<CancelOrderResult>, orderId: String) {
        LogUtils().d(result.status.toString() + ", orderId=" + orderId)
        // The cancel callback can arrive off the main thread, so the dialog is shown on the UI
        // thread. The result status is only logged, and the timeout error appears whatever it is.
        this.runOnUiThread {

            // プログレスを閉じる
            Utils.dismissProgress()

            // エラーを表示
            Utils.showErrorDialog(
                this,
                getString(R.string.common_dialog_title_connecterror),
                getString(R.string.common_dialog_message_timeout),
                getString(R.string.btn_close),
                { _, _ -> endAcceptButton() }
            )
        }
    }

    // ----------------------------------------------------------------

    override fun onNewIntent(intent: Intent) {
        LogUtils().d()
        super.onNewIntent(intent)
        // This replaces the stored intent, so later getIntent calls see the newest one.
        setIntent(intent)
    }

    // ----------------------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        // 復元情報
        val backupdata = BackUpData()
        backupdata.args = args
        // backupdata.args is the same object as args, so this also sets firstFlag on the live
        // args. After a restore the flag marks that this is not the first launch.
        backupdata.args!!.firstFlag = true

        // オブジェクトをバンドルに格納する
        outState.putSerializable(BackUpData.KEY, backupdata)
    }

    private fun nextActivity() {
        LogUtils().d()
    }

    // ----------------------------------------------------------------

    private fun backActivityNext(orderId: String) {
        LogUtils().d("orderId: " + orderId)

        val result = Result()
        result.orderId = orderId

        // 前画面へ戻る設定
        val intent = Intent()
        // The caller reads the reservation number from Result.KEY alongside RESULT_OK.
        intent.putExtra(Result.KEY, result)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun backActivity() {
        LogUtils().d()

        val result = Result()

        // 前画面へ戻る設定
        val intent = Intent()
        // On back, an empty Result is still returned, so its orderId stays "" with
        // RESULT_CANCELED.
        intent.putExtra(Result.KEY, result)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    // ----------------------------------------------------------------

    override fun onBackPressed() {
        LogUtils().d()

        // 前画面へ
        backActivity()
    }


}
