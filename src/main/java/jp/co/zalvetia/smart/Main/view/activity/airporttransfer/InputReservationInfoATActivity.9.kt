package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.ContextWrapper
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods

class InputReservationInfoATActivity :
    BaseActivity(){

    private lateinit var carCountTextView: AppCompatTextView
    private lateinit var carTypeCapacityText: TextView
    private lateinit var carTypeImageView: ImageView
    private lateinit var carTypeInfoText: TextView
    private lateinit var carTypeLuggageText: AppCompatTextView
    private lateinit var departurePoint: TextView
    private lateinit var departurePointMemoTextView: AppCompatTextView
    private lateinit var destinationPoint: TextView
    private lateinit var dividerAtTopOfFukuroLayout: View
    private lateinit var flightDateFukuroTextView: AppCompatTextView
    private lateinit var flightDateOuroTextView: AppCompatTextView
    private lateinit var flightDateTimeOuroTextView: AppCompatTextView
    private lateinit var flightNumberFukuroTextView: AppCompatTextView
    private lateinit var flightNumberOuroTextView: AppCompatTextView
    private lateinit var flightTimeCaptionFukuroTextView: TextView
    private lateinit var flightTimeCaptionOuroTextView: TextView
    private lateinit var flightTimeFukuroRow: LinearLayout
    private lateinit var flightTimeFukuroTextView: AppCompatTextView
    private lateinit var flightTimeOuroRow: LinearLayout
    private lateinit var fukuroLayout: LinearLayout
    private lateinit var fullNameEnglishTextView: TextView
    private lateinit var fullNameKanaTextView: TextView
    private lateinit var luggageCountTextView: TextView
    private lateinit var mailAddressTextView: TextView
    private lateinit var orderCompanyTextView: TextView
    private lateinit var oufukuSwitch: Switch
    private lateinit var passengerCountTextView: AppCompatTextView
    private lateinit var paymentMethodTextView: AppCompatTextView
    private lateinit var priceFukuroLayout: LinearLayout
    private lateinit var reservationDateTimeFukuroTextView: AppCompatTextView
    private lateinit var reservationDateTimeOuroTextView: AppCompatTextView
    private lateinit var telTextView: TextView

    // 必須パラメータ
    var startArgs = StartArgs()


    /**
     * 入力情報表示
     */
    private fun showOrder() {
        // The views must be bound and startArgs filled before this runs, since every view field is
        // lateinit.
        val prefix = LogUtils()
        prefix.d()

        val orderDispatchRequest = startArgs.orderDispatchRequest
        // The dispatch must carry airport transfer orders, which this screen requires.
        val airportTransferOrders = orderDispatchRequest.orderDispatch.airpotTransferOrders!!
        val inputExtension = startArgs.inputExtension

        val master = ActivityList.getMaster(this)
        // The master response must already be loaded, otherwise !! throws here.
        val response : GetAppMasterResult.ResultAppMaster = master.response!!
        //タクシー会社
        val companyCode = response.taxiCompanies!!.find { taxiCompany ->
            taxiCompany.taxiCompanyCode == startArgs.orderDispatchRequest.orderDispatch.companyCodes[0]
        }

        orderCompanyTextView.text = companyCode!!.taxiCompanyName
        fullNameKanaTextView.text = orderDispatchRequest.orderDispatch.passenger.passengerName
        fullNameEnglishTextView.text = orderDispatchRequest.orderDispatch.passenger.englishName
        telTextView.text = orderDispatchRequest.orderDispatch.passenger.tel1
        mailAddressTextView.text = orderDispatchRequest.orderDispatch.passenger.email

        // 予約日時
        if (orderDispatchRequest.orderDispatch.reserveDate != null) {
            reservationDateTimeOuroTextView.text =
                Utils.isoToDateTimeString(orderDispatchRequest.orderDispatch.reserveDate!!)
        }

        // Only the rows are hidden here. The flight values below are still written to their views.
        if (!(startArgs.airportTransferSetting.needsFlightNumber)){
            findViewById<LinearLayout>(R.id.ouroFlightInfo).visibility = View.GONE
            findViewById<View>(R.id.ouroFlightInfoDivider).visibility = View.GONE
            findViewById<LinearLayout>(R.id.landingFlightInfo).visibility = View.GONE
            findViewById<View>(R.id.landingFlightInfoDivider).visibility = View.GONE

        }

        // 往路の便日
        inputExtension.flightDateHolderForOuro?.apply {
            flightDateOuroTextView.text = Utils.getDaysString(year, month, day)
        }

        // 往路の便名
        if (airportTransferOrders.flightCode != null) {
            flightNumberOuroTextView.text = airportTransferOrders.flightCode
        }

        // The two captions are always opposite. If the outbound leg is a departure, the return leg
        // is captioned as a landing, and any other flight type reverses them.
        if (airportTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            flightTimeCaptionOuroTextView.text =
                getString(R.string.airporttransfer_flighttime_caption_departure)
            flightTimeCaptionFukuroTextView.text =
                getString(R.string.airporttransfer_flighttime_caption_landing)
        } else {
            flightTimeCaptionOuroTextView.text =
                getString(R.string.airporttransfer_flighttime_caption_landing)
            flightTimeCaptionFukuroTextView.text =
                getString(R.string.airporttransfer_flighttime_caption_departure)
        }

        // A null flight time clears the text so that the hint set below becomes visible.
        if (airportTransferOrders.flightDatetime != null) {
            val flightTime = Utils.isoToOrderTime(airportTransferOrders.flightDatetime!!)
            flightDateTimeOuroTextView.text = Utils.getDayTimesString(flightTime)
        } else {
            flightDateTimeOuroTextView.text = null
        }
        // The confirmed flag has three states. Null means the time cannot be edited and shows the
        // explanatory hint. True means it is locked. False means the row is clickable and its
        // arrow is shown.
        if (startArgs.inputExtension.flightDateTimeIsConfirmedForOuro == null) {
            // 確定状態が未設定の場合は便日時を変更不可
            flightTimeOuroRow.setOnClickListener(null)
            flightDateTimeOuroTextView.hint =
                getString(R.string.hint_flight_time_explain)
            findViewById<ImageView>(R.id.flightTimeOuroArrowImageView).visibility = View.INVISIBLE
        } else {
            flightDateTimeOuroTextView.hint =
                getString(R.string.ride_dateset)
            // 確定済みなら変更不可、未確定なら変更可
            if (startArgs.inputExtension.flightDateTimeIsConfirmedForOuro!!) {
                flightTimeOuroRow.setOnClickListener(null)
                findViewById<ImageView>(R.id.flightTimeOuroArrowImageView).visibility =
                    View.INVISIBLE
            } else {
                setFlightTimeOuroRowOnClickListener()
                findViewById<ImageView>(R.id.flightTimeOuroArrowImageView).visibility =
                    View.VISIBLE
            }
        }

        // 復路有無制御
        if (inputExtension.withFukuroOrder) {
            fukuroLayout.visibility = View.VISIBLE
            priceFukuroLayout.visibility = View.VISIBLE
            dividerAtTopOfFukuroLayout.visibility = View.VISIBLE
            oufukuSwitch.isChecked = true
            findViewById<TextView>(R.id.text_title_airport_transfer_payment_ouro).text = getString(R.string.airporttransfer_text_title_airport_transfer_payment_ouro)
        } else {
            fukuroLayout.visibility = View.GONE
            priceFukuroLayout.visibility = View.GONE
            dividerAtTopOfFukuroLayout.visibility = View.GONE
            findViewById<TextView>(R.id.text_title_airport_transfer_payment_ouro).text = getString(R.string.airporttransfer_text_title_airport_transfer_payment_one)
        }

        // 時間指定
        inputExtension.reserveDateForFukuro?.apply {
            reservationDateTimeFukuroTextView.text = Utils.getDayTimesString(this)
        }

        // 復路の便日
        inputExtension.flightDateHolderForFukuro?.apply {
            // The date parts are read from the holder again. This is the same object as the apply
            // receiver.
            flightDateFukuroTextView.text =
                Utils.getDaysString(
                    inputExtension.flightDateHolderForFukuro!!.year,
                    inputExtension.flightDateHolderForFukuro!!.month,
                    inputExtension.flightDateHolderForFukuro!!.day
                )
        }

        // 復路の便名
        inputExtension.flightCodeForFukuro?.apply {
            flightNumberFukuroTextView.text = inputExtension.flightCodeForFukuro
        }


        // A null time clears the text, as it does for the outbound flight.
        if (inputExtension.flightDateTimeHolderForFukuro != null) {

            val flightTime = inputExtension.flightDateTimeHolderForFukuro
            flightTimeFukuroTextView.text = Utils.getDayTimesString(flightTime!!)

        } else {
            flightTimeFukuroTextView.text = null
        }
        // This follows the same three-state rule as the outbound flight, applied to the return
        // flight.
        if (startArgs.inputExtension.flightDateTimeIsConfirmedForFukuro == null) {
            // 確定状態が未設定の場合は便日時を変更不可
            flightTimeFukuroTextView.hint =
                getString(R.string.hint_flight_time_explain)
            flightTimeFukuroRow.setOnClickListener(null)
            findViewById<ImageView>(R.id.flightTimeFukuroArrowImageView).visibility = View.INVISIBLE
        } else {
            flightTimeFukuroTextView.hint =
                getString(R.string.ride_dateset)
            // 確定済みなら変更不可、未確定なら変更可
            if (startArgs.inputExtension.flightDateTimeIsConfirmedForFukuro!!) {
                flightTimeFukuroRow.setOnClickListener(null)
                findViewById<ImageView>(R.id.flightTimeFukuroArrowImageView).visibility =
                    View.INVISIBLE
            } else {
                setFlightTimeFukuroRowOnClickListener()
                findViewById<ImageView>(R.id.flightTimeFukuroArrowImageView).visibility =
                    View.VISIBLE
            }
        }

        val carTypeResponse: GetCarTypesResult.GetCarTypesResponseObject? = startArgs.carTypeResponse
        val airportTransferCarType: GetCarTypesResult.AirportTransferCarTypes? =
            carTypeResponse?.airportTransferCarTypes?.find { it ->
                it.airportTransferCarTypeId == startArgs.orderDispatchRequest.orderDispatch.carTypes.first().toInt()
            }
        if (airportTransferCarType != null) {
            if (airportTransferCarType.imageUrl != null) {

                val requestPath =
                        ContextWrapper(this@InputReservationInfoATActivity).filesDir.toString() + "/Resources"

                val uri = Uri.parse(
                    "${requestPath}" + "/AirportTransferCarTypes" + "/${companyCode.taxiCompanyCode}" + "/" + "${Utils.getFileNameOfUrl(airportTransferCarType.imageUrl!!)}"
                )
                carTypeImageView.setImageURI(uri)
            }
            carTypeInfoText.text = airportTransferCarType.displayName
            carTypeCapacityText.text = String.format(getString(R.string.text_max_people),airportTransferCarType.passengerUpperLimit.toString())
            // The luggage allowance is the seats left after passengers, capacity minus
            // passengerUpperLimit; for example, a capacity of 9 with a passenger limit of 6 shows
            // 3.
            carTypeLuggageText.text = String.format(getString(R.string.text_baggage_limit),(airportTransferCarType.capacity - airportTransferCarType.passengerUpperLimit).toString())
        }

        carCountTextView.text =
            orderDispatchRequest.orderDispatch.numberCars.toString() +
                    getString(R.string.lbl_unitText)
                // This starts empty, so without usable card digits the payment text is just the
                // plain label.
                var cardNoLast4 = ""
        // A null passenger count clears the text rather than leaving a value from an earlier call.
        if (orderDispatchRequest.orderDispatch.passenger.numberPassenger != null) {
            passengerCountTextView.text =
                orderDispatchRequest.orderDispatch.passenger.numberPassenger.toString() +
                        getString(R.string.lbl_passengers_count)
        } else {
            passengerCountTextView.text = ""
        }
        // A null luggage count is likewise cleared.
        if (orderDispatchRequest.orderDispatch.passenger.numberLaggage != null) {
            luggageCountTextView.text =
                orderDispatchRequest.orderDispatch.passenger.numberLaggage.toString() +
                        getString(R.string.lbl_luggageText)
        } else {
            luggageCountTextView.text = ""
        }

        // The Taiwan company code is checked before paymentMethod is read, so its fixed label is
        // shown whatever paymentMethod holds. For all other companies, paymentMethod must be the
        // exact name of a PaymentMethods entry, because valueOf throws on any other string.
        if (orderDispatchRequest.orderDispatch.companyCodes[0] == Constans.TAXI_COMPANY_CODE.TAIWAN.code.toString()) {
            paymentMethodTextView.text = getString(R.string.payment_method_taiwantaxi_settlement)
        } else {
            when (PaymentMethods.valueOf(orderDispatchRequest.orderDispatch.paymentMethod)) {
                PaymentMethods.InCarSettlement -> {
                    paymentMethodTextView.text =
                        getString(R.string.payment_method_in_car_settlement)
                }
                PaymentMethods.OnlineCreditCardSettlement -> {
                    // The digits are appended only when they are non-blank and at least one card
                    // is registered. takeLast(4) trims longer values to four characters, and a
                    // shorter value is shown as it is.
                    if (startArgs.onlineCreditCard.cardNoLast4Digits?.isNotBlank() == true
                        && startArgs.onlineCreditCardCount > 0
                    ) {
                        cardNoLast4 = getString(
                            R.string.payment_method_online_creditcard_settlement_4digits,
                            startArgs.onlineCreditCard.cardNoLast4Digits!!.takeLast(4)
                        )
                    }
                    paymentMethodTextView.text =
                       getString(R.string.payment_method_online_creditcard_settlement) + cardNoLast4
                }
                PaymentMethods.OnlineTacpoSettlement -> {
                    paymentMethodTextView.text =
                        getString(R.string.payment_method_online_tacpo_settlement)
                }
                else -> {

                }
            }
        }

        // 乗車地
        departurePoint.text = orderDispatchRequest.orderDispatch.departure.displayAddress
        // 降車地
        destinationPoint.text = orderDispatchRequest.orderDispatch.destination.displayAddress

        // A null memo also leaves the existing text unchanged, unlike the counts, which are
        // cleared.
        if (orderDispatchRequest.orderDispatch.departure.memo != null) {
            departurePointMemoTextView.text =
                orderDispatchRequest.orderDispatch.departure.memo
        }

        showOptionList()

    }

}
