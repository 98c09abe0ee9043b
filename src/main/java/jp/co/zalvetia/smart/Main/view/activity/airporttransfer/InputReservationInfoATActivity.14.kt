package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferOptionsManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsResult
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class InputReservationInfoATActivity : BaseActivity() {

    companion object

    private lateinit var preferences: SharedPreferences

    // 前画面から受け取る, および, 前画面に返す値
    var startArgs = StartArgs()

    /**
     * Handles the car-type fetch result. onSuccessCallback runs only when the HTTP call succeeds
     * and the response reports success. Every error path hides the progress indicator and then
     * shows a dialog whose retry button re-runs getCarTypes with the same time and callback.
     */
    private fun getCarTypesCallback(
        result: ConnectionHelper.Companion.Result<GetCarTypesResult>,
        activity: InputReservationInfoATActivity,
        onSuccessCallback: () -> Unit,
        companyCode: String?,
        errorCode: String,
        time: CommonArgs.OrderTime?
    ) {
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // Successful http access
                LogUtils().d("HTTP成功:")
                if (result.data!!.success) {
                    activity.startArgs.carTypeResponse = result.data!!.response!!

                    // success
                    onSuccessCallback()
                } else {
                    // Error
                    Utils.dismissProgress()
                    run {
                        Utils.showErrorDialog(
                            activity,
                            Utils.getErrorTitle(activity, companyCode, errorCode),
                            Utils.getErrorMessage(activity, companyCode, errorCode),
                            activity.getString(R.string.btn_close),
                            null,
                            activity.getString(R.string.btn_retry)
                        ) { dialog, which ->
                            Utils.showProgress(activity, activity.layoutInflater)
                            activity.getCarTypes(time, onSuccessCallback)
                        }
                    }
                    return@getCarTypesCallback
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // HTTP error.
                LogUtils().d("HTTPエラー: ${ConnectionHelper.getResponseCode()}")
                Utils.dismissProgress()
                run {
                    Utils.showErrorDialog(
                        activity,
                        Utils.getErrorTitle(activity, companyCode, errorCode),
                        Utils.getErrorMessage(activity, companyCode, errorCode),
                        activity.getString(R.string.btn_close),
                        null,
                        activity.getString(R.string.btn_retry)
                    ) { dialog, which ->
                        Utils.showProgress(activity, activity.layoutInflater)
                        activity.getCarTypes(time, onSuccessCallback)
                    }
                }
                return@getCarTypesCallback
            }
            // A timeout uses the fixed connection-error title and message rather than the
            // company-specific error text.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // Timeout
                LogUtils().d("タイムアウト:")
                Utils.dismissProgress()
                Utils.showErrorDialog(
                    activity,
                    activity.getString(R.string.common_dialog_title_connecterror),
                    activity.getString(R.string.common_dialog_message_timeout),
                    activity.getString(R.string.btn_close),
                    null,
                    activity.getString(R.string.btn_retry)
                ) { dialog, which ->
                    Utils.showProgress(activity, activity.layoutInflater)
                    activity.getCarTypes(time, onSuccessCallback)
                }
                return@getCarTypesCallback
            }
            else -> {}
        }
    }

    /**
     * 予約空港送迎の車種自動設定.
     */
    internal fun initDefaultCarTypeOfOrder() {
        // Call this only after a successful car-type fetch has stored carTypeResponse. Both it and
        // its airportTransferCarTypes must be non-null.
        val types = startArgs.carTypeResponse!!.airportTransferCarTypes!!
        if (startArgs.orderDispatchRequest.orderDispatch.carTypes.isEmpty()) {
            // 車種選択が無い場合は、既定車種を選択する.
            val defaultCarType = types.firstOrNull { it.isDefault }
            if (defaultCarType != null) {
                startArgs.orderDispatchRequest.orderDispatch.carTypes.add(defaultCarType.airportTransferCarTypeId)
            } else {
                // When no entry is flagged default, the first one listed is used. An empty types
                // list makes first() throw, so the response must hold at least one car type.
                startArgs.orderDispatchRequest.orderDispatch.carTypes.add(types.first().airportTransferCarTypeId)
            }
        } else {
            // 車種選択済みの場合は、選択済み車種がリストに存在しているかを確認する.存在しない場合は、再帰呼び出しで既定車種を選択する.
            val airportTransferCarTypeId = startArgs.orderDispatchRequest.orderDispatch.carTypes.first()
            val exists = types.firstOrNull { it.airportTransferCarTypeId == airportTransferCarTypeId }
            if (exists == null) {
                startArgs.orderDispatchRequest.orderDispatch.carTypes.clear()
                // After clear() the list is empty, so this call always takes the first branch. The
                // recursion therefore goes only one level deep and replaces a stale selection with
                // the default car type.
                initDefaultCarTypeOfOrder()
            }
        }
    }

    internal fun getAirportTransferOptions(
        reservationDate: CommonArgs.OrderTime?, onSuccessCallback: () -> Unit,
    ) {
        LogUtils().d()
        // get airport option
        val airportOptionRequest = GetAirportTransferOptionsRequest()
        airportOptionRequest.getAirportTransferOptions.appCompanyCode = "000001"
        airportOptionRequest.getAirportTransferOptions.appKey = Utils.getAppKey(preferences)
        // companyCodes must be non-empty, or first() throws before any request is made.
        airportOptionRequest.getAirportTransferOptions.taxiCompanyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()
        airportOptionRequest.getAirportTransferOptions.landmarkId = startArgs.selectedAirportTransferSpot.landmark.landmarkId
        airportOptionRequest.getAirportTransferOptions.languageCode = LangUtil().GetLanguageCode()
        // A null reservationDate means "now" in Japan time. Retries pass the same null along, so
        // each retry asks about the time at which it is sent.
        if (reservationDate == null) {
            airportOptionRequest.getAirportTransferOptions.reserveDatetime = Utils.orderTimeToIso(Utils.japanNow)
        } else {
            airportOptionRequest.getAirportTransferOptions.reserveDatetime = Utils.orderTimeToIso(reservationDate)
        }
        GetAirportTransferOptionsManager(
            this, preferences, airportOptionRequest,
            {
                getAirportTransferOptionsCallback(it, reservationDate, onSuccessCallback)
            },
        ).startProcess(Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_OPTIONS)
    }

    private fun getAirportTransferOptionsCallback(
        result: ConnectionHelper.Companion.Result<GetAirportTransferOptionsResult>,
        reservationDate: CommonArgs.OrderTime?, onSuccessCallback: () -> Unit,
    ) {
        LogUtils().d()
        // firstOrNull is used here, so the error title and message lookups may receive a null
        // company code.
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        // Falls back to OTHER_ERROR when there is no response body or it carries no errorCode, as
        // with FAILED or TIMEOUT.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        // The status check, dialogs and onSuccessCallback all run on the UI thread, whichever
        // thread the manager delivers the result on.
        runOnUiThread {
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    // Successful http access
                    LogUtils().d("HTTP成功:")
                    if (result.data!!.success) {
                        // The options list is required on success. The settings are stored as
                        // returned, which may be null.
                        startArgs.airportTransferOptions = result.data!!.response!!.airportTransferOptions!!
                        startArgs.airportTransferSetting = result.data!!.response!!.airportTransferSettings
                        // success
                        onSuccessCallback()
                    } else {
                        // Error
                        Utils.dismissProgress()
                        run {
                            Utils.showErrorDialog(
                                this@InputReservationInfoATActivity,
                                Utils.getErrorTitle(this@InputReservationInfoATActivity, companyCode, errorCode),
                                Utils.getErrorMessage(this@InputReservationInfoATActivity, companyCode, errorCode),
                                getString(R.string.btn_close),
                                null,
                                getString(R.string.btn_retry)
                            ) { dialog, which ->
                                Utils.showProgress(this@InputReservationInfoATActivity, layoutInflater)
                                getAirportTransferOptions(reservationDate, onSuccessCallback)
                            }
                        }
                        // Ends the UI-thread block so that an error never reaches
                        // onSuccessCallback.
                        return@runOnUiThread
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // HTTP error.
                    LogUtils().d("HTTPエラー: ${ConnectionHelper.getResponseCode()}")
                    Utils.dismissProgress()
                    run {
                        Utils.showErrorDialog(
                            this@InputReservationInfoATActivity,
                            Utils.getErrorTitle(this@InputReservationInfoATActivity, companyCode, errorCode),
                            Utils.getErrorMessage(this@InputReservationInfoATActivity, companyCode, errorCode),
                            getString(R.string.btn_close),
                            null,
                            getString(R.string.btn_retry)
                        ) { dialog, which ->
                            Utils.showProgress(this@InputReservationInfoATActivity, layoutInflater)
                            getAirportTransferOptions(reservationDate, onSuccessCallback)
                        }
                    }
                    return@runOnUiThread
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    // Timeout
                    LogUtils().d("タイムアウト:")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this@InputReservationInfoATActivity,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry)
                    ) { dialog, which ->
                        Utils.showProgress(this@InputReservationInfoATActivity, layoutInflater)
                        getAirportTransferOptions(reservationDate, onSuccessCallback)
                    }
                    return@runOnUiThread
                }
                else -> {}
            }
        }
    }
}
