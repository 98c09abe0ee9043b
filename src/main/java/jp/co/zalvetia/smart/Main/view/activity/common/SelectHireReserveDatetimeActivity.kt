/*
 * Lets the user pick a reservation date, a time, or both, within limits passed in through an Args
 * object, and returns that Args object, edited, as the activity result. onCreate loads Args from
 * the saved bundle after recreation, or else from the launching intent. It then builds the header,
 * buttons and pickers, and displayPicker wires picker listeners that write straight into
 * args.selectedTime. Accept sends args back only when isValidations passes; cancel, the header
 * back button and system back all return RESULT_CANCELED. onSaveInstanceState wraps args in
 * BackUpData so an in-progress selection survives recreation, and isRestored stops the initial
 * one-minute advance from being applied again.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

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
import jp.co.zalvetia.smart.Main.common.Constans.GONE_FLG
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class SelectHireReserveDatetimeActivity : BaseActivity() {
    /**
     * Carries the picker limits in and the chosen time out; the pickers edit this same instance,
     * and accept returns it under KEY.
     */
    class Args(activityId: Int) : CommonArgs.BaseArgs(activityId) {
        override var activityID: Int = activityId
        var headerTitle :String? = null
        var headerType: HEADER_TYPE = HEADER_TYPE.NOTHING_COLOR
        var explanation :String? = null
        var firstFlag: Boolean = false
        /**
         * When true, isValidations rejects a selection earlier than minTime; when false, that
         * check is skipped.
         */
        var checkSkip:Boolean = true
        /**
         * Chooses which picker rows are hidden; DATE_GONE also makes the hour:minute value act as
         * a duration for the hour range and validation.
         */
        var goneFlg: GONE_FLG = GONE_FLG.NOT_GONE
        //表示制限
        var minTime: CommonArgs.OrderTime = CommonArgs.OrderTime()
        var maxTime: CommonArgs.OrderTime = CommonArgs.OrderTime()
        var typeName: String = ""
        var selectedTime: CommonArgs.OrderTime? = null
        /**
         * Duration bounds in minutes, used only under DATE_GONE; 0 means no bound. With
         * maxTimeMinute 180, the hour picker stops at 3 and anything above 180 minutes is
         * rejected.
         */
        var maxTimeMinute: Int = 0
        var minTimeMinute: Int = 0
        /**
         * Adds one minute to the initial selection on first display, which then rounds up to the
         * next minuteUnit step.
         */
        var isJustAdvance: Boolean = false
        /**
         * Step of the minute picker; every minute calculation divides by it, so it must not be 0.
         * With 5, the picker shows 12 entries, 00 to 55.
         */
        var minuteUnit: Int = 5
        companion object {
            const val KEY: String = "SelectHireReserveDatetimeActivity.SendData"
        }
    }
    // 画面回転用: 画面データ
    class BackUpData: Serializable {
        companion object {
            const val KEY: String = "SelectHireReserveDatetimeActivity.BackUp"
        }
        var args: Args? = null
    }

    private var args: Args? = null
    /**
     * Set only when args came from the saved bundle, so the first-display-only adjustments in
     * displayPicker are not repeated.
     */
    private var isRestored: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d(if (savedInstanceState == null) "first" else "restore")
        super.onCreate(savedInstanceState)

        // 受信データの復元
        restoreInstanceState(savedInstanceState)
        // 画面表示
        setContentView(R.layout.select_datetime_layout)

        // args must already be set by restoreInstanceState, otherwise these non-null assertions
        // throw.
        setTabHeader(args!!.headerTitle, args!!.headerType)
        CommonFunction.menuHide(this)
        backButton!!.setOnSingleClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        var explanation_text = findViewById<TextView>(R.id.explanation)
        explanation_text.setText(args!!.explanation)

        val cancelButton = findViewById<TextView>(R.id.cancelButton)
        cancelButton.setOnSingleClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        val acceptButton = findViewById<TextView>(R.id.acceptButton)
        acceptButton.setOnSingleClickListener {
            if(!isValidations()){
                return@setOnSingleClickListener
            }

            // The explicit component does not matter for a result intent; the caller reads the
            // edited Args from Args.KEY.
            val intent = Intent(this, SelectHireReserveDatetimeActivity::class.java)
            intent.putExtra(Args.KEY, args)
            setResult(RESULT_OK, intent)
            finish()
        }
        // Button colour follows typeName; unknown or null values fall back to orange.
        when (args?.typeName) {
            "CallTaxi" -> {
                cancelButton.setBackgroundResource(R.drawable.md_r_orange_btn);
                acceptButton.setBackgroundResource(R.drawable.md_r_orange_btn);
            }
            "AirportTransfer" -> {
                cancelButton.setBackgroundResource(R.drawable.md_r_purple_btn);
                acceptButton.setBackgroundResource(R.drawable.md_r_purple_btn);
            }
            "SightseeingHire" -> {
                cancelButton.setBackgroundResource(R.drawable.md_r_red_btn);
                acceptButton.setBackgroundResource(R.drawable.md_r_red_btn);
            }
            "OtherHire" -> {
                cancelButton.setBackgroundResource(R.drawable.md_r_blue_btn);
                acceptButton.setBackgroundResource(R.drawable.md_r_blue_btn);
            }
            "GolfPack" -> {
                cancelButton.setBackgroundResource(R.drawable.md_r_green_btn);
                acceptButton.setBackgroundResource(R.drawable.md_r_green_btn);
            }
            else -> {
                // default common (orange)
                cancelButton.setBackgroundResource(R.drawable.md_r_orange_btn);
                acceptButton.setBackgroundResource(R.drawable.md_r_orange_btn);
            }
        }
        // Re-picker Date
        this.displayPicker();

        // Cleared after the first build, so a saved and restored Args carries false.
        args!!.firstFlag = false
    }
    /**
     * 受信データの復元
     * @param savedInstanceState セーブデータ
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        // A bundle without BackUpData.KEY falls through to the launching intent.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            // セーブデータからの復元（画面回転）
            val savedData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            args = savedData.args
            isRestored = true
        } else {
            // 遷移先からの受信データ作成
            val intent = intent
            // The intent must carry Args under Args.KEY; the non-null cast throws otherwise.
            args = intent.getSerializableExtra(Args.KEY) as Args
        }
    }
    private fun isValidations(): Boolean {
        // データチェック
        LogUtils().d()
        // Seconds and milliseconds are zeroed on both sides, so a selection in the same minute as
        // minTime, such as 10:05 against 10:05, is not before it and passes.
        if(args!!.checkSkip) {
            val cal1 = Calendar.getInstance(Locale.getDefault())
            val min_time = Utils.toDate(Utils.getDayTimesString(args!!.minTime))
            cal1.time = min_time!!
            cal1.set(Calendar.SECOND, 0)
            cal1.set(Calendar.MILLISECOND, 0)
            val min_date = cal1.time

            val cal2 = Calendar.getInstance(Locale.getDefault())
            val selectedTime = args!!.selectedTime!!
            val booking_time = Utils.toDate(Utils.getDayTimesString(selectedTime))
            cal2.time = booking_time!!
            cal2.set(Calendar.SECOND, 0)
            cal2.set(Calendar.MILLISECOND, 0)
            val booking_date = cal2.time
            LogUtils().d("予約制限日時 ${min_date} > 予約日時 $booking_date")
            if (booking_date.before(min_date)){
                Utils.showErrorDialog(this,
                    getString(R.string.dlg_titleInputErr),
                    getString(R.string.datetime_error_message),
                    getString(R.string.btn_close))
                return false
            }
        }
        // Under DATE_GONE, hour and minutes form a duration: 2 h 30 gives 150, which fails a
        // maxTimeMinute of 120.
        if(args!!.goneFlg == GONE_FLG.DATE_GONE) {
            val tmp = (args!!.selectedTime!!.hour * 60)
            val selectTimeMinute = tmp + args!!.selectedTime!!.minutes
            if(args!!.maxTimeMinute != 0){
                if(selectTimeMinute > args!!.maxTimeMinute){
                    Utils.showErrorDialog(this,
                        getString(R.string.valid_title_usagetime_over),
                        getString(R.string.valid_message_usagetime_over, args!!.maxTimeMinute),
                        getString(R.string.btn_close))
                    return false
                }
            }
            if(args!!.minTimeMinute != 0){
                if(selectTimeMinute < args!!.minTimeMinute){
                    Utils.showErrorDialog(this,
                        getString(R.string.valid_title_usagetime_shortage),
                        getString(R.string.valid_message_usagetime_shortage,args!!.minTimeMinute),
                        getString(R.string.btn_close))
                    return false
                }
            }
        }
        return true
    }
    private fun displayPicker() {
        LogUtils().d()
        // Picker
        var datePickerRow = findViewById<LinearLayout>(R.id.datePickerRow);
        val datePicker = findViewById<DatePicker>(R.id.pickerDate)
        var timePickerRow = findViewById<LinearLayout>(R.id.timePickerRow);
        val hourPicker = findViewById<NumberPicker>(R.id.hourPicker)
        val minutePicker = findViewById<NumberPicker>(R.id.minutePicker)

        when(args!!.goneFlg) {
            GONE_FLG.TIME_GONE -> {
                timePickerRow.visibility = View.GONE
                datePickerRow.visibility = View.VISIBLE
            }
            GONE_FLG.DATE_GONE -> {
                timePickerRow.visibility = View.VISIBLE
                datePickerRow.visibility = View.GONE
            }
            GONE_FLG.NOT_GONE -> {
                timePickerRow.visibility = View.VISIBLE
                datePickerRow.visibility = View.VISIBLE
            }
        }
        // 日時情報取得
        val min_time = Calendar.getInstance(Locale.getDefault())
        // Both limits are parsed from OrderTime through a string; the non-null assertions require
        // both to parse.
        val minDate = Utils.toDate(Utils.getDayTimesString(args!!.minTime))
        min_time.setTime(minDate!!)

        val max_time = Calendar.getInstance(Locale.getDefault())
        val maxDate = Utils.toDate(Utils.getDayTimesString(args!!.maxTime))
        max_time.setTime(maxDate!!)

        // A null selection or year -1 means nothing is chosen yet, so selection starts at minTime;
        // Calendar.MONTH is zero-based, hence +1.
        if(args!!.selectedTime == null ||
            args!!.selectedTime!!.year == -1) {
            args!!.selectedTime = CommonArgs.OrderTime().also {
                it.year = min_time.get(Calendar.YEAR)
                it.month = min_time.get(Calendar.MONTH) + 1
                it.day = min_time.get(Calendar.DAY_OF_MONTH)
                it.hour = min_time.get(Calendar.HOUR_OF_DAY)
                it.minutes = min_time.get(Calendar.MINUTE)
            }
        }

        val cal1 = Calendar.getInstance(Locale.getDefault())
        val booking_time = Utils.toDate(Utils.getDayTimesString(args!!.selectedTime!!))
        cal1.setTime(booking_time!!)

        // A selection earlier than minTime, such as one carried over from before, is pulled
        // forward to minTime.
        if(min_time.after(cal1)) {
            args!!.selectedTime!!.let {
                it.year = min_time.get(Calendar.YEAR)
                it.month = min_time.get(Calendar.MONTH) + 1
                it.day = min_time.get(Calendar.DAY_OF_MONTH)
                it.hour = min_time.get(Calendar.HOUR_OF_DAY)
                it.minutes = min_time.get(Calendar.MINUTE)
            }
        }

        // 日付ピッカー（値の更新）
        datePicker.setMinDate(min_time.getTimeInMillis())
        datePicker.setMaxDate(max_time.getTimeInMillis())
        // DatePicker months are zero-based, so the stored 1-based month is shifted here and
        // shifted back in the listener.
        datePicker.init(args!!.selectedTime!!.year, args!!.selectedTime!!.month - 1, args!!.selectedTime!!.day,
            DatePicker.OnDateChangedListener { view, year, month, day ->
                LogUtils().d("datePicker: $year 年 $month 月 $day 日")
                args!!.selectedTime!!.year = year
                args!!.selectedTime!!.month = month + 1
                args!!.selectedTime!!.day = day
            })
        //Maximum and minimum values
        if(args!!.goneFlg == GONE_FLG.DATE_GONE) {
            if(args!!.minTimeMinute != 0) {
                hourPicker.minValue = args!!.minTimeMinute/60
            } else {
                hourPicker.minValue = 0
            }
        } else {
            hourPicker.minValue = 0
        }
        if(args!!.goneFlg == GONE_FLG.DATE_GONE) {
            if(args!!.maxTimeMinute != 0) {
                hourPicker.maxValue = args!!.maxTimeMinute/60
            } else {
                hourPicker.maxValue = 23
            }
        } else {
            hourPicker.maxValue = 23
        }
        // 時間ピッカー（値の更新）
        hourPicker.value = args!!.selectedTime!!.hour;
        hourPicker.setOnValueChangedListener { picker, oldVal, newVal ->
            args!!.selectedTime!!.hour = newVal;
        }

        //Maximum and minimum values
        minutePicker.minValue = 0
        // The picker value is an index, not minutes: unit 5 gives indices 0 to 11, and index times
        // unit gives the minutes.
        minutePicker.maxValue = 59 / args!!.minuteUnit
        // Displayed values [00, 05, 10, ...]
        val vals =
            Array(minutePicker.maxValue + 1) { (it * args!!.minuteUnit).toString()
                .padStart(2, '0')
            }
        minutePicker.displayedValues = vals

        // Advance by one minute
        if (args!!.isJustAdvance == true && !isRestored){
            args!!.selectedTime!!.minutes += 1
        }
        // 分ピッカー（値の更新）
        if(args!!.selectedTime!!.minutes > minutePicker.displayedValues[minutePicker.maxValue].toInt()) {
            minutePicker.value = 0
            // Advance 1-hour picker
            addTimePickerHour(true)
        } else {
            // Otherwise minutes round up to the next step: 12 with unit 5 gives index 12/5+1 = 3,
            // shown as 15; an exact 10 gives index 2.
            if(args!!.selectedTime!!.minutes == 0) {
                minutePicker.value = 0
            } else if(args!!.selectedTime!!.minutes % args!!.minuteUnit == 0) {
                minutePicker.value = (args!!.selectedTime!!.minutes)/args!!.minuteUnit
            } else {
                minutePicker.value = (args!!.selectedTime!!.minutes)/args!!.minuteUnit + 1
            }
        }
        // Writes the rounded minutes back, so args matches what the picker shows.
        args!!.selectedTime!!.minutes = minutePicker.displayedValues[minutePicker.value].toInt()
        minutePicker.setOnValueChangedListener { picker, oldVal, newVal ->
            args!!.selectedTime!!.minutes = (newVal * args!!.minuteUnit)
        }
    }
    /**
     * Steps the hour picker by one; when the new value lands on minValue going up, or maxValue
     * going down, the picker has wrapped around, so the date moves by one day.
     */
    private fun addTimePickerHour(isAdd: Boolean) {
        var timePicker = findViewById<NumberPicker>(R.id.hourPicker)
        if (isAdd) {
            timePicker.value = timePicker.value + 1
            if (timePicker.value == timePicker.minValue) {
                // Advance 1-day date picker
                addDatePickerDay(true)
            }
        } else {
            timePicker.value = timePicker.value - 1
            if (timePicker.value == timePicker.maxValue) {
                // Decrease 1-day date picker
                addDatePickerDay(false)
            }
        }
        // Stores the picker's resulting hour, whether it wrapped or not.
        args!!.selectedTime!!.hour = timePicker.value
    }
    /**
     * Moves the date picker by one day, then copies the picker's resulting date into selectedTime,
     * converting the zero-based month back to 1-based.
     */
    private fun addDatePickerDay(isAdd: Boolean) {
        var datePicker = findViewById<DatePicker>(R.id.pickerDate)
        if (isAdd) {
            datePicker.updateDate(datePicker.year,datePicker.month,datePicker.dayOfMonth + 1)
        }else {
            datePicker.updateDate(datePicker.year,datePicker.month,datePicker.dayOfMonth - 1)
        }
        //Set date hourly picker
        args!!.selectedTime!!.let {
            it.year = datePicker.year
            it.month = datePicker.month + 1
            it.day = datePicker.dayOfMonth
        }
    }
    /**
     * Saves the live args, including the current selection, under BackUpData.KEY for
     * restoreInstanceState to find.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        // パラメータを保存
        val backUp = BackUpData().also {
            it.args = args
        }
        outState.putSerializable(BackUpData.KEY, backUp)
    }

    /**
     * System back cancels just like the cancel and header back buttons, so no selection is
     * returned.
     */
    override fun onBackPressed() {
        LogUtils().d()
        setResult(RESULT_CANCELED)
        finish()
    }
}
