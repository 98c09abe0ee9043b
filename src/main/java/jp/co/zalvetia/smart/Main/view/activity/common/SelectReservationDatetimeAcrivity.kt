/*
 * Shows a reservation date-and-time picker and hands the chosen time back to the calling screen.
 * Confirming returns RESULT_OK with a DatetimeSelectArgs extra; back or cancel returns
 * RESULT_CANCELED. onCreate takes the args from saved state, else from the intent, else from
 * defaults, and copies their orderTime into selectedTime. Every picker listener writes into
 * selectedTime. onResume configures the pickers, and its one-time part (row visibility, date
 * bounds, date listener) runs only while firstFlag is true. onSaveInstanceState copies
 * selectedTime back into the args and stores them so a recreated screen restores the selection.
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

import androidx.appcompat.widget.AppCompatTextView

import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.Locale

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class SelectReservationDatetimeAcrivity : BaseActivity() {

   private lateinit var acceptButton: AppCompatTextView
   private lateinit var cancelButton: AppCompatTextView
   /**
    * Working selection written by every picker listener and read by the accept check. The month is
    * 1-based, and onResume treats a month of -1 as not yet chosen.
    */
   private var selectedTime = CommonArgs.OrderTime()
   /**
    * Assigned on every branch of onCreate before setContentView; all later code dereferences it
    * with !!.
    */
   private var datetimeSelectArgs: DatetimeSelectArgs? = null

   // 状態保存用のバックアップ
   private var backupData: BackUpData? = null

   /**
    * Serializable wrapper put into the instance-state bundle so the args survive recreation.
    */
   class BackUpData : Serializable {
      companion object {
         /**
          * Bundle key written in onSaveInstanceState and read back in onCreate.
          */
         const val KEY = "SelectReservationDatetimeActivity.BackUp"
      }

      /**
       * Filled only in onSaveInstanceState, just before the holder is put into the bundle.
       */
      var args: DatetimeSelectArgs? = null
   }

   /**
    * Carries the settings into this screen as an intent extra, and the chosen time back out as the
    * result extra, both under the same KEY.
    */
   class DatetimeSelectArgs(id: Int) : CommonArgs.BaseArgs(id) {
      companion object {
         /**
          * Used for both the incoming extra and the RESULT_OK extra, so the caller reads the
          * result with this key too.
          */
         const val KEY = "SelectReservationDatetimeActivity.SendData"
      }

      // activityIDを保持しておきます
      override var activityID: Int = id

      /**
       * On input it is the preset selection; on output it is the chosen time. It is also
       * overwritten with selectedTime in onSaveInstanceState.
       */
      var orderTime = CommonArgs.OrderTime()
      // 選択画面のタイトル
      var headerTitle: String? = null

      // 選択画面のヘッダーに色を付けるかの指示
      var headerType: Constans.HEADER_TYPE = Constans.HEADER_TYPE.NOTHING_COLOR

      //                              >> DatePickerの選択可能日の指定
      var min = 0
      var max = 0

      //                              >> ボタンの色の指定
      var typeName: String = ""

      // 初回表示かどうか
      var firstFlag = false

      //                              >> ルート選択の番号
      var routePositon: Int? = null

      //                              >> 非表示にするピッカーの指定
      var goneFlg: Constans.GONE_FLG? = null

      /**
       * Not read here; copied unchanged into the result args.
       */
      var timeFlg: Constans.TIME_FLG? = null

      // 上のテキストに出力する説明
      var explanation: String? = null

      // 初期表示時に1分進めるかどうか
      var isJustAdvance = false

      //現在時間から設定した分後以降の時間を登録できるようにするための分数の猶予
      var minimumIntervalMinutesToReservation = 0

      // 予約制限日時のチェックを行うかどうか
      var checkSkip = true

      // 滞在時間の最大値
      var maxTime = 0
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      LogUtils().d("onCreate: ")
      super.onCreate(savedInstanceState)

      val activityIntent = intent

      // 復元されたデータがあれば読み込み
      if (savedInstanceState != null) {
         // The cast assumes the bundle holds the BackUpData written by onSaveInstanceState.
         backupData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
         datetimeSelectArgs = backupData?.args
         // The recreated views need their one-time setup (visibility, date range, date listener).
         datetimeSelectArgs!!.firstFlag = true
         // Copied field by field, so selectedTime stays a separate object from the args' orderTime
         // until onSaveInstanceState syncs them.
         selectedTime.year = datetimeSelectArgs!!.orderTime.year
         selectedTime.month = datetimeSelectArgs!!.orderTime.month
         selectedTime.day = datetimeSelectArgs!!.orderTime.day
         selectedTime.hour = datetimeSelectArgs!!.orderTime.hour
         selectedTime.minutes = datetimeSelectArgs!!.orderTime.minutes
      }else{
         // Empty holder that onSaveInstanceState fills before saving.
         backupData = BackUpData()
      }

      // 呼び出し元から渡されたデータを読み込み
      if (savedInstanceState != null) {
         // 復元されたデータを優先する
      } else if (activityIntent != null) {
         val args = activityIntent.getSerializableExtra(DatetimeSelectArgs.KEY)
         if (args != null) {
            // firstFlag comes from the caller on this path. It must be true, or onResume skips the
            // visibility, date-range and date-listener setup.
            datetimeSelectArgs = args as DatetimeSelectArgs
            selectedTime.year = args.orderTime.year
            selectedTime.month = args.orderTime.month
            selectedTime.day = args.orderTime.day
            selectedTime.hour = args.orderTime.hour
            selectedTime.minutes = args.orderTime.minutes
         } else {
            // Default args have firstFlag false, so onResume's one-time picker setup does not run
            // for them.
            datetimeSelectArgs = DatetimeSelectArgs(5)
            selectedTime.year = datetimeSelectArgs!!.orderTime.year
            selectedTime.month = datetimeSelectArgs!!.orderTime.month
            selectedTime.day = datetimeSelectArgs!!.orderTime.day
            selectedTime.hour = datetimeSelectArgs!!.orderTime.hour
            selectedTime.minutes = datetimeSelectArgs!!.orderTime.minutes
         }
      } else{
         datetimeSelectArgs = DatetimeSelectArgs(5)
         selectedTime.year = datetimeSelectArgs!!.orderTime.year
         selectedTime.month = datetimeSelectArgs!!.orderTime.month
         selectedTime.day = datetimeSelectArgs!!.orderTime.day
         selectedTime.hour = datetimeSelectArgs!!.orderTime.hour
         selectedTime.minutes = datetimeSelectArgs!!.orderTime.minutes
      }

     // Must come before setTabHeader and every findViewById below.
     setContentView(R.layout.select_datetime_layout)


        // ヘッダー設定
      setTabHeader(datetimeSelectArgs!!.headerTitle, datetimeSelectArgs!!.headerType)

      // メニュー無効化
      CommonFunction.menuHide(this)

      // Back arrow behaves like the cancel button: no result data.
      getBackButton().setOnSingleClickListener {
         // バックボタンリスナー
         setResult(Activity.RESULT_CANCELED)
         finish()
      }

      cancelButton = findViewById(R.id.cancelButton)
      cancelButton.setOnSingleClickListener {
         // キャンセルボタン
         setResult(Activity.RESULT_CANCELED)
         finish()
      }

      acceptButton = findViewById(R.id.acceptButton)
      // Validates selectedTime against the earliest allowed time and the optional maximum, and
      // returns it only if both checks pass.
      acceptButton.setOnSingleClickListener {
         // OKボタン
         val checkCal = Calendar.getInstance(Locale.JAPAN)
         checkCal.time = Utils.getJapanNow()
         checkCal.add(Calendar.DATE, -datetimeSelectArgs!!.min)
         checkCal.add(Calendar.MINUTE, datetimeSelectArgs!!.minimumIntervalMinutesToReservation)

         val checkCal2 = Calendar.getInstance(Locale.JAPAN)
         val dateLimit = checkCal.time
         // selectedTime is formatted and parsed back to a Date; the !! throws if Utils.toDate
         // returns null.
         val dayTimesString: String = Utils.getDayTimesString(selectedTime)

         val selectDay: Date = Utils.toDate(dayTimesString)!!
         checkCal2.time = selectDay
         // Seconds and milliseconds are zeroed on both sides so the comparison is per minute.
         // Example: limit 10:30:45 becomes 10:30:00, so selecting 10:30 is not before it and
         // passes.
         checkCal2[Calendar.SECOND] = 0
         checkCal2[Calendar.MILLISECOND] = 0
         val dateSelectDay = checkCal2.time
         checkCal.time = dateLimit
         checkCal[Calendar.SECOND] = 0
         checkCal[Calendar.MILLISECOND] = 0
         val dateLimit_Time = checkCal.time

         LogUtils().d("onCreate: " + String.format("予約制限日時分秒%s > 予約日時分秒%s", dateLimit, selectDay))
         LogUtils().d("onCreate: " + String.format("予約制限日時%s > 予約日時%s", dateLimit_Time, dateSelectDay))

         // Rejects only when checkSkip is true (the default); false lets earlier times through.
         if (dateSelectDay.before(dateLimit_Time) && datetimeSelectArgs!!.checkSkip) {
            // 予約可能な日時より前が選択された
            Utils.showErrorDialog(
               this, // コンテキスト
               getString(R.string.dlg_titleInputErr), // タイトル
               getString(R.string.datetime_error_message), // エラーメッセージ
               getString(R.string.btn_close) // ボタン名
            )
            return@setOnSingleClickListener
         }

         // 滞在時間の最大値が設定されている場合のみチェック
         if (datetimeSelectArgs!!.maxTime != 0) {
            // The chosen hour and minute are read as a duration in minutes. Example: maxTime 180
            // with 3:05 gives 185 > 180, so it is rejected.
            val hour_hm: Int = selectedTime.hour * 60
            if (hour_hm + selectedTime.minutes > datetimeSelectArgs!!.maxTime) {
               // データ不正とみなす
               Utils.showErrorDialog(
                  this, // コンテキスト
                  getString(R.string.valid_title_staytime), // タイトル
                  getString(R.string.valid_message_staytime, datetimeSelectArgs!!.maxTime), // エラーメッセージ
                  getString(R.string.btn_close) // ボタン名
               )
               return@setOnSingleClickListener
            }
         }

         // 呼び出し元に渡すデータ
         val dashboardArgs: DatetimeSelectArgs = DatetimeSelectArgs(1)

         // 選択された日時
         dashboardArgs.orderTime.year = selectedTime.year
         dashboardArgs.orderTime.month = selectedTime.month
         dashboardArgs.orderTime.day = selectedTime.day
         dashboardArgs.orderTime.hour = selectedTime.hour
         dashboardArgs.orderTime.minutes = selectedTime.minutes

         dashboardArgs.timeFlg = datetimeSelectArgs!!.timeFlg

         // ルート選択の番号をそのまま渡す
         dashboardArgs.routePositon = datetimeSelectArgs?.routePositon

         // The explicit target class is irrelevant to setResult; only the extra matters to the
         // caller.
         val intent = Intent(this@SelectReservationDatetimeAcrivity, SelectReservationDatetimeAcrivity::class.java)
         intent.putExtra(DatetimeSelectArgs.KEY, dashboardArgs)
         setResult(Activity.RESULT_OK, intent)
         finish()
      }
   }

   override fun onResume() {
      LogUtils().d("onResume: ")
      super.onResume()

      // 説明用テキストを設定
      findViewById<TextView>(R.id.explanation).text = datetimeSelectArgs!!.explanation

      val timePickerRow = findViewById<LinearLayout>(R.id.timePickerRow)
      val datePickerRow = findViewById<LinearLayout>(R.id.datePickerRow)
      val datePicker = findViewById<DatePicker>(R.id.pickerDate)
      val hourPicker = findViewById<NumberPicker>(R.id.hourPicker)
      val minutePicker = findViewById<NumberPicker>(R.id.minutePicker)

      // 初回のみピッカーの表示と選択範囲を設定
      datetimeSelectArgs?.let {
         // Cleared at once so later resumes keep the user's date and bounds instead of resetting
         // them.
         if (it.firstFlag) {
            it.firstFlag = false
            // TIME_GONE hides the time row and DATE_GONE hides the date row; any other value,
            // including null, shows both.
            when (it.goneFlg) {
               Constans.GONE_FLG.TIME_GONE -> {
                  timePickerRow.visibility = View.GONE
                  datePickerRow.visibility = View.VISIBLE
               }
               Constans.GONE_FLG.DATE_GONE -> {
                  timePickerRow.visibility = View.VISIBLE
                  datePickerRow.visibility = View.GONE
               }
               else -> {
                  timePickerRow.visibility = View.VISIBLE
                  datePickerRow.visibility = View.VISIBLE
               }
            }

            // カレンダーセット
            val calendarMini = Calendar.getInstance(Locale.JAPAN)
            calendarMini.time = Utils.getJapanNow()
            calendarMini.add(Calendar.DATE, -datetimeSelectArgs!!.min)
            calendarMini.add(Calendar.MINUTE, datetimeSelectArgs!!.minimumIntervalMinutesToReservation)
            val minLong: Long = calendarMini.timeInMillis
            val calendarMax = Calendar.getInstance(Locale.JAPAN)
            calendarMax.time = calendarMini.time
            calendarMax.add(Calendar.DATE, datetimeSelectArgs!!.max)
            // Upper bound is measured from the earliest allowed moment, not from now.
            val maxLong: Long = calendarMax.timeInMillis

            // DatePickerの選択可能最大・最小の指定
            datePicker.minDate = minLong
            datePicker.maxDate = maxLong

            // With no preset month, the selection starts at the earliest allowed moment, including
            // its hour and minute.
            if (selectedTime.month == -1) {
               selectedTime.year = calendarMini[Calendar.YEAR]
               selectedTime.month = calendarMini[Calendar.MONTH] + 1
               selectedTime.day = calendarMini[Calendar.DATE]
               selectedTime.hour = calendarMini[Calendar.HOUR_OF_DAY]
               selectedTime.minutes = calendarMini[Calendar.MINUTE]
               // DatePicker months are 0-based, while selectedTime stores month + 1 in the
               // listener.
               datePicker.init(
                  calendarMini[Calendar.YEAR],
                  calendarMini[Calendar.MONTH],
                  calendarMini[Calendar.DATE]
               ) { view, year, monthOfYear, dayOfMonth ->
                  LogUtils().d("onResume: datePicker.setOnDateChangedListener" + String.format("%s年%s月%s日", year, monthOfYear, dayOfMonth))
                  selectedTime!!.year = year
                  selectedTime!!.month = monthOfYear + 1
                  selectedTime!!.day = dayOfMonth
               }
            } else {
               // Converts the stored 1-based month back to the picker's 0-based month.
               datePicker.init(selectedTime.year, selectedTime.month - 1, selectedTime.day)
               { view, year, monthOfYear, dayOfMonth ->
                  LogUtils().d("onResume: datePicker.setOnDateChangedListener" + String.format("%s年%s月%s日", year, monthOfYear, dayOfMonth))
                  selectedTime.year = year
                  selectedTime.month = monthOfYear + 1
                  selectedTime.day = dayOfMonth
               }
            }
         }
      }

      // NumberPicker
      hourPicker.minValue = 0
      hourPicker.maxValue = 23
      // Reapplied on each resume from selectedTime, so a restored hour is shown again.
      hourPicker.value = selectedTime.hour
      hourPicker.setOnValueChangedListener { picker, oldVal, newVal -> selectedTime.hour = newVal }

      minutePicker.minValue = 0
      // 5分刻みの12段階
      minutePicker.maxValue = 11
      // The picker value is an index 0..11; the shown minute is index × 5.
      minutePicker.displayedValues = arrayOf("00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55")

      // Rounding runs only when the args carry no month. Once onSaveInstanceState has copied a set
      // month into orderTime, a restored screen takes the plain branch below.
      if (datetimeSelectArgs!!.orderTime.month == -1) {
         // 1分進める指定がある場合
         if (datetimeSelectArgs!!.isJustAdvance) {
            // 一分足す
            selectedTime.minutes += 1
            // Cleared so the extra minute is added only once across resumes.
            datetimeSelectArgs!!.isJustAdvance = false
         }
         // 5分刻みに切り上げる
         if (selectedTime.minutes >= 56) {
            minutePicker.value = 0
            // Advancing the hour can roll past 23 and then also move the date forward a day.
            addTimePickerHour(true)
         } else if (selectedTime.minutes == 0) {
            minutePicker.value = 0
         } else if (selectedTime.minutes % 5 == 0) {
            minutePicker.value = selectedTime.minutes / 5
         } else {
            minutePicker.value = selectedTime.minutes / 5 + 1
         }
      } else {
         // A preset time is truncated instead of rounded. Example: 37 → index 7 (35).
         minutePicker.value = selectedTime.minutes / 5
      }
      val minuteString = minutePicker.displayedValues[minutePicker.value]
      // Resyncs selectedTime with what the picker shows. Example: index 8 → "40" → 40.
      selectedTime.minutes = minuteString.toInt()
      minutePicker.setOnValueChangedListener { picker, oldVal, newVal ->
         selectedTime.minutes = newVal * 5
      }

      // 種別に応じたボタンの色
      when (datetimeSelectArgs?.typeName) {
            "AirportTransfer" -> {
               cancelButton.setBackgroundResource(R.drawable.md_r_purple_btn)
               acceptButton.setBackgroundResource(R.drawable.md_r_purple_btn)
            }
            "CallTaxi" -> {
               cancelButton.setBackgroundResource(R.drawable.md_r_orange_btn)
               acceptButton.setBackgroundResource(R.drawable.md_r_orange_btn)
            }
            "SightseeingHire" -> {
               cancelButton.setBackgroundResource(R.drawable.md_r_red_btn)
               acceptButton.setBackgroundResource(R.drawable.md_r_red_btn)
            }
            "OtherHire" -> {
               cancelButton.setBackgroundResource(R.drawable.md_r_blue_btn)
               acceptButton.setBackgroundResource(R.drawable.md_r_blue_btn)
            }
            "GolfPack" -> {
               cancelButton.setBackgroundResource(R.drawable.md_r_green_btn)
               acceptButton.setBackgroundResource(R.drawable.md_r_green_btn)
            }
            else -> {
               cancelButton.setBackgroundResource(R.drawable.md_r_orange_btn)
               acceptButton.setBackgroundResource(R.drawable.md_r_orange_btn)
            }
         }
      }

   // 時間を一時間進める・戻す
   private fun addTimePickerHour(isAdd: Boolean) {
      val hourPicker = findViewById<NumberPicker>(R.id.hourPicker)
      if (isAdd) {
         hourPicker.value = hourPicker.value + 1
         // An hour equal to minValue right after incrementing is taken as a rollover past 23,
         // which advances the date one day.
         if (hourPicker.value == hourPicker.minValue) {
            addDatePickerDay(true)
         }
      } else {
         hourPicker.value = hourPicker.value - 1
         // An hour equal to maxValue right after decrementing is taken as a rollover below 0,
         // which moves the date back one day.
         if (hourPicker.value == hourPicker.maxValue) {
            addDatePickerDay(false)
         }
      }
      // Keeps selectedTime in step with the picker after a programmatic change, since setting the
      // value in code here is followed by this explicit sync.
      selectedTime.hour = hourPicker.value
   }

   // 日付を一日進める・戻す
   private fun addDatePickerDay(isAdd: Boolean) {
      val datePicker = findViewById<DatePicker>(R.id.pickerDate)
      if (isAdd) {
         // Day ±1 is passed straight to updateDate; the resulting date is read back from the
         // picker below.
         datePicker.updateDate(datePicker.year, datePicker!!.month, datePicker!!.dayOfMonth + 1)
      } else {
         datePicker.updateDate(datePicker.year, datePicker!!.month, datePicker!!.dayOfMonth - 1)
      }
      selectedTime.year = datePicker!!.year
      // The picker's month is 0-based; selectedTime keeps it 1-based.
      selectedTime.month = datePicker!!.month + 1
      selectedTime.day = datePicker.dayOfMonth
   }



   override fun onSaveInstanceState(outState: Bundle) {
      LogUtils().d("onSaveInstanceState: ")
      super.onSaveInstanceState(outState)
      // selectedTimeの内容をデータにコピー
      datetimeSelectArgs!!.orderTime.year = selectedTime!!.year
      datetimeSelectArgs!!.orderTime.month = selectedTime!!.month
      datetimeSelectArgs!!.orderTime.day = selectedTime!!.day
      datetimeSelectArgs!!.orderTime.hour = selectedTime!!.hour
      datetimeSelectArgs!!.orderTime.minutes = selectedTime!!.minutes
      backupData?.args = datetimeSelectArgs
      // The same BackUpData instance from onCreate is saved each time, now pointing at the updated
      // args.
      outState.putSerializable(BackUpData.KEY, backupData)
   }

   /**
    * Same outcome as the cancel and back-arrow buttons.
    */
   override fun onBackPressed() {
      LogUtils().d("onBackPressed: ")
      setResult(Activity.RESULT_CANCELED)
      finish()
   }
}
