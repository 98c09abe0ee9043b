/*
 * Lets the user review and edit a taxi order and then submits it, returning the resulting order id
 * or the edited request to the calling screen. The one shared state is inputOrderInfoArgs,
 * restored from saved state or the start intent before the layout is set; every sub-screen result
 * writes into its orderDispatchRequest and then re-renders through showOrder, either directly or
 * after a server business-area check. On creation the car types are fetched first, then the
 * default payment method, and only after both is the order first drawn. The accept button
 * validates passenger and car counts, sends the dispatch, then polls the order history detail once
 * a second until the order is decided or the retry limit is hit, when the order is cancelled.
 * isNowProcessing blocks repeat taps from the send until an error dialog is closed.
 */
package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import android.app.Activity
import androidx.activity.result.ActivityResult
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfPeopleActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfUnitActivity
import android.content.Context
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCreditCardManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.view.activity.common.SelectPaymentMethodActivity
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.OrderDispatchManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchResult
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CancelOrderManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetTaxiOrderHistoryDetailManager
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import com.google.android.gms.maps.SupportMapFragment
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.model.geocoding.GeoCodingJSONResult
import jp.co.zalvetia.smart.Main.model.taxi.RouteDataContainer
import jp.co.zalvetia.smart.Main.view.activity.common.GetRouteInfoFromJsonData
import jp.co.zalvetia.smart.Main.view.activity.common.RouteMap
import kotlinx.serialization.json.Json
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCarTypesManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesRequest
import android.content.ContextWrapper
import android.content.DialogInterface
import android.net.Uri
import android.annotation.SuppressLint
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * 注文入力クラス
 */
class InputOrderInfoActivity : BaseActivity() {
    /**
     * Holds the service ids that onlineCreditSettlementEnabled and onlineTacpoSettlementEnabled
     * look for in the company master's service list, plus dialog helpers whose close button leaves
     * the screen through onBackPressed.
     */
    public companion object {
        /** オンラインクレジット決済のサービスID */
        const val TAXI_ONLINE_SETTLEMENT_SERVICE_ID = 1

        /** TACPO決済のサービスID */
        const val TAXI_TACPO_SETTLEMENT_SERVICE_ID = 11

        /**
         * Builds the dialog title and message through Utils from the two strings it is given;
         * closing the dialog runs dismissAndGoBack, which leaves the screen with a cancelled
         * result.
         */
        private fun showCarTypeErrorDialog(activity: InputOrderInfoActivity, title: String?, code: String) {
            Utils.showErrorDialog(activity,
                    Utils.getErrorTitle(activity, title, code),
                    Utils.getErrorMessage(activity, title, code),
                    activity.getString(R.string.btn_close),
                    DialogInterface.OnClickListener { d, w -> dismissAndGoBack(activity, d, w) })
        }

        /**
         * The dialog and button arguments are ignored; the overridden onBackPressed below stores
         * the current request in a RESULT_CANCELED intent and finishes, so closing such a dialog
         * always ends this screen.
         */
        private fun dismissAndGoBack(activity: InputOrderInfoActivity, @Suppress("UNUSED_PARAMETER") d: DialogInterface,
                                     @Suppress("UNUSED_PARAMETER") w: Int) {
            activity.onBackPressed()
        }
        /**
         * Same close behaviour as above, with the fixed connection-error title and timeout
         * message.
         */
        private fun showConnectionErrorDialog(activity: InputOrderInfoActivity) {
            Utils.showErrorDialog(activity,
                    activity.getString(R.string.common_dialog_title_connecterror),
                    activity.getString(R.string.common_dialog_message_timeout),
                    activity.getString(R.string.btn_close),
                    DialogInterface.OnClickListener { d, w -> dismissAndGoBack(activity, d, w) })
        }
    }

    /**
     * The whole editable order lives here: the dispatch request, the cached car types, the route
     * and fare info and the chosen credit card. restoreInstanceState fills it before
     * setContentView, and most methods dereference it with !!, so it must be non-null for the rest
     * of the activity's life; onSaveInstanceState writes it back out.
     */
    private var inputOrderInfoArgs: InputOrderInfoArgs? = null

    /**
     * Set when the accept button starts a send and cleared only by endAcceptButton, which every
     * failure dialog calls when it closes; on success the activity finishes instead, so it never
     * needs clearing there.
     */
    private var isNowProcessing: Boolean = false

