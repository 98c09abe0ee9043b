package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.common.enum_.ReservationTypes
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleCheckedChangeListenerDisabled
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.view.activity.common.SelectDateTimeActivity

class InputReservationInfoATActivity : BaseActivity() {

    companion object

    var startArgs: StartArgs = StartArgs()

    private lateinit var flightTimeOuroRow: LinearLayout
    private lateinit var oufukuSwitch: Switch
    private lateinit var fukuroLayout: LinearLayout
    private lateinit var priceFukuroLayout: LinearLayout
    private lateinit var dividerAtTopOfFukuroLayout: View
    private lateinit var reservationDataTimeFukuroRow: LinearLayout
    private lateinit var flightDateFukuroRow: LinearLayout
    private lateinit var flightNumberFukuroRow: LinearLayout

    /**
     * Registered in a property initializer so it exists before the activity is started, as
     * registerForActivityResult requires. A cancelled picker or a result without data leaves the
     * outbound flight time unchanged.
     */
    private var selectDateTimeActivityForFlightDateDateTimeOuro: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode != RESULT_OK) return@registerForActivityResult
            if (result.data == null) return@registerForActivityResult
            LogUtils().d("RESULT_OK")
            val airportTransferOrder =
                startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
            result.data!!.let {
                val args: SelectDateTimeActivity.ResultArgs =
                    it.getSerializableExtra("SelectDateTimeActivity.ResultArgs") as SelectDateTimeActivity.ResultArgs
                // The flight time is stored in ISO form, while the picker works in order-time
                // form. The defaults below convert it back with isoToOrderTime.
                airportTransferOrder.flightDatetime = Utils.orderTimeToIso(args.selectedDateTime!!)
            }

            showOrder()
        }
    /**
     * Unlike the outbound flight time, the return pickup time is stored exactly as the picker
     * returned it, with no ISO conversion.
     */
    private var selectDateTimeActivityForReservationDateTimeFukuroLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            if (result.data == null) return@registerForActivityResult
            LogUtils().d("RESULT_OK")

            val args: SelectDateTimeActivity.ResultArgs = result.data!!.let { intent ->
                intent.getSerializableExtra("SelectDateTimeActivity.ResultArgs") as SelectDateTimeActivity.ResultArgs
            }
            startArgs.inputExtension.reserveDateForFukuro = args.selectedDateTime
            showOrder()
            // Prices depend on the new return time, so they are recalculated only after
            // reserveDateForFukuro has been updated.
            calcAndShowFukuroPrices()
            // check business area
            callIsInBusinessArea(false, args.selectedDateTime!!) {}
        }
    /**
     * Must be assigned before a return flight row is tapped, or the launch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectInputFlightInfoActivityFukuroLauncher: ActivityResultLauncher<Intent>

    private fun setFlightTimeOuroRowOnClickListener() {
        LogUtils().d()
        flightTimeOuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFlightTimeOuro()
        }
    }

    private fun startSelectReservationDatetimeActivityForFlightTimeOuro() {
        LogUtils().d()

        val airportTransferOrder = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
        // The picker starts at the first of these that is set: the stored flight time, then the
        // outbound reserveDate, then the earliest allowed time.
        val defaultDateTime =
            if (airportTransferOrder.flightDatetime == null) {
                ((startArgs.orderDispatchRequest.orderDispatch.reserveDate == null).let { reserveDate ->
                    if (reserveDate) createMinReservationDate(true)
                    else Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!)
                })
            } else {
                Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightDatetime!!)
            }
        // True only when neither value exists, meaning the picker is showing a fallback rather
        // than a chosen time.
        val initialValue =
            airportTransferOrder.flightDatetime == null &&
                    startArgs.orderDispatchRequest.orderDispatch.reserveDate == null

        val args = SelectDateTimeActivity.StartArgs()
        args.reservationType = ReservationTypes.AIRPORT_TRANSFER
        args.datePickerVisible = true
        args.timePickerVisible = true
        args.justAdvance = startArgs.airportTransferSetting.forceMarginTimeCheck
        args.initialValue = initialValue
        args.defaultDateTime = defaultDateTime
        args.minDateTime = createMinReservationDate(true)
        args.maxDateTime = createMaxReservationDate()
        // Any flight type other than DEPARTURE gets the landing caption.
        if (airportTransferOrder.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            args.headerTitle = getString(R.string.airporttransfer_flighttime_caption_departure)
        } else {
            args.headerTitle = getString(R.string.airporttransfer_flighttime_caption_landing)
        }
        args.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER

        // Activity起動
        val intent = Intent(this, SelectDateTimeActivity::class.java)
        intent.putExtra("SelectDateTimeActivity.StartArgs", args)
        selectDateTimeActivityForFlightDateDateTimeOuro.launch(intent)
    }

    private fun setOufukuSwitchOnCheckedChangeListener() {
        LogUtils().d()
        // Options are pruned before showOrder, so the displayed order never lists an option that
        // is no longer enabled.
        oufukuSwitch.setOnSingleCheckedChangeListenerDisabled { _, isChecked ->
            setFukuroVisibility(isChecked)

            // 選択済みで無効になったオプションを削除する。
            removeSelectedInvalidOptions()

            showOrder()
        }
    }

    private fun removeSelectedInvalidOptions() {
        val enabledOptions = findEnabledOptions()
        // This iterates a copy because options are removed from the original list inside the loop.
        // Removing during direct iteration would break the iteration.
        startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.airportTransferOptions.toList()
            .forEach {
                val optionSettingId = it.toInt()
                // Check whether the selected option's setting ID is among the enabled options.
                enabledOptions.find { option ->
                    option.airportTransferOptionSettingId == optionSettingId
                } ?: run {
                    // not found
                    startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.airportTransferOptions.remove(
                        optionSettingId
                    )
                }
            }
    }

    private fun setFukuroVisibility(visible: Boolean) {
        if (visible) {
            fukuroLayout.visibility = View.VISIBLE
            priceFukuroLayout.visibility = View.VISIBLE
            dividerAtTopOfFukuroLayout.visibility = View.VISIBLE
        } else {
            fukuroLayout.visibility = View.GONE
            priceFukuroLayout.visibility = View.GONE
            dividerAtTopOfFukuroLayout.visibility = View.GONE
        }

        // The flag follows visibility, so hiding the return section also marks the order as having
        // no return leg.
        startArgs.inputExtension.withFukuroOrder = visible
    }

    private fun setReservationDataTimeFukuroRowOnClickListener() {
        reservationDataTimeFukuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFukuro()
        }
    }

    private fun startSelectReservationDatetimeActivityForFukuro() {
        LogUtils().d()

        // The fallback order is the stored return time, then the outbound reserveDate, then the
        // earliest allowed time. That last step passes false, whereas the outbound picker passes
        // true.
        val defaultDateTime =
            (if (startArgs.inputExtension.reserveDateForFukuro == null) {
                (startArgs.orderDispatchRequest.orderDispatch.reserveDate == null).let {
                    if (it) createMinReservationDate(false)
                    else Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!)
                }
            } else {
                startArgs.inputExtension.reserveDateForFukuro
            })
        // True only when there is neither a return time nor an outbound time to start from.
        val initialValue =
            startArgs.inputExtension.reserveDateForFukuro == null &&
                    startArgs.orderDispatchRequest.orderDispatch.reserveDate == null

        val args = SelectDateTimeActivity.StartArgs()
        args.reservationType = ReservationTypes.AIRPORT_TRANSFER
        args.datePickerVisible = true
        args.timePickerVisible = true
        args.justAdvance = startArgs.airportTransferSetting.forceMarginTimeCheck
        args.initialValue = initialValue
        args.defaultDateTime = defaultDateTime
        args.minDateTime = createMinReservationDate(false)
        args.maxDateTime = createMaxReservationDate()
        args.explanation = getString(R.string.airporttransfer_reservationdatetime_fukuro_label_explain)
        args.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
        args.headerTitle =
            getString(R.string.hope_date_time) + " " + getString(R.string.text_title_return)

        // Activity起動
        val intent = Intent(this, SelectDateTimeActivity::class.java)
        intent.putExtra("SelectDateTimeActivity.StartArgs", args)
        selectDateTimeActivityForReservationDateTimeFukuroLauncher.launch(intent)
    }

    private fun setFlightDateFukuroRowOnClickListener() {
        LogUtils().d()
        flightDateFukuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFlightDateFukuro()
        }
    }

    /**
     * The flight number row opens the same flight info screen as the flight date row.
     */
    private fun setFlightNumberFukuroRowOnClickListener() {
        LogUtils().d()
        flightNumberFukuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFlightDateFukuro()
        }
    }

    private fun startSelectReservationDatetimeActivityForFlightDateFukuro() {
        LogUtils().d()

        val args = InputFlightInfoActivity.StartArgs()
        args.flightNumber = startArgs.inputExtension.flightCodeForFukuro
        args.flightDate = startArgs.inputExtension.flightDateHolderForFukuro
        // Without a chosen return pickup time, the flight info screen is given the earliest
        // allowed reservation time instead.
        args.reserveDate = (startArgs.inputExtension.reserveDateForFukuro == null).let {
            if (it) createMinReservationDate(false) else startArgs.inputExtension.reserveDateForFukuro
        }
        // false selects the return leg on the flight info screen.
        args.ouro = false
        args.orderDispatchRequest = startArgs.orderDispatchRequest
        args.airportTransferSetting = startArgs.airportTransferSetting
        args.selectedAirportTransferSpot = startArgs.selectedAirportTransferSpot

        // Activity起動
        val intent = Intent(this, InputFlightInfoActivity::class.java)
        intent.putExtra("InputFlightInfoActivity.StartArgs", args)
        selectInputFlightInfoActivityFukuroLauncher.launch(intent)
    }

}
