/*
 * Collects and sends a hire reservation with another taxi company. onCreate reads a shared Args
 * holding a HireOrderDispatchRequest, either from the saved-state bundle or from the launching
 * intent, and fills every row from it. Each editable row opens a sub-screen, and that screen's
 * ActivityResultLauncher writes the returned value back into the request and redraws the row.
 * Location, option and same-location changes call displayFee, which asks the server for an
 * estimate only when all fee inputs are present and no estimate is already running. The accept
 * button checks the input, sends the request, polls the order detail until a result arrives
 * (cancelling the order when retries run out) and returns the order id to the caller.
 */
package jp.co.zalvetia.smart.Main.view.activity.otherhire

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.get
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CancelOrderManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCreditCardManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireFeeManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireOptionsManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireOrderingHistoryDetailManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.HireOrderDispatchManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.airportoption.OptionViewAdapter
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.OtherHireTouchHelperCallback
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.OtherHireViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleCheckedChangeListenerDisabled
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeResult
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsResult
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectPaymentMethodActivity

// 予約情報入力画面
class InputOtherHireReservationInfoActivity : BaseActivity() {
    companion object {
        /**
         * 他社経路呼び出しチェック
         */
        const val ENABLED_CHECK_ROUTE = true
    }

    /**
     * The only mutable state of the screen: every row display and every request reads and writes
     * args.hireOrderDispatchRequest.hireOrderDispatch. It stays null until restoreInstanceState
     * runs at the start of onCreate, and almost every method dereferences it with !!, so nothing
     * may touch it earlier. onSaveInstanceState puts this same object into the bundle.
     */
    private var args: Args? = null

    /**
     * 利用可能なオプション一覧データ
     */
    private var hireOptionsList: ArrayList<GetHireOptionsResult.HireOptions> = arrayListOf()

    /**
     * 経由地コールバック(追加ボタン)
     */
    private var stoppingSelectCallback: ((Int) -> Unit)? = { position ->
        val args = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true
            this.companyCode =
                this@InputOtherHireReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            reserveDatetime =
                this@InputOtherHireReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            titleText = getString(R.string.title_text_other_stoped)
            expandingButtonText = getString(R.string.accept_text_other_stoped)
            specifyButtonText = getString(R.string.accept_up_text_other_stoped)
            hiremodeText = getString(R.string.common_dialog_text_transitPoints)
            locationset =
                this@InputOtherHireReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!![position]
            stackPosition = position
            orderType =
                this@InputOtherHireReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_STOPPING
            typeName = "OtherHire"
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = getString(
                R.string.select_hire_location_stop,
                getString(R.string.common_dialog_text_transitPoints)
            )
            val company = findHireCompanyMaster(this@InputOtherHireReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            latitude = company.defaultLatitude
            longitude = company.defaultLongitude
        }
        val intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", args as Serializable)
        stoppingLauncher.launch(intent)
    }

    /**
     * 経由地コールバック(削除ボタン)
     */
    private var stoppingCallback: ((Int) -> Unit)? = { position ->
        findViewById<RecyclerView>(R.id.listViewStopping).adapter.let {
            val viewAdapter = it as OtherHireViewAdapter
            viewAdapter.deleteDataSet(position)
            enabledStoppingDelete()
        }
    }

    /**
     * 経由地選択処理(経路ボタン)
     * @param position 行番号
     */
    private var stoppingSelectRouteCallback: ((Int) -> Unit)? = {
        startStoppingRowRouteActivity()
    }

    /**
     * 条件オプションViewAdapter Callback
     */
    private val optionViewAdapterCallback: (() -> Unit) = {
        val optionsSet = findViewById<RecyclerView>(R.id.listViewOption).adapter as OptionViewAdapter
        val dataSet = optionsSet.getdataSet()
        val count = optionsSet.itemCount
        val list: ArrayList<HireOrderDispatchRequest.HireOptions> = arrayListOf()

        for (position in 0 until count) {
            // Rows map to hireOptionsList by index. This holds because setOption builds the
            // adapter's names from that same list in the same order. A row counts as selected only
            // when its acceptList entry is exactly 1; null or 0 is skipped. For example,
            // acceptList [0, 1, null, 1] yields two entries, carrying the hireOptionSettingId of
            // options 1 and 3.
            if (dataSet.acceptList[position] != null) {
                if (dataSet.acceptList[position]!! == 1) {
                    val options = HireOrderDispatchRequest.HireOptions().apply {
                        this.hireOptionSettingId =
                            hireOptionsList[position].hireOptionSettingId
                    }
                    list.add(options)
                }
            }
        }
        if (list.size == 0) {
            // An empty selection is stored as null rather than as an empty list, so getFee then
            // sends hireOptions as null. The estimate is recalculated for the new set through
            // displayFee just below.
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions = null
        } else {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions = list
        }
        displayFee()
    }

    /**
     * Builds the form in a fixed order: args first, then the layout, then each row is wired and
     * filled from args, then options and price. findViewById needs setContentView to have run and
     * every row reader needs args, so restoreInstanceState must stay ahead of both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d((savedInstanceState)?.let{ "restore"}?: "first")
        super.onCreate(savedInstanceState)
        // Either restores args from the saved bundle, or reads them from the intent and resets the
        // input fields from the stored user profile.
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.input_ohreservation_layout)
        setTabHeader(getString(R.string.input_other_hire_reservation_info),Constans.HEADER_TYPE.OTHER_HIRE)
        CommonFunction.menuHide(this)

        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }

        // Picks the hire setting of this company whose orderType matches the request. When none
        // matches, an empty HireSettings comes back, and the top and bottom messages fall back to
        // empty text through the elvis operators.
        val settings = findHireSettingsMaster(
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode,
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        )

        // 上部コメント表示
        findViewById<AppCompatTextView>(R.id.topMessage).let {
            it.text = settings.topMessageForSmpOrder ?: ""
        }

        // 下部コメント表示
        findViewById<AppCompatTextView>(R.id.bottomMessage).let {
            it.text = settings.bottomMessageForSmpOrder ?: ""
        }

        // タクシー会社
        val taxiCompany = findCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        // findCompanyMaster force-unwraps its match, so a company code that is missing from the
        // master data throws here while the screen is being built.
        findViewById<AppCompatTextView>(R.id.taxiCompanyCode).let{
            it.text = taxiCompany.taxiCompanyName
        }

        // お名前
        findViewById<LinearLayout>(R.id.nameButton).let{
            setNameButtonOnClickListener(it)
        }
        displayName()

        // フリガナ
        findViewById<LinearLayout>(R.id.nameButtonKana).let{
            setNameButtonKanaOnClickListener(it)
        }
        displayNameKana()

        // 電話番号
        findViewById<AppCompatTextView>(R.id.tellNumber).let{
            // The first phone number is shown read-only, with no listener attached. tel2, by
            // contrast, is edited through the contact row below.
            it.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel1
        }

        // 当日住所
        findViewById<LinearLayout>(R.id.toDayAddressRow).let{
            setToDayAddressRowOnClickListener(it)
        }
        displayToDayAddress()

        // メール
        findViewById<LinearLayout>(R.id.mailRow).let {
            setMailRowOnClickListener(it)
        }
        displayMail()

        // 支払い
        val paymentMethodRow = findViewById<LinearLayout>(R.id.paymentMethodRow)
        val paymentMethodEdit = findViewById<ImageView>(R.id.paymentMethodEdit)
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // Both flags come from the company's service list in the master data. A service that is
        // absent, or whose enabled is false, counts as off.
        val isOnlineCreditSettlement = onlineCreditSettlementEnabled(taxiCompanyCode)
        val isOnlineTacpoSettlement = onlineTacpoSettlementEnabled(taxiCompanyCode)
        // With neither online method available, the row is disabled, its edit icon is hidden and
        // the stored paymentMethod is shown as it is, without asking the server.
        if (!isOnlineCreditSettlement && !isOnlineTacpoSettlement) {
            paymentMethodRow.let {
                it.isEnabled = false

                paymentMethodEdit.visibility = View.INVISIBLE
                displayPaymentMethod()
            }
        } else {
            // The card lookup answers through a callback, so the row is enabled and filled inside
            // runOnUiThread. Until that callback runs, the row has no click listener.
            getDefaultPaymentMethod{
                runOnUiThread {
                    // Enable
                    paymentMethodEdit.visibility = View.VISIBLE
                    // 支払い方法
                    setPaymentMethodRowOnClickListener(paymentMethodRow)
                    displayPaymentMethod()
                }
            }
        }

        // 時間
        findViewById<ImageView>(R.id.orderTimeEdit).visibility = View.INVISIBLE
        // Start time, end time, car type and the counts only show values already in args. Their
        // edit icons are hidden and no listeners are set.
        displayOrderTime()
        displayUsageTime()

        // 帰路
        findViewById<ImageView>(R.id.orderEndTimeEdit).visibility = View.INVISIBLE
        displayOrderEndTime()

        // 乗車場所
        findViewById<LinearLayout>(R.id.departureRow).let {
            // Tapping the departure row opens either the route-check screen or the location
            // picker, depending on whether transit points exist.
            setDepartureRowOnClickListener(it)
        }
        displayDeparture()

        // 途中経由地
        findViewById<LinearLayout>(R.id.stoppingRow).let {
            setStoppingRowRouteOnClickListener(it)
            // Only the layout manager and the touch helper are set here; the adapter is attached a
            // few lines below.
            setStoppingList()
        }

        // 途中経由解除
        findViewById<AppCompatTextView>(R.id.stoppingDelete).visibility = View.GONE

        // List
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.let{
            // The adapter receives the request's transitPoints list itself, not a copy. Changes
            // made through the adapter and through args therefore act on one list until the route
            // screen replaces the whole request.
            val adapter = OtherHireViewAdapter(it, this)
            // Tapping a stopping row opens the route-check screen rather than the single-point
            // picker.
            adapter.selectCallback = stoppingSelectRouteCallback
            findViewById<RecyclerView>(R.id.listViewStopping).let { listView ->
                listView.adapter = adapter
                listView.adapter?.notifyDataSetChanged()
            }
        }

        // 目的地同じにする
        findViewById<Switch>(R.id.equalSwitch).let {
            // The switch listener is set before displayEqualSwitch applies the stored state, which
            // also shows or hides the destination row.
            setEqualSwitchOnClickListener(it)
        }
        displayEqualSwitch()

        // 目的地
        findViewById<LinearLayout>(R.id.destinationRow).let {
            setDestinationRowOnClickListener(it)
        }
        displayDestination()

        // 車種
        findViewById<ImageView>(R.id.carSelectEdit).visibility = View.INVISIBLE
        displayCarType()

        // 台数
        findViewById<ImageView>(R.id.unitEdit).visibility = View.INVISIBLE
        displayNumberCar()
        findViewById<ImageView>(R.id.peopleEdit).visibility = View.INVISIBLE
        displayNumberPassenger()

        // タクシー伝達
        findViewById<LinearLayout>(R.id.attensionRow).let {
            setAttensionRowOnClickListener(it)
        }
        displayAttension()

        // オプション
        initializeOption()
        // Shows the estimate already stored in args before any fee request. After a fresh reset
        // estimateFare is 0, which displays as a dash.
        displayPrice()

        // 登録ボタン
        findViewById<TextView>(R.id.acceptButton).let{
            setAcceptButtonOnClickListener(it)
        }

        // Cleared once the screen is built. onSaveInstanceState sets it back to true on the same
        // Args object.
        args!!.firstFlag = false
    }


    private fun setDebugData(){
        LogUtils().d()
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank() && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode != "260001"){
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress = "金山駅"
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.address = "愛知県名古屋市中区金山１丁目１７－１８"
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location.lat = 35.14268128
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location.lon = 136.9010082
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = null
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.isLandmark = true
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.landmarkId = 735
        }
        displayDeparture()
    }

    /**
     * ユーザーPreference情報を復元
     */
    private fun findUserInfo(context: Context): GetUserResult.ResponseUser?{
        LogUtils().d()
        // Reads the profile saved by UserDataStore. resetInputData force-unwraps the result, so a
        // missing profile throws there.
        val userDataStore = UserDataStore(context)
        return userDataStore.getUserDataFromPreference()
    }


