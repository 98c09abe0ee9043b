/*
 * An activity that collects a four-digit SMS verification code in four one-character fields and
 * sends it to the server once all four hold a digit. The fields can be filled by hand, by pasting,
 * or by the SMS Retriever: the retriever is started in onCreate and before each resend, and the
 * inner receiver, registered in onResume and unregistered in onPause, writes the message's first
 * four characters into the fields. Typing into the fourth field triggers authPhoneNumber, and its
 * callback ends the activity with RESULT_OK on success. Resending goes through updatePhoneNumber
 * and is throttled by isSendSMS, using a request count and a last-request timestamp kept in shared
 * preferences that a successful verification resets.
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.Locale

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.AuthPhoneNumberManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.UpdatePhoneNumberManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.AuthPhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.AuthPhoneNumberResult
import jp.co.zalvetia.smart.Main.model.api.UpdatePhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.UpdatePhoneNumberResult

class SMSCertificationActivity : BaseActivity() {

    private lateinit var closeBtn: AppCompatTextView
    private lateinit var btnRestartAuthorization: AppCompatTextView
    /**
     * The four fields each hold one digit of the code, and their order is the digit order used by
     * authPhoneNumber, by the paste filter and by the SMS receiver.
     */
    private lateinit var editOne : EditText
    private lateinit var editTwo : EditText
    private lateinit var editThree : EditText
    private lateinit var editFour : EditText
    /**
     * Created once with the activity; as an inner class it writes straight into this activity's
     * edit fields, so it must only receive broadcasts while those views exist, which the resume
     * and pause pairing ensures.
     */
    private val receiver = SMSBroadcastReceiver()

    override fun onCreate( savedInstanceState : Bundle? ) {
        super.onCreate( savedInstanceState )
        setContentView( R.layout.sms_certification_layout )

        editOne= findViewById( R.id.editOne )
        editTwo= findViewById( R.id.editTwo )
        editThree= findViewById( R.id.editThree )
        editFour= findViewById( R.id.editFour )
        // Must run after the four findViewById calls above, because the filters and listeners it
        // installs reference all four lateinit fields and would throw
        // UninitializedPropertyAccessException if any were still unset.
        settingEdit()
        closeBtn = findViewById( R.id.sms_close_button )
        closeBtn.setOnSingleClickListener {
            LogUtils().d("close")
            onBackPressed()
        }

        btnRestartAuthorization = findViewById( R.id.btnRestartAuthorization )
        setRestartAuthorizationOnClickListener()

        // The phone number was stored by an earlier screen; the empty default means the message
        // shows a blank number instead of failing when the key is absent.
        val sharedPreference = getSharedPreferences( "MKtaxi", Context.MODE_PRIVATE )
        val phoneNumber = sharedPreference.getString( Constans.PREFERENCES_CODE.PHONE_NUMBER.value, "" )
        val tv = findViewById<TextView>( R.id.msg_text )
        tv.text = String.format( getString( R.string.authentication_code_input_msg ), phoneNumber )

        // Starting the retriever here lets an SMS that arrives while this screen is shown be
        // caught by the receiver registered in onResume.
        createSmsRetrieverClient()

        //復元処理
        if (savedInstanceState != null && savedInstanceState.keySet()
                .contains( BackupData.KEY )
        ) {
            val backupData = savedInstanceState.getSerializable( BackupData.KEY ) as BackupData

        }

//暗証番号入力フォーカス
        editOne.requestFocus()
    }

    override fun onSaveInstanceState( outState: Bundle ) {
        super.onSaveInstanceState( outState )
        //データ保存
        val backupData = BackupData()

        outState.putSerializable( BackupData.KEY, backupData )
    }

    private class BackupData : Serializable {
        companion object {
            const val KEY = "SMSCertificationActivity.BackupData"
        }
    }
