/*
 * Lets the user register a card number with a password, or remove the one already registered, and
 * reports the outcome to the calling screen. onCreate restores args, binds the views and calls
 * showTacpoInfo, which fetches the user from the server. If the user already has a number, the
 * screen shows it read-only with the delete row. Otherwise it installs input filters and editor
 * listeners and shows the add row. Add, delete and fetch each pass their request to a manager
 * whose callback moves to the UI thread and then either runs a success lambda or shows an error
 * dialog whose retry button repeats the same call. The shared args.tacpoNo is handed back through
 * backActivity when the screen finishes, so restoreInstanceState must run before any code that
 * dereferences args with !!.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.AddTacpoCardManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.DeleteTacpoCardManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetUserManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleEditorActionListener
import jp.co.zalvetia.smart.Main.model.api.AddTacpoCardRequest
import jp.co.zalvetia.smart.Main.model.api.AddTacpoCardResult
import jp.co.zalvetia.smart.Main.model.api.DeleteTacpoCardRequest
import jp.co.zalvetia.smart.Main.model.api.DeleteTacpoCardResult
import jp.co.zalvetia.smart.Main.model.api.GetUserRequest
import jp.co.zalvetia.smart.Main.model.api.GetUserResult

class InputTacpoActivity : BaseActivity() {

    /**
     * Carries the card number for this screen. It survives recreation only through BackUpData in
     * the saved-state bundle.
     */
    class Args : Serializable {
        var tacpoNo: String? = null
        companion object {
            const val KEY = "InputTacpoActivity.SendData"
        }
    }

    /**
     * Wraps args so that onSaveInstanceState can store it under one key and restoreInstanceState
     * can read it back.
     */
    class BackUpData : Serializable {
        var args: Args? = null
        companion object {
            const val KEY = "InputTacpoActivity.BackUp"
        }
    }

    /**
     * Result payload for the caller. isRedisplay is true only on the two success paths (after add
     * or delete) and false on back or when the fetch error dialog is closed.
     */
    class ActivityResultArgs : Serializable {
        var tacpoNo: String? = null
        var isRedisplay: Boolean = false
        companion object {
            const val KEY = "InputTacpoActivity.ActivityResultArgs"
        }
    }

    /**
     * Opened by the banner tap. startBannerActivity skips it when blank.
     */
    private var linkUrl: String = "https://shuttle.taxi-app.example/tacpo/?at=new/"
    private lateinit var preferences : SharedPreferences
    /**
     * Assigned by restoreInstanceState before anything else reads it. Later code dereferences it
     * with !!, so it must not be read before onCreate has run.
     */
    var args: Args? = null
    private lateinit var tacpoNoTextBox : EditText
    private lateinit var passwordBox : EditText
    private lateinit var addButton : AppCompatTextView
    private lateinit var deleteButton : AppCompatTextView

    /**
     * restoreInstanceState runs before the layout is set so that args exists first. The views are
     * looked up before the listeners that use them are wired, and showTacpoInfo comes last because
     * its result touches both views and args.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.activity_input_tacpo)

        // The app key read from these preferences goes into every request, and the same
        // preferences object is passed to each manager.
        preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        setTabHeader(getString(R.string.input_tacpo), Constans.HEADER_TYPE.NOTHING_COLOR)
        CommonFunction.menuHide(this)
        backButton.setOnSingleClickListener {
            onBackPressed()
        }
        tacpoNoTextBox = findViewById(R.id.tacpoNoTextBox)
        passwordBox = findViewById(R.id.passwordBox)
        addButton = findViewById(R.id.addButton)
        deleteButton = findViewById(R.id.deleteButton)
        setBannerOnClickListener(findViewById<ImageView>(R.id.banner))

        addButtonOnClickListener()
        deleteButtonOnClickListener()

        // Starts the user fetch. The add and delete rows stay in their layout defaults until the
        // result arrives.
        showTacpoInfo()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Uses a fresh, empty Args when there is no bundle or the bundle lacks BackUpData.KEY (first
     * launch). Otherwise it takes the args saved by onSaveInstanceState, so a number fetched
     * earlier is kept across recreation.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        val logUtils =  LogUtils()
        logUtils.d("restoreInstanceState: ")
        if (savedInstanceState == null || !savedInstanceState.keySet().contains(BackUpData.KEY)) {
            args = Args()
        } else {
            args = (savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData).args
        }
    }

    /**
     * Saves the current args so that restoreInstanceState can hand it back after the activity is
     * recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)
        val data = BackUpData()
        data.args = args
        outState.putSerializable(BackUpData.KEY, data)
    }

    private fun setBannerOnClickListener(view: ImageView) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startBannerActivity()
        }
    }

    private fun startBannerActivity(){
        LogUtils().d()
        if (linkUrl.isNotBlank()) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl))
            startActivity(intent)
        }
    }

    /**
     * Installed only in the unregistered state. When the number is invalid, the listener hides the
     * keyboard and returns true to consume the action; when it is valid, it returns false so the
     * default IME action still happens.
     */
    private fun tacpoNoTextBoxOnEditorActionListener(){

        tacpoNoTextBox.setOnSingleEditorActionListener { textView, actionId, keyEvent ->
            if (!isTacpoNoValidations()) {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(tacpoNoTextBox.windowToken, 0)
                true
            } else {
                false
            }
        }
    }

    /**
     * Accepts exactly sixteen digits: the prefix 84100, then one of 0, 1, 3, 4 or 7, then ten more
     * digits. The ${'$'} inside the raw string yields a literal end anchor. For example,
     * 8410031234567890 passes, while 8410021234567890 fails at the sixth digit. On failure it
     * shows the input-error dialog and returns false.
     */
    private fun isTacpoNoValidations(): Boolean {
        var logUtils =  LogUtils()
        logUtils.d(tacpoNoTextBox.text.toString())
        if ("""^84100[01347][0-9]{10}${'$'}""".toRegex().matches(tacpoNoTextBox.text)) return true

        // Posts the dialog to the UI thread. If the caller is already on the UI thread, it runs at
        // once.
        runOnUiThread {
            Utils.showErrorDialog(
                this,
                getString(R.string.common_dialog_title_inputerror),
                getString(R.string.common_dialog_message_addtacpocardfailed),
                getString(R.string.btn_close),
                { dialog, _ -> dialog.dismiss() }
            )
        }
        return false
    }

    /**
     * Mirrors the number listener: it hides the keyboard and consumes the action only when the
     * password is invalid.
     */
    private fun passwordBoxOnEditorActionListener(){


        passwordBox.setOnSingleEditorActionListener { textView, actionId, keyEvent ->
            if (!isPasswordValidations()) {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(passwordBox.windowToken, 0)
                true
            } else {
                false
            }
        }
    }

    /**
     * Requires at least one character, every one a printable ASCII character other than space; the
     * four ranges cover all the symbol blocks. For example, abc!9 passes, while ab c fails on the
     * space and an empty box fails on the +.
     */
    private fun isPasswordValidations(): Boolean {
        var logUtils =  LogUtils()
        logUtils.d()
        if ("""^[0-9a-zA-Z!-/:-@\[-`{-~]+${'$'}""".toRegex().matches(passwordBox.text)) return true

        runOnUiThread {
            Utils.showErrorDialog(
                this,
                getString(R.string.common_dialog_title_inputerror),
                getString(R.string.common_dialog_message_addtacpocardfailed),
                getString(R.string.btn_close),
                { dialog, _ ->  dialog.dismiss()}
            )
        }
        return false
    }

    /**
     * The && short-circuits, so an invalid number stops the check before the password is tested
     * and only one error dialog appears. On success, the finish dialog's button returns to the
     * caller with isRedisplay true.
     */
    private fun addButtonOnClickListener(){
        addButton.setOnSingleClickListener {
            if (isTacpoNoValidations() && isPasswordValidations()) {
                addTacpoCard {
                    Utils.showDialog(this
                        , ""
                        , getString(R.string.message_tacpo_set_finish)
                        , getString(R.string.btn_close)
                        , { dialog, which ->
                            LogUtils().d()
                            backActivity(true)
                        }
                    )
                }
            }
        }
    }

    /**
     * The confirmation dialog's close button has a null listener and only closes the dialog. The
     * unset button sends the delete request, and after success the finish dialog returns to the
     * caller with isRedisplay true.
     */
    private fun deleteButtonOnClickListener(){
        LogUtils().d()
        deleteButton.setOnSingleClickListener {
            LogUtils().d()
            Utils.showDialog(this
                , getString(R.string.dialog_title_tacpo_delete)
                , getString(R.string.dialog_message_tacpo_delete)
                , getString(R.string.btn_close)
                , null
                , getString(R.string.dialog_button_unset)
                , { dialog, which ->
                    LogUtils().d()
                    deleteTacpoCard {
                        // Cleared before backActivity runs, so the caller receives a null number
                        // after a removal.
                        args!!.tacpoNo = null
                        Utils.showDialog(this
                        , ""
                        , getString(R.string.dialog_message_tacpo_unset_finish)
                        , getString(R.string.btn_close)
                        , { dialog, which ->
                            LogUtils().d()
                            backActivity(true)
                            }
                        )
                    }
                }
            )
        }
    }

    /**
     * The progress indicator shown here is dismissed inside getUserCallBack before this lambda
     * runs. The lambda already runs on the UI thread because getUserCallBack calls it inside
     * runOnUiThread, so the inner runOnUiThread executes inline.
     */
    private fun showTacpoInfo(){
        LogUtils().d()
        Utils.showProgress(this, layoutInflater)
        getUser { result ->
            LogUtils().d()
            // Runs for both branches, so a null or empty number from the server also replaces any
            // number restored from saved state.
            args!!.tacpoNo = result.tacpoNumber
            runOnUiThread {
                LogUtils().d()
                if (!result.tacpoNumber.isNullOrEmpty()) {
                    args!!.tacpoNo = result.tacpoNumber
                    tacpoNoTextBox.setText(result.tacpoNumber)
                    // Fills the box with a fixed mask of 32 asterisks, not the real password. Its
                    // length says nothing about the stored password.
                    passwordBox.setText("*".repeat(32))
                    addButton.isEnabled = false
                    findViewById<LinearLayout>(R.id.addButtonRow).visibility = LinearLayout.GONE
                    deleteButton.isEnabled = true
                    findViewById<LinearLayout>(R.id.deleteButtonRow).visibility = LinearLayout.VISIBLE
                } else {
                    // An InputFilter returns cs to accept the inserted chunk or an empty string to
                    // reject all of it. Only the inserted text is tested, not the resulting
                    // content. For example, typing 5 is accepted, while pasting 12a is dropped
                    // whole. The total length is capped by the next filter.
                    val TACPO_NO_FILTER = InputFilter { cs, start, end, spanned, dstart, dend ->
                        val str = cs.toString()
                        if ("""^[0-9]{0,16}$""".toRegex().matches(str)) cs else ""
                    }
                    val TACPO_NO_LENGTH_FILTER = InputFilter.LengthFilter(Constans.MAX_LENGTH_TACPO)
                    // Filters apply in array order: digits are checked first, then the length cap
                    // from Constans.MAX_LENGTH_TACPO.
                    tacpoNoTextBox.filters = arrayOf(TACPO_NO_FILTER, TACPO_NO_LENGTH_FILTER)
                    tacpoNoTextBoxOnEditorActionListener()
                    // Uses the same character set as isPasswordValidations. A deletion passes an
                    // empty cs, which fails the + and so returns an empty string, the same text as
                    // the deletion itself, so deleting still works.
                    val TACPO_PASSWORD_FILTER = InputFilter { cs, start, end, spanned, dstart, dend ->
                        val str = cs.toString()
                        if ("""^[0-9a-zA-Z!-/:-@\[-`{-~]+${'$'}""".toRegex().matches(str)) cs else ""
                    }
                    passwordBox.filters = arrayOf(TACPO_PASSWORD_FILTER)
                    // Masks typed characters only in this state. In the registered state, the box
                    // just shows the asterisk string.
                    passwordBox.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    passwordBoxOnEditorActionListener()
                    addButton.isEnabled = true
                    findViewById<LinearLayout>(R.id.addButtonRow).visibility = LinearLayout.VISIBLE
                    deleteButton.isEnabled = false
                    findViewById<LinearLayout>(R.id.deleteButtonRow).visibility = LinearLayout.GONE
                }
            }
        }
    }

    /**
     * Sends the fixed company code with the app key. Every retry from getUserCallBack calls this
     * again with the same success callback, so the result still flows into showTacpoInfo's lambda.
     */
    private fun getUser(onSuccessCallback: (GetUserResult.ResponseUser) -> Unit) {
        LogUtils().d()
        val getUserRequest = GetUserRequest()
        getUserRequest.getUser.appCompanyCode = "000001"
        getUserRequest.getUser.appKey = Utils.getAppKey(preferences)
        val getUserManger = GetUserManager(this, preferences, getUserRequest) { result ->
            getUserCallBack(result, onSuccessCallback)
        }
        getUserManger.start()
    }

    /**
     * errorCode falls back to OTHER_ERROR when the response has no data, for example on a failed
     * connection. In every error case, close calls backActivity(false), which ends the screen
     * because no number can be shown, and retry shows progress and fetches again. Statuses other
     * than the three handled leave the dialogs and the progress indicator as they are.
     */
    private fun getUserCallBack(result: ConnectionHelper.Companion.Result<GetUserResult>, onSuccessCallback: (GetUserResult.ResponseUser) -> Unit) {
        LogUtils().d()
        // エラーコードの取得(エラー時のみ有効)
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        runOnUiThread {
            when (result.status) {
                // 【ステータス】成功
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    // Assumes a SUCCESS status always carries data, and that success true carries
                    // a response, because of the !! on the next lines.
                    if (result.data!!.success) {
                        // 取得成功
                        Utils.dismissProgress()
                        val response = result.data!!.response
                        onSuccessCallback(response!!)
                    } else {
                        // エラーダイアログ表示
                        Utils.dismissProgress()
                        Utils.showErrorDialog(this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this,null, errorCode),
                            getString(R.string.btn_close),
                            { _, _ -> backActivity(false) },
                            getString(R.string.btn_retry),
                            { _, _ ->
                                // 再試行
                                Utils.showProgress(this, layoutInflater)
                                getUser(onSuccessCallback)
                            }
                        )
                    }
                }
                // 【ステータス】エラー
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // エラーダイアログ表示
                    Utils.dismissProgress()

                    Utils.showErrorDialog(this, Utils.getErrorTitle(this,null, errorCode)
                        , Utils.getErrorMessage(this, null, errorCode)
                        , getString(R.string.btn_close)
                        , { _, _ -> backActivity(false) },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getUser(onSuccessCallback) }
                    )
                }
                // 【ステータス】タイムアウト
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    // エラーダイアログ表示
                    Utils.dismissProgress()
                    val dialogTitle = getString(R.string.common_dialog_title_connecterror)
                    val dialogMessage = getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(this, dialogTitle, dialogMessage
                        , getString(R.string.btn_close), { _, _ -> backActivity(false) },
                        getString(R.string.btn_retry)) { _, _ ->
                        Utils.showProgress(this, layoutInflater)
                        getUser(onSuccessCallback)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Reads both boxes at call time. A retry therefore resends whatever the fields hold when the
     * retry button is pressed.
     */
    private fun addTacpoCard(onSuccessCallback: () -> Unit) {
        LogUtils().d()
        val addTacpoCardRequest = AddTacpoCardRequest()
        addTacpoCardRequest.addTacpoCard.appKey = Utils.getAppKey(preferences)
        addTacpoCardRequest.addTacpoCard.cardNo = tacpoNoTextBox.text.toString()
        addTacpoCardRequest.addTacpoCard.password = passwordBox.text.toString()
        val addTacpoCardManger = AddTacpoCardManager(this, preferences, addTacpoCardRequest) { result ->
            addTacpoCardCallBack(result, onSuccessCallback)
        }
        addTacpoCardManger.startProcess()
    }

    /**
     * Unlike the fetch callback, closing an error dialog here only dismisses it, so the user stays
     * on the screen to correct the input. The G00102 check runs only after success is false, and
     * it shows a dedicated message with no retry button.
     */
    private fun addTacpoCardCallBack(result: ConnectionHelper2.Companion.Result<AddTacpoCardResult>, onSuccessCallback: () -> Unit) {
        LogUtils().d()
        // エラーコードの取得(エラー時のみ有効)
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        runOnUiThread {
            when (result.status) {
                // 【ステータス】成功
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    if (result.data!!.success) {
                        // 登録成功
                        Utils.dismissProgress()
                        onSuccessCallback()
                    } else if (result.data!!.errorCode == "G00102") {
                        // エラーコードG00102の場合は専用メッセージを表示
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            this,
                            "",
                            getString(R.string.dialog_message_tacpo_set_error),
                            getString(R.string.btn_close),
                            { dialog, _ -> dialog.dismiss() }
                        )
                    } else {
                        // エラーダイアログ表示
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_close),
                            { dialog, _ -> dialog.dismiss() },
                            getString(R.string.btn_retry),
                            { _, _ ->
                                // 再試行
                                Utils.showProgress(this, layoutInflater)
                                addTacpoCard(onSuccessCallback)
                            }
                        )
                    }
                }
                // 【ステータス】エラー
                ConnectionHelper2.Companion.Result.Status.FAILED -> {
                    // The HTTP code is only logged. The dialog text is chosen from errorCode,
                    // which here is usually the OTHER_ERROR fallback because data is missing.
                    val httpErrorCode = result.responseCode
                    LogUtils().d("HTTPエラー: $httpErrorCode")
                    // エラーダイアログ表示
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_close),
                        { dialog, _ -> dialog.dismiss() },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            // 再試行
                            Utils.showProgress(this, layoutInflater)
                            addTacpoCard(onSuccessCallback)
                        }
                    )
                }
                // 【ステータス】タイムアウト
                ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    // エラーダイアログ表示
                    Utils.dismissProgress()
                    val dialogTitle = getString(R.string.common_dialog_title_connecterror)
                    val dialogMessage = getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(
                        this,
                        dialogTitle,
                        dialogMessage,
                        getString(R.string.btn_close),
                        { dialog, _ -> dialog.dismiss() },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            // 再試行
                            Utils.showProgress(this, layoutInflater)
                            addTacpoCard(onSuccessCallback)
                        }
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * The request carries only the app key. No card number is read from the boxes.
     */
    private fun deleteTacpoCard(onSuccessCallback: () -> Unit) {
        LogUtils().d()
        val deleteTacpoCardRequest = DeleteTacpoCardRequest()
        deleteTacpoCardRequest.deleteTacpoCard.appKey = Utils.getAppKey(preferences)
        val deleteTacpoCardManger = DeleteTacpoCardManager(this, preferences, deleteTacpoCardRequest) { result ->
            deleteTacpoCardCallBack(result, onSuccessCallback)
        }
        deleteTacpoCardManger.startProcess()
    }

    /**
     * Same shape as the add callback without a special error code: close keeps the screen open,
     * and retry shows progress and sends the delete again.
     */
    private fun deleteTacpoCardCallBack(result: ConnectionHelper2.Companion.Result<DeleteTacpoCardResult>, onSuccessCallback: () -> Unit) {
        LogUtils().d()
        // エラーコードの取得(エラー時のみ有効)
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        runOnUiThread {
            when (result.status) {
                // 【ステータス】成功
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    if (result.data!!.success) {
                        // 削除成功
                        Utils.dismissProgress()
                        onSuccessCallback()
                    } else {
                        // エラーダイアログ表示
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_close),
                            { dialog, _ -> dialog.dismiss() },
                            getString(R.string.btn_retry),
                            { _, _ ->
                                // 再試行
                                Utils.showProgress(this, layoutInflater)
                                deleteTacpoCard(onSuccessCallback)
                            }
                        )
                    }
                }
                // 【ステータス】エラー
                ConnectionHelper2.Companion.Result.Status.FAILED -> {
                    val httpErrorCode = result.responseCode
                    LogUtils().d("HTTPエラー: $httpErrorCode")
                    // エラーダイアログ表示
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_close),
                        { dialog, _ -> dialog.dismiss() },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            // 再試行
                            Utils.showProgress(this, layoutInflater)
                            deleteTacpoCard(onSuccessCallback)
                        }
                    )
                }
                // 【ステータス】タイムアウト
                ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    // エラーダイアログ表示
                    Utils.dismissProgress()
                    val dialogTitle = getString(R.string.common_dialog_title_connecterror)
                    val dialogMessage = getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(
                        this,
                        dialogTitle,
                        dialogMessage,
                        getString(R.string.btn_close),
                        { dialog, _ -> dialog.dismiss() },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            // 再試行
                            Utils.showProgress(this, layoutInflater)
                            deleteTacpoCard(onSuccessCallback)
                        }
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * backActivity stores RESULT_OK with isRedisplay false and calls finish before the default
     * back handling runs.
     */
    override fun onBackPressed() {
        LogUtils().d()
        backActivity(false)
        super.onBackPressed()
    }
    /**
     * On release of the back key, it also records the false result. The event is always passed on
     * to super, so the normal back handling still runs.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        LogUtils().d()
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            backActivity(false)
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Reuses the activity's own launching intent as the result, so any extras it came with go back
     * to the caller along with ActivityResultArgs. The result code is always RESULT_OK, so the
     * caller tells the outcomes apart by isRedisplay. The no-animation flag is added only on the
     * success paths. The !! requires restoreInstanceState to have run.
     */
    fun backActivity(isRedisplay: Boolean){
        LogUtils().d()
        val activityResultArgs = ActivityResultArgs()
        activityResultArgs.tacpoNo = args!!.tacpoNo
        activityResultArgs.isRedisplay = isRedisplay
        intent.putExtra(ActivityResultArgs.KEY, activityResultArgs)
        if (isRedisplay) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
