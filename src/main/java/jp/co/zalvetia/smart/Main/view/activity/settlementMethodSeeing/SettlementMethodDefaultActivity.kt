/*
 * Lets the user choose a default payment method: in-car payment, a TAC payment entry, or one of
 * the registered credit cards. onCreate binds the views, attaches the button listeners and then
 * fetches the card list and TAC number through GetCreditCardManager, with a progress indicator
 * shown until the result arrives. Sections with no data are hidden. Choosing any option sends a
 * set-default request through SetDefaultCreditCardManager, and on success the activity finishes
 * with RESULT_OK. Both requests are handled the same way: the result moves to the UI thread,
 * progress is dismissed, and on an error or timeout a dialog offers a retry that resends the same
 * request.
 */
package jp.co.zalvetia.smart.Main.view.activity.settlementMethodSeeing

import android.content.Context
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
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.SetDefaultCreditCardManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.creditcardlist.CreditCardAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.api.SetDefaultCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.SetDefaultCreditCardResult

class SettlementMethodDefaultActivity : BaseActivity() {
    /**
     * Opened in onCreate and read by both request builders for the app key, and also handed to
     * each manager, so it must be assigned before any request starts.
     */
    private lateinit var preferences: SharedPreferences

    // 車内決済
    private lateinit var selectInCarButton: AppCompatTextView

