package jp.co.zalvetia.smart.Main.view.activity.otherhire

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

class InputOtherHireReservationInfoActivity : BaseActivity() {

    companion object

    class Result : Serializable {
        companion object {
            const val KEY = "InputOtherHireReservationInfoActivity.Result"
        }

        var orderId: String = ""

    }
    private var args: Args? = null

    /**
     * 他社タクシー配車コールバック
     */
    private fun hireOrderDispatchCallback(result: ConnectionHelper.Companion.Result<HireOrderDispatchResult>) {
        LogUtils().d(result.status.toString())
        var resultTitle: String? = ""
        var resultMsg: String? = ""
        val status = result.status
        // Reads the company code from the request held in args, so args and its dispatch request
        // must be set before this callback runs.
        val taxicompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // With no response body the error code falls back to OTHER_ERROR, so the title and message
        // lookups always get a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        var order: HireOrderDispatchResult.HireResultOrder? = null
        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data?.success == true) {
                    if (result.data?.response != null) {
                        LogUtils().d("API処理成功:")
                        order = result.data?.response
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        resultTitle = Utils.getErrorTitle(this, taxicompanyCode, errorCode)
                        resultMsg = String.format(
                            getString(R.string.common_dialog_message_hireorderdispatcherror),
                            Utils.getErrorMessage(this, taxicompanyCode, errorCode)
                        )
                    }
                } else {
                    LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
                    //データ取得失敗
                    if (result.data?.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
                        resultTitle = result.data!!.response!!.displayErrorTitle!!
                        resultMsg = result.data!!.response!!.displayErrorMessage!!
                    } else {
                        resultTitle = Utils.getErrorTitle(this, taxicompanyCode, errorCode)
                        resultMsg = String.format(
                            getString(R.string.common_dialog_message_hireorderdispatcherror),
                            Utils.getErrorMessage(this, taxicompanyCode, errorCode)
                        )
                    }

                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {

                val responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー401以外: $responseCode")
                resultTitle = Utils.getErrorTitle(this, taxicompanyCode, errorCode)
                resultMsg = String.format(
                    getString(R.string.common_dialog_message_hireorderdispatcherror),
                    Utils.getErrorMessage(this, taxicompanyCode, errorCode)
                )

            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")

                resultTitle = getString(R.string.common_dialog_title_connecterror)
                resultMsg = getString(R.string.common_dialog_message_hireorderdispatchtimeout)
            }
            else -> {}
        }
        // Only a non-null order goes on to the confirmation lookup. Every other outcome shows the
        // error dialog, including statuses outside the three handled ones, which leave the title
        // and message empty.
        if (order != null) {
            // This is the first confirmation attempt, so countSuccess starts at 1.
            isOrderRequest(order.orderId, 1)
        } else {
            // Dismissing the progress and showing the dialog are posted to the UI thread; closing
            // the dialog calls endAcceptButton.
            runOnUiThread {
                Utils.dismissProgress()
                Utils.showErrorDialog(
                    this, resultTitle, resultMsg, getString(R.string.btn_close),
                    { dialogInterface, i ->
                        endAcceptButton()
                    }
                )
            }
        }
    }

    /**
     * 配車申し込み
     */
    private fun orderRequest() {
        // The request in args is changed in place before sending, so a later send reuses the
        // already trimmed values.
        LogUtils().d()

        val pref = this.getSharedPreferences("MKtaxi", MODE_PRIVATE)

        //isSameLocationがfalse以外の場合は目的地を送らない
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation != false) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = null
        }

        //経由地が無い場合
        if ((args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints?.size ?: 0) == 0) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = null
        }

        // routeSpotsの確認
        if ((args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder?.routeSpots?.size ?: 0) == 0) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder = null
        }

        //経由地は送らない
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = null

        //配車申込の場合申込者名を指定
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.applierName =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName

        //配車申込の場合メモの改行をなくす
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo?.replace(
                "\r", ""
            )?.replace("\n", "")
        // Both memo and remarks lose CR and LF, so "a\r\nb" becomes "ab"; a null value stays null.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks?.replace("\r", "")
                ?.replace("\n", "")

        //配車申込
        HireOrderDispatchManager(
            this,
            pref,
            args!!.hireOrderDispatchRequest!!,
            this::hireOrderDispatchCallback
        ).startProcess(
            Constans.PROCESS_NAME.HIRE_ORDER_DISPATCH, Constans.PROCESS_NAME.HIRE_ORDER_DISPATCH
        )
    }

    /**
     * 配車成功確認
     */
    private fun isOrderRequest(orderId: String, countSuccess: Int) {
        LogUtils().d(countSuccess.toString() + " 回目の確認")
        val pref = this.getSharedPreferences("MKtaxi", MODE_PRIVATE)
        val request =
            GetHireOrderingHistoryDetailRequest()
        // The app company code is fixed here, while the app key and language come from preferences
        // and the device setting.
        request.getHireOrderingHistoryDetail.appCompanyCode = "000001"
        request.getHireOrderingHistoryDetail.appKey = Utils.getAppKey(pref)
        request.getHireOrderingHistoryDetail.orderId = orderId
        request.getHireOrderingHistoryDetail.languageCode = LangUtil().GetLanguageCode()
        /**
         * 配車成功結果確認処理をかける
         */
        GetHireOrderingHistoryDetailManager(
            this, pref, request
        ) {
            // Passes orderId and countSuccess on, so the detail callback knows which order and
            // which attempt it is handling.
            getHireOrderingHistoryDetailCallback(it, orderId, countSuccess)
        }.startProcess(
            Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL,
            Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL
        )
    }

}
