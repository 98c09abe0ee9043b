package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.SharedPreferences
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferFareManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result.Status
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class InputReservationInfoATActivity : BaseActivity() {

    companion object

    private lateinit var carTypeFeeOuroTextView: TextView
    private lateinit var pickupFeeOuroTextView: TextView
    private lateinit var preferences: SharedPreferences
    private lateinit var reservationFeeOuroTextView: TextView
    private lateinit var totalPriceOuroTextView: TextView
    private lateinit var transportationFareOuroTextView: TextView

    var startArgs = StartArgs()

    /**
     * Requests the airport-transfer fare for one leg and passes the response to onSuccessCallback
     * only when the API reports success. Otherwise it shows a retryable error dialog.
     */
    private fun getAirportTransferFare(reservationDate: CommonArgs.OrderTime, ouro: Boolean, onSuccessCallback: (GetAirportTransferFareResult.GetAirportTransferFareResponseObject) -> Unit) {
        LogUtils().d()
        val params = GetAirportTransferFareRequest()
        params.getAirportTransferFare.apply {
            appKey = Utils.getAppKey(preferences)
            // first() throws on an empty list, so at least one company code and one car type must
            // be set before calling.
            taxiCompanyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()
            // For a departure flight, ouro true asks for TO_AIRPORT and false for FROM_AIRPORT;
            // arrivals get the reverse. The address also follows the flight type: departures
            // always price from the departure point, arrivals from the destination.
            if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                pickupPattern = if (ouro) Constans.PICKUP_PATTERN.TO_AIRPORT.value else Constans.PICKUP_PATTERN.FROM_AIRPORT.value
                locationPoint = startArgs.orderDispatchRequest.orderDispatch.departure.locationPoint
                address = startArgs.orderDispatchRequest.orderDispatch.departure.address
            } else {
                pickupPattern = if (ouro) Constans.PICKUP_PATTERN.FROM_AIRPORT.value else Constans.PICKUP_PATTERN.TO_AIRPORT.value
                locationPoint = startArgs.orderDispatchRequest.orderDispatch.destination.locationPoint!!
                address = startArgs.orderDispatchRequest.orderDispatch.destination.address
            }
            landmarkId = startArgs.selectedAirportTransferSpot.landmark.landmarkId
            numberCar = startArgs.orderDispatchRequest.orderDispatch.numberCars
            airportTransferCarTypeId = startArgs.orderDispatchRequest.orderDispatch.carTypes.first()
            reserveDate = Utils.orderTimeToIso(reservationDate)
            languageCode = LangUtil().GetLanguageCode()
        }
        GetAirportTransferFareManager(this, preferences, params) { result ->
            getAirportTransferFareCallback(result, ouro, reservationDate, onSuccessCallback)
        }.startProcess(Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_FARE)
    }

    private fun getAirportTransferFareCallback(result: ConnectionHelper2.Companion.Result<GetAirportTransferFareResult>, ouro: Boolean, reservationDate: CommonArgs.OrderTime, onSuccessCallback: (GetAirportTransferFareResult.GetAirportTransferFareResponseObject) -> Unit) {
        LogUtils().d()
        // Uses firstOrNull, unlike the request builder's first(), so building the error dialog
        // cannot throw on an empty company list.
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        // When the body is missing, for example on a failed or timed-out call, the error text
        // falls back to OTHER_ERROR.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // The result may arrive off the main thread, and dialogs and views must be touched on the
        // UI thread.
        this@InputReservationInfoATActivity.runOnUiThread {
            when (result.status) {
                Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")

                    // The HTTP call can succeed while the API reports failure. That case gets the
                    // same close/retry dialog as a transport error. On success the progress
                    // indicator is not dismissed here.
                    if (result.data!!.success) {
                        onSuccessCallback(result.data!!.response!!)
                    } else {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            this, // コンテキスト
                            Utils.getErrorTitle(this, companyCode, errorCode), // タイトル
                            Utils.getErrorMessage(this, companyCode, errorCode), // メッセージ
                            getString(R.string.btn_close), null, // 左側ボタン
                            getString(R.string.btn_retry)    // 右側ボタン
                        ) { _, _ ->
                            // リトライボタン押下イベント
                            Utils.showProgress(this@InputReservationInfoATActivity, layoutInflater)
                            // Retry repeats the request with the same date, ouro flag and
                            // callback, so a later success still reaches the original caller.
                            getAirportTransferFare(reservationDate, ouro, onSuccessCallback)
                        }
                    }
                }
                Status.FAILED -> {
                    LogUtils().d("HTTPエラー: " + result.responseCode)

                    // エラーのときの処理
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this, // コンテキスト
                        Utils.getErrorTitle(this, companyCode, errorCode), // タイトル
                        Utils.getErrorMessage(this, companyCode, errorCode), // メッセージ
                        getString(R.string.btn_close), null, // 左側ボタン
                        getString(R.string.btn_retry)    // 右側ボタン
                    ) { _, _ ->
                        // リトライボタン押下イベント
                        Utils.showProgress(this@InputReservationInfoATActivity, layoutInflater)
                        getAirportTransferFare(reservationDate, ouro, onSuccessCallback)
                    }
                }
                // A timeout shows fixed connection-error strings rather than company- or
                // code-specific ones.
                Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    // タイムアウトのときの処理
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this, // コンテキスト
                        getString(R.string.common_dialog_title_connecterror), // タイトル
                        getString(R.string.common_dialog_message_timeout), // メッセージ
                        getString(R.string.btn_close), null, // 左側ボタン
                        getString(R.string.btn_retry)    // 右側ボタン
                    ) { _, _ ->
                        // リトライボタン押下イベント
                        Utils.showProgress(this@InputReservationInfoATActivity, layoutInflater)
                        getAirportTransferFare(reservationDate, ouro, onSuccessCallback)
                    }
                }
                else -> {}
            }
        }
    }

    fun showOuroPrices(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject) {
        transportationFareOuroTextView.text = getTransportationFareText(getTransportationPrice(result), result.fareType)
        carTypeFeeOuroTextView.text = getCarTypePriceText(true)
        reservationFeeOuroTextView.text = getReservationFeeText(result)

        //
        // 迎車料金
        //
        val layout = findViewById<LinearLayout>(R.id.pickupFeeOuroRow)
        // A null pickup fee counts as zero, and a zero fee hides the whole row.
        if ((result.pickupFee ?: 0) != 0) {
            pickupFeeOuroTextView.text = getPickupFeeText(result)
            layout.visibility = View.VISIBLE
        } else {
            layout.visibility = View.GONE
        }

        totalPriceOuroTextView.text = getTotalPriceOuroText(result)

        showOuroAdditionalAndOptionPrices(result)
    }

    /**
     * Keeps the options whose setting id is among the selected ids and that are enabled for the
     * given direction. The result follows the order of airportTransferOptions. An empty selection
     * yields an empty list, and a null options list or null orders throw.
     */
    private fun findSelectedOptions(toAirport: Boolean): List<GetAirportTransferOptionsResult.AirportTransferOptionsObject> {
        val selectedOptions = mutableListOf<GetAirportTransferOptionsResult.AirportTransferOptionsObject>()
        val selectedIds = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.airportTransferOptions
        startArgs.airportTransferOptions!!.forEach { option ->
            if (selectedIds.firstOrNull { it == option.airportTransferOptionSettingId } != null) {
                if (toAirport && option.toAirportEnabled) {
                    selectedOptions.add(option)
                }
                if (!toAirport && option.fromAirportEnabled) {
                    selectedOptions.add(option)
                }
            }
        }
        return selectedOptions
    }

    /**
     * Collects the selected spot's additional fees enabled for the given direction, e.g. toAirport
     * true keeps entries with toAirportEnabled. Null settings throw.
     */
    private fun findAdditionalOptions(toAirport: Boolean): List<GetAirportTransferSpotResult.AdditionalFeeSettings> {
        val additionalOptions = mutableListOf<GetAirportTransferSpotResult.AdditionalFeeSettings>()
        startArgs.selectedAirportTransferSpot.additionalFeeSettings!!.forEach { additionalFeeSettings ->
            if (toAirport && additionalFeeSettings.toAirportEnabled) {
                additionalOptions.add(additionalFeeSettings)
            }
            if (!toAirport && additionalFeeSettings.fromAirportEnabled) {
                additionalOptions.add(additionalFeeSettings)
            }
        }
        return additionalOptions
    }

    /**
     * Same filter as findAdditionalOptions, applied to selectedAirportTransferSpotFukuro.
     */
    private fun findAdditionalOptionsFukuro(toAirport: Boolean): List<GetAirportTransferSpotResult.AdditionalFeeSettings> {
        val additionalOptions = mutableListOf<GetAirportTransferSpotResult.AdditionalFeeSettings>()
        startArgs.selectedAirportTransferSpotFukuro.additionalFeeSettings!!.forEach { additionalFeeSettings ->
            if (toAirport && additionalFeeSettings.toAirportEnabled) {
                additionalOptions.add(additionalFeeSettings)
            }
            if (!toAirport && additionalFeeSettings.fromAirportEnabled) {
                additionalOptions.add(additionalFeeSettings)
            }
        }
        return additionalOptions
    }
}
