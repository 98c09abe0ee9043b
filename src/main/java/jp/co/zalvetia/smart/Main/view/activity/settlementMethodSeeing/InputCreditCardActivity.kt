/*
 * Collects four card fields (card number, expiry, security code and birthday) on one screen, then
 * registers the card in two network steps. Each row opens a separate editor screen through its own
 * result launcher: InputTextActivity for typed fields and SelectNumberRollActivity for the two
 * wheel pickers. Each returned value is written into the shared `args` object, its row is redrawn
 * and the accept button is re-evaluated. On accept, `getTokenMPN` exchanges the raw card data for
 * a token, and only its success callback leads to `addCreditCardByToken`, which posts the token
 * with the last four digits, expiry, birthday and brand type. `args` is the only screen state: it
 * comes from the intent on first launch or from the saved bundle after recreation, and it must be
 * set before any display or listener code runs.
 */
package jp.co.zalvetia.smart.Main.view.activity.settlementMethodSeeing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView

import java.io.Serializable
import java.util.Calendar
import java.util.Locale

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.AddCreditCardByTokenManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetTokenMPNManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardByTokenRequest
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardByTokenResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.model.mpn.GetTokenMPNRequest
import jp.co.zalvetia.smart.Main.model.mpn.GetTokenMPNResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNumberRollActivity

/**
 * カード情報入力画面
 */
class InputCreditCardActivity : BaseActivity() {

    /**
     * Empty marker object that both `nextActivity` and `backActivity` put under `KEY`; it carries
     * no data, so the caller can tell the two exits apart only by the result code.
     */
    class Result : Serializable {
        companion object {
            const val KEY = "InputCreditCardActivity.Result"
        }
    }

    /**
     * InputCreditCardActivityに渡す引数構造
     */
    class Args(override var activityID: Int) : CommonArgs.BaseArgs(activityID) {
        /**
         * `KEY` is the intent extra name that `restoreInstanceState` reads `Args` from on first
         * launch.
         */
        companion object {
            const val KEY = "InputCreditCardActivity.SendData"
        }

        var explanation: String? = null // 説明文
        /**
         * Set to false at the end of `onCreate`. `onSaveInstanceState` sets it back to true before
         * saving, and because the backup holds the same object, the live `args` changes too.
         */
        var firstFlag: Boolean = true
        /**
         * Holds whatever text InputTextActivity returns. It is sent unchanged in the token
         * request, and its last four characters go into the registration request.
         */
        var creditCardNumber: String = ""       // カード番号
        /**
         * Four characters in MMYY order, built as "%02d%02d" of month then year; for example,
         * month 3 and year 27 give "0327". The display code and both request builders slice it at
         * positions 0–2 and 2–4.
         */
        var creditCardExpiry: String = ""       // カード有効期限
        /**
         * Never shown in plain text on this screen; its row shows one asterisk per character.
         */
        var creditCardSecurity: String = ""     // セキュリティコード
        /**
         * Four characters in MMDD order, built the same way as the expiry; for example, month 11
         * and day 5 give "1105".
         */
        var creditCardBirthday: String = ""     // 誕生日
        /**
         * Passed to `setTabHeader` in `onCreate` to choose the header style.
         */
        var headerType = Constans.HEADER_TYPE.NOTHING_COLOR
    }

