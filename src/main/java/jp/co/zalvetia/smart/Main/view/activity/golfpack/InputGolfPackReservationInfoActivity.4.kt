package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import java.io.Serializable
import java.util.ArrayList
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity

class InputGolfPackReservationInfoActivity : BaseActivity() {
    private var args: Args? = null

    /**
     * All four launchers are registered as property initializers, so registration happens while
     * the activity is being constructed, before it is started, as the Activity Result API
     * requires. Moving registration into a click handler would throw.
     */
    private val nameButtonLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onNameButtonResult(it) }
    private val nameButtonKanaLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onNameButtonKanaResult(it) }
    private val toDayAddressRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onToDayAddressRowResult(it) }
    private val mailRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onMailRowResult(it) }

    /**
     * Refills the passenger fields from the saved user info and clears every route, fare and
     * payment field. Null user values become empty strings. Both args and hireOrderDispatchRequest
     * must already be set, or the first !! throws.
     */
    private fun resetInputData() {
        LogUtils().d()
        // ユーザー情報からリズベーションの入力情報をリセットする。
        val userInfo = findUserInfo(this)
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName = userInfo.kanjiName ?: ""
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = userInfo.passengerName ?: ""
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 = userInfo.phoneNumber ?: ""
        // The saved email is copied only when emailStatus is true. Otherwise the reservation email
        // starts blank even if one is stored.
        if (userInfo.emailStatus) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = userInfo.email ?: ""
        } else {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = ""
        }
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = ""
        // Fresh objects replace the old ones, so nothing entered before the reset stays reachable
        // through this request. Fare and payment method go back to 0.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = HireOrderDispatchRequest.LocationSet()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = ArrayList()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = HireOrderDispatchRequest.LocationSet()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.sameLocation = false
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.golfCourseOrder = HireOrderDispatchRequest.GolfLocationSet()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.toGolfCourseTransitPoints = ArrayList()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = 0
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = 0
    }

    private fun setNameButtonOnClickListener(itemView: LinearLayout) {
        LogUtils().d()
        itemView.setOnSingleClickListener {
            startNameButtonActivity()
        }
    }

    /**
     * The current kanji name is sent as initialText, so the input screen opens with the value
     * already stored rather than an empty field.
     */
    private fun startNameButtonActivity() {
        LogUtils().d()
        val inputArgs = InputTextActivity.Args(0)
        inputArgs.firstFlag = true
        inputArgs.initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName
        inputArgs.textHint =getString(R.string.golfpack_username_label_example)
        inputArgs.explanation = getString(R.string.golfpack_username_label_explain)
        inputArgs.settingNumber = Constans.INPUT_TEXT_TYPE.NAME
        inputArgs.typeName = "GolfPack"
        inputArgs.filters = false
        inputArgs.headerType = Constans.HEADER_TYPE.GOLF_PACK
        inputArgs.headerTitle = getString(R.string.dlg_titleNameOfRepresentativeInput)
        val intent = Intent(this, InputTextActivity::class.java)
        // The cast picks the putExtra(String, Serializable) overload, matching the
        // getSerializableExtra read in the result handlers.
        intent.putExtra("InputTextActivity.SendData", inputArgs as Serializable)
        nameButtonLauncher.launch(intent)
    }

    /**
     * Only RESULT_OK with a data intent carrying the extra changes anything. A cancel, a null
     * result, or a missing extra leaves the stored name and the label untouched.
     */
    private fun onNameButtonResult(activityResult: ActivityResult?) {
        if (activityResult != null && activityResult.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            activityResult.data?.let {
                // The reply uses the same extra key as the request. The edited text comes back in
                // initialText of the returned Args. A different Serializable under this key would
                // fail the cast with ClassCastException.
                it.getSerializableExtra("InputTextActivity.SendData")?.let { extra ->
                    val data = extra as InputTextActivity.Args
                    // The model is updated first and the label redrawn from it, so the screen
                    // always shows what will be sent.
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName = data.initialText
                    displayName()
                }
            }
        }
    }

    private fun displayName() {
        LogUtils().d()
        findViewById<AppCompatTextView>(R.id.orderName).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName
    }

    private fun setNameButtonKanaOnClickListener(itemView: LinearLayout) {
        LogUtils().d()
        itemView.setOnSingleClickListener {
            startNameButtonKanaActivity()
        }
    }

    private fun startNameButtonKanaActivity() {
        LogUtils().d()
        val inputArgs = InputTextActivity.Args(0)
        inputArgs.firstFlag = true
        inputArgs.initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName
        inputArgs.textHint =getString(R.string.golfpack_usernamekana_label_example)
        inputArgs.explanation = getString(R.string.golfpack_usernamekana_label_explain)
        inputArgs.settingNumber = Constans.INPUT_TEXT_TYPE.KANA_NAME
        inputArgs.typeName = "GolfPack"
        inputArgs.filters = false
        inputArgs.headerType = Constans.HEADER_TYPE.GOLF_PACK
        inputArgs.headerTitle = getString(R.string.dlg_titleKanaNameOfRepresentativeInput)
        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", inputArgs as Serializable)
        nameButtonKanaLauncher.launch(intent)
    }

    private fun onNameButtonKanaResult(activityResult: ActivityResult?) {
        if (activityResult != null && activityResult.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            activityResult.data?.let {
                it.getSerializableExtra("InputTextActivity.SendData")?.let { extra ->
                    val data = extra as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = data.initialText
                    displayNameKana()
                }
            }
        }
    }

    private fun displayNameKana() {
        LogUtils().d()
        findViewById<AppCompatTextView>(R.id.orderNameKana).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName
    }

    private fun setToDayAddressRowOnClickListener(itemView: LinearLayout) {
        LogUtils().d()
        itemView.setOnSingleClickListener {
            startToDayAddressRowActivity()
        }
    }

    /**
     * Unlike the name and mail inputs, this one leaves filters unset. Whatever default Args
     * carries applies to the phone number.
     */
    private fun startToDayAddressRowActivity() {
        LogUtils().d()
        val inputArgs = InputTextActivity.Args(0)
        inputArgs.firstFlag = true
        inputArgs.initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2
        inputArgs.textHint =getString(R.string.golfpack_usertel2_label_example)
        inputArgs.explanation = getString(R.string.golfpack_usertel2_label_explain)
        inputArgs.settingNumber = Constans.INPUT_TEXT_TYPE.PHONENUMBER
        inputArgs.typeName = "GolfPack"
        inputArgs.headerType = Constans.HEADER_TYPE.GOLF_PACK
        inputArgs.headerTitle = getString(R.string.dlg_titleContactInput)
        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", inputArgs as Serializable)
        toDayAddressRowLauncher.launch(intent)
    }

    private fun onToDayAddressRowResult(activityResult: ActivityResult?) {
        if (activityResult != null && activityResult.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            activityResult.data?.let {
                it.getSerializableExtra("InputTextActivity.SendData")?.let { extra ->
                    val data = extra as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 = data.initialText
                    displayToDayAddress()
                }
            }
        }
    }

    private fun displayToDayAddress() {
        LogUtils().d()
        findViewById<AppCompatTextView>(R.id.toDayAddress).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2
    }

    private fun setMailRowOnClickListener(itemView: LinearLayout) {
        LogUtils().d()
        itemView.setOnSingleClickListener {
            startMailRowActivity()
        }
    }

    private fun startMailRowActivity() {
        LogUtils().d()
        val inputArgs = InputTextActivity.Args(0)
        inputArgs.firstFlag = true
        inputArgs.initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email
        inputArgs.textHint =getString(R.string.golfpack_useremail_label_example)
        inputArgs.explanation = getString(R.string.golfpack_useremail_label_explain)
        inputArgs.settingNumber = Constans.INPUT_TEXT_TYPE.MAIL_ADDLESS
        inputArgs.typeName = "GolfPack"
        // An empty mail entry is accepted. This fits the reset above, which leaves the email blank
        // when emailStatus is false.
        inputArgs.allowedEmpty = true
        inputArgs.filters = false
        inputArgs.headerType = Constans.HEADER_TYPE.GOLF_PACK
        inputArgs.headerTitle =getString(R.string.lbl_mail_in_userinfo)
        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", inputArgs as Serializable)
        mailRowLauncher.launch(intent)
    }

}
