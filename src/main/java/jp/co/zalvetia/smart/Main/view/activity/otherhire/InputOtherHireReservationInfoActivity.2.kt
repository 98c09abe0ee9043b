package jp.co.zalvetia.smart.Main.view.activity.otherhire

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.OtherHireViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import java.io.Serializable

class InputOtherHireReservationInfoActivity: BaseActivity() {

    private var args: Args? = null
    private var stoppingSelectRouteCallback:((Int?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Logs whether this is a restore or a first start.
        LogUtils().d((savedInstanceState)?.let{ "restore"}?: "first")
        super.onCreate(savedInstanceState)
        // Must run before any args!! below. On recreation the saved copy is used, so edits made on
        // this screen survive.
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.input_ohreservation_layout)
        setTabHeader(getString(R.string.input_other_hire_reservation_info),Constans.HEADER_TYPE.OTHER_HIRE)
        CommonFunction.menuHide(this)

        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }

        val settings = findHireSettingsMaster(
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode,
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        )

        // 上部コメント表示
        findViewById<AppCompatTextView>(R.id.topMessage).let {
            // With a default HireSettings the messages may be null, and the view then shows an
            // empty string.
            it.text = settings.topMessageForSmpOrder ?: ""
        }

        // 下部コメント表示
        findViewById<AppCompatTextView>(R.id.bottomMessage).let {
            it.text = settings.bottomMessageForSmpOrder ?: ""
        }

        // タクシー会社
        val taxiCompany = findCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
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
        val isOnlineCreditSettlement = onlineCreditSettlementEnabled(taxiCompanyCode)
        val isOnlineTacpoSettlement = onlineTacpoSettlementEnabled(taxiCompanyCode)
        // With neither online credit nor Tacpo settlement, the payment row is disabled and shown
        // read-only. Otherwise it gets no click listener until the default payment method has been
        // fetched.
        if (!isOnlineCreditSettlement && !isOnlineTacpoSettlement) {
            paymentMethodRow.let {
                it.isEnabled = false

                // INVISIBLE keeps the icon's space, so this row lines up with the editable rows.
                paymentMethodEdit.visibility = View.INVISIBLE
                displayPaymentMethod()
            }
        } else {
            getDefaultPaymentMethod{
                // runOnUiThread runs the block at once on the UI thread, otherwise posts it there.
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
        // Time, car type and counts are display-only here: their edit icons are hidden and no
        // listener is attached.
        displayOrderTime()
        displayUsageTime()

        // 帰路
        findViewById<ImageView>(R.id.orderEndTimeEdit).visibility = View.INVISIBLE
        displayOrderEndTime()

        // 乗車場所
        findViewById<LinearLayout>(R.id.departureRow).let {
            setDepartureRowOnClickListener(it)
        }
        displayDeparture()

        // 途中経由地
        findViewById<LinearLayout>(R.id.stoppingRow).let {
            setStoppingRowRouteOnClickListener(it)
            setStoppingList()
        }

        // 途中経由解除
        findViewById<AppCompatTextView>(R.id.stoppingDelete).visibility = View.GONE

        // List
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.let{
            val adapter = OtherHireViewAdapter(it, this)
            // The field's current value is handed over once; assigning the field later does not
            // reach the adapter.
            adapter.setSelectCallback(stoppingSelectRouteCallback)
            findViewById<RecyclerView>(R.id.listViewStopping).let { listView ->
                listView.adapter = adapter
                listView.adapter?.notifyDataSetChanged()
            }
        }

        // 目的地同じにする
        findViewById<Switch>(R.id.equalSwitch).let {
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
        displayPrice()

        // 登録ボタン
        findViewById<TextView>(R.id.acceptButton).let{
            setAcceptButtonOnClickListener(it)
        }

        // Cleared only after every row above is set up, so the whole first setup runs with the
        // flag's incoming value.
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
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.landmark = true
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.landmarkId = 735
        }
        displayDeparture()
    }

    /**
     * ユーザーPreference情報を復元
     */
    private fun findUserInfo(context: Context): GetUserResult.ResponseUser?{
        LogUtils().d()
        val userDataStore = UserDataStore(context)
        return userDataStore.getUserDataFromPreference()
    }


    private fun findCompanyMaster(companyCode: String?): GetAppMasterResult.TaxiCompanies{
        val masters = ActivityList.getMaster(this)
        // Throws if the master has no response or no taxi company list, or if no company has this
        // code.
        return masters.response!!.taxiCompanies!!.find { it.taxiCompanyCode == companyCode }!!
    }
    /**
     * A missing hire company list gives an empty default. A list without a matching company
     * throws.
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
     * The hire company list is matched on the taxi company code. The first setting whose orderType
     * equals apiItemId is returned. If nothing matches, a default HireSettings is returned.
     */
    private fun findHireSettingsMaster(taxiCompanyCode: String?, apiItemId: Int): GetAppMasterResult.HireSettings {
        LogUtils().d()
        val masters = ActivityList.getMaster(this)
        val hireCompanies =masters.response?.hireCompanies
        hireCompanies?.let{
            // With duplicate company codes, only the first match is searched, even if it has no
            // matching setting.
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


    private fun restoreInstanceState(savedInstanceState: Bundle?){
        LogUtils().d()
        // Saved state wins over the intent. resetInputData runs only when there is no backup, so a
        // restored order is not reset.
        if(savedInstanceState != null && savedInstanceState.keySet().contains(InputOtherHireReservationInfoActivity.BackUpData.KEY)) {
            args = (savedInstanceState.getSerializable(InputOtherHireReservationInfoActivity.BackUpData.KEY) as InputOtherHireReservationInfoActivity.BackUpData).args
        }else{
            // The launching intent must carry Args under this key; a missing extra makes this
            // non-null cast throw.
            args = intent.getSerializableExtra("InputOtherHireReservationInfoActivity.SendData") as InputOtherHireReservationInfoActivity.Args
            resetInputData()
        }
    }

    companion object {

    }

    /**
     * Wrapper stored in the saved-state bundle under KEY; restoreInstanceState reads args back
     * from it.
     */
    class BackUpData: Serializable {
        var args: Args? = null
        companion object {
            const val KEY = "InputOtherHireReservationInfoActivity.BackUp"
        }
    }

}
