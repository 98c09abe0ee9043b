/*
 * Shows the user's registered credit cards, the current default payment method and a tacpo number,
 * all filled from one get-credit-card API call. onCreate binds the views, wires the row and button
 * handlers, then calls showCreditCard, which fetches through getCreditCard and fills the adapter
 * and preview texts. Each API call is built with the app key from preferences, handed to a
 * manager, and its Result is routed to a matching ...CallBack method. That method dismisses the
 * progress dialog and either runs the caller's success lambda or shows a retry dialog that repeats
 * the same call. Callers must show the progress dialog before starting a call, because every
 * status branch that handles a result dismisses it. The edit flag switches the adapter between a
 * shown mode and a delete mode, every screen launched from here reloads the data on return, and a
 * successful delete restarts this activity.
 */
package jp.co.zalvetia.smart.Main.view.activity.settlementMethodSeeing

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.AddCreditCardManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.DeleteCreditCardManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCreditCardManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.creditcardlist.CreditCardAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardResult
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardResult.AddCreditCardResponse
import jp.co.zalvetia.smart.Main.model.api.DeleteCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.DeleteCreditCardResult
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult.GetCreditCardResponse
import jp.co.zalvetia.smart.Main.view.activity.common.InputTacpoActivity
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper

class SettlementMethodTopActivity : BaseActivity() {
    //region status
    class Args : Serializable {
        /**
         * Written only through the safe call args?. in getCreditCardCallBack, so nothing is stored
         * while args is null.
         */
        var getCreditCardResult: GetCreditCardResult? = null

        companion object {
            const val KEY = "SettlementMethodTopActivity.SendData"
        }
    }

    /**
     * Wraps args so the whole state is written under one bundle key and read back in
     * restoreInstanceState.
     */
    class BackUpData : Serializable {
        companion object {
            /**
             * Used by both onSaveInstanceState and restoreInstanceState, so the two must keep the
             * same key.
             */
            const val KEY = "SettlementMethodTopActivity.BackUp"
        }

        var args: Args? = null
    }

    /**
     * Null on a fresh start; replaced by the saved value when the activity is recreated from a
     * bundle.
     */
    private var args: Args? = null
    /**
     * True while the card list is in delete mode; each row handler calls changeCreditCardEditMode
     * first to leave that mode before it navigates away.
     */
    private var isCreditCardEditting: Boolean = false
    /**
     * Assigned only inside showCreditCard's success block, so changeCreditCardEditMode needs at
     * least one successful load, or the lateinit access throws.
     */
    private lateinit var creditCardAdapter: CreditCardAdapter
    /**
     * Assigned in onCreate before showCreditCard runs; every request reads the app key from it,
     * and each manager receives it too.
     */
    private lateinit var preferences: SharedPreferences
    //endregion

    //region component
    //メニュー
    private val drawerHelper = MenuDrawerHelper(this)