    /**
     * Looks up the taxi company by code in the app master. The three !! operators mean that a
     * missing response, a missing company list or no match throws a NullPointerException instead
     * of returning a default.
     */
    private fun findCompanyMaster(companyCode: String?): GetAppMasterResult.TaxiCompanies{
        val masters = ActivityList.getMaster(this)
        return masters.response!!.taxiCompanies!!.find { it.taxiCompanyCode == companyCode }!!
    }
    /**
     * A missing hireCompanies list yields an empty HireCompanies, whose default coordinates are
     * then passed to the location picker. A list that is present but lacks the code still throws
     * at the !!.
     */
    private fun findHireCompanyMaster(companyCode: String?): GetAppMasterResult.HireCompanies{
        LogUtils().d()
        val masters = ActivityList.getMaster(this)
        val hireCompanies = masters.response?.hireCompanies
        if (hireCompanies != null) {
            // 一致する会社が無い場合は例外
            return hireCompanies.find { it.companyCode == companyCode }!!
        }
        return GetAppMasterResult.HireCompanies()
    }

    /**
     * Scans the hire companies for the first one whose companyCode equals taxiCompanyCode, then
     * returns the first of its settings whose orderType equals apiItemId. The break ends the
     * search after that first company even when none of its settings match, so a later entry with
     * the same code is never examined. Every miss ends in a default HireSettings.
     */
    private fun findHireSettingsMaster(taxiCompanyCode: String?, apiItemId: Int): GetAppMasterResult.HireSettings {
        LogUtils().d()
        val masters = ActivityList.getMaster(this)
        val hireCompanies =masters.response?.hireCompanies
        hireCompanies?.let{
            for(i in 0 until it.size) {
                if(it[i].companyCode == taxiCompanyCode){
                    it[i].hireSettings?.let{ settings ->
                        for(s in 0 until settings.size){
                            if(it[i].hireSettings!![s].orderType == apiItemId){
                                return  it[i].hireSettings!![s]
                            }
                        }
                    }
                    // 最初に一致した会社のみ検索
                    break
                }
            }
        }
        return GetAppMasterResult.HireSettings()
    }


    /**
     * The bundle wins when it contains BackUpData.KEY, which holds after onSaveInstanceState. Only
     * the intent path calls resetInputData, so edits restored from the bundle survive a
     * recreation.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?){
        LogUtils().d()
        if(savedInstanceState != null && savedInstanceState.keySet().contains(InputOtherHireReservationInfoActivity.BackUpData.KEY)) {
            args = (savedInstanceState.getSerializable(InputOtherHireReservationInfoActivity.BackUpData.KEY) as InputOtherHireReservationInfoActivity.BackUpData).args
        }else{
            // The cast throws when the extra is missing or has another type. The key string equals
            // Args.KEY.
            args = intent.getSerializableExtra("InputOtherHireReservationInfoActivity.SendData") as InputOtherHireReservationInfoActivity.Args
            resetInputData()
        }
    }

    /**
     * Wrapper put into the saved-state bundle by onSaveInstanceState and read back under KEY by
     * restoreInstanceState.
     */
    class BackUpData: Serializable {
        var args: Args? = null
        companion object {
            const val KEY = "InputOtherHireReservationInfoActivity.BackUp"
        }
    }


