/*
 * Lets the user choose how to pay (in the car, with a registered online credit card, or with a
 * Tacpo balance) and returns that choice to the calling screen through setResult. onCreate binds
 * the views, reads ActivityStartArgs from the intent and wires the two ribbon buttons. It then
 * calls showCreditCard, whose card response decides whether the card and Tacpo sections are shown;
 * the balance request runs only if the Tacpo section is shown. Both requests go through manager
 * classes, and their callbacks switch to the UI thread before touching views or the progress
 * indicator. The args object is the shared state: it brings in the enable flags and header type,
 * collects fetched results and is written to the saved-state bundle, while each selection path
 * stores an ActivityResultArgs, sets RESULT_OK and finishes.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCreditCardManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetTacpoValueManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.creditcardlist.CreditCardAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult.CreditCard
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult.GetCreditCardResponse
import jp.co.zalvetia.smart.Main.model.api.GetTacpoValueRequest
import jp.co.zalvetia.smart.Main.model.api.GetTacpoValueResult
import jp.co.zalvetia.smart.Main.model.api.GetTacpoValueResult.GetTacpoValueResponse
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods

/**
 * 決済方法選択画面。
 */
class SelectPaymentMethodActivity : BaseActivity() {

    /**
     * 画面開始時引数。必ずonCreate()でセットすること。
     */
    private var args : ActivityStartArgs? = null

    /**
     * Preferences
     */
    private lateinit var preferences: SharedPreferences

    /**
     * 「車載にて決済」りボン。
     */
    private lateinit var selectInCarButton  : AppCompatTextView

    /**
     * 「Web決済（クレジットカード）」セクション。
     */
    private lateinit var creditCardSection  : LinearLayout

    /**
     * クレジットカードリスト。
     */
    private lateinit var creditCardListView : RecyclerView


    /**
     * クレジットカードリストAdapter。
     */
    private var creditCardAdapter: CreditCardAdapter? = null

    /**
     * 「Web決済（Tacpo残高）」セクション。
     */
    private lateinit var tacpoSection       : LinearLayout

    /**
     * タクポ番号。
     */
    private lateinit var tacpoPreview       : AppCompatTextView

