package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Paint
import android.graphics.drawable.InsetDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCarTypesManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.OptionFeeViewAdapter
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareResult
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class InputReservationInfoATActivity : BaseActivity() {

    companion object

    private lateinit var transportationFareOuroTextView: TextView
    private lateinit var transportationFareFukuroTextView: TextView

    private lateinit var preferences: SharedPreferences

    var startArgs: StartArgs = StartArgs()



    private lateinit var optionalFeesFukuroRecyclerView: RecyclerView

    private fun showFukuroAdditionalAndOptionPrices(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject?) {
        if (result == null) {
            return
        }

        // A departure flight looks up options with false. Any other flight type looks them up with
        // true.
        val airpotTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
        val selectedOptions = if (airpotTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            findSelectedOptions(false)
        } else {
            findSelectedOptions(true)
        }

        // This throws if additionalFeeSettings is null. The list and its divider are hidden only
        // when both fee sources are empty.
        if (result.additionalFeeSettings!!.isEmpty() && selectedOptions.isEmpty()) {
            findViewById<View>(R.id.optionalFeeFukuroDivider).visibility = View.GONE
            optionalFeesFukuroRecyclerView.visibility = View.GONE
        } else {
            optionalFeesFukuroRecyclerView.visibility = View.VISIBLE
            findViewById<View>(R.id.optionalFeeFukuroDivider).visibility = View.VISIBLE

            // Server fee settings are listed first, then the selected options, each as its own
            // row.
            val optionalFees = ArrayList<OptionFeeViewAdapter.OptionalFee>()
            for (airportTransferFareSetting in result.additionalFeeSettings!!) {
                val optionalFee = OptionFeeViewAdapter.OptionalFee()
                optionalFee.fee = airportTransferFareSetting.fee
                optionalFee.title = airportTransferFareSetting.airportTransferOptionName!!
                optionalFees.add(optionalFee)
            }

            for (airportTransferOption in selectedOptions) {
                val optionalFee = OptionFeeViewAdapter.OptionalFee()
                optionalFee.fee = airportTransferOption.fee
                optionalFee.title = airportTransferOption.airportTransferOptionName
                optionalFees.add(optionalFee)
            }

            optionalFeesFukuroRecyclerView.layoutManager = LinearLayoutManager(this)
            val optionalFeeViewAdapter = OptionFeeViewAdapter(this, optionalFees)
            optionalFeesFukuroRecyclerView.adapter = optionalFeeViewAdapter


            val defaultDivider = getDrawable(R.drawable.list_divider)
            val leftRightMargin = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
            val margin = InsetDrawable(defaultDivider, leftRightMargin, 0, leftRightMargin, 0)
            val dividerItemDecoration = Decoration(this, LinearLayoutManager(this).orientation)
            dividerItemDecoration.setDrawable(margin)
            optionalFeesFukuroRecyclerView.addItemDecoration(dividerItemDecoration)
        }
    }

    /**
     * 交通手段料金テキストを返す
     */
    private fun getTransportationFareText(airportTransferFare: Int?, fareType: Int?): String {
        // With no fare type, the text is a dash plus the yen unit, and the views keep their
        // current underline and listener.
        if (fareType == null) {
            return "-" + getString(R.string.text_yen)
        }

        val carTypes = findCarType()
        val carTypeObject = carTypes
        // An overwrite text underlines both fare views and makes them open a dialog with that
        // text. Otherwise the underline and listeners are cleared, so a view reused after a car
        // type change does not keep the old dialog.
        if (carTypeObject.priceOverwriteTextTitle != null) {
            transportationFareOuroTextView.paintFlags = Paint.UNDERLINE_TEXT_FLAG
            transportationFareOuroTextView.setOnSingleClickListener(action = {
                AlertDialog.Builder(this)
                    .setMessage(carTypeObject.priceOverwriteTextTitle)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            })
            transportationFareFukuroTextView.paintFlags = Paint.UNDERLINE_TEXT_FLAG
            transportationFareFukuroTextView.setOnSingleClickListener(action = {
                AlertDialog.Builder(this)
                    .setMessage(carTypeObject.priceOverwriteTextTitle)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            })
            return carTypeObject.priceOverwriteTextTitle!!
        }

        transportationFareOuroTextView.paintFlags = Paint.LINEAR_TEXT_FLAG
        transportationFareOuroTextView.setOnClickListener(null)
        transportationFareFukuroTextView.paintFlags = Paint.LINEAR_TEXT_FLAG
        transportationFareFukuroTextView.setOnClickListener(null)
        val meter = Constans.AIRPORT_TRANSFER_FARE_TYPE.METER.value
        val fixed = Constans.AIRPORT_TRANSFER_FARE_TYPE.NO_SETTING.value

        return if (fareType == meter) {
            getString(R.string.meter_fare)
        } else if (fareType == fixed) {
            getString(R.string.no_setting_fare)
        } else if (airportTransferFare == null) {
            "-" + getString(R.string.text_yen)
        } else {
            // For example, 12345 becomes "12,345" followed by the yen text.
            String.format("%,d", airportTransferFare) + getString(R.string.text_yen)
        }
    }

    /**
     * 交通手段の料金を返す
     */
    private fun getTransportationPrice(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject): Int? {
        val carTypes = findCarType()
        val carTypeObject = carTypes
        // An overwrite text means the price is shown as text, not as a number, so it counts as 0
        // here.
        if (carTypeObject.priceOverwriteTextTitle != null) {
            return 0
        }
        // Meter fare has no fixed amount, so it yields null. NO_SETTING yields 0.
        return if (result.fareType != null && result.fareType == Constans.AIRPORT_TRANSFER_FARE_TYPE.METER.value) {
            // メータ料金
            null
        } else if (result.fareType != null && result.fareType == Constans.AIRPORT_TRANSFER_FARE_TYPE.NO_SETTING.value) {
            0
        } else {
            // The midnight fare applies only when isMidnight is true. False or null falls back to
            // the normal fare.
            if (result.isMidnight != null) {
                if (result.isMidnight!!)
                    result.midnightFare
                else
                    result.airportTransferFare
            } else {
                result.airportTransferFare
            }
        }
    }

    /**
     * 車種料金を返す
     */
    private fun getCarTypePrice(): Int? {
        val carTypes = findCarType()
        val carTypeObject = carTypes

        return carTypeObject.fare
    }

    /**
     * 車種料金テキストを返す
     * Get车型文本
     */
    private fun getCarTypePriceText(isOuro: Boolean): String {
        val carTypes = findCarType()
        val carTypeObject = carTypes
        // A spot marked as free car type fare shows 0. Null counts as not free. Otherwise this
        // throws if the car type has no fare.
        val fare = if (isOuro) {
            if (startArgs.selectedAirportTransferSpot.isFreeCarTypeFare == true) 0 else carTypeObject.fare!!
        } else {
            if (startArgs.selectedAirportTransferSpotFukuro.isFreeCarTypeFare == true)
                0
            else
                carTypeObject.fare!!
        }
        return String.format("%,d", fare) +
                getString(R.string.text_yen)
    }

    /**
     * 予約手数料テキストを返す
     * Get时间指定费用
     */
    private fun getReservationFeeText(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject): String {
        // The time designation fee is shown only when the car type needs a reservation fee.
        // Otherwise, or when the fee is missing, it shows 0.
        return if (result.timeDesignationFee == null) {
            String.format("%,d", 0) + getString(R.string.text_yen)
        } else {

            val carTypes = findCarType()
            val carTypeObject = carTypes

            if (carTypeObject.needsReservationFee)
                String.format("%,d", result.timeDesignationFee) +
                        getString(R.string.text_yen)
            else
                String.format("%,d", 0) + getString(R.string.text_yen)
        }
    }


    /**
     * 迎車料金テキストを返す
     */
    /**
     * 返回接机费用文本
     */
    private fun getPickupFeeText(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject): String {
        return if (result.pickupFee == null) {
            String.format("%,d", 0) +
                    getString(R.string.text_yen)
        } else {
            String.format("%,d", result.pickupFee) +
                    getString(R.string.text_yen)
        }
    }

    /**
     * 交通手段リスト取得
     * Get交通工具列表
     */
    private fun getCarTypes(
        reservationDateTime: CommonArgs.OrderTime?,
        onSuccessCallback: (() -> Unit)
    ) {

        LogUtils().d()

        val getCarTypesRequest = GetCarTypesRequest()
        getCarTypesRequest.getCarTypes.appKey = Utils.getAppKey(preferences)
        // This throws if companyCodes is empty. The callback reads the same list with firstOrNull.
        getCarTypesRequest.getCarTypes.companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()
        getCarTypesRequest.getCarTypes.orderType = Constans.API_ITEM_ID.ITEM_ID_AIRPORTTRANSFER.value
        getCarTypesRequest.getCarTypes.languageCode = LangUtil().GetLanguageCode()

        // With no reservation time, the request uses the current time in Japan.
        if (reservationDateTime == null) {
            getCarTypesRequest.getCarTypes.reserveDatetime = Utils.orderTimeToIso(Utils.getJapanNow())
        } else {
            getCarTypesRequest.getCarTypes.reserveDatetime = Utils.orderTimeToIso(reservationDateTime)
        }


        val manager = GetCarTypesManager(this, preferences, getCarTypesRequest) {
            getCarTypesCallback(it, reservationDateTime, onSuccessCallback)
        }
        manager.startProcess(Constans.PROCESS_NAME.GET_CAR_TYPES)
    }

    private fun getCarTypesCallback(
        result: ConnectionHelper.Companion.Result<GetCarTypesResult>,
        reservationDate: CommonArgs.OrderTime?,
        onSuccessCallback: (() -> Unit)
    )     {
        LogUtils().d()
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        // When the body or its errorCode is null, this falls back to OTHER_ERROR, so the later
        // comparisons never see null.
        val errorCode: String = result.data?.errorCode?: Constans.ERROR_CODE.OTHER_ERROR.value

        // Dialogs touch views, so every branch runs on the UI thread. The checks are ordered:
        // network failure, then a missing body, then the two retry codes, and only then is the
        // result stored.
        runOnUiThread{
            // A network error uses the dialog resource chosen by the connection layer. It passes
            // the raw errorCode, which may be null.
            if (result.resultCode == RESULT_CODE.NETWORK_ERROR) {
                C.showErrorDialog(this, result.dialogResId, companyCode, result.data?.errorCode)
                return@runOnUiThread
            }

            if (result.data == null) {
                C.showErrorDialog(this, R.string.error_msg_other_error, companyCode, errorCode)
                return@runOnUiThread
            }

            if (errorCode == Constans.ERROR_CODE.RETRY_TRANSPORTATION.value) {
                C.showErrorDialog(this, R.string.error_msg_transportation_order_unavailable, companyCode,
                    errorCode, onDismissListener = DialogInterface.OnDismissListener {
                        // Each dismissal of the retry dialog counts one more attempt and sends the
                        // same request again with the original reservation time and success
                        // callback.
                        startArgs.getTransportationCount++
                        getCarTypes(reservationDate, onSuccessCallback)
                    })
                return@runOnUiThread
            }

            if (errorCode == Constans.ERROR_CODE.NO_MORE_RETRY.value) {
                C.showErrorDialog(this, R.string.error_msg_transportation_order_failed, companyCode, errorCode)
                return@runOnUiThread
            }

            // The result is stored only after all error codes are ruled out, so later car type
            // lookups never read a failed response.
            startArgs.getCarTypesResult = result.data

            flowGelCarTypeCallback(onSuccessCallback)
        }
    }
}
