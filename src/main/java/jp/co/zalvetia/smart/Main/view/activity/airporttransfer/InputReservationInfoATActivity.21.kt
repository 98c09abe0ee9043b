package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.controller.common.Utils

class InputReservationInfoATActivity : BaseActivity() {

    private var startArgs = StartArgs()

    // Shows an error dialog for the first missing or invalid input and returns true; returns false when all input is valid.
    private fun hasInputValidationError(): Boolean {
        val order = startArgs.orderDispatchRequest.orderDispatch
        val ext = startArgs.inputExtension
        if (startArgs.airportTransferSetting.userNameEnRequired) {
            // isNullOrEmpty treats an empty string the same as no name.
            if (order.passenger.englishName.isNullOrEmpty()) {
                Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_inpute_required, getString(R.string.full_name_english)),
                        getString(R.string.common_dialog_message_input_required, getString(R.string.full_name_english)),
                        getString(R.string.btn_close), null, null)
                return true
            }
        }
        // 台灣営業所
        if (startArgs.orderDispatchRequest.orderDispatch.companyCodes[0] == Constans.TAXI_COMPANY_CODE.TAIWAN.code.toString()) {
            if (order.passenger.email.isNullOrEmpty()) {
                Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_inpute_required, getString(R.string.lbl_mail_in_userinfo)),
                        getString(R.string.common_dialog_message_input_required, getString(R.string.lbl_mail_in_userinfo)),
                        getString(R.string.btn_close), null, null)
                return true
            }
        }

        // Checks run in a fixed order and stop at the first failure, so only one dialog is shown.
        // Reordering them changes which message the user sees first.
        if (order.reserveDate == null) {
            var title = getString(R.string.hope_date_time)
            // The "(ouro)" suffix is added only for a fukuro order, so the user can tell which
            // leg's field is missing.
            if (ext.withFukuroOrder) {
                title += String.format("(%s)", getString(R.string.ouro))
            }
            Utils.showErrorDialog(this,
                    getString(R.string.common_dialog_title_inpute_required, title),
                    getString(R.string.common_dialog_message_input_required, title),
                    getString(R.string.btn_close), null, null)
            return true
        }
        if (startArgs.airportTransferSetting.needsFlightNumber) {
            if (ext.flightDateHolderForOuro == null) {
                var title = getString(R.string.flight_date)
                if (ext.withFukuroOrder) {
                    title += String.format("(%s)", getString(R.string.ouro))
                }
                Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_inpute_required, title),
                        getString(R.string.common_dialog_message_input_required, title),
                        getString(R.string.btn_close), null, null)
                return true
            }
            // When needsFlightNumber is set, airpotTransferOrders must be non-null, or this !!
            // throws. For the ouro leg, the flight code and time come from this object, while its
            // flight date comes from ext.
            if (order.airpotTransferOrders!!.flightCode == null) {
                var title = getString(R.string.flight_number)
                if (ext.withFukuroOrder) {
                    title += String.format("(%s)", getString(R.string.ouro))
                }
                Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_inpute_required, title),
                        getString(R.string.common_dialog_message_input_required, title),
                        getString(R.string.btn_close), null, null)
                return true
            }
            if (order.airpotTransferOrders!!.flightDatetime == null) {
                var title = getString(R.string.flight_time)
                if (ext.withFukuroOrder) {
                    title += String.format("(%s)", getString(R.string.ouro))
                }
                Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_inpute_required, title),
                        getString(R.string.common_dialog_message_input_required, title),
                        getString(R.string.btn_close), null, null)
                return true
            }
        }

        // Every fukuro-leg value is read from ext, not from the dispatch order. These checks run
        // only after all ouro-leg checks pass.
        if (ext.withFukuroOrder) {
            if (ext.reserveDateForFukuro == null) {
                var title = getString(R.string.hope_date_time)
                if (ext.withFukuroOrder) {
                    title += String.format("(%s)", getString(R.string.fukuro))
                }
                Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_inpute_required, title),
                        getString(R.string.common_dialog_message_input_required, title),
                        getString(R.string.btn_close), null, null)
                return true
            }
            // Fukuro flight fields are required only when a fukuro order exists and the setting
            // needs flight numbers.
            if (startArgs.airportTransferSetting.needsFlightNumber) {
                if (ext.flightDateHolderForFukuro == null) {
                    var title = getString(R.string.flight_date)
                    if (ext.withFukuroOrder) {
                        title += String.format("(%s)", getString(R.string.fukuro))
                    }
                    Utils.showErrorDialog(this,
                            getString(R.string.common_dialog_title_inpute_required, title),
                            getString(R.string.common_dialog_message_input_required, title),
                            getString(R.string.btn_close), null, null)
                    return true
                }
                if (ext.flightCodeForFukuro == null) {
                    var title = getString(R.string.flight_number)
                    if (ext.withFukuroOrder) {
                        title += String.format("(%s)", getString(R.string.fukuro))
                    }
                    Utils.showErrorDialog(this,
                            getString(R.string.common_dialog_title_inpute_required, title),
                            getString(R.string.common_dialog_message_input_required, title),
                            getString(R.string.btn_close), null, null)
                    return true
                }
                if (ext.flightDateTimeHolderForFukuro == null) {
                    var title = getString(R.string.flight_time)
                    if (ext.withFukuroOrder) {
                        title += String.format("(%s)", getString(R.string.fukuro))
                    }
                    Utils.showErrorDialog(this,
                            getString(R.string.common_dialog_title_inpute_required, title),
                            getString(R.string.common_dialog_message_input_required, title),
                            getString(R.string.btn_close), null, null)
                    return true
                }
            }
        }
        // Only null fails, so zero passengers passes here and reaches the capacity check.
        if (order.passenger.numberPassenger == null) {
            val title = getString(R.string.number_of_passengers)
            Utils.showErrorDialog(this,
                    getString(R.string.common_dialog_title_inpute_required, title),
                    getString(R.string.common_dialog_message_input_required, title),
                    getString(R.string.btn_close), null, null)
            return true
        }
        if (order.passenger.numberLaggage == null) {
            val title = getString(R.string.lbl_luggage)
            Utils.showErrorDialog(this,
                    getString(R.string.common_dialog_title_inpute_required, title),
                    getString(R.string.common_dialog_message_input_required, title),
                    getString(R.string.btn_close), null, null)
            return true
        }
        // The !! here cannot throw, because both counts were null-checked above; keep those checks
        // before this sum. Passengers and luggage share one limit. For example, 2 cars of capacity
        // 4 allow 8, so 5 passengers plus 4 luggage (9) is rejected.
        val count = order.passenger.numberPassenger!! + order.passenger.numberLaggage!!
        val carType = findCarType()
        // A zero numberCars makes the limit 0, so any nonzero count fails.
        if (count > order.numberCars * carType.capacity) {
            Utils.showErrorDialog(this,
                    getString(R.string.valid_title_capacity_over),
                    getString(R.string.valid_message_capacity_over),
                    getString(R.string.btn_close), null, null)
            return true
        }

        // False means every required field is present and the capacity fits. No dialog has been
        // shown.
        return false
    }
}
