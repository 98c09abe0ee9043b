/*
 * Collects and submits a sightseeing hire reservation: the Args passed in, or restored from saved
 * state, carry a HireOrderDispatchRequest, and every row on the screen reads and writes that one
 * shared hireOrderDispatch object. Editable rows launch InputTextActivity,
 * SelectHireLocationActivity or SelectPaymentMethodActivity. Each launcher's result handler writes
 * the returned value back into the request and refreshes only its own label. The fare follows a
 * chain: the option list is fetched first, its response triggers displayFee, and displayFee calls
 * the fee API only once the time range, car type and locations are filled in. Submitting validates
 * the input, sends the dispatch order, then polls the order detail until a result arrives or the
 * order is cancelled, with isNowProcessing blocking repeat submits until an error dialog is
 * closed.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.controller.listcontroller.airportoption.OptionViewAdapter
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import jp.co.zalvetia.smart.Main.R.id
import jp.co.zalvetia.smart.Main.R.layout
import jp.co.zalvetia.smart.Main.R.string
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.API_ITEM_ID.ITEM_ID_MODEL_COURSE
import jp.co.zalvetia.smart.Main.common.Constans.API_ITEM_ID.ITEM_ID_SIGHTSEEING_COURSE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.HireViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity
import android.content.Context
import androidx.activity.result.ActivityResult
import java.io.Serializable
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCreditCardManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import jp.co.zalvetia.smart.Main.view.activity.common.SelectPaymentMethodActivity
import java.math.BigDecimal
import jp.co.zalvetia.smart.Main.controller.common.Utils
import androidx.recyclerview.widget.LinearLayoutManager
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.HireTouchHelperCallback
import jp.co.zalvetia.smart.Main.extension.setOnSingleCheckedChangeListenerDisabled
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.Uri
import java.io.File
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireOptionsManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsRequest
import android.graphics.drawable.InsetDrawable
import androidx.recyclerview.widget.DividerItemDecoration
import java.util.ArrayList
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireFeeManager
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import android.content.DialogInterface
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireOrderingHistoryDetailManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.HireOrderDispatchManager
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchResult
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CancelOrderManager
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseResult

class InputSightseeingReservationInfoActivity : BaseActivity() {

    /**
     * The reservation state for the whole screen. It is null until restoreInstanceState fills it
     * from the saved Bundle or the launching Intent, so onCreate must call that before any display
     * method, because every helper dereferences args!!.hireOrderDispatchRequest!! without checks.
     * onSaveInstanceState stores this same object for recreation.
     */
    private var args: Args? = null
    /**
     * Guard against sending the order twice. startAcceptButtonActivity sets it before validation
     * and returns early while it is true. Only endAcceptButton clears it, and that is reached from
     * the close buttons of the validation, dispatch, polling and cancel dialogs. On a successful
     * order the activity finishes instead of clearing it.
     */
    private var isNowProcessing = false

    /**
     * Options returned by the option API, kept in the same order as the names and accept flags
     * that setOption hands to OptionViewAdapter. Position i in the adapter therefore maps to
     * hireOptionsList[i] when optionViewAdapterCallback builds the selected settings. The list is
     * replaced wholesale on every option response, and becomes an empty list when the API reports
     * no data.
     */
    private var hireOptionsList : ArrayList<GetHireOptionsResult.HireOptions> = ArrayList()

    // 代表者名ボタン
    private val nameButtonLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            if (result != null && result.resultCode == Activity.RESULT_OK) {
                LogUtils().d("RESULT_OK")

                // The input screen sends back the same Args type under the same extra key it was
                // launched with, and the edited text arrives in initialText. A missing Intent or
                // extra leaves the stored kanji name and its label unchanged, as does any result
                // code other than RESULT_OK.
                result.data?.let { intent ->
                    val args =
                        intent.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args?
                    args?.let {
                        // 入力された値を保存する
                        this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName = it.initialText
                        displayName()
                    }
                }
            }
        }

    // 代表者名（カナ）ボタン
    private val nameButtonKanaLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            if (result != null && result.resultCode == Activity.RESULT_OK) {
                LogUtils().d("RESULT_OK")

                // Same round trip as the name launcher above, but the text goes into
                // passenger.passengerName, the kana name that isCheckInputData later requires to
                // be non-blank before an order is sent.
                result.data?.let { intent ->
                    val args =
                        intent.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args?
                    args?.let {
                        // 入力された値を保存する
                        this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = it.initialText
                        displayNameKana()
                    }
                }
            }
        }

    /**
     * Contact-number row: onToDayAddressRowResult writes the returned text into passenger.tel2,
     * the editable number checked at submit time, while tel1 is only shown read-only in onCreate.
     */
    private val toDayAddressRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onToDayAddressRowResult(this, result)
        }

    /**
     * Mail row: onMailRowResult writes the returned text into passenger.email and refreshes the
     * mail label.
     */
    private val mailRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onMailRowResult(this, result)
        }

    /**
     * On RESULT_OK with data, the chosen method id, its authAccountId and the selected card are
     * copied into args. If the extra is missing the lambda returns before touching anything, and a
     * cancelled picker keeps the previously shown method.
     */
    private val paymentMethodRowLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if(result.resultCode == Activity.RESULT_OK){
            val data: Intent? = result.data
            if (data != null) {
                LogUtils().d("RESULT_OK")
                val args =
                    data.getSerializableExtra("SelectPaymentMethodActivity.ActivityResultArgs") as SelectPaymentMethodActivity.ActivityResultArgs?
                    ?: return@registerForActivityResult
                // paymentMethod and authAccountId are the fields sent with the dispatch request;
                // onlineCreditCard lives only in args, so that displayPaymentMethod can show the
                // card's last four digits.
                this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = args.selectedMethod.id
                this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.authAccountId = args.authAccountId
                this.args!!.onlineCreditCard = args.onlineCreditCard
                displayPaymentMethod()
            }
        }
    }

    // Receives the departure location chosen on the location selection screen
    private val departureLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val data: Intent? = result.data
            if (data != null) {
                val sendData = data.getSerializableExtra("SelectHireLocationActivity.SendData")
                if (sendData != null) {
                    val args = sendData as SelectHireLocationActivity.Args
                    // The whole departure LocationSet is replaced, so a memo typed for an earlier
                    // departure is not carried over. The returned set's own memo is kept, and
                    // pickupLocation fills it only when that memo is blank. A null locationset
                    // with RESULT_OK ends in an exception from the !!.
                    this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = args.locationset!!
                    displayDeparture()
                    // Use the pickup location as memo when no memo is set yet
                    if (!args.pickupLocation.isNullOrBlank()) {
                        if (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo.isNullOrBlank()) {
                            this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = args.pickupLocation
                        }
                    }
                }
            }
            // Recomputes the fare on every RESULT_OK, even when no data came back, so the price
            // row is cleared to "-" and fetched again whenever the departure screen returns
            // successfully.
            displayFee()
        }
        // Runs for every result code, including cancel, to leave delete mode. Model-course orders
        // skip it because onCreate never attaches a HireViewAdapter for them, so the cast inside
        // displayResetStoppingDelete would fail.
        if (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != Constans.API_ITEM_ID.ITEM_ID_MODEL_COURSE.value) {
            displayResetStoppingDelete()
        }
    }

    private val departureAttensionRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleDepartureAttentionResult(this, result)
        }

    // =============================================================================================
    // 中継地
    // =============================================================================================
    private val stoppingLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleStoppingResult(this, result)
        }

    /**
     * Passed to each HireViewAdapter as deleteCallback, so after the adapter removes a transit
     * point the Edit button's enabled state and background are recomputed from the new list size.
     */
    private var stoppingCallback: () -> Unit = {
        enabledStoppingDelete()
    }

    /**
     * Destination row: handleDestinationResult stores the returned location, refreshes the label
     * and recomputes the fare.
     */
    private val destinationLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleDestinationResult(this, result)
        }

    /**
     * ランチャー
     */
    private val attensionRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            attensionRowResult(result)
        }

    /**
     * Called by OptionViewAdapter when a selection changes. It rebuilds the whole selected-option
     * list from acceptList on each call rather than applying the single change. Example: with
     * three options and acceptList [0, 1, 1], hireOptions becomes the setting ids of the second
     * and third options. With all zeros it becomes null, which getFee then also sends as null.
     */
    private val optionViewAdapterCallback = {
        val recyclerView = findViewById<View>(R.id.listViewOption) as RecyclerView
        val optionViewAdapter = recyclerView.adapter as OptionViewAdapter
        val optionList = optionViewAdapter.getdataSet()
        //Optionの総数を取得
        val optionAmount = optionViewAdapter.itemCount
        //hireRequestdispatchのOptionに追加する配列の生成
        val addOptions = ArrayList<HireOrderDispatchRequest.HireOptions>()
        //Optionの総数をfor文で処理
        for (i in 0 until optionAmount) {
            //AcceptListがtrue（1）だったら選択されているので処理
            val isAccepted = optionList.acceptList[i]
            // acceptList holds ints, with 1 meaning the option is checked. setOption starts every
            // entry at 0, so nothing is selected until the user toggles an option.
            if (isAccepted == 1) {
                //hireOptionsListの要素をHireOrderDispatchRequest.HireOptionsに変換するためのInstanceを生成
                val addHireOption = HireOrderDispatchRequest.HireOptions()
                // listのi番目のParametaを適用
                addHireOption.hireOptionSettingId = hireOptionsList[i].hireOptionSettingId
                //配列に追加
                addOptions.add(addHireOption)
            }
        }

        //生成された配列の大きさをチェックして書き込みの条件分岐
        if (addOptions.isEmpty()) {
            //何も選択されていなければnullで上書き
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions = null
        } else {
            //選択されていたら選択済みの配列で上書き
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions =
                addOptions
        }
        //オプション変更を適用して料金合計値を表示更新
        displayFee()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Logs whether this is a fresh start or a recreation from saved state.
        LogUtils().d(if (savedInstanceState == null) "first" else "restore")
        super.onCreate(savedInstanceState)
        // Must come before setContentView and every display call, because it sets args. On a fresh
        // start it also overwrites passenger and location fields through resetInputData, while a
        // restored state is used as saved, so earlier edits survive recreation.
        restoreInstanceState(savedInstanceState)
        setContentView(layout.input_ssreservation_layout)
        setTabHeader(getString(string.input_sightseeing_reservation_info),
                     Constans.HEADER_TYPE.SIGHTSEEING)
        CommonFunction.menuHide(this)
        backButton.setOnSingleClickListener {
            onBackPressed()
        }

        // findHireSettingsMaster returns an empty default HireSettings when no setting matches the
        // company and order type, and the elvis operators below turn missing messages into empty
        // text.
        val setting = findHireSettingsMaster(
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode,
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType)
        findViewById<AppCompatTextView>(id.topMessage).text = setting.topMessageForSmpOrder ?: ""
        findViewById<AppCompatTextView>(id.bottomMessage).text = setting.bottomMessageForSmpOrder ?: ""

        // The company code must exist in the app master's taxiCompanies list. findCompanyMaster
        // dereferences the lookup with !!, so an unknown code ends in an exception rather than a
        // blank name.
        val taxiCompany = findCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        val companyCode = findViewById<AppCompatTextView>(id.taxiCompanyCode)
        companyCode.text = taxiCompany.taxiCompanyName

        setNameButtonOnClickListener(findViewById(id.nameButton))
        displayName()
        setNameButtonKanaOnClickListener(findViewById(id.nameButtonKana))
        displayNameKana()
        val telNumber = findViewById<AppCompatTextView>(id.tellNumber)
        // tel1 is shown read-only with no click listener; the number the user can change on this
        // screen is tel2, in the row below.
        telNumber.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel1
        setToDayAddressRowOnClickListener(findViewById(id.toDayAddressRow))
        displayToDayAddress()
        setMailRowOnClickListener(findViewById(id.mailRow))
        displayMail()

        val paymentMethodRow = findViewById<LinearLayout>(id.paymentMethodRow)
        val paymentMethodEdit = findViewById<ImageView>(id.paymentMethodEdit)
        // Both flags read the company's service list from the app master. If neither online credit
        // nor Tacpo settlement is enabled, the row is locked and shows whatever paymentMethod
        // resetInputData left, without calling the card API.
        val onlineCreditSettlementEnabled = onlineCreditSettlementEnabled(
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        val onlineTacpoSettlementEnabled = onlineTacpoSettlementEnabled(
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        if (!onlineCreditSettlementEnabled && !onlineTacpoSettlementEnabled) {
            paymentMethodRow.isEnabled = false
            paymentMethodEdit.visibility = View.INVISIBLE
            displayPaymentMethod()
        } else {
            // The payment method row becomes editable once the default method has been fetched
            getDefaultPaymentMethod {
                // getDefaultPaymentMethodCallback invokes this callback on every outcome, success
                // or failure, so the row always becomes editable once the request finishes. The UI
                // work goes through runOnUiThread so it runs on the main thread whichever thread
                // the manager calls back on.
                runOnUiThread {
                    paymentMethodEdit.visibility = View.VISIBLE
                    setPaymentMethodRowOnClickListener(paymentMethodRow)
                    displayPaymentMethod()
                }
            }
        }

        // Start and end times come fixed from the previous screen: their edit icons are hidden and
        // no click listeners are set, so they are display-only here.
        findViewById<ImageView>(id.orderTimeEdit).visibility = View.INVISIBLE
        displayOrderTime()
        // Usage time is derived from the reserve and end times, not stored separately.
        displayUsageTime()
        findViewById<ImageView>(id.orderEndTimeEdit).visibility = View.INVISIBLE
        displayOrderEndTime()

        val modelCourseHead = findViewById<TextView>(id.driverModelCourse)
        val modelCourseRow = findViewById<LinearLayout>(id.modelCourseRow)

        // The model-course row is shown only for model-course orders, and only then is
        // args.modelCourse read.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != ITEM_ID_MODEL_COURSE.getValue()) {
            modelCourseHead.visibility = View.GONE
            modelCourseRow.visibility = View.GONE
        } else {
            modelCourseHead.visibility = View.VISIBLE
            modelCourseRow.visibility = View.VISIBLE
            displayModelCourse()
        }

        val departureRow = findViewById<LinearLayout>(id.departureRow)
        // For sightseeing-course orders the departure comes with the course, so the row gets no
        // click listener and its edit icon is hidden; every other order type can pick a departure.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != ITEM_ID_SIGHTSEEING_COURSE.getValue()) {
            setDepartureRowOnClickListener(departureRow)
        } else {
            findViewById<ImageView>(id.departurePointEdit).visibility = View.INVISIBLE
        }
        displayDeparture()
        // The stopping section has three layouts. Sightseeing courses list the course's route
        // spots read-only, model courses hide the section, and all other orders get an editable
        // transit-point list backed by hireOrderDispatch.transitPoints.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType == ITEM_ID_SIGHTSEEING_COURSE.getValue()) {
            setStoppingList()
            findViewById<TextView>(id.stoppingDelete).visibility = View.GONE
            val row = findViewById<LinearLayout>(id.stoppingRow)
            row.visibility = View.GONE
            // Copies only the spot of each route spot into a new list, so the adapter never edits
            // the request's own route. originalRouteOrder must be non-null for sightseeing-course
            // orders, or the !! throws.
            val routespotlist = ArrayList<HireOrderDispatchRequest.LocationSet>()
            for (i in 0 until args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size) {
                routespotlist.add(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i].spot)
            }
            // With no route spots the title and divider are hidden and the RecyclerView is left
            // without an adapter.
            if (routespotlist.size == 0) {
                findViewById<RelativeLayout>(id.stoppingTitle).visibility = View.GONE
                findViewById<View>(id.stoppingDivider).visibility = View.GONE
            } else {
                // editMode false keeps the course's stops read-only. The launcher and delete
                // callback are still wired, so the adapter has the same hooks as the editable
                // list.
                val adapter = HireViewAdapter(routespotlist, this)
                adapter.editMode = false
                adapter.nextLauncher = stoppingLauncher
                adapter.deleteCallback = stoppingCallback
                val recyclerView = findViewById<RecyclerView>(id.listViewStopping)
                recyclerView.adapter = adapter
                recyclerView.adapter?.notifyDataSetChanged()
            }
        } else {
            // Model-course orders hide every part of the stopping section and get no
            // HireViewAdapter, which is why the result handlers skip displayResetStoppingDelete
            // for this order type.
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType == ITEM_ID_MODEL_COURSE.getValue()) {
                findViewById<RelativeLayout>(id.stoppingTitle).visibility = View.GONE
                findViewById<RecyclerView>(id.listViewStopping).visibility = View.GONE
                findViewById<LinearLayout>(id.stoppingRow).visibility = View.GONE
                findViewById<View>(id.stoppingDivider).visibility = View.GONE
            } else {
                val row = findViewById<LinearLayout>(id.stoppingRow)
                setStoppingRowOnClickListener(row)
                setStoppingList()
                val textView = findViewById<AppCompatTextView>(id.stoppingDelete)
                setStoppingDeleteOnClickListener(textView)
                enabledStoppingDelete()
                // Template the adapter uses when the user opens an existing stop. It repeats the
                // fields of startStoppingRowActivity except locationset and stackPosition, which
                // are not set here.
                val nextArgs = SelectHireLocationActivity.Args(0)
                nextArgs.firstFlag = true
                nextArgs.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
                nextArgs.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
                nextArgs.titleText = getString(string.title_text_other_stoped)
                nextArgs.expandingButtonText = getString(string.accept_text_other_stoped)
                nextArgs.specifyButtonText = getString(string.accept_up_text_other_stoped)
                nextArgs.hiremodeText = getString(string.common_dialog_text_transitPoints)
                nextArgs.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
                nextArgs.hiremode = Constans.HIRE_MODE.MODE_STOPPING
                nextArgs.typeName = "SightseeingHire"
                nextArgs.headerType = Constans.HEADER_TYPE.SIGHTSEEING
                nextArgs.headerTitle = getString(string.select_hire_location_stop,getString(string.common_dialog_text_transitPoints))
                val company = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
                nextArgs.latitude = company.defaultLatitude
                nextArgs.longitude = company.defaultLongitude
                // The adapter receives the live transitPoints list, not a copy. When
                // handleStoppingResult appends or replaces an entry in args, the adapter sees it
                // on its next notifyDataSetChanged.
                val adapter = HireViewAdapter(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!, this)
                adapter.nextArgs = nextArgs
                adapter.nextLauncher = stoppingLauncher
                adapter.deleteCallback = stoppingCallback
                val recyclerView = findViewById<RecyclerView>(id.listViewStopping)
                recyclerView.adapter = adapter
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }

        val destinationEqualSwitchRow = findViewById<LinearLayout>(id.destinationEqualSwitchRow)
        val destinationPointEqualSwitch = findViewById<Switch>(id.equalSwitch)
        // For sightseeing courses the switch is hidden, and the whole row disappears only when
        // isSameLocation is exactly false; null or true keep the row showing.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != ITEM_ID_SIGHTSEEING_COURSE.getValue()) {
            setEqualSwitchOnClickListener(destinationPointEqualSwitch)
        } else {
            destinationPointEqualSwitch.visibility = View.GONE
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false)
                destinationEqualSwitchRow.visibility = View.GONE
        }
        // Runs for every order type, including sightseeing courses where the switch itself is
        // hidden, so the destination row's visibility always matches isSameLocation.
        displayEqualSwitch()

        val destinationRow = findViewById<LinearLayout>(id.destinationRow)
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != ITEM_ID_SIGHTSEEING_COURSE.getValue()) {
            // As with the departure, a sightseeing-course destination is fixed, so only other
            // order types get a click listener.
            setDestinationRowOnClickListener(destinationRow)
        } else {
            findViewById<ImageView>(id.destinationPointEdit).visibility = View.INVISIBLE
        }
        displayDestination()
        // Car type, number of cars and passenger count are fixed by earlier screens: their edit
        // icons are hidden and no listeners are set.
        findViewById<ImageView>(id.carSelectEdit).visibility = View.INVISIBLE
        displayCarType()
        findViewById<ImageView>(id.unitEdit).visibility = View.INVISIBLE
        displayNumberCar()
        findViewById<ImageView>(id.peopleEdit).visibility = View.INVISIBLE
        displayNumberPassenger()
        setAttensionRowOnClickListener(findViewById(id.attensionRow))
        displayAttension()

        // Hides the option block and starts the option request. The block is shown again only if
        // options exist. The first fare request is made from the option response, so the fare
        // waits for the option list.
        initializeOption()

        // estimateFare comes from resetInputData or the restored state. A zero value shows "-"
        // until a fee response arrives.
        displayPrice()
        val acceptButton = findViewById<TextView>(id.acceptButton)
        setAcceptButtonOnClickListener(acceptButton)
        // onSaveInstanceState sets firstFlag back to true on the saved object before storing it.
        args!!.firstFlag = false
    }

    // Activity復元用
    class BackUpData : Serializable {
        /**
         * The same key writes the backup in onSaveInstanceState and finds it in
         * restoreInstanceState.
         */
        companion object {
            const val KEY = "InputSightseeingReservationInfoActivity.BackUp"
        }
        /**
         * Holds a reference to the activity's own args rather than a copy, so the object is
         * serialized exactly as the screen last edited it.
         */
        var args: Args? = null
    }

    private fun setDebugData() {
        val utils = LogUtils()

        utils.d()
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()){
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode != "260001") {
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress = "白川公園"
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.address = "愛知県名古屋市中区栄２丁目１７"
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location.lat = 35.16407700649107
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location.lon = 136.89968997007603
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = null
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.isLandmark = true
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.landmarkId = 93
            }
        }

        displayDeparture()
    }
    /**
     * Reads the user profile that UserDataStore keeps in preferences; resetInputData uses it to
     * prefill the passenger fields.
     */
    private fun findUserInfo(context: Context): GetUserResult.ResponseUser {
        LogUtils().d()
        return UserDataStore(context).getUserDataFromPreference()
    }

    /**
     * Finds the taxi company with the given code in the app master. A missing response, list or
     * match throws because of the !! operators, so the returned company is never null.
     */
    private fun findCompanyMaster(companyCode: String): GetAppMasterResult.TaxiCompanies{
        return ActivityList.getMaster(this).response!!.taxiCompanies!!.find { it.taxiCompanyCode == companyCode }!!
    }
    /**
     * Unlike findCompanyMaster, a missing hireCompanies list yields a blank HireCompanies, whose
     * default coordinates then seed the location picker. A list that is present but lacks the
     * company still throws from the inner !!.
     */
    private fun findHireCompanyMaster(companyCode: String): GetAppMasterResult.HireCompanies{
        LogUtils().d()
        return ActivityList.getMaster(this).response?.hireCompanies?.let { list -> list.find {it.companyCode == companyCode }!! } ?: GetAppMasterResult.HireCompanies()
    }

    /**
     * Scans for the first company whose code matches, then for that company's first setting whose
     * orderType equals apiItemId. The outer loop stops at the first matching company even if none
     * of its settings match. Example: with settings for order types 1 and 3 and apiItemId 2, a
     * fresh default HireSettings is returned.
     */
    private fun findHireSettingsMaster(taxiCompanyCode: String, apiItemId: Int): GetAppMasterResult.HireSettings {
        LogUtils().d()

        var hireCompanies = ActivityList.getMaster(this).response?.hireCompanies
        var resultData = GetAppMasterResult.HireSettings()

        if (hireCompanies != null) {
            for (item in hireCompanies.indices) {
                if (hireCompanies[item].companyCode == taxiCompanyCode) {
                    if (hireCompanies[item].hireSettings != null) {
                        for (jtem in hireCompanies[item].hireSettings!!.indices) {
                            if (hireCompanies[item].hireSettings!![jtem].orderType == apiItemId) {
                                resultData = hireCompanies[item].hireSettings!![jtem]
                                break
                            }
                        }
                    }
                    // Stops after the first company with the matching code whether or not a
                    // setting was found, so a later duplicate entry for the same code is never
                    // examined.
                    break
                }
            }
        }

        return resultData
    }

    /**
     * 画面状態復元
     *
     * @param savedInstanceState
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // A saved Bundle wins over the Intent. When the Bundle holds the backup key, the stored
        // args are taken as they are, and the method returns before resetInputData, keeping the
        // user's edits. Otherwise the Intent extra is required, and the non-null cast throws if it
        // is absent.
        LogUtils().d()

        // まずは保存してある内容の復元を試みる
        if (savedInstanceState != null &&
            savedInstanceState.keySet().contains(BackUpData.KEY)
        ) {
            val backUpData =
                savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            args = backUpData.args
            return
        }

        // 他Activityからの遷移でBundle引数もある場合はそれを読み込む
        val args: Args = intent.getSerializableExtra("InputSightseeingReservationInfoActivity.SendData") as Args

        this.args = args
        // Only a fresh launch resets the input, so the passenger fields always start from the
        // stored profile rather than from what the caller passed.
        resetInputData()
    }
    /**
     * Prefills the passenger from the user profile and clears what must be chosen on this screen.
     * Email is copied only when emailStatus is true and is blank otherwise, so that user must
     * enter one before isCheckInputData passes. For sightseeing-course orders, departure, stops,
     * destination and isSameLocation come from the caller. Every other order type starts with
     * empty locations, an empty stop list and isSameLocation false. estimateFare 0 is shown as "-"
     * by displayPrice.
     */
    private fun resetInputData(){
        LogUtils().d()

        val userData = findUserInfo(this)
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName = userData.kanjiName.orEmpty()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = userData.passengerName.orEmpty()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 = userData.phoneNumber.orEmpty()
        if (userData.emailStatus) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = userData.email.orEmpty()
        }
        else {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = ""
        }
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = ""
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != Constans.API_ITEM_ID.ITEM_ID_SIGHTSEEING_COURSE.value){
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = HireOrderDispatchRequest.LocationSet()
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = ArrayList()
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = HireOrderDispatchRequest.LocationSet()
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = false

        }
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = 0
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = 0
    }

    /**********************************************************************************************
     * 代表者画面
     ********************************************************************************************** */

    private fun setNameButtonOnClickListener(targetView: LinearLayout) {
        LogUtils().d()
        targetView.setOnSingleClickListener {
            startNameButtonActivity()
        }
    }
    /**
     * Opens the text input screen prefilled with the current kanji name; the edited value comes
     * back through nameButtonLauncher, which stores it and refreshes the label.
     */
    private fun startNameButtonActivity() {
        LogUtils().d()

        val args = InputTextActivity.Args(0)
        args.firstFlag = true
        args.initialText = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName
        args.textHint = getString(R.string.sightseeinghire_username_label_example)
        args.explanation = getString(R.string.sightseeinghire_username_label_explain)
        args.settingNumber = Constans.INPUT_TEXT_TYPE.NAME
        args.typeName = "SightseeingHire"
        args.isFilters = false
        args.headerType = Constans.HEADER_TYPE.SIGHTSEEING
        args.headerTitle = getString(R.string.dlg_titleNameOfRepresentativeInput)

        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", args)
        nameButtonLauncher.launch(intent)
    }
    /**
     * Shows the stored kanji name; called at start and after each edit.
     */
    private fun displayName() {
        LogUtils().d()

        val orderName = findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.orderName)
        orderName.text = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName
    }

    /**********************************************************************************************
     * 代表者カナ画面
     ********************************************************************************************** */
    private fun setNameButtonKanaOnClickListener(targetView: LinearLayout) {
        LogUtils().d()
        targetView.setOnSingleClickListener {
            startNameButtonKanaActivity()
        }
    }
    /**
     * Same as the name screen, but prefilled with the kana name and returned through
     * nameButtonKanaLauncher.
     */
    private fun startNameButtonKanaActivity() {
        LogUtils().d()

        val args = InputTextActivity.Args(0)
        args.firstFlag = true
        args.initialText = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName
        args.textHint = getString(R.string.sightseeinghire_usernamekana_label_example)
        args.explanation = getString(R.string.sightseeinghire_usernamekana_label_explain)
        args.settingNumber = Constans.INPUT_TEXT_TYPE.KANA_NAME
        args.typeName = "SightseeingHire"
        args.isFilters = false
        args.headerType = Constans.HEADER_TYPE.SIGHTSEEING
        args.headerTitle = getString(R.string.dlg_titleKanaNameOfRepresentativeInput)

        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", args)
        nameButtonKanaLauncher.launch(intent)
    }

    /**
     * Payload handed back to the caller under Result.KEY. backActivityNext fills orderId after a
     * confirmed order, while backActivity returns it with the empty default.
     */
    class Result : Serializable {
        companion object {
            const val KEY = "InputSightseeingReservationInfoActivity.Result"
        }

        var orderId: String = ""
    }

    // 氏名のかな情報
    private fun onNameButtonKanaResult(activity: InputSightseeingReservationInfoActivity, result: ActivityResult?) {
        if (result?.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            result.data?.apply {
                // 返り値があるなら値を取得して反映
                this.getSerializableExtra("InputTextActivity.SendData")?.let{ serializable ->
                    val value = serializable as InputTextActivity.Args
                    // 文字値が送信された場合　保持して表示更新
                    activity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = value.initialText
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

        // Prefills with tel2 and the phone-number input type. isAllowedEmpty is not set here,
        // unlike on the mail and remarks screens.
        val args = InputTextActivity.Args(0).apply {
            firstFlag = true
            initialText = this@InputSightseeingReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2
            textHint = getString(R.string.sightseeinghire_usertel2_label_example)
            explanation = getString(R.string.sightseeinghire_usertel2_label_explain)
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
        // Only RESULT_OK with an InputTextActivity.Args extra changes tel2; a cancel or missing
        // extra leaves the old number in place. The activity parameter is this same activity,
        // passed in from the launcher lambda.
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
            // Lets the user save an empty address on the input screen, but isCheckInputData still
            // rejects a blank email when the order is submitted.
            isAllowedEmpty = true
            isFilters = false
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
        // Mirrors onToDayAddressRowResult, but writes passenger.email.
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
        // Starts the card request used to choose the initial payment method. The app key is read
        // from the app's shared preferences with an empty string as default. The result goes to
        // getDefaultPaymentMethodCallback together with callback, which is invoked after
        // paymentMethod has been set.
        LogUtils().d()

        // Preferences生成
        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // リクエスト値
        val request = GetCreditCardRequest().apply {
            getCreditCard.apply {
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
            getDefaultPaymentMethodCallback(it, callback)
        }.apply {
            // startProcess launches the request; the answer arrives later through the lambda, not
            // as a return value.
            startProcess()
        }
    }

    // コールバック関数(GetCreditCardManager.Callback)
    private fun getDefaultPaymentMethodCallback(
        result: ConnectionHelper2.Companion.Result<GetCreditCardResult>,
        callback: () -> Unit
    )
    {
        // Maps the account's default payment method onto what this company accepts. In-car
        // settlement is taken as is. Online credit card and Tacpo are kept only when the company
        // enables that service; otherwise in-car settlement is used. Any other value leaves
        // paymentMethod as it was. An API-level failure or any non-success status also falls back
        // to in-car settlement.
        LogUtils().d()
        // 取得データの抽出
        result.let {
            when (it.status) {
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    // A SUCCESS status is assumed to carry data; the !! throws otherwise.
                    it.data!!.let { data ->
                        // APIレスポンスコード
                        // 成功
                        if (data.success) {
                            LogUtils().d("API成功: ")
                            // 配車のタクシー会社コードを取得する
                            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
                            // The response's default method is both matched as a PaymentMethods
                            // value and stored as the raw id, so the id sent later is the server's
                            // own value.
                            val defaultPaymentMethod = data.response!!.defaultPaymentMethod
                            val paymentMethod: PaymentMethods = PaymentMethods.valueOf(defaultPaymentMethod)
                            when(paymentMethod){
                                // 車内決済
                                PaymentMethods.InCarSettlement -> {
                                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                                }
                                // オンラインクレジットカード決済
                                PaymentMethods.OnlineCreditCardSettlement -> {
                                    if (onlineCreditSettlementEnabled(taxiCompanyCode)){
                                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                                        // Kept for displayPaymentMethod, which shows the last four
                                        // digits only when at least one card exists.
                                        args!!.onlineCreditCardCount = data.response!!.creditCards.size
                                        // Every card flagged isDefault overwrites authAccountId
                                        // and onlineCreditCard, so if several are flagged the last
                                        // one wins. If none is flagged, the previous values stay.
                                        for (card in data.response!!.creditCards) {
                                            // Get the default credit card authAccountId
                                            if (card.isDefault) {
                                                // Modify authAccountId
                                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.authAccountId = card.authAccountId

                                                args!!.onlineCreditCard = card
                                            }
                                        }
                                    }else{
                                        // The company does not allow online card payment, so
                                        // in-car settlement is used even though the account
                                        // prefers a card.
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
        // Tells the picker which online methods this company allows and preselects the current
        // method; the choice returns through paymentMethodRowLauncher.
        LogUtils().d()

        val taxiCompanyCode = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

        val startActivityArgs = SelectPaymentMethodActivity.ActivityStartArgs().apply {
            headerType = Constans.HEADER_TYPE.SIGHTSEEING
            this.onlineCreditCardSettlementEnabled = onlineCreditSettlementEnabled(taxiCompanyCode)
            this.onlineTacpoSettlementEnabled = onlineTacpoSettlementEnabled(taxiCompanyCode)
            defaultSelectedPaymentMethod = PaymentMethods.valueOf(this@InputSightseeingReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod)
        }

        val intent = Intent(this, SelectPaymentMethodActivity::class.java).apply {
            putExtra("SelectPaymentMethodActivity.ActivityStartArgs", startActivityArgs)
        }
        paymentMethodRowLauncher.launch(intent)
    }

    /**
     * True only when the company's services list contains an entry with the online-settlement
     * service id and that entry is enabled. A null list or no such entry gives false. The lookup
     * goes through findCompanyMaster, so an unknown company code throws.
     */
    private fun onlineCreditSettlementEnabled(companyCode: String):Boolean{
        val utils = LogUtils(); utils.d()
        val taxiCompanies = findCompanyMaster(companyCode)
        val service = taxiCompanies.services?.firstOrNull {
            it.serviceId == Constans.SERVICE_ID.HIRE_ONLINE_SETTLEMENT.value
        } ?: return false
        return service.enabled
    }
    /**
     * Same check as onlineCreditSettlementEnabled, for the Tacpo settlement service id.
     */
    private fun onlineTacpoSettlementEnabled(companyCode: String):Boolean{
        val utils = LogUtils(); utils.d()
        val taxiCompanies = findCompanyMaster(companyCode)
        val service = taxiCompanies.services?.firstOrNull {
            it.serviceId == Constans.SERVICE_ID.HIRE_TACPO_SETTLEMENT.value
        } ?: return false
        return service.enabled
    }

    private fun displayPaymentMethod(){
        LogUtils().d()
        // -1 means no method is chosen and shows an empty label. Any other id that matches none of
        // the three branches leaves the label as it was.
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod == -1){
            findViewById<AppCompatTextView>(R.id.paymentMethod).text = ""
        }
        else {
            when (PaymentMethods.valueOf(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod)) {
                PaymentMethods.OnlineCreditCardSettlement -> {
                    var suffixText =""
                    // Example: cardNoLast4Digits "123456" with one card gives a suffix built from
                    // "3456". A blank value or a zero card count shows the method name alone.
                    if (!args!!.onlineCreditCard.cardNoLast4Digits.isNullOrBlank() && args!!.onlineCreditCardCount > 0) {
                        suffixText = getString(
                            R.string.payment_method_online_creditcard_settlement_4digits,
                            args!!.onlineCreditCard.cardNoLast4Digits.takeLast(4)
                        )
                    }
                    findViewById<AppCompatTextView>(R.id.paymentMethod).text =
                        getString(R.string.payment_method_online_creditcard_settlement) + suffixText
                }
                PaymentMethods.InCarSettlement -> {
                    findViewById<AppCompatTextView>(R.id.paymentMethod).text =
                        getString(R.string.payment_method_in_car_settlement)
                }
                PaymentMethods.OnlineTacpoSettlement -> {
                    findViewById<AppCompatTextView>(R.id.paymentMethod).text =
                        getString(R.string.payment_method_online_tacpo_settlement)
                }
                else -> {}
            }
        }
    }

    private fun displayOrderTime(){
        LogUtils().d()
        // A missing or blank reserve time shows empty text; otherwise the ISO string is converted
        // to an order time and formatted for display by Utils.
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()){
            findViewById<AppCompatTextView>(R.id.orderTime).text = ""
        }
        else {
            findViewById<AppCompatTextView>(R.id.orderTime).text = Utils.getDayTimesString(
                Utils.isoToOrderTime(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime)
            )
        }
    }

    private fun displayUsageTime(){
        val utils = LogUtils(); utils.d()
        // Both times are needed. The diffTimeIso result is treated as minutes and split into hours
        // and remainder. Example: 150 gives getTimesString(2, 30).
        if(!args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank() &&
            !args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()){
            val diffTime= Utils.diffTimeIso(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime, args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime, 2).toInt()
            findViewById<AppCompatTextView>(R.id.usageTime).text = Utils.getTimesString((diffTime/60),(diffTime%60))
        }
        else {
            findViewById<AppCompatTextView>(R.id.usageTime).text = ""
        }
    }

    private fun displayOrderEndTime(){
        LogUtils().d()
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()){
            findViewById<AppCompatTextView>(R.id.endTime).text = ""
        }
        else {
            findViewById<AppCompatTextView>(R.id.endTime).text = Utils.getDayTimesString(
                Utils.isoToOrderTime(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime)
            )
        }
    }

    private fun displayModelCourse() {
        LogUtils().d()
        if (args!!.modelCourse == null) {
            findViewById<AppCompatTextView>(R.id.modelCourse).text = ""
        }
        else {
            // A zero hours-needed value drops the hour text and leaves the course name on its own
            // line after a leading newline. Otherwise the value is formatted with one decimal and
            // ".0" removed: 3 becomes "3", 2.5 stays "2.5".
            val strHourNeeds = if (args!!.modelCourse!!.hourNeeds.compareTo(BigDecimal.ZERO) != 0) {
                getString(
                    R.string.lbl_modelcourse_hour_needs,
                    String.format("%.1f", args!!.modelCourse!!.hourNeeds).replace(".0", "")
                )
            }else {
                ""
            }
            findViewById<AppCompatTextView>(R.id.modelCourse).text = strHourNeeds + "\n" + args!!.modelCourse?.modelCourseName
        }
    }


    private fun setDepartureRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startDepartureRowActivity()
        }
    }

    private fun startDepartureRowActivity() {
        LogUtils().d()
        // Sends the current departure with stackPosition -1 and the start mode. The picker opens
        // at the hire company's default coordinates, and departureLauncher handles what comes
        // back.
        val args = SelectHireLocationActivity.Args(0)
        args.firstFlag = true
        args.companyCode = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        args.reserveDatetime = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        args.titleText = getString(R.string.title_text_other_start)
        args.expandingButtonText = getString(R.string.accept_text_other_start)
        args.specifyButtonText = getString(R.string.accept_up_text_other_start)
        args.hiremodeText = getString(R.string.common_dialog_text_departure)
        args.locationset = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure
        args.stackPosition = -1
        args.orderType = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        args.hiremode = Constans.HIRE_MODE.MODE_START
        args.typeName = "SightseeingHire"
        args.headerType = Constans.HEADER_TYPE.SIGHTSEEING
        args.headerTitle = getString(R.string.select_hire_location_pickup)
        val hireCompany = findHireCompanyMaster(this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        args.latitude = hireCompany.defaultLatitude
        args.longitude = hireCompany.defaultLongitude

        val intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", args)
        departureLauncher.launch(intent)
    }

    // =============================================================================================
    // 出発地
    // =============================================================================================
    private fun displayDeparture() {
        LogUtils().d()
        // 出発地ラベル
        findViewById<AppCompatTextView>(R.id.departurePoint).text =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress
    }

    private fun setStoppingRowOnClickListener(
        stoppingRow: LinearLayout
    ) {
        LogUtils().d()
        stoppingRow.setOnSingleClickListener {
            startStoppingRowActivity()
        }
    }

    private fun startStoppingRowActivity() {
        LogUtils().d()
        // A new empty LocationSet with stackPosition -1 marks this as adding a stop, which
        // handleStoppingResult turns into an append instead of a replace.
        val sendData = SelectHireLocationActivity.Args(0).apply {
            this.firstFlag = true
            this.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            this.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            this.titleText = getString(R.string.title_text_other_stoped)
            this.expandingButtonText = getString(R.string.accept_text_other_stoped)
            this.specifyButtonText = getString(R.string.accept_up_text_other_stoped)
            this.hiremodeText = getString(R.string.common_dialog_text_transitPoints)
            this.locationset = HireOrderDispatchRequest.LocationSet()
            this.stackPosition = -1
            this.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            this.hiremode = Constans.HIRE_MODE.MODE_STOPPING
            this.typeName = "SightseeingHire"
            this.headerType = Constans.HEADER_TYPE.SIGHTSEEING
            this.headerTitle = getString(R.string.select_hire_location_stop, getString(R.string.common_dialog_text_transitPoints))
            val defHireCompany = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            this.latitude = defHireCompany.defaultLatitude
            this.longitude = defHireCompany.defaultLongitude
        }
        val intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", sendData)
        stoppingLauncher.launch(intent)
    }

    private fun setStoppingList() {
        LogUtils().d()
        // リストビュー
        val recyclerView = findViewById<RecyclerView>(R.id.listViewStopping)
        // Gives the stop list a vertical layout manager, which RecyclerView needs before it can
        // show rows, and attaches HireTouchHelperCallback to the list. onCreate calls this for
        // both the course list and the editable list.
        recyclerView.layoutManager = LinearLayoutManager(this@InputSightseeingReservationInfoActivity)
        HireTouchHelperCallback(recyclerView).build()
    }

    private fun setStoppingDeleteOnClickListener(
            stoppingDelete: AppCompatTextView
    ) {
        LogUtils().d()
        stoppingDelete.setOnSingleClickListener(500) {
            setStoppingDeleteActivity()
        }
    }

    private fun setStoppingDeleteActivity() {
        LogUtils().d()
        // リストビュー
        val recyclerView = findViewById<RecyclerView>(R.id.listViewStopping)
        val adapter = recyclerView.adapter as HireViewAdapter
        // Each tap flips the adapter between normal and delete mode and redraws all rows so they
        // pick up the new mode.
        adapter.deleteMode = !adapter.deleteMode
        adapter.notifyDataSetChanged()

        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        // 削除モードボタン表示
        if (adapter.deleteMode) {
            // 終了ボタン
            stoppingDelete.text = getString(R.string.btn_finish)
        } else {
            // 編集ボタン
            stoppingDelete.text = getString(R.string.btn_edit)
        }
    }
    private fun enabledStoppingDelete() {
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        // 編集ボタン
        val list = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!
        // transitPoints must be non-null here. orderRequest nulls an empty list only for the
        // request, and the dispatch callback restores it. With no stops the button is disabled and
        // its text reset to edit, while the adapter's deleteMode is left as it is.
        if (list.size > 0) {
            stoppingDelete.isEnabled = true
            stoppingDelete.setBackgroundResource(R.drawable.sm_r_red_btn)
        } else {
            stoppingDelete.text = getString(R.string.btn_edit)
            stoppingDelete.isEnabled = false
            stoppingDelete.setBackgroundResource(R.drawable.btn_sm_r_red_disabled)
        }
    }
    private fun displayResetStoppingDelete() {
        LogUtils().d()
        // リストビュー
        val recyclerView = findViewById<RecyclerView>(R.id.listViewStopping)
        val adapter = recyclerView.adapter as HireViewAdapter
        // Forces normal mode and redraws the list. The redraw is also what shows a stop just added
        // or replaced by handleStoppingResult, since the adapter holds the same list.
        adapter.deleteMode = false
        adapter.notifyDataSetChanged()
        // 編集ボタン
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        stoppingDelete.text = getString(R.string.btn_edit)
    }

    // =============================================================================================
    // 区間均一
    // =============================================================================================
    private fun setEqualSwitchOnClickListener(
            equalSwitch: Switch
    ) {
        LogUtils().d()
        // The handler first updates isSameLocation and the destination row, then recomputes the
        // fare. The order matters because displayFee reads isSameLocation to decide whether a
        // destination is required.
        equalSwitch.setOnSingleCheckedChangeListenerDisabled { _, isChecked ->
            startEqualSwitchActivity(isChecked)
            displayFee()
        }

    }

    private fun startEqualSwitchActivity(isChecked: Boolean) {
        LogUtils().d()
        val destinationRow = findViewById<LinearLayout>(R.id.destinationRow)
        // A checked switch means the trip ends where it began. The destination row is hidden, but
        // the stored destination stays in args until orderRequest drops it.
        if (isChecked) {
            destinationRow.visibility = View.GONE
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = true
        } else {
            destinationRow.visibility = View.VISIBLE
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = false
        }
    }

    private fun displayEqualSwitch() {
        ///　表示
        LogUtils().d()
        // 固定区間
        val isChecked = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation ?: true
        val equalSwitch = findViewById<Switch>(R.id.equalSwitch)
        equalSwitch.isChecked = isChecked
        // startEqualSwitchActivity writes the resolved value back into isSameLocation, so a null
        // there becomes true after this call, and it also sets the destination row's visibility.
        startEqualSwitchActivity(isChecked)
    }

    // =============================================================================================
    // 目的地
    // =============================================================================================
    private fun setDestinationRowOnClickListener(
        destinationRow: LinearLayout
    ) {
        LogUtils().d()
        destinationRow.setOnSingleClickListener {
            startDestinationRowActivity()
        }
    }

    private fun startDestinationRowActivity() {
        LogUtils().d()
        // The current destination, possibly null, is passed as the starting location; MODE_END and
        // stackPosition -1 mark this as choosing the end point.
        val sendData = SelectHireLocationActivity.Args(0).apply {
            this.firstFlag = true
            this.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

            this.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            this.titleText = getString(R.string.title_text_other_end)
            this.expandingButtonText = getString(R.string.accept_text_other_end)
            this.specifyButtonText = getString(R.string.accept_up_text_other_end)
            this.hiremodeText = getString(R.string.common_dialog_text_destination)
            this.locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination
            this.stackPosition = -1
            this.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            this.hiremode = Constans.HIRE_MODE.MODE_END
            this.typeName = "SightseeingHire"
            this.headerType = Constans.HEADER_TYPE.SIGHTSEEING
            this.headerTitle = getString(R.string.select_hire_location_end)
            val defHireCompany = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            this.latitude = defHireCompany.defaultLatitude
            this.longitude = defHireCompany.defaultLongitude
        }
        val intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", sendData)
        destinationLauncher.launch(intent)
    }

    // ==========================================================================================================
    // ActivityResultCallback
    // ==========================================================================================================
    companion object {

        private fun handleDepartureAttentionResult(
            activity: InputSightseeingReservationInfoActivity,
            result: ActivityResult?
        ){
            if (result != null) {
                when (result.resultCode) {
                    Activity.RESULT_OK -> {
                        LogUtils().d("RESULT_OK")
                        val data =
                            result.data?.getSerializableExtra("InputTextActivity.SendData")?.let { it ->
                                it as InputTextActivity.Args
                            }
                        data?.apply {
                            activity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = this.initialText
                        }
                    }
                }
            }
        }

        private fun handleStoppingResult(
            activity: InputSightseeingReservationInfoActivity,
            result: ActivityResult?
        ){
            if (result != null) {
                when (result.resultCode) {
                    Activity.RESULT_OK -> {
                        LogUtils().d("RESULT_OK")
                        val data =
                            result.data?.getSerializableExtra("SelectHireLocationActivity.SendData")?.let { it ->
                                it as SelectHireLocationActivity.Args
                            }
                        data?.apply {
                            val list = activity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!
                            // -1 appends, and any other stackPosition replaces that index.
                            // Example: with stops [A, B], a new C at -1 gives [A, B, C], while an
                            // edit returning C at position 1 gives [A, C]. A position outside the
                            // list throws from set.
                            if (this.stackPosition == -1) {
                                list.add(this.locationset!!)

                            } else {
                                list.set(this.stackPosition, this.locationset!!)
                            }
                            // Re-evaluates the Edit button now that at least one stop exists.
                            activity.enabledStoppingDelete()
                        }
                    }
                }
            }
            // Runs for every result, including cancel, to leave delete mode and redraw the list.
            // No fare is recomputed because getFee does not send transit points.
            activity.displayResetStoppingDelete()
        }

        private fun handleDestinationResult(
            activity: InputSightseeingReservationInfoActivity,
            result: ActivityResult?
        ) {
            if (result != null) {
                when (result.resultCode) {
                    Activity.RESULT_OK -> {
                        LogUtils().d("RESULT_OK")
                        val data =
                            result.data?.getSerializableExtra("SelectHireLocationActivity.SendData")?.let { it ->
                                it as SelectHireLocationActivity.Args
                            }
                        data?.apply {
                            // The returned locationset replaces the destination even when it is
                            // null, in which case displayDestination shows empty text.
                            activity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = this.locationset
                            activity.displayDestination()
                        }
                        // Recomputed on every RESULT_OK, with or without data.
                        activity.displayFee()
                    }
                }
            }
            // Model-course orders have no HireViewAdapter on the stop list, so the reset is
            // skipped for them.
            if (activity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != Constans.API_ITEM_ID.ITEM_ID_MODEL_COURSE.value) {
                activity.displayResetStoppingDelete()
            }
        }
    }

    /**
     * 目的地
     */
    private fun displayDestination() {
        LogUtils().d()
        val destinationPoint = findViewById<View>(R.id.destinationPoint) as AppCompatTextView
        val hireOrderDispatch = args!!.hireOrderDispatchRequest!!.hireOrderDispatch
        // destination is nullable. orderRequest sets it to null when isSameLocation is not false,
        // and the label then shows empty text.
        destinationPoint.text = hireOrderDispatch.destination?.displayAddress ?: ""
    }

    /**
     * 車種情報
     */
    private fun displayCarType() {
        LogUtils().d()


        // Car type info must have been passed in; the !! throws otherwise.
        val hireCarTypesObject = args!!.hireCarTypesObject!!

        // The image is read only from a local copy under filesDir/Resources/HireCarTypes/<company
        // code>/, named by Utils.getFileNameOfUrl. If that file does not exist, the layout's own
        // image stays and nothing is downloaded here.
        if (hireCarTypesObject.imageUrl != null) {
            val filePath = ContextWrapper(this).filesDir.toString()
            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            val fileName = Utils.getFileNameOfUrl(hireCarTypesObject.imageUrl!!)
            val imagePath =  filePath + "/Resources/HireCarTypes/" + taxiCompanyCode +  "/" + fileName
            val file = File(imagePath)
            if (file.exists()) {
                val carImage = findViewById<ImageView>(R.id.carImage)
                val newImage = Uri.parse(imagePath)
                carImage.setImageURI(newImage)
            }
        }

        val infoText = findViewById<AppCompatTextView>(R.id.infoText)
        // carTypeId -1 means no car type was specified; the capacity and luggage limits below
        // still come from hireCarTypesObject.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            infoText.text = getString(R.string.text_not_specified)
        } else {
            infoText.text = hireCarTypesObject.hireCarTypeName
        }
        val capacityText = findViewById<AppCompatTextView>(R.id.capacityText)
        capacityText.text = String.format(getString(R.string.text_max_people), hireCarTypesObject.maxPassengersCapacity)
        val shipperText = findViewById<AppCompatTextView>(R.id.shipperText)
        shipperText.text = String.format(getString(R.string.text_baggage_limit), hireCarTypesObject.maxLuggareCapacity)
    }

    /**
     * 車台数
     */
    private fun displayNumberCar() {
        LogUtils().d()
        // -1 means not set and shows empty text; otherwise the count is followed by lbl_unitText,
        // for example 2 and then the unit label.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            findViewById<AppCompatTextView>(R.id.carCount).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.carCount).text = (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars.toString()
                    + getString(R.string.lbl_unitText))
        }
    }

    private fun displayNumberPassenger() {
        LogUtils().d()
        // Same rule as the car count: -1 shows empty text, and any other value is followed by
        // lbl_passengers_count.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
            findViewById<AppCompatTextView>(R.id.orderMember).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.orderMember).text = (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger.toString()
                    + getString(R.string.lbl_passengers_count))
        }
    }

    private fun setAttensionRowOnClickListener(linearLayout: LinearLayout) {
        LogUtils().d()
        linearLayout.setOnSingleClickListener {
            startAttensionRowActivity()
        }
    }

    private fun startAttensionRowActivity() {
        LogUtils().d()

        val args = InputTextActivity.Args(0)
        args.apply {
            firstFlag = true    // 初回呼び出しフラグ
            // Null remarks open the editor with empty text. Line breaks typed in this multi-line
            // field are kept in args, but orderRequest removes them before the order is sent.
            initialText = this@InputSightseeingReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks ?: ""

            explanation = getString(R.string.sightseeinghire_remarks_label_explain)
            settingNumber = Constans.INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT
            typeName = "SightseeingHire"
            inputLength = Constans.MAX_LENGTH_REMARKS   // 最大文字数

            isAllowedEmpty = true    // 空入力を許可
            isFilters = false

            // ヘッダー
            headerType = Constans.HEADER_TYPE.SIGHTSEEING
            headerTitle = getString(R.string.dlg_titleNotice)
        }

        val intent = Intent(this, InputTextActivity::class.java)
        // The cast selects the Serializable overload of putExtra.
        intent.putExtra("InputTextActivity.SendData", args as Serializable)
        attensionRowLauncher.launch(intent)
    }

    private fun attensionRowResult(result: ActivityResult?) {
        if (result == null) {
            return
        }
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        LogUtils().d("RESULT_OK")

        // 取得データ
        val data = result.data ?: return
        // Each missing piece returns silently, leaving the remarks unchanged.
        val resultData = data.getSerializableExtra("InputTextActivity.SendData") ?: return

        val inputSightseeingReservationInfoResult = resultData as InputTextActivity.Args
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = inputSightseeingReservationInfoResult.initialText

        displayAttension()
    }

    private fun displayAttension() {
        LogUtils().d()
        findViewById<AppCompatTextView>(R.id.attensionData).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks ?: ""
    }

    private fun initializeOption() {
        LogUtils().d()
        // The option block stays hidden until setOption finds at least one option.
        findViewById<LinearLayout>(R.id.driverOption).visibility = LinearLayout.GONE     // 非表示
        getOption()
    }

    // APIで利用できるオプションを取得
    private fun getOption() {
        LogUtils().d()

        // プログレス表示
        Utils.showProgress(this, layoutInflater)
        // The progress shown just above is dismissed in getHireOptionsCallback on every status
        // before its result is acted on.
        val sharedPreferences: SharedPreferences = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = GetHireOptionsRequest()
        // The same fixed app company code is used for the option, fee and order-detail requests.
        request.getHireOptions.appCompanyCode = "000001"
        request.getHireOptions.appKey = Utils.getAppKey(sharedPreferences)
        // Options are requested for the order's company and its reservation start time.
        request.getHireOptions.taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        request.getHireOptions.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        request.getHireOptions.languageCode = LangUtil().GetLanguageCode()

        // オプション検出
        val manager = GetHireOptionsManager(this, sharedPreferences, request) { getHireOptionsCallback(it) }
        manager.startProcess(Constans.PROCESS_NAME.GET_HIRE_OPTIONS, Constans.PROCESS_NAME.GET_HIRE_OPTIONS)
    }

    // オプション取得APIコールバック
    private fun getHireOptionsCallback(result: ConnectionHelper.Companion.Result<GetHireOptionsResult>) {
        LogUtils().d(result.status.toString())
        var errorTitle = ""
        var errorMessage = ""
        var isErrorNoData = false
        var responseObject: GetHireOptionsResult.GetHireOptionsResponse? = null
        // Everything runs on the main thread. A response with options fills the list. A success
        // without a response, or a NOT_DATA error, counts as no options and shows no dialog. Both
        // of these cases go on to displayFee. Any other error shows a dialog whose close button
        // leaves the screen with RESULT_CANCELED, so the screen is not used without the option
        // list.
        runOnUiThread {
            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            // Falls back to OTHER_ERROR when there is no data, so the error title and message
            // lookups always get a code.
            var errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
            when (result.status) {
                Status.SUCCESS -> {
                    if (result.data?.success == true) {
                        if (result.data?.response != null) {
                            LogUtils().d("API処理成功:")
                            responseObject = result.data!!.response
                            errorTitle = ""
                            errorMessage = ""
                        } else {
                            LogUtils().d("API処理成功:レスポンス無し")
                            errorTitle = ""
                            errorMessage = ""
                            isErrorNoData = true
                        }
                    } else {
                        if (result.data?.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                            LogUtils().d("API処理失敗:該当データなし")
                            errorTitle = ""
                            errorMessage = ""
                            isErrorNoData = true
                        } else {
                            LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
                            errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                            errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                        }
                    }
                }
                Status.FAILED -> {
                    // The HTTP response code is only logged; the dialog text is chosen from
                    // errorCode.
                    val code = ConnectionHelper.responseCode
                    LogUtils().d("HTTPエラー401以外: $code")
                    errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                }
                Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    errorTitle = getString(R.string.common_dialog_title_connecterror)
                    errorMessage = getString(R.string.common_dialog_message_timeout)
                }
                else -> {}
            }
            // True once the option list is in place, whether filled or empty; only then is the
            // fare calculated.
            var resultFlag = false
            Utils.dismissProgress()
            if (responseObject != null) {
                hireOptionsList = responseObject!!.hireOptions
                setOption(responseObject!!.hireOptions)
                resultFlag = true
            } else {
                if (!isErrorNoData) {
                    Utils.showErrorDialog(this, errorTitle, errorMessage, getString(R.string.btn_close), { _, _ ->
                        backActivity()
                    })
                } else {
                    // A fresh empty list keeps hireOptionsList consistent with the empty option
                    // set handed to setOption.
                    hireOptionsList = ArrayList()
                    setOption(hireOptionsList)
                    resultFlag = true
                }
            }
            if (resultFlag) {
                // 運賃表示処理実行
                displayFee()
            }
        }
    }

    private fun setOption(hireOptions: ArrayList<GetHireOptionsResult.HireOptions>) {
        LogUtils().d()
        // option一覧の作成
        val optionList = CommonArgs.optionList()
        // Names and accept flags are built side by side in API order, so index i in the adapter
        // matches hireOptionsList[i]. Every option starts unselected.
        for (i in 0 until hireOptions.size) {
            optionList.apply {
                nameList.add(hireOptions[i].hireOptionName)
                acceptList.add(0)
            }
        }
        // With no options the block stays hidden and no adapter is attached, so
        // optionViewAdapterCallback is never called.
        if (optionList.nameList.size == 0) {
            // APIから取得したオプションが0件の場合
            return
        }

        // option一覧の描画
        findViewById<LinearLayout>(R.id.driverOption).visibility = View.VISIBLE
        // The adapter calls optionViewAdapterCallback on each change; the "SightseeingHire" type
        // name is the same string passed to the input and location screens.
        val optionViewAdapter = OptionViewAdapter(optionList, "SightseeingHire", optionViewAdapterCallback)
        findViewById<RecyclerView>(R.id.listViewOption).apply {
            layoutManager = LinearLayoutManager(this@InputSightseeingReservationInfoActivity)
            adapter = optionViewAdapter
            // 罫線
            val dividerDrawable = getDrawable(R.drawable.list_divider)
            val insetWidth = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
            val inset = InsetDrawable(dividerDrawable, insetWidth, 0, insetWidth, 0)
            // The divider orientation comes from a fresh LinearLayoutManager, which is vertical by
            // default and so matches the list. The drawable is inset by list_divider_margin on
            // both left and right.
            val divider = object : DividerItemDecoration(this@InputSightseeingReservationInfoActivity, LinearLayoutManager(this@InputSightseeingReservationInfoActivity).orientation) {}
            divider.setDrawable(inset)
            addItemDecoration(divider)
        }

    }

    private fun displayFee() {
        LogUtils().d()
        // Counts missing inputs that the fee API needs; a fee is requested only when the count is
        // zero.
        var errorCount = 0
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
            errorCount += 1
        }
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            errorCount += 1
        }
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            errorCount += 1
        }
        // 出発地
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()) {
            errorCount += 1
        }
        // 目的地
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false &&
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress.isNullOrBlank()) {
            // The destination counts as missing only when isSameLocation is exactly false; null or
            // true make it optional. Example: departure set, isSameLocation false and destination
            // blank give a count of 1, so no request is sent.
            errorCount += 1
        }

        // The fare is cleared and "-" shown before any request, so an old fare never stays visible
        // while inputs change or a request is pending.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = 0
        displayPrice()
        if (errorCount == 0) {
            getFee()
        }
    }

    /** 料金算出API呼び出し */
    private fun getFee() {
        LogUtils().d()
        Utils.showProgress(this, layoutInflater)

        // SP読み込み
        val sp = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        // Mirrors the order fields the fee depends on; transit points are not part of it.
        // destination!! is reached only when isSameLocation is false. In that case displayFee has
        // checked that destination?.displayAddress is non-blank, which implies destination is
        // non-null.
        val request = GetHireFeeRequest().apply {
            // 必要なパラメータを設定
            getHireFee.apply {
                appCompanyCode = "000001"
                appKey = Utils.getAppKey(sp)
                taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
                orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
                reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
                endDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime
                carTypeId = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId
                departureAddress = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.address
                // Assigns the same Location object as the order's departure, not a copy.
                departurePoint.location = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location
                isSameLocation = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation
                if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false) {
                    destinationAddress = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.address
                    destinationPoint = Location()
                    destinationPoint!!.location = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.locationPoint.location
                }
                // Null stays null when no option is selected; otherwise each selected setting id
                // is copied into the fee request's own option type.
                if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions == null) {
                    hireOptions = null
                } else {
                    hireOptions = ArrayList()
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions?.forEach {
                        val dispatchHireOption = GetHireFeeRequest.HireOptions()
                        dispatchHireOption.hireOptionSettingId = it.hireOptionSettingId
                        hireOptions!!.add(dispatchHireOption)
                    }
                }
            }
        }

        // getHireFeeCallback receives the result, and the progress shown at the start of getFee is
        // dismissed there on every status.
        val getHireFeeManager = GetHireFeeManager(this, sp, request) {result ->
            getHireFeeCallback(result)
        }

        getHireFeeManager.startProcess(Constans.PROCESS_NAME.GET_HIRE_FEE, Constans.PROCESS_NAME.GET_HIRE_FEE)
    }

    private fun getHireFeeCallback(result: ConnectionHelper.Companion.Result<GetHireFeeResult>) {
        LogUtils().d(result.status.toString())
        // Parses the result on the main thread. Only a SUCCESS with success true and a response
        // yields a fee. Every other outcome, including a success without a response, shows an
        // error dialog whose retry button calls getFee again with the current input, while the
        // price row keeps showing "-".
        runOnUiThread {
            var createdTitle = ""
            var createdMessage = ""
            var getHireFee: GetHireFeeResult.GetHireFeeResponse? = null
            val selectedCompanyCode: String = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            val data = result.data
            val errorCode = data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

            when(result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    if (data != null && data.success) {
                        if (data.response != null) {
                            // API処理成功
                            LogUtils().d("API処理成功:")
                            getHireFee = data.response
                        } else {
                            // API処理成功 レスポンス無し
                            LogUtils().d("API処理成功:レスポンス無し")
                            createdTitle = Utils.getErrorTitle(this, selectedCompanyCode, errorCode)
                            // The server or default error text is embedded in the fee-specific
                            // message template.
                            createdMessage = String.format(getString(R.string.sightseeinghire_fee_dialog_message), Utils.getErrorMessage(this, selectedCompanyCode, errorCode))
                        }
                    } else {
                        // API処理失敗
                        LogUtils().d("API処理失敗: errorCode = ${data?.errorCode}")
                        createdTitle = Utils.getErrorTitle(this, selectedCompanyCode, errorCode)
                        createdMessage = String.format(getString(R.string.sightseeinghire_fee_dialog_message), Utils.getErrorMessage(this, selectedCompanyCode, errorCode))
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // HTTP　エラー 401以外
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("HTTPエラー401以外: $responseCode")
                    createdTitle = Utils.getErrorTitle(this, selectedCompanyCode, errorCode)
                    createdMessage = String.format(getString(R.string.sightseeinghire_fee_dialog_message), Utils.getErrorMessage(this, selectedCompanyCode, errorCode))
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    createdTitle = getString(R.string.common_dialog_title_connecterror)
                    createdMessage = getString(R.string.common_dialog_message_timeout)
                }
                else -> {
                }
            }
            Utils.dismissProgress()
            if (getHireFee != null) {
                setFee(getHireFee!!)
            } else {
                Utils.showErrorDialog(this, createdTitle, createdMessage, getString(R.string.btn_close), null, getString(R.string.btn_retry)) { _, _ ->
                    // 再試行
                    getFee()
                }
            }
        }
    }

    // Retries the fee request when the error dialog is closed
    private fun getHireFeeCallback(di: DialogInterface, i: Int) {
        getFee()
    }

    // Stores the fetched fee as the estimated fare
    private fun setFee(getHireFee: GetHireFeeResult.GetHireFeeResponse) {

        LogUtils().d()

        // A fee of 0 from the API is shown as "-", because displayPrice treats 0 as no fare.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = getHireFee.totalFee.toInt()
        displayPrice()
    }



    // Shows the estimated fare, or "-" when none is known
    private fun displayPrice() {
        // Example: 12500 is formatted as "12,500" in an English locale and passed to
        // lbl_yen_or_more; a value of 0 passes "-" to lbl_yen instead.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare == 0) {
            findViewById<TextView>(R.id.singlePrice).text = getString(R.string.lbl_yen, "-")
        } else {
            val s = String.format("%,d", args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare)
            findViewById<TextView>(R.id.singlePrice).text = getString(R.string.lbl_yen_or_more, s)
        }
    }

    /**
     * Sets the click handler of the accept button.
     */
    private fun setAcceptButtonOnClickListener(view: TextView) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startAcceptButtonActivity()
        }
    }


    /**
     * Allows the accept button to be clicked again.
     */
    private fun endAcceptButton() {
        LogUtils().d()
        // Called only from dialog close buttons, so the user must dismiss the error before a new
        // submit is accepted.
        isNowProcessing = false
        LogUtils().d("\u30af\u30ea\u30c3\u30af\u6709\u52b9")
    }

    /**
     * Validates the input and sends the order, ignoring clicks while one is in progress.
     */
    private fun startAcceptButtonActivity() {

        LogUtils().d()

        // A second tap while an order is in progress is dropped here, before any progress dialog
        // is shown.
        if (isNowProcessing) {
            LogUtils().d("\u30af\u30ea\u30c3\u30af\u7121\u8996")
            return
        } else {
            isNowProcessing = true
            LogUtils().d("\u30af\u30ea\u30c3\u30af\u7121\u52b9")
        }

        // The progress stays up through validation. isCheckInputData dismisses it on failure; on
        // success the dispatch and polling callbacks dismiss it.
        Utils.showProgress(this, layoutInflater, getString(R.string.title_quest_input_dialog))
        if (isCheckInputData()) {
            orderRequest()
        }
    }

    /**
     * Checks the reservation input; on the first failure shows an error dialog and returns false.
     */
    private fun isCheckInputData(): Boolean {

        LogUtils().d()

        // Checks run in a fixed order, each guarded by isSuccess, so only the first failing rule
        // sets the dialog title and message. The order is: names, contact number, email, car type,
        // car count, passenger count, capacity, start and end times, their order, departure and
        // destination.
        var title = ""
        var message = ""
        var isSuccess = true

        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_ordername)
            message = getString(R.string.valid_message_ordername)
        }
        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_ordernamekana)
            message = getString(R.string.valid_message_ordernamekana)
        }
        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_orderphonenumber)
            message = getString(R.string.valid_message_orderphonenumber)
        }
        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_ordermail)
            message = getString(R.string.valid_message_ordermail)
        }

        if (isSuccess && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            isSuccess = false
            title = getString(R.string.valid_title_ordercartype)
            message = getString(R.string.valid_message_ordercartype)
        }

        if (isSuccess && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            isSuccess = false
            title = getString(R.string.valid_title_ordercarnumber)
            message = getString(R.string.valid_message_ordercarnumber)
        }

        if (isSuccess && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
            isSuccess = false
            title = getString(R.string.valid_title_orderpeoplenumber)
            message = getString(R.string.valid_message_orderpeoplenumber)
        }

        // Passengers may not exceed per-car capacity times the number of cars. Example: capacity 4
        // and 2 cars allow 8, so 9 passengers fail. hireCarTypesObject must be non-null here.
        if (isSuccess && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger > args!!.hireCarTypesObject!!.maxPassengersCapacity * args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars) {
            isSuccess = false
            title = getString(R.string.valid_title_ordercarnumberregulations)
            message = getString(R.string.valid_message_ordercarnumberregulations)
        }

        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_orderdatetime)
            message = getString(R.string.valid_message_orderdatetime)
        }
        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_orderenddatetime)
            message = getString(R.string.valid_message_orderenddatetime)
        }
        // Compares the two time strings lexicographically, which matches time order when both use
        // the same fixed-width format and offset. Equal values fail too, so a zero-length booking
        // is rejected.
        if (isSuccess && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime!! >= args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime!!) {
            isSuccess = false
            title = getString(R.string.valid_title_orderenddatetimeregulations)
            message = getString(R.string.valid_message_orderenddatetimeregulations)
        }
        if (isSuccess && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_orderpickuplocation)
            message = getString(R.string.valid_message_orderpickuplocation)
        }
        // The destination is only required when it differs from the pickup location
        if (isSuccess && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress == null || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.displayAddress!!.isBlank())) {
            isSuccess = false
            title = getString(R.string.valid_title_orderendlocation)
            message = getString(R.string.valid_message_orderendlocation)
        }

        // On failure the progress is closed, and closing the dialog re-enables the accept button;
        // on success the caller goes on to orderRequest.
        if (!isSuccess) {
            Utils.dismissProgress()
            Utils.showErrorDialog(this, title, message, getString(R.string.btn_close), { _, _ -> endAcceptButton() })
        }

        return isSuccess
    }

    private fun orderRequest() {
        LogUtils().d()

        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // 同一地点でないと明示されていなければ目的地は送らない
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation != false) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = null
        }

        // The original list is held aside because an empty list is sent as null. The dispatch
        // callback puts this same list back before anything else, so enabledStoppingDelete and the
        // stop adapter, which share it, keep a non-null list.
        val transitPoints = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints
        if ((args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints?.size ?: 0) == 0) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = null
        }
        // The applicant name sent with the order is the passenger's kanji name.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.applierName = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName

        // 改行文字が入っていたら削除
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo?.replace("\r", "")?.replace("\n", "")
        // Carriage returns and line feeds are removed from the departure memo and the remarks.
        // Example: "gate\r\nA" becomes "gateA".
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks?.replace("\r", "")?.replace("\n", "")

        // The request object in args is passed as it is, so the edits above are what the dispatch
        // API receives.
        HireOrderDispatchManager(this@InputSightseeingReservationInfoActivity, preferences, args!!.hireOrderDispatchRequest!!) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = transitPoints
            hireOrderDispatchCallback(it)
        }.startProcess(Constans.PROCESS_NAME.HIRE_ORDER_DISPATCH, Constans.PROCESS_NAME.HIRE_ORDER_DISPATCH)
    }

    private fun hireOrderDispatchCallback(result: ConnectionHelper.Companion.Result<HireOrderDispatchResult>) {
        LogUtils().d(result.status.toString())

        // A response with an order starts polling its detail. A dispatch-prohibition error shows
        // the title and message the server put in the response, and every other failure shows a
        // built error text. Only the error dialog is wrapped in runOnUiThread, so polling starts
        // on whatever thread the manager calls back on.
        var order: HireOrderDispatchResult.HireResultOrder? = null
        var errorTitle: String = ""
        var errorDescription: String = ""

        val data = result.data
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val errorCode = data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (data?.success == true) { // データ無しは、一応エラー扱いとする

                    if (data?.response != null) {
                        // API処理成功
                        LogUtils().d("API処理成功:")
                        order = data.response

                    } else {
                        // API処理成功、レスポンス無し
                        LogUtils().d("API処理成功:レスポンス無し")
                        errorTitle = Utils.getErrorTitle(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                        errorDescription = String.format(
                                getString(R.string.common_dialog_message_hireorderdispatcherror)
                                , Utils.getErrorMessage(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                        )
                    }

                } else {
                    // API処理失敗
                    LogUtils().d("API処理失敗: errorCode = " + data?.errorCode)
                    if (data?.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
                        //配車規制
                        errorTitle = data!!.response!!.displayErrorTitle!!
                        errorDescription = data!!.response!!.displayErrorMessage!!
                    } else {
                        errorTitle = Utils.getErrorTitle(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                        errorDescription = String.format(
                                getString(R.string.common_dialog_message_hireorderdispatcherror)
                                , Utils.getErrorMessage(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                        )
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // A null response code is logged as 0; it does not affect the dialog text.
                val httpStatusCode: Int = ConnectionHelper.responseCode?: 0
                LogUtils().d("HTTPエラー401以外: " + httpStatusCode)
                errorTitle = Utils.getErrorTitle(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                errorDescription = String.format(
                        getString(R.string.common_dialog_message_hireorderdispatcherror)
                        , Utils.getErrorMessage(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                )
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                errorTitle = getString(R.string.common_dialog_title_connecterror)
                errorDescription = getString(R.string.common_dialog_message_hireorderdispatchtimeout)
            }
            else -> {

            }
        }

        // The first status check is made with count 1.
        if (order != null) {
            // 配車依頼後の動作
            isOrderRequest(order.orderId, 1)
        } else {
            runOnUiThread {
                Utils.dismissProgress()
                Utils.showErrorDialog(
                        this@InputSightseeingReservationInfoActivity
                        , errorTitle
                        , errorDescription
                        , getString(R.string.btn_close)
                        , DialogInterface.OnClickListener { _, _ ->
                    endAcceptButton()
                })
            }
        }
    }

    // 配車リクエスト後の動作
    private fun isOrderRequest(orderId: String, count: Int) {
        LogUtils().d(count.toString() + " 回目の確認")

        // Each check builds a fresh order-detail request for the same orderId; count travels
        // through the callback so the retry limit can be checked there.
        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // APIリクエスト項目作成
        val request: GetHireOrderingHistoryDetailRequest = GetHireOrderingHistoryDetailRequest()
        request.getHireOrderingHistoryDetail.appCompanyCode = "000001"
        request.getHireOrderingHistoryDetail.appKey = Utils.getAppKey(preferences)
        request.getHireOrderingHistoryDetail.orderId = orderId
        request.getHireOrderingHistoryDetail.languageCode = LangUtil().GetLanguageCode()

        GetHireOrderingHistoryDetailManager(this, preferences, request) { getHireOrderingHistoryDetailCallback(it, orderId, count) }
                .startProcess(Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL, Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL)

    }

    private fun getHireOrderingHistoryDetailCallback(result: ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>, orderId: String, count: Int) {
        LogUtils().d(result.status.toString())
        var order: GetHireOrderingHistoryDetailResult.GetHireOrderingHistoryDetailResponse? = null
        var errorTitle: String = ""
        var errorDescription: String = ""
        // Set only on TIMEOUT; it sends the no-order case to the delayed re-check instead of
        // straight to an error dialog.
        var dispError: Boolean = false

        val data = result.data
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val errorCode = data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (data!= null && data?.success == true) {
                    if (data.response != null) {
                        // API処理成功
                        LogUtils().d("API処理成功:")
                        order = data.response
                    } else {
                        // API処理成功、レスポンス無し
                        LogUtils().d("API処理成功:レスポンス無し")
                        errorTitle = Utils.getErrorTitle(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                        errorDescription = Utils.getErrorMessage(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                    }
                } else {
                    // API処理失敗
                    LogUtils().d("API処理失敗: errorCode = " + data?.errorCode)
                    errorTitle = Utils.getErrorTitle(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                    errorDescription = Utils.getErrorMessage(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                val httpStatusCode: Int = ConnectionHelper.responseCode?: 0
                LogUtils().d("HTTPエラー401以外: " + httpStatusCode)
                errorTitle = Utils.getErrorTitle(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
                errorDescription = Utils.getErrorMessage(this@InputSightseeingReservationInfoActivity, taxiCompanyCode, errorCode)
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                dispError = true
                errorTitle = getString(R.string.common_dialog_title_connecterror)
                errorDescription = getString(R.string.common_dialog_message_hireorderdispatchtimeout)
            }
            else -> {

            }
        }
        // A non-null orderResult means the dispatch has been decided; null means it is still
        // pending.
        if (order != null) {
            if (order.orderResult != null) {
                // 配車結果詳細を取得できれば結果を表示する
                runOnUiThread {
                    handleHireOrderingHistoryDetail(order, this@InputSightseeingReservationInfoActivity, orderId)
                }
            } else {
                // 15回確認していなければ継続
                if (count <= Constans.HIRE_ORDER_DISPATCH_RESULT_RETRY_COUNT) {
                    // 確認間隔 1秒
                    Thread.sleep(1000)
                    // The wait and the next request happen on the thread that delivered this
                    // callback. With the limit as R, checks are made with counts 1 through R+1,
                    // and the order is cancelled after the last one is still pending. Example: if
                    // R were 3, four checks run before cancelOrder.
                    isOrderRequest(orderId, (count + 1))
                } else {
                    // 15回確認しても結果を取得できない場合は自動取消をかける
                    cancelOrder(orderId)
                }
            }
        } else {
            runOnUiThread {
                // Runs on the main thread, so the timeout path schedules its next check through a
                // main-looper Handler instead of sleeping.
                retryHireOrderingHistoryDetail(dispError, count, this@InputSightseeingReservationInfoActivity, orderId, errorTitle, errorDescription)
            }
        }
    }

    // ----------------------------------------------------------------

    // ----------------------------------------------------------------

    // 遷移引数クラス
    class Args(override var activityID: Int) : CommonArgs.BaseArgs(activityID) {

        /**
         * The key string equals the literal extra name that restoreInstanceState reads. Of the
         * fields below, hireCarTypesObject and hireOrderDispatchRequest must be set by the caller,
         * since this screen dereferences both with !!.
         */
        companion object {
            // ハンドルキー
            const val KEY = "InputSightseeingReservationInfoActivity" + ".SendData"
        }

        // 初回起動フラグ
        var firstFlag: Boolean = false

        // 車種情報オブジェクト
        var hireCarTypesObject: GetCarTypesResult.HireCarTypesObject? = null

        // モデルコース情報
        var modelCourse: GetHireModelCourseResult.ResponseModelCourse? = null

        // クレジットカード
        var onlineCreditCard = GetCreditCardResult.CreditCard()
        // クレジットカード数
        var onlineCreditCardCount: Int = 0

        // オーダー情報
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
    }

    // ▽ 復元データ

    // ▲ 復元データ

    // 配車リクエスト成功のリスナー処理
    private fun handleHireOrderingHistoryDetail(response: GetHireOrderingHistoryDetailResult.GetHireOrderingHistoryDetailResponse, activity: InputSightseeingReservationInfoActivity, orderId: String) {

        // プログレスクローズ
        Utils.dismissProgress()

        // 配車リクエスト完了かどうか
        val result = response.orderResult!!
        // A true orderResult shows the success dialog, preferring the server-supplied title and
        // message; closing it returns orderId to the caller and finishes. False means the order
        // failed, and closing the dialog re-enables the accept button.
        if (result) {

            // 配車完了のダイアログを表示
            Utils.showDialog(
                activity,
                response.viewInformation.dialogTitleWhenOrderAccepted
                    ?: activity.getString(R.string.common_dialog_title_hireorderdispatchsuccess),
                response.viewInformation.dialogMessageWhenOrderAccepted
                    ?: activity.getString(R.string.common_dialog_message_orderdispatchsuccess),
                activity.getString(R.string.btn_close),
                { _, _ ->
                    // 前画面へ結果を返す
                    activity.backActivityNext(orderId)
                }
            )

        } else {

            // 配車リクエスト失敗を表示
            Utils.showErrorDialog(
                activity,
                activity.getString(R.string.common_dialog_title_connecterror),
                activity.getString(R.string.common_dialog_message_orderfailed),
                activity.getString(R.string.btn_close),
                { _, _ -> activity.endAcceptButton() }
            )

        }

    }

    // 配車リクエスト失敗のリスナー処理
    private fun retryHireOrderingHistoryDetail(
        isTimeout: Boolean,
        count: Int,
        activity: InputSightseeingReservationInfoActivity,
        orderId: String,
        title: String,
        errorMessage: String
    ) {

        // On a timeout, the progress stays visible and the accept button stays locked while
        // checking continues. Any other error closes the progress and shows the message, and the
        // dialog re-enables the button.
        if (isTimeout) {
            // Re-checks continue while count is at most HIRE_ORDER_DISPATCH_RESULT_RETRY_COUNT,
            // and each pass waits one second first, so the wait grows by about a second per pass
            // before the order is cancelled.
            if (count <= Constans.HIRE_ORDER_DISPATCH_RESULT_RETRY_COUNT) {
                // 1秒待ってから再確認する
                Handler(Looper.getMainLooper()).postDelayed({ activity.isOrderRequest(orderId, count + 1) }, 1000)
            } else {
                // キャンセルオーダーをリクエストする
                activity.cancelOrder(orderId)
            }
        } else {

            // プログレスを閉じる
            Utils.dismissProgress()

            Utils.showErrorDialog(
                activity,
                title,
                errorMessage,
                activity.getString(R.string.btn_close),
                { _, _ -> activity.endAcceptButton() }
            )

        }

    }

    // キャンセルオーダーを行う
    private fun cancelOrder(orderId: String) {

        // The cancel request carries only the app key and the order id; the progress dialog stays
        // up until cancelOrderCallback.
        LogUtils().d()

        val prefs = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val sendData = CancelOrderRequest()
        sendData.cancelOrder.appKey = Utils.getAppKey(prefs)
        sendData.cancelOrder.orderId = orderId

        CancelOrderManager(this, prefs, sendData, { result ->
            cancelOrderCallback(result, orderId) }).startProcess()
    }

    // キャンセルオーダーのコールバック
    private fun cancelOrderCallback(result: ConnectionHelper2.Companion.Result<CancelOrderResult>, orderId: String) {
        // Whatever the cancel status, the user sees the same connection-error timeout dialog. The
        // status is only logged, and closing the dialog re-enables the accept button.
        LogUtils().d(result.status.toString() + ", orderId=" + orderId)
        this.runOnUiThread {

            // プログレスを閉じる
            Utils.dismissProgress()

            // エラーを表示
            Utils.showErrorDialog(
                this,
                getString(R.string.common_dialog_title_connecterror),
                getString(R.string.common_dialog_message_timeout),
                getString(R.string.btn_close),
                { _, _ -> endAcceptButton() }
            )
        }
    }

    // ----------------------------------------------------------------

    override fun onNewIntent(intent: Intent) {
        // Replaces getIntent only; args were already read in onCreate and are not reloaded from
        // the new Intent.
        LogUtils().d()
        super.onNewIntent(intent)
        setIntent(intent)
    }

    // ----------------------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        // 復元情報
        val backupdata = BackUpData()
        // backupdata.args is the same object as the live args, so setting firstFlag to true here
        // also changes it on the running screen.
        backupdata.args = args
        backupdata.args!!.firstFlag = true

        // オブジェクトをバンドルに格納する
        outState.putSerializable(BackUpData.KEY, backupdata)
    }

    private fun nextActivity() {
        LogUtils().d()
    }

    // ----------------------------------------------------------------

    private fun backActivityNext(orderId: String) {
        // Returns RESULT_OK with the confirmed orderId to the caller and closes the screen.
        LogUtils().d("orderId: " + orderId)

        val result = Result()
        result.orderId = orderId

        // 前画面へ戻る設定
        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun backActivity() {
        LogUtils().d()

        // Returns RESULT_CANCELED with an empty orderId; used for back navigation and when the
        // option list cannot be loaded.
        val result = Result()

        // 前画面へ戻る設定
        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    // ----------------------------------------------------------------

    override fun onBackPressed() {
        // Both the system back and the header back button end here, so leaving always reports a
        // cancel, even while a submit is in progress.
        LogUtils().d()

        // 前画面へ
        backActivity()
    }
}
