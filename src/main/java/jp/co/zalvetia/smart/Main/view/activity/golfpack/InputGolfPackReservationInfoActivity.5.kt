package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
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

class InputGolfPackReservationInfoActivity : BaseActivity() {
    //region データ定義
    class Result : Serializable {
        companion object {
            const val KEY = "InputGolfPackReservationInfoActivity.Result"

        }

        /**
         * Empty until an order id is assigned.
         */
        var orderId: String = ""
    }

    //endregion
    //region アクティビティが持つ変数
    private var args: Args? = null

    //endregion
    //region アクティビティが持つ変数
    private val paymentMethodRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                RESULT_OK -> {
                    result.data?.let { data ->
                        LogUtils().d("RESULT_OK")
                        // A result without this extra returns from the callback and leaves the
                        // stored payment method, card and display unchanged.
                        val resultData = data.getSerializableExtra("SelectPaymentMethodActivity.ActivityResultArgs") ?: return@registerForActivityResult
                        val activityResultArgs = resultData as SelectPaymentMethodActivity.ActivityResultArgs
                        // Assumes args was set before the picker was launched; the picker's choice
                        // replaces method, auth account and card together.
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = activityResultArgs.selectedMethod.id
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.authAccountId = activityResultArgs.authAccountId
                        args!!.onlineCreditCard = activityResultArgs.onlineCreditCard
                        displayPaymentMethod()
                    }
                }
            }
        }
    //endregion
    //region メールアドレス入力
    private fun handleMailRowResult(result: ActivityResult?) {
        // A null result is ignored, as is any result code other than RESULT_OK.
        if (result == null) {
            return
        }
        when (result.resultCode) {
            RESULT_OK -> {
                LogUtils().d("RESULT_OK")
                val resultData = result.data ?: return
                val sendData = resultData.getSerializableExtra("InputTextActivity.SendData") ?: return
                val sendArgs = sendData as InputTextActivity.Args
                args!!.hireOrderDispatchRequest!!.apply {
                    // The edited text comes back in initialText and replaces the passenger's
                    // email.
                    hireOrderDispatch.passenger.email = sendArgs.initialText
                }
                displayMail()
            }
        }
    }

    private fun displayMail() {
        LogUtils().d()
        findViewById<AppCompatTextView>(R.id.mailAddress).apply {
            text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email
        }
    }

    //endregion
    //region 決済方法
    private fun getDefaultPaymentMethod(callback: () -> Unit) {
        LogUtils().d()
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val getCreditCardRequest = GetCreditCardRequest()
        getCreditCardRequest.getCreditCard.apply {
            appKey = sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
            languageCode = LangUtil().GetLanguageCode()
        }
        GetCreditCardManager(this, sharedPreferences,getCreditCardRequest) { r ->
            getDefaultPaymentMethodCallback(r, callback)
        }.startProcess()
    }

    private fun getDefaultPaymentMethodCallback(result: ConnectionHelper2.Companion.Result<GetCreditCardResult>, callback: () -> Unit) {
        LogUtils().d()
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功: ")
                    val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
                    val defaultPaymentMethod = result.data!!.response!!.defaultPaymentMethod
                    // Default methods not listed here leave paymentMethod as it was.
                    when (PaymentMethods.valueOf(defaultPaymentMethod)) {
                        PaymentMethods.InCarSettlement -> {
                            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                        }

                        PaymentMethods.OnlineCreditCardSettlement -> {
                            // A default of online card settlement is kept only when the taxi
                            // company enables that service; otherwise it is replaced with in-car
                            // settlement.
                            if (onlineCreditSettlementEnabled(taxiCompanyCode)) {
                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                                // The card count is stored even when no default card is found;
                                // displayPaymentMethod only shows the last digits when this count
                                // is above zero.
                                args!!.onlineCreditCardCount = result.data!!.response!!.creditCards.size
                                // If several cards are flagged default, the last one wins; if none
                                // is, authAccountId and onlineCreditCard keep their previous
                                // values.
                                for (creditCard in result.data!!.response!!.creditCards) {
                                    if (creditCard.isDefault) {
                                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.authAccountId = creditCard.authAccountId
                                        args!!.onlineCreditCard = creditCard
                                    }
                                }
                            }
                            else {
                                // お店サービス無効の場合
                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                            }
                        }

                        PaymentMethods.OnlineTacpoSettlement -> {
                            // Same company check as for cards, with the same in-car fallback.
                            if (onlineTacpoSettlementEnabled(taxiCompanyCode)) {
                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                            }
                            else {
                                // お店サービス無効の場合
                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                            }
                        }

                        else -> {}
                    }
                }
                else {
                    LogUtils().d("API失敗: ")
                    // Any unsuccessful response falls back to in-car settlement rather than
                    // leaving the method unset.
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                }
            }

            else -> {
                LogUtils().d("Http失敗: ")
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
            }
        }
        // Runs on every path, including API and HTTP failures, so the caller always continues with
        // some payment method set.
        callback()
    }

    private fun setPaymentMethodRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startPaymentMethodRowActivity()
        }
    }

    private fun startPaymentMethodRowActivity() {
        LogUtils().d()
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val startArgs = SelectPaymentMethodActivity.ActivityStartArgs().apply {
            headerType = Constans.HEADER_TYPE.GOLF_PACK
            // The enabled flags are worked out again from the company master on every launch, so
            // the picker gets the company's current settings.
            onlineCreditCardSettlementEnabled = onlineCreditSettlementEnabled(taxiCompanyCode)
            onlineTacpoSettlementEnabled = onlineTacpoSettlementEnabled(taxiCompanyCode)
            // The method currently stored is passed as the picker's initial selection.
            defaultSelectedPaymentMethod = PaymentMethods.valueOf(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod)
        }
        val intent = Intent(this, SelectPaymentMethodActivity::class.java).apply {
            putExtra("SelectPaymentMethodActivity.ActivityStartArgs", startArgs)
        }
        paymentMethodRowLauncher.launch(intent)
    }

    private fun onlineCreditSettlementEnabled(companyCode: String): Boolean {
        LogUtils().d()
        // A company with no services list, or without this service entry, counts as disabled.
        val services = findCompanyMaster(companyCode).services ?: return false
        val service = services.find { it.serviceId == Constans.SERVICE_ID.HIRE_ONLINE_SETTLEMENT.value }
            ?: return false
        return service.enabled
    }

    private fun onlineTacpoSettlementEnabled(companyCode: String): Boolean {
        LogUtils().d()
        val services = findCompanyMaster(companyCode).services ?: return false
        val service = services.find { it.serviceId == Constans.SERVICE_ID.HIRE_TACPO_SETTLEMENT.value }
            ?: return false
        return service.enabled
    }

    private fun displayPaymentMethod() {
        LogUtils().d()
        when (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod) {
            -1 -> {
                findViewById<AppCompatTextView>(R.id.paymentMethod).apply {
                    text = ""
                }
            }

            else -> {
                when (PaymentMethods.valueOf(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod)) {
                    PaymentMethods.InCarSettlement -> {
                        findViewById<AppCompatTextView>(R.id.paymentMethod).apply {
                            text = getString(R.string.payment_method_in_car_settlement)
                        }
                    }

                    PaymentMethods.OnlineCreditCardSettlement -> {
                        var tmpMethod = ""
                        if (!args!!.onlineCreditCard.cardNoLast4Digits.isNullOrBlank() && args!!.onlineCreditCardCount > 0) {
                            // takeLast keeps at most four characters, e.g. "4111111111111111"
                            // gives "1111"; a shorter value is shown whole.
                            tmpMethod = getString(R.string.payment_method_online_creditcard_settlement_4digits, args!!.onlineCreditCard.cardNoLast4Digits!!.takeLast(4))
                        }
                        findViewById<AppCompatTextView>(R.id.paymentMethod).apply {
                            // The digits suffix is empty unless the card's last digits are set and
                            // the count is positive, so only the plain label shows.
                            text = getString(R.string.payment_method_online_creditcard_settlement) + tmpMethod
                        }
                    }

                    PaymentMethods.OnlineTacpoSettlement -> {
                        findViewById<AppCompatTextView>(R.id.paymentMethod).apply {
                            text = getString(R.string.payment_method_online_tacpo_settlement)
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    //endregion
}
