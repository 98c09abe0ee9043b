/*
 * Lets the user enter a mobile number, registers or updates it on the server after local checks,
 * and then opens the SMS certification screen. A button press runs validation, then the SMS rate
 * limit in isSendSMS, then an optional confirm dialog, and finally updatePhoneNumberOrRegister.
 * That method takes the register path when no user token is stored and the update path otherwise.
 * The register path chains registerPhoneNumber, its callback, getUserToken and that callback
 * before navigating, while the update path navigates straight after success. Shared preferences
 * carry the phone number, user ID, tokens, last SMS time and send count, but the returned password
 * lives only in receivedPassword and survives recreation through BackupData.
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import java.io.Serializable
import java.util.Calendar
import java.util.Locale
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.common.Validations
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetUserTokenManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.RegisterPhoneNumberManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.UpdatePhoneNumberManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.RegisterPhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.RegisterPhoneNumberResult
import jp.co.zalvetia.smart.Main.model.api.UpdatePhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.UpdatePhoneNumberResult
import jp.co.zalvetia.smart.Main.model.common.UserTokenRequest
import jp.co.zalvetia.smart.Main.model.common.UserTokenResult

/**
 * 携帯電話番号登録画面
 */
class RegisterPhoneNumberActivity : BaseActivity() {
    /**
     * Assigned at the end of onCreate and read only from click and network handlers, which run
     * later. Other methods reopen the same preferences file by name; getSharedPreferences returns
     * the same object for the same name, so writes made through either reference are visible to
     * both at once.
     */
    private lateinit var preferences : SharedPreferences

    private lateinit var editTellNumber : EditText
    private lateinit var tellNumberAlert : AppCompatTextView
    /**
     * Set only from a successful registration response and asserted non-null by getUserToken, so a
     * token request is valid only after registration has stored it. It is kept across activity
     * recreation through BackupData, so a token retry still works after a rotation.
     */
    private var receivedPassword : String? = null
    private lateinit var registrationButton : AppCompatTextView

    /**
     * Caller-supplied start data, read from the intent extra under KEY. Its phoneNumber prefills
     * the field only on a fresh start; a null phoneNumber leaves the field empty.
     */
    class ActivityStartArgs : Serializable {
        var phoneNumber : String? = null

        companion object {
            const val KEY = "RegisterPhoneNumberActivity.ActivityStartArgs"
        }
    }

    /**
     * Wraps receivedPassword for the saved-instance bundle under KEY. It holds nothing else, so
     * the typed number is not restored from here.
     */
    class BackupData : Serializable {
        var password : String? = null

        companion object {
            const val KEY = "RegisterPhoneNumberActivity.BackupData"
        }
    }