    /**
     * Registered while the activity is being constructed, as androidx requires launchers to be
     * registered before the activity reaches STARTED. Only a RESULT_OK with data is used: the
     * InputTextActivity.Args under the same key used to launch it carries the typed text back in
     * initialText.
     */
    private var inputTextActivityForEnglishNameLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A cancelled or data-less return leaves the stored name and the text view
                // unchanged.
                result.data?.let { intent ->
                    LogUtils().d("RESULT_OK")

                    // 戻りの値を設定する
                    val resultArgs = intent.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args
                    // The name is written into the request itself, which is what the accept button
                    // checks for emptiness when Utils.isTaiwan is true for the first company code.
                    inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.passenger.englishName =
                        resultArgs.initialText
                    findViewById<TextView>(R.id.full_name_english_textview).text = resultArgs.initialText
                }
            }
        }

    /**
     * Returns from SelectCarTypeActivity. The selected id replaces the order's car type list, and
     * the screen is redrawn only after the business-area check for that car type comes back.
     */
    private val carTypeSelectActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    // 戻り値を設定する
                    val resultArgs = intent.getSerializableExtra("SelectCarTypeActivity.ResultArgs")
                    resultArgs?.let { r ->
                        val receivedArgs = r as SelectCarTypeActivity.ResultArgs
                        // Clearing before adding keeps the list at exactly one id; findCarType,
                        // the accept check and showOrder all read only its first entry.
                        inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.carTypes?.clear()
                        inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.carTypes?.add(receivedArgs.selectedTaxiCarType!!.taxiOrderingCarTypeId)

                        // checkBusinessArea shows progress and redraws through showOrder from its
                        // callback, so no direct redraw is done here.
                        checkBusinessArea(BusinessAreaCheckItem.CAR_TYPES)
                    }
                }
            }
        }

    /**
     * Returns from SelectNoOfUnitActivity with the chosen car count in unitType.
     */
    private var unitLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    // 戻り値を設定する
                    val resultArgs = intent.getSerializableExtra("SelectNoOfUnitActivity.SendData")
                    resultArgs?.let { r ->
                        val receivedArgs = r as SelectNoOfUnitActivity.UnitSelectArgs
                        // The new count is stored before the area check, so if the server reports
                        // the pickup point as outside the business area for that count, the
                        // callback resets it to Constans.AIRPORT_UNIT_LIST.ONE and redraws.
                        inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.numberCars = receivedArgs.unitType
                        checkBusinessArea(BusinessAreaCheckItem.NUMBER_CARS)
                    }
                }
            }
        }

    /**
     * Returns from SelectNoOfPeopleActivity; a missing result extra ends the callback early
     * through the labelled return, leaving the passenger count as it was.
     */
    private var peopleLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    // 戻り値を設定する
                    val resultArgs = intent.getSerializableExtra("SelectNoOfPeopleActivity.PeopleSelectActivityResult")
                        ?: return@registerForActivityResult

                    val receivedArgs = resultArgs as SelectNoOfPeopleActivity.PeopleSelectActivityResult
                    inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.passenger.numberPassenger =
                        receivedArgs.numberPassenger

                    // Passenger count needs no server check, so the screen is redrawn at once; the
                    // count is validated against capacity only when the accept button is pressed.
                    showOrder()
                }
            }
        }

    /**
     * Assigned in the init block below rather than at declaration, but still during construction,
     * so registration happens before the activity starts, as with the launchers above.
     */
    private lateinit var selectPaymentActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var specialLauncher: ActivityResultLauncher<Intent>

    /**
     * Property initializers and init blocks run in declaration order, so these two registrations
     * follow the four launchers declared above.
     */
    init {
        selectPaymentActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleSelectPaymentResult(result)
        }
        specialLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleSpecialResult(result)
        }

    }

    /**
     * Order matters here: state is restored before the layout is set, listeners are wired, the
     * car-type request is started, and the compact-mode hiding runs last, while the car-type
     * request is still pending.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d("onCreate: ")
        // Right after the superclass call, restoreInstanceState fills inputOrderInfoArgs from the
        // saved bundle or the start intent; every later step in this method depends on that.
        super.onCreate(savedInstanceState)

        // 状態復元
        this.restoreInstanceState(savedInstanceState)

        // レイアウト上セット
        setContentView(R.layout.input_order_layout)
        // Header text and type are fixed for the taxi order screen; the bottom menu is hidden on
        // the next step.
        val headerText = getString(R.string.input_order_info)
        // ヘーダー部設定
        setTabHeader(headerText, Constans.HEADER_TYPE.TAXI)
        // ボトムメニュー非表示
        CommonFunction.menuHide(this@InputOrderInfoActivity)

        // The back button goes through the overridden onBackPressed, so the caller receives the
        // edited request with RESULT_CANCELED.
        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }

        // This local copy shadows the property and throws at once if restoration produced no args
        // or no request.
        val inputOrderInfoArgs = this.inputOrderInfoArgs!!
        val orderDispatchRequest = inputOrderInfoArgs.orderDispatchRequest!!
        // The result of Utils.isTaiwan for the first company code switches the screen into its
        // compact form: the English-name and phone rows are shown, the car count becomes
        // read-only, and the car, people, fee, attention, destination and route sections are
        // hidden.
        val taiwan: Boolean =
            Utils.isTaiwan(orderDispatchRequest.orderDispatch.companyCodes.first())
        // 英字氏名を表示する場合の処理
        val fullNameEnglishRow = findViewById<LinearLayout>(R.id.full_name_english_row)
        val fullNameEnglishTextView = findViewById<TextView>(R.id.full_name_english_textview)
        // Only in this mode can the English name be edited; otherwise the row is removed from
        // layout with GONE.
        if (taiwan) {
            fullNameEnglishRow.visibility = LinearLayout.VISIBLE
            // デフォルトの英字氏名を設定
            val orderDispatchRequest = this.inputOrderInfoArgs?.orderDispatchRequest!!
            val defaultFullNameEnglish = orderDispatchRequest.orderDispatch.passenger.englishName
            // A missing name shows as empty text; the accept button later rejects an empty name in
            // this mode.
            fullNameEnglishTextView.text = defaultFullNameEnglish ?: ""
            // 英字氏名入力エリアタップ時の処理
            setFullNameEnglishRowOnClickListener(fullNameEnglishRow)
        } else {
            fullNameEnglishRow.visibility = LinearLayout.GONE
        }
        // 電話番号を表示する
        val phoneNumberLayout = findViewById<LinearLayout>(R.id.phoeNumberLayout)
        val phoneNumberView = findViewById<TextView>(R.id.phoneNumber)
        val phoneNumberDivider = findViewById<View>(R.id.phoneNumberDivider)
        // The phone row, its text and its divider are shown or hidden together, and the number
        // comes from the passenger's tel1 with no way to edit it here.
        if (taiwan) {
            // 台湾の場合、乗客の電話番号を表示する
            phoneNumberView.text = this.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.passenger.tel1
            phoneNumberLayout.visibility = LinearLayout.VISIBLE
            phoneNumberView.visibility = TextView.VISIBLE
            phoneNumberDivider.visibility = View.VISIBLE
        } else {
            phoneNumberLayout.visibility = LinearLayout.GONE
            phoneNumberView.visibility = TextView.GONE
            phoneNumberDivider.visibility = View.GONE
        }
        // 車両選択エリアタップ時の処理
        val carSelectLayout = findViewById<LinearLayout>(R.id.carSelect)
        setCarSelectLayoutOnClickListener(carSelectLayout)
        // 台数エリアタップ時の処理
        val unitRowLayout = findViewById<LinearLayout>(R.id.unitRow)
        // Clearing the arrow image and attaching no click listener leaves the car count fixed in
        // compact mode; otherwise the row opens SelectNoOfUnitActivity.
        if (taiwan) {
            val carCountArrowImageView = findViewById<ImageView>(R.id.carCountArrow)
            carCountArrowImageView.setImageDrawable(null)
        } else
            setUnitRowOnClickListener(unitRowLayout)

        // 利用人数エリアタップ時の処理
        val peopleRowLayout = findViewById<LinearLayout>(R.id.peopleRow)
        // The people row opens SelectNoOfPeopleActivity, whose capacity argument comes from the
        // currently selected car type.
        setPeopleRowOnClickListener(peopleRowLayout)
        // 乗車時注意エリアタップ時の処理
        val attensionRowLayout = findViewById<LinearLayout>(R.id.attensionRow)
        // The attention row edits the departure memo through InputTextActivity.
        setAttentionRowOnClickListener(attensionRowLayout)
        // 注文ボタンタップ処理
        val acceptButton = findViewById<TextView>(R.id.acceptButton)
        // The accept button validates and sends the order; it reads the car type list, which
        // getCarType fills below.
        setAcceptButtonOnClickListener(acceptButton)

        // 車種を検索
        getCarType {
            // 支払い方法のデフォルトを検索
            val paymentMethodArrow = findViewById<ImageView>(R.id.paymentMethodArrow)
            // This block of the getCarType call runs only after getCarTypeCallback has stored the
            // car types and put the default car type id in the order, so the payment setup can
            // assume car data exists.
            val paymentMethodRow = findViewById<LinearLayout>(R.id.paymentMethodRow)
            val code = this.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes.first()
            // When the company master has neither service id 1 nor service id 11 enabled, the
            // payment method is forced to in-car settlement without asking the server for a
            // default.
            if (!onlineCreditSettlementEnabled(code) && !onlineTacpoSettlementEnabled(code)) {
                // クレカも電子決済も使えないなら車内決済固定にする
                this.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.paymentMethod =
                    PaymentMethods.InCarSettlement.id
            } else {
                // オンライン決済が使えるのでデフォルトを検索する
                getDefaultPaymentMethod(PaymentMethodUiAction(
                    this@InputOrderInfoActivity,
                    paymentMethodArrow, paymentMethodRow))
                // Leaving the lambda here skips the in-car-only UI steps below; this path
                // continues in the callback given to getDefaultPaymentMethod, which
                // getDefaultPaymentMethodCallback invokes once whatever the outcome of the card
                // lookup.
                return@getCarType
            }
            // 車内決済固定の場合は支払い方法を選択できないよう制限
            runOnUiThread {
                // Ends the progress dialog that getCarType opened.
                Utils.dismissProgress()
                // Hiding the arrow marks the payment row as fixed.
                paymentMethodArrow.visibility = ImageView.GONE
                // First full render of the order, now that the car type and payment method are
                // both set.
                showOrder()
            }
        }

        // コンパクトモード(台湾)の場合は車両選択～乗車時注意枠を非表示とする
        if (taiwan) {
            // Runs before the car-type request returns, so in compact mode these sections are
            // already hidden when showOrder first fills them.
            findViewById<View>(R.id.carSelectDivider).visibility = View.GONE
            carSelectLayout.visibility = View.GONE
            findViewById<View>(R.id.peopleDivider).visibility = View.GONE
            peopleRowLayout.visibility = View.GONE
            findViewById<View>(R.id.feeCalcDivider).visibility = View.GONE
            findViewById<LinearLayout>(R.id.feeCalcLayout).visibility = View.GONE
            findViewById<View>(R.id.attensionDivider).visibility = View.GONE
            findViewById<TextView>(R.id.attensionLabel).visibility = View.GONE
            attensionRowLayout.visibility = View.GONE
            findViewById<View>(R.id.destinationDivider).visibility = View.GONE
            findViewById<TextView>(R.id.destinationLabel).visibility = View.GONE
            findViewById<TextView>(R.id.destinationPoint).visibility = View.GONE
            findViewById<LinearLayout>(R.id.routeInfoLayout).visibility = View.GONE
        }
    }

    // 状態復元
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // ステートから復元
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            // The saved bundle takes priority over the intent, so edits made before a
            // configuration change or process restore are kept instead of being replaced by the
            // original start arguments.
            val data = savedInstanceState.getSerializable(BackUpData.KEY)
            this.inputOrderInfoArgs = (data as BackUpData).args
            return
        }

        // Intentから復元
        val intent = intent
        val serializable = intent.getSerializableExtra("InputOrderInfoActivity.SendData")
        // The extra key string has the same value as InputOrderInfoArgs.KEY. A missing or
        // wrong-typed extra fails this cast, so the screen must be started with an
        // InputOrderInfoArgs.
        this.inputOrderInfoArgs = serializable as InputOrderInfoArgs
    }

    /**
     * Looks the company up in the master data cached by ActivityList.getMaster; a missing
     * response, company list or matching code throws instead of returning null.
     */
    private fun findCompanyMaster(companyCode: String): GetAppMasterResult.TaxiCompanies {
        val responseBody = ActivityList.getMaster(this@InputOrderInfoActivity).response!!
        return responseBody.taxiCompanies!!.firstOrNull {
            it.taxiCompanyCode == companyCode
        }!!
    }

    /**
     * Returns the enabled flag of the service whose id is TAXI_ONLINE_SETTLEMENT_SERVICE_ID. A
     * null service list or no entry with that id gives false; for example, services holding only
     * id 11 enabled give false here but true in the next method.
     */
    private fun onlineCreditSettlementEnabled(companyCode: String): Boolean {
        val company = findCompanyMaster(companyCode)
        val services = company.services ?: return false
        val creditSettlement =
            services.firstOrNull { it.serviceId == TAXI_ONLINE_SETTLEMENT_SERVICE_ID }
                ?: return false
        return creditSettlement.enabled
    }

    /**
     * Same lookup as above for TAXI_TACPO_SETTLEMENT_SERVICE_ID.
     */
    private fun onlineTacpoSettlementEnabled(companyCode: String): Boolean {
        val company = findCompanyMaster(companyCode)
        val services = company.services ?: return false
        val tacpoSettlement =
            services.firstOrNull { it.serviceId == TAXI_TACPO_SETTLEMENT_SERVICE_ID }
                ?: return false
        return tacpoSettlement.enabled
    }

    /**
     * setOnSingleClickListener is the project's click extension used for every tappable row on
     * this screen.
     */
    private fun setFullNameEnglishRowOnClickListener(fullNameEnglishRow: LinearLayout) {
        fullNameEnglishRow.setOnSingleClickListener {
            this@InputOrderInfoActivity.startInputTextActivityForFullNameEnglish()
        }
    }

    /**
     * Wrapper stored in the saved-state bundle under KEY, so restoreInstanceState can tell saved
     * state apart from a fresh start.
     */
    public class BackUpData : Serializable {
        companion object {
            public const val KEY = "InputOrderInfoActivity.BackUp"
        }

        public var args: InputOrderInfoArgs? = null
    }

    // どのカテゴリーで状態の変化が発生したのか、識別するためのもの
    enum class BusinessAreaCheckItem(var value: String) {

        // 車種
        CAR_TYPES(" 車種"),
        // 台数
        NUMBER_CARS("台数")
    }

    /**
     * アルファベット氏名入力
     */
    private fun startInputTextActivityForFullNameEnglish() {
        // Opens InputTextActivity to edit the English name; the result comes back through
        // inputTextActivityForEnglishNameLauncher.
        LogUtils().d()

        // 次画面に送るパラメータを設定する
        val args = InputTextActivity.Args(1)
        // Every argument set below is read by InputTextActivity, whose code decides how each is
        // used.
        args.firstFlag = true
        // The ALPHABET_NAME input type is passed; a null stored name is passed as empty text.
        args.settingNumber = Constans.INPUT_TEXT_TYPE.ALPHABET_NAME
        args.initialText = this.inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.passenger.englishName ?: ""
        args.textHint = getString(R.string.airporttransfer_usernameenglish_label_example)
        args.explanation = getString(R.string.airporttransfer_usernameenglish_label_explain)
        args.typeName = "CallTaxi"
        args.headerType = Constans.HEADER_TYPE.TAXI
        args.headerTitle = getString(R.string.full_name_english)

        // 次画面を起動する
        val intent = Intent(this, InputTextActivity::class.java)
        // The same key is used for the start extra and for reading the result back.
        intent.putExtra("InputTextActivity.SendData", args)
        // Launching through the registered launcher sends the result to the callback declared at
        // the top of the class.
        inputTextActivityForEnglishNameLauncher.launch(intent)
    }

    /**
     * 車種入力
     */
    private fun setCarSelectLayoutOnClickListener(carSelectLayout: LinearLayout) {
        // Passes the first company code and the car types cached by getCarType; carTypeResponse!!
        // throws if that request has not yet succeeded.
        carSelectLayout.setOnSingleClickListener {
            // 次画面に送るパラメータを設定する
            val args = SelectCarTypeActivity.StartArgs()
            args.typeName = "CallTaxi"
            args.companyCode = this.inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.companyCodes[0]
            // The cached response is handed over whole, so the selection screen lists the same
            // types this screen resolves ids against.
            args.carTypes = this.inputOrderInfoArgs?.carTypeResponse!!
            args.headerType = Constans.HEADER_TYPE.TAXI

            // 次画面を起動する
            val intent = Intent(this@InputOrderInfoActivity, SelectCarTypeActivity::class.java)
            intent.putExtra("SelectCarTypeActivity.StartArgs", args)
            carTypeSelectActivityLauncher.launch(intent)
        }
    }

    private fun setUnitRowOnClickListener(unitRow: LinearLayout) {
        // Opens the car count picker starting at the current count.
        unitRow.setOnSingleClickListener {
            // 次画面に送るパラメータを設定する
            val args = SelectNoOfUnitActivity.UnitSelectArgs(1)
            args.firstFlag = true
            // The maximum count is the company master's numberMaxCar for the first company code;
            // the find throws if that company is missing from the master.
            args.numberMaxCar = ActivityList.getMaster(this@InputOrderInfoActivity).response!!.taxiCompanies!!.find { taxiCompany ->
                taxiCompany.taxiCompanyCode == this@InputOrderInfoActivity.inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.companyCodes[0]
            }!!.numberMaxCar
            // The current count is handed over as the starting value.
            args.unitType = this@InputOrderInfoActivity.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.numberCars
            args.explanation = getString(R.string.taxi_numbercar_label_explain)
            args.headerType = Constans.HEADER_TYPE.TAXI

            // 次画面を起動する
            val intent = Intent(this@InputOrderInfoActivity, SelectNoOfUnitActivity::class.java)
            intent.putExtra("SelectNoOfUnitActivity.SendData", args)
            unitLauncher.launch(intent)
        }
    }

    private fun setPeopleRowOnClickListener(peopleRow: LinearLayout) {
        // Opens the passenger picker with the current car count, the current car type's capacity
        // and the current passenger count.
        peopleRow.setOnSingleClickListener {
            // 次画面に送るパラメータを値を設定する
            val args = SelectNoOfPeopleActivity.PeopleSelectArgs(1)
            args.numberCars = this@InputOrderInfoActivity.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.numberCars
            // findCarType throws if the selected id is not in the cached car types, so this tap
            // assumes getCarType has succeeded.
            args.capacity = this@InputOrderInfoActivity.findCarType().passengerUpperLimit
            args.defaultNumberOfPassenger = this@InputOrderInfoActivity.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.passenger.numberPassenger
            args.explanation = getString(R.string.taxi_numberpassenger_label_explain)
            args.headerType = Constans.HEADER_TYPE.TAXI

            // 次画面を起動する
            val intent = Intent(this@InputOrderInfoActivity, SelectNoOfPeopleActivity::class.java)
            intent.putExtra("SelectNoOfPeopleActivity.SendData", args)
            peopleLauncher.launch(intent)
        }
    }

    /**
     * Resolves the first selected car type id against the cached car type list; a missing list or
     * no matching id throws.
     */
    private fun findCarType(): GetCarTypesResult.TaxiOrderingCarTypes {
        return this.inputOrderInfoArgs!!.carTypeResponse!!.taxiOrderingCarTypes!!.find {
            it.taxiOrderingCarTypeId == this.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.carTypes.first()
        }!!
    }

    /**
     * 支払方法取得処理
     */
    private fun getDefaultPaymentMethod(callback: () -> Unit) {
        // Asks the server for the user's cards and default payment method; the callback always
        // runs after the result is applied to the order.
        LogUtils().d()

        // The app key is read from the app's private preferences, with an empty string when it is
        // absent.
        val pref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // リクエストパラメータ
        val appKey = pref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "")

        val request = GetCreditCardRequest()
        // The language code from LangUtil is sent with the request.
        request.getCreditCard.appKey = appKey.toString()
        request.getCreditCard.languageCode = LangUtil().GetLanguageCode()

        // The anonymous function adapts the manager's result callback so the caller's continuation
        // is forwarded to getDefaultPaymentMethodCallback.
        val manager =
            GetCreditCardManager(this@InputOrderInfoActivity, pref, request, fun(result: ConnectionHelper2.Companion.Result<GetCreditCardResult>) { getDefaultPaymentMethodCallback(result,callback) })

        // The manager performs the request and then calls the function above with the result.
        manager.startProcess()
    }

    /**
     * 支払方法取得APIコールバック
     */
    private fun getDefaultPaymentMethodCallback(getCreditCardResult: ConnectionHelper2.Companion.Result<GetCreditCardResult>, callback:()->Unit) {
        // Every branch assigns a payment method and then calls callback exactly once, so the
        // screen is always drawn after the card lookup. A default the company cannot accept falls
        // back to in-car settlement; for example, a credit default while service id 1 is disabled
        // becomes InCarSettlement.
        LogUtils().d()

        when (getCreditCardResult.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                // Only a SUCCESS status whose body reports success is trusted; other outcomes go
                // to in-car settlement.
                if (getCreditCardResult.data!!.success) {
                    LogUtils().d("API成功: ")

                    val companyCode = inputOrderInfoArgs!!.orderDispatchRequest!!
                        .orderDispatch.companyCodes.first()

                    // デフォルト支払方法設定
                    val defaultPaymentMethod = getCreditCardResult.data!!.response!!.defaultPaymentMethod
                    // The server's default id is mapped to a PaymentMethods entry; other entries
                    // reach the empty else branch and leave the previous method in place.
                    when (PaymentMethods.valueOf(defaultPaymentMethod)) {
                        PaymentMethods.InCarSettlement -> {
                            // 車内精算の場合
                            inputOrderInfoArgs!!.orderDispatchRequest!!
                                .orderDispatch.paymentMethod = defaultPaymentMethod
                        }
                        // The credit default is kept only when the company allows online credit
                        // settlement; the card list is stored in the same step because this one
                        // response already holds all of it.
                        PaymentMethods.OnlineCreditCardSettlement -> {
                            // オンラインクレジッカード決済の場合
                            if (onlineCreditSettlementEnabled(companyCode)) {
                                inputOrderInfoArgs!!.orderDispatchRequest!!
                                    .orderDispatch.paymentMethod = defaultPaymentMethod
                                // 一度のAPIコールですべての情報を取得できるので、
                                // 保持した値を更新する
                                inputOrderInfoArgs!!.onlineCreditCardCount =
                                    getCreditCardResult.data!!.response!!.creditCards.size
                                    // Every card flagged isDefault overwrites the previous one, so
                                    // the last flagged card wins; with none flagged, authAccountId
                                    // and onlineCreditCard keep their earlier values.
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
                        // The service id 11 default is kept only when the company master enables
                        // that service.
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
                    // Continues the flow started in onCreate once the default is applied.
                    callback()

                } else {
                    // A response marked unsuccessful is treated like no default: in-car
                    // settlement.
                    LogUtils().d("API失敗: ")
                    inputOrderInfoArgs!!.orderDispatchRequest!!
                        .orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id // 車内精算とする
                    callback()
                }
            }
            else -> {
                // FAILED, TIMEOUT and any other status also fall back to in-car settlement so the
                // order can still be drawn.
                LogUtils().d("Http失敗: ")
                inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id // 車内精算とする
                callback()
            }
        }
    }

    /**
     * 支払方法選択処理
     */
    internal fun setPaymentMethodOnClickListener(paymentMethodRow: LinearLayout) {
        // Makes the payment row open SelectPaymentMethodActivity; it is internal so code outside
        // this class can attach it to the row.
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
        // The enabled flags for both online methods come from the company master, so the selection
        // screen is limited to what the company accepts.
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

        // The current method is handed over as the preselected choice.
        val intent = Intent(
            this@InputOrderInfoActivity, SelectPaymentMethodActivity::class.java
        )
        intent.putExtra("SelectPaymentMethodActivity.ActivityStartArgs", args)
        // The result arrives in handleSelectPaymentResult through the launcher registered in init.
        selectPaymentActivityLauncher.launch(intent)
    }

    /**
     * 変更後処理（支払方法）
     */
    private fun handleSelectPaymentResult(result: ActivityResult) {
        // A cancelled selection leaves the payment method, account and card as they were.
        if (result.resultCode != RESULT_OK) {
            return
        }
        result.data?.let {
            LogUtils().d("RESULT_OK")
            // 選択済支払方法の取得
            it.getSerializableExtra("SelectPaymentMethodActivity.ActivityResultArgs")
                ?.let { serializable ->
                    val args = serializable as SelectPaymentMethodActivity.ActivityResultArgs
                    // Method, account id and card are replaced together, so they always describe
                    // the same choice.
                    inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.paymentMethod = args.selectedMethod.id
                    inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.authAccountId = args.authAccountId
                    // onlineCreditCardCount is not changed here; it is set only from the card
                    // lookup, and showOrder needs it above zero to show the card digits.
                    inputOrderInfoArgs!!.onlineCreditCard = args.onlineCreditCard
                    // Redrawn at once; payment changes are not area-checked.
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

            // The attention memo is edited as free multi-line text, pre-filled with the current
            // memo or empty.
            val args = InputTextActivity.Args(0)
            args.firstFlag = true
            // An empty result is allowed, so the memo can be cleared.
            args.initialText = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.departure.memo ?: ""
            args.textHint = getString(R.string.favorite_pickuplocation_label_example)
            args.explanation = getString(R.string.taxi_remarks_label_explain)
            args.settingNumber = Constans.INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT
            args.typeName = "CallTaxi"
            args.isAllowedEmpty = true
            // The filter flag is off for this free text.
            args.isFilters = false // 特記事項はフィルタをかけない
            args.headerType = Constans.HEADER_TYPE.TAXI
            args.headerTitle = getString(R.string.order_other_text)
            // The allowed length is the company master's maxDepartureMemoLengthForTaxiOrdering for
            // the first company; a missing company throws.
            args.inputLength = ActivityList.getMaster(this).response!!.taxiCompanies!!.firstOrNull {
                it.taxiCompanyCode == inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes[0]
            }!!.maxDepartureMemoLengthForTaxiOrdering

            val intent = Intent(
                this@InputOrderInfoActivity, InputTextActivity::class.java
            )
            intent.putExtra("InputTextActivity.SendData", args)
            // The result arrives in handleSpecialResult through the launcher registered in init.
            specialLauncher.launch(intent)
        }
    }

    /**
     * 変更後処理（特記事項）
     */
    private fun handleSpecialResult(result: ActivityResult?) {
        // A null or non-OK result leaves the memo unchanged.
        if (result == null || result.resultCode != RESULT_OK) {
            return
        }
        result.data?.let {
            // 選択済み特記事項の取得
            it.getSerializableExtra("InputTextActivity.SendData")?.let { serializable ->
                val args = serializable as InputTextActivity.Args
                // Line breaks typed here are kept in the memo and shown as is; they are removed
                // only just before the order is sent.
                inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.departure.memo = args.initialText
                showOrder()
            }
        }
    }

    /**
     * 受付ボタンのクリックイベントリスナーの設定
     *
     * [acceptButton] 受付ボタンのビュー
     */
    private fun setAcceptButtonOnClickListener(acceptButton: TextView) {
        // Checks run in a fixed order and only the first failing one shows a dialog: total
        // capacity, then at least one passenger per car, then the English name in compact mode. If
        // all pass, the memo is flattened and the dispatch is sent.
        acceptButton.setOnSingleClickListener {

            // 非同期処理完了まで何回もクリックできないようにする
            if (isNowProcessing) {
                LogUtils().d("クリック無視")
                return@setOnSingleClickListener
            }
            isNowProcessing = true

            // The progress dialog shown next is closed by whichever check or callback ends the
            // attempt.
            LogUtils().d("クリック無効")
            // 非同期処理開始時は必ずプログレスを出す
            Utils.showProgress(
                this, layoutInflater,
                getString(R.string.common_dialog_text_order_sending)
            )

            // Throws if the args or request are missing; the request is read here only to gather
            // the values checked below.
            val orderDispatch = inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch!!

            // A passenger count not yet chosen counts as 0 here.
            val passengerCount = orderDispatch.passenger.numberPassenger ?: 0
            val carCount = orderDispatch.numberCars
            val carType = orderDispatch.carTypes[0]
            // The limit comes from the cached car type matching the first id; with no match it is
            // 0, so any positive passenger count fails the capacity check.
            val passengerUpperLimit = inputOrderInfoArgs?.carTypeResponse
                ?.taxiOrderingCarTypes
                ?.firstOrNull { it.taxiOrderingCarTypeId == carType }
                ?.passengerUpperLimit ?: 0
            val isTaiwan = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes.first().let {
                Utils.isTaiwan(it)
            }
            val englishName = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.passenger.englishName ?: ""

            // Capacity is per car times the number of cars. For example, a limit of 4 with 2 cars
            // allows up to 8 passengers, so 9 fails here, while 1 passenger with 2 cars fails the
            // next check because each car needs at least one passenger.
            if (passengerCount > passengerUpperLimit * carCount) {
                Utils.dismissProgress()
                Utils.showErrorDialog(
                    this,
                    getString(R.string.valid_title_ordercarnumberregulations),
                    getString(R.string.valid_message_ordercarnumberregulations),
                    getString(R.string.btn_close)
                ) { _, _ ->
                    endAcceptButton()
                }
            } else if (passengerCount < carCount) {
                Utils.dismissProgress()
                Utils.showErrorDialog(
                    this,
                    getString(R.string.valid_title_ordercarnumberover),
                    getString(R.string.valid_message_ordercarnumberover),
                    getString(R.string.btn_close)
                ) { _, _ ->
                    endAcceptButton()
                }
            }else if (isTaiwan && englishName.isEmpty()) {
                Utils.dismissProgress()
                Utils.showErrorDialog(
                    this,
                    getString(R.string.valid_title_englishname),
                    getString(R.string.valid_message_flight),
                    getString(R.string.btn_close)
                ) { _, _ ->
                    endAcceptButton()
                }
            } else {

                // 出発地メモから改行を取り除く
                if(inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.memo != null){

                    // Only "\n" is removed; the result replaces the memo in the request itself.
                    val request = inputOrderInfoArgs?.orderDispatchRequest!!
                    val departure = request.orderDispatch.departure
                    var memo = departure.memo?.replace("\n","")
                    // The stored request now holds the flattened memo, which is also what
                    // backActivityNext and onBackPressed return. The dispatch sent next replies
                    // through orderDispatchCallback.
                    inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.memo = memo
                }


                // 配車依頼
                OrderDispatchManager(
                    this,
                    getSharedPreferences("MKtaxi", Context.MODE_PRIVATE),
                    inputOrderInfoArgs?.orderDispatchRequest!!,
                    { orderDispatchCallback(it) }
                ).start()
            }
        }
    }

    // 受付ボタンのクリックに耐え状態を解除
    private fun endAcceptButton() {
        // Clears the repeat-tap guard; each failure dialog on the send path calls this when it is
        // closed.
        LogUtils().d()
        isNowProcessing = false
        LogUtils().d("クリック有効")
    }

    /**
     * 配車依頼のコールバック
     *
     * [result] 配車依頼の結果
     */
    internal fun orderDispatchCallback(result: ConnectionHelper.Companion.Result<OrderDispatchResult>) {
        // An accepted dispatch keeps the progress dialog up and starts polling the order detail
        // with a count of 1. Rejections and HTTP failures show a dialog built from the error code,
        // with OTHER_ERROR standing in when the response has none.
        LogUtils().d()

        val contextList = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes
        val companyCode = contextList.firstOrNull()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功：")
                    result.data!!.response!!.apply {
                        // The new order's id drives the polling; the decided outcome is handled in
                        // checkOrderResult.
                        getTaxiOrderHistoryDetail(orderId, 1)
                    }
                } else {
                    LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")

                    runOnUiThread {
                        Utils.dismissProgress()
                        // A dispatch prohibition shows the title and message sent by the server;
                        // any other code gets texts from Utils wrapped in the order-failed
                        // message.
                        when (result.data!!.errorCode) {
                            Constans.ERROR_CODE.DISPATCH_PROHIBITION.value -> {
                                Utils.showErrorDialog(
                                    this,
                                    result.data!!.response!!.displayErrorTitle!!,
                                    result.data!!.response!!.displayErrorMessage!!,
                                    getString(R.string.btn_close)
                                ) { _, _ ->
                                    endAcceptButton()
                                }
                            }
                            // その他エラー
                            else -> {
                                Utils.showErrorDialog(
                                    this,
                                    Utils.getErrorTitle(this, companyCode, errorCode),
                                    getString(
                                        R.string.common_dialog_message_orderfaileddetail,
                                        Utils.getErrorMessage(this, companyCode, errorCode)
                                    ),
                                    getString(R.string.btn_close)
                                ) { _, _ ->
                                    endAcceptButton()
                                }
                            }
                        }
                    }
                }
            }

            // HTTP failures use the same wording as a rejected order with an unknown code.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")

                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, companyCode, errorCode),
                        getString(
                            R.string.common_dialog_message_orderfaileddetail,
                            Utils.getErrorMessage(this, companyCode, errorCode)
                        ),
                        getString(R.string.btn_close)
                    ) { _, _ ->
                        endAcceptButton()
                    }
                }
            }

            // A timeout here means no order id came back, so there is nothing to poll or cancel
            // and the dialog only re-enables the button.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")

                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            this,
                            getString(R.string.common_dialog_title_timeout),
                            getString(R.string.common_dialog_message_dispatch_timeout),
                            getString(R.string.btn_close)
                        ) { _, _ ->
                            endAcceptButton()
                        }
                    }
            }
        }
    }

    //通信上限回数
    private val TIMEOUT_LIMIT = 15

    /**
     * Returned to the caller in both exits: backActivityNext sets the order id with RESULT_OK,
     * onBackPressed leaves it null with RESULT_CANCELED.
     */
    class InputOrderInfoResult() : Serializable {

        companion object {
            const val KEY = "InputOrderInfoResult"
        }

        /**
         * Filled only when the order was accepted.
         */
        var orderId: String? = null
        /**
         * Set in both exits, so the caller receives the edited request either way.
         */
        var orderDispatchRequest: OrderDispatchRequest? = null
    }

    /**
     * Closes progress and shows the order-failed dialog built from the company and error codes;
     * closing it re-enables the accept button.
     */
    private fun showOrderDispatchFailure(activity: InputOrderInfoActivity, companyCode: String?, errorCode: String) {
        Utils.dismissProgress()

        Utils.showErrorDialog(
                activity,
                Utils.getErrorTitle(activity, companyCode, errorCode),
                activity.getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(activity, companyCode, errorCode)),
                activity.getString(R.string.btn_close),
                { _, _ ->
                    activity.endAcceptButton()
                }
        )
    }

    /**
     * Closes progress and shows the dispatch timeout dialog; closing it re-enables the accept
     * button.
     */
    private fun showOrderDispatchTimeout(activity: InputOrderInfoActivity) {
        Utils.dismissProgress()

        Utils.showErrorDialog(
            activity,
            activity.getString(R.string.common_dialog_title_connecterror),
            activity.getString(R.string.common_dialog_message_hireorderdispatchtimeout),
            activity.getString(R.string.btn_close),
            { _, _ ->
                activity.endAcceptButton()
            }
        )
    }

    /**
     * Fetches one order's detail; handleCallCount numbers the attempt and is passed through to the
     * callback, which decides whether to try again.
     */
    private fun getTaxiOrderHistoryDetail(handleOrderId: String, handleCallCount: Int) {
        LogUtils().d()

        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // The app company code is a fixed literal, and the app key, order id and language code are
        // set with it.
        val request = GetTaxiOrderHistoryDetailRequest()

        request.apply {
            getTaxiOrderHistoryDetail.apply {
                //アプリ企業コード
                appCompanyCode = "000001"
                //アプリキー
                appKey = preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
                //注文ID
                orderId = handleOrderId
                //言語コード
                languageCode = LangUtil().GetLanguageCode()

            }
        }

        // The closure carries the order id and attempt count into the callback so the polling loop
        // needs no extra state in the activity.
        val connectionTask = GetTaxiOrderHistoryDetailManager(this, preferences, request, { result ->
            getTaxiOrderHistoryDetailCallback(result, handleOrderId, handleCallCount)
        })

        // The manager performs the request and then calls the closure above.
        connectionTask.start()
    }

    /**
     * A successful response goes on to checkOrderResult; API and HTTP failures end the attempt
     * with a dialog; a timeout counts as one more attempt.
     */
    private fun getTaxiOrderHistoryDetailCallback(result: ConnectionHelper.Companion.Result<GetTaxiOrderHistoryDetailResult>, orderId: String, count: Int) {
        LogUtils().d("${count} 回目の確認")

        val status = result.status
        val orderDispatchRequest = inputOrderInfoArgs!!.orderDispatchRequest!!
        val companyCode = orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    //API成功時
                    LogUtils().d("API成功:")

                    // Only here is the order's outcome inspected.
                    checkOrderResult(result.data!!.response!!, orderId, count)

                } else {
                    //API失敗時
                    LogUtils().d("API失敗:")

                    // The order may already exist on the server at this point; this branch shows
                    // the error and re-enables the button without cancelling it.
                    runOnUiThread {
                        Utils.dismissProgress()

                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, companyCode, errorCode),
                            Utils.getErrorMessage(this, companyCode, errorCode),
                            getString(R.string.btn_close),
                            { _, _ ->
                                endAcceptButton()
                            }
                        )
                    }
                }
            }

            ConnectionHelper.Companion.Result.Status.FAILED -> {
                //HTTP失敗時
                LogUtils().d("HTTP失敗:")

                runOnUiThread {
                    Utils.dismissProgress()

                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, companyCode, errorCode),
                        Utils.getErrorMessage(this, companyCode, errorCode),
                        getString(R.string.btn_close),
                        { _, _ ->
                            endAcceptButton()
                        }
                    )
                }
            }

            // Timeouts and undecided results share the same attempt counter.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                //タイムアウト
                LogUtils().d("タイムアウト:　リトライ")

                // The count starts at 1 and another attempt is made while it is at most 15, so at
                // most 16 requests are sent, with 15 one-second pauses, before the order is
                // cancelled.
                if (count <= TIMEOUT_LIMIT) {
                    // Blocks the current thread for one second before the next request.
                    Thread.sleep(1 * 1000)
                    getTaxiOrderHistoryDetail(orderId, count + 1)
                } else {
                    cancelOrder(orderId)
                }
            }
        }
    }

    /**
     * orderResult is three-valued: null means not yet decided, so poll again or cancel past the
     * limit; false shows the order-failed dialog; true shows the acceptance dialog and closing it
     * returns the order to the caller.
     */
    private fun checkOrderResult(response: GetTaxiOrderHistoryDetailResult.GetTaxiOrderHistoryDetailResponseObject, orderId: String, count: Int) {
        LogUtils().d("${count} 回目の確認")
        val orderResult = response.orderResult

        if (orderResult == null) {
            //未確定の場合
            if (count <= TIMEOUT_LIMIT) {
                // Same one-second pause and limit as the timeout path, because both use the same
                // count.
                Thread.sleep(1 * 1000)
                getTaxiOrderHistoryDetail(orderId, count + 1)
            } else {
                cancelOrder(orderId)
            }
        }else if(orderResult == false){
            //失敗の場合
            runOnUiThread {
                // A failed order leaves the screen open with the button enabled again once the
                // dialog is closed.
                Utils.dismissProgress()

                Utils.showErrorDialog(
                    this,
                    getString(R.string.common_dialog_title_info),
                    getString(R.string.common_dialog_message_orderfailed),
                    getString(R.string.btn_close),
                    { _, _ ->
                        endAcceptButton()
                    }
                )
            }
        }else if(orderResult == true){
            //成功の場合
            runOnUiThread {
                // Server-sent title and message take priority; the string resources are used only
                // when they are null.
                Utils.dismissProgress()

                Utils.showErrorDialog(
                    this,
                    response.viewInformation.dialogTitleWhenOrderAccepted ?: getString(R.string.common_dialog_title_hireorderdispatchsuccess),
                    response.viewInformation.dialogMessageWhenOrderAccepted ?: getString(R.string.common_dialog_message_orderdispatchsuccess),
                    getString(R.string.btn_close),
                    { _, _ ->
                        backActivityNext(orderId)
                    }
                )
            }
        }
    }

    /**
     * Cancels an order whose outcome never arrived within the polling limit, using the app key and
     * the order id.
     */
    private fun cancelOrder(orderId: String) {
        LogUtils().d()

        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val request = CancelOrderRequest()

        request.apply {
            cancelOrder.apply {
                //アプリキー
                appKey = preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
                //注文ID
                this.orderId = orderId
            }
        }

        val connectionTask = CancelOrderManager(this, preferences, request, { result ->
            cancelOrderCallback(result, orderId)
        })

        // The result goes to cancelOrderCallback with the order id.
        connectionTask.startProcess()
    }

    /**
     * The same timeout dialog is shown whatever the cancel status, so the user only learns that
     * the order did not go through; closing it re-enables the button.
     */
    private fun cancelOrderCallback(result: ConnectionHelper2.Companion.Result<CancelOrderResult>, orderId: String) {
        LogUtils().d("{${result.status}}")

        runOnUiThread {
            Utils.dismissProgress()

            Utils.showErrorDialog(
                this,
                getString(R.string.common_dialog_title_connecterror),
                getString(R.string.common_dialog_message_timeout),
                getString(R.string.btn_close),
                { _, _ ->
                    endAcceptButton()
                }
            )
        }

    }


    /**
     * Returns the accepted order id and the sent request with RESULT_OK, then finishes;
     * isNowProcessing is left set because the screen is closing.
     */
    private fun backActivityNext(orderId: String) {
        LogUtils().d("orderId: " + orderId)

        val inputOrderInfoResult = InputOrderInfoResult()
        inputOrderInfoResult.orderDispatchRequest = inputOrderInfoArgs?.orderDispatchRequest
        inputOrderInfoResult.orderId = orderId

        val resultIntent = Intent()
        resultIntent.putExtra(InputOrderInfoResult.KEY, inputOrderInfoResult)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /** Activityライフサイクル ***********************************************************************/

    override fun onResume() {
        // Runs on every resume, so the route is redrawn each time the screen comes back to the
        // front.
        LogUtils().d("onResume: ")
        super.onResume()
        // The cast throws if the layout has no map fragment with this id.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment

        // The map is shown only when route info and its route string are both present; otherwise
        // the whole map layout is removed with GONE.
        inputOrderInfoArgs?.routeInfo?.routeInfo?.also {
            // getRouteMap decodes the stored route string into a drawable route.
            val routeMap = getRouteMap(inputOrderInfoArgs!!.routeInfo!!.routeInfo!!)
            mapFragment.getMapAsync(routeMap)
            // The camera is set on the fragment right after the map is requested.
            routeMap.setRouteCamera(mapFragment)
        } ?: kotlin.run {
            val mapLayout = findViewById(R.id.mapLayout) as LinearLayout
            mapLayout.visibility = View.GONE
        }
    }

    /**
     * 地図表示用のルート情報を作成
     */
    private fun getRouteMap(routeData: String): RouteMap {
        // Turns the stored route string into a RouteMap. It is parsed as GeoCodingJSONResult,
        // reduced to steps and then to points, and drawn from the departure location to the
        // destination location.
        LogUtils().d()
        val routeContainer = RouteDataContainer()
        // kotlinx.serialization throws on malformed JSON or JSON that does not fit the
        // GeoCodingJSONResult shape.
        val jsonRouteInfo = Json.decodeFromString(GeoCodingJSONResult.serializer(), routeData)
        val getRouteInfoFromJsonData = GetRouteInfoFromJsonData()
        val steps = getRouteInfoFromJsonData.getSteps(jsonRouteInfo)
        val points = getRouteInfoFromJsonData.getPoints(steps)
        // The container id is the INPUT_ORDER_INFO constant's ordinal.
        routeContainer.id = Constans.ROUT_CONTAINER_ID.INPUT_ORDER_INFO.ordinal

        // 起点は乗車地、終点は目的地
        val startLocation = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location
        // The destination's locationPoint must be present; the departure's is used without a null
        // check.
        val endLocation = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location
        return RouteMap(routeContainer, startLocation, endLocation, routeData = points, this)
    }

    /** 業務ロジック ****************************************************************************************/

    /**
     * 車種・台数制限チェック
     */
    private fun checkBusinessArea(checkItem: BusinessAreaCheckItem) {
        // Asks the server whether the pickup point is served for the current order, including the
        // car type and car count just changed. checkItem records which change triggered the check
        // so the callback can react to it.
        LogUtils().d()
        val prefs = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // ProgressDialog開始
        Utils.showProgress(this, layoutInflater)
        // 業務対象エリアチェック要求作成
        val requestData = IsInBusinessAreaRequest()
        // The request carries a fixed app company code, the stored app key and the pickup details
        // of the order.
        requestData.isInBusinessArea().appCompanyCode = "000001"
        requestData.isInBusinessArea().appKey = "${prefs.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "")}"
        requestData.isInBusinessArea().location = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location
        requestData.isInBusinessArea().reserveDatetime = inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.reserveDate
        requestData.isInBusinessArea().address = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.address
        requestData.isInBusinessArea().orderType = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.orderType
        requestData.isInBusinessArea().locationType = Constans.LOCATION_TYPE.PICKUP.value
        requestData.isInBusinessArea().numbarCar = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.numberCars
        requestData.isInBusinessArea().carTypeId = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.carTypes[0]
        requestData.isInBusinessArea().departureTaxiCompanyCode = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes[0]
        // The current-location company is sent only for immediate orders.
        if (inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.orderType == Constans.TAXI_MODE.MODE_NOW.value) {
            requestData.isInBusinessArea().currentLocationTaxiCompanyCode = inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        }

        // 業務エリアマネージャー
        IsInBusinessAreaManager(this ,prefs, requestData) { result ->
            // ProgressDialog終了
            Utils.dismissProgress()
            // 完了通知
            checkBusinessAreaCallback(checkItem, result)
        }.start()
    }

    /**
     * 業務対象エリアチェック結果通知
     */
    private fun checkBusinessAreaCallback(
        checkItem: BusinessAreaCheckItem,
        result: ConnectionHelper.Companion.Result<IsInBusinessAreaResult>
    ) {

        // Outcomes of the area check: an in-area response redraws; an out-of-area response keeps a
        // new car type without a dialog but resets a car count to one with a dialog; a dispatch
        // prohibition only shows a dialog; other errors and HTTP failures show a dialog and
        // redraw; a timeout only shows a dialog.
        LogUtils().d()
        val taxiCompanyCode = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes.firstOrNull()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when(result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // 成功
                if (result.data!!.success) {
                    // エラーなし
                    LogUtils().d("営業エリア内:")
                    runOnUiThread {
                        // 問題ないので次に遷移
                        showOrder()
                    }
                } else {
                    // エラーあり
                    if (result.data?.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                        // 営業エリア外
                        LogUtils().d("営業エリア外: ${result.data?.errorCode}")
                        // For a car type change the newly chosen id stays in the order and the
                        // screen is simply redrawn.
                        runOnUiThread {
                            // Only the car count is rolled back when outside the business area.
                            if (checkItem == BusinessAreaCheckItem.CAR_TYPES) {
                                // 確認ポップ無しで遷移
                                showOrder()
                            } else {
                                // NG
                                Utils.showErrorDialog(this, getString(R.string.common_dialog_title_outofbusinessareaboarding), getString(R.string.common_dialog_message_outofbusinessareaboarding, "台数"), getString(R.string.btn_close))
                                // Dropping to one car keeps the order within what the area check
                                // accepts; the redraw shows the reset value.
                                inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.numberCars =
                                    Constans.AIRPORT_UNIT_LIST.ONE.value
                                showOrder()
                            }
                        }
                    } else if (result.data?.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
                        // タクシー会社からの指導による配車停止エラー
                        LogUtils().d("API失敗: errorCode = ${result.data?.errorCode}")
                        // No redraw follows this dialog, so the screen keeps its earlier contents
                        // while the request already holds the changed value.
                        runOnUiThread {
                            Utils.showErrorDialog(this, Utils.getErrorTitle(this, taxiCompanyCode, errorCode), Utils.getErrorMessage(this, taxiCompanyCode, errorCode), getString(R.string.btn_close))
                        }
                    } else {
                        LogUtils().d("API失敗: errorCode = ${result.data?.errorCode}")
                        // Other server errors show a dialog and redraw with the value already
                        // stored.
                        runOnUiThread {
                            Utils.showErrorDialog(this, Utils.getErrorTitle(this, taxiCompanyCode, errorCode), Utils.getErrorMessage(this, taxiCompanyCode, errorCode), getString(R.string.btn_close))
                            // 確認ポップ無しで遷移
                            showOrder()
                        }

                    }
                }
            }
            // An HTTP failure also redraws with the value already stored.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // 失敗
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.showErrorDialog(this, Utils.getErrorTitle(this, taxiCompanyCode, errorCode), Utils.getErrorMessage(this, taxiCompanyCode, errorCode), getString(R.string.btn_close))
                    // 会社Codeを渡していいのか確認
                    showOrder()
                }
            }
            // A timeout shows only a dialog; the request keeps the changed value and the screen is
            // not redrawn.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // タイムアウト
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.showErrorDialog(this, getString(R.string.common_dialog_title_connecterror), getString(R.string.common_dialog_message_timeout), getString(R.string.btn_close))
                }
            }
        }
    }

    /**
     * Reads the in-area flag from the response. An in-area answer redraws unless the first company
     * code equals Constans.SITE_ID and the password is empty. An out-of-area answer rolls back the
     * component the server names: car type to the default type, car count to one.
     */
    private fun checkBusinessAreaCallback(result: Result<IsInBusinessAreaResult>) {
        LogUtils().d()

        val orderDispatchRequest =
            checkNotNull(checkNotNull(inputOrderInfoArgs).orderDispatchRequest)
        val companyCode =
            orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            Result.Status.SUCCESS -> {
                LogUtils().d("SUCCESS")
                // The flag is read with !!, so this branch needs a response body that carries the
                // flag.
                if (result.data?.response?.isInBusinessArea!!) {
                    LogUtils().d("true")

                    // 〇家族アプリでパスワード未設定はエラーダイヤログ表示
                    if (Constans.SITE_ID == orderDispatchRequest.orderDispatch.companyCodes[0] && orderDispatchRequest.orderDispatch.password == "") {
                        // Returns right after the dialog, so nothing is redrawn in this case.
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, companyCode, errorCode),
                                Utils.getErrorMessage(this, companyCode, errorCode),
                                getString(R.string.btn_close)
                            )
                        }
                        return
                    }
                    // 配車確認画面へ
                    showOrder()
                } else {
                    // The server names which part of the order is outside the area; any other
                    // value falls through to the server's own error texts.
                    LogUtils().d("false")
                    // 対象の車種or台数 を取得
                    val checkItem =
                        when (result.data?.response?.outOfBusinessAreaComponent) {
                            // The server's component names map one-to-one onto the local enum,
                            // whose value fills the dialog message.
                            IsInBusinessAreaResult.OutOfBusinessAreaComponentEnum.CAR_TYPES -> BusinessAreaCheckItem.CAR_TYPES
                            IsInBusinessAreaResult.OutOfBusinessAreaComponentEnum.NUMBER_CARS -> BusinessAreaCheckItem.NUMBER_CARS
                            else -> null
                        }
                    if (checkItem != null) {
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                getString(R.string.common_dialog_title_outofbusinessareaboarding),
                                getString(
                                    R.string.common_dialog_message_outofbusinessareaboarding,
                                    checkItem.value
                                ),
                                getString(R.string.btn_close)
                            )
                            // 車種の場合
                            when (checkItem) {
                                BusinessAreaCheckItem.CAR_TYPES -> {
                                    // 確定した車種リストを取得し、設定処理実行
                                    val typeResponse: GetCarTypesResult.TaxiOrderingCarTypes? =
                                        inputOrderInfoArgs?.carTypeResponse?.taxiOrderingCarTypes?.find { it.isDefault }
                                    // Rolls the order back to the car type flagged isDefault; the
                                    // !! below throws if no type is flagged.
                                    inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.carTypes?.clear()
                                    inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.carTypes?.add(
                                        typeResponse!!.taxiOrderingCarTypeId
                                    )
                                    // 「配車確認」画面へ
                                    showOrder()
                                }
                                // 台数の場合
                                BusinessAreaCheckItem.NUMBER_CARS -> {
                                    // 確定台数を設定処理実行
                                    inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.numberCars =
                                        Constans.AIRPORT_UNIT_LIST.ONE.value
                                    // 「配車確認」画面へ
                                    showOrder()
                                }
                            }
                        }
                    } else {
                        // サーバーから返された表示用エラーを表示
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                result.data!!.response!!.displayErrorTitle!!,
                                result.data!!.response!!.displayErrorMessage!!,
                                getString(R.string.btn_close)
                            )
                        }
                    }
                }
            }
            Result.Status.FAILED -> {
                LogUtils().d("FAILED")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, companyCode, errorCode),
                        Utils.getErrorMessage(this, companyCode, errorCode),
                        getString(R.string.btn_close)
                    )
                }
            }
            // A timeout here only shows a dialog and does not redraw.
            Result.Status.TIMEOUT -> {
                LogUtils().d("TIMEOUT")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close)
                    )
                }
            }
        }
    }

    /**
     * Shows progress and requests the car types for the first company, reservation time, order
     * type and language; onSuccessCallback runs only when a response body arrives, and the
     * progress dialog is left for that callback to close.
     */
    private fun getCarType(onSuccessCallback: () -> Unit) {

        LogUtils().d()

        Utils.showProgress(this, layoutInflater)
        val sharedPreferences: SharedPreferences =
            getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val data = GetCarTypesRequest()
        // companyCodes!! with [0] throws if the list is missing or empty.
        data.getCarTypes.companyCode =
            inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.companyCodes!![0]
        data.getCarTypes.appKey =
            sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        data.getCarTypes.reserveDatetime =
            inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.reserveDate
        data.getCarTypes.orderType =
            inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.orderType
        data.getCarTypes.languageCode = LangUtil().GetLanguageCode()
        GetCarTypesManager(
            this,
            sharedPreferences,
            data
        ) { result: Result<GetCarTypesResult> ->
            getCarTypeCallback(
                result,
                onSuccessCallback
            )
        }.startProcess(Constans.PROCESS_NAME.GET_CAR_TYPES)
    }

    /**
     * Stores the car types and preselects the default type before calling the continuation. Every
     * failure shows a dialog whose close button leaves the screen, because no order can be drawn
     * without car data.
     */
    private fun getCarTypeCallback(
        result: Result<GetCarTypesResult>,
        onSuccessCallback: () -> Unit
    ) {

        LogUtils().d()

        // Throws at once if the args or request are missing.
        val orderDispatchRequest = checkNotNull(checkNotNull(inputOrderInfoArgs).orderDispatchRequest)
        val companyCode = orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            Result.Status.SUCCESS -> {
                result.data!!.also {
                    if (!it.success) {
                        // A response marked unsuccessful ends the screen through onBackPressed,
                        // which returns a cancelled result.
                        LogUtils().d("API失敗: errorCode = ${it.errorCode}")
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, companyCode, errorCode),
                                Utils.getErrorMessage(this, companyCode, errorCode),
                                getString(R.string.btn_close),
                                { _, _ ->
                                    onBackPressed()
                                }
                            )
                        }
                        return
                    }
                    if (it.response != null) {
                        LogUtils().d("API成功: ")
                        // The cache set here is what findCarType, the selection screens, the
                        // accept check and showOrder all read.
                        inputOrderInfoArgs?.carTypeResponse = it.response
                        // 確定した車種リストを取得し、設定処理実行
                        val typeResponse =
                            inputOrderInfoArgs?.carTypeResponse?.taxiOrderingCarTypes?.find { t -> t.isDefault }
                        // Any earlier car type choice is replaced by the type flagged isDefault;
                        // the !! below throws if the server flags none.
                        inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.carTypes?.clear()
                        inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.carTypes?.add(
                            typeResponse!!.taxiOrderingCarTypeId
                        )

                        // コールバック呼び出し
                        onSuccessCallback()
                    } else {
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, companyCode, errorCode),
                                Utils.getErrorMessage(this, companyCode, errorCode),
                                getString(R.string.btn_close),
                                { _, _ ->
                                    onBackPressed()
                                }
                            )
                        }
                    }
                }
                return
            }
            // HTTP failure calls finish() without setResult, so the caller gets RESULT_CANCELED
            // with no data instead of the request that onBackPressed would return.
            Result.Status.FAILED -> {
                // 失敗パターン
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, companyCode, errorCode),
                        Utils.getErrorMessage(this, companyCode, errorCode),
                        getString(R.string.btn_close),
                        { _, _ ->
                            finish()
                        }
                    )
                }
            }
            // A timeout leaves through onBackPressed like an API failure.
            Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        { _, _ ->
                            onBackPressed()
                        }
                    )
                }
            }
        }
    }

    /**
     * Redraws every order field from inputOrderInfoArgs and the company master, so it can be
     * called after any edit. Every sub-screen result and area check ends here.
     */
    internal fun showOrder() {

        LogUtils().d()
        val orderDispatchRequest = inputOrderInfoArgs!!.orderDispatchRequest

        val masterData = ActivityList.getMaster(this)
        val master = masterData.response!!

        // The first company code picks the company record; the record's name is read with !!
        // below, so a code missing from the master throws.
        val tc = master.taxiCompanies!!.filter{
            tc -> tc.taxiCompanyCode == orderDispatchRequest!!.orderDispatch.companyCodes[0]
        }.firstOrNull()

        val topMessageText = findViewById<TextView>(R.id.topMessageText)
        val topMessageForTaxiOrdering = tc?.topMessageForTaxiOrdering
        if (topMessageForTaxiOrdering != null) {
            // Messages in the master hold a literal backslash followed by n; for example the text
            // A\nB becomes A and B on two lines.
            topMessageText.text = topMessageForTaxiOrdering.replace("\\n", "\n")
        }
        val bottomMessageText = findViewById<TextView>(R.id.bottomMessageText)
        val bottomMessageForTaxiOrdering = tc?.bottomMessageForTaxiOrdering
        if (bottomMessageForTaxiOrdering != null) {
            bottomMessageText.text = bottomMessageForTaxiOrdering.replace("\\n", "\n")
        }

        val orderCompany = findViewById<TextView>(R.id.orderCompany)
        orderCompany.text = tc!!.taxiCompanyName
        val orderTime = findViewById<TextView>(R.id.orderTime)

        // Immediate orders show the call-now label; others format the reservation date, which must
        // then be present.
        if (inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.orderType == Constans.TAXI_MODE.MODE_NOW.value) {
            orderTime.setText(R.string.call_now)
        } else {
            orderTime.text = Utils.isoToDateTimeString(
                    inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.reserveDate!!)
        }


        // A car type id missing from the cache, or no cache yet, leaves carType null and the car
        // section keeps whatever it showed before.
        val carType = inputOrderInfoArgs!!.carTypeResponse?.taxiOrderingCarTypes?.firstOrNull(){
            x -> orderDispatchRequest?.orderDispatch?.carTypes?.let { x.taxiOrderingCarTypeId == it.first() } ?: false
        }
        if(carType != null) {

            val ap = findViewById<TextView>(R.id.appointPrice)
            // The fare is grouped with the default locale's separators, so 12345 shows as 12,345円
            // in a Japanese or English locale.
            ap.text = String.format("%,d円", carType.fare);
            if (carType.imageUrl != null) {
                val ci = findViewById<ImageView>(R.id.carImage)
                // The image is loaded from a file under filesDir/Resources/TaxiOrderingCarTypes/
                // plus the company code, named after the last part of the image URL as returned by
                // Utils.getFileNameOfUrl; the file must already be there.
                val path = ContextWrapper(this).filesDir.toString() + "/Resources"
                ci.setImageURI(  Uri.parse(path + "/TaxiOrderingCarTypes/" + tc.taxiCompanyCode + "/" + Utils.getFileNameOfUrl(carType.imageUrl!!)));
            }


            val ii = findViewById<TextView>(R.id.infoText)
            ii.text = carType.displayName

            val ct = findViewById<TextView>(R.id.capacityText)
            ct.text = java.lang.String.format(getString(R.string.text_max_people), carType.passengerUpperLimit)

            // Baggage room is what is left of total capacity after passengers; for example
            // capacity 5 with a passenger limit of 4 shows 1.
            val bl = carType.capacity - carType.passengerUpperLimit
            val sh = findViewById<TextView>(R.id.shipperText)
            sh.text = java.lang.String.format(getString(R.string.text_baggage_limit), bl)
        }

        /** 台数 */
        val cc = findViewById<TextView>(R.id.carCount)
        // The car count is followed by the unit label.
        cc.text = (orderDispatchRequest?.orderDispatch?.numberCars).toString() + getString(R.string.lbl_unitText)

        /** 人数 */
        val om = findViewById<TextView>(R.id.orderMember)
        // A count not yet chosen is shown as Constans.NUMBER_PASSENGER.ONE without writing that
        // value into the request.
        if(orderDispatchRequest?.orderDispatch?.passenger?.numberPassenger != null ) {
            om.text = orderDispatchRequest.orderDispatch.passenger.numberPassenger.toString() + getString(R.string.lbl_passengers_count);
        }
        else {
            om.text = Constans.NUMBER_PASSENGER.ONE.value.toString() + getString(R.string.lbl_passengers_count)
        }

        /** 支払い方法 */
        val pm = findViewById<TextView>(R.id.paymentMethod)
        if (orderDispatchRequest?.orderDispatch?.paymentMethod != null) {

            // The id is mapped back to PaymentMethods; other entries leave the payment text
            // unchanged.
            when(PaymentMethods.valueOf(orderDispatchRequest.orderDispatch.paymentMethod)) {

                PaymentMethods.InCarSettlement -> {
                    pm.text = getString(R.string.payment_method_in_car_settlement)
                }

                PaymentMethods.OnlineCreditCardSettlement -> {
                    // オンラインカード決済の場合、最下位4桁を表示
                    pm.text = getString(R.string.payment_method_online_creditcard_settlement) +
                            if (inputOrderInfoArgs!!.onlineCreditCard.cardNoLast4Digits.isNullOrBlank().not() && inputOrderInfoArgs!!.onlineCreditCardCount > 0)
                                getString(R.string.payment_method_online_creditcard_settlement_4digits, inputOrderInfoArgs!!.onlineCreditCard.cardNoLast4Digits.takeLast(4))
                            else
                                ""
                }

                PaymentMethods.OnlineTacpoSettlement -> {
                    pm.text = getString(R.string.payment_method_online_tacpo_settlement)
                }
                else -> {

                }
            }
        }

        /** 乗車地を表示 */
        val pp = findViewById<TextView>(R.id.pickupPoint)
        // Pickup text is the departure's displayAddress.
        pp.text = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.departure.displayAddress

        /** 乗車地の注意事項を表示 */
        val ad = findViewById<TextView>(R.id.attensionData)
        // A null memo leaves the text view as it was instead of clearing it.
        if (orderDispatchRequest?.orderDispatch?.departure?.memo != null) {
            ad.text = orderDispatchRequest.orderDispatch.departure.memo
        }

        /** 目的地を表示 */
        val dp = findViewById<TextView>(R.id.destinationPoint)
        dp.text = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.destination.displayAddress

        // carType may be null here, which changes how the reservation fee is chosen.
        setRouteInfo(carType)

    }

    /**
     * Activityへ渡す引数クラス
     */
    class InputOrderInfoArgs(override var activityID: Int) : CommonArgs.BaseArgs(activityID) {
        /**
         * Same value as the key restoreInstanceState reads from the start intent.
         */
        companion object {
            const val KEY = "InputOrderInfoActivity.SendData"
        }
        var firstFlag: Boolean = false

        // 受注依頼
        var orderDispatchRequest: OrderDispatchRequest? = OrderDispatchRequest()

        // 車種情報
        var carTypeResponse: GetCarTypesResult.GetCarTypesResponseObject? = null
        // 運賃情報
        var routeInfo: GetRouteStatusResult.GetRouteStatusResponseObject? = null

        // Online決済用CreditCard情報
        var onlineCreditCard = GetCreditCardResult.CreditCard()
        // Online決済用CreditCard情報数
        var onlineCreditCardCount: Int = 0

    }

    /**
     * 運賃・料金情報の表示
     */
    @SuppressLint("SetTextI18n")
    private fun setRouteInfo(carType: GetCarTypesResult.TaxiOrderingCarTypes?) {
        // Fills the fare section only when route info exists. The dispatcher fee is the pickup fee
        // plus the reservation fee, and how the fare rows are shown depends on the order's fare
        // type.
        LogUtils().d()

        if(inputOrderInfoArgs?.routeInfo != null) {
            findViewById<TextView>(R.id.tollRoadPrice).text = getString(R.string.separately)

            val priceCalc = findViewById<TextView>(R.id.priceCalc)
            val normalSumPrice = findViewById<TextView>(R.id.normalSumPrice)
            val specialSumPrice = findViewById<TextView>(R.id.specialSumPrice)
            val pickupFee = findViewById<TextView>(R.id.pickupFee)
            val reservationFee = findViewById<TextView>(R.id.reservationFee)
            val normalFare = findViewById<TextView>(R.id.normalFare)
            val specialFare = findViewById<TextView>(R.id.specialFare)
            val normalSumPriceRow = findViewById<LinearLayout>(R.id.normalSumPriceRow)
            val specialSumPriceRow = findViewById<LinearLayout>(R.id.specialSumPriceRow)
            val specialFareRow = findViewById<LinearLayout>(R.id.specialFareRow)

            val referenceFareRow = findViewById<LinearLayout>(R.id.referenceFareRow)
            val referenceMidnightFareRow = findViewById<LinearLayout>(R.id.referenceMidnightFareRow)
            val referenceFare = findViewById<TextView>(R.id.referenceFare)
            val midnightTimeZone = findViewById<TextView>(R.id.midnightTimeZoneText)
            val referenceMidnightFare = findViewById<TextView>(R.id.referenceMidnightFare)

            val pickupFeeRow = findViewById<LinearLayout>(R.id.pickupFeeRow)
            // The pickup fee row shows only for a non-null, non-zero fee.
            if (inputOrderInfoArgs!!.routeInfo!!.pickupFee != null && inputOrderInfoArgs!!.routeInfo!!.pickupFee != 0) {
                pickupFee.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.pickupFee)
                pickupFeeRow.visibility = View.VISIBLE
            } else {
                pickupFeeRow.visibility = View.GONE
            }

            // Stays 0 unless a reservation fee applies, and feeds the dispatcher fee.
            var reservationFeeInt = 0
            if (inputOrderInfoArgs!!.routeInfo!!.reservationFee != null) {
                // 予約料を計算
                if (inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch!!.orderType == Constans.TAXI_MODE.MODE_NOW.value) {
                    // Immediate orders never pay the reservation fee, even when route info carries
                    // one.
                    reservationFee.text = String.format("%,d円", 0)
                    reservationFeeInt = 0
                } else {
                    // With no resolved car type the route's reservation fee is charged; with one,
                    // only types whose needsReservationFee is true pay it.
                    if (carType == null) {
                        reservationFee.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.reservationFee)
                        reservationFeeInt = inputOrderInfoArgs!!.routeInfo!!.reservationFee ?: 0
                    } else {
                        if(carType.needsReservationFee) {
                            reservationFee.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.reservationFee)
                            reservationFeeInt = inputOrderInfoArgs!!.routeInfo!!.reservationFee ?: 0
                        } else {
                            reservationFee.text = String.format("%,d円", 0)
                            reservationFeeInt = 0
                        }
                    }
                }
            }

            // 配車料
            val dispatcherFee = (inputOrderInfoArgs!!.routeInfo!!.pickupFee ?: 0) + reservationFeeInt

            // Dispatcher fee example: pickup 300 and a reservation fee of 500 give 800, so a
            // prearranged fare of 4000 shows a total of 4,800円. A fare type that is neither NORMAL
            // nor PREARRANGED leaves all fare rows as laid out.
            val fareType = inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.fareType
            if (fareType == Constans.FARE_TYPE.NORMAL.value) {
                priceCalc.text = getString(R.string.meter_fare)
                normalFare.text = getString(R.string.meter_fare)

                // Metered orders show only reference fares; each reference row is hidden when its
                // value is null or 0.
                if (inputOrderInfoArgs!!.routeInfo!!.normalFare != null && inputOrderInfoArgs!!.routeInfo!!.normalFare != 0) {
                    referenceFare.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.normalFare)
                } else {
                    referenceFareRow.visibility = View.GONE
                }

                if (inputOrderInfoArgs!!.routeInfo!!.midnightFare != null && inputOrderInfoArgs!!.routeInfo!!.midnightFare != 0) {
                    // The midnight window is built from the two hour values, so a start of 22 and
                    // an end of 5 shows as 22時 ~ 5時.
                    midnightTimeZone.text = "${inputOrderInfoArgs!!.routeInfo!!.midnightStartHour}時 ~ ${inputOrderInfoArgs!!.routeInfo!!.midnightEndHour}時"
                    referenceMidnightFare.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.midnightFare)
                } else {
                    referenceMidnightFareRow.visibility = View.GONE
                }

                // Metered orders have no fixed totals, so both sum rows and the special fare row
                // are hidden.
                normalSumPriceRow.visibility = View.GONE
                specialSumPriceRow.visibility = View.GONE
                specialFareRow.visibility = View.GONE

            } else if (fareType == Constans.FARE_TYPE.PREARRANGED.value) {
                priceCalc.text = getString(R.string.prearranged_fare)
                normalFare.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.prearrangedFare)
                specialFare.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.prearrangedFareForDisabilities)
                // The !! throws if a prearranged order arrives without both prearranged fares;
                // each total adds the same dispatcher fee.
                normalSumPrice.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.prearrangedFare!! + dispatcherFee)
                specialSumPrice.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.prearrangedFareForDisabilities!! + dispatcherFee)
                referenceFareRow.visibility = View.GONE
                referenceMidnightFareRow.visibility = View.GONE
            }

        }
    }

    /**
     * アクティビティ生存中に呼ばれる
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the current args under BackUpData.KEY so restoreInstanceState can bring back
        // unsent edits after recreation.
        LogUtils().d("onSaveInstanceState: ")
        super.onSaveInstanceState(outState)

        val backUp = BackUpData()
        backUp.args = inputOrderInfoArgs
        outState.putSerializable(BackUpData.KEY, backUp)
    }

    /**
     * Does not call the superclass; it sets a RESULT_CANCELED intent carrying the current request
     * and finishes, so the caller can keep the user's edits even without an order.
     */
    override fun onBackPressed() {

        LogUtils().d("onBackPressed: ")

        val result = InputOrderInfoResult()
        result.orderDispatchRequest = this.inputOrderInfoArgs!!.orderDispatchRequest
        val intent = Intent()
        // The key string equals InputOrderInfoResult.KEY, the key backActivityNext uses, so the
        // caller reads both exits the same way.
        intent.putExtra("InputOrderInfoResult", result)
        setResult(Activity.RESULT_CANCELED, intent)

        // Finishing here is the only way this method leaves the screen.
        this.finish()
    }
}