//SMS Retriever の開始
    private fun createSmsRetrieverClient() {
        // The task result is only logged; if starting fails, no broadcast arrives and manual entry
        // is the only way to fill the fields.
        val client = SmsRetriever.getClient( this )
        val task = client.startSmsRetriever()
        task.addOnSuccessListener { LogUtils().d( "Listener = SUCCESS" ) }
        task.addOnFailureListener{ LogUtils().d( "Listener = FAILURE" ) }

    }
    override fun onResume() {
        LogUtils().d()
        super.onResume()
        // Registering here and unregistering in onPause keeps the two calls balanced across every
        // resume and pause, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        registerSMSBroadcastReceiver()
    }
    override fun onPause() {
        super.onPause()
        unregisterSMSBroadcastReceiver()
    }

    private fun setRestartAuthorizationOnClickListener()
    {
        btnRestartAuthorization.setOnSingleClickListener {
            LogUtils().d("btnRestartAuthorization")
            // Traces: with 3 recorded requests and the last one 10 minutes ago, isSendSMS returns
            // false and the 60-minute notice is shown; with 1 request and enough time passed, a
            // confirmation dialog is shown; with 0 requests the resend goes out at once.
            val isRestart = isSendSMS()
            val sharedPreferences = getSharedPreferences( "MKtaxi", Context.MODE_PRIVATE )
            val count = sharedPreferences.getInt( Constans.PREFERENCES_CODE.SMS_REQUEST_COUNT.value, 0 )
            if (false==isRestart)
            {
                var isStillMsg = ""
                // This literal 3 only picks which wait is named in the message, while isSendSMS
                // takes its threshold from a constant, so the number shown and the wait enforced
                // depend on both.
                if (count >= 3)
                {
                    isStillMsg = getString(R.string.common_dialog_message_authphonenumber_stillnoretry_minute,"60")
                }
                else
                {
                    isStillMsg = getString(R.string.common_dialog_message_authphonenumber_stillnoretry,"15")
                }
                Utils.showErrorDialog(
                    this,
                    getString( R.string.common_dialog_title_info ),
                    isStillMsg,
                    getString(R.string.btn_close),
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    }
                )

            }
            else if (count >= 1)
            {
                // Reached only when the throttle allows a resend and at least one request has been
                // recorded; the user confirms the number shown before another SMS is requested.
                val phoneNumber = sharedPreferences.getString( Constans.PREFERENCES_CODE.PHONE_NUMBER.value, "" )
                val title = getString(R.string.dlg_title_restart)
                val msg = getString(R.string.dlg_msg_restart,phoneNumber)
                val cnlBtn = getString(R.string.cancel_kana)
                val okBtn = getString(R.string.dlg_button_restart)
                Utils.showDialog(
                    this,
                    title,
                    msg,
                    cnlBtn,
                    DialogInterface.OnClickListener{ dialog: DialogInterface, which: Int -> dialog.dismiss() },
                    okBtn,
                    DialogInterface.OnClickListener{ dialog: DialogInterface, which: Int ->
                        updatePhoneNumber()
                        // updatePhoneNumber runs before dismiss, so the request is already started
                        // when the dialog closes.
                        dialog.dismiss()
                    }
                )
            }
            else
            {
                // Count 0 means no successful resend has been recorded since the last reset, so no
                // confirmation is asked.
                updatePhoneNumber()
            }
        }

    }

    /**
     * Posted with runOnUiThread so server callbacks can call it from any thread. Clearing editFour
     * runs its watcher with empty text, which does not trigger authentication, and clearing
     * editOne does not move focus because its watcher only acts on non-empty text.
     */
    private fun deleteCode()
    {
        LogUtils().d()
        this@SMSCertificationActivity.runOnUiThread(Runnable {
            editOne.setText("", TextView.BufferType.NORMAL)
            editTwo.setText("", TextView.BufferType.NORMAL)
            editThree.setText("", TextView.BufferType.NORMAL)
            editFour.setText("", TextView.BufferType.NORMAL)
            editOne.requestFocus()
        })
    }
    //暗証番号入力フィルタ、フォーカス設定
    private fun settingEdit() {
        // Sets up the digit-only filters, the one-character limit, the automatic focus moves
        // forward and back, and the auto-submit when the fourth field is filled.
        LogUtils().d()
      //入力キーフィルタ
        val myNumberTypeFilter1 = InputFilter { source, start, end, dest, dstart, dend ->
            LogUtils().d("settingEdit:["+source+"]")
            // A source of four or more characters, such as a pasted "1234", is spread over the
            // four fields. Each of these setText calls runs the same filters again with a
            // one-character source, and setting editFour last lets its watcher submit the code
            // once the other three already hold a digit.
            if (source.length>=4)
            {
                editOne.setText(source[0].toString(), TextView.BufferType.NORMAL)
                editTwo.setText(source[1].toString(), TextView.BufferType.NORMAL)
                editThree.setText(source[2].toString(), TextView.BufferType.NORMAL)
                editFour.setText(source[3].toString(), TextView.BufferType.NORMAL)
            }
            // A deletion passes an empty source, which fails the "+" in the regex and returns "",
            // the same text a deletion inserts. Any source containing a non-digit, such as "1a",
            // is rejected whole.
            if ( source.matches(Regex("[0-9]+")) ) {
                LogUtils().d("settingEdit: "+source)
                source
            }
            else
            {
                ""
            }
        }

        // Listed after the digit filter in each field's array, so it trims whatever that filter
        // returns to one character.
        val inputFilterMaxLength1 = InputFilter.LengthFilter(1)

        // Returning true consumes the key event so it goes no further. A digit key on a filled
        // field first clears it, so the new digit replaces the old one instead of being cut off by
        // the one-character length filter.
        editOne.setOnKeyListener { view, i, keyEvent ->
            var bol = false
          //delete 入力数バック
            if ((keyEvent.action == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) ||
                (keyEvent.action == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_BACK))  {
                LogUtils().d(" key1: back down")
                editOne.setText("")
                editOne.requestFocus()
                bol = true

            }
            else if (keyEvent.action == KeyEvent.ACTION_DOWN && (i>=KeyEvent.KEYCODE_0 && i<=KeyEvent.KEYCODE_9)) {
                LogUtils().d(" key1: numeric down")
                editOne.setText("")
            }
            LogUtils().d(" key1: " + keyEvent + ", keyCode=" + i)
            bol
        }
        editOne.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // Any non-empty text moves focus to the next field, so typing four digits walks
            // through the fields without the user tapping each one.
            override fun afterTextChanged(s: Editable?) {
                LogUtils().d(" key1:["+s.toString()+"]")
                if (s.toString() != "") {
                    editTwo.requestFocus()
                }
            }
        })

        editTwo.setOnKeyListener { view, i, keyEvent ->
            var bol = false

            // Delete in the second field clears both this field and the first and moves focus
            // back. For example, with "1" and "2" entered and focus here, one delete leaves both
            // empty with focus on the first field.
            if ((keyEvent.action == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) ||
                (keyEvent.action == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_BACK))  {
                LogUtils().d(" key2: back down")
                editTwo.setText("")
                editOne.setText("")
                editOne.requestFocus()
                bol = true
            }
            else if (keyEvent.action == KeyEvent.ACTION_DOWN && (i>=KeyEvent.KEYCODE_0 && i<=KeyEvent.KEYCODE_9)) {
                LogUtils().d(" key2: numeric down")
                editTwo.setText("")
            }
            LogUtils().d(" key2: " + keyEvent + ", keyCode=" + i)
            bol
        }
        editTwo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                LogUtils().d(" key2:["+s.toString()+"]")
                if (s.toString() != "") {
                    editThree.requestFocus()
                }
            }
        })

        editThree.setOnKeyListener { view, i, keyEvent ->
            var bol = false
            // Same as the second field, one step later: delete clears this field and the one
            // before it and moves focus back by one.
            if ((keyEvent.action == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) ||
                (keyEvent.action == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_BACK))  {
                LogUtils().d(" key3: back down")
                editThree.setText("")
                editTwo.setText("")
                editTwo.requestFocus()
                bol = true
            }
            else if (keyEvent.action == KeyEvent.ACTION_DOWN && (i>=KeyEvent.KEYCODE_0 && i<=KeyEvent.KEYCODE_9)) {
                LogUtils().d(" key3: numeric down")
                editThree.setText("")
            }
            LogUtils().d(" key3: " + keyEvent + ", keyCode=" + i)
            bol
        }
        editThree.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                LogUtils().d(" key3:["+s.toString()+"]")
                if (s.toString() != "") {
                    editFour.requestFocus()
                }
            }
        })

        editFour.setOnKeyListener { view, i, keyEvent ->
            var bol = false
            // Delete in the last field clears it and the third field, so the code can never be
            // submitted with a gap left in the middle.
            if ((keyEvent.action == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) ||
                (keyEvent.action == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_BACK))  {
                LogUtils().d(" key4: back down")
                editFour.setText("")
                editThree.setText("")
                editThree.requestFocus()
                bol = true
            }
            else if (keyEvent.action == KeyEvent.ACTION_DOWN && (i>=KeyEvent.KEYCODE_0 && i<=KeyEvent.KEYCODE_9)) {
                LogUtils().d(" key4: numeric down")
                editFour.setText("")
            }
            LogUtils().d(" key4: " + keyEvent + ", keyCode=" + i)
            bol
        }
        editFour.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                LogUtils().d(" key4:["+s.toString()+"]")
                // Submission happens only when this field gets exactly one character while the
                // other three each hold one. Typing "1","2","3","4" submits on the fourth digit,
                // while clearing this field through deleteCode gives length 0 and submits nothing.
                if ((s != null) && (s.length == 1)) {
                    if (editOne.text.length  == 1) {
                        if (editTwo.text.length  == 1) {
                            if (editThree.text.length  == 1) {
                                LogUtils().d("startFlow: ")
                                authPhoneNumber()
                            }
                        }
                    }
                }
            }
        })
        //デジットキーボード
        editOne.setInputType(InputType.TYPE_CLASS_NUMBER)
        editTwo.setInputType(InputType.TYPE_CLASS_NUMBER)
        editThree.setInputType(InputType.TYPE_CLASS_NUMBER)
        editFour.setInputType(InputType.TYPE_CLASS_NUMBER)
        //カーソル不可見
        editOne.isCursorVisible = false
        editTwo.isCursorVisible = false
        editThree.isCursorVisible = false
        editFour.isCursorVisible = false
        //入力制限
        editOne.filters = arrayOf(myNumberTypeFilter1, inputFilterMaxLength1)
        // All four fields share the same two filter instances. The digit filter keeps no state of
        // its own, and the fields it writes to are fixed, so sharing it does not matter.
        editTwo.filters = arrayOf(myNumberTypeFilter1, inputFilterMaxLength1)
        editThree.filters = arrayOf(myNumberTypeFilter1, inputFilterMaxLength1)
        editFour.filters = arrayOf(myNumberTypeFilter1, inputFilterMaxLength1)

        //暗証番号入力フォーカス
        editOne.requestFocus()
        // Keeps the soft keyboard shown whenever this window has focus, so digits can be typed
        // without first tapping a field.
        window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    //SMS認証
    private fun authPhoneNumber() {
        val sharedPreferences = getSharedPreferences( "MKtaxi", Context.MODE_PRIVATE )
        val request = AuthPhoneNumberRequest()
        request.authPhoneNumber.appCompanyCode = "000001"
        request.authPhoneNumber.appKey = Utils.getAppKey( sharedPreferences )


        // The digits are joined in field order, so fields holding "1","2","3","4" send the code
        // "1234".
        request.authPhoneNumber.authenticationCode = StringBuilder().append(editOne.text.toString()).append(editTwo.text.toString()).append(editThree.text.toString()).append(editFour.text.toString()).toString()
        val manager =
            AuthPhoneNumberManager(
                this,
                getSharedPreferences( "MKtaxi",
                    Context.MODE_PRIVATE
                ),
                request
            ) {
                // The manager reports back through this lambda, and authPhoneNumberCallback wraps
                // all of its UI work in runOnUiThread, whichever thread the call comes on.
                authPhoneNumberCallback( it )
            }
        runOnUiThread {
            // The progress indicator shown here is dismissed at the start of
            // authPhoneNumberCallback, whatever the status.
            Utils.showProgress( this, layoutInflater )
        }
        manager.startProcess( Constans.PROCESS_NAME.AUTH_PHONE_NUMBER, null )

    }

    private fun authPhoneNumberCallback( result : ConnectionHelper.Companion.Result<AuthPhoneNumberResult> ) {
        this@SMSCertificationActivity.runOnUiThread { Utils.dismissProgress() }
        // When the response body is missing, the dialogs fall back to the generic OTHER_ERROR code
        // for their title and message.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when( result.status ) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d( "HTTP成功:" )

                // On SUCCESS both data and its response are asserted non-null; if either is null,
                // a NullPointerException is thrown here.
                if (  result.data!!.success ) {
                    handleAuthPhoneNumberResponse( result.data!!.response!! )
                }
                else {
                    LogUtils().d( "API処理失敗: errorCode = ${result.data?.errorCode}" )
                    // The retry button calls authPhoneNumber again with whatever the fields hold
                    // at that moment; the exit button has a null listener.
                    runOnUiThread {
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle( this, null, errorCode ),
                            Utils.getErrorMessage( this, null, errorCode ),
                            getString( R.string.btn_exit ),
                            null,
                            getString( R.string.btn_retry ),
                            DialogInterface.OnClickListener { _, _ ->
                                authPhoneNumber()
                            }
                        )
                    }
                }

            }
            // A failed connection shows the same title and message lookup as an API-level failure,
            // usually through the OTHER_ERROR fallback since data may be absent.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle( this, null, errorCode ),
                        Utils.getErrorMessage( this, null, errorCode ),
                        getString( R.string.btn_exit ),
                        null,
                        getString( R.string.btn_retry ),
                        DialogInterface.OnClickListener { _, _ ->
                            authPhoneNumber()
                        }
                    )
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // A timeout uses fixed connection-error texts instead of looking them up by error
                // code.
                LogUtils().d( "タイムアウト:" )
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        getString( R.string.common_dialog_title_connecterror ),
                        getString( R.string.common_dialog_message_timeout ),
                        getString( R.string.btn_exit ),
                        null,
                        getString( R.string.btn_retry ),
                        DialogInterface.OnClickListener { _, _ ->
                            authPhoneNumber()
                        }
                    )
                }
            }
        }
    }

    private fun handleAuthPhoneNumberResponse( response : AuthPhoneNumberResult.Result ) {
        val resultCode = response.resultCode
        // Only three result codes get handling here; any other code leaves the screen as it is,
        // with the progress indicator already dismissed.
        if ( resultCode == Constans.AUTH_PHONE_RESULT_CODE.SUCCESS.value ) {
            LogUtils().d( "SMS認証成功:" )
            //カウンタ
            resetSMSRequest()
            //SMS認証結果
            setResult(Activity.RESULT_OK)
            // The caller reads RESULT_OK as a successful verification. The count is reset first so
            // later visits to this screen start without a resend wait.
            finish()

        }
        else if ( resultCode == Constans.AUTH_PHONE_RESULT_CODE.CODE_NOT_EQUAL.value ) {
            // A wrong code leaves the request count and timestamp untouched; closing the dialog
            // clears the fields so the user can type again.
            LogUtils().d( "SMS認証失敗:" )
            this@SMSCertificationActivity.runOnUiThread(Runnable {
                Utils.showErrorDialog(
                    this,
                    getString( R.string.common_dialog_title_failed ),
                    getString( R.string.common_dialog_message_authphonenumberunmatchcode ),
                    null,
                    null,
                    getString( R.string.btn_close ),
                    DialogInterface.OnClickListener { _, _ -> deleteCode() }
                )
            })

        }
        else if ( resultCode == Constans.AUTH_PHONE_RESULT_CODE.EXPIRED_CODE.value ) {
            // An expired code is handled like a mismatch on screen; getting a new code goes
            // through the resend button and its throttle.
            LogUtils().d( "SMS認証コード期限切れ:" )
            this@SMSCertificationActivity.runOnUiThread(Runnable {
                Utils.showErrorDialog(
                    this,
                    getString( R.string.common_dialog_title_failed ),
                    getString( R.string.common_dialog_message_authphonenumberexpiredcode ),
                    null,
                    null,
                    getString( R.string.btn_close ),
                    DialogInterface.OnClickListener { _, _ -> deleteCode() }
                )
            })
        }
    }

