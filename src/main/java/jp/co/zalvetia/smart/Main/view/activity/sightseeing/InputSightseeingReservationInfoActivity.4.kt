package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatTextView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCreditCardManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectPaymentMethodActivity

class InputSightseeingReservationInfoActivity : BaseActivity() {

    /**
     * Serializable so it can travel as an Intent extra under KEY.
     */
    class Result : Serializable {
        companion object {
            const val KEY = "InputSightseeingReservationInfoActivity.Result"
        }

        var orderId: String = ""
    }

    /**
     * Null until assigned. Every handler below dereferences it and its hireOrderDispatchRequest
     * with !!, so both must be set before any row is shown or clicked.
     */
    private var args: Args? = null

    // 連絡先行
    private val toDayAddressRowLauncher: ActivityResultLauncher<Intent>
    // 「メールアドレス」行
    private val mailRowLauncher: ActivityResultLauncher<Intent>
    // 支払方法行
    private val paymentMethodRowLauncher: ActivityResultLauncher<Intent>

    // 氏名のかな情報
    private fun onNameButtonKanaResult(activity: InputSightseeingReservationInfoActivity, result: ActivityResult?) {
        // Only an OK result that carries the "InputTextActivity.SendData" extra changes anything.
        // Cancel, no data or a missing extra leaves the stored name and its display untouched.
        if (result?.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            result.data?.apply {
                // 返り値があるなら値を取得して反映
                this.getSerializableExtra("InputTextActivity.SendData")?.let{ serializable ->
                    val value = serializable as InputTextActivity.Args
                    // 文字値が送信された場合　保持して表示更新
                    activity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = value.initialText
                    // The stored value is updated before the display, because displayNameKana
                    // reads it back from args.
                    activity.displayNameKana()
                }
            }
        }
    }

    // 氏名のかな情報表示更新
    private fun displayNameKana() {
        LogUtils().d()
        // 初期表示
        findViewById<AppCompatTextView>(R.id.orderNameKana).apply {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName.let { name ->
                text = name
            }
        }
    }


    // 連絡先行クリックリスナー
    private fun setToDayAddressRowOnClickListener(view: LinearLayout) {
        LogUtils().d()

        // クリックリスナー
        view.setOnSingleClickListener {
            // 当日連絡先変更画面表示
            startToDayAddressRowActivity()
        }
    }

    // 連絡先の変更
    private fun startToDayAddressRowActivity() {
        LogUtils().d()

        // The same extra key is written here and read back in onToDayAddressRowResult. Renaming it
        // on either side makes every result silently ignored.
        val args = InputTextActivity.Args(0).apply {
            firstFlag = true
            initialText = this@InputSightseeingReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2
            textHint = getString(R.string.sightseeinghire_usertel2_label_example)
            explanation = getString(R.string.sightseeinghire_usertel2_label_explain)
            // allowedEmpty is not set here, so the phone number uses the InputTextActivity
            // default. The mail row sets it explicitly.
            settingNumber = Constans.INPUT_TEXT_TYPE.PHONENUMBER
            typeName = "SightseeingHire"
            headerType = Constans.HEADER_TYPE.SIGHTSEEING
            headerTitle = getString(R.string.dlg_titleContactInput)
        }
        val intent = Intent(this, InputTextActivity::class.java).apply {
            putExtra("InputTextActivity.SendData", args)
        }
        toDayAddressRowLauncher.launch(intent)
    }

    // 連絡先の変更
    private fun onToDayAddressRowResult(activity: InputSightseeingReservationInfoActivity, result: ActivityResult?) {
        if (result?.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            result.data?.apply {
                // 返り値があるなら値を取得して反映
                this.getSerializableExtra("InputTextActivity.SendData")?.let{ serializable ->
                    val value = serializable as InputTextActivity.Args
                    // 当日連絡先 更新
                    activity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 = value.initialText
                    activity.displayToDayAddress()
                }
            }
        }
    }

    // 連絡先表示更新
    private fun displayToDayAddress() {
        LogUtils().d()
        // 初期表示
        findViewById<AppCompatTextView>(R.id.toDayAddress).apply {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2.let { tel2 ->
                text = tel2
            }
        }
    }

    // メール行クリックリスナー
private fun setMailRowOnClickListener(view: LinearLayout) {
        LogUtils().d()

        // クリックリスナー
        view.setOnSingleClickListener {
            // メールアドレス変更画面表示
            startMailRowActivity()
        }
    }

    // メールアドレスの変更
    private fun startMailRowActivity() {
        LogUtils().d()

        val args = InputTextActivity.Args(0).apply {
            firstFlag = true
            initialText = this@InputSightseeingReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email
            textHint = getString(R.string.sightseeinghire_useremail_label_example)
            explanation = getString(R.string.sightseeinghire_useremail_label_explain)
            settingNumber = Constans.INPUT_TEXT_TYPE.MAIL_ADDLESS
            typeName = "SightseeingHire"
            // The mail address may be returned empty, which then clears passenger.email.
            allowedEmpty = true
            filters = false
            headerType = Constans.HEADER_TYPE.SIGHTSEEING
            headerTitle = getString(R.string.lbl_mail_in_userinfo)
        }
        val intent = Intent(this, InputTextActivity::class.java).apply {
            putExtra("InputTextActivity.SendData", args)
        }
        mailRowLauncher.launch(intent)
    }

    // メールアドレス変更LAUNCHER
    private fun onMailRowResult(activity: InputSightseeingReservationInfoActivity, result: ActivityResult?) {
        if (result?.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            result.data?.apply {
                // 返り値があるなら値を取得して反映
                this.getSerializableExtra("InputTextActivity.SendData")?.let{ serializable ->
                    val value = serializable as InputTextActivity.Args
                    // メールアドレス 更新
                    activity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = value.initialText
                    activity.displayMail()
                }
            }
        }
    }

