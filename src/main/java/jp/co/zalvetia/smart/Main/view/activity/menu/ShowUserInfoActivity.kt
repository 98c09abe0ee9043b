/*
 * Shows the user's profile (phone number, names, gender, birth date, mail address with its
 * confirmation state, and shared-ride pass number) and lets the user edit each part or unregister.
 * onCreate binds the views and then either restores a saved ResponseUser or fetches one through
 * GetUserManager. The fetch callback stores the user in responseUser, renders it with showUserInfo
 * and persists it through UserDataStore. Each edit button opens a sub-screen through its own
 * result launcher, which on RESULT_OK merges the returned value into responseUser, redraws and
 * persists again. Unregistering asks for confirmation, calls UnregisterUserManager, clears stored
 * credentials on success and ends the process.
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.activity.result.contract.ActivityResultContracts
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetUserManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.UnregisterUserManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetUserRequest
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.api.UnregisterUserRequest
import jp.co.zalvetia.smart.Main.model.api.UnregisterUserResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputTacpoActivity

/**
 * responseUser is the one piece of state every path shares: the fetch callback, the four result
 * launchers, the save/restore pair and showUserInfo all read or replace it.
 */
public class ShowUserInfoActivity : BaseActivity() {

    // レイアウト
    private lateinit var tellNumberPreview: AppCompatTextView
    private lateinit var passengerNamePreview: AppCompatTextView
    private lateinit var kanjiNamePreview: AppCompatTextView
    private lateinit var englishNamePreview: AppCompatTextView
    private lateinit var genderPreview: AppCompatTextView
    private lateinit var birthDatePreview: AppCompatTextView
    private lateinit var mailPreview: AppCompatTextView
    private lateinit var passwordPreview: AppCompatTextView
    private lateinit var tacpoPreview: AppCompatTextView
    private lateinit var tacpoAnnounce: AppCompatTextView
    private lateinit var updateTellNumberButton: AppCompatTextView
    private lateinit var updateUserButton: AppCompatTextView
    private lateinit var updateMailButton: AppCompatTextView
    private lateinit var updateTacpoButton: AppCompatTextView
    private lateinit var unregisterButton: AppCompatTextView

    // SharedPreferences
    private lateinit var preferences: SharedPreferences

    // 取得したユーザ情報を保持する
    private var responseUser: GetUserResult.ResponseUser? = null

    /**
     * View fields and preferences are assigned before the restore and before getUserInfo. The result
     * launchers and API callbacks write to them, so they must exist first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils().d()
        this.setContentView(R.layout.show_user_info_layout)

        // ヘッダー設定
        setTabHeader(getString(R.string.show_user_info), Constans.HEADER_TYPE.NOTHING_COLOR)


        // メニュー非表示
        CommonFunction.menuHide(this)

        // 各レイアウト取得
        tellNumberPreview = findViewById(R.id.tellNumberPreview)
        passengerNamePreview = findViewById(R.id.passengerNamePreview)
        kanjiNamePreview = findViewById(R.id.kanjiNamePreview)
        englishNamePreview = findViewById(R.id.englishNamePreview)
        genderPreview = findViewById(R.id.genderPreview)
        birthDatePreview = findViewById(R.id.birthDatePreview)
        mailPreview = findViewById(R.id.mailPreview)
        passwordPreview = findViewById(R.id.passwordPreview)
        tacpoPreview = findViewById(R.id.tacpoPreview)
        tacpoAnnounce = findViewById(R.id.tacpoAnnounce)

        // SharedPreferences
        preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // ヘッダー戻る押下.
        setBackButtonOnClickListener()

        // 電話番号変更
        updateTellNumberButton = findViewById(R.id.updateTellNumberButton)
        // Each button field is assigned just before its listener setter runs, because the setter
        // dereferences that lateinit field and would throw if the order were swapped.
        setUpdateTellNumberButtonOnClickListener()


        // お客様情報変更ボタン押下
        updateUserButton = findViewById(R.id.updateUserButton)
        setUpdateUserButtonOnClickListener()

        // メールアドレス変更
        updateMailButton = findViewById(R.id.updateMailButton)
        setUpdateMailButtonOnClickListener()

        // 相乗りパス会員番号変更
        updateTacpoButton = findViewById(R.id.updateTacpoButton)
        setUpdateTacpoButtonOnClickListener()

        // 配車アプリ解除
        unregisterButton = findViewById(R.id.unregisterButton)
        setUnregisterButtonOnClickListener()

        // 前の状態を復元する
        restoreInstanceState(savedInstanceState)

        // responseUser is non-null here only when restoreInstanceState found a backup, so a
        // recreated activity reuses the saved user instead of calling the API again.
        if (responseUser == null) {
            // API通信.
            getUserInfo()
        }
    }

    /**
     * ヘッダー戻るボタンOnClickListenerセット.
     */
    private fun setBackButtonOnClickListener() {
        this.getBackButton().setOnSingleClickListener {
            this.onBackPressed()
        }

    }

