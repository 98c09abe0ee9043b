/*
 * Lets the user pick a birth date on a date-only picker and returns it to the caller as an
 * activity result. onCreate takes the starting date from saved state, from the incoming Args, or
 * from a default of January 1 forty years before the current Japan time, then wires up the buttons
 * and the picker. The picker listener keeps selectedTime current with a 1-based month. The accept
 * button copies that date into a new Args with the time set to zero. onSaveInstanceState stores
 * selectedTime inside args so a recreated activity resumes at the same date.
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import java.io.Serializable
import java.util.Calendar
import java.util.Locale

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs.BaseArgs
import jp.co.zalvetia.smart.Main.model.common.CommonArgs.OrderTime

class SelectBirthDateActivity : BaseActivity() {
    /**
     * Args travels as a Serializable intent extra under KEY, both into this screen and back out in
     * the RESULT_OK intent; only birthDate is filled in the returned copy.
     */
    class Args(override var activityID: Int) : BaseArgs(activityID) {
        companion object {
            const val KEY = "SelectBirthDateActivity.SendData"
        }

        var birthDate: OrderTime? = null
        var headerTitle: String? = null
        var firstFlag: Boolean = false
        var headerType: Constans.HEADER_TYPE = Constans.HEADER_TYPE.NOTHING_COLOR
        var explanation: String? = null
        var typeName: String = ""
    }

    /**
     * Saved in the instance-state bundle; restoring needs args and its birthDate to be non-null,
     * which onSaveInstanceState ensures by writing selectedTime before saving.
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "SelectBirthDateActivity.BackUp"
        }

        var args: Args? = null
    }

    private lateinit var cancelButton: AppCompatTextView
    private lateinit var acceptButton: AppCompatTextView
    private var backupData: BackUpData? = null
    private var args: Args? = null
    /**
     * Holds the date being edited with a 1-based month; the accept button reads it and
     * onSaveInstanceState saves it.
     */
    private var selectedTime = OrderTime()

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        backupData = if (savedInstanceState != null) {
            val data = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            args = data?.args
            // This reuses the saved OrderTime object itself, so later picker changes also show up
            // in args.birthDate.
            selectedTime = args!!.birthDate!!
            data
        } else {
            BackUpData()
        }
        if (savedInstanceState != null) {
            // Restored args and selectedTime are kept as they are.
        } else if (this.intent == null) {
            val cal = Calendar.getInstance(Locale.JAPAN)
            cal.time = Utils.getJapanNow()

            args = Args(5)
            // For a current year Y the default is January 1 of Y minus 40; hour and minute are set
            // to 1, but the accept button replaces them with 0.
            selectedTime.year = cal.get(Calendar.YEAR) - 40
            selectedTime.month = 1
            selectedTime.day = 1
            selectedTime.hour = 1
            selectedTime.minutes = 1
        } else {
            val argsGet = this.intent!!.getSerializableExtra(Args.KEY)
            if (argsGet != null) {
                args = argsGet as Args
                if (args?.birthDate != null) {
                    //すでに入力された生年月日がある場合はそれを使用
                    selectedTime = args!!.birthDate!!
                } else {
                    //現在から40年前の1月1日を初期値にする
                    val cal = Calendar.getInstance(Locale.JAPAN)
                    cal.time = Utils.getJapanNow()
                    selectedTime.year = cal.get(Calendar.YEAR) - 40
                    selectedTime.month = 1
                    selectedTime.day = 1
                    selectedTime.hour = 1
                    selectedTime.minutes = 1
                }
            } else {
                val cal = Calendar.getInstance(Locale.JAPAN)
                cal.time = Utils.getJapanNow()

                args = Args(5)
                selectedTime.year = cal.get(Calendar.YEAR) - 40
                selectedTime.month = 1
                selectedTime.day = 1
                selectedTime.hour = 1
                selectedTime.minutes = 1
            }
        }
        setContentView(R.layout.select_datetime_layout)
        // 共通ヘッダーの設定
        val headTitle = args!!.headerTitle
        val headerType = args!!.headerType
        setTabHeader(headTitle, headerType)

        // 共通メニューの設定
        CommonFunction.menuHide(this)

        getBackButton().setOnSingleClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        cancelButton = findViewById<AppCompatTextView>(R.id.cancelButton).apply {
            setOnSingleClickListener {
                setResult(RESULT_CANCELED)
                finish()
            }
        }

        acceptButton = findViewById<AppCompatTextView>(R.id.acceptButton).apply {
            setOnSingleClickListener {
                // The returned Args has activityID 1 and a fresh OrderTime, so the caller gets a
                // copy that is independent of selectedTime, with hour and minutes always 0.
                val ret = Args(1)
                ret.birthDate = OrderTime()
                ret.birthDate!!.year = selectedTime.year
                ret.birthDate!!.month = selectedTime.month
                ret.birthDate!!.day = selectedTime.day
                ret.birthDate!!.hour = 0
                ret.birthDate!!.minutes = 0

                val data = Intent(this@SelectBirthDateActivity, SelectBirthDateActivity::class.java)
                data.putExtra(Args.KEY, ret)
                setResult(RESULT_OK, data)
                finish()
            }
        }

        val layout1 = findViewById<LinearLayout>(R.id.timePickerRow)
        val layout2 = findViewById<LinearLayout>(R.id.datePickerRow)
        val datePicker = findViewById<DatePicker>(R.id.pickerDate)
        // The layout has both a time row and a date row; only the date row is shown for a birth
        // date.
        layout1.visibility = View.GONE
        layout2.visibility = View.VISIBLE
        val cal = Calendar.getInstance(Locale.JAPAN)
        cal.time = Utils.getJapanNow()
        //今日より後の日付は選択不可
        datePicker.maxDate = cal.timeInMillis

        //選択日付初期化
        if (selectedTime.month != -1) {
            // DatePicker months are 0-based while selectedTime is 1-based, hence the minus one;
            // month 1 (January) is passed as 0.
            datePicker.updateDate(
                selectedTime.year,
                selectedTime.month - 1,
                selectedTime.day
            )
        }
        // init both sets the shown date and registers the change listener; the listener adds 1
        // back to the month, so picking March stores 3.
        datePicker.init(
            selectedTime.year,
            selectedTime.month - 1,
            selectedTime.day
        ) { _, year, month, day ->
            val text = String.format(
                "%s年%s月%s日",
                year,
                month,
                day
            )
            LogUtils().d("onResume: datePicker.setOnDateChangedListener$text")
            selectedTime.year = year
            selectedTime.month = month + 1
            selectedTime.day = day
        }
        val explan = findViewById<TextView>(R.id.explanation)
        explan.text = args!!.explanation

        cancelButton.setBackgroundResource(R.drawable.md_r_orange_btn)
        acceptButton.setBackgroundResource(R.drawable.md_r_orange_btn)
    }

    override fun onResume() {
        super.onResume()
        LogUtils().d()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)
        // Writing the current selection into args before saving is what lets the restore branch in
        // onCreate find a non-null birthDate.
        args!!.birthDate = selectedTime
        backupData?.args = args
        outState.putSerializable(BackUpData.KEY, backupData)
    }

    /**
     * Back press ends with RESULT_CANCELED, like the header back and cancel buttons, so the caller
     * only receives a date through accept.
     */
    override fun onBackPressed() {
        LogUtils().d()
        setResult(RESULT_CANCELED)
        finish()
    }
}