    // メールアドレス表示更新
    private fun displayMail() {
        LogUtils().d()
        // 初期表示
        findViewById<AppCompatTextView>(R.id.mailAddress).apply {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email.let { email ->
                text = email
            }
        }
    }


    // 支払い方法クリックリスナー
    private fun setPaymentMethodRowOnClickListener(view: LinearLayout) {
        LogUtils().d()

        // クリックリスナー
        view.setOnSingleClickListener {
            // 決済方法選択画面表示
            startPaymentMethodRowActivity()
        }
    }

    /**
     * デフォルトカードの取得
     */
    private fun getDefaultPaymentMethod(callback: () -> Unit) {
        LogUtils().d()

        // Preferences生成
        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // リクエスト値
        val request = GetCreditCardRequest().apply {
            getCreditCard.apply {
                // The app key comes from the "MKtaxi" preferences file, the same preferences
                // instance handed to GetCreditCardManager below.
                this.appKey = preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
                this.languageCode = LangUtil().GetLanguageCode()
            }
        }

        // ManagerのインスタンスByDefault
        GetCreditCardManager(
            this,
            preferences,
            request
        )
        {
            // The caller's callback is run by getDefaultPaymentMethodCallback on every branch. It
            // runs once, whether the call succeeded, failed at API level or failed at HTTP level.
            getDefaultPaymentMethodCallback(it, callback)
        }.apply {
            startProcess()
        }
    }

    // コールバック関数(GetCreditCardManager.Callback)
    private fun getDefaultPaymentMethodCallback(
        result: ConnectionHelper2.Companion.Result<GetCreditCardResult>,
        callback: () -> Unit
    )
    {
        LogUtils().d()
        // 取得データの抽出
        result.let {
            // Any non-SUCCESS status falls back to in-car settlement.
            when (it.status) {
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    // On SUCCESS, data and its response are assumed present. A null here throws
                    // instead of falling back.
                    it.data!!.let { data ->
                        // APIレスポンスコード
                        // 成功
                        if (data.success) {
                            LogUtils().d("API成功: ")
                            // 配車のタクシー会社コードを取得する
                            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
                            val defaultPaymentMethod = data.response!!.defaultPaymentMethod
                            // The server's default payment method is applied only if the taxi
                            // company allows it. Otherwise in-car settlement is used.
                            val paymentMethod: PaymentMethods = PaymentMethods.valueOf(defaultPaymentMethod)
                            when(paymentMethod){
                                // 車内決済
                                PaymentMethods.InCarSettlement -> {
                                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                                }
                                // オンラインクレジットカード決済
                                PaymentMethods.OnlineCreditCardSettlement -> {
                                    // This is the same per-company check that
                                    // startPaymentMethodRowActivity passes to the selection
                                    // screen. The default therefore never picks a method the
                                    // screen would not offer.
                                    if (onlineCreditSettlementEnabled(taxiCompanyCode)){
                                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                                        // This counts all registered cards, not just the default
                                        // one.
                                        args!!.onlineCreditCardCount = data.response!!.creditCards.size
                                        // If several cards are flagged default, the last one wins.
                                        // If none is, authAccountId and onlineCreditCard keep
                                        // their previous values.
                                        for (card in data.response!!.creditCards) {
                                            // Get the default credit card authAccountId
                                            if (card.isDefault) {
                                                // Modify authAccountId
                                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.authAccountId = card.authAccountId

                                                args!!.onlineCreditCard = card
                                            }
                                        }
                                    }else{
                                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                                    }
                                }
                                // TACPO 請求
                                PaymentMethods.OnlineTacpoSettlement -> {
                                    if (onlineTacpoSettlementEnabled(taxiCompanyCode)) {
                                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                                    } else {
                                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                                    }
                                }
                                // その他
                                else -> {}
                            }
                            // Call back functions
                            callback()
                        }
                        // 失敗
                        else {
                            // The API answered but reported failure. In-car settlement is the
                            // fallback so the reservation still has a usable payment method.
                            LogUtils().d("API失敗: ")
                            // Modify payment method to InCarSettlement
                            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                            // Call back functions
                            callback()
                        }
                    }
                }
                else -> {
                    LogUtils().d("Http失敗: ")
                    // Modify payment method to InCarSettlement
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                    // Call back functions
                    callback()
                }
            }
        }
    }

    // 決済方法設定の変更
    private fun startPaymentMethodRowActivity() {
        LogUtils().d()

        val taxiCompanyCode = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

        val startActivityArgs = SelectPaymentMethodActivity.ActivityStartArgs().apply {
            headerType = Constans.HEADER_TYPE.SIGHTSEEING
            // Both flags depend only on taxiCompanyCode. With an unchanged company, the screen
            // offers the same options the default-selection logic allowed.
            this.onlineCreditCardSettlementEnabled = onlineCreditSettlementEnabled(taxiCompanyCode)
            this.onlineTacpoSettlementEnabled = onlineTacpoSettlementEnabled(taxiCompanyCode)
            // paymentMethod must already hold a value that PaymentMethods.valueOf accepts. Every
            // fallback above writes InCarSettlement.id for that reason.
            defaultSelectedPaymentMethod = PaymentMethods.valueOf(this@InputSightseeingReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod)
        }

        val intent = Intent(this, SelectPaymentMethodActivity::class.java).apply {
            // The extra key must match the one SelectPaymentMethodActivity reads its start
            // arguments from.
            putExtra("SelectPaymentMethodActivity.ActivityStartArgs", startActivityArgs)
        }
        paymentMethodRowLauncher.launch(intent)
    }

}
