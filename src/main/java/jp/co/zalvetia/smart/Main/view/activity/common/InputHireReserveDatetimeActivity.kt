/*
 * Lets the user choose a hire reservation start datetime and a usage duration, keeps both as ISO
 * strings in args.hireOrderDispatchRequest.hireOrderDispatch, and then either passes the request
 * on to InputHireCarTypeActivity or returns it to the caller. Args comes from the intent or from
 * the saved bundle. Two round trips to SelectHireReserveDatetimeActivity write reserveDatetime and
 * endDatetime back, and the display, validation and accept paths read those fields. On accept with
 * backFlag set, the availability API runs only when the new values widen or change the initial
 * snapshot. While no start time is set, endDatetime holds only a duration in its hour and minute
 * fields.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Locale
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CheckHireOrderAvailableManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.CheckHireOrderAvailableRequest
import jp.co.zalvetia.smart.Main.model.api.CheckHireOrderAvailableResult
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult

/**
 * 予約日時入力画面
 */
class InputHireReserveDatetimeActivity : BaseActivity() {
    /**
     * 引数
     */
    class Args(id: Int) : CommonArgs.BaseArgs(id) {
        /**
         * Keeps the id passed to the constructor, so each instance reports the id it was built
         * with.
         */
        override var activityID: Int = id
        companion object {
            /**
             * Intent extra key under which callers must put an Args for restoreInstanceState to
             * read it on a fresh start.
             */
            const val KEY = "InputHireReserveDatetimeActivity.SendData"
        }
        /**
         * Cleared at the end of onCreate. onSaveInstanceState sets it back to true on the same
         * object before saving.
         */
        var firstFlag: Boolean = true
        /**
         * When true, the screen edits an existing request. resetInputData keeps the given dates,
         * accept may run the availability re-check, and nextActivity returns the request instead
         * of moving on to car type selection.
         */
        var backFlag: Boolean = false
        /**
         * The request being edited. Almost every method dereferences it with !!, so callers must
         * always supply it.
         */
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
        /**
         * When false, the start-time row gets no click listener and its edit icon is hidden, so
         * only the duration can change.
         */
        var enabledOrderTime: Boolean = true
        var explanation: String? = null
        /**
         * Must match the exact strings "SightseeingHire", "OtherHire" or "GolfPack" for the
         * type-specific texts, button colors and duration defaults to apply. Any other value falls
         * through to the defaults.
         */
        var typeName: String = "";  // 配車種別名、"SightseeingHire"、"OtherHire"、"GolfPack";
        /**
         * When set for "SightseeingHire", its hourNeeds gives the default duration in hours, for
         * example 3.5 meaning 3 h 30 min.
         */
        var modelCourse: GetHireModelCourseResult.ResponseModelCourse? = null;   // 周遊タクシーモデルコース
        /**
         * Snapshot of start, end, car type and car count, taken on a fresh start.
         * checkIfReconfirmationIsNecessary compares against it. It is serialized with args, so it
         * survives a restore.
         */
        val initialData: CheckHireOrderAvailableRequest = CheckHireOrderAvailableRequest() // 初期表示時のデータ
        var headerType: Constans.HEADER_TYPE = Constans.HEADER_TYPE.NOTHING_COLOR   // ヘッダーの色
    }

    /**
     * 内部保存用
     */
    class BackUpData : Serializable {
        companion object {
            /**
             * Bundle key for the args saved in onSaveInstanceState. Its presence in the bundle is
             * what tells restoreInstanceState to restore.
             */
            const val KEY = "InputHireReserveDatetimeActivity.BackUp"
        }
        var args: Args? = null
    }

    /**
     * 結果
     */
    class Result : Serializable {
        companion object {
            const val KEY = "InputHireReserveDatetimeActivity.Result"
        }
        /**
         * Filled only when the result is forwarded from car type selection. The direct return path
         * leaves it empty.
         */
        var orderId: String = ""
        /**
         * Filled only by nextActivityBack, with the edited request. The cancel and forwarding
         * paths leave it null.
         */
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
    }

    /**
     * Set in restoreInstanceState before any view code runs. Every other method relies on it being
     * initialized.
     */
    private lateinit var args: Args

