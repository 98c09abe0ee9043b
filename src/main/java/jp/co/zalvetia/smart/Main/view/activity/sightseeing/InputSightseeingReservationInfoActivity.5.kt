package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import java.math.BigDecimal
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectPaymentMethodActivity

class InputSightseeingReservationInfoActivity : BaseActivity() {
    /**
     * Every handler and display method dereferences this with !!, so it must be set before any
     * result arrives or any display runs.
     */
    private var args: Args? = null

    // Receives the departure location chosen on the location selection screen
    private val departureLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val data: Intent? = result.data
            if (data != null) {
                // The key must match the one used when launching in startDepartureRowActivity.
                val sendData = data.getSerializableExtra("SelectHireLocationActivity.SendData")
                if (sendData != null) {
                    val args = sendData as SelectHireLocationActivity.Args
                    // Throws if the returned Args has no locationset, so the selection screen must
                    // always send one with RESULT_OK.
                    this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = args.locationset!!
                    displayDeparture()
                    // Use the pickup location as memo when no memo is set yet
                    if (!args.pickupLocation.isNullOrBlank()) {
                        // A memo the user already entered is kept; the pickup location only fills
                        // an empty one.
                        if (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo.isNullOrBlank()) {
                            this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = args.pickupLocation
                        }
                    }
                }
            }
            // Runs on any RESULT_OK, even when no location data came back.
            displayFee()
        }
        // Runs for every result, including cancel, so the reset also happens when the user backs
        // out without choosing; model course orders skip it.
        if (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != Constans.API_ITEM_ID.ITEM_ID_MODEL_COURSE.value) {
            displayResetStoppingDelete()
        }
    }
    private val paymentMethodRowLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if(result.resultCode == Activity.RESULT_OK){
            val data: Intent? = result.data
            if (data != null) {
                LogUtils().d("RESULT_OK")
                val args =
                    data.getSerializableExtra("SelectPaymentMethodActivity.ActivityResultArgs") as SelectPaymentMethodActivity.ActivityResultArgs?
                    ?: return@registerForActivityResult
                // Method id, auth account and card are updated together so the display below
                // reflects one consistent choice.
                this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = args.selectedMethod.id
                this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.authAccountId = args.authAccountId
                this.args!!.onlineCreditCard = args.onlineCreditCard
                displayPaymentMethod()
            }
        }
    }

    /**
     * False when the company has no services or no entry for this service id; otherwise the
     * entry's own flag.
     */
    private fun onlineCreditSettlementEnabled(companyCode: String):Boolean{
        val utils = LogUtils(); utils.d()
        val taxiCompanies = findCompanyMaster(companyCode)
        val service = taxiCompanies.services?.firstOrNull {
            it.serviceId == Constans.SERVICE_ID.HIRE_ONLINE_SETTLEMENT.value
        } ?: return false
        return service.enabled
    }
    private fun onlineTacpoSettlementEnabled(companyCode: String):Boolean{
        val utils = LogUtils(); utils.d()
        val taxiCompanies = findCompanyMaster(companyCode)
        val service = taxiCompanies.services?.firstOrNull {
            it.serviceId == Constans.SERVICE_ID.HIRE_TACPO_SETTLEMENT.value
        } ?: return false
        return service.enabled
    }

    private fun displayPaymentMethod(){
        LogUtils().d()
        // -1 means no payment method chosen yet; the field is cleared.
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod == -1){
            findViewById<AppCompatTextView>(R.id.paymentMethod).text = ""
        }
        else {
            when (PaymentMethods.valueOf(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod)) {
                PaymentMethods.OnlineCreditCardSettlement -> {
                    var suffixText =""
                    // The last-4 suffix needs both a card number and at least one registered card;
                    // takeLast(4) trims longer values.
                    if (!args!!.onlineCreditCard.cardNoLast4Digits.isNullOrBlank() && args!!.onlineCreditCardCount > 0) {
                        suffixText = getString(
                            R.string.payment_method_online_creditcard_settlement_4digits,
                            args!!.onlineCreditCard.cardNoLast4Digits.takeLast(4)
                        )
                    }
                    findViewById<AppCompatTextView>(R.id.paymentMethod).text =
                        getString(R.string.payment_method_online_creditcard_settlement) + suffixText
                }
                PaymentMethods.InCarSettlement -> {
                    findViewById<AppCompatTextView>(R.id.paymentMethod).text =
                        getString(R.string.payment_method_in_car_settlement)
                }
                PaymentMethods.OnlineTacpoSettlement -> {
                    findViewById<AppCompatTextView>(R.id.paymentMethod).text =
                        getString(R.string.payment_method_online_tacpo_settlement)
                }
                else -> {}
            }
        }
    }

    private fun displayOrderTime(){
        LogUtils().d()
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()){
            findViewById<AppCompatTextView>(R.id.orderTime).text = ""
        }
        else {
            findViewById<AppCompatTextView>(R.id.orderTime).text = Utils.getDayTimesString(
                Utils.isoToOrderTime(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime)
            )
        }
    }

    private fun displayUsageTime(){
        val utils = LogUtils(); utils.d()
        // Usage time needs both ends; if either is blank the field is cleared.
        if(!args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank() &&
            !args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()){
            val diffTime= Utils.diffTimeIso(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime, args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime, 2).toInt()
            // Splits the difference into whole units of 60 and the remainder, e.g. 150 gives 2 and
            // 30.
            findViewById<AppCompatTextView>(R.id.usageTime).text = Utils.getTimesString((diffTime/60),(diffTime%60))
        }
        else {
            findViewById<AppCompatTextView>(R.id.usageTime).text = ""
        }
    }

    private fun displayOrderEndTime(){
        LogUtils().d()
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()){
            findViewById<AppCompatTextView>(R.id.endTime).text = ""
        }
        else {
            findViewById<AppCompatTextView>(R.id.endTime).text = Utils.getDayTimesString(
                Utils.isoToOrderTime(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime)
            )
        }
    }

    private fun displayModelCourse() {
        LogUtils().d()
        if (args!!.modelCourse == null) {
            findViewById<AppCompatTextView>(R.id.modelCourse).text = ""
        }
        else {
            // A zero hour count shows no hour label, only the newline and course name.
            val strHourNeeds = if (args!!.modelCourse!!.hourNeeds != BigDecimal.ZERO) {
                getString(
                    R.string.lbl_modelcourse_hour_needs,
                    String.format("%.1f", args!!.modelCourse!!.hourNeeds).replace(".0", "")
                )
            }else {
                ""
            }
            findViewById<AppCompatTextView>(R.id.modelCourse).text = strHourNeeds + "\n" + args!!.modelCourse?.modelCourseName
        }
    }


    private fun setDepartureRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startDepartureRowActivity()
        }
    }

    private fun startDepartureRowActivity() {
        LogUtils().d()
        // The current departure is passed in so the selection screen opens on it.
        val args = SelectHireLocationActivity.Args(0)
        args.firstFlag = true
        args.companyCode = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        args.reserveDatetime = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        args.titleText = getString(R.string.title_text_other_start)
        args.expandingButtonText = getString(R.string.accept_text_other_start)
        args.specifyButtonText = getString(R.string.accept_up_text_other_start)
        args.hiremodeText = getString(R.string.common_dialog_text_departure)
        args.locationset = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure
        args.stackPosition = -1
        args.orderType = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        args.hiremode = Constans.HIRE_MODE.MODE_START
        args.typeName = "SightseeingHire"
        args.headerType = Constans.HEADER_TYPE.SIGHTSEEING
        args.headerTitle = getString(R.string.select_hire_location_pickup)
        // The map starts at the hire company's default position.
        val hireCompany = findHireCompanyMaster(this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        args.latitude = hireCompany.defaultLatitude
        args.longitude = hireCompany.defaultLongitude

        val intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", args)
        departureLauncher.launch(intent)
    }

}