// Update PhoneNumber
    private fun updatePhoneNumber() {
        // Sends a request for a new SMS for the stored phone number. No progress indicator is
        // shown, and only a successful response is counted by the throttle.
        LogUtils().d()
        val sharedPreferences = getSharedPreferences( "MKtaxi", Context.MODE_PRIVATE )
        val phoneNumber = sharedPreferences.getString( Constans.PREFERENCES_CODE.PHONE_NUMBER.value, "" )
        val request = UpdatePhoneNumberRequest()
        request.updatePhoneNumber.appCompanyCode = "000001"
        request.updatePhoneNumber.appKey = Utils.getAppKey( sharedPreferences )
        request.updatePhoneNumber.phoneCountryCode = "81"
        val languageCode = LangUtil().GetLanguageCode()
        request.updatePhoneNumber.languageCode = languageCode
        // getString with the "" default returns the stored string or "", so the non-null assertion
        // only fails if a null string was stored.
        request.updatePhoneNumber.phoneNumber = phoneNumber!!
        val manager =
            UpdatePhoneNumberManager(
                this,
                getSharedPreferences( "MKtaxi",
                    Context.MODE_PRIVATE
                ),
                request
            ) {
                updatePhoneNumberCallback( it )
            }
        // The retriever is restarted before the request goes out, so the new SMS is caught by the
        // receiver.
        createSmsRetrieverClient()
        manager.startProcess( Constans.PROCESS_NAME.UPDATE_PHONE_NUMBER, null )
    }

    private fun updatePhoneNumberCallback( result : ConnectionHelper.Companion.Result<UpdatePhoneNumberResult> ) {
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when( result.status ) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d( "HTTP成功:" )
                val sharedPreferences = getSharedPreferences( "MKtaxi", Context.MODE_PRIVATE )
                val phoneNumber = sharedPreferences.getString( Constans.PREFERENCES_CODE.PHONE_NUMBER.value, "" )
                if ( result.data!!.success ) {
                    // Only a successful resend records the time and raises the count, so failed or
                    // timed-out attempts do not lengthen the wait.
                    storeLastSMSRequestAt()
                    runOnUiThread {
                        Utils.showErrorDialog(
                            this,
                            getString( R.string.common_dialog_title_info ),
                            String.format(getString( R.string.authentication_code_input_msg ),phoneNumber),
                                getString( R.string.btn_close ),
                                DialogInterface.OnClickListener { dialog: DialogInterface, i: Int ->
                                    deleteCode()
                                    editOne.requestFocus()
                                },
                                null,
                                null
                        )
                    }
                }
                else {
                    LogUtils().d( "API処理失敗: errorCode = ${result.data?.errorCode}" )
                    runOnUiThread {
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle( this, null, errorCode ),
                            Utils.getErrorMessage( this, null, errorCode ),
                            getString( R.string.btn_exit ),
                            null,
                            getString( R.string.btn_retry ),
                            DialogInterface.OnClickListener { _, _ ->
                                updatePhoneNumber()
                            }
                        )
                    }
                }

            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle( this, null, errorCode ),
                        Utils.getErrorMessage( this, null, errorCode ),
                        getString( R.string.btn_exit ),
                        null,
                        getString( R.string.btn_retry ),
                        DialogInterface.OnClickListener { _, _ ->
                            updatePhoneNumber()
                        }
                    )
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d( "タイムアウト:" )
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        getString( R.string.common_dialog_title_connecterror ),
                        getString( R.string.common_dialog_message_timeout ),
                        getString( R.string.btn_exit ),
                        null,
                        getString( R.string.btn_retry ),
                        DialogInterface.OnClickListener { _, _ ->
                            updatePhoneNumber()
                        }
                    )
                }
            }
        }
    }

    /**
     * Only the count is cleared; the last-request timestamp stays, so isSendSMS still applies the
     * shorter wait from that time onward.
     */
    private fun resetSMSRequest() {
        val sharedPreferences = getSharedPreferences( "MKtaxi", Context.MODE_PRIVATE )
        sharedPreferences.edit().putInt( Constans.PREFERENCES_CODE.SMS_REQUEST_COUNT.value, 0 ).apply()
    }

    private fun storeLastSMSRequestAt() {
        val time = Utils.getJapanNow()
        // The stored string must be parseable by isSendSMS with its "yyyy-MM-dd'T'HH:mm:ss.SSS"
        // pattern; if parsing fails, isSendSMS stops limiting resends.
        val lastSMSRequestAt = Utils.orderTimeToIso( time )
        val sharedPreferences = getSharedPreferences( "MKtaxi", Context.MODE_PRIVATE )
        sharedPreferences.edit().putString(
            Constans.PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value,
            lastSMSRequestAt
        ).apply()
        // apply updates the in-memory preferences at once, so this read already sees the state
        // after the timestamp write. A count of 2 becomes 3 here.
        val count = sharedPreferences.getInt( Constans.PREFERENCES_CODE.SMS_REQUEST_COUNT.value, 0 )
        sharedPreferences.edit().putInt( Constans.PREFERENCES_CODE.SMS_REQUEST_COUNT.value, count + 1 ).apply()
    }
    //SMS連打制限
    private fun isSendSMS(): Boolean {
        try {
            val sharedPreferences = getSharedPreferences( "MKtaxi", Context.MODE_PRIVATE )
            LogUtils().d("count="+sharedPreferences.getInt( Constans.PREFERENCES_CODE.SMS_REQUEST_COUNT.value,0 )+" lasttime="+sharedPreferences.getString( Constans.PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value, "" ))

            if (!sharedPreferences.contains( Constans.PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value)){
                return true
            }

            // The wait is in milliseconds. With 3 or more recorded requests it is
            // 60*60*1000 = 3,600,000 ms (one hour), otherwise 15*1000 = 15,000 ms. The "60" and
            // "15" in the restart dialog text use the same threshold of 3, so change them
            // together.
            val requiredMillis = if (sharedPreferences.getInt( Constans.PREFERENCES_CODE.SMS_REQUEST_COUNT.value,0 )>=Constans.SMS_REQUEST_NUMBER_OF_TIMES_ACCEPTABLE) Constans.SMS_REQUEST_WAIT_LONG_TIME else Constans.SMS_REQUEST_WAIT_TIME
            val dateString = sharedPreferences.getString( Constans.PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value,"") as String
            // The cast to Date throws if toDate returns null, and that exception is caught below,
            // which allows the resend.
            val lastUpdate = Utils.toDate( dateString, "yyyy-MM-dd'T'HH:mm:ss.SSS" ) as Date
            val newUpdateCal = Calendar.getInstance( Locale.getDefault() )
            newUpdateCal.time = lastUpdate
            // Both the stored time and now come from Utils.getJapanNow, so the difference is taken
            // on the same time base.
            val date = Utils.getJapanNow()
            val calNow = Calendar.getInstance( Locale.getDefault() )
            calNow.time = date
            // For example, a last request at 10:00:00.000 and now 10:00:10.000 gives a diff of
            // 10,000 ms, below a 15,000 ms wait, so the method returns false.
            val diff = calNow.timeInMillis - newUpdateCal.timeInMillis
            LogUtils().d("currentDate:"+date+" - lastUpdate:"+lastUpdate+" = diff:"+diff+" < waittime:"+requiredMillis)
            if ( diff < requiredMillis) {
                return false
            }
            return true
        } catch( e: Exception ) {

        }
        return true
    }

    inner class SMSBroadcastReceiver : BroadcastReceiver() {
        /**
         * SMS_RETRIEVED_ACTION carries an EXTRA_STATUS, and on SUCCESS also the full message text
         * in EXTRA_SMS_MESSAGE.
         */
        override fun onReceive(context: Context, intent: Intent) {
            LogUtils().d("onReceive: "+intent)
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                // Asserted non-null: a retrieved-SMS broadcast without extras would throw here.
                val extras = intent.extras!!
                val status = extras.get( SmsRetriever.EXTRA_STATUS ) as Status
                when (status.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val SMSMessage = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String
                        LogUtils().d("SMSMessage = "+SMSMessage)
                        // The first four characters of the whole message are used, so the code
                        // must start the message. Each setText passes through the fields' filters,
                        // so a non-digit leaves that field empty, and the fourth field's watcher
                        // then does not submit. Four digits such as "4821..." fill the fields and
                        // trigger authentication through the watcher.
                        if (SMSMessage.length>=4) {
                            editOne.setText(SMSMessage[0].toString(), TextView.BufferType.NORMAL)
                            editTwo.setText(SMSMessage[1].toString(), TextView.BufferType.NORMAL)
                            editThree.setText(SMSMessage[2].toString(), TextView.BufferType.NORMAL)
                            editFour.setText(SMSMessage[3].toString(), TextView.BufferType.NORMAL)
                        }
                    }
                    // On a retriever timeout no broadcast with a code follows, so the user has to
                    // type the code by hand or request a new one.
                    CommonStatusCodes.TIMEOUT-> {

                        LogUtils().d("SMSMessage = TIMEOUT")
                    }
                }
            }
        }
    }

    private fun registerSMSBroadcastReceiver(){
        val smsbrReceiverFilter = IntentFilter()
        // The literal action string is the value of SmsRetriever.SMS_RETRIEVED_ACTION, which
        // onReceive checks. Passing SmsRetriever.SEND_PERMISSION limits delivery to senders that
        // hold that permission.
        smsbrReceiverFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        this@SMSCertificationActivity.registerReceiver(receiver, smsbrReceiverFilter, SmsRetriever.SEND_PERMISSION, null)
    }

    private fun unregisterSMSBroadcastReceiver(){
        // Paired with registerSMSBroadcastReceiver in onResume; it runs on every pause, so the
        // receiver is never unregistered twice in a row.
        this@SMSCertificationActivity.unregisterReceiver(receiver)
    }
}
