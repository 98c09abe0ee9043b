package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.content.Context
import android.content.DialogInterface
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireFeeManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeResult
import jp.co.zalvetia.smart.Main.model.api.common.Location

class InputGolfPackReservationInfoActivity : BaseActivity() {
    class Result : Serializable {
        var orderId = ""

        companion object {
            const val KEY = "InputGolfPackReservationInfoActivity.Result"
        }
    }

    private var args: Args? = null

    /**
     * 料金表示処理
     */
    private fun displayFee() {
        LogUtils().d()        // 料金取得のエラーチェック
        // Counts required inputs that are still missing; the fee is requested only when the count
        // stays 0.
        var isInputComplete = 0
        // 予約日時
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
            isInputComplete++
        }
        // 下車時間
        if (!args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
        } else {
            isInputComplete++
        }
        // 車種
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId != -1) {
        } else {
            isInputComplete++
        }
        // 出発地
        if (!args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()) {
        } else {
            isInputComplete++
        }
        // 出発地=目的地でない
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false) {
            // The destination is required only when isSameLocation is exactly false, so a null
            // flag skips this check as well.
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress.isNullOrBlank()) {
                isInputComplete++
            }
        }

        // Clears the old fare and redraws it before any request, so a stale price never stays on
        // screen while inputs are incomplete or a new fee is loading.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = 0
        displayPrice()

        if (isInputComplete == 0) {
            getFee()
        }
    }

    /**
     * 料金取得API処理
     */
    private fun getFee() {
        LogUtils().d()
        // プログレスバー表示
        Utils.showProgress(this, layoutInflater)

        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // パラメータ設定
        val request = GetHireFeeRequest()
        request.getHireFee.appCompanyCode = "000001"
        request.getHireFee.appKey = Utils.getAppKey(sharedPreferences)

        request.getHireFee.taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        request.getHireFee.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        request.getHireFee.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        request.getHireFee.endDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime
        request.getHireFee.carTypeId = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId
        request.getHireFee.departureAddress = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.address
        request.getHireFee.departurePoint.location =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location
        request.getHireFee.sameLocation = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation
        // Destination fields are sent only when isSameLocation is exactly false. When displayFee
        // calls this, the check above has already ensured a destination with a non-blank display
        // address.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false) {
            request.getHireFee.destinationAddress =
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.address
            request.getHireFee.destinationPoint = Location()
            request.getHireFee.destinationPoint!!.location =
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.locationPoint.location
        }
        // A null option list is sent as null, while an empty list is sent as an empty list. Only
        // hireOptionSettingId is copied for each option.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions == null) {
            request.getHireFee.hireOptions = null
        } else {
            request.getHireFee.hireOptions = arrayListOf()
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions?.forEach {
                val hireOptions = GetHireFeeRequest.HireOptions()
                hireOptions.hireOptionSettingId = it.hireOptionSettingId
                request.getHireFee.hireOptions!!.add(hireOptions)
            }
        }

        // 送信
        val getHireFee = GetHireFeeManager(this, sharedPreferences, request) { getHireFeeCallback(it) }
        getHireFee.startProcess(Constans.PROCESS_NAME.GET_HIRE_FEE, Constans.PROCESS_NAME.GET_HIRE_FEE)
    }

    /**
     * 料金取得コールバック処理
     */
    private fun getHireFeeCallback(result: ConnectionHelper.Companion.Result<GetHireFeeResult>) {
        LogUtils().d(result.status.toString())
        // The manager's callback may not arrive on the main thread, so all views and dialogs are
        // handled inside runOnUiThread.
        runOnUiThread {
            val status = result.status
            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            // When the result carries no data, OTHER_ERROR is used to pick the dialog title and
            // message.
            val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
            var response: GetHireFeeResult.GetHireFeeResponse? = null
            val title: String
            val message: String
            when (status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    if (result.data?.success == true) {
                        // A successful call without a response body is treated as an error and
                        // shows the fee dialog message.
                        if (result.data?.response != null) {
                            LogUtils().d("API処理成功:")
                            response = result.data?.response
                            title = ""
                            message = ""
                        } else {
                            // 処理対象データなし
                            LogUtils().d("API処理成功:レスポンス無し")
                            title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                            message = String.format(
                                getString(R.string.golfpack_fee_dialog_message),
                                Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                            )
                        }
                    } else {
                        LogUtils().d("API処理失敗: errorCode = " + result.data?.errorCode)
                        title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        message = String.format(
                            getString(R.string.golfpack_fee_dialog_message),
                            Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                        )
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    LogUtils().d("HTTPエラー401以外: " + ConnectionHelper.responseCode)
                    title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    message = String.format(
                        getString(R.string.golfpack_fee_dialog_message),
                        Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    )
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    title = getString(R.string.common_dialog_title_connecterror)
                    message = getString(R.string.common_dialog_message_timeout)
                }
                else -> {
                    // Any other status leaves response null, so the error dialog is still shown,
                    // here with an empty title and message.
                    title = ""
                    message = ""
                }
            }
            // プログレスバー除去
            Utils.dismissProgress()
            if (response != null) {
                setFee(response)
            } else {
                // ダイアログ表示
                Utils.showErrorDialog(
                    this,
                    title,
                    message,
                    getString(R.string.btn_close),
                    null,
                    getString(R.string.btn_retry),
                    { _: DialogInterface, _: Int ->
                        // 料金取得API呼び出し
                        getFee()
                    }
                )
            }
        }
    }

    /**
     * 料金取得後の処理
     * @param fareInfo 料金情報
     */
    private fun setFee(fareInfo: GetHireFeeResult.GetHireFeeResponse) {
        LogUtils().d()
        // The fare is stored in the shared request before redrawing, so displayPrice reads the new
        // value.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = fareInfo.totalFee.toInt()
        // 料金設定
        displayPrice()
    }
}