    /** SMS認証画面表示処理 */
    private val startSMSCertificationActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            // Only RESULT_OK from the certification screen closes this screen and passes RESULT_OK
            // back to its caller. Any other result, such as the user backing out, leaves the
            // number screen open for another attempt. The launcher is created as a field so that
            // it is registered before the activity starts, as the Activity Result API requires.
            setResult(RESULT_OK)
            finish()
        }
    }

    /** 画面表示時処理 */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.resister_pnumber_layout)
        setTabHeader(null, Constans.HEADER_TYPE.MK_TAXI_LOGO)
        // The menu button from the shared header is hidden here, so back is the only header action
        // left.
        findViewById<AppCompatImageView>(R.id.menuButton).visibility = View.GONE
        backButton.setOnSingleClickListener{
            onBackPressed()
        }

        // Must be assigned before the prefill and customizeTelEdit below, because both touch this
        // lateinit field.
        editTellNumber = findViewById(R.id.editTellNumber)

        // On a fresh start the number comes from the intent. On recreation the intent is not read
        // again, so the start argument cannot overwrite what the user had typed; only the password
        // is restored.
        if(savedInstanceState == null){
            initializePhoneNumberFromStartArgs()
        } else {
            // onSaveInstanceState always writes BackupData, so a non-null bundle is expected to
            // hold it under this key.
            val backupData = savedInstanceState.getSerializable(BackupData.KEY) as BackupData
            receivedPassword = backupData.password
        }
        // Runs after the prefill, so the watcher and input filters are not yet attached when the
        // start argument's text is set, and neither of them processes that text.
        customizeTelEdit(editTellNumber)
        editTellNumber.hint = getString(R.string.edit_hint_tell_number)

        tellNumberAlert = findViewById(R.id.tellNumberAlert)
        // The alert text is shown unconditionally; nothing in this class hides it again.
        tellNumberAlert.visibility = View.VISIBLE

        registrationButton = findViewById(R.id.registrationButton)
        setRegisterButtonOnClickListener()

        // Initialised last; the click and network paths that read it run only after onCreate
        // returns.
        preferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)
    }

    /** 携帯電話番号初期化 */
    private fun initializePhoneNumberFromStartArgs(){
        // Returns quietly when there is no intent, no extra under the key, or a null extra, which
        // leaves the field empty.
        if (intent == null || !intent.hasExtra(ActivityStartArgs.KEY) || intent.getSerializableExtra(ActivityStartArgs.KEY) == null) {
            return
        }

        val startArgs = intent.getSerializableExtra(ActivityStartArgs.KEY) as ActivityStartArgs
        editTellNumber.setText(startArgs.phoneNumber, TextView.BufferType.NORMAL)
    }

    /** EditText設定 */
    private fun customizeTelEdit(telEdit : EditText) {
        // The watcher is attached before the inputType and filters are changed, so it also sees
        // edits that pass through those filters.
        telEdit.addTextChangedListener(TelEditTextWatcher(telEdit, this))

        telEdit.inputType = InputType.TYPE_CLASS_PHONE
        telEdit.maxLines = 1
        // The first filter rejects any inserted chunk that is not all digits by returning an empty
        // replacement. Typing "5" passes, while pasting "090-12" is dropped whole. The second
        // filter then caps the field at 11 characters, so a twelfth digit is refused.
        telEdit.filters = arrayOf(
            InputFilter { source, _, _, _, _, _ ->
                val value = source.toString()
                // A deletion arrives as an empty source, which fails the regex. It returns an
                // empty string, the same as the source, so deleting still works.
                if (!"[0-9]+".toRegex().matches(value)) return@InputFilter ""
                source
            },
            InputFilter.LengthFilter(11)
        )
    }

    /**
     * 登録ボタン押下時処理設定
     */
    private fun setRegisterButtonOnClickListener(){
        registrationButton.setOnSingleClickListener{
            LogUtils().d("registrationButton")
            val validator = Validations()
            // Validation runs before the rate check, so a malformed number never consumes an SMS
            // slot or opens the confirm dialog.
            if(!validator.isValidPhoneNumber(editTellNumber.text.toString(), false)){
                Utils.showErrorDialog(
                    this,
                    getString(R.string.common_dialog_title_inputerror),
                    getString(R.string.common_dialog_message_registerphonenumbervalidationerror),
                    getString(R.string.btn_close))
                return@setOnSingleClickListener
            }

            //　SMS間隔判定
            val isSendSMS = isSendSMS()
            val bindPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)
            // The stored count of successful SMS requests picks the wait message below and decides
            // whether to ask for confirmation.
            val requestCount = bindPreferences.getInt(Constans.PREFERENCES_CODE.SMS_REQUEST_COUNT.value,0)
            if(!isSendSMS) {
                // 3回以上送信しているときは60分待ち
                val message : String
                // The message only names the wait; isSendSMS decides whether sending is allowed.
                // For example, a count of 3 shows the 60 text, and a count of 1 or 2 shows the 15
                // text.
                if(requestCount >= 3)
                    message = getString(R.string.common_dialog_message_authphonenumber_stillnoretry_minute, "60")
                else
                    message = getString(R.string.common_dialog_message_authphonenumber_stillnoretry, "15")

                Utils.showErrorDialog(
                    this,
                    getString(R.string.common_dialog_title_info),
                    message,
                    getString(R.string.btn_close),
                    { dialog, _ -> dialog.dismiss() })

                return@setOnSingleClickListener
            }

            // After at least one earlier send, the user must confirm a resend to the typed number.
            // With a count of 0, such as on the first press of a new install, the request goes out
            // at once.
            if(requestCount >= 1) {
                val phoneNumber = editTellNumber.text.toString()
                val lastPhoneNumber = bindPreferences.getString(Constans.PREFERENCES_CODE.PHONE_NUMBER.value,"")
                var title = getString(R.string.dlg_title_restart)
                var message = getString(R.string.dlg_msg_restart, phoneNumber)
                Utils.showDialog(this,
                    title,
                    message,
                    getString(R.string.cancel_kana),
                    { dialog, _ -> dialog.dismiss()},
                    getString(R.string.dlg_button_restart),
                    { dialog, _ ->
                        updatePhoneNumberOrRegister()
                        // The request is started before the dialog is dismissed; the request
                        // methods show their own progress indicator.
                        dialog.dismiss()
                    })
            } else {
                // First send with no earlier request recorded, so no confirmation is needed.
                updatePhoneNumberOrRegister()
            }
        }
    }

    /**
     * 状態保存処理
     * @param outState 保存データ
     */
    override fun onSaveInstanceState(outState: Bundle){
        super.onSaveInstanceState(outState)

        val backupData = BackupData()
        backupData.password = receivedPassword
        // Only the password is saved here. The number field keeps its text through the view's own
        // state saving.
        outState.putSerializable(BackupData.KEY, backupData)
    }

    /** 電話番号登録 */
    private fun registerPhoneNumber(){
        LogUtils().d()

        // 送信データ準備
        val requestBody = RegisterPhoneNumberRequest()
        // The company code and country code are fixed strings. updatePhoneNumber sends the same
        // values, so both requests identify the app and number format the same way.
        requestBody.registerPhoneNumber.appCompanyCode = "000001"
        requestBody.registerPhoneNumber.appKey = Utils.getAppKey(preferences)
        requestBody.registerPhoneNumber.phoneCountryCode = "81"
        requestBody.registerPhoneNumber.languageCode = LangUtil().GetLanguageCode()
        requestBody.registerPhoneNumber.phoneNumber = editTellNumber.text.toString()
        val bindPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        // リクエスト実行
        val processManager = RegisterPhoneNumberManager(this, bindPreferences, requestBody){
            // The manager delivers its Result here. Every UI step in the callback goes through
            // runOnUiThread, which runs at once on the UI thread and posts otherwise.
            registerPhoneNumberCallback(it)
        }
        // This progress indicator stays up through the whole success chain. Only a failure branch
        // below or getUserTokenCallback dismisses it.
        runOnUiThread{
            Utils.showProgress(this@RegisterPhoneNumberActivity, layoutInflater)
        }
        processManager.startProcess(Constans.PROCESS_NAME.REGISTER_PHONE_NUMBER, null)
    }

    /**
     * 電話番号登録処理完了ハンドラ
     * @param result RegisterPhoneNumberManager戻り値
     */
    private fun registerPhoneNumberCallback(result : ConnectionHelper.Companion.Result<RegisterPhoneNumberResult>){
        // Falls back to OTHER_ERROR when there is no response body or it carries no errorCode. For
        // example, a timeout with null data yields OTHER_ERROR.
        var errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                val resultValue = result.data
                // Success needs both an HTTP success and the body's success flag.
                // storeUserIdAndPassword must run before getUserToken, which reads the user ID
                // from preferences and asserts the password is set.
                if (resultValue != null && resultValue.success) {
                    // 電話番号を保存
                    storePhoneNumber()

                    // ユーザID/パスワードを保存
                    storeUserIdAndPassword(result.data!!)

                    // 最終SMS送信日時を保存
                    storeLastSMSRequestAt()

                    // ユーザトークンを取得し、SMS認証画面に遷移する
                    getUserToken()

                } else {
                    LogUtils().d("API処理失敗: errorCode = " + result.data?.errorCode)
                    runOnUiThread {
                        // Progress is dismissed before the retry dialog, because
                        // registerPhoneNumber shows it again when the user retries.
                        Utils.dismissProgress()
                        // エラーダイアログ表示
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            this.getString(R.string.btn_exit),
                            null,
                            this.getString(R.string.btn_retry),
                            { _, _ -> registerPhoneNumber() })
                    }
                }
            }
            // A transport failure usually has no body, so the title and message come from the
            // OTHER_ERROR fallback.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                runOnUiThread {
                    Utils.dismissProgress()
                    // エラーダイアログ表示
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        this.getString(R.string.btn_exit),
                        null,
                        this.getString(R.string.btn_retry),
                        { _, _ -> registerPhoneNumber() })
                }
            }
            // Timeouts use fixed connection-error texts instead of errorCode; retry sends the
            // whole registration again.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    // タイムアウトエラーダイアログ表示
                    Utils.showErrorDialog(
                        this,
                        this.getString(R.string.common_dialog_title_connecterror),
                        this.getString(R.string.common_dialog_message_timeout),
                        this.getString(R.string.btn_exit),
                        null,
                        this.getString(R.string.btn_retry),
                        { _, _ -> registerPhoneNumber() })
                }
            }
            else -> {
            }
        }
    }

    /**
     * ユーザID/パスワード保存
     */
    private fun storeUserIdAndPassword(resultValue : RegisterPhoneNumberResult){
        // Assumes a successful response always has a response object. The password is kept only in
        // memory, and the user ID is persisted.
        receivedPassword = resultValue.response!!.userPassword
        // apply writes to the shared in-memory preferences at once, so the read in getUserToken
        // sees this user ID straight away.
        preferences.edit().putString(Constans.PREFERENCES_CODE.USER_ID.value, resultValue.response!!.userId).apply()
    }

    /**
     * ユーザトークン取得
     */
    private fun getUserToken(){
        // 送信データ準備
        val userToken = UserTokenRequest()
        userToken.grant_type = Constans.TOKEN_TYPE.USER_TOKEN.value
        userToken.username = getSharedPreferences("MKtaxi", MODE_PRIVATE).getString(Constans.PREFERENCES_CODE.USER_ID.value,"").toString()
        userToken.password = receivedPassword!!

        // リクエスト実行
        val bindPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        // Reuses the progress indicator left up by registerPhoneNumber; retries from the dialogs
        // show a new one themselves.
        val processManager = GetUserTokenManager(this, bindPreferences, userToken) {
            getUserTokenCallback(it)
        }
        processManager.startProcess(
            Constans.PROCESS_NAME.GET_USER_TOKEN,
            null)
    }

    /**
     * getUserToken処理完了ハンドラ
     * @param result UserTokenManager戻り値
     */
    private fun getUserTokenCallback(result : ConnectionHelper.Companion.Result<UserTokenResult>){
        // Closes the progress indicator whatever the outcome, including the one left open by
        // registerPhoneNumber's success path.
        runOnUiThread {
            Utils.dismissProgress()
        }
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                // A successful HTTP status with no body counts as a failure and offers a retry.
                if (result.data != null) {
                    // 成功時処理

                    // 取得した値を保存
                    val resultValue = result.data!!
                    // Tokens are saved before navigating. Once USER_TOKEN exists, later presses on
                    // this screen take the update path instead of registering again.
                    storeTokens(resultValue)

                    // SMS認証画面に遷移
                    startSMSCertificationActivity()

                } else {
                    LogUtils().d("API処理失敗")

                    // エラーダイアログ表示
                    runOnUiThread {
                        Utils.showErrorDialog(
                            this,
                            this.getString(R.string.common_dialog_title_connecterror),
                            this.getString(R.string.common_dialog_message_getaccesstokenerror),
                            this.getString(R.string.btn_exit),
                            null,
                            this.getString(R.string.btn_retry),
                            { _, _ -> run {
                                // プログレス表示後に再取得
                                Utils.showProgress(
                                    this@RegisterPhoneNumberActivity,
                                    this@RegisterPhoneNumberActivity.layoutInflater
                                )
                                // Progress must be shown again here because this callback already
                                // dismissed it.
                                getUserToken()
                            } }
                        )
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // A 403 from the helper's last response is treated as a locked account; only a
                // close button is offered, with no retry.
                if (ConnectionHelper.Companion.getResponseCode() == 403) {
                    // アカウントロック時エラー
                    runOnUiThread { Utils.showErrorDialog(
                        this,
                        this.getString(R.string.common_dialog_title_getusertokenaccountlocked),
                        this.getString(R.string.common_dialog_message_getusertokenaccountlocked),
                        this.getString(R.string.btn_close)
                    ) }
                } else {
                    // 再送リトライ
                    // エラーダイアログ表示
                    runOnUiThread {
                        // Any other failure offers a token retry. It does not register again, so
                        // the stored user ID and password are reused.
                        Utils.showErrorDialog(
                            this,
                            this.getString(R.string.common_dialog_title_connecterror),
                            this.getString(R.string.common_dialog_message_getaccesstokenerror),
                            this.getString(R.string.btn_exit),
                            null,
                            this.getString(R.string.btn_retry),
                            { _, _ -> run {
                                // プログレス表示後に再取得
                                Utils.showProgress(
                                    this@RegisterPhoneNumberActivity,
                                    this@RegisterPhoneNumberActivity.layoutInflater
                                )
                                getUserToken()
                            } }
                        )
                    }
                }
            }
            // Timeouts also retry only the token request.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // タイムアウトエラーダイアログ表示
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        this.getString(R.string.common_dialog_title_connecterror),
                        this.getString(R.string.common_dialog_message_timeout),
                        this.getString(R.string.btn_exit),
                        null,
                        this.getString(R.string.btn_retry), { _, _ -> run{
                            // プログレス表示後に再取得
                            Utils.showProgress(this@RegisterPhoneNumberActivity, this@RegisterPhoneNumberActivity.layoutInflater)
                            getUserToken()
                        } }
                    )
                }
            }
            else -> {
            }
        }
    }

    /**
     * トークン保存
     * @param resultValue API回答値
     */
    private fun storeTokens(resultValue : UserTokenResult) {
        val bindPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        // Both tokens are written in one edit, so one apply stores them together.
        bindPreferences.edit()
            .putString(Constans.PREFERENCES_CODE.USER_TOKEN.value, resultValue.access_token)
            .putString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, resultValue.refresh_token)
            .apply()
    }

    /**
     * 登録or更新
     */
    private fun updatePhoneNumberOrRegister() {
        LogUtils().d()
        // The presence of a stored user token decides the path: with no token the number is
        // registered, with a token it is updated.
        if(preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, null) == null) {
            registerPhoneNumber()
        } else {
            updatePhoneNumber()
        }
    }

    /**
     * 電話番号更新
     */
    private fun updatePhoneNumber(){
        LogUtils().d()

        // 送信データ準備
        val updatePhoneNumberRequest = UpdatePhoneNumberRequest()
        // Carries the same fixed codes as registration, with the currently typed number.
        updatePhoneNumberRequest.updatePhoneNumber.appCompanyCode = "000001"
        updatePhoneNumberRequest.updatePhoneNumber.appKey = Utils.getAppKey(preferences)
        updatePhoneNumberRequest.updatePhoneNumber.phoneCountryCode = "81"
        updatePhoneNumberRequest.updatePhoneNumber.languageCode = LangUtil().GetLanguageCode()
        updatePhoneNumberRequest.updatePhoneNumber.phoneNumber = editTellNumber.text.toString()

        val bindPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        // リクエスト実行
        val processManager = UpdatePhoneNumberManager(this, bindPreferences, updatePhoneNumberRequest){
            updatePhoneNumberCallback(it)
        }
        // This progress indicator is dismissed first thing in updatePhoneNumberCallback, whatever
        // the result.
        runOnUiThread{
            Utils.showProgress(this@RegisterPhoneNumberActivity, layoutInflater)
        }
        processManager.startProcess(Constans.PROCESS_NAME.UPDATE_PHONE_NUMBER, null)
    }

    /**
     * updatePhoneNumber処理完了ハンドラ
     * @param result UpdatePhoneNumberManager戻り値
     */
    private fun updatePhoneNumberCallback(result : ConnectionHelper.Companion.Result<UpdatePhoneNumberResult>){
        // Progress is dismissed before any branch runs, so the retry dialogs below rely on
        // updatePhoneNumber showing it again.
        runOnUiThread{
            Utils.dismissProgress()
        }
        // The same fallback as registration: no body or no code gives OTHER_ERROR.
        var errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                val resultValue = result.data
                // On update success no user ID, password or token is fetched; the number and SMS
                // send record are stored, and the certification screen opens.
                if (resultValue != null && resultValue.success) {

                    storePhoneNumber()
                    storeLastSMSRequestAt()
                    startSMSCertificationActivity()

                } else {
                    // Retry from these dialogs repeats the update request, not registration.
                    LogUtils().d("API処理失敗: errorCode = " + result.data?.errorCode)
                    runOnUiThread {
                        // エラーダイアログ表示
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            this.getString(R.string.btn_exit),
                            null,
                            this.getString(R.string.btn_retry),
                            { _, _ -> updatePhoneNumber() })
                    }
                }
            }
            // A transport failure with no body shows the OTHER_ERROR title and message.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                runOnUiThread {
                    // エラーダイアログ表示
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        this.getString(R.string.btn_exit),
                        null,
                        this.getString(R.string.btn_retry),
                        { _, _ -> updatePhoneNumber() })
                }
            }
            // Timeouts show fixed connection-error texts and offer the same update retry.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    // タイムアウトエラーダイアログ表示
                    Utils.showErrorDialog(
                        this,
                        this.getString(R.string.common_dialog_title_connecterror),
                        this.getString(R.string.common_dialog_message_timeout),
                        this.getString(R.string.btn_exit),
                        null,
                        this.getString(R.string.btn_retry),
                        { _, _ -> updatePhoneNumber() })
                }
            }
            else -> {
            }
        }
    }

    /**
     * 電話番号保存
     */
    private fun storePhoneNumber(){
        // Saves the field's current text, which matches what was sent as long as it was not edited
        // during the request.
        preferences.edit()
            .putString(Constans.PREFERENCES_CODE.PHONE_NUMBER.value, editTellNumber.text.toString())
            .apply()
    }

    /**
     * 最終送信日時保存
     */
    private fun storeLastSMSRequestAt(){
        // 最終SMS送信日時保存
        val currentDate = Utils.getJapanNow()
        // The stored string must be readable by isSendSMS, which parses it with the pattern
        // yyyy-MM-dd'T'HH:mm:ss.SSS.
        val strCurrent = Utils.orderTimeToIso(currentDate)
        preferences.edit()
            .putString(Constans.PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value, strCurrent)
            .apply()

        // 送信回数保存
        var requestCount = preferences.getInt(Constans.PREFERENCES_CODE.SMS_REQUEST_COUNT.value,0)
        // The count grows by one on each successful register or update request and never goes down
        // here. For example, the third success stores 3, and the click handler then shows the 60
        // message.
        requestCount++
        preferences.edit().putInt(Constans.PREFERENCES_CODE.SMS_REQUEST_COUNT.value, requestCount).apply()
    }

    /**
     * SMS送信判定
     */
    private fun isSendSMS() : Boolean {
        // Any exception in the block, such as a bad stored date, skips the wait check and returns
        // true.
        try {
            LogUtils().d("count=" + preferences.getInt(Constans.PREFERENCES_CODE.SMS_REQUEST_COUNT.value, 0) + " lasttime=" + preferences.getString(Constans.PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value,""))
            // With no recorded send there is nothing to wait for, so sending is allowed.
            if(!preferences.contains(Constans.PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value))
                return true

            // 待ち時間
            var waittime = Constans.SMS_REQUEST_WAIT_TIME   // 15秒
            val requestCount = preferences.getInt(Constans.PREFERENCES_CODE.SMS_REQUEST_COUNT.value,0)
            // At or above the acceptable count the long wait replaces the short one.
            if (requestCount >= Constans.SMS_REQUEST_NUMBER_OF_TIMES_ACCEPTABLE) {
                waittime = Constans.SMS_REQUEST_WAIT_LONG_TIME  // 1時間
            }

            val strLast = preferences.getString(Constans.PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value, "")
            // If the stored string does not match the pattern and toDate returns null, the
            // assertion throws, the catch below swallows it, and the method returns true.
            val lastDate = Utils.toDate(strLast!!, "yyyy-MM-dd'T'HH:mm:ss.SSS")!!
            // The Calendar locale does not affect timeInMillis, so diff equals the plain
            // millisecond difference of the two dates.
            val calLast = Calendar.getInstance(Locale.getDefault())
            calLast.setTime(lastDate)

            val currentDate = Utils.getJapanNow()
            val calCurrent = Calendar.getInstance(Locale.getDefault())
            calCurrent.setTime(currentDate)
            // Both times come from Utils.getJapanNow, so they share one clock. For example, a last
            // send at 10:00:00.000 and now 10:00:05.000 gives diff 5000, and sending is blocked
            // unless waittime is 5000 or less.
            val diff = calCurrent.timeInMillis - calLast.timeInMillis

            LogUtils().d("currentDate:" + currentDate + " - lastUpdate:" + lastDate + " = diff:" + diff + " < waittime:" + waittime)
            // Blocks only while strictly inside the wait. diff equal to waittime counts as
            // elapsed.
            if (diff < waittime.toLong()) {
                return false
            }
        } catch(e:Exception) {
        }
        // Reached when the wait has passed or when any step above threw.
        return true
    }

    /**
     * SMS認証画面遷移
     */
    private fun startSMSCertificationActivity(){
        LogUtils().d()

        // SMS認証画面遷移
        val intentSMS = Intent(this, SMSCertificationActivity::class.java)
        // The result arrives in startSMSCertificationActivityLauncher, which closes this screen
        // only on RESULT_OK.
        startSMSCertificationActivityLauncher.launch(intentSMS)
    }
}