    // 決済カード欄
    private lateinit var creditCardSection: LinearLayout
    private lateinit var creditCardListView: RecyclerView
    /**
     * Assigned only when the fetched card list is non-empty, so reading it on the empty path would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var creditCardAdapter: CreditCardAdapter

    // TAC决裁情報
    private lateinit var tacpoSection: LinearLayout
    private lateinit var tacpoPreview: AppCompatTextView
    private lateinit var selectTacpoButton: AppCompatTextView

    /**
     * Stays null unless restored from saved state. When it is non-null, a successful fetch stores
     * its result here and onSaveInstanceState persists it.
     */
    private var args: Args? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        // Runs before showCreditCard, so a restored args object is already in place when the fetch
        // result is written into it.
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.activity_settlement_method_default)
        // Must come before showCreditCard at the end of onCreate, because getCreditCard reads this
        // field.
        preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        setTabHeader(getString(R.string.settlement_method_default), Constans.HEADER_TYPE.NOTHING_COLOR)
        CommonFunction.menuHide(this)

        backButton.setOnSingleClickListener {
            onBackPressed()
        }

        selectInCarButton = findViewById(R.id.selectInCarButton)

        creditCardSection = findViewById(R.id.creditCardSection)
        creditCardListView = findViewById(R.id.creditCardList)

        tacpoSection = findViewById(R.id.tacpoSection)
        tacpoPreview = findViewById(R.id.tacpoPreview)
        selectTacpoButton = findViewById(R.id.selectTacpoButton)

        // The in-car and TAC buttons are wired before the fetch starts, so they do not depend on
        // the card list loading.
        selectInCarButtonOnClickListener()
        selectTacpoButtonOnClickListener()

        showCreditCard()
    }

    /**
     * Reads only the BackUpData entry, and the cast assumes that key always holds a BackUpData. A
     * null bundle or a missing key leaves args as it was.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d("restoreInstanceState: ")
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains(BackUpData.KEY)) {
                val backUp = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
                this.args = backUp.args
            }
        }
    }

    /**
     * A null args is still wrapped and saved, so the restore path sees the key and sets args back
     * to null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)
        val backUp = BackUpData()
        backUp.args = this.args
        outState.putSerializable(BackUpData.KEY, backUp)
    }

    private fun selectInCarButtonOnClickListener() {
        LogUtils().d()
        selectInCarButton.setOnSingleClickListener {
            // In-car payment has no card, so no auth account id is sent.
            setDefaultCreditCardCallback(Constans.PAYMENT_METHOD.IN_CAR_PAYMENT.apiValue, null)
        }
    }

    private fun selectTacpoButtonOnClickListener() {
        LogUtils().d()
        selectTacpoButton.setOnSingleClickListener {
            setDefaultCreditCardCallback(Constans.PAYMENT_METHOD.TACPO_PAYMENT.apiValue, null)
        }
    }

    /**
     * Shared by all three choices. Progress is shown here, and the result handler dismisses it
     * before calling the lambda that sets RESULT_OK and closes the screen.
     */
    private fun setDefaultCreditCardCallback(defaultPaymentMethod: Int, authAccountId: String?) {
        LogUtils().d()
        Utils.showProgress(this, layoutInflater)
        setDefaultCreditCard(defaultPaymentMethod, authAccountId) {
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun showCreditCard() {
        LogUtils().d()
        Utils.showProgress(this, layoutInflater)
        getCreditCard { result ->
            LogUtils().d()
            // getCreditCardCallBack already calls this lambda from inside runOnUiThread, so this
            // block runs at once on the UI thread.
            runOnUiThread {
                // 決済カードがない場合は決済カード欄自体を表示しない
                val isEmptyCreditCard = result.creditCards.isNullOrEmpty()
                if (isEmptyCreditCard) {
                    creditCardSection.visibility = View.GONE
                } else {
                    creditCardSection.visibility = View.VISIBLE
                    // A new adapter is built on every successful fetch. creditCards is known to be
                    // non-empty here because of the isNullOrEmpty check above.
                    creditCardAdapter = CreditCardAdapter(result.creditCards, this)
                    creditCardAdapter.shownType = Constans.CREDITCARD_MODE.SELECT.value
                    // The adapter passes back the tapped card, and its authAccountId is sent
                    // together with the online payment method.
                    creditCardAdapter.callback = {
                        setDefaultCreditCardCallback(Constans.PAYMENT_METHOD.ONLINE_PAYMENT.apiValue, it.authAccountId)
                    }
                    creditCardListView.adapter = creditCardAdapter
                    // The RecyclerView lays out no items without a layout manager. Because both
                    // are set on each fetch, a retry replaces the previous list.
                    creditCardListView.layoutManager = LinearLayoutManager(this)
                    creditCardListView.adapter?.notifyDataSetChanged()
                }

                // TAC決済情報が設定されていない場合はTAC決済情報欄自体を表示しない
                val isEmptyTacpo = result.tacpoNumber.isNullOrEmpty()
                if (isEmptyTacpo) {
                    this.tacpoSection.visibility = View.GONE
                } else {
                    this.tacpoSection.visibility = View.VISIBLE
                    // The isNullOrEmpty check above guarantees this value is non-null.
                    this.tacpoPreview.text = result.tacpoNumber!!
                }
            }
        }
    }

    /**
     * Builds the request from the stored app key and the current language code. The manager
     * reports back through getCreditCardCallBack, and every retry button calls this method again
     * with the same onSuccessCallback.
     */
    private fun getCreditCard(onSuccessCallback: (GetCreditCardResult.GetCreditCardResponse) -> Unit) {
        LogUtils().d()
        val preferences = this.preferences
        val request = GetCreditCardRequest()
        request.getCreditCard.also {
            it.appKey = Utils.getAppKey(preferences)
            it.languageCode = LangUtil().GetLanguageCode()
        }
        val manager = GetCreditCardManager(this, preferences, request) { result ->
            getCreditCardCallBack(result, onSuccessCallback)
        }
        manager.startProcess()
    }

    private fun getCreditCardCallBack(result: ConnectionHelper2.Companion.Result<GetCreditCardResult>, onSuccessCallback: (GetCreditCardResult.GetCreditCardResponse) -> Unit) {
        LogUtils().d()
        // When the result has no data, such as an HTTP failure with no body, OTHER_ERROR picks the
        // dialog title and message.
        val code = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        runOnUiThread {
            when (result.status) {
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    // The success branch assumes a body is always present. The API-level success
                    // flag then decides between showing the data and showing the error dialog.
                    val data = result.data!!
                    if (data.success) {
                        Utils.dismissProgress()
                        // Keeps the whole fetch result, not only its response, in args when args
                        // exists.
                        this.args?.getCreditCardResult = result.data
                        // Assumes that a successful result always carries a response.
                        onSuccessCallback.invoke(data.response!!)
                    } else {
                        Utils.dismissProgress()
                        // Close finishes the activity, because this screen shows no choices
                        // without fetched data. Retry shows progress again before it re-fetches.
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, code),
                            Utils.getErrorMessage(this, null, code),
                            getString(R.string.btn_close),
                            { _, _ ->
                                finish()
                            },
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                getCreditCard(onSuccessCallback)
                            })
                    } // end if
                }
                ConnectionHelper2.Companion.Result.Status.FAILED -> {
                    LogUtils().d("HTTPエラー: ${result.responseCode}")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, code),
                        Utils.getErrorMessage(this, null, code),
                        getString(R.string.btn_close),
                        { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getCreditCard(onSuccessCallback)
                        })
                }
                // A timeout uses fixed connection-error strings instead of strings looked up from
                // the error code.
                ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getCreditCard(onSuccessCallback)
                        })
                }
                else -> {
                    // nothing
                }
            } // end when
        } // end runOnUiThread
    }

    /**
     * defaultPaymentMethod is a PAYMENT_METHOD apiValue. authAccountId is non-null only when a
     * credit card was chosen.
     */
    private fun setDefaultCreditCard(
        defaultPaymentMethod: Int,
        authAccountId: String?,
        onSuccessCallback: () -> Unit
    ) {
        LogUtils().d()
        val preferences = this.preferences
        val request = SetDefaultCreditCardRequest()
        request.setDefaultCreditCard.also {
            it.appKey = Utils.getAppKey(preferences)
            it.defaultPaymentMethod = defaultPaymentMethod
            it.authAccountId = authAccountId
        }
        val manager = SetDefaultCreditCardManager(this, preferences, request) { result ->
            setDefaultCreditCardCallBack(defaultPaymentMethod, authAccountId, result, onSuccessCallback)
        }

        manager.startProcess()
    }

    /**
     * The original method and account id are passed through so that each retry resends exactly the
     * same request.
     */
    private fun setDefaultCreditCardCallBack(
        defaultPaymentMethod: Int,
        authAccountId: String?,
        result: ConnectionHelper2.Companion.Result<SetDefaultCreditCardResult>,
        onSuccessCallback: () -> Unit
    ) {
        LogUtils().d()
        val code = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        runOnUiThread {
            when (result.status) {
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    val data = result.data!!
                    if (data.success) {
                        Utils.dismissProgress()
                        onSuccessCallback.invoke()
                    } else {
                        Utils.dismissProgress()
                        // Unlike the fetch dialogs, close passes no handler and does not finish
                        // the activity, so the user can pick another method.
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, code),
                            Utils.getErrorMessage(this, null, code),
                            getString(R.string.btn_close),
                            null,
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                setDefaultCreditCard(defaultPaymentMethod, authAccountId, onSuccessCallback)
                            })
                    } // end if
                }
                ConnectionHelper2.Companion.Result.Status.FAILED -> {
                    LogUtils().d("HTTPエラー: ${result.responseCode}")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, code),
                        Utils.getErrorMessage(this, null, code),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            setDefaultCreditCard(defaultPaymentMethod, authAccountId, onSuccessCallback)
                        })
                }
                ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            setDefaultCreditCard(defaultPaymentMethod, authAccountId, onSuccessCallback)
                        })
                }
                else -> {
                    // nothing
                }
            } // end when
        } // end runOnUiThread
    }

    /**
     * No result is set on this path, so the calling screen gets the default RESULT_CANCELED.
     */
    override fun onBackPressed() {
        LogUtils().d()
        super.onBackPressed()
        finish()
    }

    /**
     * A serializable holder for the last successful fetch result, carried through saved instance
     * state inside BackUpData.
     */
    class Args: Serializable {
        companion object {
            const val KEY = "SettlementMethodDefaultActivity.SendData"
        }

        var getCreditCardResult: GetCreditCardResult? = null
    }

    /**
     * The wrapper that onSaveInstanceState writes and restoreInstanceState reads back under its
     * own key.
     */
    class BackUpData: Serializable {
        companion object {
            const val KEY = "SettlementMethodDefaultActivity.BackUp"
        }

        var args: Args? = null
    }
}
