package jp.co.zalvetia.smart.Main.view.activity.otherhire

import android.content.Intent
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

class InputOtherHireReservationInfoActivity : BaseActivity() {


    class Args(override var activityID: Int) : CommonArgs.BaseArgs(activityID) {
        companion object {
            const val KEY = "InputOtherHireReservationInfoActivity.SendData"
        }

        var onlineCreditCard: GetCreditCardResult.CreditCard = GetCreditCardResult.CreditCard()
        var onlineCreditCardCount = 0
        var hireCarTypesObject: GetCarTypesResult.HireCarTypesObject? = null
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
        var firstFlag = false
    }

    /**
     * Stored with putSerializable, so Args and everything it holds must stay serializable.
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "InputOtherHireReservationInfoActivity.BackUp"
        }

        var args: Args? = null
    }

    private var args: Args? = null

    /**
     * 予約状況確認コールバック
     *
     * @param result    結果
     * @param orderId   オーダーID
     * @param count     問い合わせ回数
     */
    private fun getHireOrderingHistoryDetailCallback(result: ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>, orderId: String, count: Int) {
        // Requires args and its hireOrderDispatchRequest to be set, since the company code below
        // reads them with !!. The error code falls back to OTHER_ERROR when the reply carries no
        // data.
        LogUtils().d(result.status.toString())

        // 結果
        var response: GetHireOrderingHistoryDetailResult.GetHireOrderingHistoryDetailResponse? = null
        // エラータイトル
        var errorTitle = ""
        // エラーメッセージ
        var errorMessage = ""
        // タイムアウトフラグ
        var timeout = false

        // タクシー会社コード
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // エラーコード
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // success true without a response body is treated like a failed call, so no reply
                // is polled and the error dialog is shown.
                if (result.data?.success == true) {
                    if (result.data?.response != null) {
                        // 成功
                        LogUtils().d("API処理成功:")

                        // 結果退避
                        response = result.data?.response
                    } else {
                        // 失敗
                        LogUtils().d("API処理成功:レスポンス無し")

                        // エラータイトル、エラーメッセージ取得
                        errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    }
                } else {
                    // 失敗
                    LogUtils().d("API処理失敗: errorCode = " + result.data?.errorCode)

                    // エラータイトル、エラーメッセージ取得
                    errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                }
            }
            // Title and message come from the company code and the error code. A missing body
            // therefore uses the OTHER_ERROR texts.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // HTTPエラー401以外

                // レスポンスコード
                LogUtils().d("HTTPエラー401以外: " + ConnectionHelper.responseCode)

                // エラータイトル、エラーメッセージ取得
                errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // 未受信
                LogUtils().d("タイムアウト:")

                // タイムアウトフラグ立てる
                timeout = true

