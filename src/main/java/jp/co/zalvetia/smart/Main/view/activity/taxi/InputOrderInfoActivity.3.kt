package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.Context
import android.content.Intent
import android.widget.LinearLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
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

class InputOrderInfoActivity : BaseActivity() {

    companion object

    /** セーブデータ */
    private var inputOrderInfoArgs: InputOrderInfoArgs? = null

    /** 支払方法起動用ActivityResultLauncher */
    private lateinit var selectPaymentActivityLauncher: ActivityResultLauncher<Intent>

    /** 特殊リクエスト起動用ActivityResultLauncher */
    private lateinit var specialLauncher: ActivityResultLauncher<Intent>


    /**
     * 支払方法取得処理
     */
    private fun getDefaultPaymentMethod(callback: () -> Unit) {
        LogUtils().d()

        val pref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // リクエストパラメータ
        val appKey = pref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "")

        val request = GetCreditCardRequest()
        request.getCreditCard.appKey = appKey.toString()
        request.getCreditCard.languageCode = LangUtil().GetLanguageCode()

        // The API result goes to getDefaultPaymentMethodCallback, and the caller's callback is
        // passed through unchanged.
        val manager =
            GetCreditCardManager(this@InputOrderInfoActivity, pref, request, fun(result: ConnectionHelper2.Companion.Result<GetCreditCardResult>) { getDefaultPaymentMethodCallback(result,callback) })

