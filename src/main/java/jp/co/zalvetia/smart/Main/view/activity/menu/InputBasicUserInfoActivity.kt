/*
 * Collects a user's kana name, kanji name, alphabet name, gender, birth date and terms agreement
 * by launching a separate picker screen for each, then copies every returned value both into one
 * BasicUserInfoArgs and into the matching preview view. Each result callback re-evaluates whether
 * the accept button may be enabled. Accept sends the held RegisterUserRequest through
 * RegisterUserManager; when that succeeds, a second request through SetUserPreferenceManager
 * stores the terms updated date from master data, and the screen finishes with RESULT_OK only
 * after that second request succeeds. Entered values survive recreation through
 * onSaveInstanceState and restoreInstanceState, and each failure path offers a retry dialog that
 * repeats only the step that failed.
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.RegisterUserManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.SetUserPreferenceManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.RegisterUserRequest
import jp.co.zalvetia.smart.Main.model.api.RegisterUserResult
import jp.co.zalvetia.smart.Main.model.api.SetUserPreferenceRequest
import jp.co.zalvetia.smart.Main.model.api.SetUserPreferenceResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectOfGenderActivity

/**
 * All entered data lives in basicUserInfoArgs, and the lateinit views are assigned in onCreate, so
 * the launcher callbacks below can safely write to them when a picker returns.
 */
class InputBasicUserInfoActivity: BaseActivity() {
    /**
     * Serializable so it can travel as an Intent extra under KEY and inside the saved-state Bundle
     * via BackUpData. Besides the request itself, it keeps the picker-side values (birth date,
     * gender number, agreement) that are used to reopen each picker preselected and to decide
     * whether accept is enabled.
     */
    class BasicUserInfoArgs: Serializable {
        companion object {
            const val KEY = "InputBasicUserInfoActivity.SendData"
        }

        /**
         * A new request is built for each instance, and the init block below fills its company and
         * language codes. Every fresh BasicUserInfoArgs therefore starts with those two fields
         * set.
         */
        var registerUserRequest: RegisterUserRequest = RegisterUserRequest()
        var birthDate: CommonArgs.OrderTime? = null
        /**
         * A value of -1 means no gender has been chosen yet. restoreInstanceState shows a gender
         * only when the value is 1 or more, and a value n maps to SELECT_GENDER entry n-1.
         */
        var nowGender: Int = -1
        /**
         * Stays false until the terms screen returns agreement true. checkAcceptEnabled requires
         * it, so accept stays disabled without it.
         */
        var agreementFlg: Boolean = false

        /**
         * Runs for every new instance, including the fresh one that restoreInstanceState makes
         * when no backup exists.
         */
        init {
            registerUserRequest.registerUser.appCompanyCode = "000001"
            // The language code is read when the args are constructed, not when the request is
            // sent.
            registerUserRequest.registerUser.languageCode = LangUtil().GetLanguageCode()
        }
    }

    /**
     * Wraps the args under a key that differs from the Intent extra key. This lets
     * restoreInstanceState tell a saved-state restore apart from a first launch with intent data.
     */
    class BackUpData: Serializable {
        companion object {
            const val KEY = "InputBasicUserInfoActivity.BackUp"
        }

        /**
         * The default instance is replaced by onSaveInstanceState with the live args before it is
         * stored.
         */
        var args = BasicUserInfoArgs()
    }

    /**プレビュー領域の定義*/
    private lateinit var kanaPreview: AppCompatTextView
    private lateinit var kanjiPreview: AppCompatTextView
    private lateinit var alphabetPreview: AppCompatTextView
    private lateinit var genderPreview: AppCompatTextView
    private lateinit var birthDatePreview: AppCompatTextView
    /**
     * After onCreate, the enabled state of this button is set by checkAcceptEnabled.
     */
    private lateinit var acceptButton: AppCompatTextView

    /**
     * Single holder of entered values. restoreInstanceState replaces the whole object, so
     * callbacks must read through this field rather than keep an earlier reference.
     */
    private var basicUserInfoArgs: BasicUserInfoArgs = BasicUserInfoArgs()

