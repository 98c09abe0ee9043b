/*
 * Screen where the user enters a new phone number, sends it to the server and then hands off to
 * SMS certification, returning the confirmed number to its caller. The working state lives in
 * args, an Args holding the outgoing UpdatePhoneNumberRequest and the starting number; it comes
 * from the saved Bundle or the start Intent, and the text watcher keeps its number in step with
 * the text box. The update button runs validation, a same-number check and an SMS throttle read
 * from the "MKtaxi" preferences before updatePhoneNumber hands the request to
 * UpdatePhoneNumberManager. On success the callback records the number and the SMS timestamp and
 * count, then launches SMSCertificationActivity, whose result either finishes this screen with
 * RESULT_OK or ends the whole app.
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import java.io.Serializable
import java.util.Calendar
import java.util.Locale
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.ERROR_CODE.OTHER_ERROR
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_TYPE
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME.UPDATE_PHONE_NUMBER
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.common.Validations
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.UpdatePhoneNumberManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.common.Utils.Companion.dismissProgress
import jp.co.zalvetia.smart.Main.controller.common.Utils.Companion.showDialog
import jp.co.zalvetia.smart.Main.controller.common.Utils.Companion.showErrorDialog
import jp.co.zalvetia.smart.Main.controller.common.Utils.Companion.showProgress
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleEditorActionListener
import jp.co.zalvetia.smart.Main.model.api.UpdatePhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.UpdatePhoneNumberResult

class UpdatePhoneNumberActivity : BaseActivity() {

    /**
     * Returned to the caller under KEY; validated is set true only on the RESULT_OK path from SMS
     * certification, and phoneNumber is the number that was sent.
     */
    class ActivityResultArgs : Serializable {
        var validated: Boolean = false
        var phoneNumber: String = ""

        companion object {
            const val KEY = "UpdatePhoneNumberActivity.ActivityResultArgs"
        }
    }

    /**
     * Start argument read under KEY; if the extra is present, phoneNumber must be non-null because
     * restoreInstanceState dereferences it with !!.
     */
    class ActivityStartArgs : Serializable {
        var phoneNumber: String? = null
        companion object {
            const val KEY = "UpdatePhoneNumberActivity.ActivityStartArgs"
        }
    }

    /**
     * Wrapper looked up in the saved Bundle under KEY; when found, its args replace building a
     * fresh Args.
     */
    private class BackUpData : Serializable {
        var args: Args? = null
        companion object {
            const val KEY = "UpdatePhoneNumberActivity.BackUp"
        }
    }

    /**
     * Every new Args presets the company code, the phone country code and the current language
     * code, so only the phone number and app key are filled in later.
     */
    private class Args : Serializable {
        var updatePhoneNumberRequest: UpdatePhoneNumberRequest = UpdatePhoneNumberRequest()
        var originalPhoneNumber: String? = null
        init {
            updatePhoneNumberRequest.updatePhoneNumber.appCompanyCode = "000001"
            updatePhoneNumberRequest.updatePhoneNumber.phoneCountryCode = "81"
            updatePhoneNumberRequest.updatePhoneNumber.languageCode = LangUtil().GetLanguageCode()
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts. Any
     * result other than RESULT_OK, including the user backing out of certification, goes to
     * closeApp and ends the app rather than returning here.
     */
    private val startSMSCertificationActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val arr = ActivityResultArgs()
        // Read when the result arrives, so it reflects the number actually sent by the last
        // updatePhoneNumber call.
        arr.phoneNumber = args!!.updatePhoneNumberRequest.updatePhoneNumber.phoneNumber

        val intent = Intent()
        if (result.resultCode == RESULT_OK) {
            arr.validated = true
            intent.putExtra(ActivityResultArgs.KEY, arr)
            setResult(Activity.RESULT_OK, intent)
            finish()

        } else {
            closeApp()
        }
    }

    private lateinit var preferences: SharedPreferences
    private lateinit var updateButton: AppCompatTextView
    private lateinit var phoneNumberTextBox: EditText

    /**
     * Null until restoreInstanceState runs; every later use dereferences it with !!, so it must be
     * assigned before any text change or click is handled.
     */
    private var args: Args? = null

    /**
     * Views are bound and listeners attached before restoreInstanceState, because restoring calls
     * setText on phoneNumberTextBox and that fires the text watcher, which needs args already
     * assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.update_phone_number_layout)

        setTabHeader(getString(R.string.update_phone_number), HEADER_TYPE.NOTHING_COLOR)
        findViewById<AppCompatImageView>(R.id.menuButton).visibility = View.GONE

        phoneNumberTextBox = findViewById(R.id.phoneNumberTextBox)
        setPhoneNumberTextBoxListeners()

        // Backing out through the header button reports RESULT_CANCELED without any request being
        // sent.
        getBackButton().setOnSingleClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        updateButton = findViewById(R.id.updateButton)
        setUpdateButtonListener()

        preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // インスタンスステート復元
        restoreInstanceState(savedInstanceState)
    }

    /**
     * Checks run in a fixed order and each failure stops the click: format validation,
     * same-as-original number, then the SMS throttle. Only when a previous SMS request exists does
     * the user get a confirmation dialog before the request is sent.
     */
    private fun setUpdateButtonListener() {
        updateButton.setOnSingleClickListener {
            LogUtils().d("updateButton")

            // 入力チェック
            val validate = Validations()
            if (!validate.isValidPhoneNumber(phoneNumberTextBox.text.toString(), false)) {
                runOnUiThread {
                    showErrorDialog(
                        this,
                        getString(R.string.valid_title_flightnumber),
                        getString(R.string.valid_message_phonenumber),
                        getString(R.string.btn_close),
                        { diag, _ -> diag.dismiss() })
                }
                return@setOnSingleClickListener
            }

            // もとの電話番号と同じなら起動しない
            if (args!!.originalPhoneNumber == args!!.updatePhoneNumberRequest.updatePhoneNumber.phoneNumber) {
                showErrorDialog(
                    this,
                    getString(R.string.common_dialog_title_error),
                    getString(R.string.common_dialog_message_the_same_phone_number),
                    getString(R.string.btn_close),
                    { diag, _ -> diag.dismiss() })
                return@setOnSingleClickListener
            }

            // 電話番号がSMS送信可能かどうかチェックする
            if (!isSendSMS()) {
                // 送信できない場合はメッセージを出して終了
                val sp = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
                val cnt = sp.getInt(PREFERENCES_CODE.SMS_REQUEST_COUNT.value, 0)
                // The message depends on the stored request count. For example a count of 3 or
                // more selects the first message with "60" as its argument, while a count of 1
                // selects the second with "15".
                val msg = if (cnt >= 3) { getString(R.string.common_dialog_message_authphonenumber_stillnoretry_minute,"60") }
                          else getString(R.string.common_dialog_message_authphonenumber_stillnoretry,"15")
                showErrorDialog(this,
                    getString(R.string.common_dialog_title_info),
                    msg,
                    getString(R.string.btn_close),
                    { diag, _ -> diag.dismiss() })

                return@setOnSingleClickListener
            } else {
                // 電話番号認証はすでに試行済み？
                val sp = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
                val cnt = sp.getInt(PREFERENCES_CODE.SMS_REQUEST_COUNT.value, 0)
                // Any earlier request (count 1 or more) makes the user confirm first; choosing
                // restart calls updatePhoneNumber and then dismisses the dialog, while cancel
                // sends nothing.
                if (cnt >= 1) { // 試行済みなら確認メッセージ
                    val orgPhoneNumber = args!!.updatePhoneNumberRequest.updatePhoneNumber.phoneNumber
                    val newPhoneNubmer = sp.getString(PREFERENCES_CODE.PHONE_NUMBER.value, "")
                    showDialog(
                        this,
                        getString(R.string.dlg_title_restart), getString(R.string.dlg_msg_restart, orgPhoneNumber),
                        getString(R.string.cancel_kana), { diag, _ -> diag.dismiss() },
                        getString(R.string.dlg_button_restart), { diag, _ -> updatePhoneNumber(); diag.dismiss() }
                    )

                    return@setOnSingleClickListener
                }
            }

            // 電話番号変更処理
            updatePhoneNumber()
        }
    }


    /**
     * Sets the app key from preferences on each call, so a retry from an error dialog resends the
     * same request with a fresh key. A new manager is built per attempt, and the progress shown
     * here is dismissed at the start of updatePhoneNumberCallback.
     */
    private fun updatePhoneNumber() {
        LogUtils().d()

        val request = args!!.updatePhoneNumberRequest
        request.updatePhoneNumber.appKey = Utils.getAppKey(preferences)

        val sp = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val manager = UpdatePhoneNumberManager(this, sp, request, ::updatePhoneNumberCallback)
        runOnUiThread {
            showProgress(this, layoutInflater)
        }
        manager.startProcess(UPDATE_PHONE_NUMBER, null)
    }

    /**
     * Saves the number that was sent, under the same PHONE_NUMBER key that the confirmation branch
     * of the update button reads.
     */
    private fun storePhoneNumber() {
        val phoneNumber = args!!.updatePhoneNumberRequest.updatePhoneNumber.phoneNumber
        preferences.edit().putString(PREFERENCES_CODE.PHONE_NUMBER.value, phoneNumber).apply()
    }

    /**
     * All dialog and progress work is wrapped in runOnUiThread, so this callback can be invoked
     * from any thread.
     */
    private fun updatePhoneNumberCallback(data: Result<UpdatePhoneNumberResult>) {
        runOnUiThread {
            dismissProgress()
        }

        // When the response body is missing, errorCode falls back to OTHER_ERROR, which then picks
        // the dialog title and message.
        var errorCode = data.data?.errorCode ?: OTHER_ERROR.value

        when (data.status) {
            Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                // The order matters: the number and the request time and count are saved before
                // certification launches, so a later visit to this screen is throttled even if
                // certification never returns.
                if (data.data!!.success) {
                    // 先に保存してしまう
                    storePhoneNumber()

                    // SMS再送間隔のチェックに使用する情報を保存
                    storeLastSMSRequestAt()

                    // SMS認証画面を呼び出す
                    startSMSCertificationActivity()

                } else {
                    LogUtils().d("API処理失敗: errorCode = " + data.data!!.errorCode)
                    runOnUiThread {
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_exit), null,
                            getString(R.string.btn_retry), { _, _ -> updatePhoneNumber() }
                        )
                    }
                }
            }
            // Server-side and transport failures share the same dialog; retry reruns the full
            // request, and exit only closes the dialog since its handler is null.
            Status.FAILED -> {
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_exit), null,
                        getString(R.string.btn_retry), { _, _ -> updatePhoneNumber() }
                    )
                }
            }
            // Timeouts use fixed connection-error strings instead of the code-based lookup,
            // because there may be no response body to take a code from.
            Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    val title = getString(R.string.common_dialog_title_connecterror)
                    val msg = getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(
                        this,
                        title, msg,
                        getString(R.string.btn_exit), null,
                        getString(R.string.btn_retry), { _, _ -> updatePhoneNumber() }
                    )
                }
            }
            else -> {

            }
        }
    }

    /**
     * The timestamp and the count are saved by two separate apply calls; the count starts from 0
     * when absent, so the first call stores 1, and a stored 2 becomes 3.
     */
    private fun storeLastSMSRequestAt() {
        // 最後にSMS認証を行った日時を保存する
        val nowDate = Utils.getJapanNow()
        val dateStr = Utils.orderTimeToIso(nowDate)
        preferences.edit().putString(PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value, dateStr).apply()

        // SMS送信回数をカウントアップ
        var cnt = preferences.getInt(PREFERENCES_CODE.SMS_REQUEST_COUNT.value,0)
        preferences.edit().putInt(PREFERENCES_CODE.SMS_REQUEST_COUNT.value,cnt+1).apply()
    }

    /**
     * Returns true when no last-request time is stored or when any step throws, for example a
     * string that does not parse, so the throttle only applies to a readable timestamp. The wait
     * is the long constant once the count reaches SMS_REQUEST_NUMBER_OF_TIMES_ACCEPTABLE,
     * otherwise the short one.
     */
    private fun isSendSMS(): Boolean {
        try {
            LogUtils().d("count=${preferences.getInt(PREFERENCES_CODE.SMS_REQUEST_COUNT.value,0)} lasttime=${preferences.getString(PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value,"")}")

            // 最後のSMS要求時間より現在の時間がwaittimeより大きくなければfalse
            if (!preferences.contains(PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value)) return true

            // 最後のリクエストからwaittime分時間が経過していない？
            var waittime = if (preferences.getInt(PREFERENCES_CODE.SMS_REQUEST_COUNT.value,0)>=Constans.SMS_REQUEST_NUMBER_OF_TIMES_ACCEPTABLE) Constans.SMS_REQUEST_WAIT_LONG_TIME else Constans.SMS_REQUEST_WAIT_TIME
            var dateStr = preferences.getString(PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value, "")!!
            // The pattern matches what storeLastSMSRequestAt is expected to write through
            // orderTimeToIso; a mismatch makes toDate return null and the !! throws into the
            // catch, which allows sending.
            val lastUpdate = Utils.toDate(dateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS")!!

            val lastDate = Calendar.getInstance(Locale.getDefault())
            lastDate.time = lastUpdate
            val currentDate = Utils.getJapanNow()
            val currentCal = Calendar.getInstance(Locale.getDefault())
            currentCal.time = currentDate
            // Both instants come from the same getJapanNow source, and timeInMillis is unaffected
            // by the Calendar locale. For example, a last request at 10:00:00.000 and a current
            // time of 10:05:00.000 give a difference of 300000 ms, which is then compared with
            // waittime.
            val timeDiff = currentCal.timeInMillis - lastDate.timeInMillis
            LogUtils().d("currentDate:${currentDate} - lastUpdate:${lastUpdate} = diff:${timeDiff} < waittime:${waittime}")
            if (timeDiff < waittime) {
                return false
            }
        } catch (e: Exception) {
            // 処理できなければOK
            return true
        }

        return true
    }

    private fun setPhoneNumberTextBoxListeners() {
        phoneNumberTextBox.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // nop
            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // nop
            }
            // Mirrors every edit into the request, so the same-number check and the request body
            // always see the box's current text.
            override fun afterTextChanged(p: Editable) {
                args!!.updatePhoneNumberRequest.updatePhoneNumber.phoneNumber = p.toString()
            }
        })
        // Shows the same format error as the update button when the keyboard action fires, and
        // returns true only for a valid number; it never sends anything.
        phoneNumberTextBox.setOnSingleEditorActionListener { v, actionId, event ->
            val validate = Validations()
            if (!validate.isValidPhoneNumber(v.text.toString(), false)) {
                runOnUiThread {
                    showErrorDialog(
                        this,
                        getString(R.string.valid_title_flightnumber),
                        getString(R.string.valid_message_phonenumber),
                        getString(R.string.btn_close),
                        { diag, _ -> diag.dismiss() })
                }
                false
            } else {
                true
            }
        }
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // A saved BackUpData wins over the start Intent, so whatever args it holds replace any
        // start argument.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val backUp = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            args = backUp.args
        } else {
            args = Args()
            // Without a usable start extra, args keeps an empty number and a null original, and
            // the text box is left as laid out.
            if (intent != null && intent.hasExtra(ActivityStartArgs.KEY) && intent.getSerializableExtra(ActivityStartArgs.KEY) != null) {
                val arguments = intent.getSerializableExtra(ActivityStartArgs.KEY) as ActivityStartArgs

                args!!.updatePhoneNumberRequest.updatePhoneNumber.phoneNumber = arguments.phoneNumber!!
                args!!.originalPhoneNumber = arguments.phoneNumber!!

                // Called after both fields are assigned; the watcher it triggers writes the same
                // value back into the request.
                phoneNumberTextBox.setText(args!!.updatePhoneNumberRequest.updatePhoneNumber.phoneNumber)
            }
        }
    }

    /**
     * No result is set here, so the caller receives the default canceled result.
     */
    override fun onBackPressed() {
        LogUtils().d()
        super.onBackPressed()
        finish()
    }

    private fun startSMSCertificationActivity() {
        LogUtils().d()
        val intent = Intent(this, SMSCertificationActivity::class.java)
        startSMSCertificationActivityLauncher.launch(intent)
    }



    /**
     * The close button ends every activity in the task and then kills this process, so the app
     * cannot be used without an authenticated number.
     */
    private fun closeApp() {
        runOnUiThread {
            showDialog(this,
                    getString(R.string.dlg_title_not_userd),getString(R.string.common_dialog_message_phone_number_not_authenticated),getString(R.string.btn_close),
                    { diag, _ ->
                        diag.dismiss();
                        finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid()); })
        }

    }
}
