/*
 * Handles account login for the app, with a way to request a password-reset mail. Text filters and
 * watchers on the mail and password fields keep the login button enabled only when both fields
 * hold text. A tap runs validation and then requests a user token through GetUserTokenManager. On
 * success the tokens are saved to the "MKtaxi" preferences and RegisterPhoneNumberActivity is
 * launched with a phone number found in preferences or the old database. When that screen returns
 * RESULT_OK, this activity passes RESULT_OK to its caller and finishes.
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.common.Validations
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetUserTokenManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.SendResetPasswordMailManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.CustomTextWatcher
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.database.FavoriteDao
import jp.co.zalvetia.smart.Main.controller.database.SmatakuDBHelper
import jp.co.zalvetia.smart.Main.controller.database.UserInfoDao
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.SendResetPasswordMailRequest
import jp.co.zalvetia.smart.Main.model.api.SendResetPasswordMailResult
import jp.co.zalvetia.smart.Main.model.common.UserTokenRequest
import jp.co.zalvetia.smart.Main.model.common.UserTokenResult

/**
 * The three views below are lateinit: onCreate must bind them before any listener reads them.
 */
class AccountActivity : BaseActivity() {

    private lateinit var editMailAddress: EditText
    private lateinit var editPassword: EditText
    private lateinit var btnLogin: AppCompatTextView

    // Intentの結果を確認してから処理を実行
    private val registerPhoneNumberActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
    { result -> if (result.resultCode == RESULT_OK) {
        // 結果を呼び出し元に返却
        setResult(RESULT_OK)
        // Closing here means a finished phone-number registration also ends the login screen, so
        // back navigation skips it; other result codes leave this screen open for another try.
        finish()
    } }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        // Activity生成時に呼ばれる
        super.onCreate(savedInstanceState)
        // レイアウトをセットする
        setContentView(R.layout.account_register_layout)
        //１．初期化処理
        // メールアドレス
        editMailAddress = findViewById(R.id.editMailAddress)
        // The email variation only chooses the soft keyboard layout; the InputFilter below is what
        // limits the characters accepted.
        editMailAddress.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        //パスワード再設定のリンク
        val textView: TextView = findViewById(R.id.passwordLink)
        // ORs in the underline flag so the existing paint flags are kept and the text looks like a
        // link.
        textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Only a blank check is done here; the full isValidEmail check runs only for login, so a
        // badly formed address is still sent to the reset API.
        textView.setOnSingleClickListener {
            // メールアドレスがなかった場合、エラーを出力
            if (editMailAddress.text.isNullOrBlank() ) {
                Utils.showErrorDialog(
                    this@AccountActivity,
                    getString(R.string.common_dialog_title_info),
                    getString(R.string.dlg_msg_pass_reissue),
                    getString(R.string.btn_close)
                )
            } else {
                // The address is read from the field when the request is built, so the success
                // dialog later shows the field's contents at that time.
                sendPasswordResetMail()
            }
        }

        // メールアドレスバリデーション
        val inputFilter = InputFilter { source, start, end, dest, dstart, dend ->
            if (!source.toString().matches(Regex("[a-zA-Z0-9_+.@-]+"))) {
                "" // 変更不可の場合は変更前の文字をセット
            } else {
                source // 変更OKの場合は変更後の文字をセット
            }
        }
        // フィルターの指定
        editMailAddress.filters = arrayOf(inputFilter)

        // メールアドレス用イベント
        editMailAddress.addTextChangedListener(object : CustomTextWatcher {
            // Enables login only when both fields are non-empty, e.g. mail "a@b" with an empty
            // password leaves it disabled. The password watcher below uses the same rule, so edits
            // in either field update the button.
            override  fun afterTextChanged(s: Editable?) {
                LogUtils().d("MailAddress afterTextChanged: ")
                if ((s != null)) {
                    if (editPassword.text != null) {
                        btnLogin.isEnabled = (s.isNotEmpty() && editPassword.text!!.isNotEmpty())
                    }
                }
            }
        })

        // パスワード
        editPassword = findViewById(R.id.editPassword)
        editPassword.transformationMethod = PasswordTransformationMethod()

        // パスワード用イベント
        editPassword.addTextChangedListener(object : CustomTextWatcher {
            // Same rule as the mail watcher, written as a negated OR; both must stay equivalent or
            // the button state will depend on which field was edited last.
            override  fun afterTextChanged(s: Editable?) {
                LogUtils().d("Password afterTextChanged: ")
                if ((s != null)) {
                    if (editMailAddress.text != null) {
                        btnLogin.isEnabled = !(s.isNullOrEmpty() || editMailAddress.text!!.isEmpty())
                    }
                }
            }
        })

