/*
 * Collects a flight date and a flight number for an airport-transfer booking and hands them back
 * to the screen that started it. All state lives in one StartArgs object, inputtedData:
 * restoreInstanceState loads it from saved state or the launch intent, and onSaveInstanceState
 * writes it back under the same key. Tapping the date row opens SelectDateTimeActivity with a
 * computed min/max range, and tapping the number row opens InputTextActivity; each launcher
 * callback stores its result in inputtedData and the matching TextView. Confirm validates both
 * fields and finishes with RESULT_OK and a ResultArgs, while either back path finishes with
 * RESULT_CANCELED and no data.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import java.io.Serializable
import java.util.Calendar
import java.util.Locale
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.common.enum_.ReservationTypes
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.common.Utils.Companion.getDaysString
import jp.co.zalvetia.smart.Main.controller.common.Utils.Companion.getJapanNow
import jp.co.zalvetia.smart.Main.controller.common.Utils.Companion.showErrorDialog
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotResult.AirportTransferSpot
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.CommonArgs.OrderTime
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectDateTimeActivity

class InputFlightInfoActivity : BaseActivity() {

    /**
     * The single mutable state of the screen: replaced as a whole by restoreInstanceState, updated
     * by the two launcher callbacks, and read by the confirm button and by
     * createMinReservationDate.
     */
    private var inputtedData = StartArgs()
    private lateinit var flightDateLayout: LinearLayout
    private lateinit var flightDateTextView: TextView
    private lateinit var flightNumberTextView: TextView
    private lateinit var flightNumberLayout: LinearLayout
    private lateinit var confirmButtonTextView: TextView

    /**
     * Serializable so it can travel both as an intent extra and in the saved-instance Bundle under
     * KEY. reserveDate is only a fallback default for the date picker, ouro chooses which margin
     * applies, and the settings objects supply margins and delay days.
     */
    class StartArgs : Serializable {
        var reserveDate: OrderTime? = null
        var flightDate: OrderTime? = null
        var flightNumber: String? = null
        var ouro: Boolean = true
        var orderDispatchRequest: OrderDispatchRequest = OrderDispatchRequest()
        var airportTransferSetting: GetAirportTransferOptionsResult.AirportTransferSettingsObject = GetAirportTransferOptionsResult.AirportTransferSettingsObject()
        var selectedAirportTransferSpot: AirportTransferSpot = AirportTransferSpot()

        companion object {
            const val KEY = "InputFlightInfoActivity.StartArgs"
        }
    }

    /**
     * Returned in the result intent under KEY; the confirm button fills in only flightDate and
     * flightNumber.
     */
    class ResultArgs : Serializable {
        var flightDate: OrderTime = OrderTime()
        var flightNumber: String = ""
        var reserveDate: OrderTime = OrderTime()

        companion object {
            const val KEY = "InputFlightInfoActivity.ResultArgs"
        }
    }

    /**
     * Saved state is checked before the intent so edits survive recreation instead of being
     * overwritten by the original launch data; with neither present the screen starts empty.
     */
    fun restoreInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            inputtedData = savedInstanceState.getSerializable(StartArgs.KEY) as StartArgs
        } else if (intent.hasExtra(StartArgs.KEY)) {
            inputtedData = intent.getSerializableExtra(StartArgs.KEY) as StartArgs
        } else {
            inputtedData = StartArgs()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils().d()

        setContentView(R.layout.input_flight_info)

        // Must run before anything below reads inputtedData, including the prefill of the two text
        // views.
        restoreInstanceState(savedInstanceState)
        this.setTabHeader(getString(R.string.input_flight_info), Constans.HEADER_TYPE.AIRPORT_TRANSFER)
        CommonFunction.menuHide(this)

        flightDateLayout = findViewById(R.id.flight_date_liner_layout)
        flightDateTextView = findViewById(R.id.flight_date_text_view)
        flightNumberTextView = findViewById(R.id.flight_number_text_view)
        flightNumberLayout = findViewById(R.id.flight_number_liner_layout)
        confirmButtonTextView = findViewById(R.id.confirm_button)

        // The header back button behaves like onBackPressed: cancel and return no data.
        backButton.setOnSingleClickListener {
            // キャンセルの場合
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        setFlightDateLayoutOnClickListener()
        setFlightNumberLayoutOnClickListener()
        setConfirmButtonOnClickListener()

        // 送迎日情報
        inputtedData.flightDate?.let {
            // Prefill from restored or incoming data so an earlier choice is shown again; a null
            // date or number leaves the layout's default text.
            flightDateTextView.text = getDaysString(
                it.year,
                it.month,
                it.day
            )
        }
        // 送迎便名
        if (inputtedData.flightNumber != null) {
            flightNumberTextView.text = inputtedData.flightNumber
        }
    }

    // 次へ（Confirm）ボタン
    private fun setConfirmButtonOnClickListener() {
        confirmButtonTextView.setOnSingleClickListener {

            // 入力チェック（送迎便名）
            if (inputtedData.flightNumber == null) {
                // The flight number is checked before the date, so when both are missing only the
                // flight-number error is shown; any failure keeps the screen open.
                showErrorDialog(
                    this,
                    getString(R.string.dlg_titleInputErr),
                    getString(R.string.valid_message_flight_number_required),
                    getString(R.string.btn_close)
                )
                return@setOnSingleClickListener
            }
            // 入力チェック（送迎日）
            if (inputtedData.flightDate == null) {
                showErrorDialog(
                    this,
                    getString(R.string.dlg_titleInputErr),
                    getString(R.string.valid_message_flight_date_required),
                    getString(R.string.btn_close)
                )
                return@setOnSingleClickListener
            }

            // Both fields were checked for null just above, so the !! assertions hold here.
            val resultArgs = ResultArgs().apply {
                flightDate = inputtedData.flightDate!!
                flightNumber = inputtedData.flightNumber!!
            }
            val outputIntent = Intent().apply {
                putExtra(ResultArgs.KEY, resultArgs)
            }
            setResult(Activity.RESULT_OK, outputIntent)
            finish()
        }
    }

    // 送迎日情報エリア
    private fun setFlightDateLayoutOnClickListener() {
        LogUtils().d()
        flightDateLayout.setOnSingleClickListener {
            startSelectReservationDatetimeActivity()
        }
    }

    /**
     * Registered as a property initializer, before the activity starts, as
     * registerForActivityResult requires. A cancelled result or a missing intent leaves the
     * previous flightDate untouched.
     */
    private val selectDateTimeActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ result ->
        if (result.resultCode != android.app.Activity.RESULT_OK) { // RESULT_OKではない
            return@registerForActivityResult
        }
        if (result.data == null) {
            return@registerForActivityResult
        }
        LogUtils().d("RESULT_OK")
        // 選択した日付を保存する
        val resultArgs: SelectDateTimeActivity.ResultArgs = result.data?.getSerializableExtra("SelectDateTimeActivity.ResultArgs")!! as SelectDateTimeActivity.ResultArgs
        inputtedData.flightDate = resultArgs.selectedDateTime

        //画面に表示
        flightDateTextView.text = getDaysString(
            inputtedData.flightDate!!.year,
            inputtedData.flightDate!!.month,
            inputtedData.flightDate!!.day
        )
    }

    private fun startSelectReservationDatetimeActivity() {
        LogUtils().d()
        // Picker default priority: an already chosen flight date, then the reservation date,
        // otherwise no default.
        val defaultDatetime: OrderTime?

        // 入力済みか判断する
        if (inputtedData.flightDate != null) {
            defaultDatetime = inputtedData.flightDate
        } else if (inputtedData.reserveDate != null) {
            // 予約日はnullではない
            defaultDatetime = inputtedData.reserveDate
        } else {
            defaultDatetime = null
        }

        // Whatever time createMinReservationDate computes is cleared to 00:00 here, because only
        // the day is picked. In the margin mode a margin that crosses midnight still moves the
        // minimum to the next day.
        val minDatetime = createMinReservationDate(inputtedData.ouro)
        minDatetime.hour = 0
        minDatetime.minutes = 0

        // max 2年後
        val japanCal = Calendar.getInstance(Locale.JAPAN)
        japanCal.time = Utils.getJapanNow()
        japanCal.add(Calendar.YEAR, 2)
        val maxDatetime = CommonArgs.OrderTime()
        maxDatetime.year = japanCal.get(Calendar.YEAR)
        maxDatetime.month = japanCal.get(Calendar.MONTH) + 1
        maxDatetime.day = japanCal.get(Calendar.DATE)
        maxDatetime.hour = 0
        maxDatetime.minutes = 0

        // Only the date picker is shown, matching the date-only min and max bounds.
        SelectDateTimeActivity.StartArgs().apply {
            reservationType = ReservationTypes.AIRPORT_TRANSFER
            datePickerVisible = true
            timePickerVisible = false
            this.defaultDateTime = defaultDatetime
            this.minDateTime = minDatetime
            this.maxDateTime = maxDatetime
            explanation = getString(R.string.airporttransfer_flightdate_label_explain)
            headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
            headerTitle = getString(R.string.flight_date)
        }.let { startArgs ->
            Intent(this, SelectDateTimeActivity::class.java).apply {
                putExtra("SelectDateTimeActivity.StartArgs", startArgs)
            }.let { intent ->
                selectDateTimeActivityLauncher.launch(intent)
            }
        }
    }

    /**
     * Returns the earliest selectable moment in Japan time. The setting forceMarginTimeCheck
     * selects between a per-spot minute margin and a day delay with a 17:00 cutoff.
     */
    private fun createMinReservationDate(ouro: Boolean): OrderTime {
        val minDate = OrderTime()
        val minCal = Calendar.getInstance(Locale.JAPAN)
        minCal.time = getJapanNow()

        // Margin mode: a departure flight uses toAirportMarginTime on the outward leg (ouro) and
        // fromAirportMarginTime on the return leg, and any other flight type swaps them. Example:
        // at 23:00 with a 120-minute margin the minimum becomes 01:00 the next day. Both
        // airpotTransferOrders and airportTransferSettings are asserted non-null, so a missing
        // value throws here.
        val forceMarginTimeCheck = inputtedData.airportTransferSetting.forceMarginTimeCheck
        // 時間チェックする場合
        if (forceMarginTimeCheck) {
            // 予約時間が出発フライトの場合
            if (inputtedData.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                // 往路の場合
                if (ouro) {
                    minCal.add(Calendar.MINUTE, inputtedData.selectedAirportTransferSpot.airportTransferSettings!!.toAirportMarginTime)
                } else { // 復路の場合
                    minCal.add(Calendar.MINUTE, inputtedData.selectedAirportTransferSpot.airportTransferSettings!!.fromAirportMarginTime)
                }
            } else {
                // 往路の場合
                if (ouro) {
                    minCal.add(Calendar.MINUTE, inputtedData.selectedAirportTransferSpot.airportTransferSettings!!.fromAirportMarginTime)
                } else { // 復路の場合
                    minCal.add(Calendar.MINUTE, inputtedData.selectedAirportTransferSpot.airportTransferSettings!!.toAirportMarginTime)
                }
            }
            // Calendar.add has already rolled the day, month and year over, so these fields form a
            // valid date; the month is shifted from zero-based to 1–12.
            minDate.year = minCal.get(Calendar.YEAR)
            minDate.month = minCal.get(Calendar.MONTH) + 1
            minDate.day = minCal.get(Calendar.DATE)
            minDate.hour = minCal.get(Calendar.HOUR_OF_DAY)
            minDate.minutes = minCal.get(Calendar.MINUTE)
        } else {
            // Example with reservationDelayDays = 1: at 16:59 the minimum is tomorrow, and at
            // 17:00 or later it is the day after tomorrow. A delay of 0 before the cutoff allows
            // today.
            val addCheckHour = 17 // この時間以降は予約可能日を1日遅らせる
            val currentHour = minCal.get(Calendar.HOUR_OF_DAY)
            if (currentHour < addCheckHour) {
                // 今日からairportTransferSettingのreservationDelayDays日後に予約できる
                minCal.add(Calendar.DATE, inputtedData.airportTransferSetting.reservationDelayDays)
            } else {
                // 今日からairportTransferSettingのreservationDelayDays + 1日後に予約できる。今の時刻が、addCheckHourを過ぎているので+1
                minCal.add(Calendar.DATE, inputtedData.airportTransferSetting.reservationDelayDays + 1)
            }
            minDate.year = minCal.get(Calendar.YEAR)
            minDate.month = minCal.get(Calendar.MONTH) + 1
            minDate.day = minCal.get(Calendar.DATE)
            minDate.hour = 0
            minDate.minutes = 0
        }

        return minDate
    }

    // 送迎便名情報エリア
    private fun setFlightNumberLayoutOnClickListener() {
        LogUtils().d()
        flightNumberLayout.setOnSingleClickListener {
            startInputTextActivityForFlightCode()
        }
    }

    private fun startInputTextActivityForFlightCode() {
        LogUtils().d()
        // The text screen opens prefilled with the current number, or empty if none is set, and
        // limits input to 10 characters.
        InputTextActivity.Args(1).apply {
            firstFlag = true
            settingNumber = Constans.INPUT_TEXT_TYPE.FLIGHT_END_NUMBER
            initialText = inputtedData.flightNumber ?: ""
            textHint = getString(R.string.airporttransfer_flightcode_label_example)
            explanation = getString(R.string.airporttransfer_flightcode_label_explain)
            typeName = "AirportTransfer"
            inputLength = 10
            headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
            headerTitle = getString(R.string.flight_number)
        }.let { startArgs ->
            Intent(this, InputTextActivity::class.java).apply {
                // The same key is used for both sending and reading back, so the result is an
                // InputTextActivity.Args.
                putExtra("InputTextActivity.SendData", startArgs)
            }.let { intent ->
                textInputActivityForFlightNumberLauncher.launch(intent)
            }
        }
    }

    /**
     * The edited text comes back in the initialText field of the returned Args. Whatever is
     * returned, including an empty string, is stored, since the confirm check only tests for null.
     * A cancelled result or null data changes nothing.
     */
    private val textInputActivityForFlightNumberLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != android.app.Activity.RESULT_OK) { // RESULT_OKではない
            return@registerForActivityResult
        }
        result.data?.let {
            LogUtils().d("RESULT_OK")
            val resultArgs = it.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args
            // 選択した内容を保存する
            inputtedData.flightNumber = resultArgs.initialText
            //画面に表示
            flightNumberTextView.text = resultArgs.initialText
        }
    }

    /**
     * Writes the whole inputtedData under StartArgs.KEY, the key restoreInstanceState reads first
     * on recreation, so unconfirmed edits persist.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)
        outState.putSerializable(StartArgs.KEY, inputtedData)
    }

    // backボタンを押した場合
    override fun onBackPressed() {
        // Finishes as a cancel rather than relying on default back handling, so the caller always
        // gets RESULT_CANCELED with no data.
        LogUtils().d()
        // キャンセルの場合
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