    /**
     * onSaveInstanceState時にバックアップするデータ構造
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "InputCreditCardActivity.BackUp"
        }
        /**
         * Holds a reference to the activity's own `args`, not a separate copy, so anything set on
         * it during saving also changes the live screen state.
         */
        var args: Args? = null
    }


    /**
     * Null only until `restoreInstanceState` runs. Every later method dereferences it with `!!`,
     * so any code moved ahead of that call would throw.
     */
    private var args: Args? = null                                 // 引数

    /**
     * onCreate()
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (if (savedInstanceState == null) "first" else "restore").also { LogUtils().d(it) }
        super.onCreate(savedInstanceState)

        // Must run before `setContentView` and the display helpers below, because they all read
        // `args`. After recreation this brings back values the user already entered, so the rows
        // and button state match the earlier screen.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.input_credit_card_layout)
        // ヘッダー設定
        setTabHeader(getString(R.string.settlement_method_addition), args!!.headerType)
        // メニューを非表示に
        CommonFunction.menuHide(this)
        // 戻るボタン
        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }

        // 説明文
        val explanationView = findViewById<TextView>(R.id.explanation)
        // The explanation text comes from the caller through `Args` and is shown as given.
        explanationView.setText(args!!.explanation)

        // カード番号行
        val creditCardNumberRow = findViewById<LinearLayout>(R.id.creditCardNumberRow)
        // Each row follows the same pattern: attach a listener that opens the row's editor, then
        // draw the current value. After recreation, the draw step is what makes restored values
        // visible again.
        setCreditCardNumberRowOnClickListener(creditCardNumberRow)
        // カード番号行表示
        displayCreditCardNumber()

        // カード有効期限行
        val creditCardExpiryRow = findViewById<LinearLayout>(R.id.creditCardExpiryRow)
        setCreditCardExpiryRowOnClickListener(creditCardExpiryRow)
        // カード有効期限行表示
        displayCreditCardExpiry()

        // セキュリティコード行
        val creditCardSecurityRow = findViewById<LinearLayout>(R.id.creditCardSecurityRow)
        setCreditCardSecurityRowOnClickListener(creditCardSecurityRow)
        // セキュリティコード行表示
        displayCreditCardSecurity()

        // 誕生日行
        val creditCardBirthdayRow = findViewById<LinearLayout>(R.id.creditCardBirthdayRow)
        setCreditCardBirthdayRowOnClickListener(creditCardBirthdayRow)
        // 誕生日行表示
        displayCreditCardBirthday()

        // 同意ボタン
        val acceptButton = findViewById<TextView>(R.id.acceptButton)
        // Only the click listener is attached here. Whether the button can be pressed is decided
        // by `startAcceptButtonEnabled`, which runs right after this and again after every editor
        // result.
        setAcceptButtonOnClickListener(acceptButton)

        // 同意ボタン有効/無効化
        startAcceptButtonEnabled()

        // 初回フラグをOFFする
        args!!.firstFlag = false
    }

    /**
     * 入力デバッグ
     */
    private fun setDebugData() {
        // Overwrites all four fields with fixed values, then redraws every row and re-evaluates
        // the button, the same order the editor result callbacks follow.
        LogUtils().d()

        // [デバッグ]カード番号
        args!!.creditCardNumber = "4111111111111111"
        // [デバッグ]カード有効期限
        args!!.creditCardExpiry = "0524"
        // [デバッグ]セキュリティコード
        args!!.creditCardSecurity = "123"
        // [デバッグ]誕生日
        args!!.creditCardBirthday = "0201"

        // カード番号行表示
        displayCreditCardNumber()

        // カード有効期限行表示
        displayCreditCardExpiry()

        // セキュリティコード行表示
        displayCreditCardSecurity()

        // 誕生日行表示
        displayCreditCardBirthday()

        // 同意ボタン有効/無効化
        startAcceptButtonEnabled()
    }

    /**
     * HireSettingsマスタの検索
     */
    private fun findHireSettingsMaster(taxiCompanyCode: String, apiItemId: Int) : GetAppMasterResult.HireSettings {
        // Looks up the hire settings for one company code and order type in the master data held
        // by `ActivityList`.
        LogUtils().d()

        // Receives the first `hireSettings` entry whose `orderType` equals `apiItemId`, inside the
        // first company whose `companyCode` matches.
        var result : GetAppMasterResult.HireSettings

        // マスタ読み込み
        val master = ActivityList.getMaster(this)
        val appMasterResult = master.response?.hireCompanies

        if (appMasterResult != null) {
            for (master in appMasterResult) {
                if (master.companyCode == taxiCompanyCode) {
                    // 配車会社がヒット
                    if (master.hireSettings != null) {
                        val hireSettings = master.hireSettings
                        for (setting in hireSettings!!) {
                            if (setting.orderType == apiItemId) {
                                // 予約順がヒットした場合に終了
                                result = setting
                                return result
                            }
                        }
                    }
                    // Stops at the first company whose code matches, even if none of its settings
                    // matched, so later entries with the same code are never searched.
                    break
                }
            }
        }
        // レアケースでエラーにならないように、初期化だけ行う
        result = GetAppMasterResult.HireSettings()
        // A missing master response, no matching company or no matching order type all end here
        // with a default-constructed `HireSettings`, so the caller never receives null.
        return result
    }

    /**
     * 復帰項目をInstanceStateから取り出す
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // A saved bundle containing the backup key takes priority over the intent. The intent
        // extra is read only when there is no backup, and it must be present for the cast to
        // `Args` to succeed.
        LogUtils().d()

        // バックアップデータがある場合は復帰する
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            // 復帰設定
            val backUpData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            // 表示項目設定
            args = backUpData.args
            // Returning here skips `resetInputData`, so restored input is not overwritten after
            // recreation.
            return
        }
        // 初回起動時のみ実行される処理を記述
        args = intent.getSerializableExtra(Args.KEY) as Args
        // 初期入力データを設定する
        resetInputData()
    }

    /**
     * 入力データをリセットする
     */
    private fun resetInputData() {
        LogUtils().d()
    }


    /**
     * カード番号行にリスナーを設定
     */
    private fun setCreditCardNumberRowOnClickListener(view: LinearLayout) {
        LogUtils().d()

        // Clicking the row opens the card-number editor through `creditCardNumberRowLauncher`, so
        // the result comes back to the callback below.
        view.setOnSingleClickListener {
            // カード番号入力画面の表示
            startCreditCardNumberRowActivity()
        }
    }

    /**
     * All four launchers are registered as property initializers, so registration happens while
     * the activity is being constructed; the Activity Result API requires registration before the
     * activity is started.
     */
    private val creditCardNumberRowLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val intent = result.data
            // Reads back the same extra key that `startCreditCardNumberRowActivity` sent.
            // InputTextActivity returns its `Args`, with the edited text in `initialText`. A
            // cancelled result or a missing extra leaves the stored number unchanged.
            val inputArgs = intent?.getSerializableExtra("InputTextActivity.SendData")
            inputArgs?.apply {
                args!!.creditCardNumber = (inputArgs as InputTextActivity.Args).initialText
                // カード番号行表示
                displayCreditCardNumber()

                // 同意ボタン有効/無効化
                startAcceptButtonEnabled()
            }
        }
    }

    /**
     * カード番号行を表示する
     */
    private fun startCreditCardNumberRowActivity() {
        // The current number is passed as the initial text, so reopening the editor continues from
        // the last value.
        val inputArgs = InputTextActivity.Args(0)
        inputArgs.firstFlag = true
        inputArgs.initialText = args!!.creditCardNumber
        // Passes 16 as the input length and the bounds 14 and 16 as the check range, all taken
        // from the companion constants.
        inputArgs.inputLength = InputCreditCardActivity.CREDIT_CARD_NUMBER_MAX
        inputArgs.checkLengthMin = InputCreditCardActivity.CREDIT_CARD_NUMBER_MIN
        inputArgs.checkLengthMax = InputCreditCardActivity.CREDIT_CARD_NUMBER_MAX
        inputArgs.textHint = getString(R.string.credit_card_number_label_example)
        inputArgs.explanation = getString(R.string.credit_card_number_label_explain)
        // Requests the numeric input type from InputTextActivity.
        inputArgs.settingNumber = Constans.INPUT_TEXT_TYPE.NUMBER
        inputArgs.headerTitle = getString(R.string.lbl_credit_card_number)

        val intent =  Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", inputArgs)
        // Launched through the number launcher, so only the number field is updated when the
        // editor returns.
        creditCardNumberRowLauncher.launch(intent)
    }

    /**
     * カード番号行表示
     */
    private fun displayCreditCardNumber() {
        LogUtils().d()

        val creditCardNumberView = findViewById<AppCompatTextView>(R.id.creditCardNumber)
        // Shows the stored number as it is, with no masking or grouping.
        creditCardNumberView.text = args!!.creditCardNumber
    }

    /**
     * カード有効期限行にリスナーを設定
     */
    private fun setCreditCardExpiryRowOnClickListener(view: LinearLayout) {
        LogUtils().d()

        view.setOnSingleClickListener {
            // カード有効期限行を表示
            startCreditCardExpiryRowActivity()
        }
    }

    private val creditCardExpiryRowLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val intent = result.data
            // The month and year come back in the `Args` sent to SelectNumberRollActivity: the
            // left wheel is the month and the right wheel is the year.
            val inputArgs = intent?.getSerializableExtra("SelectNumberRollActivity.SendData")
            inputArgs?.apply {
                val leftNumber = (inputArgs as SelectNumberRollActivity.Args).leftNumber
                val rightNumber = inputArgs.rightNumber
                // Zero-padding keeps single-digit values at two characters; for example, month 3
                // and year 27 give "0327". `displayCreditCardExpiry` and both request builders
                // rely on this fixed four-character MMYY form.
                val creditCardExpiry = "%02d%02d".format(leftNumber, rightNumber)
                // カード有効期限を更新
                args!!.creditCardExpiry = creditCardExpiry

                // カード有効期限行表示
                displayCreditCardExpiry()

                // 同意ボタン有効/無効化
                startAcceptButtonEnabled()
            }
        }
    }

    /**
     * カード有効期限行を表示する
     */
    private fun startCreditCardExpiryRowActivity() {
        // 日付情報の作成
        val calendar = Calendar.getInstance(Locale.JAPAN)
        // Takes the year from `Utils.getJapanNow()`, set on a calendar created with the Japanese
        // locale.
        calendar.setTime(Utils.getJapanNow())
        // 年
        val currentYear = calendar.get(Calendar.YEAR) % 100
        // SelectNumberRollActivityの引数構造設定
        val selectNumberRollArgs = SelectNumberRollActivity.Args(0)
        // 左ホイール設定
        selectNumberRollArgs.leftNumber = if (args!!.creditCardExpiry.length == 4) args!!.creditCardExpiry.substring(0, 2).toInt() else 1
        // Month wheel from 1 to 12. It starts at the stored month when a four-character expiry
        // exists, and at 1 otherwise.
        selectNumberRollArgs.leftSetting.min = 1
        selectNumberRollArgs.leftSetting.max = 12
        selectNumberRollArgs.leftSetting.label = getString(R.string.lbl_credit_card_month)
        // 右ホイール設定
        selectNumberRollArgs.rightNumber = if (args!!.creditCardExpiry.length == 4) args!!.creditCardExpiry.substring(2, 4).toInt() else currentYear
        // Year wheel in two-digit form. It spans from the current year modulo 100 to
        // `CREDIT_CARD_EXPIRY_LENGTH` years later; for example, a current year ending in 25 gives
        // the range 25 to 45. With no stored expiry, it starts at the current year.
        selectNumberRollArgs.rightSetting.min = currentYear
        selectNumberRollArgs.rightSetting.max = currentYear + CREDIT_CARD_EXPIRY_LENGTH
        // 末尾を使用させない設定
        selectNumberRollArgs.rightSetting.wrapSelectorWheel = false
        // Wheel wrapping is turned off just above, so scrolling past 45 does not jump back to 25.
        selectNumberRollArgs.rightSetting.label = getString(R.string.lbl_credit_card_year)
        selectNumberRollArgs.explanation = getString(R.string.credit_card_expiry_label_explain)
        selectNumberRollArgs.headerTitle = getString(R.string.lbl_credit_card_expiry)

        // カード有効期限行を表示
        val intent =  Intent(this, SelectNumberRollActivity::class.java)
        intent.putExtra("SelectNumberRollActivity.SendData", selectNumberRollArgs)
        // Launched through the expiry launcher, whose callback rebuilds the MMYY string from the
        // wheel values.
        creditCardExpiryRowLauncher.launch(intent)

    }

    /**
     * カード有効期限行表示
     */
    private fun displayCreditCardExpiry() {
        LogUtils().d()

        // A four-character value is shown as MM/YY, so "0327" becomes "03/27". Any other length,
        // including the empty value on first launch, is shown as it is.
        if (args!!.creditCardExpiry.length == 4) {
            val creditCardExpiryView = findViewById<AppCompatTextView>(R.id.creditCardExpiry)
            val month = args!!.creditCardExpiry.substring(0, 2)
            val year = args!!.creditCardExpiry.substring(2, 4)
            val displayText = month + "/" + year
            creditCardExpiryView.text = displayText
        }
        else {
            val creditCardExpiryView = findViewById<AppCompatTextView>(R.id.creditCardExpiry)
            creditCardExpiryView.text = args!!.creditCardExpiry
        }
    }

    /**
     * セキュリティコード行にリスナーを設定
     */
    private fun setCreditCardSecurityRowOnClickListener(view: LinearLayout) {
        LogUtils().d()

        // Clicking the row opens the security-code editor, and its result arrives at
        // `creditCardSecurityRowLauncher`.
        view.setOnSingleClickListener {
            // セキュリティコード行を表示
            startCreditCardSecurityRowActivity()
        }

    }

    private val creditCardSecurityRowLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val intent = result.data
            val inputArgs = intent?.getSerializableExtra("InputTextActivity.SendData")
            inputArgs?.apply {
                // Uses the same InputTextActivity extra key as the number launcher. The two
                // results never mix because each launcher gets only the result of its own launch.
                args!!.creditCardSecurity = (inputArgs as InputTextActivity.Args).initialText
                // セキュリティコード行表示
                displayCreditCardSecurity()

                // 同意ボタン有効/無効化
                startAcceptButtonEnabled()
            }
        }
    }

    /**
     * セキュリティコード行を表示する
     */
    private fun startCreditCardSecurityRowActivity() {
        val inputArgs = InputTextActivity.Args(0)
        inputArgs.firstFlag = true
        inputArgs.initialText = args!!.creditCardSecurity
        // Passes 4 as the input length and the bounds 3 and 4 as the check range.
        inputArgs.inputLength = InputCreditCardActivity.CREDIT_CARD_SECURITYCORD_MAX
        inputArgs.checkLengthMin = InputCreditCardActivity.CREDIT_CARD_SECURITYCORD_MIN
        inputArgs.checkLengthMax = InputCreditCardActivity.CREDIT_CARD_SECURITYCORD_MAX
        inputArgs.textHint = getString(R.string.credit_card_securitycord_label_example)
        inputArgs.explanation = getString(R.string.credit_card_securitycord_label_explain)
        // Requests the numeric password input type, so the editor can hide the digits as they are
        // typed.
        inputArgs.settingNumber = Constans.INPUT_TEXT_TYPE.NUMBER_PASSWORD
        inputArgs.headerTitle = getString(R.string.lbl_credit_card_securitycord)

        val intent =  Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", inputArgs)
        creditCardSecurityRowLauncher.launch(intent)
    }

    /**
     * セキュリティコード行表示
     */
    private fun displayCreditCardSecurity() {
        LogUtils().d()

        val creditCardSecurityView = findViewById<AppCompatTextView>(R.id.creditCardSecurity)
        // Shows one asterisk per stored character, so "123" is shown as "***" and an empty code as
        // an empty row.
        creditCardSecurityView.text = "*".repeat(args!!.creditCardSecurity.length)
    }

    /**
     * 誕生日行にリスナーを設定
     */
    private fun setCreditCardBirthdayRowOnClickListener(view: LinearLayout) {
        LogUtils().d()

        view.setOnSingleClickListener {
            // 誕生日行を表示
            startCreditCardBirthdayRowActivity()
        }
    }

    private val creditCardBirthdayRowLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val intent = result.data
            val inputArgs = intent?.getSerializableExtra("SelectNumberRollActivity.SendData")
            inputArgs?.apply {
                val leftNumber = (inputArgs as SelectNumberRollActivity.Args).leftNumber
                val rightNumber = inputArgs.rightNumber
                // Builds MMDD from the month wheel and the day wheel; for example, month 11 and
                // day 5 give "1105".
                val creditCardBirthDay = "%02d%02d".format(leftNumber, rightNumber)
                // 誕生日を更新
                args!!.creditCardBirthday = creditCardBirthDay

                // 誕生日行表示
                displayCreditCardBirthday()

                // 同意ボタン有効/無効化
                startAcceptButtonEnabled()
            }
        }
    }

    /**
     * 誕生日行を表示する
     */
    private fun startCreditCardBirthdayRowActivity() {
        // SelectNumberRollActivityの引数構造設定
        val selectNumberRollArgs = SelectNumberRollActivity.Args(0)
        // 左ホイール設定
        selectNumberRollArgs.leftNumber =
            if (args!!.creditCardBirthday.length == 4)
                // The month comes from the first two characters of a stored four-character
                // birthday, and defaults to 1 otherwise.
                args!!.creditCardBirthday.substring(0, 2).toInt()
            else
                1
        // Month wheel from 1 to 12.
        selectNumberRollArgs.leftSetting.min = 1
        selectNumberRollArgs.leftSetting.max = 12
        selectNumberRollArgs.leftSetting.label = getString(R.string.lbl_credit_card_month)
        // 右ホイール設定
        selectNumberRollArgs.rightNumber =
            if (args!!.creditCardBirthday.length == 4)
                // The day comes from the last two characters of a stored four-character birthday,
                // and defaults to 1 otherwise.
                args!!.creditCardBirthday.substring(2, 4).toInt()
            else
                1
        // Day wheel from 1 to 31, whatever month is selected.
        selectNumberRollArgs.rightSetting.min = 1
        selectNumberRollArgs.rightSetting.max = 31
        selectNumberRollArgs.rightSetting.label = getString(R.string.lbl_credit_card_day)
        selectNumberRollArgs.explanation = getString(R.string.credit_card_birthday_label_explain)
        // Of the two wheel pickers, only the birthday picker passes a background drawable.
        selectNumberRollArgs.backgroundResource = R.drawable.md_r_orange_btn
        selectNumberRollArgs.headerTitle = getString(R.string.lbl_credit_card_birthday)

        // 誕生日行を表示
        val intent =  Intent(this, SelectNumberRollActivity::class.java)
        intent.putExtra("SelectNumberRollActivity.SendData", selectNumberRollArgs)
        creditCardBirthdayRowLauncher.launch(intent)
    }

    /**
     * 誕生日行表示
     */
    private fun displayCreditCardBirthday() {
        LogUtils().d()

        // Splits the first four characters into two pairs joined by a slash, so "1105" becomes
        // "11/05". Shorter values are shown as they are.
        if (args!!.creditCardBirthday.length >= 4) {
            val creditCardBirthdayView = findViewById<AppCompatTextView>(R.id.creditCardBirthday)
            val month = args!!.creditCardBirthday.substring(0, 2)
            val year = args!!.creditCardBirthday.substring(2, 4)
            val displayText = month + "/" + year
            creditCardBirthdayView.text = displayText
        }
        else {
            val creditCardBirthdayView = findViewById<AppCompatTextView>(R.id.creditCardBirthday)
            creditCardBirthdayView.text = args!!.creditCardBirthday
        }
    }

    /**
     * 同意ボタンにリスナーをセット
     */
    private fun setAcceptButtonOnClickListener(view: TextView) {
        LogUtils().d()

        // Clicking the button starts the full two-step registration through
        // `startAcceptButtonActivity`.
        view.setOnSingleClickListener {
            // 同意処理を開始
            startAcceptButtonActivity()
        }
    }

    /**
     * 同意ボタン同意
     */
    private fun startAcceptButtonActivity() {
        // Shows the connecting dialog first. Each later failure path dismisses it, but on success
        // it stays up across both requests and is dismissed only when the success dialog is built.
        LogUtils().d()

        // プログレス表示
        Utils.showProgress(this, this.layoutInflater, getString(R.string.dialog_title_connecting))

        // 入力チェック
        if (!isCheckInputData()) {
            return
        }

        // Nested callbacks chain the two requests. The outer one runs only when a token was
        // obtained, and the inner one only when registration returned a response. The `!!` on
        // `token` needs the token API to supply a non-null token on success.
        getTokenMPN(fun(getTokenMPNResult: GetTokenMPNResult) {
            // 正常動作時の処理
            addCreditCardByToken(getTokenMPNResult.token!!, fun(addCreditCardByTokenResult: AddCreditCardByTokenResult) {
                // 正常動作時の処理
                runOnUiThread {
                    // インジケータタイマー解除
                    Utils.dismissProgress()

                    // 決済方法追加の完了メッセージ
                    val title = getString(R.string.dialog_title_credit_card_register_ok)
                    // The success dialog passes an empty message, so only the title carries the
                    // outcome.
                    val message = ""
                    // Closing this dialog calls `backActivity`, so even a successful registration
                    // finishes the screen with RESULT_CANCELED.
                    Utils.showDialog(
                        this, message, title,
                        getString(R.string.btn_close), { _, _ -> backActivity() }
                    )
                }
            })
        })
    }

    /**
     * 入力データをチェック
     * @return TRUE=入力OK/FALSE=入力NG
     */
    private fun isCheckInputData() : Boolean {
        LogUtils().d()

        return true
    }

    /**
     * 同意ボタン有効/無効化
     */
    private fun startAcceptButtonEnabled() {
        // Enables the button only when all four fields are non-blank. Lengths and formats are not
        // checked here, so any non-blank value from an editor counts as present. It is called once
        // in `onCreate` and after every editor result.
        LogUtils().d()

        // 存在チェック
        var creditCardNumberExist = false
        var creditCardExpiryExist = false
        var creditCardSecurityExist = false
        var creditCardBirthdayExist = false

        // カード番号
        if (args!!.creditCardNumber.isNotBlank()) {
            creditCardNumberExist = true
        }
        // カード有効期限
        if (args!!.creditCardExpiry.isNotBlank()) {
            creditCardExpiryExist = true
        }
        // セキュリティコード
        if (args!!.creditCardSecurity.isNotBlank()) {
            creditCardSecurityExist = true
        }
        // 誕生日
        if (args!!.creditCardBirthday.isNotBlank()) {
            creditCardBirthdayExist = true
        }

        //■同意ボタン
        val acceptButton = findViewById<TextView>(R.id.acceptButton)
        // 完了
        if (creditCardNumberExist && creditCardExpiryExist && creditCardSecurityExist && creditCardBirthdayExist) {
            // All four fields were found non-blank, so the button can be pressed.
            acceptButton.isEnabled = true
        }
        // 未完了
        else {
            // At least one field is blank, for example on first launch when all four are empty.
            acceptButton.isEnabled = false
        }
    }

    /**
     * トークン情報取得MPN
     */
    private fun getTokenMPN(onSuccessCallback: (GetTokenMPNResult) -> (Unit)) {
        LogUtils().d()

        // These private preferences are passed to the manager; `addCreditCardByToken` opens the
        // same file to read the app key.
        val sharedPreferences =
            getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // リクエスト引数設定
        val getTokenMPNRequest = GetTokenMPNRequest()
        // カード番号:ハイフン無しで設定
        getTokenMPNRequest.creditCardNumber = args!!.creditCardNumber
        // 有効期限:yymmの順に
        getTokenMPNRequest.creditCardExpiry = args!!.creditCardExpiry.substring(2, 4) + args!!.creditCardExpiry.substring(0, 2)
        // セキュリティコード
        getTokenMPNRequest.creditCardSecurity = args!!.creditCardSecurity

        // Before this call, the expiry is reordered from MMYY to YYMM for the token request, so
        // "0327" becomes "2703"; the substring calls need the four-character form built by the
        // expiry launcher. The manager's result goes to `getTokenMPNCallback`, which switches to
        // the UI thread before touching any views.
        GetTokenMPNManager(this, sharedPreferences, getTokenMPNRequest,
            // 正常動作時の処理
            fun(result: ConnectionHelper.Companion.Result<GetTokenMPNResult>) {
                getTokenMPNCallback(result, onSuccessCallback)
            }
        ).startProcess(Constans.PROCESS_NAME.GET_TOKEN_MPN, Constans.PROCESS_NAME.GET_TOKEN_MPN)
    }

    /**
     * トークン情報取得MPNコールバック
     */
    private fun getTokenMPNCallback(result: ConnectionHelper.Companion.Result<GetTokenMPNResult>, onSuccessCallback: (GetTokenMPNResult) -> (Unit)) {
        // Stays empty unless the status is FAILED or TIMEOUT, so any other status, or SUCCESS
        // without data, shows the error dialog with no message.
        var dialogMessage: String = ""
        var getTokenMPNResult: GetTokenMPNResult? = null
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("トークン取得成功")
                // `result.data` can still be null here. In that case the error branch below runs,
                // even though the status was SUCCESS.
                getTokenMPNResult = result.data
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("トークン取得失敗")
                dialogMessage = getString(R.string.dialog_message_credit_card_tokenerror)
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // タイムアウト
                LogUtils().d("タイムアウト:")
                dialogMessage = getString(R.string.common_dialog_message_timeout)
            }
            else -> {

            }
        }

        // インジケータタイマー解除
        runOnUiThread {
            // On success, the progress dialog is left showing because the registration request
            // starts next. Only the failure branch dismisses it.
            if (getTokenMPNResult != null) {
                // GetTokenMPNResultのコールバック実行
                onSuccessCallback(getTokenMPNResult)
            }
            else {
                Utils.dismissProgress()
                Utils.showErrorDialog(
                    this, getString(R.string.common_dialog_title_connecterror), dialogMessage, getString(R.string.btn_close)
                )
            }
        }
    }

    /**
     * カード登録
     */
    private fun addCreditCardByToken(token: String, onSuccessCallback: (AddCreditCardByTokenResult) -> (Unit)) {
        LogUtils().d()

        val sharedPreferences =
            getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // リクエスト引数設定
        val addCreditCardByTokenRequest = AddCreditCardByTokenRequest()
        // The app key is read from the same private preferences passed to the manager.
        addCreditCardByTokenRequest.addCreditCardByToken.appKey = Utils.getAppKey(sharedPreferences)
        addCreditCardByTokenRequest.addCreditCardByToken.cardToken = token
        // `takeLast(4)` keeps the final four characters; a number ending in 1234 sends "1234", and
        // a number shorter than four characters is sent whole.
        addCreditCardByTokenRequest.addCreditCardByToken.cardNoLast4Digits =
            args!!.creditCardNumber.takeLast(4)
        // 有効期限
        addCreditCardByTokenRequest.addCreditCardByToken.cardExp =
            args!!.creditCardExpiry.substring(2, 4) + args!!.creditCardExpiry.substring(0, 2)
        // The birthday is sent in the same MMDD form it is stored in, with no reordering. The
        // expiry just above, like in the token request, is reordered from MMYY to YYMM.
        addCreditCardByTokenRequest.addCreditCardByToken.birthMonthDay =
            args!!.creditCardBirthday

        // The brand type is worked out from the full card number and the master's card system
        // patterns, before the request is sent.
        val brandType = this.getCreditCardBrandType(args!!.creditCardNumber)
        addCreditCardByTokenRequest.addCreditCardByToken.brandType = brandType

        AddCreditCardByTokenManager(this, sharedPreferences, addCreditCardByTokenRequest,
            // 正常動作時の処理
            fun(result: ConnectionHelper2.Companion.Result<AddCreditCardByTokenResult>) {
                addCreditCardByTokenCallback(result, onSuccessCallback)
            }
        ).startProcess(Constans.PROCESS_NAME.ADD_CREDIT_CARD_BY_TOKEN, Constans.PROCESS_NAME.ADD_CREDIT_CARD_BY_TOKEN)
    }

    /**
     * カード番号に一致するカードブランド種別を取得（該当なしは0）
     */
    private fun getCreditCardBrandType(creditCardNumber: String): Int {
        // Stays 0 when the master has no card system settings or when no pattern matches.
        var brandType = 0

        val master = ActivityList.getMaster(this)
        val cardSystemSettings = master.response?.cardSystemSettings
        if (cardSystemSettings == null) {
            return brandType
        }
        for (cardSystemSetting in cardSystemSettings) {
            // Each `cardSystem` string is compiled as a regular expression, and `matches` requires
            // the whole number to fit. A pattern that fails to compile throws here.
            if (Regex(cardSystemSetting.cardSystem).matches(creditCardNumber)) {
                brandType = cardSystemSetting.brandType
                // The first matching entry wins, so the order of the master list decides between
                // overlapping patterns.
                break
            }
        }
        return brandType
    }

    /**
     * カード登録コールバック
     */
    private fun addCreditCardByTokenCallback(result: ConnectionHelper2.Companion.Result<AddCreditCardByTokenResult>, onSuccessCallback: (AddCreditCardByTokenResult) -> (Unit)) {
        // Both dialog strings stay empty for any status not handled below.
        var dialogTitle: String = ""
        var dialogMessage: String = ""
        var addCreditCardByTokenResult: AddCreditCardByTokenResult? = null

        // エラーコード設定
        val errorcode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        // The error code comes from the response, or is `OTHER_ERROR` when there is no data. It is
        // used to look up the error titles and messages in `Utils`.
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("クレジットカード登録成功")
                val data = result.data
                // A transport success counts as registered only if the body reports `success` and
                // carries a `response`. A success flag with no response is treated as a
                // registration failure.
                if (data != null && data.success) {
                    if (data.response != null) {
                        LogUtils().d("API処理成功:")
                        addCreditCardByTokenResult = data
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        dialogTitle = getString(R.string.dialog_title_credit_card_register_ng)
                        dialogMessage = Utils.getErrorMessage(this, "", errorcode)
                    }
                }
                else {
                    LogUtils().d("API処理失敗: errorCode = " + data?.errorCode)
                    dialogTitle = getString(R.string.dialog_title_credit_card_register_ng)
                    // On an API failure with a response body, the server's `mpneErrorMessage` is
                    // shown. If that message is null, the dialog message stays empty.
                    if (data?.response != null) {
                        data.response!!.mpneErrorMessage?.also {
                            dialogMessage = it
                        }
                    }
                    else {
                        dialogMessage = Utils.getErrorMessage(this, "", errorcode)
                    }
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                LogUtils().d("クレジットカード登録失敗")
                // For a failed connection, both the title and the message come from `Utils`,
                // looked up by the error code.
                dialogTitle = Utils.getErrorTitle(this, "", errorcode)
                dialogMessage = Utils.getErrorMessage(this, "", errorcode)
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                // タイムアウト
                LogUtils().d("タイムアウト:")
                // A timeout uses the common connection-error title and timeout message, not a
                // code-based lookup.
                dialogTitle = getString(R.string.common_dialog_title_connecterror)
                dialogMessage = getString(R.string.common_dialog_message_timeout)
            }
            else -> {
            }
        }

        // インジケータタイマー解除
        runOnUiThread {
            // Success passes the full result to the caller's callback, which dismisses the
            // progress dialog itself. Every other outcome dismisses it here before showing the
            // error dialog.
            if (addCreditCardByTokenResult != null) {
                // addCreditCardByTokenResultのコールバック実行
                onSuccessCallback(addCreditCardByTokenResult)
            }
            else {
                Utils.dismissProgress()
                Utils.showErrorDialog(
                    this, dialogTitle, dialogMessage, getString(R.string.btn_close)
                )
            }
        }
    }

    /**
     * onSaveInstanceState()
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        // The superclass saves first, then the backup is added under its own key so
        // `restoreInstanceState` can find it.
        super.onSaveInstanceState(outState)
        // バックアップの保存
        val backUpData = BackUpData()
        // Because this is the live `args` object, the `firstFlag` change on the next line also
        // changes the running screen's state.
        backUpData.args = args
        // 初回フラグをONにする
        backUpData.args!!.firstFlag = true
        outState!!.putSerializable(BackUpData.KEY, backUpData)
    }

    /**
     * 次の画面へ
     */
    private fun nextActivity() {
        // Finishes with RESULT_OK and the same empty `Result` that `backActivity` sends, so the
        // caller tells the two exits apart only by the result code.
        LogUtils().d()
        val result = Result()
        val intent = Intent().apply {
            putExtra(Result.KEY, result)
        }
        // 画面終了
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * 前の画面へ戻る
     */
    fun backActivity() {
        // Used both for the back button and for closing the success dialog. Either way, the screen
        // finishes with RESULT_CANCELED.
        LogUtils().d()
        val result = Result()
        val intent = Intent().apply {
            putExtra(Result.KEY, result)
        }
        // 画面終了
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    /**
     * onBackPressed()
     */
    override fun onBackPressed() {
        // Sends the system back action through `backActivity`, so the result extra is set before
        // the screen finishes.
        LogUtils().d()
        backActivity()
    }

    /**
     * Length bounds passed to the editors and the span of years offered by the expiry picker. The
     * month and day constants below repeat the 1–12 and 1–31 ranges used for the wheels.
     */
    companion object {

        // カード番号 最小桁数
        const val CREDIT_CARD_NUMBER_MIN = 14
        // カード番号 最大桁数
        const val CREDIT_CARD_NUMBER_MAX = 16
        // セキュリティコード 最小桁数
        const val CREDIT_CARD_SECURITYCORD_MIN = 3
        // セキュリティコード 最大桁数
        const val CREDIT_CARD_SECURITYCORD_MAX = 4

        // カード有効期限 選択可能な年数
        const val CREDIT_CARD_EXPIRY_LENGTH = 20

        // 月の開始・終端
        const val MONTH_START = 1
        const val MONTH_END = 12
        // 日付の開始・終端
        const val DAY_START = 1
        const val DAY_END = 31
    }
}
