/*
 * Lets a signed-in user set or change the account email address together with a password, then
 * returns the saved address to the caller. The caller passes the current user and
 * mail-verification flag in the start Intent; these are copied into an Args object holding an
 * UpdateUserRequest, and that object is saved to and restored from the instance-state Bundle. The
 * text watchers keep the request's email and password in step with the inputs and enable the
 * update button only when the inputs are complete and the two passwords match. The update button
 * validates the inputs, sends the request through UpdateUserManager, and shows either a completion
 * dialog or an error dialog whose retry resends the same request.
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
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.common.Validations
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.UpdateUserManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleEditorActionListener
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.api.UpdateUserRequest
import jp.co.zalvetia.smart.Main.model.api.UpdateUserResult

/**
 * UpdateMailAddressActivityクラス.
 *
 *
 */
class UpdateMailAddressActivity : BaseActivity()
{
    /**
     * Args保存用キーと値のテーブル.
     */
    private class BackUpData : Serializable
    {

        /**
         * 画面保存用データ
         */
        var args: Args? = null

        // Bundle key under which onSaveInstanceState stores the BackUpData and
        // restoreInstanceState looks for it.
        companion object {

            /**
             * 保存用のキーの値を返します.
             */
            const val KEY = "UpdateMailAddressActivity.BackUp"
        }

    }

    /**
     * Startデータ用テーブルクラス。.
     */
    class ActivityStartArgs : Serializable
    {
        /**
         * ユーザー情報
         */
        var resultUser: GetUserResult.ResponseUser? = null

        /**
         * メール認証状態。認証済みの場合はtrue、それ以外はfalse
         */
        var mailStatus: Boolean = false

        // Intent extra key the caller must use for the start data; without it restoreInstanceState
        // leaves the request holding only its defaults.
        companion object {
            /**
             * データのKEY値として返します。.
             */
            const val KEY = "UpdateMailAddressActivity.ActivityStartArgs"
        }
    }

    /**
     * Result用テーブルクラス。.
     */
    class ActivityResultArgs : Serializable
    {
        /**
         * 登録したメールアドレス
         */
        var mailAddress: String = ""

        // Intent extra key under which finishWithOK returns the result to the caller.
        companion object {
            /**
             * データのKEY値として返します。.
             */
            const val KEY = "UpdateMailAddressActivity.ActivityResultArgs"
        }
    }

    /**
     * Args（Data）.
     */
    private class Args : Serializable
    {
        /**
         * リクエストクラス.
         */
        var updateUserRequest: UpdateUserRequest = UpdateUserRequest()

        /**
         * メール認証状態。認証済みの場合はtrue、それ以外はfalse
         */
        var mailStatus: Boolean = false

        /**
         * 変更前メールアドレス
         */
        var originalMailAddress: String?  = null

        /**
         * コンストラクタで必要なデータを設定しておきます。.
         */
        init {

            // Fixed company code sent with every request built from a new Args.
            updateUserRequest.updateUser.appCompanyCode = "000001"
            // The language code is read once, when Args is built. A deserialized Args does not run
            // this init block, so a restored screen keeps the code it had when first created.
            updateUserRequest.updateUser.languageCode = LangUtil().GetLanguageCode()
        }
    }

    /**
     * Args（Data）をバックアップします。.
     */
    private var args: Args? = null

    /**
     * 設定情報を保持するための構造体。.
     */
    private lateinit var preferences: SharedPreferences