    /**
     * 画面生成
     * @param savedInstanceState Bundle?
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Logs "restore" when the system recreates the activity with a saved bundle, and "first"
        // otherwise.
        LogUtils().d(if (savedInstanceState == null) "first" else "restore")
        super.onCreate(savedInstanceState)
        // 入力データ復元
        restoreInstanceState(savedInstanceState)

        // 画面設定
        setContentView(R.layout.input_hire_reserve_datetime_layout)
        // The header color comes from args, so restoreInstanceState must run before this line.
        setTabHeader(getString(R.string.input_hire_reserve_datetime), args.headerType)
        CommonFunction.menuHide(this)
        (getBackButton() as View).setOnSingleClickListener { onBackPressed() }
        val explanation = findViewById<TextView>(R.id.explanation)
        explanation.text = args.explanation
        val orderTimeRow = findViewById<LinearLayout>(R.id.orderTimeRow)
        // With editing disabled, the row gets no listener, so tapping it does nothing.
        if (args.enabledOrderTime) {
            // 予約日時変更可能
            setOrderTimeRowOnClickListener(orderTimeRow)
        } else {
            // 予約日時変更不可
            val orderTimeEdit = findViewById<ImageView>(R.id.orderTimeEdit)
            orderTimeEdit.visibility = View.INVISIBLE
        }
        // Shows the start time, or an empty text when reserveDatetime is blank, which is the case
        // on a fresh non-back start because resetInputData cleared it.
        displayOrderTime()
        val orderEndTimeRow = findViewById<LinearLayout>(R.id.orderEndTimeRow)
        setOrderEndTimeRowOnClickListener(orderEndTimeRow)
        // Must run before displayOrderEndTime so that a duration derived from a model course is
        // shown at once. It runs on every onCreate, including a restore.
        initOrderEndTime()
        displayOrderEndTime()
        val acceptButton = findViewById<TextView>(R.id.acceptButton)
        setAcceptButtonOnClickListener(acceptButton)
        // Called after the initial values are in place, so the button starts enabled only when
        // both start and end are already set.
        startAcceptButtonEnabled()

        // Marks that the first setup is done. A later save sets the flag back to true.
        args.firstFlag = false
    }

    /**
     * テストデータセット
     */
    private fun setDebugData() {
        LogUtils().d()
        // Leaves edited data untouched when returning to edit. Only blank fields are filled below.
        if (args.backFlag) return
        // 予約日時
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
            // Example: at 14:20 this gives 15:00 three days later, because the hour is advanced
            // and then minutes and seconds are zeroed.
            val instance = Calendar.getInstance(Locale.getDefault())
            instance.add(Calendar.DAY_OF_MONTH, 3)
            instance.add(Calendar.HOUR_OF_DAY, 1)
            instance.set(Calendar.MINUTE, 0)
            instance.set(Calendar.SECOND, 0)
            instance.set(Calendar.MILLISECOND, 0)
            args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime =
                Utils.orderTimeToIso(instance.time)
        }
        // 利用時間
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            // Same construction as the start time, but 6 hours ahead. At 14:20 it gives 20:00
            // three days later, a 5-hour span.
            val instance = Calendar.getInstance(Locale.getDefault())
            instance.add(Calendar.DAY_OF_MONTH, 3)
            instance.add(Calendar.HOUR_OF_DAY, 6)
            instance.set(Calendar.MINUTE, 0)
            instance.set(Calendar.SECOND, 0)
            instance.set(Calendar.MILLISECOND, 0)
            args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime =
                Utils.orderTimeToIso(instance.time)
        }
        // Refreshes both rows and the button, then proceeds as if accept had been pressed, without
        // validation or the API check.
        displayOrderTime()
        displayOrderEndTime()
        startAcceptButtonEnabled()
        nextActivity()
    }

    /**
     * マスタ検索プライベート版
     * 運行会社マスタ
     */
    private fun findHireCompanyMaster(companyCode: String): GetAppMasterResult.HireCompanies {
        LogUtils().d()
        // Default instance returned only when the master has no company list at all.
        var result: GetAppMasterResult.HireCompanies = GetAppMasterResult.HireCompanies()
        val masterData = ActivityList.getMaster(this)
        val list = masterData.response?.hireCompanies
                ?: return result
        // A company list exists but has no entry with this code, so the !! throws. Callers must
        // pass a code that is present in the master.
        result = list.firstOrNull { it.companyCode == companyCode }!!
        return result
    }

    /**
     * マスタ検索プライベート版
     * 配車設定マスタ
     */
    private fun findHireSettingsMaster(taxiCompanyCode: String, apiItemId: Int): GetAppMasterResult.HireSettings {
        LogUtils().d()
        // Default returned when no company or no matching orderType is found. Callers treat
        // orderType == -1 as this no-match case.
        val result: GetAppMasterResult.HireSettings = GetAppMasterResult.HireSettings()
        val masterData = ActivityList.getMaster(this)
        val list = masterData.response?.hireCompanies
                ?: return result
        for (i in list.indices) {
            if (list[i].companyCode == taxiCompanyCode) {
                // 見つかった
                if (list[i].hireSettings != null) {
                    for (n in list[i].hireSettings!!.indices) {
                        if (list[i].hireSettings!![n].orderType == apiItemId) {
                            return list[i].hireSettings!![n]
                        }
                    }
                }
                // Stops at the first company with the code, even when its settings have no
                // matching orderType. Later duplicates are never searched.
                break
            }
        }
        return result
    }

    /**
     * 入力データの保存を復元する
     * @param savedInstanceState Bundle?
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        // 保存フラグ立っている？
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            // A restored args already holds the user's edits and initialData, so the reset and the
            // snapshot below are skipped.
            args = (savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData).args!!
            return
        }
        // Fresh start: the intent must carry Args under Args.KEY. A missing extra makes the cast
        // fail.
        args = intent.getSerializableExtra(Args.KEY) as Args
        // Runs before the snapshot, so on a non-back start initialData records blank start and end
        // times.
        resetInputData()

        // 初期値
        args.initialData.checkHireOrderAvailable.reserveDatetime =
            args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        args.initialData.checkHireOrderAvailable.endDatetime =
            args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime
        args.initialData.checkHireOrderAvailable.carTypeId =
            args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId
        args.initialData.checkHireOrderAvailable.numberCar =
            args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars
    }

    /**
     * 入力データをリセットする
     */
    private fun resetInputData() {
        LogUtils().d()
        // On a new order, both times start blank so the user must choose them. When editing
        // (backFlag), the existing times are kept.
        if (!args.backFlag) {
            // 予約日時　未設定でリセット
            args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime = ""
            args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime = ""
        }
    }

    /**
     * リスナー　予約日時
     * @param view LinearLayout
     */
    private fun setOrderTimeRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        // Single-click listener, so a quick double tap should not open two pickers.
        view.setOnSingleClickListener { startOrderTimeRowActivity() }
    }

    /**
     * 予約日時選択画面へ遷移
     */
    private fun startOrderTimeRowActivity() {
        LogUtils().d()
        // 配車種別ごとの利用開始日時説明文の表示
        val explanation = when (args.typeName) {
            "SightseeingHire" ->  getString(R.string.sightseeinghire_reservedatetime_label_explain)
            "OtherHire" -> getString(R.string.otherhire_reservedatetime_label_explain)
            "GolfPack" -> getString(R.string.golfpack_reservedatetime_label_explain)
            else -> ""
        }
        // Passes the current start as the input and no fallback. A blank start makes the picker
        // open at the earliest allowed day, with isJustAdvance set.
        val nextArgs = getNextArgs(
            args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime,
            null, explanation)
        nextArgs.headerTitle = getString(R.string.lbl_reservedDate)

        val intent = Intent(this, SelectHireReserveDatetimeActivity::class.java)
        intent.putExtra("SelectHireReserveDatetimeActivity.SendData", nextArgs)
        // The result comes back in orderTimeRowLauncher.
        orderTimeRowLauncher.launch(intent)
    }

    /**
     * 予約日時の表示
     */
    private fun displayOrderTime() {
        LogUtils().d()
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
            val orderTime = findViewById<AppCompatTextView>(R.id.orderTime)
            orderTime.text = ""

        } else {
            val orderTime = findViewById<AppCompatTextView>(R.id.orderTime)
            // Converts the stored ISO string to an OrderTime and formats it as a date and time for
            // the row.
            orderTime.text = Utils.getDayTimesString(
                Utils.isoToOrderTime(args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime))
        }
    }

    /**
     * 次画面の引数セットアップ
     */
    private fun getNextArgs(inputDatetime: String?, initDatetime: String?, explanation: String?): SelectHireReserveDatetimeActivity.Args {
        LogUtils().d()
        // Builds the picker arguments shared by the start and duration pickers. The window runs
        // from midnight on the earliest day to 23:59 about a year later.
        val nextArgs = SelectHireReserveDatetimeActivity.Args(5)
        nextArgs.firstFlag = true

        val instanceMin = Calendar.getInstance(Locale.getDefault())
        instanceMin.time = Utils.getJapanNow()
        val instanceMax = Calendar.getInstance(Locale.getDefault())
        instanceMax.time = Utils.getJapanNow()

        // 最小日時
        val days: Int
        val hireSettings = findHireSettingsMaster(
            args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode,
            args.hireOrderDispatchRequest!!.hireOrderDispatch.orderType)
        // No settings for this company and orderType, so a fixed lead of 2 days is used.
        if (hireSettings.orderType == -1) {
            // 対象なし
            days = 2
        } else {
            // Builds the current time as a zero-padded "HHmm" string, for example "0905" at 9:05.
            val hh = String.format("%02d", instanceMin.get(Calendar.HOUR_OF_DAY)) +
                    String.format("%02d", instanceMin.get(Calendar.MINUTE))
            // Compared as strings, so acceptableLimitHour must use the same four-digit form for
            // the result to follow time order. Example: at 14:30, "1430" against "1200" is
            // greater, so one extra day is added to acceptableLimitDays.
            days = if (hh.compareTo(hireSettings.acceptableLimitHour) > 0) {
                hireSettings.acceptableLimitDays + 1
            } else {
                hireSettings.acceptableLimitDays
            }
        }
        // instanceMin keeps the current hour and minute. Only the minimum sent to the picker is
        // cut to 00:00 below.
        instanceMin.add(Calendar.DATE, days)
        nextArgs.minTime.year = instanceMin.get(Calendar.YEAR)
        // Calendar months start at 0, while OrderTime months start at 1.
        nextArgs.minTime.month = instanceMin.get(Calendar.MONTH) + 1
        nextArgs.minTime.day = instanceMin.get(Calendar.DAY_OF_MONTH)
        nextArgs.minTime.hour = 0
        nextArgs.minTime.minutes = 0

        // 最大日時
        instanceMax.add(Calendar.DATE, days + 365)
        nextArgs.maxTime.year = instanceMax.get(Calendar.YEAR)
        nextArgs.maxTime.month = instanceMax.get(Calendar.MONTH) + 1
        nextArgs.maxTime.day = instanceMax.get(Calendar.DAY_OF_MONTH)
        nextArgs.maxTime.hour = 23
        nextArgs.maxTime.minutes = 59

        // 初期日時
        if (inputDatetime.isNullOrBlank()) {
            if (initDatetime.isNullOrBlank()) {
                nextArgs.selectedTime = CommonArgs.OrderTime()
                nextArgs.selectedTime!!.year = instanceMin.get(Calendar.YEAR)
                nextArgs.selectedTime!!.month = instanceMin.get(Calendar.MONTH) + 1
                nextArgs.selectedTime!!.day = instanceMin.get(Calendar.DAY_OF_MONTH)
                nextArgs.selectedTime!!.hour = instanceMin.get(Calendar.HOUR_OF_DAY)
                nextArgs.selectedTime!!.minutes = instanceMin.get(Calendar.MINUTE)
                // Set only when the picker opens on the computed default rather than on a stored
                // value.
                nextArgs.isJustAdvance = true
            } else {
                // 前画面で選択された日時
                nextArgs.selectedTime = Utils.isoToOrderTime(initDatetime)
            }
        } else {
            // 既に入力されていた日時
            nextArgs.selectedTime = Utils.isoToOrderTime(inputDatetime)
        }
        // 説明文
        nextArgs.explanation =
            if (explanation.isNullOrBlank()) "" else String.format(explanation, days)
        nextArgs.typeName = args.typeName
        nextArgs.headerType = args.headerType

        // Upper limit on duration in minutes. When maxHours is missing it is 24 h, that is 1440.
        nextArgs.maxTimeMinute =  (hireSettings.maxHours ?: 24) * 60
        // ゴルフパックは運行会社マスタから最小時間を取得
        if (args.typeName == "GolfPack") {
            // The company must exist in the master, because findHireCompanyMaster throws when no
            // company matches.
            val hireCompaniesMaster = findHireCompanyMaster(args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            if (hireCompaniesMaster.golfPackMinMinutes != null) {
                nextArgs.minTimeMinute = hireCompaniesMaster.golfPackMinMinutes!!
            }
        }
        return nextArgs
    }

    /**
     * リスナー　利用時間
     * @param view LinearLayout
     */
    private fun setOrderEndTimeRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        view.setOnSingleClickListener { startOrderEndTimeRowActivity() }
    }

    /**
     * 利用時間選択画面へ遷移
     */
    private fun startOrderEndTimeRowActivity() {
        LogUtils().d()
        // 配車種別ごとの利用時間説明文の表示
        val explanation = when (args.typeName) {
            "SightseeingHire" ->  getString(R.string.sightseeinghire_usagetime_label_explain)
            "OtherHire" -> getString(R.string.otherhire_usagetime_label_explain)
            "GolfPack" -> getString(R.string.golfpack_usagetime_label_explain)
            else -> ""
        }
        // Reuses getNextArgs for the window and explanation. It passes the end as the input and
        // the start as the fallback, but the block below replaces selectedTime in most cases.
        val nextArgs = getNextArgs(
            args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime,
            args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime,
            explanation)
        // No duration yet: the picker opens on the earliest day, with the default duration placed
        // in its hour and minute fields.
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            nextArgs.selectedTime = CommonArgs.OrderTime()
            nextArgs.selectedTime!!.year = nextArgs.minTime.year
            nextArgs.selectedTime!!.month = nextArgs.minTime.month
            nextArgs.selectedTime!!.day = nextArgs.minTime.day
            if (args.typeName == "SightseeingHire") {
                if (args.modelCourse != null) {
                    // Whole hours of hourNeeds, rounded down. For example, 3.5 gives 3.
                    nextArgs.selectedTime!!.hour = args.modelCourse!!.hourNeeds.divide(BigDecimal.valueOf(1L), 0, RoundingMode.DOWN).intValueExact()
                    // Fractional hours of hourNeeds turned into minutes, rounded down. For
                    // example, 3.5 gives 30, and 2.25 gives 15.
                    nextArgs.selectedTime!!.minutes = args.modelCourse!!.hourNeeds.remainder(BigDecimal.valueOf(1L)).multiply(
                        BigDecimal.valueOf(60)).divide(BigDecimal.valueOf(1L), 0 ,RoundingMode.DOWN).intValueExact()
                } else {
                    // Minimum duration split into hours and minutes. For example, 90 gives 1 h 30
                    // min.
                    nextArgs.selectedTime!!.hour = nextArgs.minTimeMinute / 60
                    nextArgs.selectedTime!!.minutes = nextArgs.minTimeMinute % 60
                }
            } else {
                nextArgs.selectedTime!!.hour = nextArgs.minTimeMinute / 60
                nextArgs.selectedTime!!.minutes = nextArgs.minTimeMinute % 60
            }
        } else {
            // With a start set, the picker shows the current duration, for example start 10:00 and
            // end 13:30 give 210, shown as 3:30. With no start, selectedTime keeps what
            // getNextArgs parsed from endDatetime, which already encodes the duration.
            if (!args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
                val usage = GetUsagetime()
                nextArgs.selectedTime = CommonArgs.OrderTime()
                nextArgs.selectedTime!!.year = nextArgs.minTime.year
                nextArgs.selectedTime!!.month = nextArgs.minTime.month
                nextArgs.selectedTime!!.day = nextArgs.minTime.day
                nextArgs.selectedTime!!.hour = usage / 60
                nextArgs.selectedTime!!.minutes = usage % 60
            }
        }
        // The duration picker never opens on the computed default, even when it would in
        // getNextArgs.
        nextArgs.isJustAdvance = false
        if (args.typeName == "GolfPack") {
            if (nextArgs.minTimeMinute != 0) {
                // Minutes turned into hours, rounded up to one decimal, with a trailing ".0"
                // removed. For example, 95 gives 1.6, shown as "1.6", and 120 gives 2.0, shown as
                // "2".
                val time = String.format("%.1f", Math.ceil(nextArgs
                    .minTimeMinute/60.0 * 10.0) / 10.0).replace(".0", "")
                val explain = getString(R.string.golfpack_usagetime_min_label_explain)
                nextArgs.explanation = String.format(explain, time)
            }else {
                nextArgs.explanation = ""
            }
        }
        nextArgs.headerTitle = getString(R.string.lbl_usagetime)
        // These settings are given only to the duration picker. The start-time picker keeps the
        // Args defaults.
        nextArgs.checkSkip = false
        nextArgs.goneFlg = Constans.GONE_FLG.DATE_GONE
        nextArgs.minuteUnit = 30
        val intent = Intent(this, SelectHireReserveDatetimeActivity::class.java)
        intent.putExtra("SelectHireReserveDatetimeActivity.SendData", nextArgs)
        // The result comes back in orderEndTimeRowLauncher.
        orderEndTimeRowLauncher.launch(intent)
    }

    /**
     * 利用時間の表示
     */
    private fun displayOrderEndTime() {
        LogUtils().d()
        // No end set means no duration, so the row stays empty.
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            val endEndTime = findViewById<AppCompatTextView>(R.id.endTime)
            endEndTime.text = ""

        } else {
            val usage = GetUsagetime()
            val endTime = findViewById<AppCompatTextView>(R.id.endTime)
            // Shows the duration, not the end datetime. For example, 210 minutes is passed as 3
            // and 30.
            endTime.text = Utils.getTimesString(usage / 60, usage % 60)
        }
    }

    /**
     * 終了日時の取得
     */
    private fun GetEndDatetime(reserveDatetime: String, hun: Int): String {
        LogUtils().d()
        // Parses the ISO start and adds hun minutes. For example, 10:00 plus 210 gives 13:30. The
        // !! requires the start to parse.
        val instance = Calendar.getInstance(Locale.getDefault())
        instance.time = Utils.toDate(Utils.isoToDateTimeString(reserveDatetime))!!
        instance.add(Calendar.MINUTE, hun)
        return Utils.orderTimeToIso(instance.time)
    }
    /**
     * 利用時間を分に直す
     */
    private fun GetUsagetime(): Int{
        LogUtils().d()
        // Returns 0 when no end is set.
        var usageTimeHun = 0
        if (!args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            if (args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
                // Without a start, endDatetime holds only a duration, so its hour and minute are
                // read as the length. For example, 03:30 gives 210.
                val end = Utils.isoToOrderTime(args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime)
                usageTimeHun = end.hour * 60 + end.minutes
            } else {
                // With both set, the gap between the start and the end. Every caller treats the
                // result as minutes.
                usageTimeHun = Utils.diffTimeIso(
                    args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime,
                    args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime,
                    2).toInt()
            }
        }
        return usageTimeHun
    }

    /**
     * 終了時間の初期設定
     */
    private fun initOrderEndTime() {
        LogUtils().d()
        // Only sightseeing hires with a model course get a default duration. Other types leave
        // endDatetime as it is.
        when (args.typeName) {
            "SightseeingHire" -> {
                if (args.modelCourse != null) {
                    val time = CommonArgs.OrderTime()
                    val instance = Calendar.getInstance(Locale.getDefault())
                    instance.time = Utils.getJapanNow()
                    // 最小日時 ≒ 現在日から
                    val days: Int
                    val hireSettings = findHireSettingsMaster(
                        args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode,
                        args.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
                    )
                    // Same lead-day rule as getNextArgs: 2 days when no settings match, otherwise
                    // the limit days, plus one when the current time is past acceptableLimitHour.
                    if (hireSettings.orderType == -1) {
                        // 対象なし
                        days = 2
                    } else {
                        val hh = String.format("%02d", instance.get(Calendar.HOUR_OF_DAY)) +
                                String.format("%02d", instance.get(Calendar.MINUTE))
                        days = if (hh.compareTo(hireSettings.acceptableLimitHour) > 0) {
                            hireSettings.acceptableLimitDays + 1
                        } else {
                            hireSettings.acceptableLimitDays
                        }
                    }
                    instance.add(Calendar.DATE, days)
                    time.year = instance.get(Calendar.YEAR)
                    time.month = instance.get(Calendar.MONTH) + 1
                    time.day = instance.get(Calendar.DAY_OF_MONTH)
                    // Stores the course length in the hour and minute fields of the earliest day.
                    // With the start still blank, GetUsagetime reads this back as a duration. For
                    // example, 3.5 gives 03:30.
                    time.hour = args.modelCourse!!.hourNeeds.divide(BigDecimal.valueOf(1L), 0, RoundingMode.DOWN).intValueExact()
                    time.minutes = args.modelCourse!!.hourNeeds.remainder(BigDecimal.valueOf(1L)).multiply(
                        BigDecimal.valueOf(60)).divide(BigDecimal.valueOf(1L), 0 ,RoundingMode.DOWN).intValueExact()
                    // Replaces any existing endDatetime, including one restored from the bundle.
                    args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime = Utils.orderTimeToIso(time)
                }
            }
        }
    }

    /**
     * アクセプトボタンリスナー
     */
    private fun setAcceptButtonOnClickListener(view: TextView) {
        LogUtils().d()
        view.setOnSingleClickListener { startAcceptButtonActivity() }
    }

    /**
     * アクセプトボタン　アクティビティ動作
     */
    private fun startAcceptButtonActivity() {
        LogUtils().d()
        // プログレス
        Utils.showProgress(this, layoutInflater)
        if (!isCheckInputData()) return
        if (args.backFlag) {
            // Editing mode: may call the API before returning the request.
            checkIfReconfirmationIsNecessary()
        } else {
            Utils.dismissProgress()
            nextActivity()
        }
    }

    /**
     * 入力データをチェックする
     * @return Boolean　チェック結果
     */
    private fun isCheckInputData(): Boolean {
        // Checks the start, then the end, then their order, and reports only the first failure.
        LogUtils().d()
        // エラーがなければtrue
        var isAccessable = true
        var validTitle = ""
        var validMessage = ""
        // 予約日時
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
            isAccessable = false
            validTitle = getString(R.string.valid_title_orderdatetime)
            validMessage = getString(R.string.valid_message_orderdatetime)
        }
        // 利用時間
        if (isAccessable && args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            isAccessable = false
            validTitle = getString(R.string.valid_title_usagetime)
            validMessage = getString(R.string.valid_message_usagetime)
        }
        // 終了日時
        if (isAccessable) {
            // The ISO strings are compared as text, which follows time order only when both use
            // the same format. An end equal to or before the start is rejected.
            if (args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
                    .compareTo(args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime) >= 0) {
                isAccessable = false
                validTitle = getString(R.string.valid_title_orderenddatetimeregulations)
                validMessage = getString(R.string.valid_message_usagetime)
            }
        }

        if (!isAccessable) {
            // プログレス
            Utils.dismissProgress()
            Utils.showErrorDialog(this, validTitle, validMessage, getString(R.string.btn_close))
        }
        return isAccessable
    }

    /**
     * 日時が入力されたら選択を有効にする。
     */
    private fun startAcceptButtonEnabled() {
        LogUtils().d()
        val acceptButton = findViewById<TextView>(R.id.acceptButton)
        // Enabled only when both start and end are non-blank.
        if (!args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank() &&
            !args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            acceptButton.isEnabled = true
        } else {
            acceptButton.isEnabled = false
        }
        // Colors the button by hire type. Other type names keep the layout's background.
        when (args.typeName) {
            "SightseeingHire" ->  acceptButton.setBackgroundResource(R.drawable.lg_r_red_btn)
            "OtherHire" -> acceptButton.setBackgroundResource(R.drawable.lg_r_blue_btn)
            "GolfPack" -> acceptButton.setBackgroundResource(R.drawable.lg_r_green_btn)
        }
    }

    /**
     * 再確認の必要あり？
     */
    private fun checkIfReconfirmationIsNecessary() {
        LogUtils().d()
        // 再確認必要なら true
        var reconfirm = false
        // 予約
        if ((args.initialData.checkHireOrderAvailable.reserveDatetime.compareTo(
                args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            )) > 0) {
            reconfirm = true
        }
        // End moved later than the snapshot triggers a check. A shorter end stays within the
        // checked window.
        if ((args.initialData.checkHireOrderAvailable.endDatetime.compareTo(
                args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime
            )) < 0) {
            reconfirm = true
        }
        // 車種
        if (args.initialData.checkHireOrderAvailable.carTypeId !=
            args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId) {
            reconfirm = true
        }
        // 配車希望台数
        if ((args.initialData.checkHireOrderAvailable.numberCar !=
            args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars) || reconfirm) {
            checkHireOrderAvailable()
        } else {
            Utils.dismissProgress()
            nextActivity()
        }
    }

    /**
     * API呼び出し
     */
    private fun checkHireOrderAvailable() {
        LogUtils().d()
        // インスタンス
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // APIリクエストデータ
        val checkHireOrderAvailableRequest = CheckHireOrderAvailableRequest()
        // The request is built from the edited values, not from initialData, so the server checks
        // the new window.
        checkHireOrderAvailableRequest.checkHireOrderAvailable.appCompanyCode =
            args.hireOrderDispatchRequest!!.hireOrderDispatch.appCompanyCode
        checkHireOrderAvailableRequest.checkHireOrderAvailable.appKey =
            Utils.getAppKey(sharedPreferences)
        checkHireOrderAvailableRequest.checkHireOrderAvailable.taxiCompanyCode =
            args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        checkHireOrderAvailableRequest.checkHireOrderAvailable.orderType =
            args.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        checkHireOrderAvailableRequest.checkHireOrderAvailable.reserveDatetime =
            args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        checkHireOrderAvailableRequest.checkHireOrderAvailable.endDatetime =
            args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime
        checkHireOrderAvailableRequest.checkHireOrderAvailable.carTypeId =
            args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId
        checkHireOrderAvailableRequest.checkHireOrderAvailable.numberCar =
            args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars
        // マネージャーのインスタンス
        CheckHireOrderAvailableManager(this, sharedPreferences, checkHireOrderAvailableRequest, ::checkHireOrderAvailableCallback)
            .startProcess(Constans.PROCESS_NAME.CHECK_HIRE_ORDER_AVAILABLE, Constans.PROCESS_NAME.CHECK_HIRE_ORDER_AVAILABLE)
    }

    /**
     * API結果
     * @param result Result<CheckHireOrderAvailableResult>
     */
    private fun checkHireOrderAvailableCallback(result: ConnectionHelper.Companion.Result<CheckHireOrderAvailableResult>) {
        LogUtils().d(result.status.toString())
        val taxiCompanyCode = args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // Falls back to OTHER_ERROR when no body arrived, so the error lookups below always get a
        // code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // Dialogs and navigation touch views and the activity, so they run on the UI thread.
        runOnUiThread {
            // 確認ダイアログを出すときtrue
            var isSuccess = false
            var validTitle = ""
            var validMessage = ""
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    val data = result.data
                    if (data != null && data.success) {
                        // API処理
                        LogUtils().d("API処理成功:")
                        // 配車予約可能しかチェックする情報がない
                        if (data.response != null) {
                            // Only an explicit false blocks. A null flag or a missing response
                            // lets the flow proceed.
                            if (data.response!!.isPosibleCarType == false || data.response!!.isPosibleDriver == false) {
                                // アラート 手配不可能です。別の日時を選択してください。
                                isSuccess = true
                                validTitle = ""
                                validMessage = getString(
                                    R.string.common_dialog_message_orderdatetime_hireorderavailable_possibleerror)
                            }
                        }
                    } else {
                        LogUtils().d("API処理失敗: errorCode = " + data?.errorCode)
                        // mapのタイトル、テキスト
                        validTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        validMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // HTTPエラー
                    LogUtils().d("HTTPエラー401以外: ${ConnectionHelper.responseCode}")
                    // mapのタイトル、テキスト
                    validTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    validMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    // タイムアウト
                    LogUtils().d("タイムアウト:")
                    validTitle = getString(R.string.common_dialog_title_connecterror)
                    validMessage = getString(R.string.common_dialog_message_timeout)
                }
                else -> {}
            }
            // プログレス
            Utils.dismissProgress()
            // 判定
            if (validMessage == "") {
                // おｋ
                nextActivity()
            } else if (isSuccess) {
                // message
                Utils.showDialog(this, getString(R.string.common_dialog_title_confirm),
                    validMessage, getString(R.string.btn_close))
            } else {
                Utils.showErrorDialog(this, validTitle, validMessage, getString(R.string.btn_close))
            }
        }
    }

    /**
     * 一時保存
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        // super is called first, then the args are added under BackUpData.KEY for
        // restoreInstanceState to find.
        super.onSaveInstanceState(outState)
        val saveData = BackUpData()
        saveData.args = args
        // saveData.args is the same object as args, so this also sets the live args.firstFlag to
        // true.
        saveData.args!!.firstFlag = true
        outState.putSerializable(BackUpData.KEY, saveData)
    }

    /**
     * 次へ進む
     */
    private fun nextActivity() {
        LogUtils().d()
        if (args.backFlag) {
            // The edit flow returns the request to the caller. The new-order flow opens car type
            // selection.
            nextActivityBack()
        } else {
            nextActivityNext()
        }
    }

    /**
     * 次へ進む　結果を一気に返す
     */
    private fun nextActivityBack() {
        LogUtils().d()
        val result = Result()
        result.hireOrderDispatchRequest = args.hireOrderDispatchRequest
        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        // RESULT_OK with only hireOrderDispatchRequest filled. orderId stays empty.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * 次へ進む　車種選択へ遷移
     */
    private fun nextActivityNext() {
        LogUtils().d()
        // 次画面用引数生成
        val nextArgs = InputHireCarTypeActivity.Args(0)
        // Passes the request, course, type and header on, so the next screen has the same context.
        nextArgs.firstFlag = true
        nextArgs.hireOrderDispatchRequest = args.hireOrderDispatchRequest
        nextArgs.modelCourse = args.modelCourse
        // Other type names leave the next screen's explanation at its default.
        when (args.typeName) {
            "SightseeingHire" ->  nextArgs.explanation = getString(R.string.sightseeinghire_inputhirecartype_label_explain)
            "OtherHire" -> nextArgs.explanation = getString(R.string.otherhire_inputhirecartype_label_explain)
            "GolfPack" -> nextArgs.explanation = getString(R.string.golfpack_inputhirecartype_label_explain)
        }
        nextArgs.typeName = args.typeName
        nextArgs.headerType = args.headerType

        val intent = Intent(this, InputHireCarTypeActivity::class.java)
        intent.putExtra("InputHireCarTypeActivity.SendData", nextArgs)
        // The outcome returns through launcher, which may forward it with backActivityNext.
        launcher.launch(intent)
    }

    /**
     * 次画面からの結果を直接返す
     */
    private fun backActivityNext(result: InputHireCarTypeActivity.Result) {
        LogUtils().d("orderId: ${result.orderId}")
        val resultNext = Result()
        resultNext.orderId = result.orderId
        val intent = Intent()
        intent.putExtra(Result.KEY, resultNext)
        // Passes the order id from car type selection up to this screen's caller and closes.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * 戻るで移動
     */
    private fun backActivity() {
        LogUtils().d()
        val result = Result()
        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        // Cancel carries an empty Result, with a blank orderId and a null request.
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * 戻る
     */
    override fun onBackPressed() {
        LogUtils().d()
        // Every back action, including the header back button, returns RESULT_CANCELED without
        // saving the edits.
        backActivity()
    }

    /**
     * The launchers are registered as property initializers, which run during construction, before
     * the activity starts, as registerForActivityResult requires.
     */
    private val orderTimeRowLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if(it.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            it.data?.let { data ->
                (data.getSerializableExtra("SelectHireReserveDatetimeActivity.SendData") as SelectHireReserveDatetimeActivity.Args?)?.let { result ->
                    val usagetime = GetUsagetime()
                    args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime = Utils.orderTimeToIso(result.selectedTime!!)
                    // 終了日時があれば利用時間を保ったまま終了日時を更新する
                    if (!args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
                        // Keeps the duration when the start moves. For example, start 10:00 to
                        // 11:00 with 210 minutes gives an end of 14:30.
                        args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime =
                            GetEndDatetime(
                                args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime,
                                usagetime
                            )
                    }
                    displayOrderTime()
                    startAcceptButtonEnabled()
                }
            }
        }
    }
    private val orderEndTimeRowLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if(it.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            it.data?.let { data ->
                (data.getSerializableExtra("SelectHireReserveDatetimeActivity.SendData") as SelectHireReserveDatetimeActivity.Args?)?.let { result ->
                    if (args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
                        args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime = Utils.orderTimeToIso(result.selectedTime!!)
                    } else {
                        // The picked time is read as a length. For example, 2:30 gives 150 minutes
                        // added to the start.
                        val minutes = result.selectedTime!!.hour * 60 + result.selectedTime!!.minutes
                        args.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime = GetEndDatetime(
                            args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime, minutes)
                    }
                    displayOrderEndTime()
                    startAcceptButtonEnabled()
                }
            }
        }
    }
    /**
     * Only RESULT_OK is forwarded. Any other result leaves this screen open for further edits.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if(it.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            // The result must hold an InputHireCarTypeActivity.Result under this key, because the
            // !! and the cast require it.
            backActivityNext(it.data!!.getSerializableExtra("InputHireCarTypeActivity.Result") as InputHireCarTypeActivity.Result)
        }
    }

}
