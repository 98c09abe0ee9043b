/*
 * Lets the user edit their profile's kana, kanji and alphabet names, gender and birth date, then
 * sends the changes to the server and hands the refreshed profile back to the caller. Each row
 * opens its own child screen through a result launcher. The returned value is written into the
 * shared args.updateUserRequest.updateUser and into the matching preview view. The update button
 * checks the kana name, then runs UpdateUserManager. On success it runs GetUserManager, and that
 * response goes back through setResult before finish. args is built in restoreInstanceState,
 * either from the saved BackUpData or from the ActivityStartArgs extra, and is the only state
 * saved across recreation.
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.common.Validations
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetUserManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.UpdateUserManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetUserRequest
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.api.UpdateUserRequest
import jp.co.zalvetia.smart.Main.model.api.UpdateUserResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectOfGenderActivity

@Suppress("UNCHECKED_CAST")
class UpdateUserInfoActivity : BaseActivity() {

    private lateinit var kanaLabel: AppCompatTextView
    private lateinit var kanjiLabel: AppCompatTextView
    private lateinit var alphabetLabel: AppCompatTextView
    private lateinit var kanaPreview: AppCompatTextView
    private lateinit var kanjiPreview: AppCompatTextView
    private lateinit var alphabetPreview: AppCompatTextView
    private lateinit var birthDatePreview: AppCompatTextView
    private lateinit var genderPreview: AppCompatTextView

    private lateinit var userKanaRow: LinearLayout
    private lateinit var userKanjiRow: LinearLayout
    private lateinit var userAlphabetRow: LinearLayout
    private lateinit var genderRow: LinearLayout
    private lateinit var birthDateRow: LinearLayout

    private lateinit var updateButton: AppCompatTextView

    /**
     * Holds the whole editable state. It is assigned in restoreInstanceState at the end of
     * onCreate, and every launcher, listener and onSaveInstanceState dereferences it with !!, so
     * it must be set before any of them runs.
     */
    private var args: Args? = null
    /**
     * Opened in onCreate. It is the source of the app key for both API requests and is also passed
     * to both managers.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity reaches STARTED. Each editable field has its own launcher, so results are
     * routed by launcher rather than by the settingNumber that comes back.
     */
    private val inputText2ActivityForUserNameKanaLauncher: ActivityResultLauncher<Intent>? =
        registerForActivityResult(StartActivityForResult()
        ) { result: ActivityResult? ->
            if (result != null) {
                // A result that is not OK, or that lacks the extra, leaves both args and the
                // preview unchanged, so cancelling the child screen keeps the previous value.
                if (result.resultCode == Activity.RESULT_OK) {
                    LogUtils().d("RESULT_OK")

                    result.data?.getSerializableExtra("InputTextActivity.SendData")?.let {
                        val tempArgs: InputTextActivity.Args = it as InputTextActivity.Args
                        LogUtils().d("tempArgs.settingNumber" + tempArgs.settingNumber)
                        // Kana text is stored in passengerName. The update button validates
                        // kanaPreview rather than this field, so the preview and the field must be
                        // updated together as here.
                        this.args!!.updateUserRequest.updateUser.passengerName = tempArgs.initialText
                        kanaPreview.setText(tempArgs.initialText)
                    }
                }
            }
            LogUtils().d("RESULT_CANCEL")
        }

    private val inputText2ActivityForUserNameKanjiLauncher: ActivityResultLauncher<Intent>? =
        registerForActivityResult(StartActivityForResult()
        ) { result: ActivityResult? ->
            if (result != null) {
                if (result.resultCode == Activity.RESULT_OK) {
                    LogUtils().d("RESULT_OK")

                    result.data?.getSerializableExtra("InputTextActivity.SendData")?.let {
                        val tempArgs: InputTextActivity.Args = it as InputTextActivity.Args
                        LogUtils().d("tempArgs.settingNumber" + tempArgs.settingNumber)
                        // Kanji text goes to kanjiName and to its preview. The update button does
                        // not check it.
                        this.args!!.updateUserRequest.updateUser.kanjiName = tempArgs.initialText
                        kanjiPreview.setText(tempArgs.initialText)
                    }
                }
            }
            LogUtils().d("RESULT_CANCEL")
        }

    private val inputText2ActivityForUserNameEnglishLauncher: ActivityResultLauncher<Intent>? =
        registerForActivityResult(StartActivityForResult()
        ) { result: ActivityResult? ->
            if (result != null) {
                if (result.resultCode == Activity.RESULT_OK) {
                    LogUtils().d("RESULT_OK")

                    result.data?.getSerializableExtra("InputTextActivity.SendData")?.let {
                        val tempArgs: InputTextActivity.Args = it as InputTextActivity.Args
                        LogUtils().d("tempArgs.settingNumber" + tempArgs.settingNumber)
                        // Alphabet text goes to englishName and to its preview. The update button
                        // does not check it.
                        this.args!!.updateUserRequest.updateUser.englishName = tempArgs.initialText
                        alphabetPreview.setText(tempArgs.initialText)
                    }
                }
            }
            LogUtils().d("RESULT_CANCEL")
        }

    /**
     * Receives the selection from SelectOfGenderActivity and stores the numeric genderType, not
     * the label.
     */
    private val genderLauncher: ActivityResultLauncher<Intent>? =
        registerForActivityResult(StartActivityForResult()
        ) { result: ActivityResult? ->
            if (result != null) {
                if (result.resultCode == Activity.RESULT_OK) {
                    LogUtils().d("RESULT_OK")

                    result.data?.getSerializableExtra("SelectOfGenderActivity.SendData")?.let {
                        val tempArgs: SelectOfGenderActivity.GenderSelectArgs = it as SelectOfGenderActivity.GenderSelectArgs
                        this.args!!.updateUserRequest.updateUser.gender = tempArgs.genderType
                        // genderType is a 1-based index into SELECT_GENDER's declaration order.
                        // For example, genderType 2 maps to values()[1], the second constant. A
                        // value of 0 or above the constant count would throw
                        // ArrayIndexOutOfBoundsException.
                        val lableGender: Constans.SELECT_GENDER = Constans.SELECT_GENDER.values()[tempArgs.genderType - 1]
                        genderPreview.text = lableGender.value
                    }
                }
            }
            LogUtils().d("RESULT_CANCEL")
        }

    /**
     * Receives the picked birth date and keeps two renderings of it: a compact string for the
     * request and a display string for the preview.
     */
    private val timeLauncher: ActivityResultLauncher<Intent>? =
        registerForActivityResult(StartActivityForResult()
        ) { result: ActivityResult? ->
            if (result != null) {
                if (result.resultCode == Activity.RESULT_OK) {
                    LogUtils().d("RESULT_OK")

                    result.data?.getSerializableExtra("SelectBirthDateActivity.SendData")?.let {
                        val tempArgs: SelectBirthDateActivity.Args = it as SelectBirthDateActivity.Args
                        // Other readers of birthday slice it at offsets 0–4, 4–6 and 6–8 as year,
                        // month and day. The string stored here must keep that layout; for example
                        // 1990, 3, 7 has to read back as "19900307".
                        this.args!!.updateUserRequest.updateUser.birthday =
                            Utils.getSimpleDaysString(tempArgs.birthDate!!.year, tempArgs.birthDate!!.month, tempArgs.birthDate!!.day)
                        // The preview uses the display format, so showUserInfo must re-derive this
                        // text from the compact string rather than copy it.
                        birthDatePreview.text = Utils.getDaysString(tempArgs.birthDate!!.year, tempArgs.birthDate!!.month, tempArgs.birthDate!!.day)
                    }
                }
            }
            LogUtils().d("RESULT_CANCEL")
        }

    /**
     * Views are bound and listeners attached before restoreInstanceState runs. showUserInfo writes
     * into the lateinit previews, so restoring any earlier would hit uninitialized properties.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.update_user_info_layout)

        this.setTabHeader(this.getString(R.string.update_user_info), Constans.HEADER_TYPE.NOTHING_COLOR)
        // This screen hides the shared header's menu button and only offers back.
        findViewById<AppCompatImageView>(R.id.menuButton).visibility = View.GONE

        // ID Settings
        kanaLabel = findViewById(R.id.kanaLabel)
        // Row labels are set in code from string resources rather than left to the layout.
        kanaLabel.setText(R.string.lbl_name_kana)
        kanjiLabel = findViewById(R.id.kanjiLabel)
        kanjiLabel.setText(R.string.lbl_name_kanji)
        alphabetLabel = findViewById(R.id.alphabetLabel)
        alphabetLabel.setText(R.string.lbl_name_alphabet)

        kanaPreview = findViewById(R.id.kanaPreview)
        // Kana, gender and birth date get a gray "required" hint. Kanji and alphabet get
        // field-specific hints and keep the default hint color.
        kanaPreview.setHintTextColor(Color.GRAY)
        kanaPreview.setHint(R.string.hint_text_required)
        kanjiPreview = findViewById(R.id.kanjiPreview)
        kanjiPreview.setHint(R.string.hint_name_kanji)
        alphabetPreview = findViewById(R.id.alphabetPreview)
        alphabetPreview.setHint(R.string.hint_name_eng)
        genderPreview = findViewById(R.id.genderPreview)
        genderPreview.setHintTextColor(Color.GRAY)
        genderPreview.setHint(R.string.hint_text_required)
        birthDatePreview = findViewById(R.id.birthDatePreview)
        birthDatePreview.setHintTextColor(Color.GRAY)
        birthDatePreview.setHint(R.string.hint_text_required)

        // Only read here for the app key and passed on to the API managers.
        this.preferences = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        //Back
        this.getBackButton().setOnSingleClickListener {
            // Routes the header back button through onBackPressed, so both back paths finish the
            // same way without a result.
            onBackPressed()
        }

        // Must run before restoreInstanceState, which relies on the same view fields being bound.
        setTapListener()


        restoreInstanceState(savedInstanceState)
    }

    /**
     * Each row is looked up before its listener method runs, because those methods read the
     * lateinit field. Reversing a pair would throw UninitializedPropertyAccessException.
     */
    private fun setTapListener() {
        this.userKanaRow = this.findViewById(R.id.userKanaRow)
        setUserKanaRowOnClickListener()
        this.userKanjiRow = this.findViewById(R.id.userKanjiRow)
        setUserKanjiRowOnClickListener()
        this.userAlphabetRow = this.findViewById(R.id.userAlphabetRow)
        setUserAlphabetRowOnClickListener()
        this.genderRow = this.findViewById(R.id.genderRow)
        setGenderRowOnClickListener()
        this.birthDateRow = this.findViewById(R.id.birthDateRow)
        setBirthDateRowOnClickListener()
        this.updateButton = this.findViewById(R.id.updateButton)
        setUpdateButtonOnClickListener()
    }

    /**
     * Opens InputTextActivity seeded with the text currently shown. When only the hint is showing,
     * the text is empty, so the child screen starts blank.
     */
    private fun setUserKanaRowOnClickListener() {
        this.userKanaRow.setOnSingleClickListener {
            val inputTextArgs = InputTextActivity.Args(1)

            val intent = Intent(this, InputTextActivity::class.java)
            inputTextArgs.firstFlag = true
            // Seeds from the preview, not from args. The two stay equal because every launcher and
            // showUserInfo write both.
            inputTextArgs.initialText = kanaPreview.text.toString()
            inputTextArgs.textHint = getString(R.string.hint_example_name_kana)
            inputTextArgs.explanation = getString(R.string.text_explanation_update_name_kana)
            // KANA_NAME is sent along and echoed back only for logging. The kana launcher applies
            // the result whatever settingNumber it carries.
            inputTextArgs.settingNumber = Constans.INPUT_TEXT_TYPE.KANA_NAME
            inputTextArgs.headerType = Constans.HEADER_TYPE.NOTHING_COLOR
            inputTextArgs.headerTitle = getString(R.string.text_title_username_kana)

            intent.putExtra("InputTextActivity.SendData", inputTextArgs)
            inputText2ActivityForUserNameKanaLauncher!!.launch(intent)
        }
    }

    /**
     * Same flow as the kana row, targeting kanjiName through its own launcher.
     */
    private fun setUserKanjiRowOnClickListener() {
        this.userKanjiRow.setOnSingleClickListener {
            val inputTextArgs = InputTextActivity.Args(1)

            val intent = Intent(this, InputTextActivity::class.java)
            inputTextArgs.firstFlag = true
            inputTextArgs.initialText = kanjiPreview.text.toString()
            inputTextArgs.textHint = getString(R.string.hint_example_name_kanji)
            inputTextArgs.explanation = getString(R.string.text_explanation_update_name_kanji)
            inputTextArgs.settingNumber = Constans.INPUT_TEXT_TYPE.KANJI_NAME
            inputTextArgs.headerType = Constans.HEADER_TYPE.NOTHING_COLOR
            inputTextArgs.headerTitle = getString(R.string.text_title_username_kanji)

            intent.putExtra("InputTextActivity.SendData", inputTextArgs)
            inputText2ActivityForUserNameKanjiLauncher!!.launch(intent)
        }
    }

    /**
     * Same flow as the kana row, targeting englishName through its own launcher.
     */
    private fun setUserAlphabetRowOnClickListener() {
        this.userAlphabetRow.setOnSingleClickListener {
            val inputTextArgs = InputTextActivity.Args(1)

            val intent = Intent(this, InputTextActivity::class.java)
            inputTextArgs.firstFlag = true
            inputTextArgs.initialText = alphabetPreview.text.toString()
            inputTextArgs.textHint = getString(R.string.hint_example_name_alphabet)
            inputTextArgs.explanation = getString(R.string.text_explanation_update_name_alphabet)
            inputTextArgs.settingNumber = Constans.INPUT_TEXT_TYPE.ALPHABET_NAME
            inputTextArgs.headerType = Constans.HEADER_TYPE.NOTHING_COLOR
            inputTextArgs.headerTitle = getString(R.string.text_title_username_alphabet)

            intent.putExtra("InputTextActivity.SendData", inputTextArgs)
            inputText2ActivityForUserNameEnglishLauncher!!.launch(intent)
        }
    }

    /**
     * Opens the gender picker preselected with the gender held in args rather than the label text.
     */
    private fun setGenderRowOnClickListener() {
        this.genderRow.setOnSingleClickListener {
            val genderSelectArgs = SelectOfGenderActivity.GenderSelectArgs(1)

            val intent = Intent(this, SelectOfGenderActivity::class.java)
            genderSelectArgs.firstFlag = true
            // gender must be non-null here. For users loaded from the start extra it comes from
            // resultUser.gender.
            genderSelectArgs.genderType = this.args!!.updateUserRequest.updateUser.gender!!
            genderSelectArgs.explanation = getString(R.string.text_explanation_update_gender)
            genderSelectArgs.headerType = Constans.HEADER_TYPE.NOTHING_COLOR
            genderSelectArgs.headerTitle = getString(R.string.text_title_gender)

            intent.putExtra("SelectOfGenderActivity.SendData", genderSelectArgs)
            genderLauncher!!.launch(intent)
        }
    }

    /**
     * Opens the birth date picker. It is prefilled only when a birthday is already stored.
     */
    private fun setBirthDateRowOnClickListener() {
        this.birthDateRow.setOnSingleClickListener {
            val selectBirthDateArgs = SelectBirthDateActivity.Args(0)

            val intent = Intent(this, SelectBirthDateActivity::class.java)
            selectBirthDateArgs.firstFlag = true
            selectBirthDateArgs.explanation = getString(R.string.userinfo_birthday_label_explain)
            selectBirthDateArgs.headerType = Constans.HEADER_TYPE.NOTHING_COLOR
            selectBirthDateArgs.headerTitle = getString(R.string.text_title_Birth_date)
            // An empty birthday leaves birthDate unset, so the picker gets no initial date.
            // Otherwise the stored string is split positionally; for example "19900307" gives year
            // 1990, month 3 and day 7, with time fields zeroed.
            if (this.args?.updateUserRequest?.updateUser?.birthday != "") {
                selectBirthDateArgs.birthDate = CommonArgs.OrderTime()
                selectBirthDateArgs.birthDate!!.year = (this.args?.updateUserRequest?.updateUser?.birthday!!.substring(0, 4).toInt())
                selectBirthDateArgs.birthDate!!.month = (this.args?.updateUserRequest?.updateUser?.birthday!!.substring(4, 6).toInt())
                selectBirthDateArgs.birthDate!!.day = (this.args?.updateUserRequest?.updateUser?.birthday!!.substring(6, 8).toInt())
                selectBirthDateArgs.birthDate!!.hour = 0
                selectBirthDateArgs.birthDate!!.minutes = 0
            }

            intent.putExtra("SelectBirthDateActivity.SendData", selectBirthDateArgs)
            timeLauncher!!.launch(intent)
        }
    }

    /**
     * Only the kana name is checked before sending. The other fields go to the server as they are
     * in args.
     */
    private fun setUpdateButtonOnClickListener() {
        this.updateButton.setOnSingleClickListener {
            // フィールドの入力チェック
            if (!Validations().isValidKanaText(kanaPreview.text.toString(), false) || 15 < kanaPreview.text.toString().length) {
                // エラー
                Utils.showErrorDialog(this, getString(R.string.dialog_title_name_kana_error), getString(R.string.dialog_msg_name_kana_error), getString(R.string.btn_close))
                // The kana text must pass isValidKanaText and be at most 15 characters. For
                // example, a 16-character name shows the error dialog and no request is made.
                return@setOnSingleClickListener
            }


            // Reached only after validation passes.
            this.updateUser()

        }
    }

    /**
     * Sends args' own request object, so edits made after a failure are included in a retry. The
     * app key is re-read from preferences on every call, including retries from the error dialogs.
     */
    private fun updateUser() {
        // ProfileのAPI
        //apiパラの追加
        val updateUserRequest = this.args!!.updateUserRequest
        // The app key is not kept in Args, so it is set here just before sending rather than at
        // construction.
        updateUserRequest.updateUser.appKey = Utils.getAppKey(this.preferences)

        // APIのManager作成
        val manager = UpdateUserManager(this, preferences, updateUserRequest) { result -> updateUserCallback(result) }

        // Posted to the UI thread because updateUser is also called again from dialog retry
        // handlers.
        this.runOnUiThread {
            // Waitグルグル表示
            Utils.showProgress(this, this.layoutInflater)
        }

        // API実行
        manager.startProcess()
    }

    /**
     * Handles the update response. Each non-success path dismisses the progress indicator and
     * offers a retry that calls updateUser again, which shows the indicator itself. The exit
     * button has no listener, so the dialog closes and the edits stay on screen.
     */
    private fun updateUserCallback(result: ConnectionHelper.Companion.Result<UpdateUserResult>) {
        // Falls back to OTHER_ERROR when no body was parsed, so the error title and message
        // lookups always get a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                // On success the progress indicator stays up on purpose. It remains visible
                // through the follow-up getUserInfo call, whose callback dismisses it.
                if (result.data!!.success) {
                    // The update alone does not return the user, so a fresh profile is fetched to
                    // hand back to the caller.
                    getUserInfo()
                } else {
                    LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)

                    this.runOnUiThread {
                        Utils.dismissProgress()
                        //エラーダイアログ表示
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_exit),
                            null,
                            getString(R.string.btn_retry)) { _: DialogInterface?, _: Int ->
                            updateUser()
                        }
                    }
                }
            }
            // Transport failure shows the same code-based dialog as an API-level failure.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                this.runOnUiThread {
                    Utils.dismissProgress()
                    //エラーダイアログ表示
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_exit),
                        null,
                        getString(R.string.btn_retry)) { _: DialogInterface?, _: Int ->
                        updateUser()
                    }
                }
            }

            // A timeout uses fixed connection-error strings instead of the error-code lookups.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")

                this.runOnUiThread {
                    Utils.dismissProgress()
                    // タイムアウト
                    Utils.showErrorDialog(
                        this,
                        this.getString(R.string.common_dialog_title_connecterror),
                        this.getString(R.string.common_dialog_message_timeout),
                        this.getString(R.string.btn_exit),
                        null,
                        this.getString(R.string.btn_retry)) { _: DialogInterface?, _: Int ->
                        updateUser()
                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * Fetches the current profile after a successful update. It does not show the progress
     * indicator itself, so callers must have it showing already.
     */
    private fun getUserInfo() {
        // ProfileのAPI
        val getUserRequest = GetUserRequest()
        getUserRequest.getUser.appKey = Utils.getAppKey(this.preferences)
        // The same company code is set on the update request in Args' init.
        getUserRequest.getUser.appCompanyCode = "000001"

        //APIのManager作成
        val manager = GetUserManager(this, preferences, getUserRequest) {result -> getUserCallback(result)}

        // API実行
        manager.startProcess(Constans.PROCESS_NAME.GET_USER_INFO, null)
    }

    /**
     * Handles the profile fetch. Only its success branch sets a result and finishes with
     * RESULT_OK.
     */
    private fun getUserCallback(result: ConnectionHelper.Companion.Result<GetUserResult>) {
        // Dismissed first, whatever the status. getUserInfo does not show the indicator itself, so
        // every retry handler below has to show it again before calling getUserInfo.
        this.runOnUiThread {
            Utils.dismissProgress()
        }

        // Same fallback as in updateUserCallback, used by the two dialog branches below.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                // success means the server accepted the request at the API level, separate from
                // the HTTP status already checked by the when.
                if (result.data!!.success) {
                    LogUtils().d("API処理成功:")

                    // ActivityResultのセット
                    val activityResultArgs = ActivityResultArgs()
                    // The server's copy of the user is returned, not the locally edited fields.
                    activityResultArgs.resultUser = result.data!!.response

                    val data = Intent()
                    data.putExtra(ActivityResultArgs.KEY, activityResultArgs)
                    // Callers read this extra under ActivityResultArgs.KEY.
                    setResult(RESULT_OK, data)

                    finish()
                } else {
                    LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)

                    // Exit has no listener here, so the activity stays open. Retry re-shows
                    // progress because this callback dismissed it.
                    this.runOnUiThread {
                        //エラーダイアログ表示
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_exit),
                            null,
                            getString(R.string.btn_retry)) {_,_ ->
                            // Waitグルグル表示
                            Utils.showProgress(this, this.layoutInflater)
                            // API実行
                            getUserInfo()
                        }
                    }
                }
            }

            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // Read from ConnectionHelper's shared state only for the log line.
                val responseCode = ConnectionHelper.responseCode

                LogUtils().d("HTTPエラー: " + responseCode)

                // Unlike the API-failure branch, exit here finishes without setResult, so the
                // caller receives RESULT_CANCELED even though the update request already
                // succeeded.
                this.runOnUiThread {
                    //エラーダイアログ表示
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_exit),
                        { _, _ -> finish() },
                        getString(R.string.btn_retry)) {_,_ ->
                        // Waitグルグル表示
                        Utils.showProgress(this, this.layoutInflater)
                        // API実行
                        getUserInfo()
                    }
                }
            }

            // The timeout dialog offers only retry, which re-shows progress before fetching again.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")

                this.runOnUiThread {
                    // タイムアウト
                    Utils.showTimeOutErrorDialog(this, this.getString(R.string.common_dialog_title_connecterror), this.getString(R.string.common_dialog_message_timeout), this.getString(R.string.btn_retry)) {
                        // Waitグルグル表示
                        Utils.showProgress(this, this.layoutInflater)
                        // API実行
                        getUserInfo()
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * A saved BackUpData takes priority, since it carries edits made before recreation. Otherwise
     * a fresh Args is filled from the start extra. With neither, args stays blank and the previews
     * show their hints.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            // Deserializing Args does not run its init block, so the saved company and language
            // codes are kept as they were.
            val backupData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            this.args = backupData.args
            this.showUserInfo()
        } else {
            this.args = Args()
            if (this.intent != null && this.intent.hasExtra(ActivityStartArgs.KEY) && this.intent.getSerializableExtra(ActivityStartArgs.KEY) != null) {
                val activityStartArgs = this.intent.getSerializableExtra(ActivityStartArgs.KEY) as ActivityStartArgs
                // The start extra must carry resultUser with a non-null passengerName. The other
                // fields are copied as they are, including nulls.
                this.args!!.updateUserRequest.updateUser.passengerName = activityStartArgs.resultUser!!.passengerName!!
                this.args!!.updateUserRequest.updateUser.kanjiName = activityStartArgs.resultUser!!.kanjiName
                this.args!!.updateUserRequest.updateUser.englishName = activityStartArgs.resultUser!!.englishName
                this.args!!.updateUserRequest.updateUser.gender = activityStartArgs.resultUser!!.gender
                this.args!!.updateUserRequest.updateUser.birthday = activityStartArgs.resultUser!!.birthday
                // Email has no row on this screen. It is copied so the update request sends it
                // back unchanged.
                this.args!!.updateUserRequest.updateUser.email = activityStartArgs.resultUser!!.email

                this.showUserInfo()
            }
        }
    }

    /**
     * Rebuilds every preview from args. Empty strings and gender -1 act as "not set" and leave the
     * hint showing.
     */
    private fun showUserInfo() {
        if (this.args!!.updateUserRequest.updateUser.passengerName != "") {
            kanaPreview.setText(this.args!!.updateUserRequest.updateUser.passengerName)
        }
        if (this.args!!.updateUserRequest.updateUser.kanjiName != "") {
            kanjiPreview.setText(this.args!!.updateUserRequest.updateUser.kanjiName)
        }
        if (this.args!!.updateUserRequest.updateUser.englishName != "") {
            alphabetPreview.setText(this.args!!.updateUserRequest.updateUser.englishName)
        }
        if (this.args!!.updateUserRequest.updateUser.gender != -1) {
            // Same 1-based lookup as the gender launcher; for example gender 1 shows values()[0].
            genderPreview.text = Constans.SELECT_GENDER.values()[this.args!!.updateUserRequest.updateUser.gender!! - 1].value
        }
        if (this.args!!.updateUserRequest.updateUser.birthday != "") {
            // Same positional split as the birth date row; for example "20011231" gives 2001, 12
            // and 31.
            val year = this.args!!.updateUserRequest.updateUser.birthday!!.substring(0, 4).toInt()
            val month = this.args!!.updateUserRequest.updateUser.birthday!!.substring(4, 6).toInt()
            val day = this.args!!.updateUserRequest.updateUser.birthday!!.substring(6, 8).toInt()
            birthDatePreview.text = Utils.getDaysString(year, month, day)
        }

    }

    /**********************************************************************************************
     * 1. start時にIntentで渡される引数。
     */
    class ActivityStartArgs: Serializable {
        /**
         * The caller must put the extra under this key, or restoreInstanceState starts with an
         * empty form.
         */
        companion object {
            const val KEY: String = "UpdateUserInfoActivity.ActivityStartArgs"
        }

        /**
         * Must be non-null when the extra is present, and its passengerName must be non-null too.
         */
        var resultUser: GetUserResult.ResponseUser? = null
    }

    /**********************************************************************************************
     * 2. 画面の状態を保持するModel Class
     */
    private class Args: Serializable {
        /**
         * The single request object that the launchers mutate and updateUser sends as it stands.
         */
        var updateUserRequest: UpdateUserRequest = UpdateUserRequest()

        // Constructor
        init {
            // Runs only when Args is created, not when it is deserialized. The language code is
            // therefore taken at creation time.
            this.updateUserRequest.updateUser.appCompanyCode = "000001"
            this.updateUserRequest.updateUser.languageCode = LangUtil().GetLanguageCode()
            // No password is sent, since this screen edits only profile fields.
            this.updateUserRequest.updateUser.password = null
        }
    }

    /**********************************************************************************************
     * 3. ActivityResultで渡す引数。
     */
    class ActivityResultArgs : Serializable {
        companion object {
            /**
             * Callers read the returned user from the result Intent under this key.
             */
            const val KEY: String = "UpdateUserInfoActivity.ActivityResultArgs"
        }

        /**
         * Set only when getUserInfo succeeds. It is the value returned to the caller.
         */
        var resultUser: GetUserResult.ResponseUser? = null
    }

    /**********************************************************************************************
     * 4. 画面回転時の状態保持用Model Class
     */
    private class BackUpData : Serializable {
        companion object {
            /**
             * Used both to write and to detect the saved state in restoreInstanceState.
             */
            const val KEY = "UpdateUserInfoActivity.BackUp"
        }

        /**
         * Only args is saved. Preview texts are not stored and are rebuilt by showUserInfo on
         * restore.
         */
        var args: Args? = null
    }

    /**
     * Wraps args in BackUpData so that edits survive rotation and process recreation.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val backupData = BackUpData()
        // args is always set by the end of onCreate, so the !! holds whenever the system saves
        // state.
        backupData.args = this.args!!

        outState.putSerializable(BackUpData.KEY, backupData)
    }

    /**
     * Leaves without setResult, so the caller receives RESULT_CANCELED and any unsent edits are
     * discarded.
     */
    override fun onBackPressed() {
        LogUtils().d()
        super.onBackPressed()
        this.finish()
    }
}