    // アクティビティ起動
    private val nameButtonLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == RESULT_OK) {
                LogUtils().d("RESULT_OK")
                // InputTextActivity returns its Args under the same key it was started with. The
                // edited text comes back in initialText and is written to kanjiName.
                result.data?.getSerializableExtra("InputTextActivity.SendData")?.let { ret ->
                    ret as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName = ret.initialText
                    displayName()
                }
            }
        }
    private val nameButtonKanaLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == RESULT_OK) {
                LogUtils().d("RESULT_OK")
                // Same path as the name launcher, but the returned text goes to passengerName.
                result.data?.getSerializableExtra("InputTextActivity.SendData")?.let { ret ->
                    ret as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = ret.initialText
                    displayNameKana()
                }
            }
        }
    private val toDayAddressRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == RESULT_OK) {
                LogUtils().d("RESULT_OK")
                // The contact row's text is stored in tel2, which isCheckInputData later requires
                // to be non-blank.
                result.data?.getSerializableExtra("InputTextActivity.SendData")?.let { ret ->
                    ret as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 = ret.initialText
                    displayToDayAddress()
                }
            }
        }
    private val mailRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == RESULT_OK) {
                LogUtils().d("RESULT_OK")
                // The returned address replaces email. An empty value can come back, because the
                // mail screen is started with isAllowedEmpty.
                result.data?.getSerializableExtra("InputTextActivity.SendData")?.let { ret ->
                    ret as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = ret.initialText
                    displayMail()
                }
            }
        }

    /**
     * データリセット
     */
    private fun resetInputData() {
        // Runs only on a first start from the intent. Name, kana, contact number and email come
        // from the stored profile, with null turned into an empty string, and email is copied only
        // when emailStatus is true. Remarks, departure, transit points, destination, route order,
        // the same-location flag, the estimate and the payment method are all replaced with empty
        // or default values.
        LogUtils().d()

        // The !! throws when no user profile is stored.
        val userInfo = findUserInfo(this)!!
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName = userInfo.kanjiName ?: ""
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = userInfo.passengerName ?: ""
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 = userInfo.phoneNumber ?: ""
        if (userInfo.emailStatus) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = userInfo.email ?: ""
        }else{
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = ""
        }
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = ""
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = HireOrderDispatchRequest.LocationSet()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = ArrayList()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = HireOrderDispatchRequest.LocationSet()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = false
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = 0
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder = HireOrderDispatchRequest.OriginalRouteOrder()
        // paymentMethod is reset to 0. When an online method is enabled,
        // getDefaultPaymentMethodCallback later overwrites it.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = 0
    }

    /**
     * 		名前入力行リスナ
     */
    private fun setNameButtonOnClickListener(linearLayout: LinearLayout) {
        LogUtils().d()

        linearLayout.setOnSingleClickListener {
            this.startNameButtonActivity()
        }
    }

    /**
     * 名前入力画面に転送
     */
    private fun startNameButtonActivity() {
        LogUtils().d()

        // Inside run, this is the InputTextActivity.Args being filled. So this@run in putExtra
        // passes the Args itself, while getString must be called on the outer activity.
        InputTextActivity.Args(0).run {
            firstFlag = true
            initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName
            textHint = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_username_label_example)
            explanation = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_username_label_explain)
            settingNumber = Constans.INPUT_TEXT_TYPE.NAME
            typeName = "OtherHire"
            isFilters = false
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = this@InputOtherHireReservationInfoActivity.getString(R.string.dlg_titleNameOfRepresentativeInput)

            with(Intent(this@InputOtherHireReservationInfoActivity, InputTextActivity::class.java)) {
                // The key must match the one read back in nameButtonLauncher.
                putExtra("InputTextActivity.SendData",this@run)
                nameButtonLauncher.launch(this)
            }
        }
    }

    /**
     * 名前入力結果の表示
     */
    private fun displayName() {
        LogUtils().d()

        val orderName = findViewById<AppCompatTextView>(R.id.orderName)
        orderName.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName
    }

    /**
     * 名前カナ入力行リスナ
     */
    private fun setNameButtonKanaOnClickListener(linearLayout: LinearLayout) {
        LogUtils().d()

        linearLayout.setOnSingleClickListener {
            this.startNameButtonKanaActivity()
        }
    }

    /**
     * 名前カナ入力画面に転送
     */
    private fun startNameButtonKanaActivity() {
        LogUtils().d()

        InputTextActivity.Args(0).run {
            firstFlag = true
            initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName
            textHint = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_usernamekana_label_example)
            explanation = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_usernamekana_label_explain)
            // KANA_NAME selects the input type on the text screen. The result is read back by
            // nameButtonKanaLauncher into passengerName.
            settingNumber = Constans.INPUT_TEXT_TYPE.KANA_NAME
            typeName = "OtherHire"
            isFilters = false
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = this@InputOtherHireReservationInfoActivity.getString(R.string.dlg_titleKanaNameOfRepresentativeInput)

            with(Intent(this@InputOtherHireReservationInfoActivity, InputTextActivity::class.java)) {
                putExtra("InputTextActivity.SendData",this@run)
                nameButtonKanaLauncher.launch(this)
            }
        }
    }

    /**
     * 名前かな入力結果の表示
     */
    private fun displayNameKana() {
        LogUtils().d()

        val orderNameKana = findViewById<AppCompatTextView>(R.id.orderNameKana)
        orderNameKana.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName
    }

    /**
     * 当日お客様連絡先入力行リスナ
     */
    private fun setToDayAddressRowOnClickListener(linearLayout: LinearLayout) {
        LogUtils().d()

        linearLayout.setOnSingleClickListener {
            this.startToDayAddressRowActivity()
        }
    }

    /**
     * 当日お客様連絡先入力画面に転送
     */
    private fun startToDayAddressRowActivity() {
        LogUtils().d()

        InputTextActivity.Args(0).run {
            firstFlag = true
            initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2
            textHint = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_usertel2_label_example)
            explanation = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_usertel2_label_explain)
            // isAllowedEmpty and isFilters are not set here, so the text screen uses the Args
            // defaults for them, unlike the name, kana and mail rows.
            settingNumber = Constans.INPUT_TEXT_TYPE.PHONENUMBER
            typeName = "OtherHire"
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = this@InputOtherHireReservationInfoActivity.getString(R.string.dlg_titleContactInput)

            with(Intent(this@InputOtherHireReservationInfoActivity, InputTextActivity::class.java)) {
                putExtra("InputTextActivity.SendData",this@run)
                toDayAddressRowLauncher.launch(this)
            }
        }
    }

    /**
     * 当日お客様連絡先入力結果の表示
     */
    private fun displayToDayAddress() {
        LogUtils().d()

        val orderToDayAddressKana = findViewById<AppCompatTextView>(R.id.toDayAddress)
        orderToDayAddressKana.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2
    }

    /**
     * メール入力行リスナ
     */
    private fun setMailRowOnClickListener(linearLayout: LinearLayout) {
        LogUtils().d()

        linearLayout.setOnSingleClickListener {
            this.startMailRowActivity()
        }
    }

    /**
     * メール入力画面に転送
     */
    private fun startMailRowActivity() {
        LogUtils().d()

        InputTextActivity.Args(0).run {
            firstFlag = true
            initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email
            textHint = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_useremail_label_example)
            explanation = this@InputOtherHireReservationInfoActivity.getString(R.string.otherhire_useremail_label_explain)
            settingNumber = Constans.INPUT_TEXT_TYPE.MAIL_ADDLESS
            typeName = "OtherHire"
            // Empty input is accepted on this screen, but isCheckInputData still rejects a blank
            // email when the order is sent.
            isAllowedEmpty = true
            isFilters = false
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = this@InputOtherHireReservationInfoActivity.getString(R.string.lbl_mail_in_userinfo)
            with(Intent(this@InputOtherHireReservationInfoActivity, InputTextActivity::class.java)) {
                putExtra("InputTextActivity.SendData",this@run)
                mailRowLauncher.launch(this)
            }
        }
    }

    /**
     * メール入力結果の表示
     */
    private fun displayMail() {
        LogUtils().d()

        val orderToDayAddressKana = findViewById<AppCompatTextView>(R.id.mailAddress)
        orderToDayAddressKana.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email
    }


    // 決済方法選択画面からの戻り
    private val paymentMethodRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Either result.data or the ActivityResultArgs extra may be missing. In both cases
                // the stored payment method stays unchanged, because the lambda returns early.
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
                    // The method id, the card account id and the card details are all written
                    // before the redraw, because displayPaymentMethod reads onlineCreditCard for
                    // the last four digits.
                    displayPaymentMethod()
                }
            }
        }

    // デフォルトの決済方法取得
    private fun getDefaultPaymentMethod(callback: () -> Unit){
        LogUtils().d()

        // The app key comes from the MKtaxi preferences. When it is absent, the empty default is
        // sent.
        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val requestApiModel = GetCreditCardRequest()
        requestApiModel.getCreditCard.appKey =
            preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        requestApiModel.getCreditCard.languageCode = LangUtil().GetLanguageCode()

        // The manager answers with a ConnectionHelper2 result. getDefaultPaymentMethodCallback
        // invokes the onCreate callback on each of its branches, so the payment row is enabled
        // even after a failed lookup.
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

        // Falls back to in-car settlement on an unsuccessful API result and on any status other
        // than SUCCESS. An online default is kept only when that method is enabled for this
        // company.
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功: ")
                    val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
                    val defaultPaymentMethod = result.data!!.response!!.defaultPaymentMethod
                    // PaymentMethods.valueOf receives the numeric default from the response.
                    // Methods other than the three handled leave paymentMethod unchanged, and the
                    // callback still runs.
                    when (PaymentMethods.valueOf(defaultPaymentMethod)) {
                        PaymentMethods.InCarSettlement -> {
                            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                        }
                        PaymentMethods.OnlineCreditCardSettlement -> {
                            if (onlineCreditSettlementEnabled(taxiCompanyCode)) {
                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                                // Stores the card count so that displayPaymentMethod can tell
                                // whether any card is registered.
                                args!!.onlineCreditCardCount = result.data!!.response!!.creditCards.size
                                // Every card is checked, so when several are flagged isDefault,
                                // the last one in the list is kept.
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
                    callback()
                } else {
                    // API失敗時は車内清算で
                    LogUtils().d("API失敗: ")
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                    callback()
                }
            }
            else ->{
                // Every status except SUCCESS, timeouts included, ends here.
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
        // The picker is told which online methods this company allows, using the same checks as
        // onCreate.
        activityStartArgs.onlineCreditCardSettlementEnabled =
            onlineCreditSettlementEnabled(taxiCompanyCode)
        activityStartArgs.onlineTacpoSettlementEnabled =
            onlineTacpoSettlementEnabled(taxiCompanyCode)
        // The stored id is converted with PaymentMethods.valueOf so the picker can preselect the
        // current method.
        activityStartArgs.defaultSelectedPaymentMethod =
            PaymentMethods.valueOf(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod)

        val intent = Intent(this, SelectPaymentMethodActivity::class.java)
        intent.putExtra("SelectPaymentMethodActivity.ActivityStartArgs", activityStartArgs)
        paymentMethodRowLauncher.launch(intent)
    }


    private fun onlineCreditSettlementEnabled(companyCode: String): Boolean{
        LogUtils().d()
        // findCompanyMaster throws on an unknown code, so the ?. chain only covers a null services
        // list or a missing service entry.
        val appMaster = findCompanyMaster(companyCode)

        // オンラインクレジットカード清算サービスの有効判定
        val onlineCreditSettlement = appMaster?.services?.find { it.serviceId == Constans.SERVICE_ID.HIRE_ONLINE_SETTLEMENT.value}
        return onlineCreditSettlement?.enabled ?: false
    }

    /**
     * Same lookup as onlineCreditSettlementEnabled, but for the HIRE_TACPO_SETTLEMENT service id.
     * A missing entry counts as disabled.
     */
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

        // -1 is treated as no method chosen and shown as empty text.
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
                    // The last-four suffix is added only when the stored card has digits and at
                    // least one card was counted. takeLast(4) keeps at most four characters, so
                    // "123456" shows as "3456".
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
        // A blank reserveDatetime shows empty text. Otherwise the ISO value is converted by
        // Utils.isoToOrderTime and formatted by getDayTimesString.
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
        // A duration needs both ends; if either is blank, the row is empty.
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank() ||
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()){
            findViewById<AppCompatTextView>(R.id.usageTime).text = ""
        } else {
            // diffTimeIso's result is converted to Int and split by 60 into quotient and remainder
            // for getTimesString. For example, 150 gives 2 and 30.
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

    /**
     * The launchers are registered as field initializers, so they exist before the activity
     * starts, as registerForActivityResult requires.
     */
    private val departureLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult())
    { result ->
        onDepartureResult(result)
    }

    private val stoppingLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult())
    { result ->
        onStoppingResult(result)
    }

    private fun displayOrderEndTime() {
        LogUtils().d()

        // 終了日時
        val endDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime
        // Same formatting path as the start time, but reading endDatetime.
        if (endDatetime.isNullOrBlank()) {
            findViewById<AppCompatTextView>(R.id.endTime).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.endTime).text = Utils.getDayTimesString(
                    Utils.isoToOrderTime(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime))
        }
    }

    private fun setDepartureRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        view.setOnSingleClickListener {
            // With transit points, the departure is edited on the route-check screen, which
            // receives the whole request. Without them, the single-point picker is opened.
            val points = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!
            if (points.isNotEmpty()) {
                // 経由地が存在する場合は経路設定で出発地を指定
                startStoppingRowRouteActivity()
            } else {
                // 経由地が存在しない場合は現在地設定で出発地を指定
                startDepartureRowActivity()
            }
        }
    }

    private fun startDepartureRowActivity() {
        LogUtils().d()
        val sendData = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true
            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            titleText = getString(R.string.title_text_other_start)
            expandingButtonText = getString(R.string.accept_text_other_start)
            specifyButtonText = getString(R.string.accept_up_text_other_start)
            hiremodeText = getString(R.string.common_dialog_text_departure)
            locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure
            // stackPosition -1 tells the picker this is not an indexed stopping point. The current
            // departure is passed as the starting location.
            stackPosition = -1
            orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        }
        sendData.hiremode = Constans.HIRE_MODE.MODE_START
        sendData.typeName = "OtherHire"
        sendData.headerType = Constans.HEADER_TYPE.OTHER_HIRE
        sendData.headerTitle = getString(R.string.select_hire_location_pickup)

        // 会社マスタ取得
        val company = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)

        // 座標設定
        sendData.latitude = company.defaultLatitude
        // The picker is centred on the company's default coordinates from the hire master.
        sendData.longitude = company.defaultLongitude

        val intent = Intent(this, SelectHireLocationActivity::class.java).apply {
            putExtra("SelectHireLocationActivity.SendData", sendData)
        }
        // The picked departure comes back through onDepartureResult.
        departureLauncher.launch(intent)
    }

    private fun onDepartureResult(result: ActivityResult?) {
        // Only an OK result updates data and refreshes the estimate. The stopping-list delete mode
        // is reset on every return, cancel included.
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")

            val sendData = result.data?.getSerializableExtra("SelectHireLocationActivity.SendData")
            if (sendData != null) {
                val data = sendData as SelectHireLocationActivity.Args

                //  出発地設定
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = data.locationset!!
                displayDeparture()

                // 出発地経路指定時の乗降ボタン詳細位置を設定
                if (!data.pickupLocation.isNullOrBlank()) {
                    // The picker's pickupLocation fills the memo only when the returned location's
                    // memo is blank, so a memo already present is kept.
                    val memo = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo
                    if (memo.isNullOrBlank()) {
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = data.pickupLocation
                    }
                }
            }
            // 見積設定
            displayFee()
        }

        // 経由地削除項目を初期化
        displayResetStoppingDelete()
    }

    /**
     * Shows the departure's displayAddress. isCheckInputData and displayFee use the same field to
     * decide whether a departure is set.
     */
    private fun displayDeparture() {
        LogUtils().d()

        // 出発地表示
        findViewById<AppCompatTextView>(R.id.departurePoint).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress
    }

    private val departureAttensionRowLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult())
    { result ->
        onDepartureAttentionResult(result)
    }

    private fun onDepartureAttentionResult(result: ActivityResult?) {
        if (result == null || result.resultCode != Activity.RESULT_OK) return
        LogUtils().d("RESULT_OK")

        val sendData = result.data?.getSerializableExtra("InputTextActivity.SendData")
        if (sendData != null) {
            val data = sendData as InputTextActivity.Args
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = data.initialText
        }
    }

    private fun setStoppingRowOnClickListener(view: LinearLayout) {
        // 経由地設定画面
        LogUtils().d()
        view.setOnSingleClickListener {
            startStoppingRowActivity()
        }
    }

    private fun startStoppingRowActivity() {
        LogUtils().d()
        val sendData = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true
            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            titleText = getString(R.string.title_text_other_stoped)
            expandingButtonText = getString(R.string.accept_text_other_stoped)
            specifyButtonText = getString(R.string.accept_up_text_other_stoped)
            hiremodeText = getString(R.string.common_dialog_text_transitPoints)
            locationset = HireOrderDispatchRequest.LocationSet()
            stackPosition = -1
            orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        }
        sendData.hiremode = Constans.HIRE_MODE.MODE_STOPPING
        sendData.typeName = "OtherHire"
        sendData.headerType = Constans.HEADER_TYPE.OTHER_HIRE
        sendData.headerTitle = getString(R.string.select_hire_location_stop, getString(R.string.common_dialog_text_transitPoints))

        // 会社マスタ取得
        val company = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)

        // 座標設定
        sendData.latitude = company.defaultLatitude
        sendData.longitude = company.defaultLongitude

        val intent = Intent(this, SelectHireLocationActivity::class.java).apply {
            putExtra("SelectHireLocationActivity.SendData", sendData)
        }
        stoppingLauncher.launch(intent)
    }

    private fun onStoppingResult(result: ActivityResult?) {
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")

            val sendData = result.data?.getSerializableExtra("SelectHireLocationActivity.SendData")
            if (sendData != null) {
                val data = sendData as SelectHireLocationActivity.Args
                if (data.stackPosition == -1) {
                    // 経由地設定画面からの戻り値が新規の場合
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.add(data.locationset!!)
                } else {
                    // 経由地設定画面からの戻り値が修正の場合
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!![data.stackPosition] = data.locationset!!
                }
                // 経由地削除項目の有効状態を更新
                enabledStoppingDelete()
            }

        }

        // 経由地削除項目を初期化
        displayResetStoppingDelete()
    }

    private fun setStoppingList() {
        // Sets a LinearLayoutManager and attaches OtherHireTouchHelperCallback to the same
        // RecyclerView. The adapter is set later in onCreate.
        LogUtils().d()

        // 経由地一覧表示
        findViewById<RecyclerView>(R.id.listViewStopping).run {
            // レイアウトマネージャーを指定
            layoutManager = LinearLayoutManager(this@InputOtherHireReservationInfoActivity)
        }


        // 項目のタッチ操作設定
        OtherHireTouchHelperCallback(findViewById(R.id.listViewStopping)).build()
    }

    private fun setStoppingDeleteOnClickListener(view: AppCompatTextView) {
        // 経由地削除項目
        LogUtils().d()
        view.setOnSingleClickListener(500) {
            setStoppingDeleteActivity()
        }
    }

    private fun setStoppingDeleteActivity() {
        LogUtils().d()
        // 削除モードの切り替え
        val adapter = findViewById<RecyclerView>(R.id.listViewStopping).adapter as OtherHireViewAdapter
        adapter.deleteMode = !adapter.deleteMode
        adapter.notifyDataSetChanged()

        // 見た目変更
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        if (adapter.deleteMode) {
            stoppingDelete.text = getString(R.string.btn_finish)
        } else {
            stoppingDelete.text = getString(R.string.btn_edit)
        }
    }

    /**
     * The edit label is enabled only while at least one transit point exists. With none, its text
     * is also reset to the edit label.
     */
    private fun enabledStoppingDelete() {
        // 経由地削除項目の有効化
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.size > 0) {
            stoppingDelete.isEnabled = true
        } else {
            stoppingDelete.text = getString(R.string.btn_edit)
            stoppingDelete.isEnabled = false
        }
    }

    /**
     * Turns off the adapter's delete mode, redraws every row and resets the label. It is called
     * after each location screen returns, so delete mode is off whenever the form is shown again.
     */
    private fun displayResetStoppingDelete() {
        // 経由地削除項目の表示変更
        LogUtils().d()
        val adapter = findViewById<RecyclerView>(R.id.listViewStopping).adapter as OtherHireViewAdapter
        adapter.deleteMode = false
        adapter.notifyDataSetChanged()

        // 見た目変更
        findViewById<AppCompatTextView>(R.id.stoppingDelete).text = getString(R.string.btn_edit)
    }


    // 戻り値クラス
    class Result : Serializable {
        /**
         * The caller reads this Result under KEY. backActivityNext fills orderId, while
         * backActivity leaves it empty.
         */
        companion object {
            // 送信キー
            const val KEY: String = "InputOtherHireReservationInfoActivity.Result"
        }

        // 受注ID
        var orderId: String = ""
    }

    // 経由地行タップイベント
    private fun setStoppingRowRouteOnClickListener(stoppingRow: LinearLayout) {
        LogUtils().d()

        // A tap anywhere on the stopping row opens the route-check screen.
        stoppingRow.setOnSingleClickListener {
            startStoppingRowRouteActivity()
        }
    }

    // 経由地行タップアクティビティ起動
    private fun startStoppingRowRouteActivity() {
        LogUtils().d()
        // 送信データ作成
        val sendData = CheckRouteSpotsActivity.Args(0)
        // The route screen receives the request object itself and the car type.
        // stoppingRowRouteLauncher replaces the request with the one it sends back.
        sendData.firstFlag = true
        sendData.hireOrderDispatchRequest = args!!.hireOrderDispatchRequest
        sendData.hireCarTypesObject = args!!.hireCarTypesObject

        // Intent 起動
        val intent = Intent(this, CheckRouteSpotsActivity::class.java)
        intent.putExtra("CheckRouteSpotsActivity.SendData", sendData)
        stoppingRowRouteLauncher.launch(intent)
    }

    // 経由地確認画面の結果受け取り
    private val stoppingRowRouteLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if ((result != null) && (result.resultCode == RESULT_OK)) {
            // result.data is force-unwrapped, so an OK result without data throws.
            LogUtils().d("RESULT_OK")
            val data = result.data!!
            val resultData = data.getSerializableExtra("CheckRouteSpotsActivity.Result") as CheckRouteSpotsActivity.Result

            // The whole request is swapped, so every row the route screen may have changed is
            // redrawn below from the new object.
            args!!.hireOrderDispatchRequest = resultData.hireOrderDispatchRequest

            val adapter = findViewById<RecyclerView>(R.id.listViewStopping).adapter as OtherHireViewAdapter
            // The adapter still holds the old list, so its dataSet is pointed at the new request's
            // transitPoints before the redraw.
            adapter.dataSet = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!
            adapter.notifyDataSetChanged()
            this.displayOrderTime()
            this.displayUsageTime()
            this.displayOrderEndTime()
            this.displayDeparture()
            this.enabledStoppingDelete()
            this.displayEqualSwitch()
            this.displayDestination()
            this.displayFee()

            val layout = findViewById<LinearLayout>(R.id.stoppingRow)
            // The stopping row is shown only while there are no transit points. Once some exist it
            // is hidden, and tapping the list rows opens the route screen instead.
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.size == 0) {
                layout.visibility = View.VISIBLE
            } else {
                layout.visibility = View.GONE
            }

        } else if (result?.resultCode == RESULT_CANCELED) {
            // 何もしない
        } else {
            // 何もしない
        }

        // Runs for every outcome, cancel included.
        this.displayResetStoppingDelete()
    }

    // 往復SWタップイベント
    private fun setEqualSwitchOnClickListener(equalSwitch: Switch) {
        LogUtils().d()

        // Each change updates isSameLocation and the destination row, then asks for a new
        // estimate, because the fee request carries the destination only when isSameLocation is
        // false.
        equalSwitch.setOnSingleCheckedChangeListenerDisabled { _ , isChecked ->
            startEqualSwitchActivity(isChecked)
            this.displayFee()
        }
    }

    // 往復SWアクティビティ起動
    private fun startEqualSwitchActivity(isChecked: Boolean) {
        LogUtils().d()
        val destinationRow = findViewById<LinearLayout>(R.id.destinationRow)
        // Checked hides the destination row and sets isSameLocation to true. In that state,
        // displayFee and isCheckInputData do not require a destination.
        if (isChecked) {
            destinationRow.visibility = View.GONE
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = true
        } else {
            destinationRow.visibility = View.VISIBLE
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = false
        }
    }

    // 往復SWの表示更新
    private fun displayEqualSwitch() {
        LogUtils().d()
        val equalSwitch = findViewById<Switch>(R.id.equalSwitch)
        val sameLocation = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation

        // A null isSameLocation is shown as checked, and startEqualSwitchActivity then stores it
        // as true.
        val sameLocationCheck = sameLocation ?: true
        equalSwitch.isChecked = sameLocationCheck
        startEqualSwitchActivity(sameLocationCheck)
    }

    // 目的地行タップイベント
    private fun setDestinationRowOnClickListener(destinationRow: LinearLayout) {
        LogUtils().d()

        destinationRow.setOnSingleClickListener {
            // Same rule as the departure row: any transit point sends the user to the route
            // screen.
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.size != 0) {
                this.startStoppingRowRouteActivity()
            } else {
                this.startDestinationRowActivity()
            }
        }
    }

    // 目的地行タップアクティビティ起動
    private fun startDestinationRowActivity() {
        LogUtils().d()
        // 送信データ作成
        val sendData = SelectHireLocationActivity.Args(0)
        sendData.firstFlag = true
        sendData.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        sendData.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        sendData.titleText = getString(R.string.title_text_other_end)
        sendData.expandingButtonText  = getString(R.string.accept_text_other_end)
        sendData.specifyButtonText = getString(R.string.accept_up_text_other_end)
        sendData.hiremodeText = getString(R.string.common_dialog_text_destination)
        sendData.locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination
        // -1 marks a point without an index. The current destination, which may be null, is passed
        // as the starting location.
        sendData.stackPosition = -1
        sendData.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        sendData.hiremode = Constans.HIRE_MODE.MODE_END
        sendData.typeName = "OtherHire"
        sendData.headerType = Constans.HEADER_TYPE.OTHER_HIRE
        sendData.headerTitle = getString(R.string.select_hire_location_end)
        val company = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        sendData.latitude = company.defaultLatitude
        sendData.longitude = company.defaultLongitude

        // Intent 起動
        val intent : Intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", sendData)
        // The chosen destination comes back through destinationLauncher.
        destinationLauncher.launch(intent)
    }

    // 目的地選択画面の結果受け取り
    private val destinationLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if ((result != null) && (result.resultCode == RESULT_OK)) {
            LogUtils().d("RESULT_OK")
            // A missing extra leaves the destination unchanged, but the estimate is still
            // refreshed.
            val resultData = result.data?.getSerializableExtra("SelectHireLocationActivity.SendData") as SelectHireLocationActivity.Args?
            if (resultData != null) {
                // locationset may be null here. displayDestination and displayFee then treat the
                // destination as unset.
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = resultData.locationset
                displayDestination()
            }
            displayFee()
        }

        this.displayResetStoppingDelete()
    }

    // 目的地表示
    private fun displayDestination() {
        LogUtils().d()

        val destination = findViewById<AppCompatTextView>(R.id.destinationPoint)
        // A null destination or a null address shows empty text.
        destination.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress ?: ""
    }

    // 車種表示
    private fun displayCarType() {
        LogUtils().d()

        // The car image is read from a per-company folder under the app's files directory, using
        // the file name Utils.getFileNameOfUrl takes from imageUrl. For company code C and a file
        // name car.png, the path ends in /Resources/HireCarTypes/C/car.png. Nothing is set when
        // the file does not exist.
        if (args!!.hireCarTypesObject!!.imageUrl != null) {
            var imageFilePath = ContextWrapper(this).filesDir.toString()
            imageFilePath += "/Resources/HireCarTypes" + "/" + args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode + "/" + Utils.getFileNameOfUrl(args!!.hireCarTypesObject!!.imageUrl!!)
            val f = File(imageFilePath)
            if (f.exists()) {
                val selectImage = findViewById<ImageView>(R.id.carImage)
                val imageUri = Uri.parse(imageFilePath)
                selectImage.setImageURI(imageUri)
            }
        }

        // 車種
        val carTypeNameText = findViewById<AppCompatTextView>(R.id.infoText)
        // carTypeId -1 means no car type and shows the not-specified text. Capacity and luggage
        // are still read from hireCarTypesObject.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            carTypeNameText.text = getString(R.string.text_not_specified)
        } else {
            carTypeNameText.text = args!!.hireCarTypesObject!!.hireCarTypeName
        }

        // 定員
        val carMaxPeople = findViewById<AppCompatTextView>(R.id.capacityText)
        // The master capacity values are substituted into the localised format strings with
        // String.format.
        val carMaxPassengersCapacity = String.format(getString(R.string.text_max_people), args!!.hireCarTypesObject!!.maxPassengersCapacity)
        carMaxPeople.text = carMaxPassengersCapacity

        // 荷物
        val carMaxBaggage = findViewById<AppCompatTextView>(R.id.shipperText)
        val carMaxLuggareCapacity = String.format(getString(R.string.text_baggage_limit), args!!.hireCarTypesObject!!.maxLuggareCapacity)
        carMaxBaggage.text = carMaxLuggareCapacity
    }

    // 配車台数表示
    private fun displayNumberCar() {
        LogUtils().d()

        // -1 means unset and shows empty text. Otherwise the count is followed by the unit label.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            findViewById<AppCompatTextView>(R.id.carCount).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.carCount).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars.toString() + getString(R.string.lbl_unitText)
        }
    }

    /**
     * True while a fee request may be running; displayFee returns at once while it is set. It is
     * cleared when the fee is stored, when the error dialog is closed, or when displayFee finds
     * the inputs incomplete.
     */
    private var isGetFee = false


    // 注意欄入力結果取得
    private val attensionRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onAttensionRowResult(result)
        }

    // 乗車人数-----------------------------------------------------------
    private fun displayNumberPassenger() {
        LogUtils().d()
        // -1 means not entered and shows nothing. Otherwise the count is joined with the
        // passengers label.
        val passengerCount = if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
            ""
        } else {
            "${args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger}${getString(R.string.lbl_passengers_count)}"
        }
        findViewById<AppCompatTextView>(R.id.orderMember).text = passengerCount
    }

    // 注意欄-----------------------------------------------------------
    // 注意欄のクリックイベント
    private fun setAttensionRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startAttensionRowActivity()
        }
    }

    // テキスト入力画面へ
    private fun startAttensionRowActivity() {
        LogUtils().d()
        val sendArgs = InputTextActivity.Args(0)
        sendArgs.firstFlag = true
        // A null remarks opens the text screen empty.
        sendArgs.initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks ?: ""
        sendArgs.explanation = getString(R.string.otherhire_remarks_label_explain)
        sendArgs.settingNumber = Constans.INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT
        sendArgs.typeName = "OtherHire"
        // Remarks are edited as free multi-line text, limited by MAX_LENGTH_REMARKS, and may be
        // empty. orderRequest strips line breaks from them before sending.
        sendArgs.inputLength = Constans.MAX_LENGTH_REMARKS
        sendArgs.isAllowedEmpty = true
        sendArgs.isFilters = false
        sendArgs.headerType = Constans.HEADER_TYPE.OTHER_HIRE
        sendArgs.headerTitle = getString(R.string.dlg_titleNotice)

        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", sendArgs)
        attensionRowLauncher.launch(intent)
    }

    private fun onAttensionRowResult(result: ActivityResult?) {
        if (result != null && result.resultCode == RESULT_OK) {
            LogUtils().d("RESULT_OK")

            // Either the data intent or the extra may be null; both cases leave remarks unchanged.
            result.data?.let { data ->
                val retObject =
                    data.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args?

                retObject?.let {
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = retObject.initialText
                    displayAttension()
                }
            }
        }
    }

    // 注意欄表示
    private fun displayAttension() {
        LogUtils().d()
        findViewById<AppCompatTextView>(R.id.attensionData).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks ?: ""
    }

    // オプションリスト取得-----------------------------------------------------------
    // オプションリストの非表示
    private fun initializeOption() {
        LogUtils().d()
        val partsItem = findViewById<LinearLayout>(R.id.driverOption)
        // The option section stays hidden until setOption finds at least one option.
        partsItem.visibility = View.GONE
        getOption()
    }

    // オプション取得
    private fun getOption() {
        LogUtils().d()
        val context: Context = this
        // The progress shown here is closed in getHireOptionsCallback before any list or dialog
        // work.
        Utils.showProgress(context, layoutInflater)

        val sharedPref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = GetHireOptionsRequest()
        // The request carries a fixed app company code, along with the taxi company code and
        // reservation time from args.
        request.getHireOptions.appCompanyCode = "000001"
        request.getHireOptions.appKey = Utils.getAppKey(sharedPref)
        request.getHireOptions.taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        request.getHireOptions.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        request.getHireOptions.languageCode = LangUtil().GetLanguageCode()
        // getHireOptionsCallback is passed as a function reference, and it does all its work
        // inside runOnUiThread.
        val manager = GetHireOptionsManager(context, sharedPref, request, ::getHireOptionsCallback)
        manager.startProcess(Constans.PROCESS_NAME.GET_HIRE_OPTIONS, Constans.PROCESS_NAME.GET_HIRE_OPTIONS)
    }

    private fun getHireOptionsCallback(result: ConnectionHelper.Companion.Result<GetHireOptionsResult>) {
        LogUtils().d(result.status.toString())

        runOnUiThread {
            val status = result.status
            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            // Falls back to OTHER_ERROR when no data or no error code came back, so the error
            // texts always have a code to look up.
            val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
            var messageTitle = ""
            var messageBody = ""
            var isError = false
            var data: GetHireOptionsResult.GetHireOptionsResponse? = null

            when (status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    if (result.data != null && result.data?.success == true) {
                        if (result.data?.response != null) {
                            LogUtils().d("API処理成功:")
                            data = result.data?.response
                        } else {
                            LogUtils().d("API処理成功:レスポンス無し")
                        }
                    } else {
                        // NOT_DATA is not treated as an error. data stays null and isError stays
                        // false, so the last branch below shows an empty option list.
                        if (result.data?.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                            LogUtils().d("API処理失敗:該当データなし")
                        } else {
                            LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
                            messageTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                            messageBody = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                            isError = true
                        }
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // The response code is only logged; the dialog texts come from the error code.
                    val responseCode = ConnectionHelper.responseCode
                    LogUtils().d("HTTPエラー401以外: $responseCode")

                    messageTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    messageBody = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    isError = true
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    messageTitle = getString(R.string.common_dialog_title_connecterror)
                    messageBody = getString(R.string.common_dialog_message_timeout)
                    isError = true
                }
                else -> {
                    // Any other status sets isError with an empty title and message, so a dialog
                    // still appears and closing it leaves the screen.
                    isError = true
                }
            }

            // Closed before the list or the dialog is shown.
            Utils.dismissProgress()

            // The options are kept in hireOptionsList, because optionViewAdapterCallback maps
            // selected rows back to it by index.
            if (data != null) {
                hireOptionsList = data.hireOptions
                setOption(data.hireOptions)
            } else if (isError) {
                // An option lookup failure ends the form: closing the dialog calls backActivity,
                // which finishes with RESULT_CANCELED.
                Utils.showErrorDialog(
                    this,
                    messageTitle,
                    messageBody,
                    getString(R.string.btn_close),
                    { _, _ ->
                        backActivity()
                    }
                )
            } else {
                // No options found: the list is emptied and setOption returns early, leaving the
                // section hidden.
                hireOptionsList = ArrayList()
                setOption(hireOptionsList)
            }
        }
    }

    private fun setOption(hireOptions: ArrayList<GetHireOptionsResult.HireOptions>) {
        LogUtils().d()
        val nameList: MutableList<String> = mutableListOf()
        // Names are copied in list order, which keeps each row position equal to its index in
        // hireOptionsList.
        for (i in 0 until hireOptions.size) {
            nameList.add(hireOptions[i].hireOptionName)
        }

        // Every option starts unselected with acceptList 0, so the request's hireOptions only
        // change once the adapter invokes optionViewAdapterCallback.
        val optionList = CommonArgs.optionList()
        for (i in 0 until nameList.size) {
            optionList.nameList.add(nameList[i])
            optionList.acceptList.add(0)
        }

        // With nothing to show, the section stays hidden and no adapter is attached.
        if (optionList.nameList.size == 0) {
            return
        }

        val partsItem = findViewById<LinearLayout>(R.id.driverOption)
        partsItem.visibility = View.VISIBLE

        // optionViewAdapterCallback is handed to the adapter; it rebuilds the request's
        // hireOptions from acceptList and refreshes the fee.
        val adapter = OptionViewAdapter(optionList, "OtherHire", optionViewAdapterCallback)
        val viewManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.listViewOption).apply {
            layoutManager = viewManager
            this.adapter = adapter
        }

        val dividerDrawable = getDrawable(R.drawable.list_divider)
        val dividerMargin = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        // The divider is inset by list_divider_margin on the left and right only.
        val insetDivider = InsetDrawable(dividerDrawable, dividerMargin, 0, dividerMargin, 0)
        // The orientation comes from a fresh LinearLayoutManager, which is vertical by default,
        // the same as the list's own manager.
        val dividerItemDecoration = object : DividerItemDecoration(this, LinearLayoutManager(this).orientation) {}
        dividerItemDecoration.setDrawable(insetDivider)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    // 料金表示-----------------------------------------------------------
    private fun displayFee() {
        LogUtils().d()
        // Skips while another estimate is running, so repeated changes do not start parallel fee
        // requests.
        if (isGetFee) {
            LogUtils().d("スキップ")
            return
        }

        isGetFee = true

        // Counts the missing fee inputs: start time, end time, car type, departure, and the
        // destination unless isSameLocation is true or null. For example, a blank end time plus
        // carTypeId -1 gives 2, so no request is sent.
        var skipFlag = 0
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
            skipFlag += 1
        }
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            skipFlag += 1
        }
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            skipFlag += 1
        }
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()) {
            skipFlag += 1
        }
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress.isNullOrBlank()) {
            skipFlag += 1
        }

        // The old estimate is cleared and a dash is shown before any new request, so a stale price
        // is not left on screen while inputs are incomplete.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = 0
        displayPrice()

        if (skipFlag == 0) {
            getFee()
        } else {
            // No request was started, so the guard is released at once.
            isGetFee = false
        }

    }

    /** 処理中フラグ */
    private var isNowProcessing = false

    /** 送信前の経由地を戻す処理 */
    private var restoreTransitPoints: (() -> Unit)? = null

    /**
     * 迎車料金仮算定
     */
    private fun getFee() {
        LogUtils().d()

        // The progress is closed in getHireFeeCallback for every status.
        Utils.showProgress( this, layoutInflater )

        val pref: SharedPreferences = this
            .getSharedPreferences("MKtaxi", Context.MODE_PRIVATE);

        // リクエスト作成
        val requestParams = GetHireFeeRequest().apply {
            this.getHireFee.appCompanyCode = "000001"
            this.getHireFee.appKey = Utils.getAppKey(pref)
            this.getHireFee.taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            this.getHireFee.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            this.getHireFee.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            this.getHireFee.endDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime
            this.getHireFee.carTypeId = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId
            this.getHireFee.departureAddress = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.address
            this.getHireFee.departurePoint.location = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location
            this.getHireFee.isSameLocation = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation
            // The destination is sent only when isSameLocation is false. destination!! would throw
            // on a null destination, but displayFee counts a blank destination as missing and then
            // never calls getFee.
            if ( args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false ) {
                this.getHireFee.destinationAddress = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.address
                this.getHireFee.destinationPoint = Location()
                this.getHireFee.destinationPoint!!.location = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.locationPoint.location
            }
            // Option ids are copied one by one into the fee request's own HireOptions type; a null
            // list stays null.
            if ( args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions == null ) {
                this.getHireFee.hireOptions = null
            } else {
                this.getHireFee.hireOptions = arrayListOf()
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions?.forEach {
                    this.getHireFee.hireOptions!!.add(  GetHireFeeRequest.HireOptions().apply { this.hireOptionSettingId = it.hireOptionSettingId } )
                }
            }
        }

        // 迎車料金仮算定通信開始
        GetHireFeeManager( this, pref, requestParams, ::getHireFeeCallback )
            .startProcess( Constans.PROCESS_NAME.GET_HIRE_FEE, Constans.PROCESS_NAME.GET_HIRE_FEE )

    }

    /**
     * 迎車料金仮算定コールバック
     */
    private fun getHireFeeCallback(result: ConnectionHelper.Companion.Result<GetHireFeeResult>) {
        LogUtils().d(result.status.toString())

        // All work runs inside runOnUiThread, because both the dialog and setFee touch views.
        runOnUiThread {
            val status = result.status
            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

            var resultTitle: String = ""
            var resultMessage: String = ""

            var fee: GetHireFeeResult.GetHireFeeResponse? = null

            // 応答データからエラーコードを取得する。
            val errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

            when (status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    // 結果判定
                    if (result.data == null || !result.data!!.success) {
                        // result.data なし or success=false → 断り文言
                        LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
                        // Missing data or success false uses the company-specific error texts,
                        // inserted into the fee dialog message format.
                        resultTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        resultMessage = String.format(
                            getString(R.string.otherhire_fee_dialog_message),
                            Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                        )
                    } else if (result.data!!.response == null) {
                        // result.data.response なし → 断り文言
                        LogUtils().d("API処理成功:レスポンス無し")
                        resultTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        resultMessage = String.format(
                            getString(R.string.otherhire_fee_dialog_message),
                            Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                        )
                    } else {
                        // 取得した料金を保持
                        LogUtils().d("API処理成功:")
                        fee = result.data!!.response
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // HTTP Error
                    val httpResponseCode = ConnectionHelper.getResponseCode()
                    // The HTTP code is only logged. The texts come from the error code, which is
                    // OTHER_ERROR when none came back.
                    LogUtils().d("HTTPエラー401以外: $httpResponseCode")
                    resultTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    resultMessage = String.format(
                        getString(R.string.otherhire_fee_dialog_message),
                        Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    )
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    // ネット接続系エラーダイアログ表示
                    resultTitle = getString(R.string.common_dialog_title_connecterror)
                    resultMessage = getString(R.string.common_dialog_message_timeout)
                }
                else -> {
                }
            }

            // The progress closes before the result is shown, whatever the status.
            Utils.dismissProgress()

            // 迎車料金セット
            if (fee != null) {
                // The guard is released only after the new price is stored and shown.
                setFee(fee)
                isGetFee = false
            } else {
                // The close button releases the guard. Retry calls getFee while isGetFee stays
                // true, so displayFee keeps skipping until that retry ends.
                Utils.showErrorDialog(
                    this,
                    resultTitle, resultMessage,
                    getString( R.string.btn_close ),
                    DialogInterface.OnClickListener { d, _ ->
                        d.dismiss()
                        isGetFee = false
                    } ,
                    getString( R.string.btn_retry ),
                    DialogInterface.OnClickListener { _, _ -> getFee() } )
            }

        }

    }

    /**
     * 金額をセットする
     * @param getHireFee GetHireFeeResponse
     */
    private fun setFee( getHireFee: GetHireFeeResult.GetHireFeeResponse) {
        // Stores totalFee as an Int in estimateFare and redraws the price. The request sent on
        // accept carries this value.
        LogUtils().d()
        // 迎車料金設定
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = getHireFee.totalFee.toInt()

        // 画面の配車料金を表示する
        displayPrice()

    }

    /**
     * 画面の配車料金表示
     */
    private fun displayPrice(){
        // 0 means no estimate and shows "-" in the yen label. Any other value is grouped with
        // String.format("%,d") and shown with the or-more label; for example, 12345 becomes 12,345
        // in a locale that groups with commas.
        if ( args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare == 0 ) {
            // 料金が 0 の場合、単独表示
            findViewById<TextView>( R.id.singlePrice ).text =
                getString( R.string.lbl_yen,"-" )
        } else {
            // 料金を取得
            val fareText = "${String.format( "%,d",args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare )}"
            // ～より上表示
            findViewById<TextView>( R.id.singlePrice ).text =
                getString( R.string.lbl_yen_or_more, fareText )
        }
    }

    /**
     * 受付ボタンのクリックリスナーを登録
     * @param view View
     */
    private fun setAcceptButtonOnClickListener(view: TextView) {
        LogUtils().d()
        // Taps go to startAcceptButtonActivity, which ignores them while isNowProcessing is true.
        view.setOnSingleClickListener {
            startAcceptButtonActivity()
        }
    }

    /**
     * 受付ボタン処理終了
     */
    private fun endAcceptButton() {
        // Ends a send attempt. Every failure dialog in the send path calls it on close, so the
        // button works again and the transit points and route order that orderRequest nulled are
        // put back.
        LogUtils().d()
        // 処理中フラグをOFFにする
        isNowProcessing = false
        // 送信前の経由地とルートを戻す
        restoreTransitPoints?.invoke()
        // Cleared so that a later endAcceptButton without a new send does not restore old lists.
        restoreTransitPoints = null
        LogUtils().d("クリック有効")
    }

    /**
     * 受付ボタン押下時の処理
     */
    private fun startAcceptButtonActivity() {
        // The flag is set before the progress dialog and before the input checks, so further taps
        // are ignored until endAcceptButton runs or the screen finishes with an order.
        LogUtils().d()
        /** 処理中チェック*/
        if (isNowProcessing) {
            // 処理中の場合、何もしない
            LogUtils().d("クリック無視")
            return
        }
        // 一旦処理中にする
        isNowProcessing = true
        LogUtils().d("クリック無効")
        // プログレス表示
        Utils.showProgress( this, layoutInflater, getString( R.string.title_quest_input_dialog ) )

        // When a check fails, isCheckInputData has already closed the progress and shown a dialog
        // whose close calls endAcceptButton. Returning here therefore leaves isNowProcessing true
        // until that dialog is closed.
        if (!isCheckInputData()) return

        // タクシー配車要求リクエストAPI呼び出し
        orderRequest()
    }


    /**
     * 入力チェック
     */
    private fun isCheckInputData(): Boolean {
        // The checks run in a fixed order and each is skipped once one has failed, so only the
        // first problem is reported. The order is: name, kana, contact number, email, car type,
        // car count, passenger count, capacity, start, end, end after start, departure,
        // destination.
        LogUtils().d()

        // チェックOKの場合にtrue
        var isCheck = true
        // ダイアログ：タイトル
        var title = ""
        // ダイアログ：メッセージ
        var message = ""

        // お客様
        // お客様氏名
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName.isNullOrBlank()) {
                title = getString(R.string.valid_title_ordername)
                message = getString(R.string.valid_message_ordername)
                isCheck = false
            }
        }
        // お客様氏名(フリガナ)
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName.isNullOrBlank()) {
                title = getString(R.string.valid_title_ordernamekana)
                message = getString(R.string.valid_message_ordernamekana)
                isCheck = false
            }
        }
        // お客様電話番号
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2.isNullOrBlank()) {
                title = getString(R.string.valid_title_orderphonenumber)
                message = getString(R.string.valid_message_orderphonenumber)
                isCheck = false
            }
        }
        // お客様メールアドレス
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email.isNullOrBlank()) {
                title = getString(R.string.valid_title_ordermail)
                message = getString(R.string.valid_message_ordermail)
                isCheck = false
            }
        }

        // 車両
        // 車種
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
                title = getString(R.string.valid_title_ordercartype)
                message = getString(R.string.valid_message_ordercartype)
                isCheck = false
            }
        }
        // 台数
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
                title = getString(R.string.valid_title_ordercarnumber)
                message = getString(R.string.valid_message_ordercarnumber)
                isCheck = false
            }
        }
        // 乗車人数
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
                title = getString(R.string.valid_title_orderpeoplenumber)
                message = getString(R.string.valid_message_orderpeoplenumber)
                isCheck = false
            }
        }
        // 乗車人数規定
        if (isCheck) {
            // Runs after the car count check, so numberCars is not -1 here. With a capacity of 4
            // and 2 cars, 9 passengers fail and 8 pass.
            if ((args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger)
                > (args!!.hireCarTypesObject!!.maxPassengersCapacity)
                    * (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars)
            ) {
                title = getString(R.string.valid_title_ordercarnumberregulations)
                message = getString(R.string.valid_message_ordercarnumberregulations)
                isCheck = false
            }
        }

        // ご利用
        // 利用日時
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
                title = getString(R.string.valid_title_orderdatetime)
                message = getString(R.string.valid_message_orderdatetime)
                isCheck = false
            }
        }
        // 利用終了日時
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
                title = getString(R.string.valid_title_orderenddatetime)
                message = getString(R.string.valid_message_orderenddatetime)
                isCheck = false
            }
        }
        // 利用終了日時規定
        if (isCheck) {
            // The two datetimes are compared as strings, so the order is lexicographic. An end
            // equal to the start also fails.
            if ((args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime)
                >= (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime)
            ) {
                title = getString(R.string.valid_title_orderenddatetimeregulations)
                message = getString(R.string.valid_message_orderenddatetimeregulations)
                isCheck = false
            }
        }

        // お迎え
        // 配車ポイント
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()) {
                title = getString(R.string.valid_title_orderpickuplocation)
                message = getString(R.string.valid_message_orderpickuplocation)
                isCheck = false
            }
        }

        // 行先
        // 配車ポイント
        if (isCheck) {
            // A destination is required only when isSameLocation is exactly false; null is treated
            // like true.
            if ((args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false) &&
                    (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress
                            .isNullOrBlank())) {
                title = getString(R.string.valid_title_orderendlocation)
                message = getString(R.string.valid_message_orderendlocation)
                isCheck = false
            }
        }

        // A failed check closes the progress and shows the first message. Its close button calls
        // endAcceptButton.
        if (!isCheck) {
            Utils.dismissProgress()
            Utils.showErrorDialog(this, title, message,
                getString(R.string.btn_close), { _, _ -> endAcceptButton() })
        }

        return isCheck
    }

    /**
     * 他社タクシー配車コールバック
     */
    private fun hireOrderDispatchCallback(result: ConnectionHelper.Companion.Result<HireOrderDispatchResult>) {
        // On success, polling starts directly on the thread the manager calls back on; only the
        // error dialog is posted to the UI thread.
        LogUtils().d(result.status.toString())
        var resultTitle: String = ""
        var resultMsg: String = ""
        val status = result.status
        val taxicompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // OTHER_ERROR is used when the response has no error code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        var order: HireOrderDispatchResult.HireResultOrder? = null
        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // success with a response yields the order to poll. success without a response is
                // handled as a failure.
                if (result.data?.success == true) {
                    if (result.data?.response != null) {
                        LogUtils().d("API処理成功:")
                        order = result.data?.response
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        resultTitle = Utils.getErrorTitle(this, taxicompanyCode, errorCode)
                        resultMsg = String.format(
                            getString(R.string.common_dialog_message_hireorderdispatcherror),
                            Utils.getErrorMessage(this, taxicompanyCode, errorCode)
                        )
                    }
                } else {
                    LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
                    //データ取得失敗
                    if (result.data?.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
                        // For DISPATCH_PROHIBITION, the server's own title and message are shown.
                        // They are force-unwrapped, so a missing response or missing text throws.
                        resultTitle = result.data!!.response!!.displayErrorTitle!!
                        resultMsg = result.data!!.response!!.displayErrorMessage!!
                    } else {
                        resultTitle = Utils.getErrorTitle(this, taxicompanyCode, errorCode)
                        resultMsg = String.format(
                            getString(R.string.common_dialog_message_hireorderdispatcherror),
                            Utils.getErrorMessage(this, taxicompanyCode, errorCode)
                        )
                    }

                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {

                val responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー401以外: $responseCode")
                resultTitle = Utils.getErrorTitle(this, taxicompanyCode, errorCode)
                resultMsg = String.format(
                    getString(R.string.common_dialog_message_hireorderdispatcherror),
                    Utils.getErrorMessage(this, taxicompanyCode, errorCode)
                )

            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")

                resultTitle = getString(R.string.common_dialog_title_connecterror)
                resultMsg = getString(R.string.common_dialog_message_hireorderdispatchtimeout)
            }
            else -> {}
        }
        if (order != null) {
            // Polling starts at count 1. getHireOrderingHistoryDetailCallback then decides whether
            // to ask again, show the result or cancel.
            isOrderRequest(order.orderId, 1)
        } else {
            // On the polling path the progress dialog stays up; here it is closed only because the
            // dispatch failed.
            runOnUiThread {
                Utils.dismissProgress()
                Utils.showErrorDialog(
                    this, resultTitle, resultMsg, getString(R.string.btn_close),
                    { dialogInterface, i ->
                        endAcceptButton()
                    }
                )
            }
        }
    }

    /**
     * 配車申し込み
     */
    private fun orderRequest() {
        // Changes the request in place before sending. The destination is dropped unless
        // isSameLocation is exactly false, and transit points are always sent as null. The route
        // order is dropped when it has no spots, applierName copies the kanji name, and line
        // breaks are removed from the memo and remarks.
        LogUtils().d()

        val pref = this.getSharedPreferences("MKtaxi", MODE_PRIVATE)

        //isSameLocationがfalse以外の場合は目的地を送らない
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation != false) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = null
        }

        // Both values are read before they are nulled below. The restoreTransitPoints closure then
        // puts these references back when endAcceptButton runs.
        val sentTransitPoints = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints
        val sentRouteOrder = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder
        restoreTransitPoints = {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = sentTransitPoints
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder = sentRouteOrder
        }

        //経由地が無い場合
        if ((args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints?.size ?: 0) == 0) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = null
        }

        // routeSpotsの確認
        if ((args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder?.routeSpots?.size ?: 0) == 0) {
            // A null or empty routeSpots drops the whole originalRouteOrder; for example, an order
            // with 0 spots is sent without it.
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder = null
        }

        //経由地は送らない
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = null

        //配車申込の場合申込者名を指定
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.applierName =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName

        //配車申込の場合メモの改行をなくす
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo?.replace(
                "\r", ""
            )?.replace("\n", "")
        // Both CR and LF are removed, so "a\r\nb" is sent as "ab"; null stays null.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks?.replace("\r", "")
                ?.replace("\n", "")

        //配車申込
        HireOrderDispatchManager(
            this,
            pref,
            args!!.hireOrderDispatchRequest!!,
            this::hireOrderDispatchCallback
        ).startProcess(
            Constans.PROCESS_NAME.HIRE_ORDER_DISPATCH, Constans.PROCESS_NAME.HIRE_ORDER_DISPATCH
        )
    }

    /**
     * 配車成功確認
     */
    private fun isOrderRequest(orderId: String, countSuccess: Int) {
        LogUtils().d(countSuccess.toString() + " 回目の確認")
        val pref = this.getSharedPreferences("MKtaxi", MODE_PRIVATE)
        val request =
            GetHireOrderingHistoryDetailRequest()
        // Each poll asks for the detail of the order id returned by the dispatch. count is passed
        // through the callback so the retry limit can be enforced.
        request.getHireOrderingHistoryDetail.appCompanyCode = "000001"
        request.getHireOrderingHistoryDetail.appKey = Utils.getAppKey(pref)
        request.getHireOrderingHistoryDetail.orderId = orderId
        request.getHireOrderingHistoryDetail.languageCode = LangUtil().GetLanguageCode()
        /**
         * 配車成功結果確認処理をかける
         */
        GetHireOrderingHistoryDetailManager(
            this, pref, request
        ) {
            getHireOrderingHistoryDetailCallback(it, orderId, countSuccess)
        }.startProcess(
            Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL,
            Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL
        )
    }


    /**
     * Input passed by the caller under KEY, and also saved inside BackUpData by
     * onSaveInstanceState. Its fields are read by almost every method of the screen.
     */
    class Args(override var activityID: Int) : CommonArgs.BaseArgs(activityID) {
        companion object {
            const val KEY = "InputOtherHireReservationInfoActivity.SendData"
        }

        /**
         * The card shown in the payment row, filled either from the default card or from the
         * payment screen.
         */
        var onlineCreditCard: GetCreditCardResult.CreditCard = GetCreditCardResult.CreditCard()
        /**
         * The number of registered cards from the last card lookup. While it is 0, the last-four
         * suffix is not shown.
         */
        var onlineCreditCardCount = 0
        /**
         * The chosen car type. Its capacity is used in the passenger check and its image, name and
         * limits in displayCarType, all through !!, so it must be non-null.
         */
        var hireCarTypesObject: GetCarTypesResult.HireCarTypesObject? = null
        /**
         * The order being built. The route-check screen may replace it as a whole.
         */
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
        /**
         * Set to false once onCreate has built the screen, and to true again in
         * onSaveInstanceState.
         */
        var firstFlag = false
    }


    /**
     * 予約状況確認コールバック
     *
     * @param result    結果
     * @param orderId   オーダーID
     * @param count     問い合わせ回数
     */
    private fun getHireOrderingHistoryDetailCallback(result: ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>, orderId: String, count: Int) {
        // Handles one poll result. A response without orderResult means the result is still
        // pending, and a timeout also keeps polling; any other failure shows an error dialog.
        LogUtils().d(result.status.toString())

        // 結果
        var response: GetHireOrderingHistoryDetailResult.GetHireOrderingHistoryDetailResponse? = null
        // エラータイトル
        var errorTitle = ""
        // エラーメッセージ
        var errorMessage = ""
        // タイムアウトフラグ
        var timeout = false

        // タクシー会社コード
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // エラーコード
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data?.success == true) {
                    if (result.data?.response != null) {
                        // 成功
                        LogUtils().d("API処理成功:")

                        // 結果退避
                        response = result.data?.response
                    } else {
                        // 失敗
                        LogUtils().d("API処理成功:レスポンス無し")

                        // エラータイトル、エラーメッセージ取得
                        errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    }
                } else {
                    // 失敗
                    LogUtils().d("API処理失敗: errorCode = " + result.data?.errorCode)

                    // エラータイトル、エラーメッセージ取得
                    errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // HTTPエラー401以外

                // レスポンスコード
                LogUtils().d("HTTPエラー401以外: " + ConnectionHelper.responseCode)

                // エラータイトル、エラーメッセージ取得
                errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // 未受信
                LogUtils().d("タイムアウト:")

                // タイムアウトフラグ立てる
                timeout = true

                // エラータイトル、エラーメッセージ取得
                errorTitle = getString(R.string.common_dialog_title_connecterror)
                errorMessage = getString(R.string.common_dialog_message_hireorderdispatchtimeout)
            }
            else -> {}
        }

        // A response whose orderResult is true shows the server's accepted texts, with built-in
        // strings when they are null, and closing that dialog returns orderId through
        // backActivityNext. false shows an order-failed dialog whose close calls endAcceptButton.
        if (response != null) {
            // Pending result: the current thread sleeps one second and then polls again, as long
            // as count is at most HIRE_ORDER_DISPATCH_RESULT_RETRY_COUNT. count starts at 1, so
            // with a limit of 3 there are four polls before cancelOrder runs.
            if (response.orderResult == null) {
                // 未受信

                if (count <= Constans.HIRE_ORDER_DISPATCH_RESULT_RETRY_COUNT) {
                    // 1秒待機
                    Thread.sleep(1000)

                    // 次の問い合わせ
                    isOrderRequest(orderId, count + 1)
                } else {
                    // オーダーキャンセル
                    cancelOrder(orderId)
                }
            } else {
                // 受信

                // UIスレッドで処理
                runOnUiThread {
                    // プログレスダイアログ閉じる
                    Utils.dismissProgress()

                    // 結果
                    if (response.orderResult!!) {
                        // 成功

                        // ダイアログタイトル
                        val dialogTitle =
                            response.viewInformation.dialogTitleWhenOrderAccepted
                                ?: getString(R.string.common_dialog_title_hireorderdispatchsuccess)
                        // ダイアログメッセージ
                        val dialogMessage =
                            response.viewInformation.dialogMessageWhenOrderAccepted
                                ?: getString(R.string.common_dialog_message_orderdispatchsuccess)

                        // ダイアログ表示
                        Utils.showDialog(
                            this@InputOtherHireReservationInfoActivity,
                            dialogTitle,
                            dialogMessage,
                            getString(R.string.btn_close),
                            { _, _ ->
                                // 次の画面へ
                                backActivityNext(orderId)
                            })
                    } else {
                        // 失敗

                        // エラータイトル
                        val errorTitle =
                            getString(R.string.common_dialog_title_connecterror)
                        // エラーメッセージ
                        val errorMessage = getString(R.string.common_dialog_message_orderfailed)

                        // ダイアログ表示
                        Utils.showErrorDialog(
                            this@InputOtherHireReservationInfoActivity,
                            errorTitle,
                            errorMessage,
                            getString(R.string.btn_close),
                            { _, _ ->
                                // アクティビティ終了処理
                                endAcceptButton()
                            })
                    }

                }
            }
        } else {
            // 失敗

            // UIスレッドで処理
            runOnUiThread {
                // A timeout retries after one second through the main looper instead of sleeping,
                // under the same count limit, and the progress stays open meanwhile. Any other
                // failure closes the progress and shows the error texts.
                if (timeout) {
                    // タイムアウトの場合、次の問い合わせ実施

                    if (count <= Constans.HIRE_ORDER_DISPATCH_RESULT_RETRY_COUNT) {
                        // 1秒後に次の問い合わせ
                        Handler(Looper.getMainLooper()).postDelayed({
                            isOrderRequest(orderId, count + 1)
                        }, 1000)
                    } else {
                        // オーダーキャンセル
                        cancelOrder(orderId)
                    }
                } else {
                    // プログレスダイアログ閉じる
                    Utils.dismissProgress()

                    // ダイアログ表示
                    Utils.showErrorDialog(
                        this@InputOtherHireReservationInfoActivity,
                        errorTitle,
                        errorMessage,
                        getString(R.string.btn_close),
                        { _, _ ->
                            // アクティビティ終了処理
                            endAcceptButton()
                        })
                }
            }
        }
    }

    /**
     * 予約キャンセル
     *
     * @param orderId   オーダーID
     */
    private fun cancelOrder(orderId: String) {
        // Cancels the order once polling has used up its retries without a result.
        LogUtils().d()

        // プリファレンス取得
        val preferences = getSharedPreferences("MKtaxi", 0)

        // リクエスト作成
        val request = CancelOrderRequest()
        // Only the app key and the order id are set on the cancel request.
        request.cancelOrder.appKey = Utils.getAppKey(preferences)
        request.cancelOrder.orderId = orderId

        // 予約キャンセル開始
        CancelOrderManager(this, preferences, request,
            { result -> cancelOrderCallback(result, orderId) }).startProcess()
    }

    /**
     * キャンセルコールバック
     *
     * @param result    結果
     * @param orderId   オーダーID
     */
    private fun cancelOrderCallback(result: ConnectionHelper2.Companion.Result<CancelOrderResult>, orderId: String) {
        // The cancel outcome is only logged. Whatever its status, the user sees the
        // connection-error title with the timeout message, and closing it calls endAcceptButton.
        LogUtils().d(result.status.toString() + ", orderId=" + orderId)

        runOnUiThread {
            // プログレスダイアログ閉じる
            Utils.dismissProgress()

            // エラータイトル
            val errorTitle = getString(R.string.common_dialog_title_connecterror)
            // エラーメッセージ
            val errorMessage = getString(R.string.common_dialog_message_timeout)

            // ダイアログ表示
            Utils.showErrorDialog(
                this, errorTitle, errorMessage, getString(R.string.btn_close),
                { _, _ ->
                    // アクティビティ終了処理
                    endAcceptButton()
                })
        }
    }

    /**
     * Replaces what getIntent returns. args are read from the intent only in restoreInstanceState,
     * so a new intent does not change the form already shown.
     */
    override fun onNewIntent(intent: Intent) {
        LogUtils().d()

        super.onNewIntent(intent)

        // intentセット
        setIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()

        super.onSaveInstanceState(outState)

        // 引継ぎデータ
        val backUpData = BackUpData()
        // backUpData holds the same Args object, not a copy, so setting firstFlag here also sets
        // it on the live args.
        backUpData.args = args
        backUpData.args!!.firstFlag = true

        // 引き継ぎデータ退避
        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    /**
     * 次画面に進む
     *
     */
    private fun nextActivity() {
        LogUtils().d()

    }

    /**
     * オーダーID返す
     *
     * @param orderId   オーダーID
     */
    private fun backActivityNext(orderId: String) {
        // Returns the accepted order id under Result.KEY with RESULT_OK, then finishes.
        LogUtils().d("orderId: $orderId")

        // 結果セット
        val result = Result()
        result.orderId = orderId

        // アクティビティ終了
        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * 前画面に戻る
     *
     */
    private fun backActivity() {
        // Returns an empty Result with RESULT_CANCELED. It is used by the back key and by the
        // option-error dialog.
        LogUtils().d()

        // 結果セット
        val result = Result()

        // アクティビティ終了
        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Back always leaves through backActivity, so the caller gets RESULT_CANCELED and an empty
     * Result.
     */
    override fun onBackPressed() {
        LogUtils().d()

        backActivity()
    }

}