    // widget
    private lateinit var mailTextBox: EditText               // メールアドレステキストボックス
    /**
     * Its text is copied into the request password on every change.
     */
    private lateinit var passwordTextBox: EditText           // パスワードテキストボックス
    /**
     * Only compared with the password box; its value is never put into the request.
     */
    private lateinit var passwordConfirmTextBox: EditText    // パスワード（確認）テキストボックス
    /**
     * Enabled or disabled only by checkAcceptEnabled.
     */
    private lateinit var updateButton: TextView              // 更新ボタン

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Logs entry with no message.
        LogUtils().d()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.update_mailaddress_layout)

        // Sets the header title and style from the base activity.
        setTabHeader(getString(R.string.update_mail_address), Constans.HEADER_TYPE.NOTHING_COLOR)

        // Hides the menu button on this screen.
        findViewById<AppCompatImageView>(R.id.menuButton).visibility = View.GONE

        // The listeners are attached before args exists. The watchers dereference args with !!, so
        // no text may change until restoreInstanceState has assigned it.
        mailTextBox = findViewById(R.id.mailPreview) as EditText                        // メールアドレステキストボックス
        setMailTextBoxListeners()
        passwordTextBox = findViewById(R.id.passwordPreview) as EditText                // パスワードテキストボックス
        setPasswordTextBoxListeners()
        passwordConfirmTextBox = findViewById(R.id.passwordConfirmPreview) as EditText  // パスワード（確認）テキストボックス
        setPasswordConfirmTextBoxListeners()

        // 戻るボタン
        backButton.setOnSingleClickListener {
            // Leaving by the header back button returns RESULT_CANCELED with no data.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        // 更新ボタン
        updateButton = findViewById(R.id.updateButton) as TextView
        // The button starts disabled and is enabled only once checkAcceptEnabled finds the inputs
        // complete.
        updateButton.isEnabled = false
        setUpdateButtonListeners()

        // Preferences情報の取得
        preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // Must run last. Its showUserInfo call sets the mail box text, which fires the mail
        // watcher; that watcher writes into args and calls checkAcceptEnabled, which reads
        // updateButton.
        restoreInstanceState(savedInstanceState)
    }

    private fun setPasswordConfirmTextBoxListeners()
    {
        // The confirm watcher only recomputes the button state.
        passwordConfirmTextBox.addTextChangedListener(object: TextWatcher
        {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?)
            {
                checkAcceptEnabled()
            }
        })

        // On the keyboard action, checks the confirm text with the same password rule as the
        // password box and shows an error dialog when it fails.
        passwordConfirmTextBox.setOnSingleEditorActionListener { v, _, _ ->
            val validations = Validations()
            // パスワードバリデーション
            var password = v.text.toString()
            if (!validations.isValidPassword(password, false)) {
                runOnUiThread {
                    Utils.showErrorDialog(this,
                                            getString(R.string.valid_title_flightnumber),
                                            getString(R.string.valid_message_passwordstring),
                                            getString(R.string.btn_close), { dialog, _ ->dialog.dismiss() })
                }

                // Returns false when the input is invalid and true otherwise, as the result of the
                // editor-action listener.
                return@setOnSingleEditorActionListener false
            }

            true
        }
    }

    private fun setPasswordTextBoxListeners()
    {
        passwordTextBox.addTextChangedListener(object: TextWatcher
        {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?)
            {
                // Keeps the request password equal to the box text, so the request always holds
                // what is shown.
                args!!.updateUserRequest!!.updateUser!!.password = s.toString()
                checkAcceptEnabled()
            }
        })

        // Same keyboard-action check as the confirm box, applied to the password text.
        passwordTextBox.setOnSingleEditorActionListener { v, _, _ ->

            val validations = Validations()
            // パスワードバリデーション
            var password = v.text.toString()
            if (!validations.isValidPassword(password, false)) {
                runOnUiThread {
                    Utils.showErrorDialog(this,
                                            getString(R.string.valid_title_flightnumber),
                                            getString(R.string.valid_message_passwordstring),
                                            getString(R.string.btn_close), { dialog, _ -> dialog.dismiss() })
                }

                return@setOnSingleEditorActionListener false
            }

            true
        }
    }

    private fun setMailTextBoxListeners()
    {
        mailTextBox.addTextChangedListener(object: TextWatcher
        {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?)
            {
                // Keeps the request email equal to the box text. This includes the setText made by
                // showUserInfo, which writes the same value back.
                args!!.updateUserRequest!!.updateUser!!.email = s.toString()
                checkAcceptEnabled()
            }
        })

        // On the keyboard action, validates the email format and shows the mail error dialog when
        // it fails.
        mailTextBox.setOnSingleEditorActionListener { v, _, _ ->

            val validations = Validations()
            // メールアドレスバリデーション
            val mail = v.text.toString()
            if (!validations.isValidEmail(mail, false)) {
                runOnUiThread {
                    Utils.showErrorDialog(this,
                                            getString(R.string.valid_title_flightnumber),
                                            getString(R.string.valid_message_mail),
                                            getString(R.string.btn_close), { dialog, _ -> dialog.dismiss() })
                }

                return@setOnSingleEditorActionListener false
            }

            true
        }
    }

    private fun setUpdateButtonListeners()
    {
        // Checks the email first and then the password, and stops at the first failure with its
        // dialog. The two passwords are not compared here because the button is enabled only while
        // they match.
        updateButton.setOnSingleClickListener {
            // 登録情報のバリデーション
            val validations = Validations()

            // メールアドレスバリデーション
            val mail = mailTextBox.text.toString()
            if (!validations.isValidEmail(mail, false))
            {
                runOnUiThread {
                    Utils.showErrorDialog(this,
                                            getString(R.string.valid_title_flightnumber),
                                            getString(R.string.valid_message_mail),
                                            getString(R.string.btn_close), { dialog, _ -> dialog.dismiss() })
                }

                return@setOnSingleClickListener
            }

            // パスワードバリデーション
            val password = passwordTextBox.text.toString()
            if (!validations.isValidPassword(password, false))
            {
                runOnUiThread {
                    Utils.showErrorDialog(this,
                            getString(R.string.valid_title_flightnumber),
                            getString(R.string.valid_message_passwordstring),
                            getString(R.string.btn_close), { dialog, _ -> dialog.dismiss() })
                }

                return@setOnSingleClickListener
            }

            LogUtils().d("isValidMailAddressAndPassword")

            // メールアドレス更新
            updateMailAddress()
        }
    }

    /**
     * メールアドレスを更新します.
     */
    private fun updateMailAddress()
    {
        // The app key is read from preferences on each call, so every retry sends the current
        // stored value.
        args!!.updateUserRequest!!.updateUser!!.appKey = Utils.getAppKey(preferences)

        // メールアドレス変更
        val manager = UpdateUserManager(this, preferences, args!!.updateUserRequest, {
            updateMailAddressCallback(it)
        })

        // A progress view is shown before the request starts; updateMailAddressCallback dismisses
        // it in every case.
        runOnUiThread {
            Utils.showProgress(this, layoutInflater)
        }

        manager.startProcess()
    }

    /**
     * メールアドレス更新コールバック
     *
     * @param result 結果
     */
    private fun updateMailAddressCallback(result: ConnectionHelper.Companion.Result<UpdateUserResult>)
    {
        // Dismisses the progress view first, whatever the status.
        runOnUiThread { Utils.dismissProgress() }

        // For example, a result whose data is null gives OTHER_ERROR, while data with errorCode
        // set gives that code for the title and message lookups.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value    // DataがNULLの場合はOTHER_ERROR
        when (result.status) {

            // An HTTP success can still carry success = false in the body, and that case is
            // handled as an API error.
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {

                LogUtils().d("HTTP成功:")

                // APIの処理が成功した場合
                if (result.data!!.success) {

                    // 完了ダイアログ表示
                    showCompleteDialogs()
                }
                else
                {
                    // API-level failure: shows the error title and message for the code, with exit
                    // and retry buttons; retry calls updateMailAddress again with the same
                    // request.
                    LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)

                    runOnUiThread {
                        Utils.showErrorDialog(this,
                                            Utils.getErrorTitle(this, null, errorCode),
                                            Utils.getErrorMessage(this, null, errorCode),
                                            getString(R.string.btn_exit) /*exitLabel*/, null /*singleLabel*/,
                                            getString(R.string.btn_retry) /*retryLabel*/, { _, _ -> updateMailAddress() } /*retry*/)
                    }
                }
            }

            // Connection failure: the text comes from the derived errorCode, which is OTHER_ERROR
            // when no data came back.
            ConnectionHelper.Companion.Result.Status.FAILED -> {

                runOnUiThread {
                    Utils.showErrorDialog(this,
                                            Utils.getErrorTitle(this, null, errorCode),
                                            Utils.getErrorMessage(this, null, errorCode),
                                            getString(R.string.btn_exit) /*exitLabel*/, null /*singleLabel*/,
                                            getString(R.string.btn_retry) /*retryLabel*/, { _, _ -> updateMailAddress() } /*retry*/)
                }
            }

            // Timeout: shows fixed connection-error strings instead of code-based ones, still with
            // a retry button.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {

                LogUtils().d("タイムアウト:")

                runOnUiThread {
                    Utils.showErrorDialog(this,
                                            getString(R.string.common_dialog_title_connecterror),
                                            getString(R.string.common_dialog_message_timeout),
                                            getString(R.string.btn_exit) /*exitLabel*/, null /*singleLabel*/,
                                            getString(R.string.btn_retry) /*retryLabel*/, { _, _ -> updateMailAddress() } /*retry*/)
                }
            }

            else -> {}
        }
    }

    /**
     * 完了ダイアログを表示します.
     */
    private fun showCompleteDialogs()
    {
        // Picks the dialog by comparing the sent email with the address the screen started with.
        runOnUiThread {

            // The email comes from the request, which the mail watcher keeps equal to the box
            // text.
            var mail = args!!.updateUserRequest!!.updateUser!!.email!!

            // No starting address means a first registration; the title includes the new address
            // and says a verification mail was sent.
            if (args!!.originalMailAddress == null) {

                LogUtils().d("MailAddress register")

                val title = getString(R.string.common_dialog_title_updateuserauthmailsent, mail)
                val message = getString(R.string.common_dialog_message_updateuserauthmailsent)
                Utils.showDialog(this, title, message, getString(R.string.btn_close), { dialog, _ ->
                    // ダイアログをクローズ
                    dialog.dismiss()

                    // Resultを返す
                    finishWithOK(mail)
                })
            } else if (args!!.originalMailAddress != mail) {

                // A different address gets the same mail-sent dialog as registration.
                LogUtils().d("MailAddress change")

                val title = getString(R.string.common_dialog_title_updateuserauthmailsent, mail)
                val message = getString(R.string.common_dialog_message_updateuserauthmailsent)
                Utils.showDialog(this, title, message, getString(R.string.btn_close), { dialog, _ ->
                    dialog.dismiss()

                    // Resultを返す
                    finishWithOK(mail)
                })
            } else {

                LogUtils().d("Password change")

                val title = getString(R.string.common_dialog_title_info)
                val message = getString(R.string.common_dialog_message_updateuserpasswordchanged)
                Utils.showDialog(this, title, message, getString(R.string.btn_close), { dialog, _ ->
                    dialog.dismiss()

                    // Resultを返す
                    finishWithOK(mail)
                })
            }
        }
    }

    /**
     * ResultをセットしてActivityを終了します.
     *
     * @param mail メールアドレス
     */
    private fun finishWithOK(mail: String)
    {
        // Every completion path ends here, so the caller always gets RESULT_OK with the sent
        // address after closing the dialog.
        val resultArgs = ActivityResultArgs()

        resultArgs.mailAddress = mail

        val intentMail = Intent()
        intentMail.putExtra(ActivityResultArgs.KEY, resultArgs)
        setResult(Activity.RESULT_OK, intentMail)

        finish()
    }

    /**
     * 画面の状態を復元します。.
     */
    @SuppressWarnings("unchecked")
    private fun restoreInstanceState(savedInstanceState: Bundle?)
    {

        // A saved Bundle holding the backup takes precedence, and the start Intent is then
        // ignored.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {

            // インスタンス情報を復元します。
            args = (savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData).args

            // 画面の表示を最新の状態に更新する。
            showUserInfo()
        }
        else
        {
            // A new Args carries the fixed company code and the current language code before any
            // user data is copied in.
            args = Args()    // 初期化

            // StartIntentを取得してデータを取り出す。
            if (intent != null &&
                intent.hasExtra(ActivityStartArgs.KEY) &&
                intent.getSerializableExtra(ActivityStartArgs.KEY) != null) {

                // Without a non-null start extra, args keeps only its defaults and the mail box
                // stays empty.
                val startArgs = intent.getSerializableExtra(ActivityStartArgs.KEY) as ActivityStartArgs

                // データ情報をリクエストへ設定。

                var updateUser = args!!.updateUserRequest!!.updateUser
                // The start data must include a user, and that user must have a passengerName;
                // both are dereferenced with !!.
                var resultUser = startArgs.resultUser!!

                // Profile fields are copied so the update request sends them back unchanged along
                // with the new email.
                updateUser!!.passengerName = resultUser.passengerName!!
                updateUser.kanjiName = resultUser.kanjiName
                updateUser.englishName = resultUser.englishName
                updateUser.gender = resultUser.gender
                updateUser.birthday = resultUser.birthday
                // The starting email is kept apart from the request email so showCompleteDialogs
                // can tell a registration, an address change and a password-only change apart.
                args!!.originalMailAddress = resultUser.email
                updateUser.email = resultUser.email

                // The flag decides whether the unverified-mail notice is shown.
                args!!.mailStatus = startArgs.mailStatus

                // 画面の表示を最新の状態に更新する。
                showUserInfo()
            }
        }
    }

    /**
     * 画面にユーザ情報を表示します。.
     */
    private fun showUserInfo()
    {
        // メールアドレスの表示
        if (args!!.updateUserRequest!!.updateUser!!.email != null) {
            // A null email leaves the box as it is and does not fire the watcher.
            mailTextBox.setText(args!!.updateUserRequest!!.updateUser!!.email)
        }

        // メール認証状態の表示
        if (args!!.mailStatus) {
            // A verified address hides the notice; otherwise it is shown.
            findViewById<TextView>(R.id.mailStatus).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.mailStatus).visibility = View.VISIBLE
        }
    }

    /**
     * {@inheritDoc}
     */
    override // 画面の状態を保存します。（画面に表示中ではありません)
    /**
     * Called by the system when it saves state. Args, including the typed email and password, is
     * stored so a recreated activity can rebuild the screen.
     */
    fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)

        // インスタンス情報を保存します。
        val backup = BackUpData()
        // Requires args to be set, which restoreInstanceState in onCreate ensures.
        backup.args = args!!

        outState.putSerializable(BackUpData.KEY, backup)
    }

    /**
     * 完了（ボタン）が押下出来るかどうかを判断します.
     */
    private fun checkAcceptEnabled()
    {
        LogUtils().d()

        // All three boxes must be non-empty and the passwords equal. For example, "abc" and "abc"
        // enable the button, while "abc" and "abd", or any empty box, disable it.
        var acceptEnabled = (mailTextBox.text.toString() != "" &&
                passwordTextBox.text.toString() != "" &&
                passwordConfirmTextBox.text.toString() != "" &&
                passwordTextBox.text.toString() == passwordConfirmTextBox.text.toString())

        // This is the only place that re-enables the button after it starts disabled.
        updateButton.isEnabled = acceptEnabled

        LogUtils().d(updateButton.isEnabled.toString())
    }

    /**
     * {@inheritDoc}
     */
    override fun onBackPressed()
    {
        // The system back key goes through the base behavior and then finish, and no result is set
        // here.
        LogUtils().d()
        super.onBackPressed()

        finish()
    }
}
