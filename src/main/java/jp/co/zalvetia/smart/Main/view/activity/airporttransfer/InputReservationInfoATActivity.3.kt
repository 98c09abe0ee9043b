package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.io.Serializable
import java.util.Calendar
import java.util.Locale
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.common.enum_.ReservationTypes
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectDateTimeActivity
import kotlin.math.ceil

class InputReservationInfoATActivity : BaseActivity() {

    private lateinit var fullNameEnglishTextView: TextView
    private lateinit var mailAddressTextView: TextView

    private lateinit var fullNameEnglishRow: LinearLayout
    private lateinit var mailAddressRow: LinearLayout
    private lateinit var reservationDateTimeOuroRow: LinearLayout

    companion object

    /**
     * Wraps startArgs so the edited order survives state saving under KEY. restoreInstanceState
     * reads it back from there.
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "InputReservationInfoATActivity.BackUp"
        }

        var startArgs: StartArgs? = null
    }

    /**
     * The launchers are created as property initializers so they are registered before the
     * activity starts, which registerForActivityResult requires.
     */
    private val inputTextActivityForEnglishNameLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            handleEnglishNameResult(result)
        }
    private val inputTextActivityForMailAddressLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            handleMailAddressResult(result)
        }
    private val selectDateTimeActivityForReservationDateTimeOuroLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            handleReservationDateTimeOuroResult(result)
        }

    /**
     * ARGS
     */
    var startArgs: StartArgs = StartArgs()

    /**
     * The English name row and its spacer are only ever hidden here, never shown again.
     */
    private fun setUserNameEnglishAndMailAddressVisibility() {
        if (!startArgs.airportTransferSetting.userNameEnRequired) {
            findViewById<View>(R.id.full_name_english_row_spacer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.full_name_english_row).visibility = View.GONE
        }
    }

    /**
     * Throws if the master response or its company list is null, or if no company has this code.
     */
    private fun findCompanyMaster(companyCode: String): GetAppMasterResult.TaxiCompanies {
        val response = ActivityList.getMaster(this).response!!
        return response.taxiCompanies!!.firstOrNull { it.taxiCompanyCode == companyCode }!!
    }

    /**
     * Onlineクレジットが有効かどうか
     * OFFの場合、設定が存在しない場合を含む
     */
    private fun onlineCreditSettlementEnabled(companyCode: String): Boolean {
        val company = findCompanyMaster(companyCode)
        var onlineServiceEnabled = false
        if (company.services != null) {
            // If several entries share this serviceId, only the first one is read.
            val onlineService = company.services!!.firstOrNull { it.serviceId == 2 }
            if (onlineService != null) {
                onlineServiceEnabled = onlineService.enabled
            }
        }
        return onlineServiceEnabled
    }

    /**
     * OnlineTacpoが有効かどうか
     * OFFの場合、設定が存在しない場合を含む
     */
    private fun onlineTacpoSettlementEnabled(companyCode: String): Boolean {
        val company = findCompanyMaster(companyCode)
        var onlineServiceEnabled = false
        if (company.services != null) {
            val onlineService = company.services!!.firstOrNull { it.serviceId == 12 }
            if (onlineService != null) {
                onlineServiceEnabled = onlineService.enabled
            }
        }
        return onlineServiceEnabled
    }

    /**
     * A saved Bundle takes priority over the launch intent. Both paths throw if the expected
     * StartArgs is absent.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        if (savedInstanceState != null && savedInstanceState.keySet()
                .contains(BackUpData.KEY)
        ) {
            val backUpData =
                savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData?
            this.startArgs = backUpData!!.startArgs!!
        } else {
            this.startArgs = this.intent.getSerializableExtra("InputReservationInfoATActivity.Args") as StartArgs
        }
    }

    private fun setFullNameEnglishRowOnClickListener() {
        fullNameEnglishRow.setOnSingleClickListener {
            startInputTextActivityForFullNameEnglish()
        }
    }

    private fun startInputTextActivityForFullNameEnglish() {
        LogUtils().d()
        val inputTextActivityArgs = InputTextActivity.Args(1).apply {
            firstFlag = true
            settingNumber = Constans.INPUT_TEXT_TYPE.ALPHABET_NAME
            // A missing English name opens the editor with empty text.
            initialText = startArgs.orderDispatchRequest.orderDispatch.passenger.englishName ?: ""
            textHint = getString(R.string.airporttransfer_usernameenglish_label_example)
            explanation = getString(R.string.airporttransfer_usernameenglish_label_explain)
            typeName = "AirportTransfer"
            headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
            headerTitle = getString(R.string.full_name_english)
        }
        val intent = Intent(this, InputTextActivity::class.java).apply {
            putExtra("InputTextActivity.SendData", inputTextActivityArgs)
        }
        inputTextActivityForEnglishNameLauncher.launch(intent)
    }

    /**
     * A cancelled input leaves the English name untouched. The edited text comes back in the
     * initialText field of the returned Args.
     */
    private fun handleEnglishNameResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        if (result.data != null) {
            LogUtils().d("RESULT_OK")
            val inputTextActivityResultArgs: InputTextActivity.Args =
                result.data!!.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args
            startArgs.orderDispatchRequest.orderDispatch.passenger.englishName =
                inputTextActivityResultArgs.initialText
            this.fullNameEnglishTextView.text = inputTextActivityResultArgs.initialText
        }
    }

    private fun setMailAddressRowOnClickListener() {
        mailAddressRow.setOnSingleClickListener {
            startInputTextActivityForMailAddress()
        }
    }

    private fun startInputTextActivityForMailAddress() {
        LogUtils().d()
        val inputTextActivityArgs = InputTextActivity.Args(1).apply {
            firstFlag = true
            settingNumber = Constans.INPUT_TEXT_TYPE.MAIL_ADDLESS
            initialText = startArgs.orderDispatchRequest.orderDispatch.passenger.email ?: ""
            textHint = getString(R.string.airporttransfer_useremail_label_example)
            explanation = getString(R.string.airporttransfer_useremail_label_explain)
            typeName = "AirportTransfer"
            // The email may be submitted empty, and filters is turned off for this field.
            allowedEmpty = true
            filters = false
            headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
            headerTitle = getString(R.string.lbl_mail_in_userinfo)
        }
        val intent = Intent(this, InputTextActivity::class.java).apply {
            putExtra("InputTextActivity.SendData", inputTextActivityArgs)
        }
        inputTextActivityForMailAddressLauncher.launch(intent)
    }

    /**
     * As with the English name, only RESULT_OK with data updates both the order and the visible
     * text.
     */
    private fun handleMailAddressResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        if (result.data != null) {
            LogUtils().d("RESULT_OK")
            val inputTextActivityResultArgs: InputTextActivity.Args =
                result.data!!.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args
            startArgs.orderDispatchRequest.orderDispatch.passenger.email =
                inputTextActivityResultArgs.initialText
            this.mailAddressTextView.text = inputTextActivityResultArgs.initialText
        }
    }

    private fun setReservationDateTimeOuroRowOnClickListener() {
        reservationDateTimeOuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForOuro()
        }
    }

    private fun startSelectReservationDatetimeActivityForOuro() {
        LogUtils().d()
        // With no reserveDate chosen yet, the picker opens at the earliest allowed time, and
        // firstTimeChoice marks it as an initial value.
        val reservationDateTime: CommonArgs.OrderTime = if (startArgs.orderDispatchRequest.orderDispatch.reserveDate == null)
            createMinReservationDate(true)
        else
            Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!)
        val firstTimeChoice = startArgs.orderDispatchRequest.orderDispatch.reserveDate == null
        val selectDateTimeActivityArgs = SelectDateTimeActivity.StartArgs().apply {
            reservationType = ReservationTypes.AIRPORT_TRANSFER
            datePickerVisible = true
            timePickerVisible = true
            // Advance-only selection is enforced exactly when the margin time check is forced.
            justAdvance = startArgs.airportTransferSetting.forceMarginTimeCheck
            initialValue = firstTimeChoice
            defaultDateTime = reservationDateTime
            minDateTime = createMinReservationDate(true)
            maxDateTime = createMaxReservationDate()
            explanation = createReservationDateTimeExplanation(true)
            headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
            headerTitle = getString(R.string.hope_date_time)
        }
        val intent = Intent(this, SelectDateTimeActivity::class.java).apply {
            putExtra("SelectDateTimeActivity.StartArgs", selectDateTimeActivityArgs)
        }
        selectDateTimeActivityForReservationDateTimeOuroLauncher.launch(intent)
    }

    private fun handleReservationDateTimeOuroResult(result: ActivityResult?) {
        // A null result, a cancel, or missing data leaves the stored reserveDate unchanged.
        if (result == null || result.resultCode != Activity.RESULT_OK) {
            return
        }
        if (result.data == null) {
            return
        }
        LogUtils().d("RESULT_OK")
        val selectDateTimeActivityResultArgs: SelectDateTimeActivity.ResultArgs =
            result.data!!.getSerializableExtra("SelectDateTimeActivity.ResultArgs") as SelectDateTimeActivity.ResultArgs
        // reserveDate is stored as soon as the picker returns, and is written again with the same
        // value when the getCarTypes callback runs.
        startArgs.orderDispatchRequest.orderDispatch.reserveDate =
            Utils.orderTimeToIso(selectDateTimeActivityResultArgs.selectedDateTime!!)
        // The progress indicator is shown before the car type request starts.
        Utils.showProgress(this, layoutInflater)
        getCarTypes(selectDateTimeActivityResultArgs.selectedDateTime!!) {
            startArgs.orderDispatchRequest.orderDispatch.reserveDate =
                Utils.orderTimeToIso(selectDateTimeActivityResultArgs.selectedDateTime!!)
        }
    }

    private fun createReservationDateTimeExplanation(ouro: Boolean): String {
        // With forceMarginTimeCheck the text describes a margin in hours. Without it, the text
        // describes a number of days ahead.
        val explanation: String = if (startArgs.airportTransferSetting.forceMarginTimeCheck) {
            // For a departure flight the outbound leg (ouro = true) uses toAirportMarginTime. For
            // an arrival flight it uses fromAirportMarginTime. ouro = false swaps both choices.
            val marginTimeDepartureArrival: Int =
                if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                    if (ouro)
                        startArgs.selectedAirportTransferSpot.airportTransferSettings!!.toAirportMarginTime
                    else
                        startArgs.selectedAirportTransferSpot.airportTransferSettings!!.fromAirportMarginTime
                } else {
                    if (ouro)
                        startArgs.selectedAirportTransferSpot.airportTransferSettings!!.fromAirportMarginTime
                    else
                        startArgs.selectedAirportTransferSpot.airportTransferSettings!!.toAirportMarginTime
                }
            // Converts the margin from minutes to hours, rounded up to one decimal place. For
            // example, 95 minutes gives 95 / 60 = 1.583, then ceil(15.83) = 16, so 1.6. The
            // replace turns "2.0" into "2" so that whole hours show no decimal.
            val marginTime: Double =
                ceil(marginTimeDepartureArrival.toDouble() / 60.0 * 10.0) / 10.0

            getString(
                R.string.airporttransfer_reservationdatetime_ouro_label_explain,
                "%.1f".format(marginTime).replace(".0", "")
            )
        } else {
            val calendar: Calendar =
                Calendar.getInstance(Locale.JAPAN).apply { time = Utils.getJapanNow() }
            // From 17:00 Japan time onward, one extra day is added. For example, a delay of 2 days
            // becomes 3 at 18:00, and stays 2 at 16:59.
            val reservationDelayDays: Int =
                if (calendar.get(Calendar.HOUR_OF_DAY) < 17) startArgs.airportTransferSetting.reservationDelayDays else startArgs.airportTransferSetting.reservationDelayDays + 1

            getString(
                R.string.airporttransfer_reservationdatetime_ouro_manual_label_explain,
                reservationDelayDays
            )
        }
        return explanation
    }

}
