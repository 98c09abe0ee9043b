/*
 * Collects and checks the details of a golf-pack hire reservation, sends it as a dispatch request,
 * then polls the server until the order's outcome is known. All form state lives in
 * args.hireOrderDispatchRequest, which onCreate takes either from the saved-state bundle or from
 * the starting intent; each displayX method redraws one row from that object. Row taps open child
 * screens through ActivityResultLaunchers, and their handlers write the returned value back into
 * args before redrawing; location and option changes also call displayFee, which asks the server
 * for an estimate once every required field is filled. The accept button validates the form, sends
 * the request, then queries the order detail about once a second until a result arrives or the
 * retry limit leads to cancelOrder. The caller gets the outcome through setResult before finish,
 * with the order id on success.
 */
package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.Serializable
import java.util.ArrayList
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
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.HireTouchHelperCallback
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.HireViewAdapter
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

/**
 * Nearly every method dereferences args!! and args!!.hireOrderDispatchRequest!!, so both must be
 * non-null from restoreInstanceState onward, or those calls throw. The whole form is kept in that
 * one Serializable object so that onSaveInstanceState can store it in BackUpData and a restore
 * gets back exactly what the user had entered.
 */
class InputGolfPackReservationInfoActivity : BaseActivity() {
    /**
     * Set by restoreInstanceState before setContentView and null only until then. Result handlers
     * change the nested request in place instead of replacing args, and onSaveInstanceState stores
     * this same reference.
     */
    private var args: Args? = null