    //region activity
    //初期画面
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)

        // Runs before the layout and the first load, so a recreated instance has args back before
        // getCreditCardCallBack can write into it.
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.activity_settlement_method_top)

        // Must come before showCreditCard below, because getCreditCard reads the app key from
        // these preferences.
        preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        //メニュー設定
        setTabHeader(getString(R.string.settlement_method_top), Constans.HEADER_TYPE.NOTHING_COLOR)
        drawerHelper.initializeMenuDrawer(false)
        //戻るボタンの押下時処理
        getBackButton()!!.setOnSingleClickListener {
            onBackPressed()
        }
        // The view lookups need setContentView above, and the listener setups that follow
        // dereference these lateinit fields, so this binding must come first.
        topMessageTextView = findViewById(R.id.topMessageText)
        defaultRow = findViewById(R.id.defaultRow)
        defaultPreview = findViewById(R.id.defaultPreview)
        editCreditCardButton = findViewById(R.id.editCreditCardButton)
        creditCardListView = findViewById(R.id.creditCardList)
        addCreditCardButtonRow = findViewById(R.id.addCreditCardButtonRow)
        tacpoRow = findViewById(R.id.tacpoRow)
        tacpoPreview = findViewById(R.id.tacpoPreview)

        //初期画面定義
        defaultRowOnClickListener()     //既定の決済方法行のイベント定義
        // Only handlers are attached here; data arrives asynchronously from showCreditCard, which
        // runs last, once every view is bound.
        editCreditCardButtonOnClickListener()   //カード削除ボタンのイベント定義
        addCreditCardButtonOnClickListener()    //カード追加ボタンのイベント定義
        tacpoRowOnClickListener()
        showCreditCard()
    }

    /**
     * A null bundle, or one without the backup key, leaves args as it is; only a bundle written by
     * onSaveInstanceState restores it.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d("restoreInstanceState: ")
        if (savedInstanceState != null && savedInstanceState.keySet()
                .contains(BackUpData.KEY)
        ) {
            //状態を復元
            val backupData =
                savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            args = backupData.args
        }
    }

    /**
     * args may be null; the backup then carries null, and restoring sets args back to null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        //状態の保存
        super.onSaveInstanceState(outState)
        val backupData =
            BackUpData()
        backupData.args = args

        outState.putSerializable(BackUpData.KEY, backupData)
    }

    /**
     * Leaves delete mode so the list is in shown mode on return; the launcher ignores the result
     * code and reloads everything.
     */
    private fun defaultRowOnClickListener() {
        LogUtils().d()
        defaultRow.setOnSingleClickListener {
            if (isCreditCardEditting) {
                changeCreditCardEditMode()
            }
            val intent = Intent(this, SettlementMethodDefaultActivity::class.java)
            settlementMethodDefaultActivityLauncher.launch(intent)
        }
    }

    /**
     * Passes 500 to setOnSingleClickListener, while the other rows use its form without that
     * argument.
     */
    private fun editCreditCardButtonOnClickListener() {
        LogUtils().d()
        editCreditCardButton.setOnSingleClickListener(500) {
            LogUtils().d()
            changeCreditCardEditMode()
        }
    }

    /**
     * Toggles delete mode: entering it makes each row's callback delete the card by its
     * authAccountId, and leaving it installs a callback that does nothing. notifyDataSetChanged
     * makes every row rebind with the new shownType, and creditCardListView.adapter is the same
     * object as creditCardAdapter, both set in showCreditCard.
     */
    private fun changeCreditCardEditMode() {
        LogUtils().d()
        if (!isCreditCardEditting) {
            isCreditCardEditting = true
            editCreditCardButton.text = getString(R.string.btn_finish)
            creditCardAdapter.shownType = Constans.CREDITCARD_MODE.DELETE.value
            creditCardAdapter.callback = {
                this.deleteCreditCardButtonCallback(it.authAccountId)
            }
            creditCardListView.adapter?.notifyDataSetChanged()
        } else {
            isCreditCardEditting = false
            editCreditCardButton.text = getString(R.string.btn_edit)
            creditCardAdapter.shownType = Constans.CREDITCARD_MODE.SHOWN.value
            creditCardAdapter.callback = {
                //なにもしない
            }
            creditCardListView.adapter?.notifyDataSetChanged()
        }
    }

    private fun addCreditCardButtonRowOnClickListener() {
        LogUtils().d()
        addCreditCardButtonRow.setOnClickListener {
            Utils.showProgress(this, layoutInflater)
            if (isCreditCardEditting) {
                changeCreditCardEditMode()
            }
            addCreditCard { response ->
                LogUtils().d()
                val intent = Intent(this, SettlementMethodAdditionActivity::class.java)
                val args = SettlementMethodAdditionActivity.Args()
                args.url = response.mpneRegistrationURL
                intent.putExtra("SettlementMethodAdditionActivity.SendData", args)
                webViewLauncher.launch(intent)
            }
        }
    }

    /**
     * Leaves delete mode, then opens the card input screen with Args(0);
     * addCreditCardButtonLauncher reloads the list however that screen ends.
     */
    private fun addCreditCardButtonOnClickListener() {
        LogUtils().d()
        addCreditCardButtonRow.setOnSingleClickListener {
            if (isCreditCardEditting) {
                changeCreditCardEditMode()
            }
            val intent = Intent(this, InputCreditCardActivity::class.java)
            intent.putExtra("InputCreditCardActivity.SendData", InputCreditCardActivity.Args(0))
            addCreditCardButtonLauncher.launch(intent)
        }
    }

    /**
     * Shows progress first because deleteCreditCardCallBack dismisses it. On success the activity
     * restarts itself with its own launching intent, so the new instance runs onCreate, reloads
     * the list and starts outside delete mode.
     */
    private fun deleteCreditCardButtonCallback(authAccountId: String) {
        LogUtils().d()

        Utils.showProgress(this, layoutInflater)
        deleteCreditCard(authAccountId) {
            LogUtils().d()
            //同じアクティビティに遷移
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            finish()
            startActivity(intent)
        }

    }

    /**
     * Leaves delete mode before opening the tacpo input screen.
     */
    private fun tacpoRowOnClickListener() {
        LogUtils().d()
        tacpoRow.setOnSingleClickListener {
            if (isCreditCardEditting) {
                changeCreditCardEditMode()
            }
            startInputTacpoActivity()
        }
    }

    /**
     * Also called from inputTacpoActivityLauncher when the result asks for a redisplay, so the
     * input screen can be reopened repeatedly until it returns isRedisplay false.
     */
    private fun startInputTacpoActivity() {
        val intent = Intent(this, InputTacpoActivity::class.java)
        inputTacpoActivityLauncher.launch(intent)
    }

    /**
     * Starts the progress dialog that getCreditCardCallBack dismisses. On success it builds a new
     * adapter each time, so any reload puts the list back in SHOWN mode with the fresh card list.
     */
    private fun showCreditCard() {
        LogUtils().d()
        Utils.showProgress(this, layoutInflater)
        getCreditCard { response ->
            LogUtils().d()
            // The success lambda is invoked from getCreditCardCallBack, which is already on the UI
            // thread, so runOnUiThread runs this block at once.
            runOnUiThread {
                topMessageTextView.text = response.viewInformation.topMessage
                creditCardAdapter =
                    CreditCardAdapter(response.creditCards, this)
                creditCardAdapter.shownType = Constans.CREDITCARD_MODE.SHOWN.value
                creditCardListView.adapter = creditCardAdapter
                creditCardListView.layoutManager = LinearLayoutManager(this)
                creditCardListView.adapter?.notifyDataSetChanged()
                // The card loop writes defaultPreview only when the default method is online
                // payment; if several cards had isDefault true, the last one in the list would be
                // shown.
                response.creditCards.forEach {
                    if (response.defaultPaymentMethod == Constans.PAYMENT_METHOD.ONLINE_PAYMENT.apiValue) {
                        if (it.isDefault) {
                            defaultPreview.text = Utils.getShownCreditCard(it)
                        }
                    }
                }
                // Copied to a local so the null-or-empty check smart-casts it. The writes to
                // defaultPreview run in order: default card, then the tacpo number, then the
                // in-car text. With the tacpo method as default and an empty number, tacpoPreview
                // shows the registration label and defaultPreview keeps whatever text it had
                // before.
                val tacpoNumber = response.tacpoNumber
                if (!tacpoNumber.isNullOrEmpty()) {
                    tacpoPreview.text = tacpoNumber
                    if (response.defaultPaymentMethod == Constans.PAYMENT_METHOD.TACPO_PAYMENT.apiValue) {
                        defaultPreview.text = tacpoNumber
                    }
                } else {
                    tacpoPreview.text = getString(R.string.btn_registration)
                }
                if (response.defaultPaymentMethod == Constans.PAYMENT_METHOD.IN_CAR_PAYMENT.apiValue) {
                    defaultPreview.text = getString(R.string.text_incar)
                }
            }
        }

    }

    //endregion

    //region API呼び出し
    private fun getCreditCard(onSuccessCallback: (GetCreditCardResponse) -> Unit) {
        LogUtils().d()

        val request =
            GetCreditCardRequest()
        request.getCreditCard.appKey = Utils.getAppKey(preferences)
        request.getCreditCard.languageCode = LangUtil().GetLanguageCode()
        val manager =
            GetCreditCardManager(this, preferences, request) {
                getCreditCardCallBack(it, onSuccessCallback)
            }
        manager.startProcess()

    }

    private fun getCreditCardCallBack(
        result: Result<GetCreditCardResult>,
        onSuccessCallback: (GetCreditCardResponse) -> Unit
    ) {
        LogUtils().d()

        // Falls back to OTHER_ERROR when the result has no body, so a FAILED result without data
        // still gets an error title and message.
        val errorCode =
            result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // Every branch touches dialogs or views, so the whole switch runs on the UI thread
        // whichever thread the manager calls back on.
        this.runOnUiThread {
            when (result.status) {
                Result.Status.SUCCESS -> {
                    //成功
                    LogUtils().d("HTTP成功:")
                    // A SUCCESS status is taken to always carry a body, and a successful body to
                    // always carry a response; a null in either throws.
                    val data = result.data!!
                    if (data.success) {
                        Utils.dismissProgress()
                        // Kept in args so that onSaveInstanceState stores the latest result.
                        args?.getCreditCardResult = data
                        onSuccessCallback(data.response!!)
                    } else {
                        Utils.dismissProgress()
                        //エラーが発生
                        Utils.showErrorDialog(
                            context = this@SettlementMethodTopActivity,
                            title = Utils.getErrorTitle(this, null, errorCode),
                            message = Utils.getErrorMessage(this, null, errorCode),
                            cancelTitle = getString(R.string.btn_close),
                            cancelCallback = { _, _ -> finish() },
                            doTitle = getString(R.string.btn_retry),
                            doCallback = { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                getCreditCard(onSuccessCallback)
                            })
                    }
                }
                // Closing the dialog finishes the activity, since the screen has no data to show.
                // Retry shows progress again and calls getCreditCard with the same success lambda,
                // so retries can chain for as long as the user keeps pressing the button.
                Result.Status.FAILED -> {
                    //エラー
                    val responseCode = result.responseCode
                    LogUtils().d("HTTPエラー: $responseCode")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        context = this@SettlementMethodTopActivity,
                        title = Utils.getErrorTitle(this, null, errorCode),
                        message = Utils.getErrorMessage(this, null, errorCode),
                        cancelTitle = getString(R.string.btn_close),
                        cancelCallback = { _, _ -> finish() },
                        doTitle = getString(R.string.btn_retry),
                        doCallback = { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getCreditCard(onSuccessCallback)
                        })
                }
                // A timeout uses fixed connection-error texts instead of texts looked up from
                // errorCode; close and retry behave as in the other branches.
                Result.Status.TIMEOUT -> {
                    //通信有効期限切れ
                    LogUtils().d("タイムアウト:")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        context = this@SettlementMethodTopActivity,
                        title = getString(R.string.common_dialog_title_connecterror),
                        message = getString(R.string.common_dialog_message_timeout),
                        cancelTitle = getString(R.string.btn_close),
                        cancelCallback = { _, _ -> finish() },
                        doTitle = getString(R.string.btn_retry),
                        doCallback = { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getCreditCard(onSuccessCallback)
                        })
                }
                else -> {}
            }
        }
    }

    private fun addCreditCard(onSuccessCallback: (AddCreditCardResponse) -> Unit) {
        LogUtils().d()

        val request = AddCreditCardRequest()
        request.addCreditCard.appKey = Utils.getAppKey(preferences)
        val manager = AddCreditCardManager(this, preferences, request) {
            addCreditCardCallBack(it, onSuccessCallback)
        }
        manager.startProcess()
    }

    private fun addCreditCardCallBack(
        result: Result<AddCreditCardResult>,
        onSuccessCallback: (AddCreditCardResponse) -> Unit
    ) {
        LogUtils().d()

        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        this.runOnUiThread {
            when (result.status) {
                Result.Status.SUCCESS -> {
                    //成功
                    LogUtils().d("HTTP成功:")
                    Utils.dismissProgress()
                    val data = result.data!!
                    if (data.success) {
                        onSuccessCallback(data.response!!)
                    } else {
                        //エラーが発生
                        Utils.showErrorDialog(
                            context = this,
                            title = Utils.getErrorTitle(this, null, errorCode),
                            message = Utils.getErrorMessage(this, null, errorCode),
                            cancelTitle = getString(R.string.btn_close),
                            cancelCallback = null,
                            doTitle = getString(R.string.btn_retry),
                            doCallback = { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                addCreditCard(onSuccessCallback)
                            })
                    }
                }
                Result.Status.FAILED -> {
                    //エラー
                    val responseCode = result.responseCode
                    LogUtils().d("HTTPエラー: $responseCode")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        context = this,
                        title = Utils.getErrorTitle(this, null, errorCode),
                        message = Utils.getErrorMessage(this, null, errorCode),
                        cancelTitle = getString(R.string.btn_close),
                        cancelCallback = null,
                        doTitle = getString(R.string.btn_retry),
                        doCallback = { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            addCreditCard(onSuccessCallback)
                        })
                }
                Result.Status.TIMEOUT -> {
                    //通信有効期限切れ
                    LogUtils().d("タイムアウト:")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        context = this@SettlementMethodTopActivity,
                        title = getString(R.string.common_dialog_title_connecterror),
                        message = getString(R.string.common_dialog_message_timeout),
                        cancelTitle = getString(R.string.btn_close),
                        cancelCallback = null,
                        doTitle = getString(R.string.btn_retry),
                        doCallback = { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            addCreditCard(onSuccessCallback)
                        })
                }
                else -> {}
            }
        }
    }

    /**
     * authAccountId goes into the request and is also passed on to the callback, so a retry from
     * the error dialog resends the delete for the same card.
     */
    private fun deleteCreditCard(authAccountId: String, onSuccessCallback: () -> Unit) {
        LogUtils().d()

        val request = DeleteCreditCardRequest()
        request.deleteCreditCard.appKey = Utils.getAppKey(preferences)
        request.deleteCreditCard.authAccountId = authAccountId
        val manager =
            DeleteCreditCardManager(this, preferences, request) {
                deleteCreditCardCallBack(authAccountId, it, onSuccessCallback)
            }
        manager.startProcess()

    }

    private fun deleteCreditCardCallBack(
        authAccountId: String,
        result: Result<DeleteCreditCardResult>,
        onSuccessCallback: () -> Unit
    ) {
        LogUtils().d()

        // Falls back to OTHER_ERROR when the result has no body, which picks the dialog texts for
        // a failed HTTP call.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        this.runOnUiThread {
            when (result.status) {
                Result.Status.SUCCESS -> {
                    //成功
                    LogUtils().d("HTTP成功:")
                    val data = result.data!!
                    // The success lambda from deleteCreditCardButtonCallback restarts the
                    // activity, so progress is dismissed before it runs.
                    if (data.success) {
                        Utils.dismissProgress()
                        onSuccessCallback()
                    } else {
                        Utils.dismissProgress()
                        //エラーが発生
                        Utils.showErrorDialog(
                            context = this@SettlementMethodTopActivity,
                            title = Utils.getErrorTitle(this, null, errorCode),
                            message = Utils.getErrorMessage(this, null, errorCode),
                            cancelTitle = getString(R.string.btn_close),
                            cancelCallback = null,
                            doTitle = getString(R.string.btn_retry),
                            doCallback = { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                deleteCreditCard(authAccountId, onSuccessCallback)
                            })
                    }
                }
                // cancelCallback is null here, so closing the dialog keeps the screen open and
                // still in delete mode; retry sends the same delete again.
                Result.Status.FAILED -> {
                    //エラー
                    val responseCode = result.responseCode
                    LogUtils().d("HTTPエラー: $responseCode")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        context = this@SettlementMethodTopActivity,
                        title = Utils.getErrorTitle(this, null, errorCode),
                        message = Utils.getErrorMessage(this, null, errorCode),
                        cancelTitle = getString(R.string.btn_close),
                        cancelCallback = null,
                        doTitle = getString(R.string.btn_retry),
                        doCallback = { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            deleteCreditCard(authAccountId, onSuccessCallback)
                        })
                }
                // A timeout uses fixed connection-error texts; as in the other failures, closing
                // keeps the screen and retry repeats the delete.
                Result.Status.TIMEOUT -> {
                    //通信有効期限切れ
                    LogUtils().d("タイムアウト:")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        context = this@SettlementMethodTopActivity,
                        title = getString(R.string.common_dialog_title_connecterror),
                        message = getString(R.string.common_dialog_message_timeout),
                        cancelTitle = getString(R.string.btn_close),
                        cancelCallback = null,
                        doTitle = getString(R.string.btn_retry),
                        doCallback = { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            deleteCreditCard(authAccountId, onSuccessCallback)
                        })
                }
                else -> {}
            }
        }
    }
    //endregion

    //region implements
    override fun onBackPressed() {
        LogUtils().d()

        super.onBackPressed()
        finish()
    }
    //endregion

    private val settlementMethodDefaultActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Launchers are created during field initialisation, which satisfies the Activity
            // Result API rule that registration happens before the activity is started. This one
            // ignores the result code and data and reloads the screen.
            LogUtils().d()
            //再表示
            showCreditCard()
        }
    private val webViewLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            LogUtils().d()
            //再表示
            showCreditCard()
        }
    /**
     * Reloads after the card input screen, whether the user added a card or backed out.
     */
    private val addCreditCardButtonLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            LogUtils().d()
            //再表示
            showCreditCard()
        }
    private val inputTacpoActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            LogUtils().d()

            // Expects the input screen to always return data holding its ActivityResultArgs extra;
            // the non-null assertion and the cast throw otherwise. If isRedisplay is true, the
            // input screen is opened again; if it is false, the data is reloaded.
            val result = it.data!!
            val resultContent =
                result.getSerializableExtra("InputTacpoActivity.ActivityResultArgs") as InputTacpoActivity.ActivityResultArgs
            if (resultContent.isRedisplay) {
                //タコポ入力画面を再表示
                startInputTacpoActivity()
            } else {
                //再表示
                showCreditCard()
            }
        }
    /**
     * All of these view fields are bound in onCreate right after setContentView, and any access
     * before that throws because they are lateinit.
     */
    private lateinit var topMessageTextView: AppCompatTextView
    private lateinit var defaultRow: LinearLayout
    private lateinit var defaultPreview: AppCompatTextView
    private lateinit var editCreditCardButton: AppCompatTextView
    private lateinit var creditCardListView: RecyclerView
    private lateinit var addCreditCardButtonRow: LinearLayout
    private lateinit var tacpoRow: LinearLayout
    private lateinit var tacpoPreview: AppCompatTextView
}
