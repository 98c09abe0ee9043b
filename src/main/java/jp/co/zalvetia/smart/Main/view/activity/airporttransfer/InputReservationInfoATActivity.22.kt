package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import java.util.Calendar
import java.util.Locale
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.controller.common.Utils

/**
 * Screen that checks reservation times against flight times before the order continues. An error
 * in hasTimeValidationError stops the order. A gap over 12 hours in showWaringAndAccept only asks
 * the user to confirm.
 */
class InputReservationInfoATActivity : BaseActivity() {

    var startArgs = StartArgs()

    /**
     * Blocking check: on the first mismatch between a reservation time and its flight time, it
     * shows one input-error dialog and returns true. Equal times pass, since every comparison is
     * strict.
     */
    private fun hasTimeValidationError(): Boolean {
        val order = startArgs.orderDispatchRequest.orderDispatch
        if (order.airpotTransferOrders!!.flightDatetime != null) {
            val reserveDate = Utils.isoToOrderTime(order.reserveDate!!)
            val reservationDateTime = Calendar.getInstance(Locale.JAPAN)
            // clear() zeroes seconds and milliseconds left over from getInstance. Without it, two
            // times with the same minute could compare as different.
            reservationDateTime.clear()
            reservationDateTime.set(Calendar.YEAR, reserveDate.year)
            // Calendar.MONTH is zero-based, so month 4 from the order is stored as 3 (April).
            reservationDateTime.set(Calendar.MONTH, reserveDate.month - 1)
            reservationDateTime.set(Calendar.DAY_OF_MONTH, reserveDate.day)
            reservationDateTime.set(Calendar.HOUR_OF_DAY, reserveDate.hour)
            reservationDateTime.set(Calendar.MINUTE, reserveDate.minutes)
            val flightDate = Utils.isoToOrderTime(order.airpotTransferOrders!!.flightDatetime!!)
            val flightDateTime = Calendar.getInstance(Locale.JAPAN)
            flightDateTime.clear()
            flightDateTime.set(Calendar.YEAR, flightDate.year)
            flightDateTime.set(Calendar.MONTH, flightDate.month - 1)
            flightDateTime.set(Calendar.DAY_OF_MONTH, flightDate.day)
            flightDateTime.set(Calendar.HOUR_OF_DAY, flightDate.hour)
            flightDateTime.set(Calendar.MINUTE, flightDate.minutes)
            // For a departure, the flight must not be earlier than the reservation. For any other
            // flight type, the reservation must not be earlier than the flight.
            if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                if (flightDateTime.timeInMillis < reservationDateTime.timeInMillis) {
                    Utils.showErrorDialog(this, getString(R.string.common_dialog_title_inputerror), getString(R.string.valid_message_flight_datetime_reservation_datetime_mismach), getString(R.string.btn_close), null, null)
                    return true
                }
            } else {
                if (reservationDateTime.timeInMillis < flightDateTime.timeInMillis) {
                    Utils.showErrorDialog(this, getString(R.string.common_dialog_title_inputerror), getString(R.string.valid_message_flight_datetime_reservation_datetime_mismach), getString(R.string.btn_close), null, null)
                    return true
                }
            }
        }

