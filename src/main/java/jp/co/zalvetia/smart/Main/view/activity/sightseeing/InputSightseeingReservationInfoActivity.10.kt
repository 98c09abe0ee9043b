package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.content.Context
import android.content.DialogInterface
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
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchResult

class InputSightseeingReservationInfoActivity : BaseActivity() {

    /**
     * Must hold a request with hireOrderDispatchRequest set before orderRequest or either callback
     * runs, since every use dereferences it with !!.
     */
    private var args: Args? = null

    /**
     * 上位Activityに返却するデータ
     */
    class Result : Serializable {

        companion object {
            const val KEY = "InputSightseeingReservationInfoActivity.Result"
        }

        var orderId: String = ""
    }

    private fun orderRequest() {
        LogUtils().d()

        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // 同一地点でないと明示されていなければ目的地は送らない
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation != false) {
            // A null isSameLocation also clears the destination; only an explicit false keeps it.
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = null
        }

        // Null and empty lists are both sent as null, so an empty transitPoints array never goes
        // out in the request.
        if ((args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints?.size ?: 0) == 0) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = null
        }
        // applierName is always overwritten with the passenger's kanjiName, whatever the caller
        // set.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.applierName = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName

        // 改行文字が入っていたら削除
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo?.replace("\r", "")?.replace("\n", "")
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks?.replace("\r", "")?.replace("\n", "")

        HireOrderDispatchManager(this@InputSightseeingReservationInfoActivity, preferences, args!!.hireOrderDispatchRequest!!) {
            hireOrderDispatchCallback(it)
        }.startProcess(Constans.PROCESS_NAME.HIRE_ORDER_DISPATCH, Constans.PROCESS_NAME.HIRE_ORDER_DISPATCH)
    }

    private fun hireOrderDispatchCallback(result: ConnectionHelper.Companion.Result<HireOrderDispatchResult>) {
        LogUtils().d(result.status.toString())

        var order: HireOrderDispatchResult.HireResultOrder? = null
        var errorTitle: String = ""
        var errorDescription: String = ""

        val data = result.data
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // With no response body, as on FAILED or TIMEOUT, the title and message lookups fall back
        // to OTHER_ERROR.
        val errorCode = data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (data?.success == true) { // データ無しは、一応エラー扱いとする

                    if (data?.response != null) {
                        // API処理成功
                        LogUtils().d("API処理成功:")
                        order = data.response

                    } else {
                        // API処理成功、レスポンス無し
                        LogUtils().d("API処理成功:レスポンス無し")
                        errorTitle = Utils.getErrorTitle(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                        errorDescription = String.format(
                                getString(R.string.common_dialog_message_hireorderdispatcherror)
                                , Utils.getErrorMessage(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                        )
                    }

                } else {
                    // API処理失敗
                    LogUtils().d("API処理失敗: errorCode = " + data?.errorCode)
                    // For a dispatch prohibition the title and message come from the response
                    // itself, not from local resources, so this branch expects a response with
                    // both display fields set.
                    if (data?.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
                        //配車規制
                        errorTitle = data!!.response!!.displayErrorTitle!!
                        errorDescription = data!!.response!!.displayErrorMessage!!
                    } else {
                        errorTitle = Utils.getErrorTitle(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                        errorDescription = String.format(
                                getString(R.string.common_dialog_message_hireorderdispatcherror)
                                , Utils.getErrorMessage(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                        )
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // responseCode is read from ConnectionHelper's companion and only logged; 0 stands
                // for no code.
                val httpStatusCode: Int = ConnectionHelper.responseCode?: 0
                LogUtils().d("HTTPエラー401以外: " + httpStatusCode)
                errorTitle = Utils.getErrorTitle(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                errorDescription = String.format(
                        getString(R.string.common_dialog_message_hireorderdispatcherror)
                        , Utils.getErrorMessage(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                )
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // A timeout always shows the fixed connection-error strings, whatever errorCode
                // holds.
                errorTitle = getString(R.string.common_dialog_title_connecterror)
                errorDescription = getString(R.string.common_dialog_message_hireorderdispatchtimeout)
            }
            else -> {

            }
        }

        // Only a response carrying order data starts the status polling, beginning at attempt 1.
        if (order != null) {
            // 配車依頼後の動作
            isOrderRequest(order.orderId, 1)
        } else {
            // Any status other than the three handled leaves order null and both strings empty, so
            // this dialog opens with an empty title and message.
            runOnUiThread {
                Utils.dismissProgress()
                Utils.showErrorDialog(
                        this@InputSightseeingReservationInfoActivity
                        , errorTitle
                        , errorDescription
                        , getString(R.string.btn_close)
                        , DialogInterface.OnClickListener { _, _ ->
                    endAcceptButton()
                })
            }
        }
    }

    // 配車リクエスト後の動作
    private fun isOrderRequest(orderId: String, count: Int) {
        LogUtils().d(count.toString() + " 回目の確認")

        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // APIリクエスト項目作成
        val request: GetHireOrderingHistoryDetailRequest = GetHireOrderingHistoryDetailRequest()
        request.getHireOrderingHistoryDetail.appCompanyCode = "000001"
        request.getHireOrderingHistoryDetail.appKey = Utils.getAppKey(preferences)
        request.getHireOrderingHistoryDetail.orderId = orderId
        request.getHireOrderingHistoryDetail.languageCode = LangUtil().GetLanguageCode()

        // orderId and count are carried into the callback so the next poll knows which order and
        // attempt it belongs to.
        GetHireOrderingHistoryDetailManager(this, preferences, request) { getHireOrderingHistoryDetailCallback(it, orderId, count) }
                .startProcess(Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL, Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL)

    }

    private fun getHireOrderingHistoryDetailCallback(result: ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>, orderId: String, count: Int) {
        LogUtils().d(result.status.toString())
        var order: GetHireOrderingHistoryDetailResult.GetHireOrderingHistoryDetailResponse? = null
        var errorTitle: String = ""
        var errorDescription: String = ""
        var dispError: Boolean = false

        val data = result.data
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val errorCode = data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (data!= null && data?.success == true) {
                    if (data.response != null) {
                        // API処理成功
                        LogUtils().d("API処理成功:")
                        order = data.response
                    } else {
                        // API処理成功、レスポンス無し
                        LogUtils().d("API処理成功:レスポンス無し")
                        errorTitle = Utils.getErrorTitle(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                        // Unlike the dispatch errors, the looked-up message is shown as is,
                        // without the hireorderdispatcherror format wrapper.
                        errorDescription = Utils.getErrorMessage(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                    }
                } else {
                    // API処理失敗
                    LogUtils().d("API処理失敗: errorCode = " + data?.errorCode)
                    errorTitle = Utils.getErrorTitle(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                    errorDescription = Utils.getErrorMessage(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                val httpStatusCode: Int = ConnectionHelper.responseCode?: 0
                LogUtils().d("HTTPエラー401以外: " + httpStatusCode)
                errorTitle = Utils.getErrorTitle(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                errorDescription = Utils.getErrorMessage(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // dispError is set only on a timeout; every other failure passes false together
                // with the attempt count.
                dispError = true
                errorTitle = getString(R.string.common_dialog_title_connecterror)
                errorDescription = getString(R.string.common_dialog_message_hireorderdispatchtimeout)
            }
            else -> {

            }
        }
        // Polling starts at count 1 and recurses while count <= 15, so up to 16 detail requests
        // with a one-second pause between each (about 15 s of waiting) run before cancelOrder. A
        // response whose orderResult is null means the dispatch result is not ready yet.
        if (order != null) {
            if (order.orderResult != null) {
                // 配車結果詳細を取得できれば結果を表示する
                runOnUiThread {
                    showOrderDetail(order, this@InputSightseeingReservationInfoActivity, orderId)
                }
            } else {
                // 15回確認していなければ継続
                if (count <= 15) {
                    // 確認間隔 1秒
                    Thread.sleep(1000)
                    // Thread.sleep blocks whichever thread delivered this callback, which is why
                    // the UI work here goes through runOnUiThread.
                    isOrderRequest(orderId, (count + 1))
                } else {
                    // 15回確認しても結果を取得できない場合は自動取消をかける
                    cancelOrder(orderId)
                }
            }
        } else {
            runOnUiThread {
                showHireOrderingHistoryDetailError(dispError, count, this@InputSightseeingReservationInfoActivity, orderId, errorTitle, errorDescription)
            }
        }
    }
}