                // エラータイトル、エラーメッセージ取得
                errorTitle = getString(R.string.common_dialog_title_connecterror)
                errorMessage = getString(R.string.common_dialog_message_hireorderdispatchtimeout)
            }
            else -> {}
        }

        if (response != null) {
            // Only a successful reply that carries a response gets here. A null orderResult means
            // the dispatch is not decided yet, so it is asked again after a one-second wait. A
            // call with count 15 still asks again with 16, but a call with count 16 cancels the
            // order instead.
            if (response.orderResult == null) {
                // 未受信

                if (count <= 15) {
                    // 1秒待機
                    Thread.sleep(1000)

                    // 次の問い合わせ
                    isOrderRequest(orderId, count + 1)
                } else {
                    // オーダーキャンセル
                    cancelOrder(orderId)
                }
            } else {
                // 受信

                // UIスレッドで処理
                runOnUiThread {
                    // プログレスダイアログ閉じる
                    Utils.dismissProgress()

                    // 結果
                    if (response.orderResult!!) {
                        // 成功

                        // ダイアログタイトル
                        val dialogTitle =
                            response.viewInformation.dialogTitleWhenOrderAccepted
                                ?: getString(R.string.common_dialog_title_hireorderdispatchsuccess)
                        // ダイアログメッセージ
                        val dialogMessage =
                            response.viewInformation.dialogMessageWhenOrderAccepted
                                ?: getString(R.string.common_dialog_message_orderdispatchsuccess)

                        // ダイアログ表示
                        Utils.showDialog(
                            this@InputOtherHireReservationInfoActivity,
                            dialogTitle,
                            dialogMessage,
                            getString(R.string.btn_close),
                            { _, _ ->
                                // 次の画面へ
                                backActivityNext(orderId)
                            })
                    } else {
                        // 失敗

                        // エラータイトル
                        val errorTitle =
                            getString(R.string.common_dialog_title_connecterror)
                        // エラーメッセージ
                        val errorMessage = getString(R.string.common_dialog_message_orderfailed)

                        // ダイアログ表示
                        Utils.showErrorDialog(
                            this@InputOtherHireReservationInfoActivity,
                            errorTitle,
                            errorMessage,
                            getString(R.string.btn_close),
                            { _, _ ->
                                // アクティビティ終了処理
                                endAcceptButton()
                            })
                    }

                }
            }
        } else {
            // 失敗

            // UIスレッドで処理
            runOnUiThread {
                // A timeout is retried on the same count limit as an undecided reply. The progress
                // dialog stays open, because polling continues or ends in cancelOrder.
                if (timeout) {
                    // タイムアウトの場合、次の問い合わせ実施

                    if (count <= 15) {
                        Thread.sleep(1000)

                        // 次の問い合わせ
                        isOrderRequest(orderId, count + 1)
                    } else {
                        // オーダーキャンセル
                        cancelOrder(orderId)
                    }
                } else {
                    // プログレスダイアログ閉じる
                    Utils.dismissProgress()

                    // ダイアログ表示
                    Utils.showErrorDialog(
                        this@InputOtherHireReservationInfoActivity,
                        errorTitle,
                        errorMessage,
                        getString(R.string.btn_close),
                        { _, _ ->
                            // アクティビティ終了処理
                            endAcceptButton()
                        })
                }
            }
        }
    }

    /**
     * 予約キャンセル
     *
     * @param orderId   オーダーID
     */
    private fun cancelOrder(orderId: String) {
        LogUtils().d()

        // プリファレンス取得
        val preferences = getSharedPreferences("MKtaxi", 0)

        // リクエスト作成
        val request = CancelOrderRequest()
        // The app key comes from the same preferences instance that CancelOrderManager receives.
        request.cancelOrder.appKey = Utils.getAppKey(preferences)
        request.cancelOrder.orderId = orderId

        // 予約キャンセル開始
        CancelOrderManager(this, preferences, request,
            { result -> cancelOrderCallback(result, orderId) }).startProcess()
    }

    /**
     * キャンセルコールバック
     *
     * @param result    結果
     * @param orderId   オーダーID
     */
    private fun cancelOrderCallback(result: ConnectionHelper2.Companion.Result<CancelOrderResult>, orderId: String) {
        LogUtils().d(result.status.toString() + ", orderId=" + orderId)

        // Whatever the cancel result is, the user always gets the timeout error dialog and the
        // screen ends through endAcceptButton. The order is never reported as accepted from this
        // path.
        runOnUiThread {
            // プログレスダイアログ閉じる
            Utils.dismissProgress()

            // エラータイトル
            val errorTitle = getString(R.string.common_dialog_title_connecterror)
            // エラーメッセージ
            val errorMessage = getString(R.string.common_dialog_message_timeout)

            // ダイアログ表示
            Utils.showErrorDialog(
                this, errorTitle, errorMessage, getString(R.string.btn_close),
                { _, _ ->
                    // アクティビティ終了処理
                    endAcceptButton()
                })
        }
    }

    /**
     * Replaces the stored intent so later getIntent() calls see the newest one, not the one that
     * first started the activity.
     */
    override fun onNewIntent(intent: Intent) {
        LogUtils().d()

        super.onNewIntent(intent)

        // intentセット
        setIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()

        super.onSaveInstanceState(outState)

        // 引継ぎデータ
        val backUpData = BackUpData()
        backUpData.args = args
        // backUpData.args refers to the same object as args, so this also sets firstFlag on the
        // live args. It throws if args is still null when state is saved.
        backUpData.args!!.firstFlag = true

        // 引き継ぎデータ退避
        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    /**
     * 次画面に進む
     *
     */
    private fun nextActivity() {
        LogUtils().d()

    }

    /**
     * オーダーID返す
     *
     * @param orderId   オーダーID
     */
    private fun backActivityNext(orderId: String) {
        LogUtils().d("orderId: $orderId")

        // 結果セット
        val result = Result()
        result.orderId = orderId

        // アクティビティ終了
        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        // The caller reads the accepted order's ID from the Result under Result.KEY.
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * 前画面に戻る
     *
     */
    private fun backActivity() {
        LogUtils().d()

        // 結果セット
        val result = Result()

        // アクティビティ終了
        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        // An empty Result is still attached, so the caller can always read Result.KEY. Its orderId
        // stays "".
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Back always returns RESULT_CANCELED through backActivity instead of the default back
     * handling.
     */
    override fun onBackPressed() {
        LogUtils().d()

        backActivity()
    }

    class Result : Serializable {
        companion object {
            const val KEY = "InputOtherHireReservationInfoActivity.Result"
        }

        /**
         * Stays "" unless an order was accepted.
         */
        var orderId: String = ""

    }
}
