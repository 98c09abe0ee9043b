package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCreditCardManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfLuggageActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfPeopleActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfUnitActivity

class InputReservationInfoATActivity : BaseActivity() {

    companion object

    var startArgs = StartArgs()
    private lateinit var carCountRow: LinearLayout
    private lateinit var passengerCountRow:LinearLayout
    private lateinit var luggageCountRow:LinearLayout

    private fun setCarCountRowOnClickListener(){
        this.carCountRow.setOnSingleClickListener {
            showSelectNoOfUnitActivity()
        }
    }
    private fun showSelectNoOfUnitActivity(){
        val logutil = LogUtils()
        logutil.d()

        val args = SelectNoOfUnitActivity.UnitSelectArgs(1)
        args.firstFlag = true
        // The current car count is shown as the starting selection.
        args.unitType = startArgs.orderDispatchRequest.orderDispatch.numberCars
        args.explanation = getString(
            jp.co.zalvetia.smart.Main.R.string.airporttransfer_numbercar_label_explain)
        args.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
        val master = ActivityList.getMaster(this)
        val response = master.response
        val companies = response!!.taxiCompanies
        // Only the first company code is matched. An empty list makes first() throw, and a missing
        // master response, company list or matching company throws at the !! operators.
        val company = companies!!.find { it.taxiCompanyCode == this.startArgs.orderDispatchRequest.orderDispatch.companyCodes.first() }
        args.numberMaxCar = company!!.numberMaxCar

        val intent = Intent(this, SelectNoOfUnitActivity::class.java)
        intent.putExtra(
            "SelectNoOfUnitActivity.SendData",
            args
        )
        selectNoOfUnitActivityLauncher.launch(intent)
    }
    /**
     * Launchers are registered as property initializers because AndroidX needs registration before
     * the activity is started.
     */
    private val selectNoOfUnitActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                val logutil = LogUtils()
                logutil.d("RESULT_OK")
                // The unit screen must send its result back under the same key used to start it.
                // The cast below throws if it is another type.
                val args = data.getSerializableExtra("SelectNoOfUnitActivity.SendData")
                if(args != null) {
                    val sendData = args as SelectNoOfUnitActivity.UnitSelectArgs
                    val count = sendData.unitType
                    //値に違いがあれば更新と再計算及び文字列の再表示
                    if(this.startArgs.orderDispatchRequest.orderDispatch.numberCars != count) {
                        this.startArgs.orderDispatchRequest.orderDispatch.numberCars = count
                        // The passenger and luggage counts were limited by the old car count, so
                        // both are cleared and must be chosen again.
                        startArgs.orderDispatchRequest.orderDispatch.passenger.numberPassenger = null
                        startArgs.orderDispatchRequest.orderDispatch.passenger.numberLaggage = null
                        showOrder()
                        val dateString = startArgs.orderDispatchRequest.orderDispatch.reserveDate
                        val orderTime = if (dateString != null) {
                            Utils.isoToOrderTime(dateString)
                        } else {
                            null
                        }
                        // showOrder runs once at once and again after the area check. A missing
                        // reserveDate is passed as a null order time.
                        callIsInBusinessArea(true, orderTime) { showOrder() }
                    }
                }
            }
        }
    }

    private fun setPassengerCountRowOnclickListener(){
        val logutil = LogUtils()
        logutil.d()
        this.passengerCountRow.setOnSingleClickListener {
            startSelectNoOfPeopleActivity()
        }
    }

    private fun findCarType(): GetCarTypesResult.AirportTransferCarTypes {
        val carTypeResponse = startArgs.carTypeResponse!!
        val carTypeList = carTypeResponse.airportTransferCarTypes!!
        // Only the first car type ID is matched. A null carTypeResponse, a null list or no
        // matching entry throws.
        val carType = carTypeList.find { it.airportTransferCarTypeId == startArgs.orderDispatchRequest.orderDispatch.carTypes.first() }
        return carType!!
    }

    private val peopleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                val logutil = LogUtils()
                logutil.d("RESULT_OK")
                val args = data.getSerializableExtra("SelectNoOfPeopleActivity.PeopleSelectActivityResult")
                if(args != null){
                    val result =  args as SelectNoOfPeopleActivity.PeopleSelectActivityResult
                    val currentPeopleNo = startArgs.orderDispatchRequest.orderDispatch.passenger.numberPassenger
                    val peopleNo = result.numberPassenger
                    //値に違いがあれば更新と再計算及び文字列の再表示
                    if (currentPeopleNo == null || currentPeopleNo != peopleNo) {
                        startArgs.orderDispatchRequest.orderDispatch.passenger.numberPassenger = result.numberPassenger
                        //人数と荷物数の合計が台数分の定員を超えていれば、荷物数をクリアする
                        //車種の定員と設定台数から荷物数の上限を算出
                        val carType = findCarType()
                        // Luggage limit is total seats minus passengers. For example, capacity 4
                        // with 2 cars and 5 passengers allows 3 pieces; a count above that is
                        // cleared so it must be chosen again.
                        val upperLuggage = carType.capacity * startArgs.orderDispatchRequest.orderDispatch.numberCars - (startArgs.orderDispatchRequest.orderDispatch.passenger.numberPassenger ?: 0)
                        if ((startArgs.orderDispatchRequest.orderDispatch.passenger.numberLaggage ?: 0) > upperLuggage){
                            //荷物数を超えてるのでクリア
                            startArgs.orderDispatchRequest.orderDispatch.passenger.numberLaggage = null
                        }
                        showOrder()
                    }
                }
            }
        }
    }

    private fun startSelectNoOfPeopleActivity(){
        val logutil = LogUtils()
        logutil.d()
        val args = SelectNoOfPeopleActivity.PeopleSelectArgs(1)
        args.numberCars = startArgs.orderDispatchRequest.orderDispatch.numberCars
        // The people screen is limited by passengerUpperLimit, while the luggage limit uses
        // capacity.
        args.capacity = findCarType().passengerUpperLimit   // 最終的に決定した車種のcapacityで算出
        args.defaultNumberOfPassenger=startArgs.orderDispatchRequest.orderDispatch.passenger.numberPassenger
        args.explanation = getString(jp.co.zalvetia.smart.Main.R.string.airporttransfer_numberpassenger_label_explain)
        args.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
        val intent = Intent(this, SelectNoOfPeopleActivity::class.java)
        intent.putExtra("SelectNoOfPeopleActivity.SendData",args)
        peopleLauncher.launch(intent)
    }

    private fun setLuggageCountRowOnClickListener(){
        val logutil = LogUtils()
        logutil.d()
        this.luggageCountRow.setOnSingleClickListener {
            startSelectLuggageCountActivity()
        }

    }

    private fun startSelectLuggageCountActivity(){
        val args = SelectNoOfLuggageActivity.StartArgs()
        args.numberCars = startArgs.orderDispatchRequest.orderDispatch.numberCars
        val carType = findCarType()
        args.capacity = carType.capacity

        args.defaultLuggageCount = this.startArgs.orderDispatchRequest.orderDispatch.passenger.numberLaggage
        args.explanation = getString(jp.co.zalvetia.smart.Main.R.string.airporttransfer_numberlaggage_label_explain)
        args.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
        args.headerTitle = getString(jp.co.zalvetia.smart.Main.R.string.lbl_luggage)
        
        //現在入力されている人数情報
        if (this.startArgs.orderDispatchRequest.orderDispatch.passenger.numberPassenger  != null) {
            args.currentPassengers = this.startArgs.orderDispatchRequest.orderDispatch.passenger.numberPassenger!!
        }else{
            args.currentPassengers = 0
        }
        val intent = Intent(this, SelectNoOfLuggageActivity::class.java)
        intent.putExtra(
            "SelectNoOfLuggageActivity.StartArgs"
            ,args
        )
        selectLuggageActivityLauncher.launch(intent)
    }

    private val selectLuggageActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                val logutil = LogUtils()
                logutil.d("RESULT_OK")
                val args = data.getSerializableExtra("SelectNoOfLuggageActivity.ResultArgs")
                // With no result extra, the stored luggage count stays as it was. Otherwise it is
                // always overwritten and redisplayed, with no comparison.
                if(args == null) {
                    return@registerForActivityResult
                }
                val sendData = args as SelectNoOfLuggageActivity.ResultArgs
                startArgs.orderDispatchRequest.orderDispatch.passenger.numberLaggage = sendData.numberLuggage
                showOrder()
            }
        }
    }

    //APIから支払い方法を取得しstartArgs.orderDispatchRequest.orderDispatch.paymentMethodを設定する
    private fun getDefaultPaymentMethod(callback:()->Unit){
        val logutil= LogUtils()
        logutil.d()

        Utils.showProgress(this, this.layoutInflater)

        val preferences: SharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = GetCreditCardRequest()

        request.getCreditCard.appKey = preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value,"").toString()
        request.getCreditCard.languageCode = LangUtil().GetLanguageCode()

        GetCreditCardManager(this, preferences, request) { result -> getDefaultPaymentMethodCallback(result, callback) }.startProcess()
    }

    private fun getDefaultPaymentMethodCallback(result: ConnectionHelper2.Companion.Result<GetCreditCardResult>, callback: () -> Unit) {
        LogUtils().d()
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {    // 成功系
                val r = result.data!!
                if (r.success) {
                    LogUtils().d("API成功: ")
                    val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()
                    val defaultPaymentMethodId = r.response!!.defaultPaymentMethod
                    // Only three methods are handled. Any other value leaves paymentMethod
                    // unchanged.
                    when (PaymentMethods.valueOf(defaultPaymentMethodId)) {
                        PaymentMethods.InCarSettlement -> {
                            // 車内決済
                            startArgs.orderDispatchRequest.orderDispatch.paymentMethod = defaultPaymentMethodId
                        }
                        PaymentMethods.OnlineCreditCardSettlement -> {
                            // Online card payment is used only if this company enables it;
                            // otherwise it falls back to in-car payment.
                            if (onlineCreditSettlementEnabled(companyCode)) {
                                // オンライン決済
                                startArgs.orderDispatchRequest.orderDispatch.paymentMethod = defaultPaymentMethodId
                                // The count includes every card. If several are marked default the
                                // last one wins, and if none is, authAccountId and
                                // onlineCreditCard keep their earlier values.
                                startArgs.onlineCreditCardCount = r.response!!.creditCards.size
                                for (c in r.response!!.creditCards) {
                                    if (c.isDefault) {
                                        startArgs.orderDispatchRequest.orderDispatch.authAccountId = c.authAccountId
                                        startArgs.onlineCreditCard = c
                                    }
                                }
                            } else {
                                startArgs.orderDispatchRequest.orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                            }
                        }
                        PaymentMethods.OnlineTacpoSettlement -> {
                            if (onlineTacpoSettlementEnabled(companyCode)) {
                                startArgs.orderDispatchRequest.orderDispatch.paymentMethod = defaultPaymentMethodId
                            } else {
                                startArgs.orderDispatchRequest.orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                            }
                        }
                        else -> {
                            // _ -> {} と同義
                        }
                    }
                    // The callback runs on every path, so the caller always continues, whether or
                    // not a method was set.
                    callback()
                } else {  // APIエラーの場合
                    LogUtils().d("API失敗: ")
                    // An API-level failure falls back to in-car payment.
                    startArgs.orderDispatchRequest.orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                    callback()
                }
            }
            else -> {   // 異常系はすべて同じ処理となる
                LogUtils().d("Http失敗: ")
                // Any non-success status is handled like an API failure and falls back to in-car
                // payment.
                startArgs.orderDispatchRequest.orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                callback()
            }
        }
    }
}