    /**
     * Launchers are created in property initializers because registerForActivityResult has to be
     * called before the activity reaches STARTED; registering later, for example inside a click
     * listener, throws. This one carries the kanji-name edit back from InputTextActivity to
     * onNameButtonResult.
     */
    private val nameButtonLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onNameButtonResult(it)
    }

    /**
     * Carries the kana-name edit back; onNameButtonKanaResult writes it into
     * passenger.passengerName and redraws that row.
     */
    private val nameButtonKanaLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onNameButtonKanaResult(it)
    }

    /**
     * This launcher carries the contact phone number kept in passenger.tel2 (see
     * startToDayAddressRowActivity), not an address.
     */
    private val toDayAddressRowLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onToDayAddressRowResult(it)
    }

    /**
     * Carries the edited e-mail address back; handleMailRowResult copies it into passenger.email.
     */
    private val mailRowLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        handleMailRowResult(it)
    }

    /**
     * Its handler, onDepartureAttensionResult, writes the returned text into departure.memo and
     * redraws no row.
     */
    private val departureAttensionRowLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onDepartureAttensionResult(it)
    }

    // 以前の経由地の削除時のコールバック
    private var stoppingCallback: () -> Unit = {
        this.enabledStoppingDelete()
    }

    // 以前の経由地の削除時のコールバック
    private var endStoppingCallback: () -> Unit = {
        this.enabledEndStoppingDelete()
    }

    /**
     * Passed to OptionViewAdapter in setOption and called from it. It pairs each acceptList
     * position with hireOptionsList by index, which works because setOption builds the adapter's
     * lists in hireOptionsList order. Example: acceptList [0, 1, 1] selects the
     * hireOptionSettingId of the second and third options. An empty selection is stored as null
     * rather than an empty list, so getFee then sends hireOptions as null. displayFee runs on
     * every call, so the estimate follows each option change.
     */
    private val optionViewAdapterCallback: () -> Unit = {
        /* リストビュー追加必須オプション関連処理 */
        val p_listViewOption = findViewById<RecyclerView>(R.id.listViewOption)
        val p_optionViewAdapter = p_listViewOption.adapter as OptionViewAdapter
        val l_optionList = p_optionViewAdapter.getdataSet()
        // オプション一覧の数を指定
        val count = p_optionViewAdapter.itemCount
        val hireOptions: ArrayList<HireOrderDispatchRequest.HireOptions> =
            ArrayList()
        for (i in 0 until count) {
            // Only a flag of exactly 1 counts as selected; setOption starts every flag at 0.
            val accept = l_optionList.acceptList[i]
            if (accept == 1) {
                val option = HireOrderDispatchRequest.HireOptions()
                option.hireOptionSettingId = hireOptionsList[i].hireOptionSettingId
                hireOptions.add(option)
            }
        }

        /*** 各種金額表示処理 ***/if (hireOptions.size == 0) {
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch
                .hireOptions = null
        } else {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch
                .hireOptions = hireOptions
        }
        displayFee()
    }


    /**
     * The order of setup matters. restoreInstanceState must come first because every display call
     * reads args; setContentView must come before any findViewById; and firstFlag is cleared only
     * after every row has been set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Logs "first" for a fresh start and "restore" when a saved bundle is present.
        LogUtils().d(if (savedInstanceState == null) {
            "first"
        } else "restore")
        super.onCreate(savedInstanceState)

        //ステートの復元処理
        restoreInstanceState(savedInstanceState)


        // 初期画面をセット
        setContentView(R.layout.input_gpreservation_layout)

        // 画面タイトル文字列設定
        setTabHeader(getString(R.string.input_golf_pack_reservation_info), Constans.HEADER_TYPE.GOLF_PACK)

        // メニュー非表示
        CommonFunction.menuHide(this)

        // 戻るボタン押下時の処理
        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }

        // The settings matched by company code and orderType supply the free text shown above and
        // below the form. findHireSettingsMaster returns an empty settings object when nothing
        // matches, and the elvis operators turn missing texts into empty strings.
        val companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val hireSetting = findHireSettingsMaster(companyCode, args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType)
        val topMessage = findViewById<AppCompatTextView>(R.id.topMessage)
        topMessage.text = hireSetting.topMessageForSmpOrder ?: ""
        val bottomMessage = findViewById<AppCompatTextView>(R.id.bottomMessage)
        bottomMessage.text = hireSetting.bottomMessageForSmpOrder ?: ""

        // タイトルからタクシー会社コード名を表示する。
        val company = findCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        val taxiCompanyCode = findViewById<AppCompatTextView>(R.id.taxiCompanyCode)
        // findCompanyMaster throws when the company code is missing from the cached master, so the
        // screen cannot be built for an unknown company.
        taxiCompanyCode.text = company.taxiCompanyName

        // 氏名
        val nameButton = findViewById<LinearLayout>(R.id.nameButton)
        setNameButtonOnClickListener(nameButton)

        // 氏名表示
        displayName()

        // 氏名（カナ）
        val nameButtonKana = findViewById<LinearLayout>(R.id.nameButtonKana)
        setNameButtonKanaOnClickListener(nameButtonKana)

        // 氏名（カナ）表示
        displayNameKana()

        // 電話番号表示
        val tellNumber = findViewById<AppCompatTextView>(R.id.tellNumber)
        // tel1 is only shown here; the editable contact number is tel2, on the row below.
        tellNumber.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel1

        // 現在地住所
        val toDayAddressRow = findViewById<LinearLayout>(R.id.toDayAddressRow)
        setToDayAddressRowOnClickListener(toDayAddressRow)
        displayToDayAddress()

        // メール
        val mailRow = findViewById<LinearLayout>(R.id.mailRow)
        setMailRowOnClickListener(mailRow)
        displayMail()

        // 決済方法
        val paymentMethodRow = findViewById<LinearLayout>(R.id.paymentMethodRow)
        val paymentMethodEdit = findViewById<ImageView>(R.id.paymentMethodEdit)
        val taxiCompanyCode2 = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // When neither online credit nor Tacpo settlement is enabled for the company, the row is
        // disabled and shows whatever paymentMethod already holds (0 after resetInputData).
        // Otherwise the edit icon and click listener are only added once getDefaultPaymentMethod's
        // request has finished, so the selector cannot open before the default method is settled.
        // That callback is wrapped in runOnUiThread because it touches views.
        val onlineCreditSettlementEnabled = onlineCreditSettlementEnabled(taxiCompanyCode2)
        val onlineTacpoSettlementEnabled = onlineTacpoSettlementEnabled(taxiCompanyCode2)
        if (!onlineCreditSettlementEnabled && !onlineTacpoSettlementEnabled) {
            paymentMethodRow.isEnabled = false
            paymentMethodEdit.visibility = View.INVISIBLE
            displayPaymentMethod()
        } else {
            getDefaultPaymentMethod {
                runOnUiThread {
                    paymentMethodEdit.visibility = View.VISIBLE
                    setPaymentMethodRowOnClickListener(paymentMethodRow)
                    displayPaymentMethod()
                }
            }
        }

        // 使用日時
        val orderTimeEdit = findViewById<ImageView>(R.id.orderTimeEdit)
        // Start time, end time, car type, car count, passenger count and golf bag count are fixed
        // on this screen. Their edit icons are hidden and no click listener is set, so these rows
        // only show values that came in through args.
        orderTimeEdit.visibility = View.INVISIBLE
        displayOrderTime()

        // 利用時間
        displayUsageTime()

        // 終了時間表示
        val orderEndTimeEdit = findViewById<ImageView>(R.id.orderEndTimeEdit)
        orderEndTimeEdit.visibility = View.INVISIBLE
        displayOrderEndTime()

        // ゴルフ場
        val orderGolfFieldRow = findViewById<LinearLayout>(R.id.orderGolfFieldRow)
        setGolfFieldRowOnClickListener(orderGolfFieldRow)
        displayGolfField()

        // 乗り込み場所
        val departureRow = findViewById<LinearLayout>(R.id.departureRow)
        setDepartureRowOnClickListener(departureRow)
        displayDeparture()

        // 乗り込み中継点
        val stoppingRow = findViewById<LinearLayout>(R.id.stoppingRow)
        // This block sets up the stops before the golf course. setStoppingList prepares the
        // RecyclerView, the adapter below is filled from toGolfCourseTransitPoints, and
        // enabledStoppingDelete enables the delete button only when that list has entries. The
        // list's !! needs it non-null, which resetInputData ensures on a fresh start by assigning
        // an empty list.
        setStoppingRowOnClickListener(stoppingRow)
        // 乗り込み中継点の設定
        setStoppingList()
        // 乗り込み中継点の削除ボタン
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        setStoppingDeleteOnClickListener(stoppingDelete)
        enabledStoppingDelete()
        // stoppingArgs is a template handed to the adapter as nextArgs together with
        // stoppingLauncher, so any result that comes back through stoppingLauncher is applied by
        // its handler. The company's default coordinates give the location picker a starting
        // point.
        val stoppingArgs = SelectHireLocationActivity.Args(0)
        stoppingArgs.firstFlag = true
        stoppingArgs.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        stoppingArgs.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        stoppingArgs.titleText = this.getString(R.string.title_text_other_start_stoped)
        stoppingArgs.expandingButtonText = this.getString(R.string.accept_text_other_start_stoped)
        stoppingArgs.specifyButtonText = this.getString(R.string.accept_up_text_other_start_stoped)
        stoppingArgs.hiremodeText = this.getString(R.string.common_dialog_text_departure_transitpoints)
        stoppingArgs.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        stoppingArgs.hiremode = Constans.HIRE_MODE.MODE_STOPPING
        stoppingArgs.typeName = "GolfPack"
        stoppingArgs.headerType = Constans.HEADER_TYPE.GOLF_PACK
        stoppingArgs.headerTitle = this.getString(R.string.select_hire_location_stop, this.getString(R.string.lbl_departure_transitpoints))
        val company2 = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        stoppingArgs.latitude = company2.defaultLatitude
        stoppingArgs.longitude = company2.defaultLongitude
        // stoppingCallback is handed to the adapter as deleteCallback; it re-runs
        // enabledStoppingDelete so the delete button is disabled once the list becomes empty.
        val adapter = HireViewAdapter(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.toGolfCourseTransitPoints!!, this)
        adapter.nextArgs = stoppingArgs
        adapter.nextLauncher = stoppingLauncher
        adapter.deleteCallback = stoppingCallback
        val listView = findViewById<RecyclerView>(R.id.listViewStopping)
        listView.adapter = adapter
        // A full notifyDataSetChanged after attaching the adapter binds every current entry.
        listView.adapter?.notifyDataSetChanged()

        // 乗り込み場所と目的地が同じか切り替えるボタン
        val equalSwitch = findViewById<Switch>(R.id.equalSwitch)
        // The listener is attached first and then displayEqualSwitch applies the stored
        // isSameLocation. displayEqualSwitch also sets visibility itself instead of relying on the
        // listener to fire.
        setEqualSwitchOnClickListener(equalSwitch)
        displayEqualSwitch()

        // 目的地
        val destinationRow = findViewById<LinearLayout>(R.id.destinationRow)
        setDestinationRowOnClickListener(destinationRow)
        displayDestination()

        // 目的地経由地点
        val endStoppingRow = findViewById<LinearLayout>(R.id.endStoppingRow)
        // The same pattern as the stops before the golf course, this time for transitPoints (the
        // stops before the final destination), with endStoppingLauncher, endStoppingCallback and
        // MODE_END_STOPPING.
        setEndStoppingRowOnClickListener(endStoppingRow)
        // 目的地経由地点の設定
        setEndStoppingList()
        // 目的地経由点の削除ボタン
        val endStoppingDelete = findViewById<AppCompatTextView>(R.id.endStoppingDelete)
        setEndStoppingDeleteOnClickListener(endStoppingDelete)
        enabledEndStoppingDelete()
        val endStoppingArgs = SelectHireLocationActivity.Args(0)
        endStoppingArgs.firstFlag = true
        endStoppingArgs.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        endStoppingArgs.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        endStoppingArgs.titleText = this.getString(R.string.title_text_other_end_stoped)
        endStoppingArgs.expandingButtonText = this.getString(R.string.accept_text_other_end_stoped)
        endStoppingArgs.specifyButtonText = this.getString(R.string.accept_up_text_other_end_stoped)
        endStoppingArgs.hiremodeText = this.getString(R.string.common_dialog_text_destination_transitpoints)
        endStoppingArgs.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        endStoppingArgs.hiremode = Constans.HIRE_MODE.MODE_END_STOPPING
        endStoppingArgs.typeName = "GolfPack"
        endStoppingArgs.headerType = Constans.HEADER_TYPE.GOLF_PACK
        endStoppingArgs.headerTitle = this.getString(R.string.select_hire_location_stop, this.getString(R.string.lbl_destination_transitpoints))
        val company3 = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        endStoppingArgs.latitude = company3.defaultLatitude
        endStoppingArgs.longitude = company3.defaultLongitude
        val endAdapter = HireViewAdapter(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!, this)
        endAdapter.nextArgs = endStoppingArgs
        endAdapter.nextLauncher = endStoppingLauncher
        endAdapter.deleteCallback = endStoppingCallback
        val endStoppingListView = findViewById<RecyclerView>(R.id.listViewEndStopping)
        endStoppingListView.adapter = endAdapter
        endStoppingListView.adapter?.notifyDataSetChanged()

        // 車種を編集するボタン
        val carSelectEdit = findViewById<ImageView>(R.id.carSelectEdit)
        carSelectEdit.visibility = View.INVISIBLE
        // 車種表示
        displayCarType()

        // 台数編集リンク
        val unitEdit = findViewById<ImageView>(R.id.unitEdit)
        unitEdit.visibility = View.INVISIBLE
        displayNumberCar()

        // 人数編集リンク
        val peopleEdit = findViewById<ImageView>(R.id.peopleEdit)
        peopleEdit.visibility = View.INVISIBLE
        displayNumberPassenger()

        // 袋数編集リンク
        val golfbagEdit = findViewById<ImageView>(R.id.golfbagEdit)
        golfbagEdit.visibility = View.INVISIBLE
        displayNumberGolfBag()

        // 伝言と車種などの補足
        val attensionRow = findViewById<LinearLayout>(R.id.attensionRow)
        setAttensionRowOnClickListener(attensionRow)
        displayAttension()

        // オプション生成
        initializeOption()

        // 料金
        displayPrice()

        // 送信ボタン
        val acceptButton = findViewById<TextView>(R.id.acceptButton)
        // The accept button is the only path that submits the order; see
        // startAcceptButtonActivity.
        setAcceptButtonOnClickListener(acceptButton)

        // Cleared once setup has finished; onSaveInstanceState sets it back to true on the same
        // args object before saving.
        args!!.firstFlag = false
    }


    /**
     * Activityの状態を復帰させるための添付データ
     *
     */
    class BackUpData : Serializable {
        /** データの引数 */
        var args: Args? = null

        /** キー */
        companion object {
            /**
             * Bundle key under which the saved args are stored; restoreInstanceState looks for it
             * to tell a restore from a fresh start.
             */
            const val KEY = "InputGolfPackReservationInfoActivity.BackUp"
        }
    }


    /** privateメソッド */

    /**
     * デバック設定を行う
     */
    private fun setDebugData() {
        LogUtils().d()

        /** 出発地情報 */
        args!!.hireOrderDispatchRequest!!.let {
            val departure: String? = it.hireOrderDispatch.departure.displayAddress
            if (departure == null || departure.isBlank()) {

                // デバックデータ（白川公園）
                if (it.hireOrderDispatch.taxiCompanyCode != "260001") {
                    // ページャ配車依頼に無い情報を直接設定
                    it.hireOrderDispatch.departure.apply {
                        // 表示用住所
                        displayAddress = "白川公園"
                        // 住所
                        address = "愛知県名古屋市中区栄２丁目１７"
                        // 緯度
                        locationPoint.location.lat = 35.16407700649107
                        // 経度
                        locationPoint.location.lon = 136.89968997007603
                        // 追加情報
                        memo = null

                        // ランドマークかどうか
                        isLandmark = true

                        // ランドマークID
                        landmarkId = 93
                    }
                }

            }
        }

        /** 目的地情報 */
        args!!.hireOrderDispatchRequest!!.let {
            it.hireOrderDispatch.golfCourseOrder?.apply {
                val destination: String? = this.displayAddress
                if (destination == null || destination.isBlank()) {

                    // デバックデータ（ここ場）
                    if (it.hireOrderDispatch.taxiCompanyCode != "260001") {
                        // ページャ配車依頼に無い情報を直接設定
                        this.apply {
                            // 表示用住所
                            displayAddress = "ここ場"
                            // 住所
                            address = null
                            // 緯度
                            locationPoint.location.lat = 35.171599658648_084
                            // 経度
                            locationPoint.location.lon = 136.883998364210_1
                            // 追加情報
                            memo = null

                            // ランドマークかどうか
                            isLandmark = false

                            // ランドマークID
                            landmarkId = null
                        }
                    }
                }
            }
        }

        // 出発地を表示
        displayDeparture()

        // 目的地を表示
        displayGolfField()
    }

    /**
     * UserDBからユーザー情報を検索する
     *
     * [context]={@link Context}
     * @return {@link GetUserResult.ResponseUser}
     */
    private fun findUserInfo(
        context: Context
    ): GetUserResult.ResponseUser? {
        // Returns the user cached in preferences by UserDataStore, or null; resetInputData asserts
        // that it is non-null.
        LogUtils().d()

        return UserDataStore(context).getUserDataFromPreference()
    }

    /**
     * AppDBから法人・Taxi予約会社マスタデータを検索する
     *
     * [companyCode]=法人・Taxi会社コード
     * @return {@link GetAppMasterResult.TaxiCompanies}
     */
    private fun findCompanyMaster(
        companyCode: String
    ): GetAppMasterResult.TaxiCompanies {
        // Searches the app master held by ActivityList. A missing response, a missing company list
        // or no matching code all end in a NullPointerException from !!, so callers never receive
        // null.
        val response: GetAppMasterResult.ResultAppMaster? = ActivityList.getMaster(this).response
        return response!!.taxiCompanies!!.find {
            it.taxiCompanyCode == companyCode
        }!!
    }

    /**
     * AppDBからハイヤー会社マスタデータを検索する
     *
     * [companyCode]=法人・Taxi会社コード
     * @return {@link GetAppMasterResult.HireCompanies}
     */
    private fun findHireCompanyMaster(
        companyCode: String
    ): GetAppMasterResult.HireCompanies {
        LogUtils().d()

        // Unlike findCompanyMaster, a missing hireCompanies list gives an empty HireCompanies with
        // its default coordinates. A list that exists but lacks the code still throws from the !!
        // below.
        val hireCompanies = ActivityList.getMaster(this).response?.hireCompanies
        if (hireCompanies != null) {
            return hireCompanies.find {
                it.companyCode == companyCode
            }!!
        }
        return GetAppMasterResult.HireCompanies()
    }

    /**
     * AppDBからハイヤー会社予約利用マスタデータを検索する
     *
     * [taxiCompanyCode] = 配車依頼を送信する法人・Taxi予約会社コード
     * [apiItemId] = ハイヤー予約種類
     * @return {@link GetAppMasterResult.HireSettings}
     */
    private fun findHireSettingsMaster(
        taxiCompanyCode: String,
        apiItemId: Int
    ): GetAppMasterResult.HireSettings {
        LogUtils().d()

        // forEach is inline, so return it leaves findHireSettingsMaster with the first setting
        // whose orderType equals apiItemId. A null anywhere along the chain, or no match, falls
        // through to an empty HireSettings.
        ActivityList.getMaster(this).response?.hireCompanies?.find {
            it.companyCode == taxiCompanyCode
        }?.hireSettings?.forEach {
            if (it.orderType == apiItemId) {
                return it
            }
        }

        return GetAppMasterResult.HireSettings()
    }

    /**
     * Activityの状態を復帰させる
     *
     * [savedInstanceState]={@link Bundle}
     */
    private fun restoreInstanceState(
        savedInstanceState: Bundle?
    ) {
        // A bundle containing BackUpData.KEY means a restore: the saved args are taken as they are
        // and the reset is skipped, so the user's edits survive. Otherwise args is read from the
        // starting intent and resetInputData overwrites the user-related fields.
        LogUtils().d()

        // Activityからの復帰時
        if (savedInstanceState != null &&
            savedInstanceState.keySet().contains(BackUpData.KEY)) {
            (savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData).let {
                args = it.args
            }
            return
        }

        // The literal key equals Args.KEY. A missing extra or one of another type makes this cast
        // throw, so the caller must always supply Args.
        args = intent.getSerializableExtra("InputGolfPackReservationInfoActivity.SendData") as Args

        resetInputData()
    }

    /**
     * Prefills kanji name, kana name and contact number from the cached user and clears remarks,
     * departure, destination, golf course and both stop lists. It sets isSameLocation to false and
     * estimateFare and paymentMethod to 0. The e-mail is copied only when userInfo.emailStatus is
     * true and is left blank otherwise, so isCheckInputData will ask for one. Values such as
     * reserveDatetime, endDatetime, carTypeId and the counts are not touched and keep what came in
     * the intent.
     */
    private fun resetInputData() {
        LogUtils().d()
        // ユーザー情報からリズベーションの入力情報をリセットする。
        val userInfo = findUserInfo(this)!!
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName = userInfo.kanjiName ?: ""
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = userInfo.passengerName ?: ""
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 = userInfo.phoneNumber ?: ""
        if (userInfo.emailStatus) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = userInfo.email ?: ""
        } else {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = ""
        }
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = ""
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = HireOrderDispatchRequest.LocationSet()
        // The lists are set to empty lists rather than null because onCreate and the stop handlers
        // dereference them with !!.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = ArrayList()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = HireOrderDispatchRequest.LocationSet()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = false
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.golfCourseOrder = HireOrderDispatchRequest.GolfLocationSet()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.toGolfCourseTransitPoints = ArrayList()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = 0
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = 0
    }

    private fun setNameButtonOnClickListener(itemView: LinearLayout) {
        LogUtils().d()
        itemView.setOnSingleClickListener {
            startNameButtonActivity()
        }
    }

    private fun startNameButtonActivity() {
        LogUtils().d()
        // Each text row follows the same round trip: a fresh InputTextActivity.Args whose
        // initialText is the current value goes out, and the child returns the edited Args under
        // the same extra key, whose initialText becomes the new value.
        val inputArgs = InputTextActivity.Args(0)
        inputArgs.firstFlag = true
        inputArgs.initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName
        inputArgs.textHint =getString(R.string.golfpack_username_label_example)
        inputArgs.explanation = getString(R.string.golfpack_username_label_explain)
        inputArgs.settingNumber = Constans.INPUT_TEXT_TYPE.NAME
        inputArgs.typeName = "GolfPack"
        inputArgs.isFilters = false
        inputArgs.headerType = Constans.HEADER_TYPE.GOLF_PACK
        inputArgs.headerTitle = getString(R.string.dlg_titleNameOfRepresentativeInput)
        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", inputArgs as Serializable)
        nameButtonLauncher.launch(intent)
    }

    private fun onNameButtonResult(activityResult: ActivityResult?) {
        // A cancelled result, null data or a missing extra leaves kanjiName unchanged; an extra of
        // another type would make the cast throw.
        if (activityResult != null && activityResult.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            activityResult.data?.let {
                it.getSerializableExtra("InputTextActivity.SendData")?.let { extra ->
                    val data = extra as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName = data.initialText
                    displayName()
                }
            }
        }
    }

    /**
     * Redraws only from args, so it can be called at any time and always shows the stored value.
     */
    private fun displayName() {
        LogUtils().d()
        findViewById<AppCompatTextView>(R.id.orderName).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName
    }

    private fun setNameButtonKanaOnClickListener(itemView: LinearLayout) {
        LogUtils().d()
        itemView.setOnSingleClickListener {
            startNameButtonKanaActivity()
        }
    }

    private fun startNameButtonKanaActivity() {
        LogUtils().d()
        val inputArgs = InputTextActivity.Args(0)
        inputArgs.firstFlag = true
        inputArgs.initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName
        inputArgs.textHint =getString(R.string.golfpack_usernamekana_label_example)
        inputArgs.explanation = getString(R.string.golfpack_usernamekana_label_explain)
        inputArgs.settingNumber = Constans.INPUT_TEXT_TYPE.KANA_NAME
        inputArgs.typeName = "GolfPack"
        inputArgs.isFilters = false
        inputArgs.headerType = Constans.HEADER_TYPE.GOLF_PACK
        inputArgs.headerTitle = getString(R.string.dlg_titleKanaNameOfRepresentativeInput)
        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", inputArgs as Serializable)
        nameButtonKanaLauncher.launch(intent)
    }

    private fun onNameButtonKanaResult(activityResult: ActivityResult?) {
        // Same handling as onNameButtonResult, writing passengerName instead of kanjiName.
        if (activityResult != null && activityResult.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            activityResult.data?.let {
                it.getSerializableExtra("InputTextActivity.SendData")?.let { extra ->
                    val data = extra as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = data.initialText
                    displayNameKana()
                }
            }
        }
    }

    private fun displayNameKana() {
        LogUtils().d()
        findViewById<AppCompatTextView>(R.id.orderNameKana).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName
    }

    private fun setToDayAddressRowOnClickListener(itemView: LinearLayout) {
        LogUtils().d()
        itemView.setOnSingleClickListener {
            startToDayAddressRowActivity()
        }
    }

    private fun startToDayAddressRowActivity() {
        LogUtils().d()
        val inputArgs = InputTextActivity.Args(0)
        inputArgs.firstFlag = true
        // The contact row edits tel2 using the PHONENUMBER input type; unlike the name rows,
        // isFilters is left at the default of InputTextActivity.Args.
        inputArgs.initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2
        inputArgs.textHint =getString(R.string.golfpack_usertel2_label_example)
        inputArgs.explanation = getString(R.string.golfpack_usertel2_label_explain)
        inputArgs.settingNumber = Constans.INPUT_TEXT_TYPE.PHONENUMBER
        inputArgs.typeName = "GolfPack"
        inputArgs.headerType = Constans.HEADER_TYPE.GOLF_PACK
        inputArgs.headerTitle = getString(R.string.dlg_titleContactInput)
        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", inputArgs as Serializable)
        toDayAddressRowLauncher.launch(intent)
    }

    private fun onToDayAddressRowResult(activityResult: ActivityResult?) {
        if (activityResult != null && activityResult.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            activityResult.data?.let {
                it.getSerializableExtra("InputTextActivity.SendData")?.let { extra ->
                    val data = extra as InputTextActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 = data.initialText
                    displayToDayAddress()
                }
            }
        }
    }

    private fun displayToDayAddress() {
        LogUtils().d()
        findViewById<AppCompatTextView>(R.id.toDayAddress).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2
    }

    private fun setMailRowOnClickListener(itemView: LinearLayout) {
        LogUtils().d()
        itemView.setOnSingleClickListener {
            startMailRowActivity()
        }
    }

    private fun startMailRowActivity() {
        LogUtils().d()
        val inputArgs = InputTextActivity.Args(0)
        inputArgs.firstFlag = true
        inputArgs.initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email
        inputArgs.textHint =getString(R.string.golfpack_useremail_label_example)
        inputArgs.explanation = getString(R.string.golfpack_useremail_label_explain)
        inputArgs.settingNumber = Constans.INPUT_TEXT_TYPE.MAIL_ADDLESS
        inputArgs.typeName = "GolfPack"
        // Only the e-mail input, among the passenger fields, lets the child screen return an empty
        // value; isCheckInputData still blocks submission while the e-mail is blank.
        inputArgs.isAllowedEmpty = true
        inputArgs.isFilters = false
        inputArgs.headerType = Constans.HEADER_TYPE.GOLF_PACK
        inputArgs.headerTitle =getString(R.string.lbl_mail_in_userinfo)
        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", inputArgs as Serializable)
        mailRowLauncher.launch(intent)
    }

    //region データ定義
    class Result : Serializable {
        /**
         * Extra key under which the caller finds the Result put there by backActivity or
         * backActivityNext.
         */
        companion object {
            const val KEY = "InputGolfPackReservationInfoActivity.Result"

        }

        /**
         * Stays empty when the screen is left without a confirmed order (backActivity);
         * backActivityNext fills it with the accepted order's id.
         */
        var orderId: String = ""
    }

    //endregion
    //region アクティビティが持つ変数

    //endregion
    //region アクティビティが持つ変数
    private val paymentMethodRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                // On RESULT_OK with the extra present, stores the selected method's id and
                // authAccountId in the request and the card object on args. A cancel, null data or
                // a missing extra changes nothing. The card lives on args rather than in the
                // request because displayPaymentMethod only needs its last digits for display.
                RESULT_OK -> {
                    result.data?.let { data ->
                        LogUtils().d("RESULT_OK")
                        // return@registerForActivityResult leaves only this lambda, not the
                        // activity.
                        val resultData = data.getSerializableExtra("SelectPaymentMethodActivity.ActivityResultArgs") ?: return@registerForActivityResult
                        val activityResultArgs = resultData as SelectPaymentMethodActivity.ActivityResultArgs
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
        // A null result is ignored; only RESULT_OK with data and the extra present updates the
        // e-mail.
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
        // The app key is read from the "MKtaxi" preferences with an empty default, and the
        // language code comes from LangUtil.
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val getCreditCardRequest = GetCreditCardRequest()
        getCreditCardRequest.getCreditCard.apply {
            appKey = sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
            languageCode = LangUtil().GetLanguageCode()
        }
        // GetCreditCardManager hands its result to getDefaultPaymentMethodCallback, which calls
        // the passed callback at the end of every branch, so the payment row is always finished
        // off.
        GetCreditCardManager(this, sharedPreferences,getCreditCardRequest) { r ->
            getDefaultPaymentMethodCallback(r, callback)
        }.startProcess()
    }

    /**
     * Chooses the method to preselect. The server's default is kept only when the company has that
     * settlement enabled; otherwise, and on any API or HTTP failure, it falls back to
     * InCarSettlement. For a card default, the card flagged isDefault supplies authAccountId; if
     * several are flagged the last one wins, and if none is flagged authAccountId keeps its
     * previous value. A default that maps to none of the three listed cases leaves paymentMethod
     * as it was.
     */
    private fun getDefaultPaymentMethodCallback(result: ConnectionHelper2.Companion.Result<GetCreditCardResult>, callback: () -> Unit) {
        LogUtils().d()
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功: ")
                    val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
                    val defaultPaymentMethod = result.data!!.response!!.defaultPaymentMethod
                    when (PaymentMethods.valueOf(defaultPaymentMethod)) {
                        PaymentMethods.InCarSettlement -> {
                            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                        }

                        PaymentMethods.OnlineCreditCardSettlement -> {
                            if (onlineCreditSettlementEnabled(taxiCompanyCode)) {
                                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = defaultPaymentMethod
                                // The card count is stored so that displayPaymentMethod only shows
                                // last digits when the user actually has cards.
                                args!!.onlineCreditCardCount = result.data!!.response!!.creditCards.size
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
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                }
            }

            else -> {
                LogUtils().d("Http失敗: ")
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
            }
        }
        // Called after every branch, including failures, so onCreate's payment-row setup always
        // runs.
        callback()
    }

    private fun setPaymentMethodRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startPaymentMethodRowActivity()
        }
    }

    /**
     * The selector receives which online methods the company allows and the currently stored
     * method; its result comes back through paymentMethodRowLauncher.
     */
    private fun startPaymentMethodRowActivity() {
        LogUtils().d()
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val startArgs = SelectPaymentMethodActivity.ActivityStartArgs().apply {
            headerType = Constans.HEADER_TYPE.GOLF_PACK
            onlineCreditCardSettlementEnabled = onlineCreditSettlementEnabled(taxiCompanyCode)
            onlineTacpoSettlementEnabled = onlineTacpoSettlementEnabled(taxiCompanyCode)
            defaultSelectedPaymentMethod = PaymentMethods.valueOf(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod)
        }
        val intent = Intent(this, SelectPaymentMethodActivity::class.java).apply {
            putExtra("SelectPaymentMethodActivity.ActivityStartArgs", startArgs)
        }
        paymentMethodRowLauncher.launch(intent)
    }

    /**
     * True only when the company master lists the HIRE_ONLINE_SETTLEMENT service and marks it
     * enabled; a null service list or a missing entry gives false.
     */
    private fun onlineCreditSettlementEnabled(companyCode: String): Boolean {
        LogUtils().d()
        val services = findCompanyMaster(companyCode).services ?: return false
        val service = services.find { it.serviceId == Constans.SERVICE_ID.HIRE_ONLINE_SETTLEMENT.value }
            ?: return false
        return service.enabled
    }

    /**
     * Same rule as onlineCreditSettlementEnabled, for the HIRE_TACPO_SETTLEMENT service.
     */
    private fun onlineTacpoSettlementEnabled(companyCode: String): Boolean {
        LogUtils().d()
        val services = findCompanyMaster(companyCode).services ?: return false
        val service = services.find { it.serviceId == Constans.SERVICE_ID.HIRE_TACPO_SETTLEMENT.value }
            ?: return false
        return service.enabled
    }

    /**
     * A stored value of -1 shows blank text; every other value goes through
     * PaymentMethods.valueOf. Values that match none of the three listed methods leave the text as
     * it was.
     */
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
                            // The suffix is added only when the stored card has digits and
                            // onlineCreditCardCount > 0. takeLast(4) keeps the final four
                            // characters even if more are stored, e.g. "ab1234" gives "1234".
                            tmpMethod = getString(R.string.payment_method_online_creditcard_settlement_4digits, args!!.onlineCreditCard.cardNoLast4Digits!!.takeLast(4))
                        }
                        findViewById<AppCompatTextView>(R.id.paymentMethod).apply {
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

    // ============================================
    // メンバ変数
    // ============================================

    // ゴルフ場画面ランチャー
    private val golfFieldLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onGolfFieldResult(result)
        }

    // 出発位置画面ランチャー
    private val departureLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onDepartureResult(result)
        }

    // ============================================
    // オーダー表示
    // ============================================

    // 注文時刻表示
    private fun displayOrderTime() {
        // A null or blank reserveDatetime shows empty text; otherwise the ISO value goes through
        // Utils.isoToOrderTime and is formatted by Utils.getDayTimesString.
        LogUtils().d()

        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
            findViewById<AppCompatTextView>(R.id.orderTime).text = ""
        } else {
            // 注文時刻を編集する
            findViewById<AppCompatTextView>(R.id.orderTime).text = Utils.getDayTimesString(Utils.isoToOrderTime(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime))
        }
    }

    // 使用時間表示
    private fun displayUsageTime() {
        // Needs both start and end. The difference from Utils.diffTimeIso, converted with toInt,
        // is split into its /60 and %60 parts; e.g. 150 gives getTimesString(2, 30).
        LogUtils().d()

        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank() || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            findViewById<AppCompatTextView>(R.id.usageTime).text = ""
        } else {
            // 使用時間を取得
            val iTime = Utils.diffTimeIso(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime,
                                      args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime,
                                      2).toInt()

            findViewById<AppCompatTextView>(R.id.usageTime).text = Utils.getTimesString(
                    iTime / 60, iTime % 60)
        }
    }

    // 終了時刻表示
    private fun displayOrderEndTime() {
        // Same formatting as displayOrderTime, applied to endDatetime.
        LogUtils().d()

        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            findViewById<AppCompatTextView>(R.id.endTime).text = ""
        } else {
            // 終了時刻を編集する
            findViewById<AppCompatTextView>(R.id.endTime).text = Utils.getDayTimesString(Utils.isoToOrderTime(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime))
        }
    }

    // ============================================
    // ゴルフ場選択
    // ============================================

    // ゴルフ場行タッチ
    private fun setGolfFieldRowOnClickListener(row : LinearLayout) {
        LogUtils().d()

        row.setOnSingleClickListener {
            startGolfFieldRowActivity()
        }
    }

    // ゴルフ場行画面起動
    private fun startGolfFieldRowActivity() {
        // The current golfCourseOrder is passed as locationset so the picker opens on the existing
        // choice; the company's default coordinates serve as the start point.
        LogUtils().d()

        // 画面起動
        val golfpackArgs = SelectGolfPackLocationActivity.Args(0).apply {
            firstFlag = true
            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode           // 事業者コード
            reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime       // 予約日時
            titleText = getString(R.string.title_text_other_golf)       // タイトル
            expandingButtonText = getString(R.string.accept_text_other_golf)
            specifyButtonText =getString(R.string.accept_up_text_other_golf)
            hiremodeText = getString(
                R.string.common_dialog_text_golfcourseorder
            )
            locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.golfCourseOrder           // ロケーション設定

            hiremode = Constans.HIRE_MODE.MODE_GOLF     // ハイヤーモード
            typeName = "GolfPack"

            val hireCompanyMaster = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)    // 事業者情報

            // マスタからデフォルト会社緯度経度を設定
            latitude = hireCompanyMaster.defaultLatitude
            longitude = hireCompanyMaster.defaultLongitude


        }
        val i = Intent(this, SelectGolfPackLocationActivity::class.java)
        i.putExtra("SelectGolfPackLocationActivity.SendData", golfpackArgs)
        golfFieldLauncher.launch(i)
    }

    // ゴルフ場画面からの戻り
    private fun onGolfFieldResult(result: ActivityResult) {
        // On RESULT_OK with Args returned, golfCourseOrder is replaced by its locationset, and the
        // !! throws if the child returned none. This handler does not call displayFee, and the fee
        // request built in getFee has no golf-course field.
        if (result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")

            // 引数を取得
            val golfpackArgs =
                    result.data?.getSerializableExtra("SelectGolfPackLocationActivity.SendData") as SelectGolfPackLocationActivity.Args?
            if (golfpackArgs != null) {
                // 予約情報に展開する
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.golfCourseOrder = golfpackArgs.locationset!!

                // ゴルフ場名を表示
                displayGolfField()
            }
        }
    }

    // ゴルフ場名表示
    private fun displayGolfField() {
        LogUtils().d()

        // A null golfCourseOrder or displayAddress shows empty text.
        findViewById<AppCompatTextView>(R.id.orderGolfField).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.golfCourseOrder?.displayAddress ?: ""
    }

    // ============================================
    // 出発行選択
    // ============================================

    // 出発行タッチ
    private fun setDepartureRowOnClickListener(row: LinearLayout) {
        LogUtils().d()
        row.setOnSingleClickListener {
            startDepartureRowActivity()
        }
    }

    // 出発行画面起動
    private fun startDepartureRowActivity(){
        // Opens the picker in MODE_START on the current departure. stackPosition -1 marks a single
        // location rather than a list entry.
        LogUtils().d()

        // 画面起動
        val selectArgs = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true
            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode           // 事業者コード
            reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime       // 予約日時
            titleText = getString(R.string.title_text_other_start)
            expandingButtonText = getString(R.string.accept_text_other_start)
            specifyButtonText = getString(R.string.accept_up_text_other_start)
            hiremodeText = getString(R.string.common_dialog_text_departure)
            locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure               // ロケーション設定

            stackPosition = -1
            orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_START
            typeName = "GolfPack"
            headerType = Constans.HEADER_TYPE.GOLF_PACK
            headerTitle = getString(R.string.select_hire_location_pickup)


            val hireCompanyMaster = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)    // 事業者情報

            // マスタからデフォルト会社緯度経度を設定
            latitude = hireCompanyMaster.defaultLatitude
            longitude = hireCompanyMaster.defaultLongitude


        }
        val i = Intent(this, SelectHireLocationActivity::class.java)
        i.putExtra("SelectHireLocationActivity.SendData", selectArgs)
        departureLauncher.launch(i)
    }

    // 出発位置画面からの戻り
    private fun onDepartureResult(result: ActivityResult) {
        // On RESULT_OK with Args returned, departure is replaced and the returned pickupLocation
        // is copied into memo only when memo is blank, so an existing memo is never overwritten.
        // displayFee runs on any RESULT_OK, even without Args. displayResetStoppingDelete runs on
        // every result, cancel included, taking the first stop list out of delete mode.
        if (result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")

            // 引数を取得
            val selectArgs =
                    result.data?.getSerializableExtra("SelectHireLocationActivity.SendData") as SelectHireLocationActivity.Args?
            if (selectArgs != null) {
                // 予約情報に展開する
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = selectArgs.locationset!!

                // 出発地点を表示
                displayDeparture()

                // 表示内容があれば編集
                if ((selectArgs.pickupLocation.isNullOrBlank() == false) &&
                    (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo.isNullOrBlank())
                ){
                    // メモがなければ
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = selectArgs.pickupLocation
                }

            }

            // 金額を表示
            displayFee()
        }

        // Runs whatever the result code was.
        displayResetStoppingDelete()
    }

    // 出発地点表示
    private fun displayDeparture() {
        LogUtils().d()

        // A null displayAddress is shown as empty text by the TextView.
        findViewById<AppCompatTextView>(R.id.departurePoint).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress
    }

    // 出発位置注意事項画面からの戻り
    private fun onDepartureAttensionResult(result: ActivityResult) {
        // The returned text replaces departure.memo only on RESULT_OK with the extra present.
        if (result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")

            // 引数を取得
            val textArgs =
                    result.data?.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args?
            if (textArgs != null) {
                // 予約情報に展開する
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = textArgs.initialText
            }
        }
    }


    /**
     * 経由地設定ボタンの処理(子画面終了)
     */
    private val stoppingLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            // 設定OK
            if (null != result && Activity.RESULT_OK == result.resultCode) {
                // On RESULT_OK with Args returned, stackPosition -1 appends locationset and any
                // other value replaces that index; an index outside the list throws. Example: list
                // [A, B] with stackPosition 1 and C gives [A, C], while -1 gives [A, B, C].
                // enabledStoppingDelete then updates the button. displayResetStoppingDelete, which
                // runs even on cancel, leaves delete mode and rebinds the adapter so the change
                // appears.
                LogUtils().d("RESULT_OK")

                val data = result.data
                data?.let { intent ->
                    intent.getSerializableExtra("SelectHireLocationActivity.SendData")?.let {
                        // 親画面のインスタンスを子画面から復元
                        val extras = it as SelectHireLocationActivity.Args

                        // 選択された経由地を設定
                        val stoppingList =
                            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.toGolfCourseTransitPoints!!
                        // -1 is the value startStoppingRowActivity sends for a new entry.
                        if (extras.stackPosition == -1) {
                            stoppingList.add(extras.locationset!!)
                        } else {
                            stoppingList[extras.stackPosition] = extras.locationset!!
                        }

                        // 画面に経由地をセット
                        enabledStoppingDelete()
                    }
                }
            }

            displayResetStoppingDelete()
        }

    //region 経由地設定ボタンの処理
    /**
     * 経由地設定ボタンの処理
     * @param stoppingRow 経由地設定ボタンレイアウト
     */
    private fun setStoppingRowOnClickListener(stoppingRow: LinearLayout) {
        LogUtils().d()
        stoppingRow.setOnSingleClickListener {
            startStoppingRowActivity()
        }
    }

    /**
     * 経由地設定ボタンの処理(子画面起動)
     */
    private fun startStoppingRowActivity() {
        // Always opens for a new stop, with an empty LocationSet and stackPosition -1, so its
        // result is appended.
        LogUtils().d()

        val sendDataExt = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true

            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            val reserveDateTime =
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            reserveDatetime = reserveDateTime

            // タイトル表示
            titleText = getString(R.string.title_text_other_start_stoped)
            expandingButtonText = getString(R.string.accept_text_other_start_stoped)
            specifyButtonText = getString(R.string.accept_up_text_other_start_stoped)

            hiremodeText = getString(R.string.common_dialog_text_departure_transitpoints)

            // 選択中データ
            locationset = HireOrderDispatchRequest.LocationSet()

            stackPosition = -1 // 新規追加
            orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_STOPPING
            typeName = "GolfPack"
            // 遷移先画面設定
            headerType = Constans.HEADER_TYPE.GOLF_PACK
            headerTitle = getString(
                R.string.select_hire_location_stop,
                getString(R.string.lbl_departure_transitpoints)
            )

            // 位置情報取得 ＆ 位置情報更新
            with(findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)) {
                latitude = defaultLatitude
                longitude = defaultLongitude
            }
        }

        var intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra(
            "SelectHireLocationActivity.SendData",
            sendDataExt
        )
        stoppingLauncher.launch(intent)
    }
    //endregion

    //region 経由地リストの処理
    /**
     * 経由地リストの作成
     */
    private fun setStoppingList() {
        LogUtils().d()

        /*
         * リスト表示準備
         */

        val recycleView = findViewById<RecyclerView>(R.id.listViewStopping)
        // The layout manager must be set before the list can show rows; the adapter is attached
        // later in onCreate.
        recycleView.layoutManager = LinearLayoutManager(this)

        /*
         * リストviewアクション
         */

        val listViewTouchEvent = HireTouchHelperCallback(recycleView)
        // A HireTouchHelperCallback is built on the same RecyclerView.
        listViewTouchEvent.build()
    }

    /**
     * 経由地削除ボタン処理
     * @param stoppingDelete 経由地削除ボタン
     */
    private fun setStoppingDeleteOnClickListener(stoppingDelete: AppCompatTextView) {
        LogUtils().d()
        stoppingDelete.setOnSingleClickListener(500) {
            setStoppingDeleteActivity()
        }
    }

    /**
     * 経由地削除ボタン処理(画面制御)
     */
    private fun setStoppingDeleteActivity() {
        // Toggles the adapter's deleteMode, rebinds every row, and switches the label to finish
        // while deleting and back to edit afterwards.
        LogUtils().d()

        // リスト表示へ変更
        val listViewStopping = findViewById<RecyclerView>(R.id.listViewStopping)
        // リスト表示Adapter
        val listAdapter = listViewStopping.adapter as HireViewAdapter

        // リスト表示設定更新
        listAdapter.deleteMode = !listAdapter.deleteMode
        listAdapter.notifyDataSetChanged()

        // 経由地削除更新
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        if (listAdapter.deleteMode) {
            stoppingDelete.text = getString(R.string.btn_finish)
        } else {
            stoppingDelete.text = getString(R.string.btn_edit)
        }
    }

    /**
     * 経由地削除ボタン有効化
     */
    private fun enabledStoppingDelete() {
        // With entries, the button is enabled with the active background. When the list is empty
        // it is disabled and its label is reset to edit, so it cannot keep showing finish after
        // the last entry is removed through stoppingCallback.
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete) // 経由地削除

        val stoppingList =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.toGolfCourseTransitPoints!!
        // 経由地リストに要素があったら経由地削除ボタンは活性化
        if (stoppingList.size > 0) {
            stoppingDelete.isEnabled = true
            stoppingDelete.setBackgroundResource(R.drawable.sm_r_green_btn)
        } else {
            // 経由地削除非活性化
            stoppingDelete.text = getString(R.string.btn_edit)
            stoppingDelete.isEnabled = false
            stoppingDelete.setBackgroundResource(R.drawable.btn_sm_r_green_disabled)
        }
    }

    /**
     * 経由地削除ボタン処理
     */
    private fun displayResetStoppingDelete() {
        // Forces deleteMode off and the label to edit whatever the previous state, and rebinds all
        // rows.
        LogUtils().d()

        // リスト表示へ変更
        val listViewStopping = findViewById<RecyclerView>(R.id.listViewStopping)
        // リスト表示Adapter
        val listAdapter = listViewStopping.adapter as HireViewAdapter

        // リスト表示設定更新
        listAdapter.deleteMode = false
        listAdapter.notifyDataSetChanged()

        // 経由地削除更新
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        stoppingDelete.text = getString(R.string.btn_edit)
    }
    //endregion

    //region 同一処理のSwitchボタン処理
    /**
     * 同一地点SWボタン処理(画面制御)
     * @param equalSwitch 同一地点SWボタン
     */
    private fun setEqualSwitchOnClickListener(equalSwitch: Switch) {
        LogUtils().d()

        // After the visibility and isSameLocation are updated, the fee is recalculated, because
        // whether a destination is required and sent depends on that flag.
        equalSwitch.setOnSingleCheckedChangeListenerDisabled { _, isChecked ->
            startEqualSwitchActivity(isChecked)

            // 料金表示
            displayFee()
        }
    }

    /**
     * 同一地点SWボタン処理(画面制御)
     * @param isChecked
     */
    private fun startEqualSwitchActivity(isChecked: Boolean) {
        // When checked, hides the destination row, its divider and both end-stop lines. The
        // transitPoints list itself is kept, but orderRequest drops it from the request while
        // isSameLocation is not false.
        LogUtils().d()

        val destinationRow = findViewById<LinearLayout>(R.id.destinationRow) // 目的地レイアウト
        val destinationRowDivider = findViewById<View>(R.id.destinationRowDivider) // 目的地レイアウト境界線
        val endStopList = findViewById<LinearLayout>(R.id.endStoppingLine1)
        val endStopList2 = findViewById<LinearLayout>(R.id.endStoppingLine2)

        // ON/OFFで画面制御
        if (isChecked) {
            // ONの場合

            // 目的地レイアウト
            destinationRow.visibility = View.GONE
            // 目的地レイアウト境界線
            destinationRowDivider.visibility = View.GONE
            // 最終経由地を隠す
            endStopList.visibility = View.GONE
            endStopList2.visibility = View.GONE
            // ON
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = true
        } else {
            // OFFの場合
            // 目的地レイアウト
            destinationRow.visibility = View.VISIBLE
            // 目的地レイアウト境界線
            destinationRowDivider.visibility = View.VISIBLE
            // 最終経由地
            endStopList.visibility = View.VISIBLE
            endStopList2.visibility = View.VISIBLE
            // OFF
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = false
        }
    }

    /**
     * 同一地点SWボタン処理
     */
    private fun displayEqualSwitch() {
        LogUtils().d()

        // A null isSameLocation counts as checked, which matches the != false test in orderRequest
        // and the == false tests in displayFee and getFee.
        val isChecked = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation ?: true
        val equalSwitch = findViewById<Switch>(R.id.equalSwitch) // あわせて1つ目SWボタン
        equalSwitch.isChecked = isChecked

        // 画面制御
        startEqualSwitchActivity(isChecked)
    }
    //endregion

    //region 目的地設定ボタンの処理
    /**
     * 目的地設定ボタン処理
     * @param destinationRow 目的地設定ボタン
     */
    private fun setDestinationRowOnClickListener(destinationRow: LinearLayout) {
        LogUtils().d()
        destinationRow.setOnSingleClickListener {
            startDestinationRowActivity()
        }
    }

    /**
     * 目的地設定ボタン処理(画面制御)
     */
    private fun startDestinationRowActivity() {
        // Opens the picker in MODE_END on the current destination, which may be null.
        LogUtils().d()

        val sendDataExt = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true

            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            val reserveDateTime =
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            reserveDatetime = reserveDateTime

            // タイトル表示
            titleText = getString(R.string.title_text_other_end)
            expandingButtonText = getString(R.string.accept_text_other_end)
            specifyButtonText = getString(R.string.accept_up_text_other_end)

            hiremodeText = getString(R.string.common_dialog_text_destination)

            // 選択中データ
            locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination
            // -1 marks a single destination, not a list entry.
            stackPosition = -1 // 目的地は新規追加
            orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_END
            typeName = "GolfPack"
            // 遷移先画面設定
            headerType = Constans.HEADER_TYPE.GOLF_PACK
            headerTitle = getString(R.string.select_hire_location_end)

            // 位置情報取得 ＆ 位置情報更新
            with(findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)) {
                latitude = defaultLatitude
                longitude = defaultLongitude
            }
        }

        val intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra(
            "SelectHireLocationActivity.SendData",
            sendDataExt
        )
        destinationLauncher.launch(intent)
    }
    //endregion

    // 行き先地選択Activity
    private val destinationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

        if (result?.resultCode == RESULT_OK) {
            // On RESULT_OK with Args returned, destination is replaced by locationset even when
            // that is null, and displayDestination shows empty text in that case. displayFee runs
            // on any RESULT_OK. displayResetEndStoppingDelete runs on every result.
            LogUtils().d("RESULT_OK")
            // 選択した場所を設定
            result.data?.let {
                val serializable = it.getSerializableExtra("SelectHireLocationActivity.SendData")
                if (serializable != null) {
                    val locationSet = serializable as SelectHireLocationActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination =
                        locationSet.locationset
                    // 選択した行き先地を表示
                    displayDestination()
                }
            }
            // 料金を表示
            displayFee()
        }

        displayResetEndStoppingDelete()
    }

    /**
     * 選択した行き先を表示
     */
    private fun displayDestination() {

        LogUtils().d()
        // 行き先地設定
        val destinationPoint = findViewById<AppCompatTextView>(R.id.destinationPoint)
        // destination is nullable, so a missing destination or address shows empty text.
        val displayAddress = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress
        destinationPoint.text = displayAddress ?: ""
    }

    /**
     * 途中停車地を配車リストに追加
     */
    private fun setEndStoppingRowOnClickListener(endStoppingRow: LinearLayout) {

        LogUtils().d()
        // クリックイベントを追加
        endStoppingRow.setOnSingleClickListener {
            startEndStoppingRowActivity()
        }

    }

    /**
     * 途中停車地を設定 Activityを開始
     */
    private fun startEndStoppingRowActivity() {

        // Always opens for a new end stop, with an empty LocationSet and stackPosition -1, so its
        // result is appended to transitPoints.
        LogUtils().d()
        val sendData = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true
            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            titleText = getString(R.string.title_text_other_end_stoped)
            expandingButtonText = getString(R.string.accept_text_other_end_stoped)
            specifyButtonText = getString(R.string.accept_up_text_other_end_stoped)
            hiremodeText = getString(R.string.common_dialog_text_destination_transitpoints)
            locationset = HireOrderDispatchRequest.LocationSet()
            stackPosition = -1
            orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_END_STOPPING
            typeName = "GolfPack"
            headerType = Constans.HEADER_TYPE.GOLF_PACK
            headerTitle = getString(R.string.select_hire_location_stop,
                getString(R.string.title_endHere_transit))
            val latLng = findHireCompanyMaster(
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            )
            latitude = latLng.defaultLatitude
            longitude = latLng.defaultLongitude
        }
        val intent = Intent(this, SelectHireLocationActivity::class.java).apply {
            putExtra("SelectHireLocationActivity.SendData", sendData)
        }

        endStoppingLauncher.launch(intent)
    }

    /**
     * 途中停車地選択Activity
     */
    private val endStoppingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

        if (result?.resultCode == RESULT_OK) {
            // The same rules as stoppingLauncher, applied to transitPoints: -1 appends, any other
            // index replaces, an out-of-range index throws. The reset below runs even on cancel.
            LogUtils().d("RESULT_OK")
            result.data?.let {
                // パラメータ取得
                val serializable = it.getSerializableExtra("SelectHireLocationActivity.SendData")
                if (serializable != null) {
                    val locationSet = serializable as SelectHireLocationActivity.Args
                    val endStoppings =
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!
                    // Example: [X] with stackPosition 0 and Y gives [Y].
                    if (locationSet.stackPosition == -1) {
                        endStoppings.add(locationSet.locationset!!)
                    } else {
                        endStoppings[locationSet.stackPosition] = locationSet.locationset!!
                    }
                    // ボタンの活性化
                    enabledEndStoppingDelete()
                }
            }
        }
        // 途中停車地リストの表示を更新
        displayResetEndStoppingDelete()
    }

    /**
     * 途中停車地リストを作成
     */
    private fun setEndStoppingList() {

        // The same list setup as setStoppingList, for the end-stop list.
        LogUtils().d()
        val listView = findViewById<RecyclerView>(R.id.listViewEndStopping)
        listView.layoutManager = LinearLayoutManager(this)
        HireTouchHelperCallback(listView).build()
    }

    /**
     * 途中停車地削除ボタン押下時
     */
    private fun setEndStoppingDeleteOnClickListener(endStoppingDelete : AppCompatTextView) {

        LogUtils().d()
        // クリックイベントを追加
        endStoppingDelete.setOnSingleClickListener(500) {
            // 途中停車地削除
            setEndStoppingDeleteActivity()
        }

    }

    /**
     * 途中停車地削除
     */
    private fun setEndStoppingDeleteActivity() {

        // Toggles delete mode for the end-stop list and switches its button label, as
        // setStoppingDeleteActivity does for the other list.
        LogUtils().d()
        // リストビュー更新
        val listView = findViewById<RecyclerView>(R.id.listViewEndStopping)
        val listAdapter = listView.adapter as HireViewAdapter
        // モード変更
        listAdapter.deleteMode = !listAdapter.deleteMode
        listAdapter.notifyDataSetChanged()
        val endStoppingDelete = findViewById<AppCompatTextView>(R.id.endStoppingDelete)
        // ボタンの表示切り替え
        if (listAdapter.deleteMode) {
            endStoppingDelete.text = getString(R.string.btn_finish)
        } else {
            endStoppingDelete.text = getString(R.string.btn_edit)
        }
    }

    /**
     * 途中停車地削除ボタンの活性化
     */
    private fun enabledEndStoppingDelete() {

        // The same enable rule as enabledStoppingDelete, applied to transitPoints; it is also run
        // through endStoppingCallback after an entry is deleted.
        val endStoppingDelete = findViewById<AppCompatTextView>(R.id.endStoppingDelete)
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.size > 0) {
            endStoppingDelete.isEnabled = true
            endStoppingDelete.setBackgroundResource(R.drawable.sm_r_green_btn)
        } else {
            endStoppingDelete.text = getString(R.string.btn_edit)
            endStoppingDelete.isEnabled = false
            endStoppingDelete.setBackgroundResource(R.drawable.btn_sm_r_green_disabled)
        }
    }

    /**
     * 途中停車地リストの表示を更新
     */
    private fun displayResetEndStoppingDelete() {

        // Leaves delete mode for the end-stop list whatever the previous state, and shows edit.
        LogUtils().d()
        // 削除モード解除
        val listView = findViewById<RecyclerView>(R.id.listViewEndStopping)
        val listAdapter = listView.adapter as HireViewAdapter
        listAdapter.deleteMode = false
        listAdapter.notifyDataSetChanged()
        // ボタン表示更新
        findViewById<AppCompatTextView>(R.id.endStoppingDelete)
            .text = getString(R.string.btn_edit)
    }

    /**
     * 選択した車種を表示
     */
    private fun displayCarType() {

        LogUtils().d()
        if (args!!.hireCarTypesObject!!.imageUrl != null) {

            val fileDir: String = ContextWrapper(this).filesDir.toString()
            val path = fileDir + "/Resources/HireCarTypes/" +
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode + "/" +
                    Utils.getFileNameOfUrl(args!!.hireCarTypesObject!!.imageUrl!!)
            if (File(path).exists()) {
                val carImage = findViewById<ImageView>(R.id.carImage)
                carImage.setImageURI(Uri.parse(path))
            }
        }
        val infoText = findViewById<AppCompatTextView>(R.id.infoText)
        // carTypeId -1 means no type was chosen and shows the not-specified text instead of the
        // type name.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            infoText.text = getString(R.string.text_not_specified)
        } else {
            infoText.text = args!!.hireCarTypesObject!!.hireCarTypeName
        }
        val capacityText = findViewById<AppCompatTextView>(R.id.capacityText)
        capacityText.text = String.format(
            getString(R.string.text_max_people),
            args!!.hireCarTypesObject!!.maxPassengersCapacity
        )
        val shipperText = findViewById<AppCompatTextView>(R.id.shipperText)
        shipperText.text = String.format(
            getString(R.string.text_baggage_limit),
            args!!.hireCarTypesObject!!.maxLuggareCapacity
        )
    }

    /**
     * 台数を表示
     */
    private fun displayNumberCar() {

        LogUtils().d()
        // -1 means not set and shows blank text; otherwise the count is followed by lbl_unitText,
        // e.g. 2 becomes "2" plus that label.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            findViewById<AppCompatTextView>(R.id.carCount).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.carCount).text =
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars.toString() +
                        getString(R.string.lbl_unitText)
        }

    }

    /**
     * 乗車人数を表示
     */
    private fun displayNumberPassenger() {

        LogUtils().d()
        // Same -1 rule as displayNumberCar, with lbl_passengers_count as the suffix.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
            findViewById<AppCompatTextView>(R.id.orderMember).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.orderMember).text =
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger.toString() +
                        getString(R.string.lbl_passengers_count)
        }
    }

    /**
     * Filled by getHireOptionsCallback and read by index in step with the option adapter's
     * acceptList inside optionViewAdapterCallback; it stays empty until the options request
     * returns.
     */
    private var hireOptionsList: ArrayList<GetHireOptionsResult.HireOptions> = ArrayList()

    // 注意事項行結果受取
    private val attensionRowLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == RESULT_OK) {
                // On RESULT_OK with the extra present, the returned text replaces remarks and the
                // row is redrawn.
                LogUtils().d("RESULT_OK")
                val data: Intent? = result.data
                if (data != null) {
                    val inputTextArg =
                        data.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args?
                    if (inputTextArg != null) {
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = inputTextArg.initialText
                        displayAttension()
                    }
                }
            }
        }



    //------------------------------------------------------
    //  ゴルフバッグ取得
    //------------------------------------------------------
    private fun displayNumberGolfBag() {
        // A null bag count shows blank text; otherwise the number is followed by lbl_luggageText.
        LogUtils().d()
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberGolfBag==null){
            findViewById<AppCompatTextView>(R.id.orderGolf).text=""
        }
        else{
            findViewById<AppCompatTextView>(R.id.orderGolf).text="${args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberGolfBag}"+getString(R.string.lbl_luggageText)
        }
    }

    //------------------------------------------------------
    // 注意事項設定
    //------------------------------------------------------
    private fun setAttensionRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startAttensionRowActivity()
        }
    }

    //------------------------------------------------------
    // 注意事項遷移
    //------------------------------------------------------
    private fun startAttensionRowActivity() {
        LogUtils().d()
        // The local args shadows the activity field inside this method, so the apply block reaches
        // the field through this@InputGolfPackReservationInfoActivity. Remarks use the multi-line
        // free-text type, limited to MAX_LENGTH_REMARKS, and may be empty; orderRequest removes
        // line breaks before sending.
        val args =InputTextActivity.Args(0).apply {
            firstFlag=true
            initialText = this@InputGolfPackReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks ?: ""
            explanation = getString(R.string.golfpack_remarks_label_explain)
            settingNumber=Constans.INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT
             typeName="GolfPack"
             inputLength=Constans.MAX_LENGTH_REMARKS
            isAllowedEmpty=true
           isFilters=false
            headerTitle=getString(R.string.dlg_titleNotice)
            headerType=Constans.HEADER_TYPE.GOLF_PACK
        }
        val intent = Intent(this, InputTextActivity::class.java)
            .putExtra("InputTextActivity.SendData", args)
        attensionRowLauncher.launch(intent)
    }

    // 備考表示
    private fun displayAttension() {
        LogUtils().d()
        findViewById<AppCompatTextView>(R.id.attensionData).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks ?: ""
    }

    //------------------------------------------------------
    //  オプション機能
    //------------------------------------------------------
    // 初期化
    private fun initializeOption() {
        LogUtils().d()
        // The option section stays hidden until setOption finds at least one option.
        findViewById<LinearLayout>(R.id.driverOption).visibility = View.GONE
        getOption()
    }


    //オプション取得
    private fun getOption(){
        LogUtils().d()
        val context = this
        // The progress shown here is dismissed by getHireOptionsCallback on every path.
        Utils.showProgress(context,layoutInflater)
        val sharedPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        val getHireOptionsRequest= GetHireOptionsRequest()
        getHireOptionsRequest.getHireOptions.appCompanyCode="000001"
        getHireOptionsRequest.getHireOptions.appKey= Utils.getAppKey(sharedPreferences)
        getHireOptionsRequest.getHireOptions.taxiCompanyCode=args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        getHireOptionsRequest.getHireOptions.reserveDatetime=args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        getHireOptionsRequest.getHireOptions.languageCode=LangUtil().GetLanguageCode()

        // The options request is sent for the reservation's company and reserveDatetime, and its
        // result is handled in getHireOptionsCallback.
        GetHireOptionsManager(context,sharedPreferences,getHireOptionsRequest){ getHireOptionsCallback(it)}
            .startProcess(Constans.PROCESS_NAME.GET_HIRE_OPTIONS,Constans.PROCESS_NAME.GET_HIRE_OPTIONS)
    }

    // オプション取得 コールバック
    private fun getHireOptionsCallback(result : ConnectionHelper.Companion.Result<GetHireOptionsResult>){
        LogUtils().d(result.status.toString())

        // A success with a response fills the list; a success without a response, or a failure
        // with NOT_DATA, gives an empty list. Other failures, FAILED and TIMEOUT show an error
        // dialog whose button calls backActivity, leaving the screen with RESULT_CANCELED. Any
        // other status sets neither the response nor isNoData, so it also reaches that dialog,
        // with empty texts.
        runOnUiThread {
            var errorTitle         = ""
            var errorMessage       = ""
            var hireOptionsResponse: GetHireOptionsResult.GetHireOptionsResponse? = null
            var isNoData           = false

            // エラーコード初期値セット
            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            // Falls back to OTHER_ERROR when no code came back, so the title and message lookups
            // always receive a code.
            var errorCode = result.data?.errorCode
            if (errorCode == null) {
                errorCode = Constans.ERROR_CODE.OTHER_ERROR.getValue()
            }

            // ステータス別処理
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    if (result.data?.success == true) {
                        if (result.data?.response != null) {
                            // API処理成功
                            LogUtils().d("API処理成功:")

                            hireOptionsResponse = result.data?.response
                        } else {
                            // API処理成功:レスポンス無し
                            LogUtils().d("API処理成功:レスポンス無し")
                            isNoData = true
                        }
                    } else {
                        // "No data" is not treated as an error: the screen stays open with no
                        // options.
                        if (result.data?.errorCode == Constans.ERROR_CODE.NOT_DATA.getValue()) {
                            // API処理失敗:該当データなし
                            LogUtils().d("API処理失敗:該当データなし")
                           isNoData  =true
                        } else {
                            // API処理失敗
                            LogUtils().d("API処理失敗: errorCode = " + result.data?.errorCode)

                            errorTitle = Utils.getErrorTitle(
                                this, taxiCompanyCode, errorCode)
                            errorMessage = Utils.getErrorMessage(
                                this, taxiCompanyCode, errorCode)
                        }
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("HTTPエラー401以外: " + responseCode)

                    errorTitle = Utils.getErrorTitle(
                        this, taxiCompanyCode, errorCode)
                    errorMessage = Utils.getErrorMessage(
                        this, taxiCompanyCode, errorCode)
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    // タイムアウト
                    LogUtils().d("タイムアウト:")

                    errorTitle = getString(R.string.common_dialog_title_connecterror)
                    errorMessage = getString(R.string.common_dialog_message_timeout)
                }
                else -> {}
            }

            // プログレス Dialog 閉じる
            Utils.dismissProgress()

            // hireOptionsList is replaced before setOption so its order matches the adapter that
            // setOption builds.
            if (hireOptionsResponse != null) {
                // 成功
                // リスト表示
                hireOptionsList=hireOptionsResponse!!.hireOptions;
                setOption(hireOptionsResponse!!.hireOptions)
            }
            else if (isNoData){
                hireOptionsList= ArrayList()
                setOption(hireOptionsList)
            } else {
                // エラーダイアログ表示
                Utils.showErrorDialog(
                    this,
                    errorTitle,
                    errorMessage,
                    getString(R.string.btn_close),
                    { _, _ ->
                        // 画面を戻る
                        backActivity()
                    }
                )
            }
        }
    }

    // オプションセット
    private fun setOption(hireOptions: ArrayList<GetHireOptionsResult.HireOptions>) {
        // Builds one name and one accept flag of 0 per option, in the same order as the list
        // passed in, then attaches a new OptionViewAdapter wired to optionViewAdapterCallback.
        LogUtils().d()
        val option = CommonArgs.optionList()
        for (i in hireOptions.indices) {
            option.nameList.add(hireOptions[i].hireOptionName)
            option.acceptList.add(0)
        }
        // With no options the method returns early and the section stays hidden, as set by
        // initializeOption.
        if (option.nameList.size == 0) {
            // オプション無し
            return
        }
        findViewById<LinearLayout>(R.id.driverOption).visibility = View.VISIBLE
        val adapterOption = OptionViewAdapter(option,"GolfPack",optionViewAdapterCallback)

        val recyclerView = findViewById<RecyclerView>(R.id.listViewOption).also {
            val manager = LinearLayoutManager(this)
            it.layoutManager = manager
            it.adapter = adapterOption
        }

        // 区切り線
        val dividerDrawable = getDrawable(R.drawable.list_divider)
        // The divider is inset by list_divider_margin on left and right. Its orientation comes
        // from a new LinearLayoutManager, whose default is vertical and matches the list's own
        // manager.
        val dividerMargin = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        val divider = InsetDrawable(dividerDrawable,
            dividerMargin, 0, dividerMargin, 0)
        val dividerItemDecoration = object : DividerItemDecoration(this,
            LinearLayoutManager(this).orientation) {}
        dividerItemDecoration.setDrawable(divider)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    /**
     * 料金表示処理
     */
    private fun displayFee() {
        // Counts missing inputs needed for an estimate: start time, end time, car type, departure,
        // and destination unless isSameLocation is true or null. Example: carTypeId -1 plus a
        // blank departure gives 2, so no request is sent.
        LogUtils().d()        // 料金取得のエラーチェック
        var isInputComplete = 0
        // 予約日時
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
            isInputComplete++
        }
        // 下車時間
        if (!args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
        } else {
            isInputComplete++
        }
        // 車種
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId != -1) {
        } else {
            isInputComplete++
        }
        // 出発地
        if (!args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()) {
        } else {
            isInputComplete++
        }
        // 出発地=目的地でない
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress.isNullOrBlank()) {
                isInputComplete++
            }
        }

        // The fare is reset to 0 and redrawn as "-" before deciding, so an old amount never stays
        // on screen while the inputs change or the request is pending.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = 0
        displayPrice()

        // Only when nothing is missing does getFee call the server.
        if (isInputComplete == 0) {
            getFee()
        }
    }

    /**
     * 料金取得API処理
     */
    private fun getFee() {
        // The progress shown here is dismissed in getHireFeeCallback. The request copies times,
        // car type, departure and the selected options from args; destination fields are filled
        // only when isSameLocation is exactly false.
        LogUtils().d()
        // プログレスバー表示
        Utils.showProgress(this, layoutInflater)

        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // パラメータ設定
        val request = GetHireFeeRequest()
        request.getHireFee.appCompanyCode = "000001"
        request.getHireFee.appKey = Utils.getAppKey(sharedPreferences)

        request.getHireFee.taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        request.getHireFee.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        request.getHireFee.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        request.getHireFee.endDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime
        request.getHireFee.carTypeId = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId
        request.getHireFee.departureAddress = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.address
        request.getHireFee.departurePoint.location =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location
        request.getHireFee.isSameLocation = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false) {
            request.getHireFee.destinationAddress =
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.address
            request.getHireFee.destinationPoint = Location()
            // displayFee counts a null destination as missing when isSameLocation is false, so
            // when getFee is reached from there the destination is non-null.
            request.getHireFee.destinationPoint!!.location =
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.locationPoint.location
        }
        // A null option list stays null; otherwise each selected id is copied into a new
        // GetHireFeeRequest.HireOptions.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions == null) {
            request.getHireFee.hireOptions = null
        } else {
            request.getHireFee.hireOptions = arrayListOf()
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions?.forEach {
                val hireOptions = GetHireFeeRequest.HireOptions()
                hireOptions.hireOptionSettingId = it.hireOptionSettingId
                request.getHireFee.hireOptions!!.add(hireOptions)
            }
        }

        // 送信
        val getHireFee = GetHireFeeManager(this, sharedPreferences, request) { getHireFeeCallback(it) }
        getHireFee.startProcess(Constans.PROCESS_NAME.GET_HIRE_FEE, Constans.PROCESS_NAME.GET_HIRE_FEE)
    }

    /**
     * 料金取得コールバック処理
     */
    private fun getHireFeeCallback(result: ConnectionHelper.Companion.Result<GetHireFeeResult>) {
        LogUtils().d(result.status.toString())
        // A success without a response is treated as an error. Every path without a response shows
        // a dialog with a close button and a retry button that calls getFee again. estimateFare
        // stays 0 in that case, so the price keeps showing "-".
        runOnUiThread {
            val status = result.status
            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            // Falls back to OTHER_ERROR when no code came back, so the error title and message
            // lookups always receive a code.
            val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
            var response: GetHireFeeResult.GetHireFeeResponse? = null
            val title: String
            val message: String
            when (status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    if (result.data?.success == true) {
                        if (result.data?.response != null) {
                            LogUtils().d("API処理成功:")
                            response = result.data?.response
                            title = ""
                            message = ""
                        } else {
                            // 処理対象データなし
                            LogUtils().d("API処理成功:レスポンス無し")
                            title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                            message = String.format(
                                getString(R.string.golfpack_fee_dialog_message),
                                Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                            )
                        }
                    } else {
                        LogUtils().d("API処理失敗: errorCode = " + result.data?.errorCode)
                        title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        message = String.format(
                            getString(R.string.golfpack_fee_dialog_message),
                            Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                        )
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    LogUtils().d("HTTPエラー401以外: " + ConnectionHelper.responseCode)
                    title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    message = String.format(
                        getString(R.string.golfpack_fee_dialog_message),
                        Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    )
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    title = getString(R.string.common_dialog_title_connecterror)
                    message = getString(R.string.common_dialog_message_timeout)
                }
                else -> {
                    title = ""
                    message = ""
                }
            }
            // プログレスバー除去
            Utils.dismissProgress()
            // Only a response updates the fare; failures leave the 0 set by displayFee.
            if (response != null) {
                setFee(response)
            } else {
                // ダイアログ表示
                Utils.showErrorDialog(
                    this,
                    title,
                    message,
                    getString(R.string.btn_close),
                    null,
                    getString(R.string.btn_retry),
                    { _: DialogInterface, _: Int ->
                        // 料金取得API呼び出し
                        getFee()
                    }
                )
            }
        }
    }

    /**
     * 料金取得後の処理
     * @param fareInfo 料金情報
     */
    private fun setFee(fareInfo: GetHireFeeResult.GetHireFeeResponse) {
        LogUtils().d()
        // totalFee is converted to Int before storing; a total of 0 is shown as the "-"
        // placeholder, the same as an unset fare.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = fareInfo.totalFee.toInt()
        // 料金設定
        displayPrice()
    }

    /**
     * Blocks double submission: startAcceptButtonActivity sets it, and only endAcceptButton,
     * called from the buttons of error and failure dialogs, clears it. On success the activity
     * finishes, so it stays set.
     */
    private var isNowProcessing: Boolean = false
    /**
     * 0 means no estimate and shows "-". Any other value is formatted with "%,d", which uses the
     * default locale's grouping (e.g. 12345 becomes "12,345" in an English locale), and is placed
     * in lbl_yen_or_more.
     */
    private fun displayPrice() {
        // 金額
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare == 0) {
            findViewById<TextView>(R.id.singlePrice).text = getString(R.string.lbl_yen, "-")
        } else {
            val amount = String.format("%,d", args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare)
            findViewById<TextView>(R.id.singlePrice).text = getString(R.string.lbl_yen_or_more, amount)
        }
    }

    private fun setAcceptButtonOnClickListener(view: TextView) {
        LogUtils().d()

        view.setOnSingleClickListener {
            startAcceptButtonActivity()
        }
    }

    private fun endAcceptButton() {
        LogUtils().d()

        // Cleared only here, after the user dismisses an error dialog.
        isNowProcessing = false
        LogUtils().d("クリック有効")
    }

    /**
     * Further taps are ignored while a submission is in progress. The progress dialog goes up
     * before validation; isCheckInputData removes it on failure, otherwise it stays up through
     * dispatch and polling.
     */
    private fun startAcceptButtonActivity() {
        LogUtils().d()

        if (isNowProcessing) {
            LogUtils().d("クリック無視")
            return
        } else {
            isNowProcessing = true
            LogUtils().d("クリック無効")
        }

        // ローディング表示
        Utils.showProgress(this, this.layoutInflater, getString(R.string.title_quest_input_dialog))

        // データチェック処理
        if (isCheckInputData()) {
            // Validation failure shows its own dialog and sends nothing.
            orderRequest()
        }
    }

    /**
     * 入力データ確認
     */
    private fun isCheckInputData(): Boolean {
        // Checks run in a fixed order and each is skipped once isOk is false, so only the first
        // failing rule's title and message are shown.
        LogUtils().d()

        var errorTitle = ""
        var errorMessage = ""

        var isOk = true

        // 注文者名 漢字
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordername)
            errorMessage = getString(R.string.valid_message_ordername)
        }
        // 注文者名 カナ
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordernamekana)
            errorMessage = getString(R.string.valid_message_ordernamekana)
        }
        // 注文者 電話番号
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_orderphonenumber)
            errorMessage = getString(R.string.valid_message_orderphonenumber)
        }
        // 注文者 メールアドレス
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordermail)
            errorMessage = getString(R.string.valid_message_ordermail)
        }
        // 注文者 車の種類
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordercartype)
            errorMessage = getString(R.string.valid_message_ordercartype)
        }
        // 注文者 台数
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordercarnumber)
            errorMessage = getString(R.string.valid_message_ordercarnumber)
        }
        // 注文者 人数
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
            isOk = false
            errorTitle = getString(R.string.valid_title_orderpeoplenumber)
            errorMessage = getString(R.string.valid_message_orderpeoplenumber)
        }
        // 定員オーバーチェック
        if (isOk && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger > (args!!.hireCarTypesObject!!.maxPassengersCapacity * args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars))) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordercarnumberregulations)
            errorMessage = getString(R.string.valid_message_ordercarnumberregulations)
        }
        // 注文者 日時 起
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_orderdatetime)
            errorMessage = getString(R.string.valid_message_orderdatetime)
        }
        // 注文者 日時 至
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_orderenddatetime)
            errorMessage = getString(R.string.valid_message_orderenddatetime)
        }
        // 注文者 日時 起・至 比較
        if (isOk && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime!! >= args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime!!)) {
            isOk = false
            errorTitle = getString(R.string.valid_title_orderenddatetimeregulations)
            errorMessage = getString(R.string.valid_message_orderenddatetimeregulations)
        }
        // 注文者 利用ゴルフ場
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.golfCourseOrder?.displayAddress.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordergolf)
            errorMessage = getString(R.string.valid_message_ordergolf)
        }
        // 注文者 乗車場所
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_orderpickuplocation)
            errorMessage = getString(R.string.valid_message_orderpickuplocation)
        }

        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false) {
            // 注文者 送迎場所_終着地
            if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress.isNullOrBlank()) {
                isOk = false
                errorTitle = getString(R.string.valid_title_orderendlocation)
                errorMessage = getString(R.string.valid_message_orderendlocation)
            }
        }

        // On failure the progress is removed, and the dialog's close button re-enables the accept
        // button through endAcceptButton.
        if (!isOk) {

            Utils.dismissProgress()

            Utils.showErrorDialog(this, errorTitle, errorMessage, getString(R.string.btn_close), DialogInterface.OnClickListener { dialog, i ->
                endAcceptButton()
            })
        }

        return isOk
    }


    /**
     * 配車依頼送信
     */
    private fun orderRequest() {
        // Changes the request in place before sending. The locations, lists, names and texts it
        // adjusts are described in the comments below.
        LogUtils().d()
        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // References to both lists are taken before the request is changed, so setting the fields
        // to null below does not lose the entries the screen still shows.
        val stoppingList = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.toGolfCourseTransitPoints
        val endStoppingList = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints
        args!!.hireOrderDispatchRequest!!.run {
            hireOrderDispatch.run {
                // 行き先同じの場合、行き先に送信しない
                if (isSameLocation != false) {
                    // When isSameLocation is true or null, neither the destination nor its stops
                    // are sent.
                    destination = null
                    transitPoints = null
                }
                // Empty lists are sent as null. Example: an empty transitPoints becomes null,
                // while [A] is sent as is.
                if ((transitPoints?.size ?: 0) == 0) {
                    transitPoints = null
                }
                toGolfCourseTransitPoints.run {
                    if ((this?.size ?: 0) == 0) {
                        toGolfCourseTransitPoints = null
                    }
                }

                // 申請者名を乗客の漢字氏名から設定
                applierName = passenger.kanjiName

                // 改行コードを除去
                departure.memo = departure.memo?.replace("\r", "")?.replace("\n", "")

                remarks = remarks?.replace("\r", "")
                remarks = remarks?.replace("\n", "")

            }
        }
        // 配車処理
        val manager = HireOrderDispatchManager(this, preferences, args!!.hireOrderDispatchRequest!!) {
            // The screen's stop lists are put back once the request has been handled.
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.toGolfCourseTransitPoints = stoppingList
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = endStoppingList
            // 配車依頼結果取得コールバック
            hireOrderDispatchCallback(it)
        }
        // The response goes to hireOrderDispatchCallback; the progress dialog stays up meanwhile.
        manager.startProcess(Constans.PROCESS_NAME.HIRE_ORDER_DISPATCH, Constans.PROCESS_NAME.HIRE_ORDER_DISPATCH)
    }

    /**
     * On success with a response, polling starts with count 1 while the progress dialog stays up.
     * On any other outcome the progress is closed and an error dialog is shown, whose button
     * re-enables the accept button.
     */
    private fun hireOrderDispatchCallback(result: ConnectionHelper.Companion.Result<HireOrderDispatchResult>) {
        LogUtils().d(result.status.toString())
        /***
         *
         * ○分岐条件
         * 「status = SUCCESS」の場合
         * 配車処理成功
         * 「status = TIMEOUT」の場合
         * 「status = FAILED」の場合
         * 配車処理失敗
         *
         * ○分岐条件
         * 「data.success = false」の場合
         * エラーコード
         */
        var errorTitle = ""
        var errorMessage = ""
        val status = result.status
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val data = result.data
        // Falls back to OTHER_ERROR when no code came back.
        val errorCode: String = data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        var response: HireOrderDispatchResult.HireResultOrder? = null
        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> when {
                data?.success == true -> when {
                    data.response != null -> {
                        // 配車処理成功
                        LogUtils().d("API処理成功:")
                        // レスポンスを保持
                        response = data.response
                    }
                    else -> {
                        // 配車処理失敗
                        LogUtils().d("API処理成功:レスポンス無し")
                        // エラーメッセージ
                        errorMessage = String.format(getString(R.string.common_dialog_message_hireorderdispatcherror), Utils.getErrorMessage(this, taxiCompanyCode, errorCode))
                        // エラータイトル
                        errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    }
                }
                else -> {
                    LogUtils().d("API処理失敗: errorCode = ${data?.errorCode}")
                    when {
                        // For DISPATCH_PROHIBITION the server's own title and message from the
                        // response are shown; the !! requires both to be present.
                        data?.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value -> {
                            // 表示エラータイトル & 表示エラーメッセージ
                            errorTitle = data!!.response!!.displayErrorTitle!!
                            errorMessage = data.response!!.displayErrorMessage!!
                        }
                        else -> {
                            // API処理失敗
                            // エラーメッセージ
                            errorMessage = String.format(getString(R.string.common_dialog_message_hireorderdispatcherror), Utils.getErrorMessage(this, taxiCompanyCode, errorCode))
                            // エラータイトル
                            errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        }
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                val errorResponseCode = ConnectionHelper.responseCode
                LogUtils().d("HTTPエラー401以外: $errorResponseCode")

                // エラーメッセージ
                errorMessage = String.format(getString(R.string.common_dialog_message_hireorderdispatcherror), Utils.getErrorMessage(this, taxiCompanyCode, errorCode))
                // エラータイトル
                errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // 接続エラーのタイトルとタイムアウトのメッセージ
                errorTitle = getString(R.string.common_dialog_title_connecterror)
                errorMessage = getString(R.string.common_dialog_message_hireorderdispatchtimeout)
            }
            else -> {}
        }
        // 配車処理成功の場合、ポップアップを閉じずに、配車状態確認の処理を行う。(1回目)
        // 配車処理失敗の場合、ポップアップを閉じ、エラーダイアログを表示する。
        if (response != null) {
            // 成功
            isOrderRequest(response.orderId, 1)
        } else {
            // 異常 ポップアップを消す
            runOnUiThread{
                Utils.dismissProgress()
                // 配車失敗のエラーダイアログ
                Utils.showErrorDialog(this, errorTitle, errorMessage, getString(R.string.btn_close),
                { _, _ ->
                    endAcceptButton()
                })
            }
        }
    }

    /**
     * Requests the history detail of the order just placed. count records how many queries have
     * been made so far and is passed through unchanged to the callback.
     */
    private fun isOrderRequest(orderId: String, count: Int) {
        LogUtils().d("$count 回目の確認")

        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = GetHireOrderingHistoryDetailRequest()
        request.run {
            getHireOrderingHistoryDetail.run {
                appCompanyCode = "000001"
                appKey = Utils.getAppKey(preferences)
                this.orderId = orderId
                languageCode = LangUtil().GetLanguageCode()
            }
        }
        val manager = GetHireOrderingHistoryDetailManager(this, preferences, request) {
            // 注文履歴詳細取得結果コールバック
            getHireOrderingHistoryDetailCallback(it, orderId, count)
        }
        manager.startProcess(Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL, Constans.PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL)
    }


    /**
     * オーダー履歴詳細取得APIのコールバック
     * @param orderId オーダーID
     * @param count 問い合わせ回数
     */
    private fun getHireOrderingHistoryDetailCallback(result:ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>, orderId:String, count:Int) {
        // A result with a non-null orderResult ends polling. A null orderResult, or a TIMEOUT,
        // leads to another query with count + 1 until the retry limit is passed, and then
        // cancelOrder runs. Any other failure stops polling with an error dialog.
        LogUtils().d(result.status.toString())
        // エラーはどうするか
        var response: GetHireOrderingHistoryDetailResult.GetHireOrderingHistoryDetailResponse? = null
        var title: String = ""
        var message: String = ""
        var isTimeout = false
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // Falls back to OTHER_ERROR when no code came back.
        var errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // 成功のときは、dataの値を確認
                if (result.data != null && result.data!!.success) {
                    if (result.data!!.response != null) {
                        LogUtils().d("API処理成功:")
                        response = result.data!!.response

                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    }
                } else {
                    // apiの戻り値判定
                    LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")

                    title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                }
            }
            // 失敗のときはHTTPのレスポンスコードを確認
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                val respCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー401以外: $respCode")

                title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
            }
            // タイムアウトのときはタイムアウトダイアログ
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                isTimeout = true

                title = getString(R.string.common_dialog_title_connecterror)
                message = getString(R.string.common_dialog_message_hireorderdispatchtimeout)
            }
        }

        if (response != null){
            if (response!!.orderResult == null){
                // With HIRE_ORDER_DISPATCH_RESULT_RETRY_COUNT equal to N, queries with count 1 to
                // N+1 can each find orderResult null. At count N+1 this test fails and the order
                // is cancelled, so at most N+1 queries run before cancelling.
                if (count<=Constans.HIRE_ORDER_DISPATCH_RESULT_RETRY_COUNT){
                    // Thread.sleep blocks the thread running this callback for one second before
                    // the next query is sent.
                    Thread.sleep(1000)
                    isOrderRequest(orderId, count+1)
                }else{
                    cancelOrder(orderId)
                }

            }else{
                // If orderResult is true, the dialog uses the server's title and message from
                // viewInformation, falling back to the default strings, and its button returns the
                // orderId through backActivityNext. If it is false, an order-failed dialog is
                // shown and its button re-enables submission.
                runOnUiThread {
                    Utils.dismissProgress()
                    if (response!!.orderResult!!){
                        // 結果が成功の時

                        var titleStr = response!!.viewInformation.dialogTitleWhenOrderAccepted ?: getString(R.string.common_dialog_title_hireorderdispatchsuccess)
                        var messageStr = response!!.viewInformation.dialogMessageWhenOrderAccepted ?: getString(R.string.common_dialog_message_orderdispatchsuccess)
                        Utils.showDialog(this, titleStr, messageStr, getString(R.string.btn_close), { _, _ -> backActivityNext(orderId)})
                    }
                    else{
                        // 結果が失敗の時
                        Utils.showErrorDialog(this, getString(R.string.common_dialog_title_connecterror), getString(R.string.common_dialog_message_orderfailed), getString(R.string.btn_close), { _, _ -> endAcceptButton() })
                    }
                }
            }
        }else{
            runOnUiThread {
                // A TIMEOUT counts against the same limit as a pending result. Here the next query
                // is posted to the decor view one second later instead of sleeping.
                if (isTimeout) {
                    if (count<=Constans.HIRE_ORDER_DISPATCH_RESULT_RETRY_COUNT){
                        // postDelayed runs the next query on the UI thread after 1000 ms.
                        window.decorView.postDelayed({ isOrderRequest(orderId, count+1) }, 1000)
                    }else{
                        cancelOrder(orderId)
                    }
                }else{
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this, title, message, getString(R.string.btn_close), { _, _ -> endAcceptButton() })
                }
            }
        }
    }

    /**
     * オーダーキャンセルを行う
     * @param orderId オーダーID
     */
    private fun cancelOrder(orderId:String) {

        // Reached when the order's outcome is still unknown after the retries; the request carries
        // only the app key and the orderId.
        LogUtils().d()
        val sp : SharedPreferences =  getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val cancelOrderRequest = CancelOrderRequest()
        cancelOrderRequest.cancelOrder.appKey = Utils.getAppKey(sp)
        cancelOrderRequest.cancelOrder.orderId = orderId
        CancelOrderManager(this, sp, cancelOrderRequest, { cancelOrderCallback(it, orderId) }).startProcess()
    }

    /**
     * オーダーキャンセルAPIのコールバック
     * @param result APIのレスポンス
     * @param orderId オーダーID
     */
    private fun cancelOrderCallback(result: ConnectionHelper2.Companion.Result<CancelOrderResult>, orderId: String) {

        // The cancel status is only logged. Whatever it is, the progress is closed and a
        // connection-error and timeout dialog is shown, whose button re-enables the accept button.
        LogUtils().d(result.status.toString() + ", orderId=$orderId")
        // エラーはどうするか
        runOnUiThread {
            Utils.dismissProgress()
            Utils.showErrorDialog(this, getString(R.string.common_dialog_title_connecterror), getString(R.string.common_dialog_message_timeout), getString(R.string.btn_close), { _, _ -> endAcceptButton() })
        }

    }


    override fun onNewIntent(intent: Intent?) {
        LogUtils().d()
        super.onNewIntent(intent)
        // getIntent will now return the new intent, but args was read in onCreate and is not read
        // again here.
        setIntent(intent)
        // ここでIntentを変更した

    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        // data.args is the same object as the field, so setting firstFlag to true also changes the
        // live args.
        val data = InputGolfPackReservationInfoActivity.BackUpData()
        data.args = args
        data.args!!.firstFlag = true
        outState.putSerializable(InputGolfPackReservationInfoActivity.BackUpData.KEY, data)

    }

    private fun nextActivity() {
        LogUtils().d()
    }

    /**
     * オーダーIDを返して前のActivityへ戻る
     */
    private fun backActivityNext(orderId:String) {
        // Returns RESULT_OK with a Result holding the accepted orderId, then closes the screen.
        LogUtils().d("orderId: "+orderId)
        val reslt = Result()
        reslt.orderId = orderId
        val intent = Intent()
        intent.putExtra(InputGolfPackReservationInfoActivity.Result.KEY, reslt)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * 前のActivityへ戻る
     */
    private fun backActivity() {
        // Returns RESULT_CANCELED with an empty orderId. The header back button, the device back
        // button and the options error dialog all end here.
        LogUtils().d()
        val result = InputGolfPackReservationInfoActivity.Result()
        val intent = Intent()
        intent.putExtra(InputGolfPackReservationInfoActivity.Result.KEY, result)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * 端末の「戻る」ボタンの処理
     */
    override fun onBackPressed() {
        // Back always cancels, even while a submission is in progress.
        LogUtils().d()
        backActivity()
    }

    /**
     * Travels inside intents and inside BackUpData, so every field type must stay serializable for
     * the save and restore to work.
     */
    class Args(activityID: Int) : CommonArgs.BaseArgs(activityID) {
        companion object {
            /**
             * Equals the literal key restoreInstanceState uses to read the starting intent's
             * extra.
             */
            const val KEY = "InputGolfPackReservationInfoActivity.SendData"
        }

        /** ActivityID  */
        override var activityID: Int = activityID

        /** 車種情報  */
        var hireCarTypesObject: GetCarTypesResult.HireCarTypesObject? = null

        /** オンラインクレジットカードの数  */
        var onlineCreditCardCount = 0

        /** オンラインクレジットカード  */
        var onlineCreditCard: GetCreditCardResult.CreditCard = GetCreditCardResult.CreditCard()

        /**
         * The dispatch request being edited. It holds all form state, and every display,
         * validation and request method reads it.
         */
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null

        /**
         * Cleared at the end of onCreate and set back to true by onSaveInstanceState.
         */
        var firstFlag = false
    }
}