    /**
     * 変更完了後、戻る際に呼び出し
     */
    private val updateUserInfoActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                // A result other than RESULT_OK, including a plain back press on the edit screen,
                // leaves responseUser, the views and the stored preferences untouched.
                return@registerForActivityResult
            } else {
                // 中身なければ動かない
                val resultIntent = result.data!!
                // 送られてきたkeyを取り出す
                val reslutArgs =
                        resultIntent.getSerializableExtra("UpdateUserInfoActivity.ActivityResultArgs") as UpdateUserInfoActivity.ActivityResultArgs

                // 渡す値を取り出す
                responseUser = reslutArgs.resultUser
                // 変更内容を表示する
                showUserInfo(reslutArgs.resultUser!!)

                // 変更内容を保存する
                val dataStore = UserDataStore(mContext = this)
                dataStore.storeUserDataToPreferences(responseUser!!)
            }
        }

    private fun startUpdateUserInfoActivity() {
        // 起動引数を生成
        val startArgs = UpdateUserInfoActivity.ActivityStartArgs()
        // The current user, which is still null if no fetch or restore has completed, is handed
        // over as the starting point; the returned resultUser then replaces responseUser wholesale
        // rather than being merged field by field.
        startArgs.resultUser = responseUser
        // Intent生成
        val intent = Intent(this, UpdateUserInfoActivity::class.java)
        intent.putExtra("UpdateUserInfoActivity.ActivityStartArgs", startArgs)
        updateUserInfoActivityLauncher.launch(intent)
    }

    /**
     * お客様情報変更選択時
     */
    private fun setUpdateUserButtonOnClickListener() {
        this.updateUserButton.setOnSingleClickListener {
            startUpdateUserInfoActivity()
        }
    }

    /**
     * 変更完了後、戻る際に呼び出し
     */
    private val updateMailAddressLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                // As with the other launchers, cancelling the mail screen skips the merge, so the
                // previous address and its confirmation flag stay in effect.
                return@registerForActivityResult
            } else {
                // 中身なければ動かない
                val resultIntent = result.data!!
                // 送られてきたkeyを取り出す
                val mailAddressResult =
                        resultIntent.getSerializableExtra("UpdateMailAddressActivity.ActivityResultArgs") as UpdateMailAddressActivity.ActivityResultArgs

                // メールアドレスを更新する (a new address stays unconfirmed until its mail is answered)
                responseUser!!.emailStatus = responseUser!!.emailStatus && responseUser!!.email == mailAddressResult.mailAddress
                // The flag above must be computed before this assignment because it compares
                // against the old address: with emailStatus true, returning the same address A
                // keeps true, while returning a different address B yields false.
                responseUser!!.email = mailAddressResult.mailAddress

                // 変更内容を表示する
                showUserInfo(responseUser!!)

                // 変更内容を保存する
                val dataStore = UserDataStore(mContext = this)
                dataStore.storeUserDataToPreferences(responseUser!!)
            }
        }

    private fun startUpdateMailAddressActivity() {
        // 起動引数を生成
        val startArgs = UpdateMailAddressActivity.ActivityStartArgs()
        startArgs.resultUser = responseUser
        // The confirmation flag is passed separately from the user object; this method and the
        // mail launcher both dereference responseUser with !!, so they require a user to have been
        // loaded or restored first.
        startArgs.mailStatus = responseUser!!.emailStatus
        // Intent生成
        val intent = Intent(this, UpdateMailAddressActivity::class.java)
        intent.putExtra("UpdateMailAddressActivity.ActivityStartArgs", startArgs)
        updateMailAddressLauncher.launch(intent)
    }

    /**
     * メールアドレス変更選択時
     */
    private fun setUpdateMailButtonOnClickListener() {
        this.updateMailButton.setOnSingleClickListener {
            startUpdateMailAddressActivity()
        }
    }

    /**
     * 変更完了後、戻る際に呼び出し
     */
    private val updatePhoneNumberActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                // Cancelling the phone screen keeps the old number and its verification status
                // together.
                return@registerForActivityResult
            } else {
                // 中身なければ動かない
                val resultIntent = result.data!!
                // 送られてきたkeyを取り出す
                val reslutArgs =
                        resultIntent.getSerializableExtra("UpdatePhoneNumberActivity.ActivityResultArgs") as UpdatePhoneNumberActivity.ActivityResultArgs

                // 渡す値を取り出す
                responseUser!!.phoneNumber = reslutArgs.phoneNumber
                // The number and its verified flag both come from the phone screen's result, so a
                // new number carries whatever status that screen reports rather than the old one.
                responseUser!!.phoneNumberStatus = reslutArgs.validated

                // 変更内容を表示する
                showUserInfo(responseUser!!)

                // 変更内容を保存する
                val dataStore = UserDataStore(mContext = this)
                dataStore.storeUserDataToPreferences(responseUser!!)
            }
        }

    /**
     * 電話番号変更選択時
     */
    private fun setUpdateTellNumberButtonOnClickListener() {
        updateTellNumberButton.setOnSingleClickListener {
            startUpdatePhoneNumberActivity()
        }
    }

    private fun startUpdatePhoneNumberActivity() {
        // 起動引数を生成
        val startArgs = UpdatePhoneNumberActivity.ActivityStartArgs()
        // Only the current number is sent, as the initial value for the edit screen.
        startArgs.phoneNumber = responseUser!!.phoneNumber
        // Intent生成
        val intent = Intent(this, UpdatePhoneNumberActivity::class.java)
        intent.putExtra("UpdatePhoneNumberActivity.ActivityStartArgs", startArgs)
        updatePhoneNumberActivityLauncher.launch(intent)
    }

    /**
     * 変更完了後、戻る際に呼び出し
     */
    private val inputTacpoActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                // A cancelled pass-number screen ends the flow without re-launching, even when it
                // had been re-launched by a redisplay request before.
                return@registerForActivityResult
            } else {
                // 中身なければ動かない
                val resultIntent = result.data!!
                // 送られてきたkeyを取り出す
                val reslutArgs =
                        resultIntent.getSerializableExtra("InputTacpoActivity.ActivityResultArgs") as InputTacpoActivity.ActivityResultArgs

                // A redisplay request re-launches the same screen through this launcher and leaves
                // responseUser untouched; the loop ends only when the screen returns a number
                // without that request, or returns without RESULT_OK.
                if(reslutArgs.isRedisplay) {
                    this.startInputTacpoActivity()
                } else {
                    // 渡す値を取り出す
                    responseUser!!.tacpoNumber = reslutArgs.tacpoNo

                    // 変更内容を表示する
                    this.showUserInfo(responseUser!!)

                    // 変更内容を保存する
                    val dataStore = UserDataStore(mContext = this)
                    dataStore.storeUserDataToPreferences(responseUser!!)
                }
            }
        }

    private fun startInputTacpoActivity() {
        // Unlike the other edit screens, no start arguments are passed; the new number comes only
        // from the screen's result.
        val intent = Intent(this, InputTacpoActivity::class.java)
        inputTacpoActivityLauncher.launch(intent)
    }

    /**
     * 相乗りパス会員番号選択時
     */
    private fun setUpdateTacpoButtonOnClickListener() {
        updateTacpoButton.setOnSingleClickListener {
            this.startInputTacpoActivity()
        }
    }

    /**
     * 配車アプリ解除選択時
     */
    private fun setUnregisterButtonOnClickListener() {
        unregisterButton.setOnSingleClickListener {
            // ダイアログタイトル取得
            var title = getString(R.string.dialog_title_unregister_user_confirm)
            // ダイアログ文言取得
            var message = getString(R.string.dialog_msg_unregister_user_confirm)
            // キャンセルボタン文言取得
            var negativeText = getString(R.string.btn_unregister_user_cancel)
            // Cancel only dismisses the dialog. Only the confirm button reaches unRegisterUser, so
            // no unregister request is sent without confirmation.
            val negativeListener =
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            // 実行ボタン文言取得
            var positiveText = getString(R.string.btn_unregister_user_confirm)
            val positiveListener =
                    DialogInterface.OnClickListener { _, _ -> unRegisterUser() }
            // ダイアログ表示
            Utils.showDialog(
                this,
                title,
                message,
                negativeText,
                negativeListener,
                positiveText,
                positiveListener)
        }
    }

    /**
     * 前の状態を復元
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // The key check lets a bundle without a backup fall through, leaving responseUser null so
        // onCreate fetches from the API. That happens when the bundle was saved while the user was
        // still null.
        if ((savedInstanceState != null) && savedInstanceState.keySet()
                .contains(BackUpData.KEY)
        ) {
            // 保存しておいたResponseUserを復元します。
            val backUpData =
                savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            responseUser = backUpData.responseUser
        }
    }

    /**
     * 状態を保存
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is written while responseUser is null; that absence is what makes
        // restoreInstanceState skip the restore and onCreate refetch.
        if (responseUser != null) {
            val backUpData = BackUpData()
            backUpData.responseUser = responseUser
            outState.putSerializable(BackUpData.KEY, backUpData)
        }
    }

    /**
     * Serializable wrapper stored in the saved-state bundle under KEY; the ResponseUser it holds
     * must be serializable too for the bundle write to work.
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "ShowUserInfoActivity.BackUp"
        }

        var responseUser: GetUserResult.ResponseUser? = null
    }

    /**
     * 配車アプリ解除処理
     */
    private fun unRegisterUser() {
        // リクエストパラメータを生成
        val requestBody = UnregisterUserRequest()
        // Built from the same two values getUserInfo sends: a fixed company code and the app key
        // read from preferences.
        requestBody.unregisterUser.appCompanyCode = "000001"
        requestBody.unregisterUser.appKey = Utils.getAppKey(preferences)
        // manager生成
        val unregisterUserManager = UnregisterUserManager(
            this,
            preferences,
            requestBody,
            ::unRegisterUserCallback
        )
        // 動くプログレス表示
        Utils.showProgress(this, layoutInflater)
        // API通信
        unregisterUserManager.startProcess()
    }

    /**
     * 配車アプリ解除完了時コールバック
     */
    private fun unRegisterUserCallback(result: ConnectionHelper.Companion.Result<UnregisterUserResult>) {
        // 動くプログレス非表示
        runOnUiThread(Runnable {
            // Progress is dismissed first on every status, including the ignored else branch,
            // pairing with the showProgress in unRegisterUser; it goes through runOnUiThread so it
            // works on whichever thread the manager calls back.
            Utils.dismissProgress()
        })

        // エラーコード設定
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // errorCode falls back to OTHER_ERROR when the result has no data, so a result without a
        // body still maps to an error title and message; the TIMEOUT branch uses fixed strings
        // instead.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                // HTTP成功→API成功の場合
                if (result.data!!.success) {
                    LogUtils().d("API処理成功:")
                    // The token and app key are removed together, but only when a token is stored;
                    // without one the app key is left as is. closeApp runs in both cases.
                    if (preferences.contains(Constans.PREFERENCES_CODE.USER_TOKEN.value)) {
                        // SharedPreferencesからidToken（userTokenとして保管）削除
                        preferences.edit()
                            .remove(Constans.PREFERENCES_CODE.USER_TOKEN.value)
                            .remove(Constans.PREFERENCES_CODE.APP_KEY.value)
                            .apply()
                    }
                    // アプリ終了
                    closeApp()
                } else {
                    // HTTP成功→API失敗の場合
                    // エラーダイアログ表示
                    LogUtils().d("API処理失敗: errorCode = ${result.data!!.errorCode}")
                    // Exit gets a null listener, while retry calls unRegisterUser again, which
                    // builds a fresh request and shows progress anew.
                    runOnUiThread(Runnable {
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_exit), null,
                            getString(R.string.btn_retry),
                            DialogInterface.OnClickListener { _, _ ->
                                // リトライボタン押下時、もう一度解除処理呼び出し
                                unRegisterUser()
                            }
                        )
                    })
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // HTTP失敗の場合
                // エラーダイアログ表示
                val responseCode = ConnectionHelper.getResponseCode()
                // The HTTP response code is only logged; the dialog text comes from errorCode,
                // which is OTHER_ERROR unless the result carried data.
                LogUtils().d("HTTPエラー: ${responseCode}")
                runOnUiThread(Runnable {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_exit), null,
                        getString(R.string.btn_retry),
                        DialogInterface.OnClickListener { _, _ ->
                            // リトライボタン押下時、もう一度解除処理呼び出し
                            unRegisterUser()
                        }
                    )
                })
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // A timeout uses the shared connection-error title and timeout message rather than
                // mapping errorCode, and offers the same exit and retry buttons.
                runOnUiThread(Runnable {
                    // タイトル取得
                    val title =
                        getString(R.string.common_dialog_title_connecterror)
                    // メッセージ取得
                    val message =
                        getString(R.string.common_dialog_message_timeout)
                    // ダイアログ表示
                    Utils.showErrorDialog(this, title,
                        message,
                        getString(R.string.btn_exit), null,
                        getString(R.string.btn_retry),
                        DialogInterface.OnClickListener { _, _ ->
                            // リトライボタン押下時、もう一度解除処理呼び出し
                            unRegisterUser()
                        }
                    )
                })
            }
            else -> {
                // 何もせず
            }
        }
    }

    /**
     * アプリ終了
     */
    private fun closeApp() {
        // Posted to the UI thread because closeApp is reached from the unregister callback. The
        // dialog has only one button, so the only way out is closing the app.
        runOnUiThread(Runnable {
            // ダイアログタイトル取得
            val title =
                getString(R.string.dialog_title_unregister_user_end)
            // ダイアログ文言取得
            val message =
                getString(R.string.dialog_msg_unregister_user_end)
            // 実行ボタン文言取得
            val positiveText =
                getString(R.string.btn_close)
            // 実行ボタン押下リスナー
            val positiveListener =
                DialogInterface.OnClickListener { dialog, _ ->
                    // アプリ終了
                    dialog.dismiss();
                    // finishAffinity finishes this activity and the ones below it in the task with
                    // the same affinity; the process is then killed, so nothing after this
                    // listener runs.
                    finishAffinity();
                    android.os.Process.killProcess(android.os.Process.myPid()); // OSに残らないようプロセスを終了
                }
            // ダイアログ表示
            Utils.showDialog(
                this,
                title,
                message,
                positiveText,
                positiveListener
            )
        })
    }



    /**
     * ユーザ情報API.
     */
    private fun getUserInfo() {
        // APIリクエスト生成.
        val request = GetUserRequest()
        // The request pairs the app key from preferences with the same fixed company code that
        // unRegisterUser sends.
        request.getUser.appKey = Utils.getAppKey(preferences = preferences)
        request.getUser.appCompanyCode = "000001"
        // manager生成.
        val manager = GetUserManager(
            context = this
            , preferences = preferences
            , request = request
            , callback = ::getUserCallback)
        // 動くプログレス表示.
        runOnUiThread {
            // Showing the progress is posted to the UI thread, so getUserInfo can also be called from
            // a dialog retry.
            Utils.showProgress(this, layoutInflater)
        }
        // API通信.
        manager.startProcess(Constans.PROCESS_NAME.GET_USER_INFO, null)
    }

    /**
     * ユーザ情報API コールバック.
     */
    private fun getUserCallback(result: ConnectionHelper.Companion.Result<GetUserResult>) {
        // 動くプログレス非表示
        runOnUiThread {
            // Paired with the showProgress in getUserInfo and dismissed before the status is
            // inspected, so every outcome, including the ignored else branch, clears the spinner.
            Utils.dismissProgress()
        }

        // エラーコード設定.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                // HTTP成功→API成功の場合
                if (result.data!!.success) {
                    LogUtils().d("API処理成功:")
                    // responseUser is assigned right away, before the posted redraw and save run,
                    // so a later onSaveInstanceState backs up the fetched user.
                    responseUser = result.data!!.response

                    // UI操作をするため、UIスレッドで.
                    runOnUiThread {
                        // Display and persistence read result.data.response directly, the same
                        // object just stored in responseUser.
                        showUserInfo(result.data!!.response!!)

                        // ユーザデータをSharedPreferencesに保存
                        val dataStore = UserDataStore(mContext = this)
                        dataStore.storeUserDataToPreferences(result.data!!.response!!)
                    }

                } else {
                    LogUtils().d("API処理失敗: errorCode = ${result.data!!.errorCode}")
                    // HTTP成功→API失敗の場合
                    // エラーダイアログ表示.
                    runOnUiThread {
                        // An API-level failure offers retry through getUserInfo, which builds a
                        // new request and posts the progress again; exit has no listener in this
                        // dialog.
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_exit), null,
                            getString(R.string.btn_retry),
                            DialogInterface.OnClickListener { _, _ ->
                                getUserInfo()
                            }
                        )
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // HTTP失敗の場合
                // エラーダイアログ表示
                val responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー: ${responseCode}")
                runOnUiThread {
                    // Unlike the other error dialogs in this activity, the exit button for an HTTP
                    // failure also calls finish, closing this screen.
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_exit)
                        , DialogInterface.OnClickListener { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        DialogInterface.OnClickListener { _, _ ->
                            // リトライボタン押下時、もう一度ユーザ情報取得処理呼び出し
                            getUserInfo()
                        }
                    )
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // As in unRegisterUserCallback, a timeout shows fixed connection-error texts, with
                // exit doing nothing beyond closing the dialog and retry calling getUserInfo.
                runOnUiThread {
                    // タイトル取得
                    val title = getString(R.string.common_dialog_title_connecterror)
                    // メッセージ取得
                    val message =
                        getString(R.string.common_dialog_message_timeout)
                    // ダイアログ表示
                    Utils.showErrorDialog(
                        this, title,
                        message,
                        getString(R.string.btn_exit), null,
                        getString(R.string.btn_retry),
                        DialogInterface.OnClickListener { _, _ ->
                            // リトライボタン押下時、もう一度ユーザ情報取得処理呼び出し
                            getUserInfo()
                        }
                    )
                }
            }
            else -> {
                // 何もせず
            }
        }
    }

    /**
     * ユーザー情報表示.
     */
    private fun showUserInfo(responseUser: GetUserResult.ResponseUser) {
        // The parameter shadows the field, so callers can pass either responseUser or an object
        // just returned; every view is overwritten on each call.
        LogUtils().d()

        tellNumberPreview.text = responseUser.phoneNumber

        passengerNamePreview.text = responseUser.passengerName

        kanjiNamePreview.text = responseUser.kanjiName

        englishNamePreview.text = responseUser.englishName

        val gender = Constans.SELECT_GENDER.values()
        // gender is a 1-based position in SELECT_GENDER's declaration order: 1 shows the first
        // constant's value, 2 the second; 0 or a number past the last constant throws an index
        // error.
        genderPreview.text = gender[responseUser.gender!! - 1].value


        // birthday is read as an eight-digit year-month-day string: characters 0–3 give the year,
        // 4–5 the month and 6–7 the day, and toInt turns a month field of "03" into 3. A shorter
        // string throws.
        val year = responseUser.birthday!!.substring(0, 4).toInt()
        val month = responseUser.birthday!!.substring(4, 6).toInt()
        val day = responseUser.birthday!!.substring(6, 8).toInt()

        // 年月日のフォーマットを変更
        birthDatePreview.text = Utils.getDaysString(year, month, day)

        // メールアドレス
        mailPreview.text = responseUser.email
        // A null address hides the status label entirely. Otherwise it shows confirmed or
        // unconfirmed from emailStatus, the flag the mail launcher resets when the address
        // changes.
        if (responseUser.email == null) {// 未登録のとき
            passwordPreview.visibility = View.GONE
        } else {
            passwordPreview.visibility = View.VISIBLE
            if (responseUser.emailStatus) {
                // 認証済みのとき
                passwordPreview.setText(R.string.autherized)
            } else {
                // 未認証
                passwordPreview.setText(R.string.unauthed_account)
            }
        }

        // 相乗り乗車券番号
        tacpoPreview.text = responseUser.tacpoNumber
    }

    /**
     * The header back button also routes here, so both ways of leaving log the event and close the
     * screen in the same way.
     */
    override fun onBackPressed() {
        LogUtils().d()
        super.onBackPressed()
        finish()
    }
}