        val inputExtension = startArgs.inputExtension
        // This block mirrors the one above. For a departure, the Fukuro reservation must not be
        // earlier than the flight; otherwise it must not be later. It requires
        // reserveDateForFukuro to be non-null whenever this branch runs.
        if (inputExtension.flightDateTimeHolderForFukuro != null && inputExtension.withFukuroOrder) {
            val reserveDate = Calendar.getInstance(Locale.JAPAN)
            reserveDate.clear()
            reserveDate.set(Calendar.YEAR, inputExtension.reserveDateForFukuro!!.year)
            reserveDate.set(Calendar.MONTH, inputExtension.reserveDateForFukuro!!.month - 1)
            reserveDate.set(Calendar.DAY_OF_MONTH, inputExtension.reserveDateForFukuro!!.day)
            reserveDate.set(Calendar.HOUR_OF_DAY, inputExtension.reserveDateForFukuro!!.hour)
            reserveDate.set(Calendar.MINUTE, inputExtension.reserveDateForFukuro!!.minutes)
            val flightDate = Calendar.getInstance(Locale.JAPAN)
            flightDate.clear()
            flightDate.set(Calendar.YEAR, inputExtension.flightDateTimeHolderForFukuro!!.year)
            flightDate.set(Calendar.MONTH, inputExtension.flightDateTimeHolderForFukuro!!.month - 1)
            flightDate.set(Calendar.DAY_OF_MONTH, inputExtension.flightDateTimeHolderForFukuro!!.day)
            flightDate.set(Calendar.HOUR_OF_DAY, inputExtension.flightDateTimeHolderForFukuro!!.hour)
            flightDate.set(Calendar.MINUTE, inputExtension.flightDateTimeHolderForFukuro!!.minutes)
            if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                if (reserveDate.timeInMillis < flightDate.timeInMillis) {
                    Utils.showErrorDialog(this, getString(R.string.common_dialog_title_inputerror), getString(R.string.valid_message_flight_datetime_reservation_datetime_mismach), getString(R.string.btn_close), null, null)
                    return true
                }
            } else {
                if (flightDate.timeInMillis < reserveDate.timeInMillis) {
                    Utils.showErrorDialog(this, getString(R.string.common_dialog_title_inputerror), getString(R.string.valid_message_flight_datetime_reservation_datetime_mismach), getString(R.string.btn_close), null, null)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Soft check, run after hasTimeValidationError passes. Only the first warning found is shown.
     * onContinueCallback runs only from that dialog's continue button, and close does nothing.
     * Once one warning is shown, the Fukuro check is skipped even if the user continues.
     */
    private fun showWaringAndAccept(onContinueCallback: () -> Unit) {
        val order = startArgs.orderDispatchRequest.orderDispatch
        val inputExtension = startArgs.inputExtension

        if (order.airpotTransferOrders!!.flightDatetime != null) {
            val reserveDate = Utils.isoToOrderTime(order.reserveDate!!)
            val reservationDateTime = Calendar.getInstance(Locale.JAPAN)
            reservationDateTime.clear()
            reservationDateTime.set(Calendar.YEAR, reserveDate.year)
            reservationDateTime.set(Calendar.MONTH, reserveDate.month - 1)
            reservationDateTime.set(Calendar.DAY_OF_MONTH, reserveDate.day)
            reservationDateTime.set(Calendar.HOUR_OF_DAY, reserveDate.hour)
            reservationDateTime.set(Calendar.MINUTE, reserveDate.minutes)

            val flightDate = Utils.isoToOrderTime(order.airpotTransferOrders!!.flightDatetime!!)
            val flightDateTime = Calendar.getInstance(Locale.JAPAN)
            flightDateTime.clear()
            flightDateTime.set(Calendar.YEAR, flightDate.year)
            flightDateTime.set(Calendar.MONTH, flightDate.month - 1)
            flightDateTime.set(Calendar.DAY_OF_MONTH, flightDate.day)
            flightDateTime.set(Calendar.HOUR_OF_DAY, flightDate.hour)
            flightDateTime.set(Calendar.MINUTE, flightDate.minutes)
            if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                // Cloning keeps flightDateTime unchanged while the threshold is shifted.
                val threshold = (flightDateTime.clone() as Calendar)
                // add() rolls across days. For a flight at 05:00, the threshold is 17:00 the day
                // before. A reservation at 16:59 that day warns, and one at 17:00 does not.
                threshold.add(Calendar.HOUR_OF_DAY, -12)
                if (reservationDateTime.timeInMillis < threshold.timeInMillis) {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_confirm),
                        getString(R.string.valid_message_long_time_between_flight_datetime_and_reservation_datetime),
                        getString(R.string.btn_close), null,
                        getString(R.string.btn_continue)
                    ) { _, _ -> onContinueCallback() }
                    return
                }
            } else {
                val threshold = (flightDateTime.clone() as Calendar)
                // For non-departures, warn when the reservation is more than 12 hours after the
                // flight. For a flight at 20:00, a reservation after 08:00 the next day warns.
                threshold.add(Calendar.HOUR_OF_DAY, 12)
                if (threshold.timeInMillis < reservationDateTime.timeInMillis) {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_confirm),
                        getString(R.string.valid_message_long_time_between_flight_datetime_and_reservation_datetime),
                        getString(R.string.btn_close), null,
                        getString(R.string.btn_continue)
                    ) { _, _ -> onContinueCallback() }
                    return
                }
            }
        }

        if (inputExtension.flightDateTimeHolderForFukuro != null && inputExtension.withFukuroOrder) {
            val reserveDate = Calendar.getInstance(Locale.JAPAN)
            reserveDate.clear()
            reserveDate.set(Calendar.YEAR, inputExtension.reserveDateForFukuro!!.year)
            reserveDate.set(Calendar.MONTH, inputExtension.reserveDateForFukuro!!.month - 1)
            reserveDate.set(Calendar.DAY_OF_MONTH, inputExtension.reserveDateForFukuro!!.day)
            reserveDate.set(Calendar.HOUR_OF_DAY, inputExtension.reserveDateForFukuro!!.hour)
            reserveDate.set(Calendar.MINUTE, inputExtension.reserveDateForFukuro!!.minutes)
            val flightDate = Calendar.getInstance(Locale.JAPAN)
            flightDate.clear()
            flightDate.set(Calendar.YEAR, inputExtension.flightDateTimeHolderForFukuro!!.year)
            flightDate.set(Calendar.MONTH, inputExtension.flightDateTimeHolderForFukuro!!.month - 1)
            flightDate.set(Calendar.DAY_OF_MONTH, inputExtension.flightDateTimeHolderForFukuro!!.day)
            flightDate.set(Calendar.HOUR_OF_DAY, inputExtension.flightDateTimeHolderForFukuro!!.hour)
            flightDate.set(Calendar.MINUTE, inputExtension.flightDateTimeHolderForFukuro!!.minutes)
            // The Fukuro direction is reversed from the main order. For a departure, warn when the
            // Fukuro reservation is more than 12 hours after the flight.
            if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                val threshold = (flightDate.clone() as Calendar)
                threshold.add(Calendar.HOUR_OF_DAY, 12)
                if (threshold.timeInMillis < reserveDate.timeInMillis) {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_confirm),
                        getString(R.string.valid_message_long_time_between_flight_datetime_and_reservation_datetime),
                        getString(R.string.btn_close), null,
                        getString(R.string.btn_continue)
                    ) { _, _ -> onContinueCallback() }
                    return
                }
            } else {
                // For non-departures, warn when the Fukuro reservation is more than 12 hours
                // before the flight.
                val threshold = (flightDate.clone() as Calendar)
                threshold.add(Calendar.HOUR_OF_DAY, -12)
                if (reserveDate.timeInMillis < threshold.timeInMillis) {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_confirm),
                        getString(R.string.valid_message_long_time_between_flight_datetime_and_reservation_datetime),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_continue)
                    ) { _, _ -> onContinueCallback() }
                    return
                }
            }
        }

        // Reached only when no warning applies, so the callback runs without asking the user.
        onContinueCallback()
    }
}