        //２．背景設定
        //ヘッダー設定
        setTabHeader(null, Constans.HEADER_TYPE.MK_TAXI_LOGO)
        // メニューボタンは表示しない
        findViewById<AppCompatImageView>(R.id.menuButton).visibility = View.GONE
        // 戻るボタン
        backButton.setOnSingleClickListener {
            this@AccountActivity.onBackPressed()
        }
        // 3．オブジェクト設定

        // メール、パスワード欄が空のため、ログインボタンは押下不可に
        btnLogin = findViewById(R.id.btnLogin)

        // Sets the starting state once, because the watchers only fire on later edits, and fields
        // restored with text would otherwise leave the button in its layout default.
        if ( editMailAddress.text.length != 0 && editPassword.text!!.length != 0 ){
            LogUtils().d("text Not Empty")
            btnLogin.isEnabled = true
        }
        else{
            LogUtils().d("text Empty")
            btnLogin.isEnabled = false
        }

        // Validation failures show a dialog and stop here, so no token request is sent for bad
        // input.
        btnLogin.setOnSingleClickListener{
            // ログイン実行
            if (isValidations()) {
                getUserToken()
            }
        }
    }

    /**
     * Returns false at the first failing check, so only one dialog shows at a time and a bad mail
     * address hides any password problem. The second argument passed to each Validations call is
     * always false here.
     */
    private fun isValidations(): Boolean {
        LogUtils().d()
        val validations = Validations()
        // メールアドレスのバリデーション
        if (validations.isValidEmail(editMailAddress.text.toString(), false) == false) {
            runOnUiThread(Runnable {
                Utils.showErrorDialog(this,getString(R.string.valid_title_flightnumber),
                    getString(R.string.valid_message_mail), getString(R.string.btn_close),
                    {di, i ->
                        di.dismiss()
                    }
                )
            })
            return false
        }
        // パスワードのバリデーション
        if (validations.isValidPassword(editPassword.text.toString(), false) == false) {
            runOnUiThread(Runnable {
                Utils.showErrorDialog(this, getString(R.string.valid_title_flightnumber),
                    getString(R.string.valid_message_passwordstring), getString(R.string.btn_close),
                    {di, i ->
                        di.dismiss()
                    }
                )
            })
            return false
        }
        return true
    }

    fun sendPasswordResetMail(){
        val pref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // Builds the reset request from fixed values, the app key read from preferences, the
        // current field text and the device language code. Each retry rebuilds it, so a retry
        // picks up any edit to the mail field.
        val sendResetMailRequest = SendResetPasswordMailRequest()
        // アプリ会社コード
        sendResetMailRequest.sendResetPasswordMail.appCompanyCode = "000001"
        // アプリ鍵情報取得
        sendResetMailRequest.sendResetPasswordMail.appKey = Utils.getAppKey(pref)
        // メールアドレス
        sendResetMailRequest.sendResetPasswordMail.email = editMailAddress.text.toString()
        // 言語コード
        sendResetMailRequest.sendResetPasswordMail.languageCode = LangUtil().GetLanguageCode()

        // The manager reports back through the lambda, which sends every outcome to
        // sendPasswordResetMailCallback.
        val getPasswordMklManager =
            SendResetPasswordMailManager(this@AccountActivity, pref, sendResetMailRequest) { result -> sendPasswordResetMailCallback(result) }

        //表示
        runOnUiThread(Runnable {
            Utils.showProgress(this@AccountActivity, this.layoutInflater)
        })

        // The progress overlay shown just before this is dismissed only in the callback, so the
        // manager must call the callback on every outcome.
        getPasswordMklManager.startProcess(Constans.PROCESS_NAME.RESET_PASSWORD, null)
    }

    /**
     * パスワード再設定メールコールバック
     */
    private fun sendPasswordResetMailCallback(result: ConnectionHelper.Companion.Result<SendResetPasswordMailResult>) {
        //表示
        runOnUiThread(Runnable {
            // Dismisses the progress first, before any status check, so no outcome (including the
            // silent else branch) leaves the overlay up.
            Utils.dismissProgress()
        })

        //エラーのコードを受け取る
        var errorCode = Constans.ERROR_CODE.OTHER_ERROR.value
        // errorCode keeps OTHER_ERROR unless the response body carries a code, e.g. a FAILED
        // result with null data still yields a title and message built from OTHER_ERROR.
        if (result.data != null && result.data!!.errorCode != null
        ) {
            errorCode = result.data!!.errorCode!!
        }

        // Every error dialog's retry button calls sendPasswordResetMail again, which shows a new
        // progress overlay and sends a fresh request.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")

                // レスポンスが取れない場合HTTPステータスコードがエラーと想定し、エラーコードテーブルからエラーを取得
                if (result.data == null) {
                    // A SUCCESS status with no body is handled like a failure, with the same
                    // exit/retry dialog as the FAILED branch.
                    LogUtils().d("API処理失敗")

                    runOnUiThread(Runnable{
                        Utils.showErrorDialog(this, Utils.getErrorTitle(this,null,errorCode),
                            getString(R.string.common_dialog_message_getappkeyerror, Utils.getErrorMessage(this,null,errorCode)),
                            getString(R.string.btn_exit), null, getString(R.string.btn_retry),
                            { dialog, which -> sendPasswordResetMail() }
                        )
                    })
                }
                // パスワード再設定メールが正常に送信できた場合、完了ダイアログを表示
                else {
                    runOnUiThread(Runnable {
                        Utils.showErrorDialog(
                            this, getString(R.string.common_dialog_title_sendresetpasswordmailsuccess),
                            String.format(getString(R.string.common_dialog_message_sendresetpasswordmailsuccess), editMailAddress.text),
                            getString(R.string.OK),
                            null
                        )
                    })
                }
            }
            // Failed requests use the error table lookup keyed by errorCode for both title and
            // message.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                //ダイアログ表示
                runOnUiThread(Runnable {
                    Utils.showErrorDialog(this, Utils.getErrorTitle(this,null,errorCode),
                        getString(R.string.common_dialog_message_getappkeyerror, Utils.getErrorMessage(this,null,errorCode)),
                        getString(R.string.btn_exit), null, getString(R.string.btn_retry),
                        { dialog, which -> sendPasswordResetMail() })
                })
            }
            // Timeouts get a separate dialog whose only action is retry.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                //ダイアログ表示
                runOnUiThread(Runnable{
                    Utils.showTimeOutErrorDialog(
                        this@AccountActivity, getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout), getString(R.string.btn_retry)
                    ) { sendPasswordResetMail() }
                })
            }
            else -> {
                //処理を中断します
            }
        }
    }
    /**
     * ユーザートークンを取得する
     * */
    fun getUserToken() {

        // No progress overlay is shown for login, unlike the reset-mail request, so the callback
        // has nothing to dismiss.
        val pref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val userTokenRequest = UserTokenRequest()
        // Sends the mail and password as username and password, using the USER_TOKEN grant type
        // constant.
        userTokenRequest.grant_type = Constans.TOKEN_TYPE.USER_TOKEN.value
        userTokenRequest.username = editMailAddress.text.toString()
        userTokenRequest.password = editPassword.text.toString()

        val getUserTokenMklManager =
            GetUserTokenManager(this@AccountActivity, pref, userTokenRequest) { result -> getUserTokenCallback(result) }

        // ここで実行
        getUserTokenMklManager.startProcess(Constans.PROCESS_NAME.GET_USER_TOKEN, null)
    }
    /**
     * ユーザートークンの取得結果コールバック
     */
    private fun getUserTokenCallback(result: ConnectionHelper.Companion.Result<UserTokenResult>) {
        // Each status either moves on to phone registration, shows a dialog, or does nothing in
        // the else branch.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                // レスポンスが取れない場合、HTTPステータスコードがエラーと想定
                if (result.data == null) {
                    LogUtils().d("API処理失敗")
                    runOnUiThread(Runnable {
                        Utils.showErrorDialog(
                            this@AccountActivity,
                            getString(R.string.common_dialog_title_connecterror),
                            getString(R.string.common_dialog_message_getaccesstokenerror),
                            getString(R.string.btn_exit),
                            null,
                            getString(R.string.btn_retry),
                            { dialog, which -> getUserToken() }
                        )
                    })
                    // Returns before storeTokens, so an empty body never overwrites previously
                    // saved tokens.
                    return
                }

                // ユーザートークン、リフレッシュトークンの設定
                storeTokens(result.data!!)

                // 電話番号登録画面へ遷移
                startResisterPhoneNumber()

                // 正常終了
                return
            }

            // The branch uses the HTTP status from ConnectionHelper, not the response body, to
            // pick the dialog.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                //HTTPステータスコードを取得します
                val errorCode = ConnectionHelper.getResponseCode()

                // 400 and 403 get close-only dialogs from the login and account-locked strings;
                // any other code gets the exit/retry dialog that calls getUserToken again.
                when (errorCode) {
                    400 -> {
                        runOnUiThread(Runnable {
                            Utils.showErrorDialog(
                                this@AccountActivity, getString(R.string.common_dialog_title_getusertokenlogin),
                                getString(R.string.common_dialog_message_getusertokenlogin),
                                getString(R.string.btn_close)
                            )
                        })
                    }
                    403 -> {
                        runOnUiThread(Runnable {
                            Utils.showErrorDialog(
                                this@AccountActivity,
                                getString(R.string.common_dialog_title_getusertokenaccountlocked),
                                getString(R.string.common_dialog_message_getusertokenaccountlocked),
                                getString(R.string.btn_close)
                            )
                        })
                    }
                    else ->{
                        // Retry resends with the fields' current text, since getUserToken reads
                        // them again.
                        runOnUiThread(Runnable {
                            Utils.showErrorDialog(
                                this@AccountActivity,
                                getString(R.string.common_dialog_title_connecterror),
                                getString(R.string.common_dialog_message_getaccesstokenerror),
                                getString(R.string.btn_exit),
                                null,
                                getString(R.string.btn_retry),
                                { dialog, which -> getUserToken() }
                            )
                        })
                    }
                }
                return
            }

            // No return follows this branch, but it is the last branch before the end of the when,
            // so nothing else runs.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:");
                //ダイアログ表示
                runOnUiThread(Runnable{
                    Utils.showTimeOutErrorDialog(
                        this@AccountActivity, getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout), getString(R.string.btn_retry)
                    ) { getUserToken() }
                })
            }
            else -> {
                //処理を中断します
            }
        }
    }

    /**
     * ユーザートークン、リフレッシュトークンを保存
     */
    private fun storeTokens(data: UserTokenResult) {
        // apply() writes to disk in the background, but the in-memory preferences update at once.
        // So the tokens can already be read when the next screen starts.
        val pref = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        pref.edit()
            .putString(Constans.PREFERENCES_CODE.USER_TOKEN.value, data.access_token)
            .putString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, data.refresh_token)
            .apply()
    }

    /**
     * 電話番号登録画面へ遷移
     */
    private fun startResisterPhoneNumber() {
        // The prefilled number comes first from preferences and, only if that key is absent, from
        // the old database. If neither has one, extra.phoneNumber keeps its default.
        LogUtils().d("startResisterPhoneNumber")
        val extra = RegisterPhoneNumberActivity.ActivityStartArgs()
        val pref = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // すでに同じ端末からログイン済の場合、保存済の電話番号を取得
        if (pref.contains(Constans.PREFERENCES_CODE.PHONE_NUMBER.value)) {
            // contains() has already confirmed the key, so the "" default applies only if the
            // stored value is not a String.
            val sharedPhoneNumber = pref.getString(Constans.PREFERENCES_CODE.PHONE_NUMBER.value, "")
            extra.phoneNumber = sharedPhoneNumber
        // 旧DBから電話番号を取得
        }else if (hasOldUserTable()){
            val dbhelper = SmatakuDBHelper(this)
            val userInfoDao = UserInfoDao(dbhelper)
            val userInfoList = userInfoDao.selectUserInfos()
            // Only the first row's tel is used when the old table has several users; an empty or
            // null list leaves the number unset.
            if (userInfoList != null && userInfoList.size != 0){
                extra.phoneNumber = userInfoList[0].tel
            }
        }

        // The extra key must match the one RegisterPhoneNumberActivity reads its arguments with.
        val intent = Intent(this, RegisterPhoneNumberActivity::class.java)
        intent.putExtra("RegisterPhoneNumberActivity.ActivityStartArgs", extra)
        registerPhoneNumberActivityLauncher.launch(intent)
    }

    // 旧DBにMTR_USER_INFOがあるかチェック
    private fun hasOldUserTable(): Boolean {
        // Lists all table names through FavoriteDao and checks for MTR_USER_INFO before
        // startResisterPhoneNumber queries that table through UserInfoDao.
        val dbhelper = SmatakuDBHelper(this)
        val favoriteDao = FavoriteDao(dbhelper)
        val list = favoriteDao.selectAlltables();
        var ret = false;
        if (list != null) {
            for (data in list) {
                // The match is an exact, case-sensitive comparison; the loop keeps going after a
                // match, and a null list returns false.
                if (data == "MTR_USER_INFO") {
                    ret = true;
                }
            }
        }
        return ret
    }


}
