package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.common.enum_.ReservationTypes
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoResult
import jp.co.zalvetia.smart.Main.view.activity.common.SelectCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectDateTimeActivity

class InputReservationInfoATActivity : BaseActivity() {

    private lateinit var flightTimeFukuroRow: LinearLayout
    private lateinit var carTypeSelectLayout: LinearLayout

    var startArgs: StartArgs = StartArgs()

    /**
     * Launchers are registered in field initializers, which runs before the activity is started,
     * as registerForActivityResult requires.
     */
    private var selectDateTimeActivityForFlightDateDateTimeFukuroLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleSelectDateTimeResult(this, result)
        }
    private val carTypeSelectActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleCarTypeSelectResult(this, result)
        }
    private val selectInputFlightInfoActivityFukuroLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleInputFlightInfoResult(this, result)
        }


    fun checkFlightInfoFukuroCallback(result: ConnectionHelper2.Companion.Result<GetFlightInfoResult>) {
        // The dialogs and showOrder touch views, so all handling runs on the UI thread.
        runOnUiThread {
            // Cleared before the result is inspected, so every failure or mismatch path leaves the
            // Fukuro flight time unset and unconfirmed. Only a matching, complete response sets
            // both again.
            startArgs.inputExtension.flightDateTimeHolderForFukuro = null
            startArgs.inputExtension.flightDateTimeIsConfirmedForFukuro = false
            when {
                // ordinal 0 is the successful status
                result.status.ordinal == 0 -> {
                    LogUtils().d("HTTP成功:")

                    if (result.data!!.success) {
                        if (result.data!!.response != null) {
                            val orderTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
                            val selectedAirportCode = startArgs.selectedAirportTransferSpot.landmark.letterCode
                            // For DEPARTURE the flight's arrival airport must equal the selected
                            // airport, and the arrival date and time are used. Otherwise the
                            // departure side is checked.
                            if (orderTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                                if (result.data!!.response!!.arrivalAirportIataCode != selectedAirportCode) {
                                    showNeedsToInputFlightDateTimeDialog(getString(R.string.common_dialog_message_flight_iata_not_match))
                                } else {
                                    val flightDateTimeIso = result.data!!.response!!.arrivalDate!!
                                    val flightDateTime = Utils.isoToOrderTime(flightDateTimeIso)
                                    // The time is split on ":", with the first part as hour and
                                    // the last as minutes, so "14:05" gives 14 and 5. A
                                    // non-numeric part throws NumberFormatException.
                                    flightDateTime.setHour(result.data!!.response!!.arrivalTime!!.split(":").first().toInt())
                                    flightDateTime.setMinutes(result.data!!.response!!.arrivalTime!!.split(":").last().toInt())

                                    startArgs.inputExtension.flightDateTimeHolderForFukuro = flightDateTime
                                    startArgs.inputExtension.flightDateTimeIsConfirmedForFukuro = true
                                    showOrder()
                                }
                            } else {
                                if (result.data!!.response!!.departureAirportIataCode != selectedAirportCode) {
                                    showNeedsToInputFlightDateTimeDialog(getString(R.string.common_dialog_message_flight_iata_not_match))
                                } else {
                                    val flightDateTimeIso = result.data!!.response!!.departureDate!!
                                    val flightDateTime = Utils.isoToOrderTime(flightDateTimeIso)
                                    flightDateTime.setHour(result.data!!.response!!.departureTime!!.split(":").first().toInt())
                                    flightDateTime.setMinutes(result.data!!.response!!.departureTime!!.split(":").last().toInt())

                                    startArgs.inputExtension.flightDateTimeHolderForFukuro = flightDateTime
                                    startArgs.inputExtension.flightDateTimeIsConfirmedForFukuro = true
                                    showOrder()
                                }
                            }
                        } else {
                            showNeedsToInputFlightDateTimeDialog(getString(R.string.common_dialog_message_get_flight_not_exists))
                        }
                    } else {
                        showNeedsToInputFlightDateTimeDialog(getString(R.string.common_dialog_message_get_flight_data_failed))
                    }
                }
                else -> {
                    showNeedsToInputFlightDateTimeDialog(getString(R.string.common_dialog_message_get_flight_data_failed))
                }
            }
        }
    }

    private fun setFlightTimeFukuroRowOnClickListener() {
        LogUtils().d()

        flightTimeFukuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFlightTimeFukuro()
        }
    }

    private fun startSelectReservationDatetimeActivityForFlightTimeFukuro() {
        LogUtils().d()

        val airportTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!

        // The picker opens on the held flight time, else the Fukuro reservation date, else the
        // earliest reservable date.
        val defaultDateTime = when (startArgs.inputExtension.flightDateTimeHolderForFukuro == null) {
            true -> startArgs.inputExtension.reserveDateForFukuro ?: createMinReservationDate(false)
            false -> startArgs.inputExtension.flightDateTimeHolderForFukuro!!
        }
        // This is true only when neither a flight time nor a Fukuro reservation date is held,
        // meaning the picker has no earlier choice to show.
        val initialValue = when (
            startArgs.inputExtension.flightDateTimeHolderForFukuro == null
            && startArgs.inputExtension.reserveDateForFukuro == null
        ) {
            true -> true
            false -> false
        }
        // This local shadows the activity's startArgs, so the activity's own values are read
        // through this.startArgs.
        var startArgs = SelectDateTimeActivity.StartArgs()
        startArgs.reservationType = ReservationTypes.AIRPORT_TRANSFER
        startArgs.datePickerVisible = true
        startArgs.timePickerVisible = true
        startArgs.justAdvance = this.startArgs.airportTransferSetting.forceMarginTimeCheck
        startArgs.initialValue = initialValue
        startArgs.defaultDateTime = defaultDateTime
        startArgs.minDateTime = createMinReservationDate(false)
        startArgs.maxDateTime = createMaxReservationDate()
        // The captions are crossed on purpose to match the callback: a DEPARTURE order asks for
        // the landing time.
        if (airportTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            startArgs.headerTitle = getString(R.string.airporttransfer_flighttime_caption_landing)
        } else {
            startArgs.headerTitle = getString(R.string.airporttransfer_flighttime_caption_departure)
        }
        startArgs.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER

        val intent = Intent(this, SelectDateTimeActivity::class.java)
        intent.putExtra("SelectDateTimeActivity.StartArgs", startArgs)
        selectDateTimeActivityForFlightDateDateTimeFukuroLauncher.launch(intent)
    }

    private fun setCarTypeSelectLayoutOnClickListener() {
        LogUtils().d()

        carTypeSelectLayout.setOnSingleClickListener {
            startSelectCarTypeActivity()
        }
    }

    private fun startSelectCarTypeActivity() {
        LogUtils().d()

        val startArgs = SelectCarTypeActivity.StartArgs()
        startArgs.typeName = "AirportTransfer"
        // Only the first company code is passed, and an empty list throws here.
        startArgs.companyCode = this.startArgs.orderDispatchRequest.orderDispatch.companyCodes[0]
        startArgs.carTypes = this.startArgs.carTypeResponse!!
        startArgs.freeCarTypeFare = this.startArgs.selectedAirportTransferSpot.isFreeCarTypeFare ?: false
        startArgs.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER

        val intent = Intent(this, SelectCarTypeActivity::class.java)
        intent.putExtra("SelectCarTypeActivity.StartArgs", startArgs)
        carTypeSelectActivityLauncher.launch(intent)
    }

    private fun afterCarTypeChanged(ret: SelectCarTypeActivity.ResultArgs) {
        val selectHoldCarTypeId = startArgs.orderDispatchRequest.orderDispatch.carTypes.firstOrNull()
        val selectedCarTypeId = ret.selectedAirportCarType!!.airportTransferCarTypeId
        // With no held car type, the selection is always applied.
        if (selectHoldCarTypeId != null && selectHoldCarTypeId == selectedCarTypeId) {
            // Nothing to do when the car type did not change
            return
        }

        startArgs.orderDispatchRequest.orderDispatch.carTypes.clear()
        startArgs.orderDispatchRequest.orderDispatch.carTypes.add(ret.selectedAirportCarType!!.airportTransferCarTypeId)
        // Passenger, luggage and car counts are reset so values chosen for the previous car type
        // are not carried over.
        startArgs.orderDispatchRequest.orderDispatch.passenger.numberPassenger = null
        startArgs.orderDispatchRequest.orderDispatch.passenger.numberLaggage = null
        startArgs.orderDispatchRequest.orderDispatch.numberCars = 1

        showOrder()
        calcAndShowAllPrices()

        // 事業エリア取得
        val reservationDateTime = when (startArgs.orderDispatchRequest.orderDispatch.reserveDate == null) {
            true -> null
            false -> Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!)
        }
        // The Fukuro area check runs inside the first check's callback, so the two calls never
        // overlap.
        callIsInBusinessArea(true, reservationDateTime) {
            if (startArgs.inputExtension.withFukuroOrder) {
                callIsInBusinessArea(false, startArgs.inputExtension.reserveDateForFukuro) {}
            }
        }
    }

    /**
     * The handlers take the activity as a parameter and reach its members only through it.
     */
    companion object {
        // Stores the flight time picked for the Fukuro order and refreshes the order view
        private fun handleSelectDateTimeResult(activity: InputReservationInfoATActivity, result: ActivityResult?) {
            if (result == null || result.resultCode != Activity.RESULT_OK) return
            if (result.data == null) return

            LogUtils().d("RESULT_OK")
            val ret = result.data!!.getSerializableExtra("SelectDateTimeActivity.ResultArgs") as SelectDateTimeActivity.ResultArgs

            // Only the time is stored. The confirmed flag keeps whatever value it had.
            activity.startArgs.inputExtension.flightDateTimeHolderForFukuro = ret.selectedDateTime!!

            activity.showOrder()
        }
        // Applies the car type picked on the car type screen
        private fun handleCarTypeSelectResult(activity: InputReservationInfoATActivity, result: ActivityResult) {
            // A cancelled screen or a result without the extra leaves the car type unchanged.
            if (result.resultCode != Activity.RESULT_OK) return

            result.data?.getSerializableExtra("SelectCarTypeActivity.ResultArgs")?.let {
                val ret = it as SelectCarTypeActivity.ResultArgs

                activity.afterCarTypeChanged(ret)
            }
        }
        // Takes the flight number and date entered for the Fukuro order and checks the flight when they changed
        private fun handleInputFlightInfoResult(activity: InputReservationInfoATActivity, result: ActivityResult) {
            if (result.resultCode != Activity.RESULT_OK) return

            val resultArgs = result.data!!.getSerializableExtra("InputFlightInfoActivity.ResultArgs") as InputFlightInfoActivity.ResultArgs

            // If the number and date are unchanged, the held flight time is kept and no lookup is
            // made.
            if (activity.startArgs.inputExtension.flightCodeForFukuro == resultArgs.flightNumber
                && activity.startArgs.inputExtension.flightDateHolderForFukuro == resultArgs.flightDate) {
                // 同じ便名・日付で確定させた場合
                activity.showOrder()
            } else {
                // The new values are stored before the lookup, so the next result is compared
                // against them even if the lookup fails.
                activity.startArgs.inputExtension.flightCodeForFukuro = resultArgs.flightNumber
                activity.startArgs.inputExtension.flightDateHolderForFukuro = resultArgs.flightDate

                activity.checkFlightInfo(resultArgs.flightDate, resultArgs.flightNumber, activity::checkFlightInfoFukuroCallback)
            }
        }
    }
}
