/*
 * Lets the user pick a date, a time or both, and returns the choice to the calling screen as a
 * ResultArgs extra. The caller passes StartArgs under its KEY. restoreInstanceState loads the
 * starting value from StartArgs, or from BackupData after recreation, into selectedDateTime, and
 * onCreate then hands that value to the initializeView steps. The date picker and the hour and
 * five-minute drums write straight into that one OrderTime as they change, and onSaveInstanceState
 * saves it. Accept checks the selection against the minimum and maximum to the minute, then either
 * shows an error dialog or finishes with RESULT_OK; cancel and back finish with RESULT_CANCELED.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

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
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs.OrderTime

class SelectDateTimeActivity : BaseActivity() {

    private lateinit var cancelButton: TextView

    private lateinit var acceptButton: TextView

    /**
     * Holds defaults for when the intent carries no StartArgs extra.
     */
    private var startArgs = StartArgs()

    /**
     * The one mutable selection shared by the picker listeners, the rounding code and the accept
     * checks. Its month is 1-based while Calendar and DatePicker use 0-based months, hence the
     * plus and minus one conversions throughout.
     */
    private var selectedDateTime : OrderTime? = null

    private lateinit var timePickerRow: LinearLayout

    private lateinit var datePickerRow: LinearLayout

    private lateinit var datePicker : DatePicker


    /**
     * Must run before any view setup, because onCreate reads startArgs and selectedDateTime right
     * after it. The intent gives the default selection, which may be null. A saved state then
     * replaces it with the value written by onSaveInstanceState, whose args is force-unwrapped, so
     * a saved null would throw.
     */
    fun restoreInstanceState(savedInstanceState: Bundle?) {
        if (intent.hasExtra(StartArgs.KEY)) {
            startArgs = intent.getSerializableExtra(StartArgs.KEY) as StartArgs
            selectedDateTime = startArgs.defaultDateTime
        } else {
            startArgs = StartArgs()
        }

        if (savedInstanceState != null) {
            val backupData = savedInstanceState.getSerializable(BackupData.KEY) as BackupData
            selectedDateTime = backupData.args!!
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // データ復元
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.select_datetime_layout)
        setTabHeader(startArgs.headerTitle, startArgs.headerType)

        //一部のメニューボタン非表示化
        CommonFunction.menuHide(this)

        backButton.setOnSingleClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        findViewById<TextView>(R.id.explanation).text = startArgs.explanation

        cancelButton = findViewById(R.id.cancelButton)
        acceptButton = findViewById(R.id.acceptButton)

        timePickerRow = findViewById(R.id.timePickerRow)

        datePickerRow = findViewById(R.id.datePickerRow)

        datePicker = findViewById(R.id.pickerDate)

        // A missing default, from no extra or a null defaultDateTime, becomes a new OrderTime, so
        // the later force-unwraps of selectedDateTime have a value.
        if (selectedDateTime == null){
            selectedDateTime = OrderTime()
        }

        // Rounding runs only on a fresh start, not on one that restores a saved selection.
        if (startArgs.isInitialValue && savedInstanceState == null) {
            initializeView(true)
        } else {
            initializeView(false)
        }

        setCancelButtonOnClickListener()

        setAcceptButtonOnClickListener()
    }

    // 最小値と比べ用
    private fun createMinCal():Calendar {
        // clear() zeroes every field, milliseconds included, before the minimum is set down to the
        // minute. Callers must check minDateTime for null first.
        val minCal = Calendar.getInstance(Locale.JAPAN)
        minCal.clear()
        minCal.set(Calendar.YEAR, startArgs.minDateTime!!.year)
        minCal.set(Calendar.MONTH, startArgs.minDateTime!!.month - 1)
        minCal.set(Calendar.DAY_OF_MONTH, startArgs.minDateTime!!.day)
        minCal.set(Calendar.HOUR_OF_DAY, startArgs.minDateTime!!.hour)
        minCal.set(Calendar.MINUTE, startArgs.minDateTime!!.minutes)
        minCal.set(Calendar.SECOND, 0)
        return minCal
    }

    /**
     * Compares the whole selection, date and time, with the minimum at minute precision; with no
     * minimum nothing counts as too early. Example: a minimum of 10:30 and a selection of 10:25 on
     * the same day gives true.
     */
    private fun isSelectedDateLessThanMin(): Boolean {
        if (startArgs.minDateTime == null) {
            return false
        }
        val minCal = createMinCal()
        val selectedCal = Calendar.getInstance(Locale.JAPAN)
        selectedCal.set(Calendar.YEAR, selectedDateTime!!.year)
        selectedCal.set(Calendar.MONTH, selectedDateTime!!.month - 1)
        selectedCal.set(Calendar.DAY_OF_MONTH, selectedDateTime!!.day)
        selectedCal.set(Calendar.HOUR_OF_DAY, selectedDateTime!!.hour)
        selectedCal.set(Calendar.MINUTE, selectedDateTime!!.minutes)
        selectedCal.set(Calendar.SECOND, 0)
        return selectedCal.timeInMillis < minCal.timeInMillis
    }


    // 最大値と比べ用
    private fun createMaxCal():Calendar {
        val maxCal = Calendar.getInstance(Locale.JAPAN)
        maxCal.clear()
        maxCal.set(Calendar.YEAR, startArgs.maxDateTime!!.year)
        maxCal.set(Calendar.MONTH, startArgs.maxDateTime!!.month - 1)
        maxCal.set(Calendar.DAY_OF_MONTH, startArgs.maxDateTime!!.day)
        maxCal.set(Calendar.HOUR_OF_DAY, startArgs.maxDateTime!!.hour)
        maxCal.set(Calendar.MINUTE, startArgs.maxDateTime!!.minutes)
        maxCal.set(Calendar.SECOND, 0)
        return maxCal
    }

    /**
     * Upper-bound counterpart of isSelectedDateLessThanMin; a selection equal to the maximum is
     * not rejected.
     */
    private fun isSelectedDateMoreThanMax(): Boolean {
        if (startArgs.maxDateTime == null) {
            return false
        }
        val maxCal = createMaxCal()
        val selectedCal = Calendar.getInstance(Locale.JAPAN)
        selectedCal.clear()
        selectedCal.set(Calendar.YEAR, selectedDateTime!!.year)
        selectedCal.set(Calendar.MONTH, selectedDateTime!!.month - 1)
        selectedCal.set(Calendar.DAY_OF_MONTH, selectedDateTime!!.day)
        selectedCal.set(Calendar.HOUR_OF_DAY, selectedDateTime!!.hour)
        selectedCal.set(Calendar.MINUTE, selectedDateTime!!.minutes)
        selectedCal.set(Calendar.SECOND, 0)
        return selectedCal.timeInMillis > maxCal.timeInMillis
    }

    private fun setAcceptButtonOnClickListener() {
        acceptButton.setOnSingleClickListener {

            // The minimum is checked before the maximum, so at most one dialog shows per tap. The
            // bound in the message is formatted to match the visible pickers: date and time, date
            // only, or time only. With both pickers hidden the string stays empty.
            if (isSelectedDateLessThanMin()) {
                var minDateTimeStr = ""
                if (startArgs.datePickerVisible && startArgs.timePickerVisible) {
                    minDateTimeStr = Utils.getDayTimesString(startArgs.minDateTime!!)
                }
                if (startArgs.datePickerVisible && !startArgs.timePickerVisible) {
                    minDateTimeStr = Utils.getDaysString(
                        startArgs.minDateTime!!.year,
                        startArgs.minDateTime!!.month,
                        startArgs.minDateTime!!.day)
                }
                if (!startArgs.datePickerVisible && startArgs.timePickerVisible) {
                    minDateTimeStr = Utils.getTimesString(
                        startArgs.minDateTime!!.hour,
                        startArgs.minDateTime!!.minutes)
                }
                Utils.showErrorDialog(this, getString(R.string.dlg_titleInputErr), String.format(getString(R.string.common_dialog_message_datetime_error_message_less_than_min), minDateTimeStr), getString(R.string.btn_close))
                return@setOnSingleClickListener
            }
            if (isSelectedDateMoreThanMax()) {
                var maxDateTimeStr = ""
                if (startArgs.datePickerVisible && startArgs.timePickerVisible) {
                    maxDateTimeStr = Utils.getDayTimesString(startArgs.maxDateTime!!)
                }
                if (startArgs.datePickerVisible && !startArgs.timePickerVisible) {
                    maxDateTimeStr = Utils.getDaysString(
                        startArgs.maxDateTime!!.year,
                        startArgs.maxDateTime!!.month,
                        startArgs.maxDateTime!!.day
                    )
                }
                if (!startArgs.datePickerVisible && startArgs.timePickerVisible) {
                    maxDateTimeStr = Utils.getTimesString(
                        startArgs.maxDateTime!!.hour,
                        startArgs.maxDateTime!!.minutes
                    )
                }
                Utils.showErrorDialog(this, getString(R.string.dlg_titleInputErr), String.format(getString(R.string.common_dialog_message_datetime_error_message_more_than_max), maxDateTimeStr), getString(R.string.btn_close))
                return@setOnSingleClickListener
            }
            // 正常時
            val resultArgs = ResultArgs()
            // The result carries the same OrderTime that the pickers and the rounding edited.
            resultArgs.selectedDateTime = selectedDateTime

            val data = Intent()
            data.putExtra(ResultArgs.KEY, resultArgs)

            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    /**
     * キャンセルボタン押下イベント
     */
    private fun setCancelButtonOnClickListener() {
        cancelButton.setOnSingleClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Runs the setup steps in a fixed order. Limits go on the date picker before init gives it the
     * start date. The drums come last, because minute rounding can carry into the hour drum and
     * the date picker, which must already hold their values.
     */
    private fun initializeView(needTimeAdjust: Boolean) {
        //表示、非表示の設定
        initializeViewInternalSetVisibility()

        //部分色指定類
        initializeViewInternalSetColorType()

        //制限設定
        initializeViewInternalSetRestriction()

        // デフォルト値設定
        initializeViewInternalSetDefaultValueToDatePicker()


        // 数値ドラムの作成
        initializeViewInternalCreateDrums(needTimeAdjust)
    }

    private fun initializeViewInternalSetVisibility() {
        if (startArgs.datePickerVisible) {
            datePickerRow.visibility = View.VISIBLE
        } else {
            datePickerRow.visibility = View.GONE
        }

        if (startArgs.timePickerVisible) {
            timePickerRow.visibility = View.VISIBLE
        } else {
            timePickerRow.visibility = View.GONE
        }
    }

    private fun initializeViewInternalSetColorType() {
        // DEFAULT and TAXI share the orange buttons; any other type keeps the backgrounds from the
        // layout.
        when(startArgs.reservationType) {
            ReservationTypes.DEFAULT -> {
                cancelButton.setBackgroundResource(R.drawable.md_r_orange_btn)
                acceptButton.setBackgroundResource(R.drawable.md_r_orange_btn)
            }
            ReservationTypes.TAXI -> {
                cancelButton.setBackgroundResource(R.drawable.md_r_orange_btn)
                acceptButton.setBackgroundResource(R.drawable.md_r_orange_btn)
            }
            ReservationTypes.AIRPORT_TRANSFER -> {
                cancelButton.setBackgroundResource(R.drawable.md_r_purple_btn)
                acceptButton.setBackgroundResource(R.drawable.md_r_purple_btn)
            }
            ReservationTypes.OTHER_HIRE -> {
                cancelButton.setBackgroundResource(R.drawable.md_r_blue_btn)
                acceptButton.setBackgroundResource(R.drawable.md_r_blue_btn)
            }
            ReservationTypes.SIGHTSEEING_HIRE -> {
                cancelButton.setBackgroundResource(R.drawable.md_r_red_btn)
                acceptButton.setBackgroundResource(R.drawable.md_r_red_btn)
            }
            ReservationTypes.GOLF_PACK -> {
                cancelButton.setBackgroundResource(R.drawable.md_r_green_btn)
                acceptButton.setBackgroundResource(R.drawable.md_r_green_btn)
            }
            else -> { }
        }
    }


    /**
     * Works on the date only. If the selected date is earlier than the minimum date, both the
     * picker's start date and the selection's year, month and day are raised to it, while hour and
     * minutes stay as they were. No matching raise is made for the maximum here.
     */
    private fun initializeViewInternalSetDefaultValueToDatePicker() {
        val selectedDateTimeCal = Calendar.getInstance(Locale.JAPAN)
        selectedDateTimeCal.clear()
        selectedDateTimeCal.set(Calendar.YEAR, selectedDateTime!!.year)
        selectedDateTimeCal.set(Calendar.MONTH, selectedDateTime!!.month - 1)
        selectedDateTimeCal.set(Calendar.DAY_OF_MONTH, selectedDateTime!!.day)

        val minDateCal : Calendar?
        if (startArgs.minDateTime != null) {
            minDateCal = Calendar.getInstance(Locale.JAPAN)
            minDateCal.clear()
            minDateCal.set(Calendar.YEAR, startArgs.minDateTime!!.year)
            minDateCal.set(Calendar.MONTH, startArgs.minDateTime!!.month - 1)
            minDateCal.set(Calendar.DAY_OF_MONTH, startArgs.minDateTime!!.day)

            // Only year, month and day are compared here. Both the calendar passed to the picker
            // and the selection are raised to the minimum date.
            if (selectedDateTimeCal.timeInMillis < minDateCal.timeInMillis) {
                // 選択カレンダーは最小値より小さい
                // 最小値カレンダーを選択カレンダーとする
                selectedDateTimeCal.timeInMillis = minDateCal.timeInMillis
                selectedDateTime!!.year = startArgs.minDateTime!!.year
                selectedDateTime!!.month = startArgs.minDateTime!!.month
                selectedDateTime!!.day = startArgs.minDateTime!!.day
            }
        }

        // DatePicker uses a 0-based month, so the listener adds one back: choosing 5 March
        // delivers month 2 and stores 3.
        datePicker.init(
            selectedDateTimeCal.get(Calendar.YEAR),
            selectedDateTimeCal.get(Calendar.MONTH),
            selectedDateTimeCal.get(Calendar.DAY_OF_MONTH),
            DatePicker.OnDateChangedListener{ _, year, month, dayOfMonth ->
                LogUtils().d("onResume: datePicker.setOnDateChangedListener" + java.lang.String.format("%s年%s月%s日", year, month, dayOfMonth))

                selectedDateTime!!.year = year
                selectedDateTime!!.month = month + 1
                selectedDateTime!!.day = dayOfMonth
            })
    }

    /**
     * ドラムピッカーを設定
     */
    private fun initializeViewInternalCreateDrums(needTimeAdjust : Boolean) {

        // 時刻ドラムピッカー(時)
        val hourPicker = findViewById<NumberPicker>(R.id.hourPicker)
        // 時刻ドラムピッカー(分*5)
        val minutePicker = findViewById<NumberPicker>(R.id.minutePicker)


        // 時刻ドラムピッカーには、1時間ごとの設定はできるようにする
        hourPicker.minValue = 0
        hourPicker.maxValue = 23
        // Set from the selection before minute rounding, which may then push it on by one through
        // addTimePickerHour.
        hourPicker.value = selectedDateTime!!.hour

        // 時刻ドラムピッカーの値を更新したときの処理
        hourPicker.setOnValueChangedListener { _, _, newVal -> selectedDateTime!!.hour = newVal }

        // 分ドラムは5分おきの設定
        minutePicker.minValue = 0
        // Drum indices 0 to 11 stand for the minutes in displayedValues, index times five.
        minutePicker.maxValue = 11

        minutePicker.displayedValues = arrayOf("00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55")

        // デフォルト値を分に設定
        if (needTimeAdjust) {
            // 予約時間は切り上げた5の倍数の時刻とする

            // isJustAdvanceの場合は1分進めてから切り上げる
            if (startArgs.isJustAdvance) {
                // Example: 10:55 becomes 10:56, and the next branch carries it to 11:00. A time
                // already on a five-minute mark also moves on: 10:15 becomes 16 and rounds up to
                // 10:20.
                selectedDateTime!!.minutes++
            }
            // Minutes 56 to 59, or 60 after the advance, cannot round up within the hour, so the
            // drum goes to 00 and the hour is carried. Otherwise minutes are rounded up: 12 gives
            // 12 / 5 = 2, plus 1 is index 3, shown as 15, while 15 stays at index 3.
            if (selectedDateTime!!.minutes >= 56) {
                // 時刻繰り上がる
                // 0要素に持っていく
                minutePicker.value = 0
                // 時の調整
                addTimePickerHour(true)
            } else if (selectedDateTime!!.minutes == 0) {
                // 00要素に持っていく
                minutePicker.value = 0
            } else {
                // 5の倍数でない場合は次の5分単位に切り上げる
                if (selectedDateTime!!.minutes % 5 == 0) {
                    minutePicker.value = (selectedDateTime!!.minutes / 5)
                } else {
                    minutePicker.value = (selectedDateTime!!.minutes / 5) + 1
                }
            }
        } else {
            // Without adjustment the minutes are truncated: 12 gives index 2, shown as 10.
            minutePicker.value = selectedDateTime!!.minutes / 5
        }

        // 表示中の分を選択日時に反映
        val curText = minutePicker.displayedValues[minutePicker.value]
        // Writes the shown value back so the stored minutes match the drum, for example 12 rounded
        // up is stored as 15.
        selectedDateTime!!.minutes = curText.toInt()

        // 分ドラムピッカーの値を更新したときの処理
        minutePicker.setOnValueChangedListener { _, _, newVal -> selectedDateTime!!.minutes = newVal * 5 }
    }

    /**
     * 時刻ドラムピッカーの時を加減する
     *
     * @param isAdd trueの場合、繰り上げ
     * ```
     *              falseの場合、繰り下げ
     * ```
     */
    private fun addTimePickerHour(isAdd: Boolean) {

        // 時刻ドラムピッカー(時)
        val hourPicker = findViewById<NumberPicker>(R.id.hourPicker)

        // 時刻ドラムピッカーの調整
        if (isAdd) {
            // The date is moved only when the value read back equals the minimum after adding, as
            // when 23 comes back as 0. The subtracting branch mirrors this at the maximum.
            hourPicker.value = hourPicker.value + 1
            // 日付ドラムピッカーを繰り上げ
            if (hourPicker.value == hourPicker.minValue) {
                addDatePickerDay(true)
            }
        } else {
            hourPicker.value = hourPicker.value - 1
            // 日付ドラムピッカーを繰り下げ
            if (hourPicker.value == hourPicker.maxValue) {
                addDatePickerDay(false)
            }
        }

        // Stores what the picker now shows rather than the computed sum.
        selectedDateTime!!.hour = hourPicker.value
    }

    /**
     * 日付ドラムピッカーの日付を加減する
     *
     * @param isAdd trueの場合、繰り上げ
     * ```
     *              falseの場合、繰り下げ
     * ```
     */
    private fun addDatePickerDay(isAdd: Boolean) {

        // 日付ドラムピッカー
        val datePicker = findViewById<DatePicker>(R.id.pickerDate)

        // 日付ドラムピッカーの調整
        // ＊＊＊注）updateDateで、月は自動的に繰り上がる＊＊＊
        if (isAdd) {
            datePicker.updateDate(datePicker.year, datePicker.month, datePicker.dayOfMonth + 1)
        } else {
            datePicker.updateDate(datePicker.year, datePicker.month, datePicker.dayOfMonth - 1)
        }

        // 日付ドラムピッカーの調整後、日付をセット
        selectedDateTime!!.year = datePicker.year
        // Reads the adjusted date back from the picker and converts its 0-based month. For
        // example, 31 March plus one day reads back as month 3, day 1, and month 4 is stored.
        selectedDateTime!!.month = datePicker.month + 1
        selectedDateTime!!.day = datePicker.dayOfMonth
    }


    /**
     * Only the date parts of the bounds reach the picker, each at midnight. The hour and minute
     * parts are enforced only by the accept checks.
     */
    private fun initializeViewInternalSetRestriction() {
        if (startArgs.minDateTime != null) {
            val minDateCal = Calendar.getInstance(Locale.JAPAN)
            minDateCal.clear()
            minDateCal.set(Calendar.YEAR, startArgs.minDateTime!!.year)
            minDateCal.set(Calendar.MONTH, startArgs.minDateTime!!.month - 1)
            minDateCal.set(Calendar.DAY_OF_MONTH, startArgs.minDateTime!!.day)

            datePicker.minDate = minDateCal.timeInMillis
        }
        if (startArgs.maxDateTime != null) {
            val maxDateCal = Calendar.getInstance(Locale.JAPAN)
            maxDateCal.clear()
            maxDateCal.set(Calendar.YEAR, startArgs.maxDateTime!!.year)
            maxDateCal.set(Calendar.MONTH, startArgs.maxDateTime!!.month - 1)
            maxDateCal.set(Calendar.DAY_OF_MONTH, startArgs.maxDateTime!!.day)

            datePicker.maxDate = maxDateCal.timeInMillis
        }
    }


    /**
     * Saves the in-progress selection, which is non-null once onCreate has run, so
     * restoreInstanceState can force-unwrap it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val backupData = BackupData()
        backupData.args = selectedDateTime

        outState.putSerializable(BackupData.KEY, backupData)
    }


    /**
     * Input from the caller, read once in restoreInstanceState and not changed by this screen
     * except through defaultDateTime.
     */
    class StartArgs: Serializable {
        companion object {
            const val KEY = "SelectDateTimeActivity.StartArgs"
        }
        var headerType = Constans.HEADER_TYPE.NOTHING_COLOR

        var headerTitle: String? = null

        /**
         * When true on a fresh start, the starting minutes are rounded up to a multiple of five in
         * initializeViewInternalCreateDrums.
         */
        var isInitialValue: Boolean = false

        var datePickerVisible = true

        var timePickerVisible = true

        /**
         * Its date limits the date picker and raises an earlier start date; its full minute value
         * is checked on accept.
         */
        var minDateTime: OrderTime? = null

        /**
         * Its date limits the date picker; its full minute value is checked on accept.
         */
        var maxDateTime: OrderTime? = null

        /**
         * Starting selection. selectedDateTime refers to this same object, so the pickers edit it
         * in place.
         */
        var defaultDateTime: OrderTime? = null

        /**
         * Adds one minute before rounding; it has effect only together with isInitialValue on a
         * fresh start.
         */
        var isJustAdvance: Boolean = false

        var explanation: String? = null

        var reservationType = ReservationTypes.DEFAULT
    }

    /**
     * Returned with RESULT_OK under its KEY; never sent on cancel or back.
     */
    class ResultArgs: Serializable {
        companion object {
            const val KEY = "SelectDateTimeActivity.ResultArgs"
        }

        var selectedDateTime : OrderTime? = null
    }

    /**
     * Saved state holding the in-progress selection across recreation.
     */
    class BackupData: Serializable {
        companion object {
            const val KEY = "SelectDateTimeActivity.BackupData"
        }
        var args : OrderTime? = null
    }
}