        manager.startProcess()
    }

    /**
     * 支払方法取得APIコールバック
     */
    private fun getDefaultPaymentMethodCallback(getCreditCardResult: ConnectionHelper2.Companion.Result<GetCreditCardResult>, callback:()->Unit) {
        LogUtils().d()

        when (getCreditCardResult.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (getCreditCardResult.data!!.success) {
                    LogUtils().d("API成功: ")

                    // companyCodes must not be empty, because first() throws otherwise. Payment
                    // availability is decided only by the first company code.
                    val companyCode = inputOrderInfoArgs!!.orderDispatchRequest!!
                        .orderDispatch.companyCodes.first()

                    // デフォルト支払方法設定
                    val defaultPaymentMethod = getCreditCardResult.data!!.response!!.defaultPaymentMethod
                    when (PaymentMethods.valueOf(defaultPaymentMethod)) {
                        PaymentMethods.InCarSettlement -> {
                            // 車内精算の場合
                            inputOrderInfoArgs!!.orderDispatchRequest!!
                                .orderDispatch.paymentMethod = defaultPaymentMethod
                        }
                        PaymentMethods.OnlineCreditCardSettlement -> {
                            // オンラインクレジッカード決済の場合
                            if (onlineCreditSettlementEnabled(companyCode)) {
                                inputOrderInfoArgs!!.orderDispatchRequest!!
                                    .orderDispatch.paymentMethod = defaultPaymentMethod
                                // 一度のAPIコールですべての情報を取得できるので、
                                // 保持した値を更新する
                                inputOrderInfoArgs!!.onlineCreditCardCount =
                                    getCreditCardResult.data!!.response!!.creditCards.size
                                    // If several cards are flagged isDefault, the last one wins.
                                    // If none is, authAccountId and onlineCreditCard keep their
                                    // earlier values while the count is still updated.
                                    getCreditCardResult.data!!.response!!.creditCards.forEach { creditCard ->
                                    if (creditCard.isDefault) {
                                        inputOrderInfoArgs!!.orderDispatchRequest!!
                                            .orderDispatch.authAccountId = creditCard.authAccountId
                                        inputOrderInfoArgs!!.onlineCreditCard = creditCard
                                    }
                                }
                            } else {
                                // 車内精算の場合
                                inputOrderInfoArgs!!.orderDispatchRequest!!
                                    .orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                            }
                        }
                        PaymentMethods.OnlineTacpoSettlement -> {
                            // TacPay決済の場合
                            if (onlineTacpoSettlementEnabled(companyCode)) {
                                inputOrderInfoArgs!!.orderDispatchRequest!!
                                    .orderDispatch.paymentMethod = defaultPaymentMethod
                            } else {
                                // 車内精算の場合
                                inputOrderInfoArgs!!.orderDispatchRequest!!
                                    .orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                            }
                        }
                        else -> {}
                    }
                    // The callback runs on every path, success or failure, so the caller always
                    // continues with some payment method set.
                    callback()

                } else {
                    LogUtils().d("API失敗: ")
                    // When the API reports failure, the order uses in-car settlement instead of
                    // the saved default.
                    inputOrderInfoArgs!!.orderDispatchRequest!!
                        .orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id // 車内精算とする
                    callback()
                }
            }
            else -> {
                LogUtils().d("Http失敗: ")
                // Any non-success HTTP status is handled the same way as an API failure.
                inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id // 車内精算とする
                callback()
            }
        }
    }

    /**
     * 支払方法選択処理
     */
    internal fun setPaymentMethodOnClickListener(paymentMethodRow: LinearLayout) {
        LogUtils().d()
        // 支払方法選択ボタン押下処理
        paymentMethodRow.setOnSingleClickListener {
            startSelectPaymentMethodActivity()
        }
    }

    /**
     * 支払方法選択画面遷移処理
     */
    private fun startSelectPaymentMethodActivity() {
        val companyCode =
            inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes.first()

        val args = SelectPaymentMethodActivity.ActivityStartArgs()
        args.headerType = Constans.HEADER_TYPE.TAXI
        args.onlineCreditCardSettlementEnabled = onlineCreditSettlementEnabled(
            companyCode
        )
        args.onlineTacpoSettlementEnabled = onlineTacpoSettlementEnabled(companyCode)
        // 支払方法設定
        args.defaultSelectedPaymentMethod = PaymentMethods.valueOf(
            inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.paymentMethod)

        val intent = Intent(
            this@InputOrderInfoActivity, SelectPaymentMethodActivity::class.java
        )
        // This extra key must match the one SelectPaymentMethodActivity reads.
        intent.putExtra("SelectPaymentMethodActivity.ActivityStartArgs", args)
        selectPaymentActivityLauncher.launch(intent)
    }

    /**
     * 変更後処理（支払方法）
     */
    private fun handleSelectPaymentResult(result: ActivityResult) {
        // A cancelled selection leaves the order untouched.
        if (result.resultCode != RESULT_OK) {
            return
        }
        result.data?.let {
            LogUtils().d("RESULT_OK")
            // 選択済支払方法の取得
            it.getSerializableExtra("SelectPaymentMethodActivity.ActivityResultArgs")
                ?.let { serializable ->
                    val args = serializable as SelectPaymentMethodActivity.ActivityResultArgs
                    // All three fields are overwritten together, so choosing a non-card method
                    // also replaces the stored account and card with whatever the result carries.
                    inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.paymentMethod = args.selectedMethod.id
                    inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.authAccountId = args.authAccountId
                    inputOrderInfoArgs!!.onlineCreditCard = args.onlineCreditCard
                    // The screen is redrawn so it shows the new payment method.
                    showOrder()
                }
        }
    }

    /**
     * 特記事項選択処理
     */
    private fun setAttentionRowOnClickListener(attentionRow: LinearLayout) {
        // 特記事項選択ボタン押下処理
        attentionRow.setOnSingleClickListener {

            val args = InputTextActivity.Args(0)
            args.firstFlag = true
            // The current memo is passed in for editing, and an absent memo opens as blank.
            args.initialText = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.departure.memo ?: ""
            args.textHint = getString(R.string.favorite_pickuplocation_label_example)
            args.explanation = getString(R.string.taxi_remarks_label_explain)
            args.settingNumber = Constans.INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT
            args.typeName = "CallTaxi"
            args.allowedEmpty = true
            args.filters = false // 特記事項はフィルタをかけない
            args.headerType = Constans.HEADER_TYPE.TAXI
            args.headerTitle = getString(R.string.order_other_text)
            // The length limit comes from the master entry whose taxiCompanyCode equals the
            // order's first company code. A matching entry is required by the !! that follows.
            args.inputLength = ActivityList.getMaster(this).response!!.taxiCompanies!!.firstOrNull {
                it.taxiCompanyCode == inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes[0]
            }!!.maxDepartureMemoLengthForTaxiOrdering

            val intent = Intent(
                this@InputOrderInfoActivity, InputTextActivity::class.java
            )
            // The same key carries the edited Args back, and handleSpecialResult reads it.
            intent.putExtra("InputTextActivity.SendData", args)
            specialLauncher.launch(intent)
        }
    }

    /**
     * 変更後処理（特記事項）
     */
    private fun handleSpecialResult(result: ActivityResult?) {
        // A null or cancelled result keeps the existing memo.
        if (result == null || result.resultCode != RESULT_OK) {
            return
        }
        result.data?.let {
            // 選択済み特記事項の取得
            it.getSerializableExtra("InputTextActivity.SendData")?.let { serializable ->
                val args = serializable as InputTextActivity.Args
                // The edited text comes back in initialText and replaces the memo. It may be blank
                // because allowedEmpty is set.
                inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.departure.memo = args.initialText
                showOrder()
            }
        }
    }

}
