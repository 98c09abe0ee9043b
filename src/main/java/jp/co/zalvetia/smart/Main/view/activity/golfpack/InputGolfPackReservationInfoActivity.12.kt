package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.content.Context
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireOrderingHistoryDetailManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.HireOrderDispatchManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchResult

class InputGolfPackReservationInfoActivity : BaseActivity() {

    private var args: Args? = null

    /**
     * Serializable so it can be stored under KEY.
     */
    class Result : Serializable {
        /** 予約番号 */
        var orderId: String = ""

        companion object {
            const val KEY = "InputGolfPackReservationInfoActivity.Result"
        }
    }

    /**
     * 配車依頼送信
     */
    private fun orderRequest() {
        LogUtils().d()
        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // Both args and its hireOrderDispatchRequest must be set before sending, or this throws.
        args!!.hireOrderDispatchRequest!!.run {
            hireOrderDispatch.run {
                // 行き先同じの場合、行き先に送信しない
                if (isSameLocation != false) {
                    destination = null
                    transitPoints = null
                }
                // An empty transit list is sent as null, so the request never carries an empty
                // array.
                if ((transitPoints?.size ?: 0) == 0) {
                    transitPoints = null
                }
                toGolfCourseTransitPoints.run {
                    // Inside this run, this is the current toGolfCourseTransitPoints value; an
                    // empty or missing list is normalised to null like transitPoints.
                    if ((this?.size ?: 0) == 0) {
                        toGolfCourseTransitPoints = null
                    }
                }

                val passenger = passenger
                // 申請者名を乗客の漢字氏名から設定
                applierName = passenger.kanjiName

                // 改行コードを除去
                departure.memo = departure.memo?.replace("\r", "")?.replace("\n", "")

                // Both CR and LF are stripped, so "a\r\nb" becomes "ab"; a null remarks stays
                // null.
                remarks = remarks?.replace("\r", "")
                remarks = remarks?.replace("\n", "")

            }
        }
        // 配車処理
        val manager = HireOrderDispatchManager(this, preferences, args!!.hireOrderDispatchRequest!!) {
            // 配車依頼結果取得コールバック
            hireOrderDispatchCallback(it)
        }
        manager.startProcess(Constans.PROCESS_NAME.HIRE_ORDER_DISPATCH, Constans.PROCESS_NAME.HIRE_ORDER_DISPATCH)
    }

    private fun hireOrderDispatchCallback(result: ConnectionHelper.Companion.Result<HireOrderDispatchResult>) {
        LogUtils().d(result.status.toString())
        /***
         *
         * ○分岐条件
         * 「status = SUCCESS」の場合
         * 配車処理成功
         * 「status = TIMEOUT」の場合
         * 「status = FAILED」の場合
         * 配車処理失敗
         *
         * ○分岐条件
         * 「data.success = false」の場合
         * エラーコード
         */
        var errorTitle = ""
        var errorMessage = ""
        val status = result.status
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val data = result.data
        // When data or its errorCode is null, the OTHER_ERROR code drives the error title and
        // message.
        val errorCode: String = data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        var response: HireOrderDispatchResult.HireResultOrder? = null
        // Any other status leaves response null and both texts empty, so the error dialog opens
        // with blank title and message.
        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> when {
                data?.success == true -> when {
                    data.response != null -> {
                        // 配車処理成功
                        LogUtils().d("API処理成功:")
                        // レスポンスを保持
                        response = data.response
                    }
                    else -> {
                        // 配車処理失敗
                        LogUtils().d("API処理成功:レスポンス無し")
                        // エラーメッセージ
                        errorMessage = String.format(getString(R.string.common_dialog_message_hireorderdispatcherror), Utils.getErrorMessage(this, taxiCompanyCode, errorCode))
                        // エラータイトル
                        errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    }
                }
                else -> {
                    LogUtils().d("API処理失敗: errorCode = ${data?.errorCode}")
                    when {
                        // Dispatch prohibition requires a response holding both display fields;
                        // the server's own title and message are shown instead of the local ones.
                        data?.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value -> {
                            // 表示エラータイトル & 表示エラーメッセージ
                            errorTitle = data!!.response!!.displayErrorTitle!!
                            errorMessage = data.response!!.displayErrorMessage!!
                        }
                        else -> {
                            // API処理失敗
                            // エラーメッセージ
                            errorMessage = String.format(getString(R.string.common_dialog_message_hireorderdispatcherror), Utils.getErrorMessage(this, taxiCompanyCode, errorCode))
                            // エラータイトル
                            errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        }
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // FAILED still builds its text from errorCode, which is OTHER_ERROR unless data
                // carried a code.
                val errorResponseCode = ConnectionHelper.responseCode
                LogUtils().d("HTTPエラー401以外: $errorResponseCode")

                // エラーメッセージ
                errorMessage = String.format(getString(R.string.common_dialog_message_hireorderdispatcherror), Utils.getErrorMessage(this, taxiCompanyCode, errorCode))
                // エラータイトル
                errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // 接続エラーのタイトルとタイムアウトのメッセージ
                errorTitle = getString(R.string.common_dialog_title_connecterror)
                errorMessage = getString(R.string.common_dialog_message_hireorderdispatchtimeout)
            }
            else -> {}
        }
        // 配車処理成功の場合、ポップアップを閉じずに、配車状態確認の処理を行う。(1回目)
        // 配車処理失敗の場合、ポップアップを閉じ、エラーダイアログを表示する。
        if (response != null) {
            // 成功
            isOrderRequest(response.orderId, 1)
        } else {
            // 異常 ポップアップを消す
            runOnUiThread{
                // The progress popup is dismissed only on failure; on success it stays open
                // through the order status checks.
                Utils.dismissProgress()
                // 配車失敗のエラーダイアログ
                Utils.showErrorDialog(this, errorTitle, errorMessage, getString(R.string.btn_close),
                { _, _ ->
                    endAcceptButton()
                })
            }
        }
    }

    /**
     * count is the attempt number, starting at 1 from the dispatch callback.
     */
    private fun isOrderRequest(orderId: String, count: Int) {
        LogUtils().d("$count 回目の確認")

        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = GetHireOrderingHistoryDetailRequest()
        request.run {
            getHireOrderingHistoryDetail.run {
                appCompanyCode = "000001"
                appKey = Utils.getAppKey(preferences)
                this.orderId = orderId
                languageCode = LangUtil().GetLanguageCode()
            }
        }
        // orderId and count are passed on so the callback knows which order and which attempt it
        // is handling.
        val manager = GetHireOrderingHistoryDetailManager(this, preferences, request) {
            // 注文履歴詳細取得結果コールバック
            getHireOrderingHistoryDetailCallback(it, orderId, count)
        }
        manager.startProcess(Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL, Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL)
    }

}