    /**
     * 「タクポ決済」りボン。
     */
    private lateinit var selectTacpoButton  : AppCompatTextView
    /**
     * Tacpo残高表示テキスト。
     */
    private lateinit var tacpoBalancePreview: AppCompatTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)

        // Restores args from the saved bundle when there is one; the intent extra read further
        // down is assigned to args afterwards in every case.
        restoreInstanceState(savedInstanceState)

        // The layout must be inflated before the findViewById calls below, or they return null and
        // the lateinit fields fail on first use.
        setContentView(R.layout.activity_select_payment_method)

        // preferences
        preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // 画面構築
        selectInCarButton   = findViewById(R.id.selectInCarButton)
        // These lateinit views must all be assigned before the listener setup and showCreditCard
        // run, because both read them.
        creditCardSection   = findViewById(R.id.creditCardSection)
        creditCardListView  = findViewById(R.id.creditCardList)
        tacpoSection        = findViewById(R.id.tacpoSection)
        tacpoPreview        = findViewById(R.id.tacpoPreview)
        selectTacpoButton   = findViewById(R.id.selectTacpoButton)
        tacpoBalancePreview = findViewById(R.id.tacpoBalancePreview)

        // 引数の設定
        args = intent.getSerializableExtra(ActivityStartArgs.KEY) as ActivityStartArgs

        // ヘッダーの設定
        setTabHeader(getString(R.string.select_payment_method), args!!.headerType)

        // メニュー非表示
        CommonFunction.menuHide(this)

        // 戻るボタン
        backButton.setOnSingleClickListener {
            // onBackPressed never calls setResult, so leaving this way gives the caller
            // RESULT_CANCELED and no ActivityResultArgs.
            onBackPressed()
        }

        // 車載にて決済のりボンボタン
        selectInCarButtonOnClickListener()

        // タクポ決済のりボンボタン
        selectTacpoButtonOnClickListener()

        // クレジットカードリストの構築
        showCreditCard()
    }

    /**
     * 画面情報復元。
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d("restoreInstanceState: ")

        // Checking for the key first means that a first launch (null bundle) or a bundle without
        // BackUpData leaves args untouched.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val data = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            args = data.args
        }
    }

    /**
     * 画面情報バックアップ。
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        // args is wrapped in BackUpData, so any card or Tacpo results already stored on it by the
        // callbacks are saved along with the start flags.
        val data = BackUpData()
        data.args = args
        outState.putSerializable(BackUpData.KEY, data)
    }

    /**
     * 車載にて決済のりボンボタン
     */
    private fun selectInCarButtonOnClickListener() {
        LogUtils().d()

        selectInCarButton.setOnSingleClickListener {
            val result = ActivityResultArgs()
            // Only selectedMethod is set, so authAccountId stays null and onlineCreditCard stays
            // an empty CreditCard in this result.
            result.selectedMethod = PaymentMethods.InCarSettlement

            // 結果格納
            intent.putExtra(ActivityResultArgs.KEY, result)
            // The intent given to setResult is the one this activity was started with, so the
            // returned intent also still holds the ActivityStartArgs extra under its own key.
            setResult(RESULT_OK, intent)

            // 閉じる
            finish()
        }

    }

    /**
     * タクポ決済のりボンボタン
     */
    private fun selectTacpoButtonOnClickListener() {
        LogUtils().d()

        selectTacpoButton.setOnSingleClickListener {
            val result = ActivityResultArgs()
            // Card fields stay at their defaults here as well; showTacpoBalance may disable this
            // button first, when the card's result code marks it unusable.
            result.selectedMethod = PaymentMethods.OnlineTacpoSettlement

            // 結果格納
            intent.putExtra(ActivityResultArgs.KEY, result)
            setResult(RESULT_OK, intent)

            // 閉じる
            finish()
        }
    }

    /**
     * クレジットカードリストの構築を行う。
     */
    private fun showCreditCard() {
        LogUtils().d()

        // This progress indicator is dismissed inside getCreditCardCallBack on SUCCESS, FAILED or
        // TIMEOUT; a retry shows it again before it re-sends the request.
        Utils.showProgress(this, layoutInflater)

        // 登録済クレジットカード情報の取得
        getCreditCard { creditCardResult ->
            LogUtils().d()

            // The callback already runs inside getCreditCardCallBack's runOnUiThread block, so
            // this wrapper runs its body at once on that same thread.
            runOnUiThread {
                // クレジットカードの表示設定
                if (creditCardResult.creditCards.isNullOrEmpty() ||
                    !args!!.onlineCreditCardSettlementEnabled
                ) {
                    // The section is hidden when the flag is off or the list is null or empty; for
                    // example, with the flag on but zero cards, it is still GONE and no adapter is
                    // created.
                    creditCardSection.visibility = View.GONE
                } else {
                    // Tapping a card builds a result carrying the card's authAccountId and the
                    // card itself, stores it on the start intent, sets RESULT_OK and finishes.
                    creditCardSection.visibility = View.VISIBLE

                    // アダプターのセットアップ と リストのセットアップ
                    creditCardAdapter = CreditCardAdapter(creditCardResult.creditCards, this)
                        .apply {
                            // 表示モードの設定
                            shownType = Constans.CREDITCARD_MODE.SELECT.value
                            // コールバックの設定
                            callback = {
                                // 結果格納
                                val result = ActivityResultArgs()
                                result.selectedMethod = PaymentMethods.OnlineCreditCardSettlement
                                result.authAccountId = it.authAccountId
                                result.onlineCreditCard = it
                                intent.putExtra(ActivityResultArgs.KEY, result)
                                setResult(RESULT_OK, intent)

                                // 閉じる
                                finish()
                            }
                        }
                        .also {
                            // The adapter is attached inside also, so it is set before the layout
                            // manager is given on the next line.
                            creditCardListView.adapter = it
                        }

                    creditCardListView.layoutManager = LinearLayoutManager(this)
                    // Forces a full rebind after the adapter and layout manager are set; with a
                    // fresh adapter this simply draws every card.
                    creditCardListView.adapter?.notifyDataSetChanged()
                }

                // タクポの表示設定
                if (creditCardResult.tacpoNumber.isNullOrEmpty() ||
                    !args!!.onlineTacpoSettlementEnabled
                ) {
                    // When the section is hidden, showTacpoBalance is never called, so the second
                    // request is never sent.
                    tacpoSection.visibility = View.GONE
                } else {
                    tacpoSection.visibility = View.VISIBLE
                    // The Tacpo number shown comes from the card response, not from the balance
                    // request that follows.
                    tacpoPreview.text = creditCardResult.tacpoNumber

                    // Tacpo残高情報の取得
                    showTacpoBalance()
                }
            }
        }
    }

    /**
     * クレジットカード情報(GetCreditCard)を取得する。
     */
    private fun getCreditCard(onSuccessCallback : (GetCreditCardResponse) -> Unit) {
        LogUtils().d()

        // リクエストデータ生成
        val requestBody = GetCreditCardRequest().apply {
            // The app key is read from the shared preferences opened in onCreate, so this must run
            // after that assignment.
            getCreditCard.appKey = Utils.getAppKey(preferences)
            getCreditCard.languageCode = LangUtil().GetLanguageCode()
        }

        // startProcess sends the request; the outcome comes back through callback, which hands it
        // with the caller's success callback to getCreditCardCallBack.
        GetCreditCardManager(this, preferences, requestBody,
            callback = { result ->
                getCreditCardCallBack(result, onSuccessCallback)
            },
        ).startProcess()
    }

    /**
     * Only SUCCESS with data.success reaches onSuccessCallback; every other outcome offers Close,
     * which finishes the screen without a result, or Retry, which calls getCreditCard again with
     * the same callback so that drawing picks up again after a later success.
     */
    private fun getCreditCardCallBack(
        result: ConnectionHelper2.Companion.Result<GetCreditCardResult>,
        onSuccessCallback : (GetCreditCardResponse) -> Unit
    ) {
        LogUtils().d()

        // エラーコードの取得
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // errorCode is worked out before this block: when result.data is null, as it may be on
        // FAILED, it falls back to OTHER_ERROR, which picks the title and message below.
        runOnUiThread {
            when (result.status) {
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    // SUCCESS is taken to carry a non-null body; data.response is also
                    // force-unwrapped when data.success is true.
                    val data = result.data!!

                    if (data.success) {
                        // The progress indicator is dismissed before the success callback, which
                        // may show a new one for the Tacpo balance request.
                        Utils.dismissProgress()

                        // 取得結果を引数に格納
                        args?.getCreditCardResult = data

                        // 取得成功コールバック
                        onSuccessCallback(data.response!!)
                    } else {
                        // 再通信ダイアログを表示
                        Utils.dismissProgress()
                        // Retry shows the progress indicator again because getCreditCard itself
                        // does not, and the next callback dismisses it.
                        Utils.showErrorDialog(this@SelectPaymentMethodActivity,
                            Utils.getErrorTitle(this@SelectPaymentMethodActivity, null, errorCode),
                            Utils.getErrorMessage(this@SelectPaymentMethodActivity, null, errorCode),
                            getString(R.string.btn_close), { _: DialogInterface, _: Int ->
                                // 閉じる
                                finish()
                            },
                            getString(R.string.btn_retry), { _: DialogInterface, _: Int ->
                                Utils.showProgress(this@SelectPaymentMethodActivity, layoutInflater)

                                // 再通信
                                getCreditCard(onSuccessCallback)
                            },
                        )
                    }
                }

                // A transport failure gets the same Close/Retry dialog as a server-reported
                // failure, with the title and message taken from errorCode.
                ConnectionHelper2.Companion.Result.Status.FAILED -> {
                    LogUtils().d("HTTPエラー: ${result.responseCode}")
                    Utils.dismissProgress()

                    // 再通信ダイアログを表示
                    Utils.showErrorDialog(this@SelectPaymentMethodActivity,
                        Utils.getErrorTitle(this@SelectPaymentMethodActivity, null, errorCode),
                        Utils.getErrorMessage(this@SelectPaymentMethodActivity, null, errorCode),
                        getString(R.string.btn_close), { _: DialogInterface, _: Int ->
                            // 閉じる
                            finish()
                        },
                        getString(R.string.btn_retry), { _: DialogInterface, _: Int ->
                            Utils.showProgress(this@SelectPaymentMethodActivity, layoutInflater)

                            // 再通信
                            getCreditCard(onSuccessCallback)
                        },
                    )
                }

                // A timeout uses fixed connection-error and timeout strings in place of ones
                // derived from errorCode.
                ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    Utils.dismissProgress()

                    // 再通信ダイアログを表示
                    Utils.showErrorDialog(this@SelectPaymentMethodActivity,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close), { _: DialogInterface, _: Int ->
                            // 閉じる
                            finish()
                        },
                        getString(R.string.btn_retry), { _: DialogInterface, _: Int ->
                            Utils.showProgress(this@SelectPaymentMethodActivity, layoutInflater)

                            // 再通信
                            getCreditCard(onSuccessCallback)
                        },
                    )

                }

                else -> {}
            }
        }
    }

    /**
     * Tacpo残高表示の構築を行う。
     */
    private fun showTacpoBalance() {
        LogUtils().d()

        // This indicator is dismissed in getTacpoValueCallBack on each of SUCCESS, FAILED and
        // TIMEOUT.
        Utils.showProgress(this, layoutInflater)

        // Tacpo残高情報の取得
        getTacpoValue { tacpoValueResponse ->
            LogUtils().d()

            runOnUiThread {
                // A null response comes from FAILED or TIMEOUT, or from a SUCCESS whose body has
                // no response; all of them show the generic balance error.
                if (tacpoValueResponse == null) {
                    tacpoBalancePreview.text = getString(R.string.mes_tacpo_balance_error)
                } else if (tacpoValueResponse.valueBalance != null) {
                    // %,d groups digits with the default locale's separator, so a balance of 12345
                    // is shown as 12,345円 where that separator is a comma.
                    tacpoBalancePreview.text = String.format("%,d円", tacpoValueResponse.valueBalance)
                } else {
                    // With no balance, the result code decides between the not-usable message,
                    // which also disables Tacpo, and the generic error.
                    if (isNotUsableTacpoCard(tacpoValueResponse.paiRResultCode)){
                        tacpoBalancePreview.text = getString(R.string.mes_tacpo_balance_not_usable)
                        // Disabling the ribbon stops the user from returning OnlineTacpoSettlement
                        // for this card.
                        selectTacpoButton.isEnabled = false
                    } else {
                        tacpoBalancePreview.text = getString(R.string.mes_tacpo_balance_error)
                    }
                }
            }
        }
    }

    /**
     * TacpoCard使用不可カードかどうか。
     */
    private fun isNotUsableTacpoCard(paiRResultCode: String?): Boolean {
        // Only the exact strings "3", "4" and "5" return true; null or any other code returns
        // false, which leads to the generic error text.
        return (paiRResultCode == "3" || paiRResultCode == "4" || paiRResultCode == "5")
    }

    /**
     * Tacpo残高情報(GetTacpoValue)を取得する。
     */
    private fun getTacpoValue(onCallback : (GetTacpoValueResponse?) -> Unit) {
        LogUtils().d()

        // リクエストデータ生成
        val requestBody = GetTacpoValueRequest().apply {
            // Only the app key is set here; unlike the card request, no language code is sent.
            getTacpoValue.appKey = Utils.getAppKey(preferences)
        }

        GetTacpoValueManager(this, preferences, requestBody,
            callback = {
                getTacpoValueCallBack(it, onCallback)
            },
        ).startProcess()
    }

    /**
     * Unlike getCreditCardCallBack, this never shows a dialog or retries: each handled status only
     * dismisses progress and passes a response or null to onCallback.
     */
    private fun getTacpoValueCallBack(
        result: ConnectionHelper2.Companion.Result<GetTacpoValueResult>,
        onCallback : (GetTacpoValueResponse?) -> Unit,
    ) {
        LogUtils().d()

        runOnUiThread {
            when (result.status) {
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    val data = result.data!!

                    Utils.dismissProgress()

                    // args is updated only when success is true, but the response is forwarded
                    // anyway, so a failure response still carries its result code to
                    // isNotUsableTacpoCard.
                    if (data.success) {
                        // 取得結果を引数に格納
                        args?.getTacpoValueResult = data
                    }
                    onCallback(data.response)
                }

                ConnectionHelper2.Companion.Result.Status.FAILED -> {
                    LogUtils().d("HTTPエラー: ${result.responseCode}")
                    Utils.dismissProgress()

                    onCallback(null)
                }

                ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    Utils.dismissProgress()

                    onCallback(null)
                }

                else -> {}
            }
        }
    }

    override fun onBackPressed() {
        LogUtils().d()

        super.onBackPressed()

        // No setResult is made on this path, so the caller receives RESULT_CANCELED with no
        // ActivityResultArgs.
        finish()
    }

    /**
     * 画面開始Argsオブジェクト。
     */
    class ActivityStartArgs : Serializable {

        /**
         * Args格納用Key。
         */
        companion object {
            /**
             * The caller must put ActivityStartArgs under this key; onCreate casts the extra to
             * ActivityStartArgs, so a missing or different extra fails there.
             */
            const val KEY = "SelectPaymentMethodActivity.ActivityStartArgs"
        }

        /**
         * クレジットカード情報(GetCreditCard)の取得結果(Result)。
         */
        var getCreditCardResult : GetCreditCardResult? = null

        /**
         * Tacpo残高情報(GetTacpoValue)の取得結果(Result)。
         */
        var getTacpoValueResult : GetTacpoValueResult? = null

        /**
         * オンラインクレジットカード決済が有効かどうか。
         */
        var onlineCreditCardSettlementEnabled : Boolean = false

        /**
         * オンラインTacpo決済が有効かどうか。
         */
        var onlineTacpoSettlementEnabled : Boolean = false

        /**
         * デフォルトの選択決済方法。
         */
        var defaultSelectedPaymentMethod : PaymentMethods = PaymentMethods.InCarSettlement

        /**
         * ヘッダータイプ。
         */
        var headerType: Constans.HEADER_TYPE = Constans.HEADER_TYPE.NOTHING_COLOR
    }

    /**
     * 画面がバックグランドになった際に保存しておくデータ。
     */
    class BackUpData : Serializable {

        /**
         * 画面開始時引数(保存用)。
         */
        var args : ActivityStartArgs? = null

        /**
         * args格納用Key。
         */
        companion object {
            /**
             * Read in restoreInstanceState and written in onSaveInstanceState; both sides must use
             * this same key.
             */
            const val KEY = "SelectPaymentMethodActivity.BackUp"
        }
    }

    /**
     * 画面結果Argsオブジェクト。
     */
    class ActivityResultArgs : Serializable {
        /**
         * Args格納用Key。
         */
        companion object {
            /**
             * The result is stored on the same intent that holds the start args, so this key has
             * to differ from ActivityStartArgs.KEY to keep the two extras apart.
             */
            const val KEY = "SelectPaymentMethodActivity.ActivityResultArgs"
        }

        /**
         * 決定選択決済方法。
         */
        var selectedMethod : PaymentMethods = PaymentMethods.InCarSettlement

        /**
         * Web決済で設定する認証結果ID。
         * 選択決済方法 = OnlineCreditCardの場合のみ有効。
         */
        var authAccountId : String? = null

        /**
         * オンラインカード情報。
         * 選択決済方法 = OnlineCreditCardの場合のみ有効。
         */
        var onlineCreditCard : CreditCard = CreditCard()
    }
}