    /**【イベントハンドラ】生年月日ダイアログ用*/
    private val selectBirthDateActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), ActivityResultCallback { result->
            if(result == null || result.resultCode != Activity.RESULT_OK) {
                // A missing result or any result code other than RESULT_OK returns before
                // checkAcceptEnabled, so both the stored birth date and the button state stay as
                // they were.
                LogUtils().d("RESULT_CANCEL")
                return@ActivityResultCallback
            }else{
                LogUtils().d("RESULT_OK")
            }
            // When data is absent on an OK result, nothing is copied, but the button state is
            // still re-evaluated at the end.
            result.data?.let { intent->
                (intent.getSerializableExtra("SelectBirthDateActivity.SendData") as SelectBirthDateActivity.Args?)?.let { args->
                    basicUserInfoArgs.birthDate = args.birthDate
                    // The request gets the simple day string, while the preview below uses
                    // getDaysString built from the same year, month and day. The two formats can
                    // differ, so the preview text is not the value that is sent.
                    basicUserInfoArgs.registerUserRequest.registerUser.birthday = Utils.getSimpleDaysString(
                        basicUserInfoArgs.birthDate!!.year, basicUserInfoArgs.birthDate!!.month, basicUserInfoArgs.birthDate!!.day
                    )
                    // Filling this preview is what makes the birth date count as entered in
                    // checkAcceptEnabled.
                    birthDatePreview.setText(
                        Utils.getDaysString(
                            basicUserInfoArgs.birthDate!!.year, basicUserInfoArgs.birthDate!!.month, basicUserInfoArgs.birthDate!!.day
                        )
                    )
                }
            }
            // Runs for every OK result so the button reflects the newly filled preview.
            checkAcceptEnabled()
        })

    /**【イベントハンドラ】性別選択用*/
    private val genderLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), ActivityResultCallback { result->
            if(result == null || result.resultCode != Activity.RESULT_OK) {
                // A cancel keeps any gender that was chosen earlier.
                LogUtils().d("RESULT_CANCEL")
                return@ActivityResultCallback
            }else{
                LogUtils().d("RESULT_OK")
            }
            result.data?.let { intent->
                val extras = intent.getSerializableExtra("SelectOfGenderActivity.SendData")
                extras?.let { extras_data->
                    (extras_data as SelectOfGenderActivity.GenderSelectArgs).let { args->
                        basicUserInfoArgs.nowGender = args.genderType
                        // nowGender and the request's gender are kept equal here, so the picker is
                        // reopened with the value that will be sent.
                        basicUserInfoArgs.registerUserRequest.registerUser.gender = basicUserInfoArgs.nowGender
                        // The number is one-based: for example, genderType 2 shows the value of
                        // SELECT_GENDER.values()[1].
                        genderPreview.setText(Constans.SELECT_GENDER.values()[basicUserInfoArgs.nowGender - 1].value)
                    }
                }
            }

            checkAcceptEnabled()
        })

    /**【イベントハンドラ】利用規約用*/
    private val agreementLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), ActivityResultCallback { result->
            if(result == null || result.resultCode != Activity.RESULT_OK) {
                // A cancel leaves agreementFlg unchanged, so an agreement given earlier still
                // counts.
                LogUtils().d("RESULT_CANCEL")
                return@ActivityResultCallback
            }else{
                LogUtils().d("RESULT_OK")
            }
            result.data?.let { intent->
                val extras = intent.getSerializableExtra("TermsOfServiceActivity.SendData")
                extras?.let { extras_data->
                    (extras_data as TermsOfServiceActivity.TermsOfServiceArgs).let { args->
                        basicUserInfoArgs.agreementFlg = args.agreement
                    }
                }
            }

            // Re-evaluated here because agreement is one of the four conditions for enabling
            // accept.
            checkAcceptEnabled()
        })

    /**【イベントハンドラ】カナ用*/
    private val inputTextActivityForKanaLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), ActivityResultCallback { result->
        if(result == null || result.resultCode != Activity.RESULT_OK) {
            // A cancel keeps the previous kana name in both the request and the preview.
            LogUtils().d("RESULT_CANCEL")
            return@ActivityResultCallback
        }else{
            LogUtils().d("RESULT_OK")
        }
        // The editor returns its text in the same initialText field that the row listener filled
        // when it opened the editor.
        result.data?.let { intent->
            val extras = intent.getSerializableExtra("InputTextActivity.SendData")
            extras!!.let { extras_data->
                (extras_data as InputTextActivity.Args).let { args->
                    basicUserInfoArgs.registerUserRequest.registerUser.passengerName = args.initialText
                    // The preview is both the value passed as initial text on the next edit and
                    // the emptiness test for accept, so it must stay equal to passengerName.
                    kanaPreview.text = args.initialText
                }
            }
        }

        checkAcceptEnabled()
    })

    /**【イベントハンドラ】漢字用*/
    private val inputTextActivityForKanjiLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), ActivityResultCallback { result->
        if(result == null || result.resultCode != Activity.RESULT_OK) {
            // A cancel keeps the previous kanji name.
            LogUtils().d("RESULT_CANCEL")
            return@ActivityResultCallback
        }else{
            LogUtils().d("RESULT_OK")
        }
        result.data?.let { intent->
            val extras = intent.getSerializableExtra("InputTextActivity.SendData")
            extras!!.let { extras_data->
                (extras_data as InputTextActivity.Args).let { args->
                    basicUserInfoArgs.registerUserRequest.registerUser.kanjiName = args.initialText
                    kanjiPreview.text = args.initialText
                }
            }
        }

        checkAcceptEnabled()
    })

    /**【イベントハンドラ】英字名用*/
    private val inputTextActivityForEnglishNameLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), ActivityResultCallback { result->
            if(result == null || result.resultCode != Activity.RESULT_OK) {
                // A cancel keeps the previous alphabet name.
                LogUtils().d("RESULT_CANCEL")
                return@ActivityResultCallback
            }else{
                LogUtils().d("RESULT_OK")
            }
            result.data?.let { intent->
                val extras = intent.getSerializableExtra("InputTextActivity.SendData")
                extras!!.let { extras_data->
                    (extras_data as InputTextActivity.Args).let { args->
                        basicUserInfoArgs.registerUserRequest.registerUser.englishName = args.initialText
                        alphabetPreview.text = args.initialText
                    }
                }
            }

            checkAcceptEnabled()
        })

    /**
     * onCreate
     * @param savedInstanceState
     * 
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Logs entry before any setup.
        LogUtils().d()

        // The base class runs before the layout is set.
        super.onCreate(savedInstanceState)


        /**画面の指定*/
        setContentView(R.layout.input_basic_user_info_layout)

        /**プレビュー部分の定義*/
        kanaPreview = findViewById(R.id.kanaPreview)
        // All previews must be found before restoreInstanceState, because restoreInstanceState
        // writes restored text into them.
        kanjiPreview = findViewById(R.id.kanjiPreview)
        alphabetPreview = findViewById(R.id.alphabetPreview)
        genderPreview = findViewById(R.id.genderPreview)
        birthDatePreview = findViewById(R.id.birthDatePreview)

        // Decides where basicUserInfoArgs comes from: the saved Bundle first, then the launching
        // intent, otherwise empty.
        restoreInstanceState(savedInstanceState)

        /**タップ操作の定義*/
        val userKanaRow = findViewById<LinearLayout>(R.id.userKanaRow)
        // Each row opens its own picker through its own launcher, so each result is routed to the
        // right field.
        setKanaRowOnClickListener(userKanaRow)

        val userKanjiRow = findViewById<LinearLayout>(R.id.userKanjiRow)
        setKanjiRowOnClickListener(userKanjiRow)

        val userAlphabetRow = findViewById<LinearLayout>(R.id.userAlphabetRow)
        englishNameRowOnClickListener(userAlphabetRow)

        val genderRow = findViewById<LinearLayout>(R.id.genderRow)
        setGenderRowOnClickListener(genderRow)

        val birthDateRow = findViewById<LinearLayout>(R.id.birthDateRow)
        setBirthDateOnClickListener(birthDateRow)

        val agreementLink = findViewById<TextView>(R.id.agreementLink)
        // The underline flag is ORed into the existing paint flags, so any flags already set are
        // kept.
        agreementLink.setPaintFlags(agreementLink.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        setAgreementLinkOnClickListener(agreementLink)

        /**acceptボタンの定義　未入力項目はないかチェックする*/
        acceptButton = findViewById(R.id.acceptButton)
        // This stays disabled until a picker returns OK, because only the launcher callbacks call
        // checkAcceptEnabled, or until saved input is restored.
        acceptButton.isEnabled = false /**notUsable*/
        // Runs after restoreInstanceState so it tests the restored previews. On a first launch,
        // birth date and agreement are still unset, so skipping it there gives the same disabled
        // result.
        if (savedInstanceState != null) checkAcceptEnabled()
        // The listener is attached even while the button is disabled; the enabled state decides
        // whether taps reach it.
        setAcceptButtonOnClickListener(acceptButton)

        /**ヘッダーの定義*/
        setTabHeader(null, Constans.HEADER_TYPE.MK_TAXI_LOGO)

        /**左側 戻るボタンの定義*/
        findViewById<AppCompatImageView>(R.id.backButton).visibility = View.GONE

        /**右側 メニューボタンの定義*/
        findViewById<AppCompatImageView>(R.id.menuButton).visibility = View.GONE

    }
    /** onCreate(if 配下
     * restoreInstanceState
     * 
     * @param savedInstanceState
     * 
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // A saved Bundle takes priority; the intent is consulted only when no backup is present.
        savedInstanceState?.let {
            // A Bundle without the backup key falls through to the intent path below.
            if(savedInstanceState.keySet().contains(BackUpData.KEY)) {
                // The whole saved args replace the current ones, including gender, birth date and
                // agreement.
                basicUserInfoArgs = (it.getSerializable(BackUpData.KEY) as BackUpData).args
                // The previews are not saved with the views, so they are filled from the args.
                val registerUser = basicUserInfoArgs.registerUserRequest.registerUser
                kanaPreview.text = registerUser.passengerName
                kanjiPreview.text = registerUser.kanjiName
                alphabetPreview.text = registerUser.englishName
                // Guards the one-based lookup: the default of -1 leaves the gender preview
                // unchanged.
                if (basicUserInfoArgs.nowGender >= 1) {
                    genderPreview.setText(Constans.SELECT_GENDER.values()[basicUserInfoArgs.nowGender - 1].value)
                }
                // With no birth date chosen, the birth date preview keeps its layout text.
                basicUserInfoArgs.birthDate?.let { birthDate ->
                    birthDatePreview.setText(Utils.getDaysString(birthDate.year, birthDate.month, birthDate.day))
                }
                // Returning here keeps the intent from overwriting values the user had already
                // changed before recreation.
                return
            }
        }

        // Fresh args are created, so from the incoming args only the three name fields are copied;
        // their gender, birth date and agreement are not taken.
        basicUserInfoArgs = BasicUserInfoArgs()

        intent?.let { i ->
            if(i.hasExtra(BasicUserInfoArgs.KEY)) {
                i.getSerializableExtra(BasicUserInfoArgs.KEY)?.let {
                    intent.getSerializableExtra(BasicUserInfoArgs.KEY)?.let {intent_data->
                        val registerUser = (intent_data as BasicUserInfoArgs).registerUserRequest.registerUser

                        // Names are copied into the request and the previews together so the two
                        // stay equal, which the kana check in checkAcceptEnabled relies on.
                        basicUserInfoArgs.registerUserRequest.registerUser.passengerName = registerUser.passengerName
                        basicUserInfoArgs.registerUserRequest.registerUser.kanjiName = registerUser.kanjiName
                        basicUserInfoArgs.registerUserRequest.registerUser.englishName = registerUser.englishName

                        kanaPreview.text = registerUser.passengerName
                        kanjiPreview.text = registerUser.kanjiName
                        alphabetPreview.text = registerUser.englishName
                    }
                }
            }
        }
    }

    /**
     * onSaveInstanceState
     * @param outState
     *
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under BackUpData.KEY, the key that restoreInstanceState checks first.
        outState.putSerializable(BackUpData.KEY, BackUpData().also { it.args = basicUserInfoArgs })
    }

    /** onCreate(if 配下
     * setKanjiRowOnClickListener
     * 
     * @param userKanjiRow
     * 
     */
    private fun setKanjiRowOnClickListener(userKanjiRow: LinearLayout) {
        // Each tap builds new editor arguments from the current state and launches the kanji
        // editor.
        userKanjiRow.setOnSingleClickListener {
            InputTextActivity.Args(1).also { args ->
                args.firstFlag = true
                // The current preview text is passed so the editor opens with the last entered
                // value.
                args.initialText = kanjiPreview.text.toString()
                args.textHint = getString(R.string.hint_example_name_kanji)
                args.explanation = getString(R.string.userinfo_kanjiname_label_explain)
                // The setting number passes the KANJI_NAME input type to the editor.
                args.settingNumber = Constans.INPUT_TEXT_TYPE.KANJI_NAME
                args.headerType = Constans.HEADER_TYPE.MK_TAXI_LOGO
                args.headerTitle = null
                val intent = Intent(this@InputBasicUserInfoActivity, InputTextActivity::class.java)
                // The same key string is read back by inputTextActivityForKanjiLauncher from the
                // result intent.
                intent.putExtra("InputTextActivity.SendData", args)
                // The result comes back through the kanji launcher, which is the only one that
                // writes kanjiName.
                inputTextActivityForKanjiLauncher.launch(intent)
            }
        }
    }

    /**onCreate(if 配下
     * setKanaRowOnClickListener
     * @param userKanaRow
     * 
     */
    private fun setKanaRowOnClickListener(userKanaRow: LinearLayout) {
        userKanaRow.setOnSingleClickListener {
            InputTextActivity.Args(1).also { args ->
                args.firstFlag = true
                // Starts the editor with the current kana text, which is empty until a first entry
                // or an intent prefill.
                args.initialText = kanaPreview.text.toString()
                args.textHint = getString(R.string.hint_example_name_kana)
                args.explanation = getString(R.string.text_explanation_update_name_kana)
                // The setting number passes the KANA_NAME input type to the editor.
                args.settingNumber = Constans.INPUT_TEXT_TYPE.KANA_NAME
                args.headerType = Constans.HEADER_TYPE.MK_TAXI_LOGO
                args.headerTitle = null
                val intent = Intent(this@InputBasicUserInfoActivity, InputTextActivity::class.java)
                intent.putExtra("InputTextActivity.SendData", args)
                // The kana launcher writes passengerName, the field shown in kanaPreview.
                inputTextActivityForKanaLauncher.launch(intent)
            }
        }
    }

    /**onCreate(if 配下
     * englishNameRowOnClickListener
     * @param englishNameRow
     * 
     */
    private fun englishNameRowOnClickListener(englishNameRow: LinearLayout) {
        englishNameRow.setOnSingleClickListener {
            InputTextActivity.Args(1).also { args ->
                args.firstFlag = true
                // Starts from the alphabet preview text.
                args.initialText = alphabetPreview.text.toString()
                args.textHint = getString(R.string.hint_example_name_alphabet)
                args.explanation = getString(R.string.userinfo_englishname_label_explain)
                // The setting number passes the ALPHABET_NAME input type to the editor.
                args.settingNumber = Constans.INPUT_TEXT_TYPE.ALPHABET_NAME
                args.headerType = Constans.HEADER_TYPE.MK_TAXI_LOGO
                args.headerTitle = null
                val intent = Intent(this@InputBasicUserInfoActivity, InputTextActivity::class.java)
                intent.putExtra("InputTextActivity.SendData", args)
                // The English name launcher writes englishName.
                inputTextActivityForEnglishNameLauncher.launch(intent)
            }
        }
    }

    /**onCreate(if 配下
     * setGenderRowOnClickListener
     * @param genderRow
     * 
     */
    private fun setGenderRowOnClickListener(genderRow: LinearLayout) {
        genderRow.setOnSingleClickListener {
            SelectOfGenderActivity.GenderSelectArgs(1).also { args ->
                args.firstFlag = true
                // Passes the current choice, or -1 when nothing has been picked yet.
                args.genderType = basicUserInfoArgs.nowGender
                args.explanation = getString(R.string.text_explanation_update_gender)
                args.headerType = Constans.HEADER_TYPE.MK_TAXI_LOGO
                args.headerTitle = null

                val intent = Intent(this@InputBasicUserInfoActivity, SelectOfGenderActivity::class.java)
                // The key matches the one genderLauncher reads back from the result.
                intent.putExtra("SelectOfGenderActivity.SendData", args)
                genderLauncher.launch(intent)
            }
        }
    }

    /**
     * onCreate(if 配下
     * setBirthDateOnClickListener
     * 
     * @param birthDateRow
     * 
     */
    private fun setBirthDateOnClickListener(birthDateRow: LinearLayout) {
        birthDateRow.setOnSingleClickListener {
            // A new Args object is built on each tap and filled from the current state.
            SelectBirthDateActivity.Args(0).also { args ->
                args.firstFlag = true
                args.explanation = getString(R.string.userinfo_birthday_label_explain)
                // Tells the birth date picker which screen opened it.
                args.typeName = "InputBasicUserInfoActivity"
                // A birth date is passed only once one has been chosen; otherwise the Args keep
                // their own birth date value.
                basicUserInfoArgs.birthDate?.let {
                    args.birthDate = basicUserInfoArgs.birthDate!!
                }
                args.headerType = Constans.HEADER_TYPE.MK_TAXI_LOGO
                args.headerTitle = null

                val intent = Intent(this@InputBasicUserInfoActivity, SelectBirthDateActivity::class.java)
                // The same key string is read back by selectBirthDateActivityLauncher.
                intent.putExtra("SelectBirthDateActivity.SendData", args)
                selectBirthDateActivityLauncher.launch(intent)
            }
        }
    }

    /**
     * onCreate(if 配下
     * setAgreementLinkOnClickListener
     * 
     * @param agreementLink
     * 
     */
    private fun setAgreementLinkOnClickListener(agreementLink: TextView) {
        agreementLink.setOnSingleClickListener {
            TermsOfServiceActivity.TermsOfServiceArgs(0).also { args ->
                args.firstFlag = true
                // Passes the current agreement so the terms screen can show it.
                args.agreement = basicUserInfoArgs.agreementFlg

                val intent = Intent(this@InputBasicUserInfoActivity, TermsOfServiceActivity::class.java)
                intent.putExtra("TermsOfServiceActivity.SendData", args)
                // agreementLauncher copies the returned agreement into agreementFlg.
                agreementLauncher.launch(intent)
            }
        }
    }

    /**
     * setAcceptButtonOnClickListener
     * 
     * @param view
     */
    private fun setAcceptButtonOnClickListener(view: View) {
        // A tap starts registration directly; the button's enabled state from checkAcceptEnabled
        // is what limits when this can run.
        view.setOnSingleClickListener{
            registerUser()
        }
    }

    /**
     * registerUser
     * 
     */
    private fun registerUser() {
        /**SharedPreferences取得*/
        val preferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        /**リクエスト情報設定*/
        val registerUserRequest = basicUserInfoArgs.registerUserRequest
        // The app key is read from preferences on each call, so a retry sends the current stored
        // key with the same request object.
        registerUserRequest.registerUser.appKey = Utils.getAppKey(preferences)

        /**プログレスバーを表示*/
        runOnUiThread{
            // This progress is left showing through a successful registration and the following
            // preference update, and is dismissed only in a callback.
            Utils.showProgress(this@InputBasicUserInfoActivity, layoutInflater)
        }

        /**ユーザー登録APIコール*/
        val manager = RegisterUserManager(this, preferences, registerUserRequest) { result ->
            /**登録APIコールバック処理*/
            resisterUserCallBack(result)
        }

        // The result arrives in resisterUserCallBack.
        manager.start()
    }


    /**
     * registerUserCallBack
     * @param result
     * 
     */
    private fun resisterUserCallBack(result: ConnectionHelper.Companion.Result<RegisterUserResult>) {
        // Falls back to OTHER_ERROR when the body or its code is null, so the error title and
        // message lookups always get a code.
        val errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        /**ダイアログ側処理*/
        /**APIのコール結果が成功
         * ステータス = 成功
         * */
        when (result.status) {
            // HTTP success alone is not enough; the success flag in the body decides the path.
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")

                // On success the progress is not dismissed here; it stays until
                // updateLastTimeToAgreeTermOfServiceCallback dismisses it.
                if (result.data!!.success){

                    /**規約同意日時の更新*/
                    updateLastTimeToAgreeTermOfService()

                } else {
                    // The body reported failure, so the error code from the body is shown through
                    // getErrorTitle and getErrorMessage.
                    LogUtils().d("API処理失敗: errorCode = ${result.data!!.errorCode}")
                    /**エラーの表示*/
                    val title = Utils.getErrorTitle(this, null, errorCode)
                    // Both texts come from the same error code, so the title and message match.
                    val message = Utils.getErrorMessage(this, null, errorCode)
                    /**失敗 否定的な処理*/
                    val negative = R.string.btn_exit
                    /**成功 肯定的な処理*/
                    val positive = R.string.btn_retry

                    /**アラートの表示*/
                    runOnUiThread {
                        /**プログレスアニメーション終了*/
                        Utils.dismissProgress()

                        // The retry button reruns registerUser, which shows the progress again and
                        // resends the whole registration.
                        Utils.showErrorDialog(
                            this,
                            title,
                            message,
                            getString(negative),null,
                            getString(positive)
                        ){dialog,which->
                            /**リトライ処理*/
                            registerUser()
                        }
                    }
                }
            }
            /**APIのコール結果が失敗
             * ステータス = 失敗
             * */
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                /**エラーの表示*/
                val title = Utils.getErrorTitle(this, null, errorCode)
                // A transport failure uses the same fallback error code when no body arrived.
                val message = Utils.getErrorMessage(this, null, errorCode)
                /**失敗 否定的な処理*/
                val negative = R.string.btn_exit
                /**成功 肯定的な処理*/
                val positive = R.string.btn_retry

                /**アラートの表示*/
                runOnUiThread{
                    /**プログレスアニメーション終了*/
                    Utils.dismissProgress()

                    /**通信失敗時*/
                    Utils.showErrorDialog(
                        this,
                        title,
                        message,
                        getString(negative),null,
                        getString(positive)
                    ){dialog,which->
                        /**リトライ処理*/
                        registerUser()
                    }
                }
            }
            // A timeout shows fixed connection error strings instead of the error code texts.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // Logs the timeout before the dialog is shown.
                LogUtils().d("タイムアウト:")
                /**アラートの表示*/
                runOnUiThread {
                    /**プログレスアニメーション終了*/
                    Utils.dismissProgress()

                    /**タイムアウト時*/
                    val title = getString(R.string.common_dialog_title_connecterror)
                    // Built inside the UI block, unlike the other branches, which build their
                    // texts before it.
                    val message = getString(R.string.common_dialog_message_timeout)
                    /**失敗 否定的な処理*/
                    val negative = R.string.btn_exit
                    /**成功 肯定的な処理*/
                    val positive = R.string.btn_retry

                    // Retry again runs the full registration, not just the step that timed out.
                    Utils.showErrorDialog(
                        this,
                        title,
                        message,
                        getString(negative),null,
                        getString(positive)
                    ){dialog,which->
                        /**リトライ処理*/
                        registerUser()
                    }


                }
            }
            else ->{}
        }

    }

    /**
     * updateLastTimeToAgreeTermOfService
     * 
     */
    private fun updateLastTimeToAgreeTermOfService() {
        /**SharedPreferences取得*/
        val preferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        /**リクエスト情報の指定*/
        val request = SetUserPreferenceRequest()
        // The terms updated date in the master data is the value recorded as the service agreed
        // date.
        val get_master_data = ActivityList.getMaster(this)
        /**マスター情報の取得*/
        var response = get_master_data.response
        // termsUpdatedDate from the master response becomes the preference value sent below.
        val serviceAgreedDate = response!!.termsUpdatedDate

        /**リクエスト情報設定*/
        request.setUserPreference.appCompanyCode = "000001"
        request.setUserPreference.appKey = Utils.getAppKey(preferences)
        // The preference key names the service agreed date, so this call records which terms
        // version was accepted.
        request.setUserPreference.key = Constans.REMOTE_PREFERENCES_KEY.SERVICE_AGREED_DATE.value
        // The date is sent as given in master data, not the current time.
        request.setUserPreference.value = serviceAgreedDate

        /**更新APIをコール*/
        val preferences2 = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        // The result arrives in updateLastTimeToAgreeTermOfServiceCallback.
        val apiManager = SetUserPreferenceManager(
            this,
            preferences2,
            request
        ) { result -> updateLastTimeToAgreeTermOfServiceCallback(result)}

        // This step can also be reached from the retry dialogs, where the progress is shown again
        // first.
        apiManager.start()
    }

    /**
     * updateLastTimeToAgreeTermOfServiceCallback
     * @param result
     * 
     */
    private fun updateLastTimeToAgreeTermOfServiceCallback(result: ConnectionHelper.Companion.Result<SetUserPreferenceResult>) {
        /**プログレスバーを停止*/
        runOnUiThread {
            /**プログレスアニメーション終了*/
            Utils.dismissProgress()
        }

        // Same fallback to OTHER_ERROR as in the registration callback.
        val errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        /**APIのコール結果が成功
         * ステータス = 成功
         * */
        when (result.status) {
            // The progress was dismissed above for every status, so each error branch below
            // re-shows it before retrying.
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")

                // The only path that returns RESULT_OK: registration and the preference update
                // both reported success.
                if (result.data!!.success){

                    /**呼び出し元画面に戻る*/
                    /**成功*/
                    setResult(Activity.RESULT_OK)
                    /**Activityを閉じてbackする*/
                    finish()

                } else {
                    // Registration itself has already succeeded, so the retry below repeats only
                    // the preference update.
                    LogUtils().d("API処理失敗: errorCode = ${result.data!!.errorCode}")

                    /**エラーの表示*/
                    val title = Utils.getErrorTitle(this, null, errorCode)
                    val message = Utils.getErrorMessage(this, null, errorCode)
                    /**失敗 否定的な処理*/
                    val negative = R.string.btn_exit
                    /**成功 肯定的な処理*/
                    val positive = R.string.btn_retry

                    /**アラートの表示*/
                    runOnUiThread {
                        // Retry shows the progress itself, since it was dismissed at the start of
                        // this callback, then reruns only the preference update.
                        Utils.showErrorDialog(
                            this,
                            title,
                            message,
                            getString(negative),null,
                            getString(positive)
                        ){_,_->
                            /**リトライ処理*/
                            /**プログレスバーを表示*/
                            Utils.showProgress(this@InputBasicUserInfoActivity, layoutInflater)
                            /**リトライ*/
                            updateLastTimeToAgreeTermOfService()
                        }
                    }
                }
            }
            /**APIのコール結果が失敗
             * ステータス = 失敗
             * */
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                /**エラーの表示*/
                val title = Utils.getErrorTitle(this, null, errorCode)
                // Texts come from the fallback or body error code.
                val message = Utils.getErrorMessage(this, null, errorCode)
                /**失敗 否定的な処理*/
                val negative = R.string.btn_exit
                /**成功 肯定的な処理*/
                val positive = R.string.btn_retry

                /**アラートの表示*/
                runOnUiThread{
                    /**通信失敗時*/
                    Utils.showErrorDialog(
                        this,
                        title,
                        message,
                        getString(negative),null,
                        getString(positive)
                    ){_,_->
                        /**プログレスバーを表示*/
                        Utils.showProgress(this@InputBasicUserInfoActivity, layoutInflater)
                        /**リトライ*/
                        updateLastTimeToAgreeTermOfService()
                    }
                }
            }
            // A timeout on the preference update also retries only that update.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // Logs the timeout before the dialog is shown.
                LogUtils().d("タイムアウト:")
                /**アラートの表示*/
                runOnUiThread {
                    /**タイムアウト時*/
                    val title = getString(R.string.common_dialog_title_connecterror)
                    // Fixed timeout strings are used rather than error code texts.
                    val message = getString(R.string.common_dialog_message_timeout)
                    /**失敗 否定的な処理*/
                    val negative = R.string.btn_exit
                    /**成功 肯定的な処理*/
                    val positive = R.string.btn_retry

                    // The dialog's retry re-shows the progress and reruns
                    // updateLastTimeToAgreeTermOfService.
                    Utils.showErrorDialog(
                        this,
                        title,
                        message,
                        getString(negative),null,
                        getString(positive)
                    ){_,_->
                        /**プログレスバーを表示*/
                        Utils.showProgress(this@InputBasicUserInfoActivity, layoutInflater)
                        /**リトライ*/
                        updateLastTimeToAgreeTermOfService()
                    }
                }
            }
            else ->{}
        }
    }

    /**
     * checkAcceptEnabled
     * 
     */
    private fun checkAcceptEnabled() {
        /** カナ・性別・生年月日が入力済みで、規約に同意している場合のみ有効
         * 漢字名・英字名は入力チェックしていない*/
        var enabled = (
                        kanaPreview.text != "" &&
                        genderPreview.text != "" &&
                        birthDatePreview.text != "" &&
                        basicUserInfoArgs.agreementFlg
                      )
        // For example, kana, gender and birth date previews all filled with agreementFlg true
        // gives true; an empty kana preview or a false flag gives false.
        acceptButton.isEnabled = enabled
        // Logs the resulting enabled state.
        LogUtils().d(acceptButton.isEnabled.toString())

    }
    
    /**
     * onBackPressed
     * 
     */
    public override fun onBackPressed() {
        // Logs entry before leaving the screen.
        LogUtils().d()

        // RESULT_CANCELED lets the caller tell a back exit apart from the RESULT_OK that is set
        // only after both requests succeed.
        setResult(RESULT_CANCELED)
        finish()
    }
}
