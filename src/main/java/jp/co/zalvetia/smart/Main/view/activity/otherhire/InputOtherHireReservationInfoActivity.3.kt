package jp.co.zalvetia.smart.Main.view.activity.otherhire

import android.content.Intent
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity

/**
 * Screen that edits the passenger fields of a hire order dispatch request. Each row opens
 * InputTextActivity and writes the returned text back into args.
 */
class InputOtherHireReservationInfoActivity : BaseActivity() {

    /**
     * Must hold a non-null hireOrderDispatchRequest before any row is tapped or any result
     * arrives. Every access uses !! and throws otherwise.
     */
    private var args: Args? = null

    // アクティビティ起動
    private val nameButtonLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == RESULT_OK) {
                LogUtils().d("RESULT_OK")
                // Only RESULT_OK is handled, so a cancelled input screen leaves the stored name
                // unchanged. The extra key must match the one used when launching, and the
                // returned Args carries the edited value in initialText.
                result.data?.getSerializableExtra("InputTextActivity.SendData")?.let { ret ->
                    ret as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName = ret.initialText
                    // Refresh the label after storing so the screen shows the new value.
                    displayName()
                }
            }
        }
    /**
     * Same flow as nameButtonLauncher, but writes passengerName and refreshes the kana row.
     */
    private val nameButtonKanaLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == RESULT_OK) {
                LogUtils().d("RESULT_OK")
                result.data?.getSerializableExtra("InputTextActivity.SendData")?.let { ret ->
                    ret as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = ret.initialText
                    displayNameKana()
                }
            }
        }
    /**
     * Same flow, but writes tel2 and refreshes the day-of contact row.
     */
    private val toDayAddressRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == RESULT_OK) {
                LogUtils().d("RESULT_OK")
                result.data?.getSerializableExtra("InputTextActivity.SendData")?.let { ret ->
                    ret as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 = ret.initialText
                    displayToDayAddress()
                }
            }
        }
    /**
     * Same flow, but writes email. An empty result can come back because the mail screen allows
     * empty input.
     */
    private val mailRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == RESULT_OK) {
                LogUtils().d("RESULT_OK")
                result.data?.getSerializableExtra("InputTextActivity.SendData")?.let { ret ->
                    ret as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = ret.initialText
                    displayMail()
                }
            }
        }

    /**
     * データリセット
     */
    private fun resetInputData() {
        LogUtils().d()

        // Prefills the passenger fields from the saved user info. Any null field becomes an empty
        // string rather than null.
        val userInfo = findUserInfo(this)
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName = userInfo.kanjiName ?: ""
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = userInfo.passengerName ?: ""
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 = userInfo.phoneNumber ?: ""
        // The stored email is copied only when emailStatus is true. Otherwise the field is
        // cleared.
        if (userInfo.emailStatus) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = userInfo.email ?: ""
        }else{
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = ""
        }
        // Remarks, route, fare and payment are replaced with empty values, fresh objects or 0, so
        // nothing from a previous order carries over.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = ""
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = HireOrderDispatchRequest.LocationSet()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = ArrayList()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = HireOrderDispatchRequest.LocationSet()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.sameLocation = false
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = 0
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder = HireOrderDispatchRequest.OriginalRouteOrder()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = 0
    }

    /**
     * 		名前入力行リスナ
     */
    private fun setNameButtonOnClickListener(linearLayout: LinearLayout) {
        LogUtils().d()

        linearLayout.setOnSingleClickListener {
            this.startNameButtonActivity()
        }
    }

    /**
     * 名前入力画面に転送
     */
    private fun startNameButtonActivity() {
        LogUtils().d()

        // initialText seeds the input screen with the current value, so reopening the row edits
        // what was entered before.
        InputTextActivity.Args(0).run {
            firstFlag = true
            initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName
            textHint = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_username_label_example)
            explanation = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_username_label_explain)
            settingNumber = Constans.INPUT_TEXT_TYPE.NAME
            typeName = "OtherHire"
            filters = false
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = this@InputOtherHireReservationInfoActivity.getString(R.string.dlg_titleNameOfRepresentativeInput)

            with(Intent(this@InputOtherHireReservationInfoActivity, InputTextActivity::class.java)) {
                // this@run is the Args being built, while inside with, this is the Intent. The key
                // must match the one read back in nameButtonLauncher.
                putExtra("InputTextActivity.SendData",this@run)
                nameButtonLauncher.launch(this)
            }
        }
    }

    /**
     * 名前入力結果の表示
     */
    private fun displayName() {
        LogUtils().d()

        val orderName = findViewById<AppCompatTextView>(R.id.orderName)
        orderName.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName
    }

    /**
     * 名前カナ入力行リスナ
     */
    private fun setNameButtonKanaOnClickListener(linearLayout: LinearLayout) {
        LogUtils().d()

        linearLayout.setOnSingleClickListener {
            this.startNameButtonKanaActivity()
        }
    }

    /**
     * 名前カナ入力画面に転送
     */
    private fun startNameButtonKanaActivity() {
        LogUtils().d()

        InputTextActivity.Args(0).run {
            firstFlag = true
            initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName
            textHint = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_usernamekana_label_example)
            explanation = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_usernamekana_label_explain)
            settingNumber = Constans.INPUT_TEXT_TYPE.KANA_NAME
            typeName = "OtherHire"
            filters = false
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = this@InputOtherHireReservationInfoActivity.getString(R.string.dlg_titleKanaNameOfRepresentativeInput)

            with(Intent(this@InputOtherHireReservationInfoActivity, InputTextActivity::class.java)) {
                // The key must match the one read back in nameButtonKanaLauncher.
                putExtra("InputTextActivity.SendData",this@run)
                nameButtonKanaLauncher.launch(this)
            }
        }
    }

    /**
     * 名前かな入力結果の表示
     */
    private fun displayNameKana() {
        LogUtils().d()

        val orderNameKana = findViewById<AppCompatTextView>(R.id.orderNameKana)
        orderNameKana.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName
    }

    /**
     * 当日お客様連絡先入力行リスナ
     */
    private fun setToDayAddressRowOnClickListener(linearLayout: LinearLayout) {
        LogUtils().d()

        linearLayout.setOnSingleClickListener {
            this.startToDayAddressRowActivity()
        }
    }

    /**
     * 当日お客様連絡先入力画面に転送
     */
    private fun startToDayAddressRowActivity() {
        LogUtils().d()

        // filters is not set here, so the Args default applies to phone input.
        InputTextActivity.Args(0).run {
            firstFlag = true
            initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2
            textHint = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_usertel2_label_example)
            explanation = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_usertel2_label_explain)
            settingNumber = Constans.INPUT_TEXT_TYPE.PHONENUMBER
            typeName = "OtherHire"
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = this@InputOtherHireReservationInfoActivity.getString(R.string.dlg_titleContactInput)

            with(Intent(this@InputOtherHireReservationInfoActivity, InputTextActivity::class.java)) {
                // The key must match the one read back in toDayAddressRowLauncher.
                putExtra("InputTextActivity.SendData",this@run)
                toDayAddressRowLauncher.launch(this)
            }
        }
    }

    /**
     * 当日お客様連絡先入力結果の表示
     */
    private fun displayToDayAddress() {
        LogUtils().d()

        // The toDayAddress view shows tel2, the same field written by toDayAddressRowLauncher.
        val orderToDayAddressKana = findViewById<AppCompatTextView>(R.id.toDayAddress)
        orderToDayAddressKana.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2
    }

    /**
     * メール入力行リスナ
     */
    private fun setMailRowOnClickListener(linearLayout: LinearLayout) {
        LogUtils().d()

        linearLayout.setOnSingleClickListener {
            this.startMailRowActivity()
        }
    }

    /**
     * メール入力画面に転送
     */
    private fun startMailRowActivity() {
        LogUtils().d()

        InputTextActivity.Args(0).run {
            firstFlag = true
            initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email
            textHint = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_useremail_label_example)
            explanation = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_useremail_label_explain)
            settingNumber = Constans.INPUT_TEXT_TYPE.MAIL_ADDLESS
            typeName = "OtherHire"
            // Email may be left blank, which matches resetInputData clearing it when emailStatus
            // is false.
            allowedEmpty = true
            filters = false
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = this@InputOtherHireReservationInfoActivity.getString(R.string.lbl_mail_in_userinfo)
            with(Intent(this@InputOtherHireReservationInfoActivity, InputTextActivity::class.java)) {
                // The key must match the one read back in mailRowLauncher.
                putExtra("InputTextActivity.SendData",this@run)
                mailRowLauncher.launch(this)
            }
        }
    }

    /**
     * メール入力結果の表示
     */
    private fun displayMail() {
        LogUtils().d()

        val orderToDayAddressKana = findViewById<AppCompatTextView>(R.id.mailAddress)
        orderToDayAddressKana.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email
    }

}
