package jp.co.zalvetia.smart.Main.view.activity.otherhire

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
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
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import jp.co.zalvetia.smart.Main.view.activity.common.SelectPaymentMethodActivity

// 予約情報入力画面
class InputOtherHireReservationInfoActivity : BaseActivity() {
    companion object

    class Result : Serializable {
        companion object {
            const val KEY = "InputOtherHireReservationInfoActivity.Result"
        }
        var orderId: String = ""
    }

    // 引数
    private var args: Args? = null

    // 決済方法選択画面からの戻り
    private val paymentMethodRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // If the returned Intent has no data, or lacks the
                // SelectPaymentMethodActivity.ActivityResultArgs extra, the lambda returns and the
                // current payment selection is kept.
                result.data?.let {
                    LogUtils().d("RESULT_OK")
                    val selectPaymentMethodActivityResultArgs: SelectPaymentMethodActivity.ActivityResultArgs =
                        (it.getSerializableExtra("SelectPaymentMethodActivity.ActivityResultArgs")
                            ?: return@registerForActivityResult)
                                as SelectPaymentMethodActivity.ActivityResultArgs

                    // 決済方法
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod =
                        selectPaymentMethodActivityResultArgs.selectedMethod.id
                    // クレジットカード
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.authAccountId = selectPaymentMethodActivityResultArgs.authAccountId
                    // クレジットカード(情報)
                    args!!.onlineCreditCard = selectPaymentMethodActivityResultArgs.onlineCreditCard
                    // The label is redrawn from args, so it must come after all three fields above
                    // are written.
                    displayPaymentMethod()
                }
            }
        }

    // デフォルトの決済方法取得
    private fun getDefaultPaymentMethod(callback: () -> Unit){
        LogUtils().d()

        // The same preferences are handed to GetCreditCardManager. A missing app key is sent as an
        // empty string.
        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val requestApiModel = GetCreditCardRequest()
        requestApiModel.getCreditCard.appKey =
            preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        requestApiModel.getCreditCard.languageCode = LangUtil().GetLanguageCode()

        val getCreditCardCommon = GetCreditCardManager(
            this,
            preferences,
            requestApiModel
        ) { result ->
            getDefaultPaymentMethodCallback(result, callback)
        }
        getCreditCardCommon.startProcess()
    }


    private fun getDefaultPaymentMethodCallback(
        result: ConnectionHelper2.Companion.Result<GetCreditCardResult>,
        callback: () -> Unit){

        LogUtils().d()

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功: ")
                    val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
                    val defaultPaymentMethod = result.data!!.response!!.defaultPaymentMethod
                    // Each known branch sets paymentMethod. Any other value leaves it as it was
                    // before this call.
                    when (PaymentMethods.valueOf(defaultPaymentMethod)) {
                        PaymentMethods.InCarSettlement -> {
                            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                        }
                        PaymentMethods.OnlineCreditCardSettlement -> {
                            if (onlineCreditSettlementEnabled(taxiCompanyCode)) {
                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                                // The total card count is stored here because displayPaymentMethod
                                // only shows the last-4-digits suffix when it is above zero.
                                args!!.onlineCreditCardCount = result.data!!.response!!.creditCards.size
                                // There is no break, so if several cards are flagged isDefault,
                                // the last one in the list wins. If none is flagged, authAccountId
                                // and onlineCreditCard keep their earlier values.
                                for(data in result.data!!.response!!.creditCards){
                                    if(data.isDefault){
                                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.authAccountId = data.authAccountId
                                        args!!.onlineCreditCard = data
                                    }
                                }
                            } else {
                                // 無効の場合は、車内清算固定
                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod =
                                    PaymentMethods.InCarSettlement.id
                            }
                        }
                        PaymentMethods.OnlineTacpoSettlement -> {
                            if(onlineTacpoSettlementEnabled(taxiCompanyCode)){
                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                            } else {
                                // 無効の場合は車内清算固定
                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                            }
                        }
                        else -> {
                        }
                    }
                    // The callback runs on every path: success, API failure and HTTP failure. The
                    // caller therefore always proceeds, with in-car settlement as the fallback.
                    callback()
                } else {
                    // API失敗時は車内清算で
                    LogUtils().d("API失敗: ")
                    // Any previously set authAccountId is not cleared here; only the method is
                    // forced.
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                    callback()
                }
            }
            else ->{
                LogUtils().d("Http失敗: ")
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod =
                    PaymentMethods.InCarSettlement.id
                callback()
            }
        }
    }

    // 決済方法設定
    private fun setPaymentMethodRowOnClickListener(view: LinearLayout){
        LogUtils().d()
        view.setOnSingleClickListener {
            startPaymentMethodRowActivity()
        }
    }

    // 決済方法呼び出し
    private fun startPaymentMethodRowActivity(){
        LogUtils().d()

        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // ActivityStartArgs
        val activityStartArgs = SelectPaymentMethodActivity.ActivityStartArgs()
        activityStartArgs.headerType = Constans.HEADER_TYPE.OTHER_HIRE
        // These use the same company checks as getDefaultPaymentMethodCallback, so the default
        // choice and the selectable options agree for this company.
        activityStartArgs.onlineCreditCardSettlementEnabled =
            onlineCreditSettlementEnabled(taxiCompanyCode)
        activityStartArgs.onlineTacpoSettlementEnabled =
            onlineTacpoSettlementEnabled(taxiCompanyCode)
        // This passes the method currently chosen, whether it came from the API default or from an
        // earlier pick.
        activityStartArgs.defaultSelectedPaymentMethod =
            PaymentMethods.valueOf(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod)

        val intent = Intent(this, SelectPaymentMethodActivity::class.java)
        intent.putExtra("SelectPaymentMethodActivity.ActivityStartArgs", activityStartArgs)
        paymentMethodRowLauncher.launch(intent)
    }


    private fun onlineCreditSettlementEnabled(companyCode: String): Boolean{
        LogUtils().d()
        // A missing company master, a missing services list, or no entry with this service id all
        // yield false. Only an explicit enabled flag yields true.
        val appMaster = findCompanyMaster(companyCode)

        // オンラインクレジットカード清算サービスの有効判定
        val onlineCreditSettlement = appMaster?.services?.find { it.serviceId == Constans.SERVICE_ID.HIRE_ONLINE_SETTLEMENT.value}
        return onlineCreditSettlement?.enabled ?: false
    }

    private fun onlineTacpoSettlementEnabled(companyCode: String): Boolean{
        LogUtils().d()
        val appMaster = findCompanyMaster(companyCode)

        // オンラインタクポ清算サービスの有効判定
        val onlineCreditSettlement = appMaster?.services?.find { it.serviceId == Constans.SERVICE_ID.HIRE_TACPO_SETTLEMENT.value}
        return onlineCreditSettlement?.enabled ?: false
    }

    // 決済方法表示
    private fun displayPaymentMethod(){
        LogUtils().d()

        // paymentMethod is a numeric string. -1 leaves the field blank instead of being looked up
        // in PaymentMethods.
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod.toInt() == -1){
            findViewById<AppCompatTextView>(R.id.paymentMethod).text = ""
        } else {
            when (PaymentMethods.valueOf(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod)) {
                PaymentMethods.InCarSettlement-> {
                    findViewById<AppCompatTextView>(R.id.paymentMethod).text =
                        getString(R.string.payment_method_in_car_settlement)
                }
                PaymentMethods.OnlineCreditCardSettlement-> {
                    var creditCard = ""
                    // The suffix is added only when the last 4 digits are non-blank and at least
                    // one card exists. Otherwise the plain label is shown. takeLast(4) keeps only
                    // the tail, e.g. "12345678" becomes "5678".
                    if(!args!!.onlineCreditCard.cardNoLast4Digits.isNullOrBlank()){
                        if(args!!.onlineCreditCardCount > 0){
                            // カード情報あり
                            creditCard = getString(R.string.payment_method_online_creditcard_settlement_4digits,
                                args!!.onlineCreditCard.cardNoLast4Digits!!.takeLast(4))
                        }
                    }
                    findViewById<AppCompatTextView>(R.id.paymentMethod).text =
                        getString(R.string.payment_method_online_creditcard_settlement)+
                                creditCard
                }
                PaymentMethods.OnlineTacpoSettlement-> {
                    findViewById<AppCompatTextView>(R.id.paymentMethod).text =
                        getString(R.string.payment_method_online_tacpo_settlement)
                }
                else -> {
                }
            }
        }
    }

    // オーダー時間の表示
    private fun displayOrderTime(){
        LogUtils().d()
        // A null or blank reserveDatetime clears the text instead of being parsed.
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()){
            findViewById<AppCompatTextView>(R.id.orderTime).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.orderTime).text =
                Utils.getDayTimesString(Utils.isoToOrderTime(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime))
        }
    }

    // 利用時間の表示
    private fun displayUsageTime(){
        LogUtils().d()
        // Both ends are needed to compute a span, so a missing one blanks the field.
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank() ||
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()){
            findViewById<AppCompatTextView>(R.id.usageTime).text = ""
        } else {
            // The result is split by 60 into quotient and remainder, e.g. 135 gives 2 and 15.
            val diff =
                Utils.diffTimeIso(
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime,
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime,
                    2
                ).toInt()
            findViewById<AppCompatTextView>(R.id.usageTime).text =
                Utils.getTimesString(
                    diff / 60,
                    diff % 60
                )
        }
    }
}
