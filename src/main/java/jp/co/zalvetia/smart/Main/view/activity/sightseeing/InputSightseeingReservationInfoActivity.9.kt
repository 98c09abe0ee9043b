package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.content.DialogInterface
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeResult

class InputSightseeingReservationInfoActivity : BaseActivity() {

    private var args: Args? = null

    // Retries the fee request when the error dialog is closed
    private fun getHireFeeCallback(di: DialogInterface, i: Int) {
        getFee()
    }

    // Stores the fetched fee as the estimated fare
    private fun setFee(getHireFee: GetHireFeeResult.GetHireFeeResponse) {

        LogUtils().d()

        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = getHireFee.totalFee.toInt()
        displayPrice()
    }



    // Shows the estimated fare, or "-" when none is known
    private fun displayPrice() {
        // Zero is treated as "no fare known", so a real fare of 0 would also show "-".
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare == 0) {
            findViewById<TextView>(R.id.singlePrice).text = getString(R.string.lbl_yen, "-")
        } else {
            // "%,d" groups thousands with the default locale's separator, for example 12000
            // becomes "12,000".
            val s = String.format("%,d", args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare)
            findViewById<TextView>(R.id.singlePrice).text = getString(R.string.lbl_yen_or_more, s)
        }
    }

    /**
     * Set when an order attempt starts and cleared only by endAcceptButton, so a second tap is
     * ignored until the error dialog is closed.
     */
    private var isNowProcessing = false

    /**
     * Sets the click handler of the accept button.
     */
    private fun setAcceptButtonOnClickListener(view: TextView) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startAcceptButtonActivity()
        }
    }


    /**
     * Allows the accept button to be clicked again.
     */
    private fun endAcceptButton() {
        LogUtils().d()
        isNowProcessing = false
        LogUtils().d("\u30af\u30ea\u30c3\u30af\u6709\u52b9")
    }

    /**
     * Validates the input and sends the order, ignoring clicks while one is in progress.
     */
    private fun startAcceptButtonActivity() {

        LogUtils().d()

        // The flag is checked and set before any dialog or request, so a quick double tap still
        // sends at most one order.
        if (isNowProcessing) {
            LogUtils().d("\u30af\u30ea\u30c3\u30af\u7121\u8996")
            return
        } else {
            isNowProcessing = true
            LogUtils().d("\u30af\u30ea\u30c3\u30af\u7121\u52b9")
        }

        // The progress indicator is shown before validation, so isCheckInputData must dismiss it
        // on every failure path.
        Utils.showProgress(this, layoutInflater, getString(R.string.title_quest_input_dialog))
        if (isCheckInputData()) {
            orderRequest()
        }
    }

    /**
     * Checks the reservation input; on the first failure shows an error dialog and returns false.
     */
    private fun isCheckInputData(): Boolean {

        LogUtils().d()

        var title = ""
        var message = ""
        var isSuccess = true

        // Each check runs only while isSuccess is still true, so only the first failure in this
        // order is reported and later checks may rely on earlier ones having passed.
        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_ordername)
            message = getString(R.string.valid_message_ordername)
        }
        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_ordernamekana)
            message = getString(R.string.valid_message_ordernamekana)
        }
        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_orderphonenumber)
            message = getString(R.string.valid_message_orderphonenumber)
        }
        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_ordermail)
            message = getString(R.string.valid_message_ordermail)
        }

        // -1 marks a value the user has not selected yet.
        if (isSuccess && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            isSuccess = false
            title = getString(R.string.valid_title_ordercartype)
            message = getString(R.string.valid_message_ordercartype)
        }

        if (isSuccess && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            isSuccess = false
            title = getString(R.string.valid_title_ordercarnumber)
            message = getString(R.string.valid_message_ordercarnumber)
        }

        if (isSuccess && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
            isSuccess = false
            title = getString(R.string.valid_title_orderpeoplenumber)
            message = getString(R.string.valid_message_orderpeoplenumber)
        }

        // Runs after the -1 checks, so neither operand is the unselected marker. With a capacity
        // of 4 and 2 cars, up to 8 passengers pass and 9 fails.
        if (isSuccess && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger > args!!.hireCarTypesObject!!.maxPassengersCapacity * args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars) {
            isSuccess = false
            title = getString(R.string.valid_title_ordercarnumberregulations)
            message = getString(R.string.valid_message_ordercarnumberregulations)
        }

        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_orderdatetime)
            message = getString(R.string.valid_message_orderdatetime)
        }
        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_orderenddatetime)
            message = getString(R.string.valid_message_orderenddatetime)
        }
        // Both values were already checked as non-null and non-blank, so the !! here cannot throw.
        // They are compared as strings, so the order is only chronological when both share the
        // same fixed-width format. An end equal to the start also fails.
        if (isSuccess && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime!! >= args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime!!) {
            isSuccess = false
            title = getString(R.string.valid_title_orderenddatetimeregulations)
            message = getString(R.string.valid_message_orderenddatetimeregulations)
        }
        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_orderpickuplocation)
            message = getString(R.string.valid_message_orderpickuplocation)
        }
        // The destination is only required when it differs from the pickup location
        if (isSuccess && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.displayAddress!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_orderendlocation)
            message = getString(R.string.valid_message_orderendlocation)
        }

        // On failure the flag is cleared only when the dialog closes. On success this method
        // leaves it set.
        if (!isSuccess) {
            Utils.dismissProgress()
            Utils.showErrorDialog(this, title, message, getString(R.string.btn_close), { _, _ -> endAcceptButton() })
        }

        return isSuccess
    }


}
