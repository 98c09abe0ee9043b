package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.Intent
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.util.Calendar
import java.util.Locale
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class InputReservationInfoATActivity : BaseActivity() {

    companion object

    private lateinit var flightDateOuroRow: LinearLayout
    private lateinit var flightNumberOuroRow: LinearLayout

    internal var startArgs: StartArgs = StartArgs()

    /**
     * The launcher is registered as a property initializer so that it exists before the activity
     * is started, as registerForActivityResult requires.
     */
    private val selectInputFlightInfoActivityOuroLauncher : ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleSelectInputFlightInfoResult(result)
        }

    private fun createMinReservationDate(ouro: Boolean): CommonArgs.OrderTime {
        // With forceMarginTimeCheck on, the minimum is the current JST time plus a margin in
        // minutes. Without it, the minimum is a whole day at 00:00.
        if (startArgs.airportTransferSetting.forceMarginTimeCheck) {
            // The margin depends on both flightType and ouro. For a departure flight, ouro uses
            // toAirportMarginTime; for any other type, ouro uses fromAirportMarginTime. The
            // non-ouro case takes the other margin.
            return if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                val addMinutes = if (ouro) {
                    startArgs.selectedAirportTransferSpot.airportTransferSettings!!.toAirportMarginTime
                } else {
                    startArgs.selectedAirportTransferSpot.airportTransferSettings!!.fromAirportMarginTime
                }

                val c = Calendar.getInstance(Locale.JAPAN)
                c.time = Utils.getJapanNow()
                c.add(Calendar.MINUTE, addMinutes)

                CommonArgs.OrderTime().apply {
                    year = c.get(Calendar.YEAR)
                    // Calendar.MONTH is zero-based, but OrderTime.month is 1-12.
                    month = c.get(Calendar.MONTH) + 1
                    day = c.get(Calendar.DAY_OF_MONTH)
                    hour = c.get(Calendar.HOUR_OF_DAY)
                    minutes = c.get(Calendar.MINUTE)
                }
            } else {
                val addMinutes = if (ouro) {
                    startArgs.selectedAirportTransferSpot.airportTransferSettings!!.fromAirportMarginTime
                } else {
                    startArgs.selectedAirportTransferSpot.airportTransferSettings!!.toAirportMarginTime
                }

                val c = Calendar.getInstance(Locale.JAPAN)
                c.time = Utils.getJapanNow()
                c.add(Calendar.MINUTE, addMinutes)

                CommonArgs.OrderTime().apply {
                    year = c.get(Calendar.YEAR)
                    month = c.get(Calendar.MONTH) + 1
                    day = c.get(Calendar.DAY_OF_MONTH)
                    hour = c.get(Calendar.HOUR_OF_DAY)
                    minutes = c.get(Calendar.MINUTE)
                }
            }
        } else {
            val now = Calendar.getInstance(Locale.JAPAN)
            now.time = Utils.getJapanNow()
            val currentHour = now.get(Calendar.HOUR_OF_DAY)

            // Before 17:00 JST the earliest date is today plus reservationDelayDays. From 17:00 on
            // it is one day later. Example: with a delay of 1 at 16:59 on the 10th the earliest is
            // the 11th, and at 17:00 it is the 12th.
            return if (currentHour < 17) {
                val c = Calendar.getInstance(Locale.JAPAN)
                c.time = Utils.getJapanNow()
                c.add(Calendar.DAY_OF_MONTH, startArgs.airportTransferSetting.reservationDelayDays)


                CommonArgs.OrderTime().apply {
                    year = c.get(Calendar.YEAR)
                    month = c.get(Calendar.MONTH) + 1
                    day = c.get(Calendar.DAY_OF_MONTH)
                    // Only the date is limited here, so the time is fixed at 00:00 to allow any
                    // hour that day.
                    hour = 0
                    minutes = 0
                }
            } else {
                val c = Calendar.getInstance(Locale.JAPAN)
                c.time = Utils.getJapanNow()
                c.add(Calendar.DAY_OF_MONTH, startArgs.airportTransferSetting.reservationDelayDays + 1)

                CommonArgs.OrderTime().apply {
                    year = c.get(Calendar.YEAR)
                    month = c.get(Calendar.MONTH) + 1
                    day = c.get(Calendar.DAY_OF_MONTH)
                    hour = 0
                    minutes = 0
                }
            }
        }
    }

    private fun createMaxReservationDate(): CommonArgs.OrderTime {
        val c = Calendar.getInstance(Locale.JAPAN)
        c.time = Utils.getJapanNow()
        // One year from now, at the same time. Calendar.add clamps the day, so 29 Feb becomes 28
        // Feb.
        c.add(Calendar.YEAR, 1)
        return CommonArgs.OrderTime().apply {
            year = c.get(Calendar.YEAR)
            month = c.get(Calendar.MONTH) + 1
            day = c.get(Calendar.DAY_OF_MONTH)
            hour = c.get(Calendar.HOUR_OF_DAY)
            minutes = c.get(Calendar.MINUTE)
        }
    }

    private fun setFlightDateOuroRowOnClickListener() {
        LogUtils().d()
        flightDateOuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFlightDateOuro()
        }
    }

    /**
     * The flight number row opens the same flight input screen as the date row.
     */
    private fun setFlightNumberOuroRowOnClickListener() {
        LogUtils().d()
        flightNumberOuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFlightDateOuro()
        }
    }

    private fun startSelectReservationDatetimeActivityForFlightDateOuro() {
        LogUtils().d()
        val restartArgs = InputFlightInfoActivity.StartArgs().apply {
            flightDate = startArgs.inputExtension.flightDateHolderForOuro
            flightNumber = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightCode
            // If no reservation date has been chosen yet, the screen starts from the earliest
            // allowed date.
            reserveDate = if (startArgs.orderDispatchRequest.orderDispatch.reserveDate == null) {
                createMinReservationDate(true)
            } else {
                Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!)
            }
            ouro = true
            orderDispatchRequest = startArgs.orderDispatchRequest
            airportTransferSetting = startArgs.airportTransferSetting
            selectedAirportTransferSpot = startArgs.selectedAirportTransferSpot
        }
        val intent = Intent(this, InputFlightInfoActivity::class.java)
        intent.putExtra("InputFlightInfoActivity.StartArgs", restartArgs)
        selectInputFlightInfoActivityOuroLauncher.launch(intent)
    }

    private fun handleSelectInputFlightInfoResult(result: ActivityResult) {
        // A cancelled or failed result leaves the flight data unchanged.
        if (result.resultCode != RESULT_OK) {
            return
        }
        val resultArgs = result.data!!.getSerializableExtra("InputFlightInfoActivity.ResultArgs") as InputFlightInfoActivity.ResultArgs
        val inputExtension = startArgs.inputExtension

        // 便名か便日付が変わっていたら時刻をリセット
        if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightCode != resultArgs.flightNumber
            || inputExtension.flightDateHolderForOuro != resultArgs.flightDate) {

            // The new number and date are stored before the lookup, so the lookup callback works
            // against the updated values.
            startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightCode = resultArgs.flightNumber
            inputExtension.flightDateHolderForOuro = resultArgs.flightDate

            // The lookup finishes asynchronously; showOrder below redraws immediately, and the
            // callback redraws again when the result arrives.
            checkFlightInfo(resultArgs.flightDate, resultArgs.flightNumber, ::checkFlightInfoOuroCallback)
        }
        showOrder()
    }

    internal fun checkFlightInfoOuroCallback(result: ConnectionHelper2.Companion.Result<GetFlightInfoResult>) {
        // The result handler touches views and shows dialogs, so it is posted to the UI thread.
        runOnUiThread {
            handleFlightInfoOuroResult(result)
        }
    }

    private fun handleFlightInfoOuroResult(result: ConnectionHelper2.Companion.Result<GetFlightInfoResult>) {
        // The time is cleared and marked unconfirmed first. Every failure path then leaves the
        // flight time unset and asks the user to enter it.
        startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightDatetime = null
        startArgs.inputExtension.flightDateTimeIsConfirmedForOuro = false

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                val r = result.data!!
                if (r.success) {
                    val response = r.response
                    if (response != null) {
                        val letterCode = startArgs.selectedAirportTransferSpot.landmark.letterCode
                        if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                            // For a departure flight, the departure airport must match the
                            // selected spot's letterCode; otherwise the result is rejected.
                            if (response.departureAirportIataCode != letterCode) {
                                val message = getString(R.string.common_dialog_message_flight_iata_not_match)
                                showNeedsToInputFlightDateTimeDialog(message)
                                return
                            }
                            val orderTime = Utils.isoToOrderTime(response.departureDate!!)
                            // departureTime is split on ":", taking hour from the first part and
                            // minutes from the last. Example: "09:05" gives 9 and 5.
                            orderTime.hour = response.departureTime!!.split(":").first().toInt()
                            orderTime.minutes = response.departureTime!!.split(":").last().toInt()
                            startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightDatetime = Utils.orderTimeToIso(orderTime)
                            startArgs.inputExtension.flightDateTimeIsConfirmedForOuro = true
                            showOrder()
                        } else {
                            // For other flight types, the arrival airport and arrival time are
                            // used instead.
                            if (response.arrivalAirportIataCode != letterCode) {
                                val message = getString(R.string.common_dialog_message_flight_iata_not_match)
                                showNeedsToInputFlightDateTimeDialog(message)
                                return
                            }
                            val orderTime = Utils.isoToOrderTime(response.arrivalDate!!)
                            orderTime.hour = response.arrivalTime!!.split(":").first().toInt()
                            orderTime.minutes = response.arrivalTime!!.split(":").last().toInt()
                            startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightDatetime = Utils.orderTimeToIso(orderTime)
                            startArgs.inputExtension.flightDateTimeIsConfirmedForOuro = true
                            showOrder()
                        }
                    } else {
                        val message = getString(R.string.common_dialog_message_get_flight_not_exists)
                        showNeedsToInputFlightDateTimeDialog(message)
                    }
                } else {
                    val message = getString(R.string.common_dialog_message_get_flight_data_failed)
                    showNeedsToInputFlightDateTimeDialog(message)
                }
            }
            else -> {
                val message = getString(R.string.common_dialog_message_get_flight_data_failed)
                showNeedsToInputFlightDateTimeDialog(message)
            }
        }
    }

    private fun showNeedsToInputFlightDateTimeDialog(message: String) {
        getString(R.string.common_dialog_message_get_flight_not_exists)
        val title = getString(R.string.common_dialog_title_info)
        // Closing the dialog redraws the order, so the cleared flight time is shown.
        Utils.showErrorDialog(this, title, message, null, null,
            getString(R.string.btn_close)) { _, _ ->
            showOrder()
        }
    }

}
