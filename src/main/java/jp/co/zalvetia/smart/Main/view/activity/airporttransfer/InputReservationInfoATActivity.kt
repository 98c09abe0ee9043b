/*
 * Collects the input for an airport transfer reservation, prices it and places the dispatch orders
 * for the Ouro leg and, when the switch is on, a second Fukuro leg. All state lives in startArgs,
 * which is read from the launching Intent or the saved Bundle, changed by the ActivityResult
 * launchers that open the picker screens, and saved again in onSaveInstanceState. After each
 * change, showOrder redraws the screen, and calcAndShowAllPrices or a one-leg variant asks the
 * fare API again, keeping ouroFareResult and fukuroFareResult current for the totals. The accept
 * button runs the input checks, the time checks, an optional long-gap warning and a business area
 * check, then sends the Ouro order and polls its history up to 15 times. Only after that order is
 * accepted is the Fukuro order sent and polled the same way, and most failures after an order
 * exists send a cancel request for it. Network callbacks are wrapped in runOnUiThread wherever
 * they touch views or show dialogs.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import java.util.Calendar
import java.util.Locale
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.common.enum_.ReservationTypes
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CancelOrderManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferFareManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferOptionsManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferOrderHistoryDetailManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferSpotManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCarTypesManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCreditCardManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetFlightInfoManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.OrderDispatchManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result.Status
import jp.co.zalvetia.smart.Main.controller.common.OptionFeeViewAdapter
import jp.co.zalvetia.smart.Main.controller.common.OptionViewAdapter2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleCheckedChangeListenerDisabled
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.airporttransfer.InputExtensionData
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotResult
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoRequest
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoResult
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchResult
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectDateTimeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfLuggageActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfPeopleActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfUnitActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectPaymentMethodActivity
import kotlin.math.ceil
import kotlin.math.roundToInt

class InputReservationInfoATActivity : BaseActivity() {
    /**
     * Shown and hidden together with fukuroLayout and priceFukuroLayout, both by
     * setFukuroVisibility and by showOrder, so the three views always share one visibility.
     */
    private lateinit var dividerAtTopOfFukuroLayout: View
    private lateinit var fukuroLayout: LinearLayout
    private lateinit var flightDateFukuroRow: LinearLayout
    private lateinit var flightDateFukuroTextView: AppCompatTextView
    private lateinit var flightTimeFukuroRow: LinearLayout
    private lateinit var flightTimeFukuroTextView: AppCompatTextView
    private lateinit var flightNumberFukuroRow: LinearLayout
    private lateinit var flightNumberFukuroTextView: AppCompatTextView
    private lateinit var reservationDataTimeFukuroRow: LinearLayout
    private lateinit var reservationDateTimeFukuroTextView: AppCompatTextView
    private lateinit var priceFukuroLayout: LinearLayout
    /**
     * getTransportationFareText styles this view and the Fukuro fare view together, whichever leg
     * it was called for, so both fare views carry the same underline and tap behaviour.
     */
    private lateinit var transportationFareOuroTextView: TextView
    /** TextView：帰り運賃 */
    private lateinit var transportationFareFukuroTextView: TextView
    /**
     * The toll road texts are set once in onCreate from the company code and are not touched by
     * the fare refreshes.
     */
    private lateinit var tollRoadPriceOuroTextView: TextView
    private lateinit var tollRoadPriceFukuroTextView: TextView
    private lateinit var pickupFeeOuroTextView: TextView
    /** TextView：帰り迎車料金 */
    private lateinit var pickupFeeFukuroTextView: TextView
    private lateinit var reservationFeeOuroTextView: TextView
    /** TextView：帰り予約料金 */
    private lateinit var reservationFeeFukuroTextView: TextView
    private lateinit var carTypeFeeOuroTextView: TextView
    /** TextView：帰り車種金額 */
    private lateinit var carTypeFeeFukuroTextView: TextView
    /** TextView：行き料金 */
    private lateinit var totalPriceOuroTextView: TextView
    /** TextView：帰り料金 */
    private lateinit var totalPriceFukuroTextView: TextView
    private lateinit var mailAddressRow: LinearLayout
    private lateinit var mailAddressTextView: TextView
    private lateinit var fullNameEnglishRow: LinearLayout
    private lateinit var fullNameEnglishTextView: TextView
    private lateinit var telTextView: TextView
    private lateinit var passengerCountRow: LinearLayout
    private lateinit var passengerCountTextView: AppCompatTextView
    private lateinit var luggageCountRow: LinearLayout
    private lateinit var luggageCountTextView: TextView
    private lateinit var departurePointMemoRow: LinearLayout
    private lateinit var departurePointMemoTextView: AppCompatTextView
    private lateinit var carTypeSelectLayout: LinearLayout
    private lateinit var flightDateOuroRow: LinearLayout
    private lateinit var flightDateOuroTextView: AppCompatTextView
    private lateinit var flightDateTimeOuroTextView: AppCompatTextView
    private lateinit var flightTimeOuroRow: LinearLayout
    private lateinit var flightTimeCaptionOuroTextView: TextView
    private lateinit var flightNumberOuroRow: LinearLayout
    private lateinit var flightNumberOuroTextView: AppCompatTextView
    private lateinit var reservationDateTimeOuroRow: LinearLayout
    private lateinit var reservationDateTimeOuroTextView: AppCompatTextView
    private lateinit var carTypeInfoText: TextView
    private lateinit var departurePoint: TextView
    private lateinit var destinationPoint: TextView
    private lateinit var carTypeCapacityText: TextView
    private lateinit var carCountRow: LinearLayout
    private lateinit var carCountTextView: AppCompatTextView
    private lateinit var carTypeLuggageText: AppCompatTextView
    private lateinit var fullNameKanaTextView: TextView
    private lateinit var paymentMethodRow: LinearLayout
    private lateinit var paymentMethodTextView: AppCompatTextView
    private lateinit var paymentMethodSubmenuArrow: ImageView
    private lateinit var orderCompanyTextView: TextView
    /**
     * [View] オプションレイアウト(今回利用可能なオプションがある場合のみ表示)
     */
    private lateinit var optionsLayout: LinearLayout
    /**
     * [View] オプションリスト(RecyclerView)
     */
    private lateinit var optionsRecyclerView: RecyclerView
    private lateinit var acceptButton: TextView
    private lateinit var carTypeImageView: ImageView
    private lateinit var optionalFeesFukuroRecyclerView: RecyclerView
    /** RecyclerView：行きのオプション */
    private lateinit var optionalFeesOuroRecyclerView: RecyclerView
    /**
     * Checking the switch shows the Fukuro sections through setFukuroVisibility. showOrder sets
     * isChecked to true whenever withFukuroOrder is set, so a restored state checks the switch
     * again.
     */
    private lateinit var oufukuSwitch: Switch
    private lateinit var oufukuSwitchRow: LinearLayout
    /** preferences */
    private lateinit var preferences: SharedPreferences
    /**
     * 配車ボタン２度押し防止フラグ
     */
    private var isNowProcessing = false
    private lateinit var flightTimeCaptionFukuroTextView: TextView

    /**
     * Replaced by restoreInstanceState before any view reads it. It holds the whole editable
     * order, the server lists and the cached fare results, and the whole object is written to the
     * Bundle on save.
     */
    var startArgs = StartArgs()


    companion object{
        const val AIRPORT_TRANSFER_ONLINE_SETTLEMENT_SERVICE_ID = 2     //空港送迎（オンライン決済）サービスID
        const val AIRPORT_TRANSFER_TACPO_SETTLEMENT_SERVICE_ID = 12     //空港送迎（タクポ決済）サービスID

        // Stores the flight time picked for the Fukuro order and refreshes the order view
        private fun handleSelectDateTimeResult(activity: InputReservationInfoATActivity, result: ActivityResult?) {
            // The launcher types its result as nullable, so a null result, a cancelled pick and a
            // missing Intent are all ignored and leave the stored time unchanged.
            if (result == null || result.resultCode != Activity.RESULT_OK) return
            if (result.data == null) return

            LogUtils().d("RESULT_OK")
            // The cast and the later !! throw if the picker returns RESULT_OK without this extra
            // or without a selected time.
            val ret = result.data!!.getSerializableExtra("SelectDateTimeActivity.ResultArgs") as SelectDateTimeActivity.ResultArgs

            // Only the holder is replaced; flightDateTimeIsConfirmedForFukuro keeps its value, so
            // showOrder keeps the Fukuro time row tappable, which it is only while that flag is
            // false.
            activity.startArgs.inputExtension.flightDateTimeHolderForFukuro = ret.selectedDateTime!!

            // Only a redraw follows, because the Fukuro flight time is not part of any fare
            // request.
            activity.showOrder()
        }
        // Applies the car type picked on the car type screen
        private fun handleCarTypeSelectResult(activity: InputReservationInfoATActivity, result: ActivityResult) {
            if (result.resultCode != Activity.RESULT_OK) return

            // The safe-call chain drops a missing extra without any message, so the car type stays
            // as it was.
            result.data?.getSerializableExtra("SelectCarTypeActivity.ResultArgs")?.let {
                val ret = it as SelectCarTypeActivity.ResultArgs

                activity.afterCarTypeChanged(ret)
            }
        }
        // Takes the flight number and date entered for the Fukuro order and checks the flight when they changed
        private fun handleInputFlightInfoResult(activity: InputReservationInfoATActivity, result: ActivityResult) {
            if (result.resultCode != Activity.RESULT_OK) return

            // Unlike the other handlers, data is taken with !!, so RESULT_OK without an Intent
            // throws here.
            val resultArgs = result.data!!.getSerializableExtra("InputFlightInfoActivity.ResultArgs") as InputFlightInfoActivity.ResultArgs

            // When the number and date are unchanged, the lookup is skipped, because
            // checkFlightInfoFukuroCallback first clears the confirmed flight time and would throw
            // away a time that is already confirmed.
            if (activity.startArgs.inputExtension.flightCodeForFukuro == resultArgs.flightNumber
                && activity.startArgs.inputExtension.flightDateHolderForFukuro == resultArgs.flightDate) {
                // 同じ便名・日付で確定させた場合
                activity.showOrder()
            } else {
                activity.startArgs.inputExtension.flightCodeForFukuro = resultArgs.flightNumber
                activity.startArgs.inputExtension.flightDateHolderForFukuro = resultArgs.flightDate

                // The bound reference keeps this activity as the receiver, and the callback itself
                // switches to the UI thread before it touches state or views.
                activity.checkFlightInfo(resultArgs.flightDate, resultArgs.flightNumber, activity::checkFlightInfoFukuroCallback)
            }
        }
    }


    /**
     * Every launcher is registered in a property initializer, which runs when the object is built.
     * The AndroidX result API requires registration before the activity reaches STARTED and throws
     * IllegalStateException if it is done later.
     */
    private val inputTextActivityForEnglishNameLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            handleEnglishNameResult(result)
        }
    private val inputTextActivityForMailAddressLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            handleMailAddressResult(result)
        }
    /**
     * Its handler stores the Ouro reservation time and then reloads the car types, options and
     * spot for that time.
     */
    private val selectDateTimeActivityForReservationDateTimeOuroLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            handleReservationDateTimeOuroResult(result)
        }
    /**
     * Opens the flight date and number screen for the Ouro leg; the handler only starts a new
     * flight lookup when the number or date changed.
     */
    private val selectInputFlightInfoActivityOuroLauncher : ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleSelectInputFlightInfoResult(result)
        }
    /**
     * Receives a manually picked Ouro flight time. showOrder offers this only after a lookup has
     * failed, which is when flightDateTimeIsConfirmedForOuro is false.
     */
    private var selectDateTimeActivityForFlightDateDateTimeOuro: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode != RESULT_OK) return@registerForActivityResult
            if (result.data == null) return@registerForActivityResult
            LogUtils().d("RESULT_OK")
            val airportTransferOrder =
                startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
            result.data!!.let {
                val args: SelectDateTimeActivity.ResultArgs =
                    it.getSerializableExtra("SelectDateTimeActivity.ResultArgs") as SelectDateTimeActivity.ResultArgs
                // The Ouro flight time is stored as an ISO string on the order, while the Fukuro
                // one is kept as an OrderTime in inputExtension; showOrder converts the ISO value
                // back with isoToOrderTime.
                airportTransferOrder.flightDatetime = Utils.orderTimeToIso(args.selectedDateTime!!)
            }

            showOrder()
        }
    /**
     * Stores the Fukuro reservation time, redraws, fetches the Fukuro fare for that time and
     * checks the business area for the Fukuro direction.
     */
    private var selectDateTimeActivityForReservationDateTimeFukuroLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            if (result.data == null) return@registerForActivityResult
            LogUtils().d("RESULT_OK")

            val args: SelectDateTimeActivity.ResultArgs = result.data!!.let { intent ->
                intent.getSerializableExtra("SelectDateTimeActivity.ResultArgs") as SelectDateTimeActivity.ResultArgs
            }
            startArgs.inputExtension.reserveDateForFukuro = args.selectedDateTime
            showOrder()
            // calcAndShowFukuroPrices reads reserveDateForFukuro with !!, which is safe here
            // because the value was just set from the picker.
            calcAndShowFukuroPrices()
            // check business area
            callIsInBusinessArea(false, args.selectedDateTime!!) {}
        }
    private val selectInputFlightInfoActivityFukuroLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleInputFlightInfoResult(this, result)
        }
    private var selectDateTimeActivityForFlightDateDateTimeFukuroLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleSelectDateTimeResult(this, result)
        }
    private val carTypeSelectActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleCarTypeSelectResult(this, result)
        }
    private val selectNoOfUnitActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                val logutil = LogUtils()
                logutil.d("RESULT_OK")
                val args = data.getSerializableExtra("SelectNoOfUnitActivity.SendData")
                if(args != null) {
                    val sendData = args as SelectNoOfUnitActivity.UnitSelectArgs
                    // Despite its name, unitType carries the chosen number of cars back from the
                    // picker.
                    val count = sendData.unitType
                    //値に違いがあれば更新と再計算及び文字列の再表示
                    if(this.startArgs.orderDispatchRequest.orderDispatch.numberCars != count) {
                        this.startArgs.orderDispatchRequest.orderDispatch.numberCars = count
                        // Clearing both counts forces the user to enter them again, because the
                        // capacity limits scale with the number of cars, and
                        // hasInputValidationError rejects an order while either is null.
                        startArgs.orderDispatchRequest.orderDispatch.passenger.numberPassenger = null
                        startArgs.orderDispatchRequest.orderDispatch.passenger.numberLaggage = null
                        showOrder()
                        // numberCar is part of the fare request, so both legs are priced again.
                        calcAndShowAllPrices()
                        val dateString = startArgs.orderDispatchRequest.orderDispatch.reserveDate
                        // With no Ouro time yet, null is passed on and the business area request
                        // goes out without a reserveDatetime.
                        val orderTime = if (dateString != null) {
                            Utils.isoToOrderTime(dateString)
                        } else {
                            null
                        }
                        // showOrder runs again after a passing check; a failing check only shows
                        // its dialog.
                        callIsInBusinessArea(true, orderTime) { showOrder() }
                    }
                }
            }
        }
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
                        // The luggage ceiling uses the car type capacity times the number of cars,
                        // minus the passengers. With capacity 5, 2 cars and 6 passengers the
                        // ceiling is 4, so 5 stored bags are cleared while 4 would be kept.
                        val upperLuggage = carType.capacity * startArgs.orderDispatchRequest.orderDispatch.numberCars - (startArgs.orderDispatchRequest.orderDispatch.passenger.numberPassenger ?: 0)
                        if ((startArgs.orderDispatchRequest.orderDispatch.passenger.numberLaggage ?: 0) > upperLuggage){
                            //荷物数を超えてるのでクリア
                            startArgs.orderDispatchRequest.orderDispatch.passenger.numberLaggage = null
                        }
                        // Only a redraw follows, because the passenger count is not part of the
                        // fare request.
                        showOrder()
                    }
                }
            }
        }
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
                if(args == null) {
                    return@registerForActivityResult
                }
                val sendData = args as SelectNoOfLuggageActivity.ResultArgs
                // The new luggage count is stored without comparing it to the old one; the picker
                // received the car count, capacity and passengers, so the limit is applied there.
                startArgs.orderDispatchRequest.orderDispatch.passenger.numberLaggage = sendData.numberLuggage
                showOrder()
            }
        }
    }
    private val selectPaymentActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onSelectPaymentResult(result)
        }
    private val inputTextActivityForSpecialNotesLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onInputTextResult(result)
        }
    // The result returned from the web view is ignored
    private val airportTransferWebViewActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _: ActivityResult -> }

    override fun onCreate(savedInstanceState: Bundle?) {

        LogUtils().d()

        super.onCreate(savedInstanceState)

        restoreInstanceState(savedInstanceState)

        // startArgs was loaded before the layout is inflated, because the calls that follow read
        // it.
        setContentView(R.layout.activity_airport_tranfer_input_reservation_info_ata)

        setTabHeader("${getString(R.string.input_reservation_info_at)}",Constans.HEADER_TYPE.AIRPORT_TRANSFER)
        CommonFunction.menuHide(this@InputReservationInfoATActivity) // メニューの表示を隠す
        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }

        // The same preferences supply the app key for every API request this screen makes through
        // Utils.getAppKey.
        preferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        orderCompanyTextView = findViewById(R.id.orderCompany)

        fullNameKanaTextView = findViewById(R.id.full_name_kana_textview)
        fullNameEnglishRow = findViewById(R.id.full_name_english_row)
        fullNameEnglishTextView = findViewById(R.id.full_name_english_textview)
        telTextView = findViewById(R.id.tel_textview)
        mailAddressRow = findViewById(R.id.mail_address_row)
        mailAddressTextView = findViewById(R.id.mail_address_textview)

        reservationDateTimeOuroRow = findViewById(R.id.reservationDateTimeOuroRow)
        reservationDateTimeOuroTextView = findViewById(R.id.reservationDateTimeOuro)
        flightTimeOuroRow = findViewById(R.id.flightTimeOuroRow)
        flightDateOuroRow = findViewById(R.id.flightDateOuroRow)
        flightDateOuroTextView = findViewById(R.id.flightDateOuro)
        flightNumberOuroRow = findViewById(R.id.flightNumberOuroRow)
        flightNumberOuroTextView = findViewById(R.id.flightNumber)
        flightTimeCaptionOuroTextView = findViewById(R.id.flight_time_caption_ouro_textview)
        flightDateTimeOuroTextView = findViewById(R.id.flightTimeOuro)
        oufukuSwitchRow = findViewById(R.id.oufukuSwitchRow)
        oufukuSwitch = findViewById(R.id.oufukuSwitch)
        dividerAtTopOfFukuroLayout = findViewById(R.id.goneDivider)

        fukuroLayout = findViewById(R.id.fukuroLayout)
        reservationDataTimeFukuroRow = findViewById(R.id.reservationDateTimeFukuroRow)
        reservationDateTimeFukuroTextView = findViewById(R.id.reservationDataTimeFukuro)
        flightDateFukuroRow = findViewById(R.id.flightDateFukuroRow)
        flightDateFukuroTextView = findViewById(R.id.flightDateFukuro)
        flightNumberFukuroRow = findViewById(R.id.flightNumberFukuroRow)
        flightNumberFukuroTextView = findViewById(R.id.flightNumberFukuro)
        flightTimeCaptionFukuroTextView = findViewById(R.id.flight_time_caption_fukuro_textview)
        flightTimeFukuroRow = findViewById(R.id.flightTimeFukuroRow)
        flightTimeFukuroTextView = findViewById(R.id.flightTimeFukuro)

        carTypeSelectLayout = findViewById(R.id.carSelect)
        carTypeImageView = findViewById(R.id.carImage)
        carTypeInfoText = findViewById(R.id.infoText)
        carTypeCapacityText = findViewById(R.id.capacityText)
        carTypeLuggageText = findViewById(R.id.shipperText)
        carCountRow = findViewById(R.id.unitRow)
        carCountTextView = findViewById(R.id.carCount)
        passengerCountRow = findViewById(R.id.peopleRow)
        passengerCountTextView = findViewById(R.id.orderMember)
        luggageCountRow = findViewById(R.id.LuggageRow)
        luggageCountTextView = findViewById(R.id.LuggageCount)
        paymentMethodRow = findViewById(R.id.paymentMethodRow)
        paymentMethodTextView = findViewById(R.id.paymentMethod)
        paymentMethodSubmenuArrow = findViewById(R.id.paymentMethod_submenu_arrow)
        departurePoint = findViewById(R.id.departurePoint)
        departurePointMemoRow = findViewById(R.id.attensionRow)
        departurePointMemoTextView = findViewById(R.id.attensionData)
        destinationPoint = findViewById(R.id.destinationPoint)
        optionsRecyclerView = findViewById(R.id.listViewOption)
        optionsLayout = findViewById(R.id.optionList)

        tollRoadPriceOuroTextView = findViewById(R.id.tollRoadPriceOuro)
        totalPriceOuroTextView = findViewById(R.id.totalPriceOuro)
        transportationFareOuroTextView = findViewById(R.id.transportationFareOuro)
        carTypeFeeOuroTextView = findViewById(R.id.carTypeFeeOuro)
        reservationFeeOuroTextView = findViewById(R.id.reservationFeeOuro)
        pickupFeeOuroTextView = findViewById(R.id.pickupFeeOuro)
        optionalFeesOuroRecyclerView = findViewById(R.id.optionalFeeOuro)
        priceFukuroLayout = findViewById(R.id.priceFukuroLayout)
        tollRoadPriceFukuroTextView = findViewById(R.id.retTollRoadPrice)
        totalPriceFukuroTextView = findViewById(R.id.totalPriceFukuro)
        transportationFareFukuroTextView = findViewById(R.id.transportationFareFukuro)
        carTypeFeeFukuroTextView = findViewById(R.id.carTypeFeeFukuro)
        reservationFeeFukuroTextView = findViewById(R.id.reservationFeeFukuro)
        pickupFeeFukuroTextView = findViewById(R.id.pickupFeeFukuro)
        optionalFeesFukuroRecyclerView = findViewById(R.id.optionalFeeFukuro)

        acceptButton = findViewById(R.id.acceptButton)

        // Reads startArgs again from the same Bundle or Intent, before the listeners are set and
        // before the first showOrder reads it.
        restoreInstanceState(savedInstanceState)

        setUserNameEnglishAndMailAddressVisibility()

        setFullNameEnglishRowOnClickListener()
        setMailAddressRowOnClickListener()
        setReservationDateTimeOuroRowOnClickListener()
        setFlightDateOuroRowOnClickListener()
        setFlightNumberOuroRowOnClickListener()
        // This sets an Ouro flight time listener, but showOrder later keeps it or clears it
        // depending on flightDateTimeIsConfirmedForOuro. The Fukuro time row gets its listener
        // only from showOrder.
        setFlightTimeOuroRowOnClickListener()
        setOufukuSwitchOnCheckedChangeListener()
        setReservationDataTimeFukuroRowOnClickListener()
        setFlightDateFukuroRowOnClickListener()
        setFlightNumberFukuroRowOnClickListener()
        setCarTypeSelectLayoutOnClickListener()
        setCarCountRowOnClickListener()
        setPassengerCountRowOnclickListener()
        setLuggageCountRowOnClickListener()
        setSpecialNotesRowOnClickListener()

        // 上部・下部メッセージを表示する
        findViewById<TextView>(R.id.topMessage).text = startArgs.selectedAirportTransferSpot.topMessageForSmpOrder
        findViewById<TextView>(R.id.bottomMessage).text = startArgs.selectedAirportTransferSpot.bottomMessageForSmpOrder

        // 台湾タクシーの場合は有料道路別途 を挿入する
        if(startArgs.orderDispatchRequest.orderDispatch.companyCodes.get(0) == Constans.TAXI_COMPANY_CODE.TAIWAN.code.toString()){

            tollRoadPriceOuroTextView.text = getString(R.string.separately_taiwan)
            tollRoadPriceFukuroTextView.text = getString(R.string.separately_taiwan)

        } else {

            tollRoadPriceOuroTextView.text = getString(R.string.separately)
            tollRoadPriceFukuroTextView.text = getString(R.string.separately)
        }

        setURLButton()

        setAcceptButtonOnClickListener()

        // Prices whichever legs already have a time; when neither the Ouro nor the Fukuro time is
        // set, nothing is requested.
        calcAndShowAllPrices() // 全ての金額を表示する

        // オンラインクレジット決済・タクポ決済を利用していない場合
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()
        // With neither online method enabled for the company, the payment row gets no click
        // listener, the arrow is hidden, and the payment method stays as it came in startArgs.
        if (!onlineCreditSettlementEnabled(companyCode) && !onlineTacpoSettlementEnabled(companyCode)) {
            paymentMethodSubmenuArrow.visibility = View.INVISIBLE
            showOrder()
        }
        else {
            // getDefaultPaymentMethod shows the progress view and calls back from the network
            // result, so the UI work is posted to the UI thread, where the progress is dismissed
            // and the payment row becomes tappable.
            getDefaultPaymentMethod {
                runOnUiThread {
                    Utils.dismissProgress()
                    paymentMethodSubmenuArrow.visibility = View.VISIBLE
                    setPaymentMethodOnClickListener()
                    showOrder()
                }
            }
        }
    }

    /**
     * Wrapper written to the Bundle under KEY by onSaveInstanceState and read back by
     * restoreInstanceState; everything reachable from startArgs must be Serializable for the save
     * to succeed.
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "InputReservationInfoATActivity.BackUp"
        }

        var startArgs: StartArgs? = null
    }

    private fun setUserNameEnglishAndMailAddressVisibility() {
        // Only hides the English name row and its spacer; when the name is required the rows keep
        // the visibility they have in the layout.
        if (!startArgs.airportTransferSetting.userNameEnRequired) {
            findViewById<View>(R.id.full_name_english_row_spacer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.full_name_english_row).visibility = View.GONE
        }
    }

    private fun findCompanyMaster(companyCode: String): GetAppMasterResult.TaxiCompanies {
        // Both !! and the final !! throw when the master has no company list or no entry for the
        // code; every caller passes the first company code of the order.
        val response = ActivityList.getMaster(this).response!!
        return response.taxiCompanies!!.firstOrNull { it.taxiCompanyCode == companyCode }!!
    }

    /**
     * Onlineクレジットが有効かどうか
     * OFFの場合、設定が存在しない場合を含む
     */
    private fun onlineCreditSettlementEnabled(companyCode: String): Boolean {
        val company = findCompanyMaster(companyCode)
        var onlineServiceEnabled = false
        if (company.services != null) {
            // Service ID 2 is the same value as AIRPORT_TRANSFER_ONLINE_SETTLEMENT_SERVICE_ID. A
            // company with no services list, or without that service, counts as disabled.
            val onlineService = company.services!!.firstOrNull { it.serviceId == 2 }
            if (onlineService != null) {
                onlineServiceEnabled = onlineService.enabled
            }
        }
        return onlineServiceEnabled
    }

    /**
     * OnlineTacpoが有効かどうか
     * OFFの場合、設定が存在しない場合を含む
     */
    private fun onlineTacpoSettlementEnabled(companyCode: String): Boolean {
        val company = findCompanyMaster(companyCode)
        var onlineServiceEnabled = false
        if (company.services != null) {
            // Service ID 12 is the same value as AIRPORT_TRANSFER_TACPO_SETTLEMENT_SERVICE_ID; a
            // missing entry again yields false.
            val onlineService = company.services!!.firstOrNull { it.serviceId == 12 }
            if (onlineService != null) {
                onlineServiceEnabled = onlineService.enabled
            }
        }
        return onlineServiceEnabled
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        // A saved Bundle wins over the Intent, so edits made before the activity was recreated
        // survive. Without one, the extra under the StartArgs.KEY string is used, and the cast
        // throws if it is absent.
        if (savedInstanceState != null && savedInstanceState.keySet()
                .contains(BackUpData.KEY)
        ) {
            val backUpData =
                savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData?
            this.startArgs = backUpData!!.startArgs!!
        } else {
            this.startArgs = this.intent.getSerializableExtra("InputReservationInfoATActivity.Args") as StartArgs
        }
    }

    private fun setFullNameEnglishRowOnClickListener() {
        fullNameEnglishRow.setOnSingleClickListener {
            startInputTextActivityForFullNameEnglish()
        }
    }

    private fun startInputTextActivityForFullNameEnglish() {
        LogUtils().d()
        // The screen returns the same Args type with the edited value in initialText, which
        // handleEnglishNameResult reads back; a null English name starts as an empty field.
        val inputTextActivityArgs = InputTextActivity.Args(1).apply {
            firstFlag = true
            settingNumber = Constans.INPUT_TEXT_TYPE.ALPHABET_NAME
            initialText = startArgs.orderDispatchRequest.orderDispatch.passenger.englishName ?: ""
            textHint = getString(R.string.airporttransfer_usernameenglish_label_example)
            explanation = getString(R.string.airporttransfer_usernameenglish_label_explain)
            typeName = "AirportTransfer"
            headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
            headerTitle = getString(R.string.full_name_english)
        }
        val intent = Intent(this, InputTextActivity::class.java).apply {
            putExtra("InputTextActivity.SendData", inputTextActivityArgs)
        }
        inputTextActivityForEnglishNameLauncher.launch(intent)
    }

    private fun handleEnglishNameResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        if (result.data != null) {
            LogUtils().d("RESULT_OK")
            val inputTextActivityResultArgs: InputTextActivity.Args =
                result.data!!.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args
            // The name is written to the order and straight into its view, without a full
            // showOrder redraw.
            startArgs.orderDispatchRequest.orderDispatch.passenger.englishName =
                inputTextActivityResultArgs.initialText
            this.fullNameEnglishTextView.text = inputTextActivityResultArgs.initialText
        }
    }

    private fun setMailAddressRowOnClickListener() {
        mailAddressRow.setOnSingleClickListener {
            startInputTextActivityForMailAddress()
        }
    }

    private fun startInputTextActivityForMailAddress() {
        LogUtils().d()
        val inputTextActivityArgs = InputTextActivity.Args(1).apply {
            firstFlag = true
            settingNumber = Constans.INPUT_TEXT_TYPE.MAIL_ADDLESS
            initialText = startArgs.orderDispatchRequest.orderDispatch.passenger.email ?: ""
            textHint = getString(R.string.airporttransfer_useremail_label_example)
            explanation = getString(R.string.airporttransfer_useremail_label_explain)
            typeName = "AirportTransfer"
            // Empty input is allowed here; an empty mail address is rejected later by
            // hasInputValidationError only for the TAIWAN company.
            isAllowedEmpty = true
            isFilters = false
            headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
            headerTitle = getString(R.string.lbl_mail_in_userinfo)
        }
        val intent = Intent(this, InputTextActivity::class.java).apply {
            putExtra("InputTextActivity.SendData", inputTextActivityArgs)
        }
        inputTextActivityForMailAddressLauncher.launch(intent)
    }

    private fun handleMailAddressResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        if (result.data != null) {
            LogUtils().d("RESULT_OK")
            val inputTextActivityResultArgs: InputTextActivity.Args =
                result.data!!.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args
            startArgs.orderDispatchRequest.orderDispatch.passenger.email =
                inputTextActivityResultArgs.initialText
            this.mailAddressTextView.text = inputTextActivityResultArgs.initialText
        }
    }

    private fun setReservationDateTimeOuroRowOnClickListener() {
        reservationDateTimeOuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForOuro()
        }
    }

    private fun startSelectReservationDatetimeActivityForOuro() {
        LogUtils().d()
        // Before any pick, the picker opens at the earliest allowed time and isInitialValue marks
        // it as unchosen; afterwards it opens at the stored Ouro time.
        val reservationDateTime: CommonArgs.OrderTime = if (startArgs.orderDispatchRequest.orderDispatch.reserveDate == null)
            createMinReservationDate(true)
        else
            Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!)
        val firstTimeChoice = startArgs.orderDispatchRequest.orderDispatch.reserveDate == null
        val selectDateTimeActivityArgs = SelectDateTimeActivity.StartArgs().apply {
            reservationType = ReservationTypes.AIRPORT_TRANSFER
            datePickerVisible = true
            timePickerVisible = true
            isJustAdvance = startArgs.airportTransferSetting.forceMarginTimeCheck
            isInitialValue = firstTimeChoice
            defaultDateTime = reservationDateTime
            // The same lower bound is recomputed for the picker, from either the margin time or
            // the delay days depending on forceMarginTimeCheck.
            minDateTime = createMinReservationDate(true)
            maxDateTime = createMaxReservationDate()
            explanation = createReservationDateTimeExplanation(true)
            headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
            headerTitle = getString(R.string.hope_date_time)
        }
        val intent = Intent(this, SelectDateTimeActivity::class.java).apply {
            putExtra("SelectDateTimeActivity.StartArgs", selectDateTimeActivityArgs)
        }
        selectDateTimeActivityForReservationDateTimeOuroLauncher.launch(intent)
    }

    private fun handleReservationDateTimeOuroResult(result: ActivityResult?) {
        if (result == null || result.resultCode != Activity.RESULT_OK) {
            return
        }
        if (result.data == null) {
            return
        }
        LogUtils().d("RESULT_OK")
        val selectDateTimeActivityResultArgs: SelectDateTimeActivity.ResultArgs =
            result.data!!.getSerializableExtra("SelectDateTimeActivity.ResultArgs") as SelectDateTimeActivity.ResultArgs
        // The new time is written to the order before the car type request is sent, and written
        // again once the request succeeds.
        startArgs.orderDispatchRequest.orderDispatch.reserveDate =
            Utils.orderTimeToIso(selectDateTimeActivityResultArgs.selectedDateTime!!)
        // The progress shown here stays up through the following requests and is dismissed by
        // whichever of them fails, or by the final fare step.
        Utils.showProgress(this, layoutInflater)
        // Car types depend on the reservation time, so they are fetched again for the new time
        // before the options and the spot are refreshed.
        getCarTypes(selectDateTimeActivityResultArgs.selectedDateTime!!) {
            startArgs.orderDispatchRequest.orderDispatch.reserveDate =
                Utils.orderTimeToIso(selectDateTimeActivityResultArgs.selectedDateTime!!)
            // Then the options and the spot for the new time; the last step closes the progress and shows the fares.
            SelectDateTimeOuroLauncherOptionsAction(this, selectDateTimeActivityResultArgs).invoke()
        }
    }

    private fun createReservationDateTimeExplanation(ouro: Boolean): String {
        // Two kinds of explanation: with forceMarginTimeCheck the text states a margin in hours;
        // otherwise it states the number of days of advance booking.
        val explanation: String = if (startArgs.airportTransferSetting.forceMarginTimeCheck) {
            val marginTimeDepartureArrival: Int =
                if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                    if (ouro)
                        startArgs.selectedAirportTransferSpot.airportTransferSettings!!.toAirportMarginTime
                    else
                        startArgs.selectedAirportTransferSpot.airportTransferSettings!!.fromAirportMarginTime
                } else {
                    if (ouro)
                        startArgs.selectedAirportTransferSpot.airportTransferSettings!!.fromAirportMarginTime
                    else
                        startArgs.selectedAirportTransferSpot.airportTransferSettings!!.toAirportMarginTime
                }
            val marginTime: Double =
                ceil(marginTimeDepartureArrival.toDouble() / 60.0 * 10.0) / 10.0

            getString(
                R.string.airporttransfer_reservationdatetime_ouro_label_explain,
                "%.1f".format(marginTime).replace(".0", "")
            )
        } else {
            val calendar: Calendar =
                Calendar.getInstance(Locale.JAPAN).apply { time = Utils.getJapanNow() }
            val reservationDelayDays: Int =
                if (calendar.get(Calendar.HOUR_OF_DAY) < 17) startArgs.airportTransferSetting.reservationDelayDays else startArgs.airportTransferSetting.reservationDelayDays + 1

            getString(
                R.string.airporttransfer_reservationdatetime_ouro_manual_label_explain,
                reservationDelayDays
            )
        }
        return explanation
    }

    private fun createMinReservationDate(ouro: Boolean): CommonArgs.OrderTime {
        // With forceMarginTimeCheck the earliest time is now plus the margin minutes, to the
        // minute; without it the earliest time is midnight of a day a set number of days ahead.
        if (startArgs.airportTransferSetting.forceMarginTimeCheck) {
            return if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                val addMinutes = if (ouro) {
                    startArgs.selectedAirportTransferSpot.airportTransferSettings!!.toAirportMarginTime
                } else {
                    startArgs.selectedAirportTransferSpot.airportTransferSettings!!.fromAirportMarginTime
                }

                val c = Calendar.getInstance(Locale.JAPAN)
                c.time = Utils.getJapanNow()
                // Calendar.add carries into the next day, month and year, so 23:30 plus 90 minutes
                // gives 01:00 on the following day.
                c.add(Calendar.MINUTE, addMinutes)

                CommonArgs.OrderTime().apply {
                    year = c.get(Calendar.YEAR)
                    // Calendar months start at 0 while OrderTime months start at 1, hence the +1
                    // here and the -1 wherever an OrderTime is turned back into a Calendar.
                    month = c.get(Calendar.MONTH) + 1
                    day = c.get(Calendar.DAY_OF_MONTH)
                    hour = c.get(Calendar.HOUR_OF_DAY)
                    minutes = c.get(Calendar.MINUTE)
                }
            } else {
                val addMinutes = if (ouro) {
                    startArgs.selectedAirportTransferSpot.airportTransferSettings!!.fromAirportMarginTime
                } else {
                    startArgs.selectedAirportTransferSpot.airportTransferSettings!!.toAirportMarginTime
                }

                val c = Calendar.getInstance(Locale.JAPAN)
                c.time = Utils.getJapanNow()
                c.add(Calendar.MINUTE, addMinutes)

                CommonArgs.OrderTime().apply {
                    year = c.get(Calendar.YEAR)
                    month = c.get(Calendar.MONTH) + 1
                    day = c.get(Calendar.DAY_OF_MONTH)
                    hour = c.get(Calendar.HOUR_OF_DAY)
                    minutes = c.get(Calendar.MINUTE)
                }
            }
        } else {
            val now = Calendar.getInstance(Locale.JAPAN)
            now.time = Utils.getJapanNow()
            val currentHour = now.get(Calendar.HOUR_OF_DAY)

            // The 17:00 cutoff adds a day: with 2 delay days, 16:30 on the 10th gives the 12th at
            // 00:00, while 17:05 on the 10th gives the 13th at 00:00.
            return if (currentHour < 17) {
                val c = Calendar.getInstance(Locale.JAPAN)
                c.time = Utils.getJapanNow()
                c.add(Calendar.DAY_OF_MONTH, startArgs.airportTransferSetting.reservationDelayDays)


                CommonArgs.OrderTime().apply {
                    year = c.get(Calendar.YEAR)
                    month = c.get(Calendar.MONTH) + 1
                    day = c.get(Calendar.DAY_OF_MONTH)
                    hour = 0
                    minutes = 0
                }
            } else {
                val c = Calendar.getInstance(Locale.JAPAN)
                c.time = Utils.getJapanNow()
                c.add(Calendar.DAY_OF_MONTH, startArgs.airportTransferSetting.reservationDelayDays + 1)

                CommonArgs.OrderTime().apply {
                    year = c.get(Calendar.YEAR)
                    month = c.get(Calendar.MONTH) + 1
                    day = c.get(Calendar.DAY_OF_MONTH)
                    hour = 0
                    minutes = 0
                }
            }
        }
    }

    private fun createMaxReservationDate(): CommonArgs.OrderTime {
        val c = Calendar.getInstance(Locale.JAPAN)
        c.time = Utils.getJapanNow()
        // The upper bound is exactly one year from now; Calendar pins February 29 to February 28
        // in a year that has no leap day.
        c.add(Calendar.YEAR, 1)
        return CommonArgs.OrderTime().apply {
            year = c.get(Calendar.YEAR)
            month = c.get(Calendar.MONTH) + 1
            day = c.get(Calendar.DAY_OF_MONTH)
            hour = c.get(Calendar.HOUR_OF_DAY)
            minutes = c.get(Calendar.MINUTE)
        }
    }

    private fun setFlightDateOuroRowOnClickListener() {
        LogUtils().d()
        // The date row and the number row open the same flight info screen.
        flightDateOuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFlightDateOuro()
        }
    }

    private fun setFlightNumberOuroRowOnClickListener() {
        LogUtils().d()
        flightNumberOuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFlightDateOuro()
        }
    }

    private fun startSelectReservationDatetimeActivityForFlightDateOuro() {
        LogUtils().d()
        val restartArgs = InputFlightInfoActivity.StartArgs().apply {
            flightDate = startArgs.inputExtension.flightDateHolderForOuro
            flightNumber = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightCode
            // The flight screen receives the Ouro reservation time, or the earliest allowed time
            // when none is set, together with the order, the settings and the spot.
            reserveDate = if (startArgs.orderDispatchRequest.orderDispatch.reserveDate == null) {
                createMinReservationDate(true)
            } else {
                Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!)
            }
            ouro = true
            orderDispatchRequest = startArgs.orderDispatchRequest
            airportTransferSetting = startArgs.airportTransferSetting
            selectedAirportTransferSpot = startArgs.selectedAirportTransferSpot
        }
        val intent = Intent(this, InputFlightInfoActivity::class.java)
        intent.putExtra("InputFlightInfoActivity.StartArgs", restartArgs)
        selectInputFlightInfoActivityOuroLauncher.launch(intent)
    }

    private fun handleSelectInputFlightInfoResult(result: ActivityResult) {
        if (result.resultCode != RESULT_OK) {
            return
        }
        // data is taken with !!, so RESULT_OK without an Intent throws.
        val resultArgs = result.data!!.getSerializableExtra("InputFlightInfoActivity.ResultArgs") as InputFlightInfoActivity.ResultArgs
        val inputExtension = startArgs.inputExtension

        // 便名か便日付が変わっていたら時刻をリセット
        if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightCode != resultArgs.flightNumber
            || inputExtension.flightDateHolderForOuro != resultArgs.flightDate) {

            startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightCode = resultArgs.flightNumber
            inputExtension.flightDateHolderForOuro = resultArgs.flightDate

            // The lookup answers later through checkFlightInfoOuroCallback, which replaces the
            // flight time and its confirmed flag.
            checkFlightInfo(resultArgs.flightDate, resultArgs.flightNumber, ::checkFlightInfoOuroCallback)
        }
        // Redraws at once with the new number and date; when a lookup was started, the callback
        // redraws again once it answers.
        showOrder()
    }

    internal fun checkFlightInfoOuroCallback(result: ConnectionHelper2.Companion.Result<GetFlightInfoResult>) {
        runOnUiThread {
            handleFlightInfoOuroResult(result)
        }
    }

    private fun handleFlightInfoOuroResult(result: ConnectionHelper2.Companion.Result<GetFlightInfoResult>) {
        // The old time and the confirmed flag are reset before the result is examined, so every
        // failure path leaves the flag false, which showOrder treats as the state where a manual
        // time may be picked.
        startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightDatetime = null
        startArgs.inputExtension.flightDateTimeIsConfirmedForOuro = false

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                val r = result.data!!
                if (r.success) {
                    val response = r.response
                    if (response != null) {
                        // The spot's letter code is compared with the IATA code from the flight
                        // data: the departure airport for a DEPARTURE order, the arrival airport
                        // otherwise.
                        val letterCode = startArgs.selectedAirportTransferSpot.landmark.letterCode
                        if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                            if (response.departureAirportIataCode != letterCode) {
                                val message = getString(R.string.common_dialog_message_flight_iata_not_match)
                                showNeedsToInputFlightDateTimeDialog(message)
                                return
                            }
                            // The date comes from the ISO date field and the hour and minutes from
                            // an "HH:mm" string, so "09:35" gives hour 9 and minutes 35.
                            val orderTime = Utils.isoToOrderTime(response.departureDate!!)
                            orderTime.hour = response.departureTime!!.split(":").first().toInt()
                            orderTime.minutes = response.departureTime!!.split(":").last().toInt()
                            startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightDatetime = Utils.orderTimeToIso(orderTime)
                            // Only a matched and parsed flight sets the flag to true, which locks
                            // the Ouro time row in showOrder.
                            startArgs.inputExtension.flightDateTimeIsConfirmedForOuro = true
                            showOrder()
                        } else {
                            if (response.arrivalAirportIataCode != letterCode) {
                                val message = getString(R.string.common_dialog_message_flight_iata_not_match)
                                showNeedsToInputFlightDateTimeDialog(message)
                                return
                            }
                            val orderTime = Utils.isoToOrderTime(response.arrivalDate!!)
                            orderTime.hour = response.arrivalTime!!.split(":").first().toInt()
                            orderTime.minutes = response.arrivalTime!!.split(":").last().toInt()
                            startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightDatetime = Utils.orderTimeToIso(orderTime)
                            startArgs.inputExtension.flightDateTimeIsConfirmedForOuro = true
                            showOrder()
                        }
                    } else {
                        val message = getString(R.string.common_dialog_message_get_flight_not_exists)
                        showNeedsToInputFlightDateTimeDialog(message)
                    }
                } else {
                    val message = getString(R.string.common_dialog_message_get_flight_data_failed)
                    showNeedsToInputFlightDateTimeDialog(message)
                }
            }
            else -> {
                val message = getString(R.string.common_dialog_message_get_flight_data_failed)
                showNeedsToInputFlightDateTimeDialog(message)
            }
        }
    }

    private fun showNeedsToInputFlightDateTimeDialog(message: String) {
        getString(R.string.common_dialog_message_get_flight_not_exists)
        val title = getString(R.string.common_dialog_title_info)
        // The single close button redraws, so after a failed lookup the flight time row shows its
        // arrow and accepts taps.
        Utils.showErrorDialog(this, title, message, null, null,
            getString(R.string.btn_close)) { _, _ ->
            showOrder()
        }
    }

    private fun setFlightTimeOuroRowOnClickListener() {
        LogUtils().d()
        flightTimeOuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFlightTimeOuro()
        }
    }

    private fun startSelectReservationDatetimeActivityForFlightTimeOuro() {
        LogUtils().d()

        val airportTransferOrder = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
        // The picker opens at the stored flight time, or else at the Ouro reservation time, or
        // else at the earliest allowed time.
        val defaultDateTime =
            if (airportTransferOrder.flightDatetime == null) {
                ((startArgs.orderDispatchRequest.orderDispatch.reserveDate == null).let { reserveDate ->
                    if (reserveDate) createMinReservationDate(true)
                    else Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!)
                })
            } else {
                Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightDatetime!!)
            }
        // isInitialValue is true only when neither a flight time nor a reservation time exists
        // yet.
        val initialValue =
            airportTransferOrder.flightDatetime == null &&
                    startArgs.orderDispatchRequest.orderDispatch.reserveDate == null

        val args = SelectDateTimeActivity.StartArgs()
        args.reservationType = ReservationTypes.AIRPORT_TRANSFER
        args.datePickerVisible = true
        args.timePickerVisible = true
        args.isJustAdvance = startArgs.airportTransferSetting.forceMarginTimeCheck
        args.isInitialValue = initialValue
        args.defaultDateTime = defaultDateTime
        args.minDateTime = createMinReservationDate(true)
        args.maxDateTime = createMaxReservationDate()
        // The header names the departure or landing time depending on the flight type, matching
        // the caption that showOrder sets on this row.
        if (airportTransferOrder.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            args.headerTitle = getString(R.string.airporttransfer_flighttime_caption_departure)
        } else {
            args.headerTitle = getString(R.string.airporttransfer_flighttime_caption_landing)
        }
        args.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER

        // Activity起動
        val intent = Intent(this, SelectDateTimeActivity::class.java)
        intent.putExtra("SelectDateTimeActivity.StartArgs", args)
        selectDateTimeActivityForFlightDateDateTimeOuro.launch(intent)
    }

    private fun setOufukuSwitchOnCheckedChangeListener() {
        LogUtils().d()
        // Toggling only changes visibility, options and the display; no fare request is made here.
        oufukuSwitch.setOnSingleCheckedChangeListenerDisabled { _, isChecked ->
            setFukuroVisibility(isChecked)

            // 選択済みで無効になったオプションを削除する。
            removeSelectedInvalidOptions()

            showOrder()
        }
    }

    private fun removeSelectedInvalidOptions() {
        val enabledOptions = findEnabledOptions()
        // The loop walks over a copy from toList(), because entries are removed from the same list
        // while it is being walked.
        startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.airportTransferOptions.toList()
            .forEach {
                val optionSettingId = it.toInt()
                // Check whether the selected option's setting ID is among the enabled options.
                enabledOptions.find { option ->
                    option.airportTransferOptionSettingId == optionSettingId
                } ?: run {
                    // not found
                    startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.airportTransferOptions.remove(
                        optionSettingId
                    )
                }
            }
    }

    private fun setFukuroVisibility(visible: Boolean) {
        if (visible) {
            fukuroLayout.visibility = View.VISIBLE
            priceFukuroLayout.visibility = View.VISIBLE
            dividerAtTopOfFukuroLayout.visibility = View.VISIBLE
        } else {
            fukuroLayout.visibility = View.GONE
            priceFukuroLayout.visibility = View.GONE
            dividerAtTopOfFukuroLayout.visibility = View.GONE
        }

        // withFukuroOrder drives showOrder, the enabled option list, validation, the time checks
        // and whether a second order is sent.
        startArgs.inputExtension.withFukuroOrder = visible
    }

    private fun setReservationDataTimeFukuroRowOnClickListener() {
        reservationDataTimeFukuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFukuro()
        }
    }

    private fun startSelectReservationDatetimeActivityForFukuro() {
        LogUtils().d()

        // The picker opens at the stored Fukuro time, or else at the Ouro reservation time, or
        // else at the earliest Fukuro time.
        val defaultDateTime =
            (if (startArgs.inputExtension.reserveDateForFukuro == null) {
                (startArgs.orderDispatchRequest.orderDispatch.reserveDate == null).let {
                    if (it) createMinReservationDate(false)
                    else Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!)
                }
            } else {
                startArgs.inputExtension.reserveDateForFukuro
            })
        val initialValue =
            startArgs.inputExtension.reserveDateForFukuro == null &&
                    startArgs.orderDispatchRequest.orderDispatch.reserveDate == null

        val args = SelectDateTimeActivity.StartArgs()
        args.reservationType = ReservationTypes.AIRPORT_TRANSFER
        args.datePickerVisible = true
        args.timePickerVisible = true
        args.isJustAdvance = startArgs.airportTransferSetting.forceMarginTimeCheck
        args.isInitialValue = initialValue
        args.defaultDateTime = defaultDateTime
        // The Fukuro bounds use createMinReservationDate(false), which picks the other margin time
        // from the Ouro picker.
        args.minDateTime = createMinReservationDate(false)
        args.maxDateTime = createMaxReservationDate()
        args.explanation = getString(R.string.airporttransfer_reservationdatetime_fukuro_label_explain)
        args.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
        args.headerTitle =
            getString(R.string.hope_date_time) + " " + getString(R.string.text_title_return)

        // Activity起動
        val intent = Intent(this, SelectDateTimeActivity::class.java)
        intent.putExtra("SelectDateTimeActivity.StartArgs", args)
        selectDateTimeActivityForReservationDateTimeFukuroLauncher.launch(intent)
    }

    private fun setFlightDateFukuroRowOnClickListener() {
        LogUtils().d()
        flightDateFukuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFlightDateFukuro()
        }
    }

    private fun setFlightNumberFukuroRowOnClickListener() {
        LogUtils().d()
        flightNumberFukuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFlightDateFukuro()
        }
    }

    private fun startSelectReservationDatetimeActivityForFlightDateFukuro() {
        LogUtils().d()

        val args = InputFlightInfoActivity.StartArgs()
        args.flightNumber = startArgs.inputExtension.flightCodeForFukuro
        args.flightDate = startArgs.inputExtension.flightDateHolderForFukuro
        // The flight screen receives the Fukuro reservation time, or the earliest Fukuro time when
        // none is set.
        args.reserveDate = (startArgs.inputExtension.reserveDateForFukuro == null).let {
            if (it) createMinReservationDate(false) else startArgs.inputExtension.reserveDateForFukuro
        }
        // ouro = false tells the flight screen that the input belongs to the Fukuro leg.
        args.ouro = false
        args.orderDispatchRequest = startArgs.orderDispatchRequest
        args.airportTransferSetting = startArgs.airportTransferSetting
        args.selectedAirportTransferSpot = startArgs.selectedAirportTransferSpot

        // Activity起動
        val intent = Intent(this, InputFlightInfoActivity::class.java)
        intent.putExtra("InputFlightInfoActivity.StartArgs", args)
        selectInputFlightInfoActivityFukuroLauncher.launch(intent)
    }


    fun checkFlightInfoFukuroCallback(result: ConnectionHelper2.Companion.Result<GetFlightInfoResult>) {
        runOnUiThread {
            // As on the Ouro side, the time and its flag are reset first, so any failure leaves
            // the Fukuro time open for manual entry.
            startArgs.inputExtension.flightDateTimeHolderForFukuro = null
            startArgs.inputExtension.flightDateTimeIsConfirmedForFukuro = false
            when {
                // ordinal 0 is the successful status
                result.status.ordinal == 0 -> {
                    LogUtils().d("HTTP成功:")

                    if (result.data!!.success) {
                        if (result.data!!.response != null) {
                            val orderTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
                            val selectedAirportCode = startArgs.selectedAirportTransferSpot.landmark.letterCode
                            // The checks are mirrored from the Ouro side: for a DEPARTURE order
                            // the Fukuro flight is matched on its arrival airport and arrival
                            // time, and otherwise on its departure airport and time.
                            if (orderTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                                if (result.data!!.response!!.arrivalAirportIataCode != selectedAirportCode) {
                                    showNeedsToInputFlightDateTimeDialog(getString(R.string.common_dialog_message_flight_iata_not_match))
                                } else {
                                    val flightDateTimeIso = result.data!!.response!!.arrivalDate!!
                                    val flightDateTime = Utils.isoToOrderTime(flightDateTimeIso)
                                    // The "HH:mm" text is split into hour and minutes, as for the
                                    // Ouro flight.
                                    flightDateTime.hour = result.data!!.response!!.arrivalTime!!.split(":").first().toInt()
                                    flightDateTime.minutes = result.data!!.response!!.arrivalTime!!.split(":").last().toInt()

                                    startArgs.inputExtension.flightDateTimeHolderForFukuro = flightDateTime
                                    startArgs.inputExtension.flightDateTimeIsConfirmedForFukuro = true
                                    showOrder()
                                }
                            } else {
                                if (result.data!!.response!!.departureAirportIataCode != selectedAirportCode) {
                                    showNeedsToInputFlightDateTimeDialog(getString(R.string.common_dialog_message_flight_iata_not_match))
                                } else {
                                    val flightDateTimeIso = result.data!!.response!!.departureDate!!
                                    val flightDateTime = Utils.isoToOrderTime(flightDateTimeIso)
                                    flightDateTime.hour = result.data!!.response!!.departureTime!!.split(":").first().toInt()
                                    flightDateTime.minutes = result.data!!.response!!.departureTime!!.split(":").last().toInt()

                                    startArgs.inputExtension.flightDateTimeHolderForFukuro = flightDateTime
                                    startArgs.inputExtension.flightDateTimeIsConfirmedForFukuro = true
                                    showOrder()
                                }
                            }
                        } else {
                            showNeedsToInputFlightDateTimeDialog(getString(R.string.common_dialog_message_get_flight_not_exists))
                        }
                    } else {
                        showNeedsToInputFlightDateTimeDialog(getString(R.string.common_dialog_message_get_flight_data_failed))
                    }
                }
                else -> {
                    showNeedsToInputFlightDateTimeDialog(getString(R.string.common_dialog_message_get_flight_data_failed))
                }
            }
        }
    }

    private fun setFlightTimeFukuroRowOnClickListener() {
        LogUtils().d()

        flightTimeFukuroRow.setOnSingleClickListener {
            startSelectReservationDatetimeActivityForFlightTimeFukuro()
        }
    }

    private fun startSelectReservationDatetimeActivityForFlightTimeFukuro() {
        LogUtils().d()

        val airportTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!

        // The picker opens at the stored Fukuro flight time, or else at the Fukuro reservation
        // time, or else at the earliest Fukuro time.
        val defaultDateTime = when (startArgs.inputExtension.flightDateTimeHolderForFukuro == null) {
            true -> startArgs.inputExtension.reserveDateForFukuro ?: createMinReservationDate(false)
            false -> startArgs.inputExtension.flightDateTimeHolderForFukuro!!
        }
        val initialValue = when (
            startArgs.inputExtension.flightDateTimeHolderForFukuro == null
            && startArgs.inputExtension.reserveDateForFukuro == null
        ) {
            true -> true
            false -> false
        }
        // This local startArgs shadows the property, so the setting is read through
        // this.startArgs.
        var startArgs = SelectDateTimeActivity.StartArgs()
        startArgs.reservationType = ReservationTypes.AIRPORT_TRANSFER
        startArgs.datePickerVisible = true
        startArgs.timePickerVisible = true
        startArgs.isJustAdvance = this.startArgs.airportTransferSetting.forceMarginTimeCheck
        startArgs.isInitialValue = initialValue
        startArgs.defaultDateTime = defaultDateTime
        startArgs.minDateTime = createMinReservationDate(false)
        startArgs.maxDateTime = createMaxReservationDate()
        // The captions are swapped relative to the Ouro picker: a DEPARTURE order asks for the
        // landing time of the Fukuro flight.
        if (airportTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            startArgs.headerTitle = getString(R.string.airporttransfer_flighttime_caption_landing)
        } else {
            startArgs.headerTitle = getString(R.string.airporttransfer_flighttime_caption_departure)
        }
        startArgs.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER

        val intent = Intent(this, SelectDateTimeActivity::class.java)
        intent.putExtra("SelectDateTimeActivity.StartArgs", startArgs)
        selectDateTimeActivityForFlightDateDateTimeFukuroLauncher.launch(intent)
    }

    private fun setCarTypeSelectLayoutOnClickListener() {
        LogUtils().d()

        carTypeSelectLayout.setOnSingleClickListener {
            startSelectCarTypeActivity()
        }
    }

    private fun startSelectCarTypeActivity() {
        LogUtils().d()

        val startArgs = SelectCarTypeActivity.StartArgs()
        startArgs.typeName = "AirportTransfer"
        startArgs.companyCode = this.startArgs.orderDispatchRequest.orderDispatch.companyCodes[0]
        // Requires the car type list to be loaded already; !! throws when carTypeResponse is null.
        // A null isFreeCarTypeFare is passed as false.
        startArgs.carTypes = this.startArgs.carTypeResponse!!
        startArgs.isFreeCarTypeFare = this.startArgs.selectedAirportTransferSpot.isFreeCarTypeFare ?: false
        startArgs.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER

        val intent = Intent(this, SelectCarTypeActivity::class.java)
        intent.putExtra("SelectCarTypeActivity.StartArgs", startArgs)
        carTypeSelectActivityLauncher.launch(intent)
    }

    private fun afterCarTypeChanged(ret: SelectCarTypeActivity.ResultArgs) {
        val selectHoldCarTypeId = startArgs.orderDispatchRequest.orderDispatch.carTypes.firstOrNull()
        val selectedCarTypeId = ret.selectedAirportCarType!!.airportTransferCarTypeId
        // Picking the car type that is already selected returns early, so counts and fares are
        // kept.
        if (selectHoldCarTypeId != null && selectHoldCarTypeId == selectedCarTypeId) {
            // Nothing to do when the car type did not change
            return
        }

        startArgs.orderDispatchRequest.orderDispatch.carTypes.clear()
        startArgs.orderDispatchRequest.orderDispatch.carTypes.add(ret.selectedAirportCarType!!.airportTransferCarTypeId)
        // Changing the car type resets the passenger and luggage counts and sets the car count to
        // 1, because every limit depends on the car type's capacity.
        startArgs.orderDispatchRequest.orderDispatch.passenger.numberPassenger = null
        startArgs.orderDispatchRequest.orderDispatch.passenger.numberLaggage = null
        startArgs.orderDispatchRequest.orderDispatch.numberCars = 1

        showOrder()
        // The car type ID is part of the fare request, so both legs are priced again.
        calcAndShowAllPrices()

        // 事業エリア取得
        val reservationDateTime = when (startArgs.orderDispatchRequest.orderDispatch.reserveDate == null) {
            true -> null
            false -> Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!)
        }
        // The Ouro area check runs first, and the Fukuro check is nested in its success callback,
        // so it runs only when the Ouro check passes and the Fukuro leg is on.
        callIsInBusinessArea(true, reservationDateTime) {
            if (startArgs.inputExtension.withFukuroOrder) {
                callIsInBusinessArea(false, startArgs.inputExtension.reserveDateForFukuro) {}
            }
        }
    }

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
        args.unitType = startArgs.orderDispatchRequest.orderDispatch.numberCars
        args.explanation = getString(
            jp.co.zalvetia.smart.Main.R.string.airporttransfer_numbercar_label_explain)
        args.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
        val master = ActivityList.getMaster(this)
        val response = master.response
        val companies = response!!.taxiCompanies
        val company = companies!!.find { it.taxiCompanyCode == this.startArgs.orderDispatchRequest.orderDispatch.companyCodes.first() }
        // The maximum number of cars comes from the company master; !! throws when the company is
        // not found.
        args.numberMaxCar = company!!.numberMaxCar

        val intent = Intent(this, SelectNoOfUnitActivity::class.java)
        intent.putExtra(
            "SelectNoOfUnitActivity.SendData",
            args
        )
        selectNoOfUnitActivityLauncher.launch(intent)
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
        // The first ID in carTypes must exist in the loaded list. first() throws on an empty list,
        // and the final !! throws when the ID is missing; initDefaultCarTypeOfOrder keeps the ID
        // valid after a reload.
        val carType = carTypeList.find { it.airportTransferCarTypeId == startArgs.orderDispatchRequest.orderDispatch.carTypes.first() }
        return carType!!
    }

    private fun startSelectNoOfPeopleActivity(){
        val logutil = LogUtils()
        logutil.d()
        val args = SelectNoOfPeopleActivity.PeopleSelectArgs(1)
        args.numberCars = startArgs.orderDispatchRequest.orderDispatch.numberCars
        // The people picker is limited by passengerUpperLimit, while the luggage picker and the
        // final check use the larger capacity figure.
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
        // The luggage picker gets the capacity per car, the number of cars and the current
        // passengers, so it can leave room for the people.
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

    //APIから支払い方法を取得しstartArgs.orderDispatchRequest.orderDispatch.paymentMethodを設定する
    private fun getDefaultPaymentMethod(callback:()->Unit){
        val logutil= LogUtils()
        logutil.d()

        // The progress shown here is dismissed by the UI callback that onCreate passes in.
        Utils.showProgress(this, this.layoutInflater)

        val preferences: SharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = GetCreditCardRequest()

        request.getCreditCard.appKey = preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value,"").toString()
        request.getCreditCard.languageCode = LangUtil().GetLanguageCode()

        // The result is routed to getDefaultPaymentMethodCallback together with the caller's
        // callback.
        GetCreditCardManager(this, preferences, request) { result -> getDefaultPaymentMethodCallback(result, callback) }.startProcess()
    }

    private fun getDefaultPaymentMethodCallback(result: ConnectionHelper2.Companion.Result<GetCreditCardResult>, callback: () -> Unit) {
        LogUtils().d()
        // Every branch sets a payment method or leaves it unchanged, then calls the callback once,
        // so onCreate always finishes its setup; failures fall back to InCarSettlement.
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {    // 成功系
                val r = result.data!!
                if (r.success) {
                    LogUtils().d("API成功: ")
                    val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()
                    val defaultPaymentMethodId = r.response!!.defaultPaymentMethod
                    // The server's default is kept only when the company has that method enabled;
                    // an online method the company does not offer is downgraded to
                    // InCarSettlement.
                    when (PaymentMethods.valueOf(defaultPaymentMethodId)) {
                        PaymentMethods.InCarSettlement -> {
                            // 車内決済
                            startArgs.orderDispatchRequest.orderDispatch.paymentMethod = defaultPaymentMethodId
                        }
                        PaymentMethods.OnlineCreditCardSettlement -> {
                            if (onlineCreditSettlementEnabled(companyCode)) {
                                // オンライン決済
                                startArgs.orderDispatchRequest.orderDispatch.paymentMethod = defaultPaymentMethodId
                                startArgs.onlineCreditCardCount = r.response!!.creditCards.size
                                // The loop keeps the last card marked isDefault. When none is
                                // marked, authAccountId and onlineCreditCard keep their previous
                                // values, while the card count is still updated.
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
                    callback()
                } else {  // APIエラーの場合
                    LogUtils().d("API失敗: ")
                    startArgs.orderDispatchRequest.orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                    callback()
                }
            }
            else -> {   // 異常系はすべて同じ処理となる
                LogUtils().d("Http失敗: ")
                startArgs.orderDispatchRequest.orderDispatch.paymentMethod = PaymentMethods.InCarSettlement.id
                callback()
            }
        }
    }


    private fun setPaymentMethodOnClickListener() {
        LogUtils().d()
        paymentMethodRow.setOnSingleClickListener {
            startSelectPaymentMethodActivity()
        }
    }

    private fun startSelectPaymentMethodActivity() {
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()
        val args = SelectPaymentMethodActivity.ActivityStartArgs()
        args.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
        args.onlineCreditCardSettlementEnabled = onlineCreditSettlementEnabled(companyCode)
        args.onlineTacpoSettlementEnabled = onlineTacpoSettlementEnabled(companyCode)
        val inCarSettlement = PaymentMethods.InCarSettlement
        // A payment method of -1 opens the picker on InCarSettlement; any other value preselects
        // the stored method.
        args.defaultSelectedPaymentMethod = if (startArgs.orderDispatchRequest.orderDispatch.paymentMethod != -1) {
            PaymentMethods.valueOf(startArgs.orderDispatchRequest.orderDispatch.paymentMethod)
        } else {
            inCarSettlement
        }

        val intent = Intent(this, SelectPaymentMethodActivity::class.java)
        intent.putExtra("SelectPaymentMethodActivity.ActivityStartArgs", args)
        selectPaymentActivityLauncher.launch(intent)
    }

    private fun onSelectPaymentResult(result: ActivityResult) {
        if (result.resultCode != RESULT_OK) {
            return
        }
        val data = result.data
        if (data == null) {
            // nop
        } else {
            LogUtils().d("RESULT_OK")
            // 支払方法選択画面より
            val resultArgs = (data.getSerializableExtra("SelectPaymentMethodActivity.ActivityResultArgs") ?: return)
                as SelectPaymentMethodActivity.ActivityResultArgs
            // 支払方法を更新します
            startArgs.orderDispatchRequest.orderDispatch.paymentMethod = resultArgs.selectedMethod.id
            // The account ID and the card are stored alongside the method; showOrder uses the
            // card's last digits when the method is the online credit card.
            startArgs.orderDispatchRequest.orderDispatch.authAccountId = resultArgs.authAccountId

            // オンラインクレジットカード情報を保存します
            startArgs.onlineCreditCard = resultArgs.onlineCreditCard

            // 表示の方も更新します
            showOrder()
        }
    }

    private fun setSpecialNotesRowOnClickListener() {
        LogUtils().d()
        departurePointMemoRow.setOnSingleClickListener {
            startInputTextActivityForSpecialNotes()
        }
    }

    private fun startInputTextActivityForSpecialNotes() {
        LogUtils().d()
        val orderDispatch = startArgs.orderDispatchRequest.orderDispatch
        val companyCode: String = orderDispatch.companyCodes.first()

        val taxiCompany = findCompanyMaster(companyCode)

        val args = InputTextActivity.Args(1)
        args.firstFlag = true
        args.settingNumber = Constans.INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT
        // The editor starts from the text on screen rather than from startArgs; showOrder keeps
        // the two in step whenever a memo is set.
        args.initialText = departurePointMemoTextView.text.toString()
        args.textHint = getString(R.string.airporttransfer_remarks_label_example)
        args.typeName = "AirportTransfer"
        // The allowed length comes from the company master's departure memo limit for airport
        // transfers.
        args.inputLength = taxiCompany.maxDepartureMemoLengthForAirportTransfer
        args.isAllowedEmpty = true
        args.isFilters = false
        args.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
        args.headerTitle = getString(R.string.order_other_text)
        args.explanation = getString(R.string.airporttransfer_remarks_label_explain)

        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", args)
        inputTextActivityForSpecialNotesLauncher.launch(intent)
    }

    private fun onInputTextResult(result: ActivityResult) {
        if (result.resultCode != RESULT_OK) {
            return
        }
        val data = result.data
        if (data == null) {
            // nop
        } else {
            LogUtils().d("RESULT_OK")

            val resultArgs = data.getSerializableExtra("InputTextActivity.SendData")
            resultArgs ?: return
            val args = resultArgs as InputTextActivity.Args

            // 出発地のメモを更新します
            startArgs.orderDispatchRequest.orderDispatch.departure.memo = args.initialText

            // 表示の方も更新します
            showOrder()
        }
    }

    private fun setURLButton() {
        LogUtils().d()
        //set url button
        val airportTransferSetting = startArgs.selectedAirportTransferSpot.airportTransferSettings

        // URLの数だけボタンを増やす
        val urls = airportTransferSetting!!.airportTransferSettingUrls
        if (urls.isNotEmpty()) {
            val parentLayout = findViewById<LinearLayout>(R.id.URLButtonLayout)
            // Existing buttons are removed first, so a repeated call does not add a second set.
            parentLayout.removeAllViews()
            urls.forEach { row ->
                val url = row.androidUrl
                val buttonText = row.urlName

                // URLに遷移させるボタン
                var size = 0
                var widthSize = 0
                // Side margins are a tenth of the screen width, capped at 150 px, with a top
                // margin of a fifth of that: 1080 px wide gives 108 and 21, and 1600 px gives 150
                // and 30. If reading the metrics throws, the margins stay 0.
                try{
                    val px = resources.displayMetrics.widthPixels
                    val adj = (px * 0.1).toInt()
                    if(adj < 150){
                        size = adj
                        widthSize = size / 5
                    }else{
                        size = 150
                        widthSize = 30
                    }
                }catch (ex: Exception){
                    //none
                }
                val button = TextView(this@InputReservationInfoATActivity)
                button.text = buttonText
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.label_small))
                button.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                button.setTextColor(getColor(R.color.color_231815))
                button.background = getDrawable(R.drawable.bg_border_purple_button)
                button.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                val params = button.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(
                    size,widthSize,size,0
                )
                button.layoutParams = params
                parentLayout.addView(button)
                // Each button captures its own row's URL and name, so the web view opens the
                // matching page with that name as its header.
                button.setOnSingleClickListener {
                    startAirportTransferWebViewActivity(
                        url,
                        buttonText
                    )
                }
            }
        }
    }

    private fun startAirportTransferWebViewActivity(url: String, headerTitle: String) {
        LogUtils().d()
        val intent = Intent(this, AirportTransferWebViewActivity::class.java)
        val args = AirportTransferWebViewActivity.Args()
        args.url = url
        args.headerTitle = headerTitle
        intent.putExtra("AirportTransferWebViewActivity.SendData", args)
        // Launched through a launcher whose result is ignored, so nothing on this screen changes
        // when the page closes.
        airportTransferWebViewActivityLauncher.launch(intent)
    }


    /**
     * 入力情報表示
     */
    internal fun showOrder() {
        // The single redraw of the form from startArgs. It also sets or clears the flight time row
        // listeners according to the confirmed flags, and it ends by rebuilding the option list,
        // so it is called after every state change.
        val prefix = LogUtils()
        prefix.d()

        val orderDispatchRequest = startArgs.orderDispatchRequest
        val airportTransferOrders = orderDispatchRequest.orderDispatch.airpotTransferOrders!!
        val inputExtension = startArgs.inputExtension

        val master = ActivityList.getMaster(this)
        val response : GetAppMasterResult.ResultAppMaster = master.response!!
        //タクシー会社
        val companyCode = response.taxiCompanies!!.find { taxiCompany ->
            taxiCompany.taxiCompanyCode == startArgs.orderDispatchRequest.orderDispatch.companyCodes[0]
        }

        orderCompanyTextView.text = companyCode!!.taxiCompanyName
        fullNameKanaTextView.text = orderDispatchRequest.orderDispatch.passenger.passengerName
        fullNameEnglishTextView.text = orderDispatchRequest.orderDispatch.passenger.englishName
        telTextView.text = orderDispatchRequest.orderDispatch.passenger.tel1
        mailAddressTextView.text = orderDispatchRequest.orderDispatch.passenger.email

        // 予約日時
        if (orderDispatchRequest.orderDispatch.reserveDate != null) {
            reservationDateTimeOuroTextView.text =
                Utils.isoToDateTimeString(orderDispatchRequest.orderDispatch.reserveDate!!)
        }

        // Without needsFlightNumber, both flight sections and their dividers are hidden;
        // hasInputValidationError then skips the flight checks as well.
        if (!(startArgs.airportTransferSetting.needsFlightNumber)){
            findViewById<LinearLayout>(R.id.ouroFlightInfo).visibility = View.GONE
            findViewById<View>(R.id.ouroFlightInfoDivider).visibility = View.GONE
            findViewById<LinearLayout>(R.id.landingFlightInfo).visibility = View.GONE
            findViewById<View>(R.id.landingFlightInfoDivider).visibility = View.GONE

        }

        // 往路の便日
        inputExtension.flightDateHolderForOuro?.apply {
            flightDateOuroTextView.text = Utils.getDaysString(year, month, day)
        }

        // 往路の便名
        if (airportTransferOrders.flightCode != null) {
            flightNumberOuroTextView.text = airportTransferOrders.flightCode
        }

        // The captions are opposite on the two legs: a DEPARTURE order shows a departure time for
        // Ouro and a landing time for Fukuro.
        if (airportTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            flightTimeCaptionOuroTextView.text =
                getString(R.string.airporttransfer_flighttime_caption_departure)
            flightTimeCaptionFukuroTextView.text =
                getString(R.string.airporttransfer_flighttime_caption_landing)
        } else {
            flightTimeCaptionOuroTextView.text =
                getString(R.string.airporttransfer_flighttime_caption_landing)
            flightTimeCaptionFukuroTextView.text =
                getString(R.string.airporttransfer_flighttime_caption_departure)
        }

        if (airportTransferOrders.flightDatetime != null) {
            val flightTime = Utils.isoToOrderTime(airportTransferOrders.flightDatetime!!)
            flightDateTimeOuroTextView.text = Utils.getDayTimesString(flightTime)
        } else {
            flightDateTimeOuroTextView.text = null
        }
        // null is the state before any lookup, since the lookup handlers always set the flag to
        // false or true, so the row stays locked with an explaining hint until a flight number and
        // date are entered.
        if (startArgs.inputExtension.flightDateTimeIsConfirmedForOuro == null) {
            // 確定状態が未設定の場合は便日時を変更不可
            flightTimeOuroRow.setOnClickListener(null)
            flightDateTimeOuroTextView.hint =
                getString(R.string.hint_flight_time_explain)
            findViewById<ImageView>(R.id.flightTimeOuroArrowImageView).visibility = View.INVISIBLE
        } else {
            flightDateTimeOuroTextView.hint =
                getString(R.string.ride_dateset)
            // 確定済みなら変更不可、未確定なら変更可
            if (startArgs.inputExtension.flightDateTimeIsConfirmedForOuro!!) {
                flightTimeOuroRow.setOnClickListener(null)
                findViewById<ImageView>(R.id.flightTimeOuroArrowImageView).visibility =
                    View.INVISIBLE
            } else {
                setFlightTimeOuroRowOnClickListener()
                findViewById<ImageView>(R.id.flightTimeOuroArrowImageView).visibility =
                    View.VISIBLE
            }
        }

        // 復路有無制御
        if (inputExtension.withFukuroOrder) {
            fukuroLayout.visibility = View.VISIBLE
            priceFukuroLayout.visibility = View.VISIBLE
            dividerAtTopOfFukuroLayout.visibility = View.VISIBLE
            oufukuSwitch.isChecked = true
            findViewById<TextView>(R.id.text_title_airport_transfer_payment_ouro).text = getString(R.string.airporttransfer_text_title_airport_transfer_payment_ouro)
        } else {
            fukuroLayout.visibility = View.GONE
            priceFukuroLayout.visibility = View.GONE
            dividerAtTopOfFukuroLayout.visibility = View.GONE
            findViewById<TextView>(R.id.text_title_airport_transfer_payment_ouro).text = getString(R.string.airporttransfer_text_title_airport_transfer_payment_one)
        }

        // 時間指定
        inputExtension.reserveDateForFukuro?.apply {
            reservationDateTimeFukuroTextView.text = Utils.getDayTimesString(this)
        }

        // 復路の便日
        inputExtension.flightDateHolderForFukuro?.apply {
            flightDateFukuroTextView.text =
                Utils.getDaysString(
                    inputExtension.flightDateHolderForFukuro!!.year,
                    inputExtension.flightDateHolderForFukuro!!.month,
                    inputExtension.flightDateHolderForFukuro!!.day
                )
        }

        // 復路の便名
        inputExtension.flightCodeForFukuro?.apply {
            flightNumberFukuroTextView.text = inputExtension.flightCodeForFukuro
        }


        if (inputExtension.flightDateTimeHolderForFukuro != null) {

            val flightTime = inputExtension.flightDateTimeHolderForFukuro
            flightTimeFukuroTextView.text = Utils.getDayTimesString(flightTime!!)

        } else {
            flightTimeFukuroTextView.text = null
        }
        if (startArgs.inputExtension.flightDateTimeIsConfirmedForFukuro == null) {
            // 確定状態が未設定の場合は便日時を変更不可
            flightTimeFukuroTextView.hint =
                getString(R.string.hint_flight_time_explain)
            flightTimeFukuroRow.setOnClickListener(null)
            findViewById<ImageView>(R.id.flightTimeFukuroArrowImageView).visibility = View.INVISIBLE
        } else {
            flightTimeFukuroTextView.hint =
                getString(R.string.ride_dateset)
            // 確定済みなら変更不可、未確定なら変更可
            if (startArgs.inputExtension.flightDateTimeIsConfirmedForFukuro!!) {
                flightTimeFukuroRow.setOnClickListener(null)
                findViewById<ImageView>(R.id.flightTimeFukuroArrowImageView).visibility =
                    View.INVISIBLE
            } else {
                setFlightTimeFukuroRowOnClickListener()
                findViewById<ImageView>(R.id.flightTimeFukuroArrowImageView).visibility =
                    View.VISIBLE
            }
        }

        val carTypeResponse: GetCarTypesResult.GetCarTypesResponseObject? = startArgs.carTypeResponse
        val airportTransferCarType: GetCarTypesResult.AirportTransferCarTypes? =
            carTypeResponse?.airportTransferCarTypes?.find { it ->
                it.airportTransferCarTypeId == startArgs.orderDispatchRequest.orderDispatch.carTypes.first().toInt()
            }
        if (airportTransferCarType != null) {
            if (airportTransferCarType.imageUrl != null) {

                val requestPath =
                        ContextWrapper(this@InputReservationInfoATActivity).filesDir.toString() + "/Resources"

                val uri = Uri.parse(
                    "${requestPath}" + "/AirportTransferCarTypes" + "/${companyCode.taxiCompanyCode}" + "/" + "${Utils.getFileNameOfUrl(airportTransferCarType.imageUrl!!)}"
                )
                carTypeImageView.setImageURI(uri)
            }
            carTypeInfoText.text = airportTransferCarType.displayName
            carTypeCapacityText.text = String.format(getString(R.string.text_max_people),airportTransferCarType.passengerUpperLimit.toString())
            // The luggage figure shown is capacity minus the passenger limit: a capacity of 9 with
            // a limit of 6 shows 3.
            carTypeLuggageText.text = String.format(getString(R.string.text_baggage_limit),(airportTransferCarType.capacity - airportTransferCarType.passengerUpperLimit).toString())
        }

        carCountTextView.text =
            orderDispatchRequest.orderDispatch.numberCars.toString() +
                    getString(R.string.lbl_unitText)
                // Stays empty unless the online credit card branch finds a card with last digits.
                var cardNoLast4 = ""
        if (orderDispatchRequest.orderDispatch.passenger.numberPassenger != null) {
            passengerCountTextView.text =
                orderDispatchRequest.orderDispatch.passenger.numberPassenger.toString() +
                        getString(R.string.lbl_passengers_count)
        } else {
            passengerCountTextView.text = ""
        }
        if (orderDispatchRequest.orderDispatch.passenger.numberLaggage != null) {
            luggageCountTextView.text =
                orderDispatchRequest.orderDispatch.passenger.numberLaggage.toString() +
                        getString(R.string.lbl_luggageText)
        } else {
            luggageCountTextView.text = ""
        }

        // The TAIWAN company always shows its own payment text, whatever paymentMethod holds.
        if (orderDispatchRequest.orderDispatch.companyCodes[0] == Constans.TAXI_COMPANY_CODE.TAIWAN.code.toString()) {
            paymentMethodTextView.text = getString(R.string.payment_method_taiwantaxi_settlement)
        } else {
            when (PaymentMethods.valueOf(orderDispatchRequest.orderDispatch.paymentMethod)) {
                PaymentMethods.InCarSettlement -> {
                    paymentMethodTextView.text =
                        getString(R.string.payment_method_in_car_settlement)
                }
                PaymentMethods.OnlineCreditCardSettlement -> {
                    // The digits are appended only when the stored card has non-blank digits and
                    // at least one card was returned; takeLast(4) keeps at most four characters.
                    if (startArgs.onlineCreditCard.cardNoLast4Digits?.isNotBlank() == true
                        && startArgs.onlineCreditCardCount > 0
                    ) {
                        cardNoLast4 = getString(
                            R.string.payment_method_online_creditcard_settlement_4digits,
                            startArgs.onlineCreditCard.cardNoLast4Digits!!.takeLast(4)
                        )
                    }
                    paymentMethodTextView.text =
                       getString(R.string.payment_method_online_creditcard_settlement) + cardNoLast4
                }
                PaymentMethods.OnlineTacpoSettlement -> {
                    paymentMethodTextView.text =
                        getString(R.string.payment_method_online_tacpo_settlement)
                }
                else -> {

                }
            }
        }

        // 乗車地
        departurePoint.text = orderDispatchRequest.orderDispatch.departure.displayAddress
        // 降車地
        destinationPoint.text = orderDispatchRequest.orderDispatch.destination.displayAddress

        if (orderDispatchRequest.orderDispatch.departure.memo != null) {
            departurePointMemoTextView.text =
                orderDispatchRequest.orderDispatch.departure.memo
        }

        showOptionList()

    }

    private fun showOptionList() {
        LogUtils().d()

        // オプションを絞り込む
        val options = findEnabledOptions()

        // With no enabled option, the whole option block, header included, is hidden and no
        // adapter is built.
        if (options.isEmpty()) {
            // 表示するオプションがない場合は、リストのヘッダとともに非表示にする
            optionsLayout.visibility = View.GONE
            return

        } else {
            optionsLayout.visibility = View.VISIBLE
        }

        // API結果データ → レコード(モデルっぽいもの)に変換
        val records: List<OptionViewAdapter2.OptionItem> = convertOptions(options)
        val selectedOptions: MutableList<Int> = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.airportTransferOptions

        // RecyclerViewに紐づけ
        val context: Context = this
        optionsRecyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter is rebuilt on each showOrder, with the order's current selection list as its
        // starting state.
        val adapter = OptionViewAdapter2(records, selectedOptions, "AirportTransfer")
        optionsRecyclerView.adapter = adapter
        // A change in selection replaces the order's option list and redraws the totals from the
        // cached fare results, without a new fare request.
        adapter.selectedItemChangedCallback = { selectedItems ->
            val airportTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
            airportTransferOrders.airportTransferOptions = selectedItems
            if (startArgs.ouroFareResult != null) {
                showOuroPrices(startArgs.ouroFareResult!!)
            }
            if (startArgs.fukuroFareResult != null) {
                showFukuroPrices(startArgs.fukuroFareResult!!)
            }
        }
        // 区切り線
        val divider: Drawable? = getDrawable(R.drawable.list_divider)
        val insetSize: Int = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        val insetDivider = InsetDrawable(divider, insetSize, 0, insetSize, 0)
        val decoration = Decoration(context, LinearLayoutManager(context).orientation)
        decoration.setDrawable(insetDivider)
        // Decorations accumulate on a RecyclerView, so one is added only the first time; later
        // calls leave the existing divider in place.
        if (optionsRecyclerView.itemDecorationCount == 0) {
            optionsRecyclerView.addItemDecoration(decoration)
        }
    }

    private fun findEnabledOptions(): List<GetAirportTransferOptionsResult.AirportTransferOptionsObject> {
        val inputExtension = startArgs.inputExtension
        val options = mutableListOf<GetAirportTransferOptionsResult.AirportTransferOptionsObject>()
        for (option in startArgs.airportTransferOptions!!) {
            // With both legs on, every option is offered; with only the Ouro leg, an option must
            // be enabled for that leg's direction: toAirport for DEPARTURE, fromAirport otherwise.
            if (inputExtension.withFukuroOrder) {
                options.add(option)
            } else {
                val airportTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
                if (airportTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                    // 出発
                    if (option.toAirportEnabled) {
                        options.add(option)
                    }
                } else {
                    // 到着
                    if (option.fromAirportEnabled) {
                        options.add(option)
                    }
                }
            }
        }
        return options
    }

    private fun convertOptions(airportTransferOptions: List<GetAirportTransferOptionsResult.AirportTransferOptionsObject>): MutableList<OptionViewAdapter2.OptionItem> {
        val inputExtension = startArgs.inputExtension
        val records = mutableListOf<OptionViewAdapter2.OptionItem>()
        for (option in airportTransferOptions) {
            if (!inputExtension.withFukuroOrder) {
                records.add(OptionViewAdapter2.OptionItem().apply {
                    id = option.airportTransferOptionSettingId
                    title = option.airportTransferOptionName
                })
            } else {
                // A one-direction option gets a suffix naming the leg it applies to. For a
                // DEPARTURE order, an option enabled only fromAirport applies to the Fukuro leg
                // and gets the Fukuro-only suffix; for other flight types it gets the Ouro-only
                // suffix.
                if (option.fromAirportEnabled && !option.toAirportEnabled) {
                    val airportTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
                    if (airportTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                        // 出発
                        records.add(OptionViewAdapter2.OptionItem().apply {
                            id = option.airportTransferOptionSettingId
                            title = option.airportTransferOptionName + "" + getString(R.string.suffix_fukuro_only)
                        })
                    } else {
                        // 到着
                        records.add(OptionViewAdapter2.OptionItem().apply {
                            id = option.airportTransferOptionSettingId
                            title = option.airportTransferOptionName + "" + getString(R.string.suffix_ouro_only)
                        })
                    }
                } else if (!option.fromAirportEnabled && option.toAirportEnabled) {
                    val airportTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
                    if (airportTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                        // 出発
                        records.add(OptionViewAdapter2.OptionItem().apply {
                            id = option.airportTransferOptionSettingId
                            title = option.airportTransferOptionName + "" + getString(R.string.suffix_ouro_only)
                        })
                    } else {
                        // 到着
                        records.add(OptionViewAdapter2.OptionItem().apply {
                            id = option.airportTransferOptionSettingId
                            title = option.airportTransferOptionName + "" + getString(R.string.suffix_fukuro_only)
                        })
                    }
                } else {
                    records.add(OptionViewAdapter2.OptionItem().apply {
                        id = option.airportTransferOptionSettingId
                        title = option.airportTransferOptionName
                    })
                }
            }
        }
        return records
    }

    private fun checkFlightInfo(flightDate: CommonArgs.OrderTime, flightCode: String, callback: (result: ConnectionHelper2.Companion.Result<GetFlightInfoResult>) -> Unit) {
        val param = GetFlightInfoRequest()
        param.getFlightInfo.appCompanyCode = "000001" // アプリの企業コード
        param.getFlightInfo.appKey = Utils.getAppKey(preferences)
        // The airport code comes from the selected spot's letter code; !! throws when it is
        // missing.
        param.getFlightInfo.airportIataCode = startArgs.selectedAirportTransferSpot.landmark.letterCode!!
        param.getFlightInfo.flightCode = flightCode
        // Only the flight date matters for the lookup, and it is sent as an ISO date time.
        param.getFlightInfo.flightDateTime = Utils.orderTimeToIso(flightDate)

        val manager = GetFlightInfoManager(this, preferences, param, callback)
        manager.startProcess()
    }

    internal fun calcAndShowOuroPrices() {
        getAirportTransferFare(
            Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!),
            ouro = true
        ) {
            // The result is cached before the UI update, so option changes can redraw the totals
            // without another request.
            startArgs.ouroFareResult = it
            runOnUiThread {
                // The progress is dismissed whether or not a caller showed one.
                Utils.dismissProgress()
                showOuroPrices(it)
            }
        }
    }

    private fun calcAndShowFukuroPrices() {
        getAirportTransferFare(
            startArgs.inputExtension.reserveDateForFukuro!!,
            ouro = false
        ) {
            startArgs.fukuroFareResult = it
            runOnUiThread {
                Utils.dismissProgress()
                showFukuroPrices(it)
            }
        }
    }

    private fun calcAndShowAllPrices() {
        // Four cases: both times set prices the Ouro leg and then, if the Fukuro leg is on, the
        // Fukuro leg; only the Ouro time prices Ouro; only the Fukuro time prices Fukuro; neither
        // does nothing.
        if (startArgs.orderDispatchRequest.orderDispatch.reserveDate != null && startArgs.inputExtension.reserveDateForFukuro != null) {
            getAirportTransferFare(
                Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!),
                ouro = true
            ) { ouroResult ->
                startArgs.ouroFareResult = ouroResult

                if (startArgs.inputExtension.withFukuroOrder) {
                    // The Fukuro request starts inside the Ouro success callback, so the two legs
                    // are requested one after the other and drawn together.
                    getAirportTransferFare(
                        startArgs.inputExtension.reserveDateForFukuro!!,
                        ouro = false,
                        onSuccessCallback = { fukuroResult ->
                            startArgs.fukuroFareResult = fukuroResult
                            runOnUiThread {
                                Utils.dismissProgress()
                                showOuroPrices(ouroResult)
                                showFukuroPrices(fukuroResult)
                            }
                        }
                    )
                } else {
                    runOnUiThread {
                        Utils.dismissProgress()
                        showOuroPrices(ouroResult)
                    }
                }
            }
        } else if (startArgs.orderDispatchRequest.orderDispatch.reserveDate != null && startArgs.inputExtension.reserveDateForFukuro == null) {
            calcAndShowOuroPrices()
        } else if (startArgs.orderDispatchRequest.orderDispatch.reserveDate == null && startArgs.inputExtension.reserveDateForFukuro != null) {
            calcAndShowFukuroPrices()
        }
    }

    private fun getAirportTransferFare(reservationDate: CommonArgs.OrderTime, ouro: Boolean, onSuccessCallback: (GetAirportTransferFareResult.GetAirportTransferFareResponseObject) -> Unit) {
        LogUtils().d()
        val params = GetAirportTransferFareRequest()
        params.getAirportTransferFare.apply {
            appKey = Utils.getAppKey(preferences)
            taxiCompanyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()
            // Both legs send the same non-airport point, the departure for a DEPARTURE order and
            // the destination otherwise; only pickupPattern tells the server the direction. For a
            // DEPARTURE order the Ouro leg is TO_AIRPORT and the Fukuro leg FROM_AIRPORT, and the
            // reverse otherwise.
            if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                pickupPattern = if (ouro) Constans.PICKUP_PATTERN.TO_AIRPORT.value else Constans.PICKUP_PATTERN.FROM_AIRPORT.value
                locationPoint = startArgs.orderDispatchRequest.orderDispatch.departure.locationPoint
                address = startArgs.orderDispatchRequest.orderDispatch.departure.address
            } else {
                pickupPattern = if (ouro) Constans.PICKUP_PATTERN.FROM_AIRPORT.value else Constans.PICKUP_PATTERN.TO_AIRPORT.value
                locationPoint = startArgs.orderDispatchRequest.orderDispatch.destination.locationPoint!!
                address = startArgs.orderDispatchRequest.orderDispatch.destination.address
            }
            landmarkId = startArgs.selectedAirportTransferSpot.landmark.landmarkId
            // The number of cars and the first car type ID feed the price, which is why changing
            // either calls for a new fare request.
            numberCar = startArgs.orderDispatchRequest.orderDispatch.numberCars
            airportTransferCarTypeId = startArgs.orderDispatchRequest.orderDispatch.carTypes.first()
            reserveDate = Utils.orderTimeToIso(reservationDate)
            languageCode = LangUtil().GetLanguageCode()
        }
        GetAirportTransferFareManager(this, preferences, params) { result ->
            getAirportTransferFareCallback(result, ouro, reservationDate, onSuccessCallback)
        }.startProcess(Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_FARE)
    }

    private fun getAirportTransferFareCallback(result: ConnectionHelper2.Companion.Result<GetAirportTransferFareResult>, ouro: Boolean, reservationDate: CommonArgs.OrderTime, onSuccessCallback: (GetAirportTransferFareResult.GetAirportTransferFareResponseObject) -> Unit) {
        LogUtils().d()
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        // Without a response body, the error texts fall back to OTHER_ERROR.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        this@InputReservationInfoATActivity.runOnUiThread {
            when (result.status) {
                Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")

                    if (result.data!!.success) {
                        // onSuccessCallback runs on the UI thread here, so the callers' own
                        // runOnUiThread blocks run immediately.
                        onSuccessCallback(result.data!!.response!!)
                    } else {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            this, // コンテキスト
                            Utils.getErrorTitle(this, companyCode, errorCode), // タイトル
                            Utils.getErrorMessage(this, companyCode, errorCode), // メッセージ
                            getString(R.string.btn_close), null, // 左側ボタン
                            getString(R.string.btn_retry)    // 右側ボタン
                        ) { _, _ ->
                            // リトライボタン押下イベント
                            Utils.showProgress(this@InputReservationInfoATActivity, layoutInflater)
                            // Retry shows the progress again and resends with the same date, leg
                            // and callback, so a later success continues the original flow.
                            getAirportTransferFare(reservationDate, ouro, onSuccessCallback)
                        }
                    }
                }
                Status.FAILED -> {
                    LogUtils().d("HTTPエラー: " + result.responseCode)

                    // エラーのときの処理
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this, // コンテキスト
                        Utils.getErrorTitle(this, companyCode, errorCode), // タイトル
                        Utils.getErrorMessage(this, companyCode, errorCode), // メッセージ
                        getString(R.string.btn_close), null, // 左側ボタン
                        getString(R.string.btn_retry)    // 右側ボタン
                    ) { _, _ ->
                        // リトライボタン押下イベント
                        Utils.showProgress(this@InputReservationInfoATActivity, layoutInflater)
                        getAirportTransferFare(reservationDate, ouro, onSuccessCallback)
                    }
                }
                Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    // タイムアウトのときの処理
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this, // コンテキスト
                        getString(R.string.common_dialog_title_connecterror), // タイトル
                        getString(R.string.common_dialog_message_timeout), // メッセージ
                        getString(R.string.btn_close), null, // 左側ボタン
                        getString(R.string.btn_retry)    // 右側ボタン
                    ) { _, _ ->
                        // リトライボタン押下イベント
                        Utils.showProgress(this@InputReservationInfoATActivity, layoutInflater)
                        getAirportTransferFare(reservationDate, ouro, onSuccessCallback)
                    }
                }
                else -> {}
            }
        }
    }

    fun showOuroPrices(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject) {
        transportationFareOuroTextView.text = getTransportationFareText(getTransportationPrice(result), result.fareType)
        carTypeFeeOuroTextView.text = getCarTypePriceText(true)
        reservationFeeOuroTextView.text = getReservationFeeText(result)

        //
        // 迎車料金
        //
        val layout = findViewById<LinearLayout>(R.id.pickupFeeOuroRow)
        // A null pickup fee counts as 0, and a zero fee hides the whole row.
        if ((result.pickupFee ?: 0) != 0) {
            pickupFeeOuroTextView.text = getPickupFeeText(result)
            layout.visibility = View.VISIBLE
        } else {
            layout.visibility = View.GONE
        }

        totalPriceOuroTextView.text = getTotalPriceOuroText(result)

        // The additional fee and option list is rebuilt from this result together with the current
        // option selection.
        showOuroAdditionalAndOptionPrices(result)
    }

    private fun findSelectedOptions(toAirport: Boolean): List<GetAirportTransferOptionsResult.AirportTransferOptionsObject> {
        val selectedOptions = mutableListOf<GetAirportTransferOptionsResult.AirportTransferOptionsObject>()
        val selectedIds = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.airportTransferOptions
        startArgs.airportTransferOptions!!.forEach { option ->
            if (selectedIds.firstOrNull { it == option.airportTransferOptionSettingId } != null) {
                if (toAirport && option.toAirportEnabled) {
                    selectedOptions.add(option)
                }
                if (!toAirport && option.fromAirportEnabled) {
                    selectedOptions.add(option)
                }
            }
        }
        return selectedOptions
    }

    private fun findAdditionalOptions(toAirport: Boolean): List<GetAirportTransferSpotResult.AdditionalFeeSettings> {
        val additionalOptions = mutableListOf<GetAirportTransferSpotResult.AdditionalFeeSettings>()
        // Additional fees come from the selected spot's settings, filtered by direction; these IDs
        // go into the order request, while the displayed fees come from the fare result.
        startArgs.selectedAirportTransferSpot.additionalFeeSettings!!.forEach { additionalFeeSettings ->
            if (toAirport && additionalFeeSettings.toAirportEnabled) {
                additionalOptions.add(additionalFeeSettings)
            }
            if (!toAirport && additionalFeeSettings.fromAirportEnabled) {
                additionalOptions.add(additionalFeeSettings)
            }
        }
        return additionalOptions
    }

    private fun findAdditionalOptionsFukuro(toAirport: Boolean): List<GetAirportTransferSpotResult.AdditionalFeeSettings> {
        val additionalOptions = mutableListOf<GetAirportTransferSpotResult.AdditionalFeeSettings>()
        // Same filter, applied to the Fukuro spot's settings; !! throws when that spot has no
        // additionalFeeSettings.
        startArgs.selectedAirportTransferSpotFukuro.additionalFeeSettings!!.forEach { additionalFeeSettings ->
            if (toAirport && additionalFeeSettings.toAirportEnabled) {
                additionalOptions.add(additionalFeeSettings)
            }
            if (!toAirport && additionalFeeSettings.fromAirportEnabled) {
                additionalOptions.add(additionalFeeSettings)
            }
        }
        return additionalOptions
    }


    /**
     * 行きの追加料金とオプション料金を設定
     */
    private fun showOuroAdditionalAndOptionPrices(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject?) {
        if (result == null) {
            return
        }

        // For a DEPARTURE order the Ouro leg goes to the airport, so the toAirport options are
        // shown; otherwise the fromAirport ones.
        val isAirPickup =
            startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value
        val optionFeesForOuro: List<GetAirportTransferOptionsResult.AirportTransferOptionsObject> =
            if (isAirPickup) findSelectedOptions(true) else findSelectedOptions(false)
        val additionalFeesOuro: List<GetAirportTransferFareResult.GetAirportTransferFareResponseObject.AdditionalFeeSettingsObject> =
            result.additionalFeeSettings!!
        // With no additional fees and no selected option priced for this leg, the divider and the
        // list are hidden.
        if (additionalFeesOuro.size == 0 && optionFeesForOuro.size == 0) {
            // 追加料金とオプション料金のどちらも存在しない場合、表示しない。
            findViewById<View>(R.id.optionalFeeOuroDivider).visibility = View.GONE
            optionalFeesOuroRecyclerView.visibility = View.GONE
            return
        }

        // 区切り線とRecyclerViewを表示
        findViewById<View>(R.id.optionalFeeOuroDivider).visibility = View.VISIBLE
        optionalFeesOuroRecyclerView.visibility = View.VISIBLE

        // 追加金額とオプションのリストを表示
        val optionFeesOuro: MutableList<OptionFeeViewAdapter.OptionalFee> =
            mutableListOf<OptionFeeViewAdapter.OptionalFee>()
        // Server additional fees are listed first, then the selected options, each as a title with
        // its fee.
        for (data in result.additionalFeeSettings!!) {
            val optionFee = OptionFeeViewAdapter.OptionalFee()
            optionFee.fee = data.fee
            optionFee.title = data.airportTransferOptionName!!
            optionFeesOuro.add(optionFee)
        }
        for (data in optionFeesForOuro) {
            val optionFee = OptionFeeViewAdapter.OptionalFee()
            optionFee.fee = data.fee
            optionFee.title = data.airportTransferOptionName
            optionFeesOuro.add(optionFee)
        }
        val layoutManager = LinearLayoutManager(this)
        optionalFeesOuroRecyclerView.layoutManager = layoutManager
        val recyclerViewAdapter = OptionFeeViewAdapter(this, optionFeesOuro)
        optionalFeesOuroRecyclerView.adapter = recyclerViewAdapter

        // RecyclerViewに区切り線を設定
        val divider = getDrawable(R.drawable.list_divider)
        val margin = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        val inst = InsetDrawable(divider, margin, 0, margin, 0)
        val decoration = Decoration(this, LinearLayoutManager(this).orientation)
        decoration.setDrawable(inst)
        // As with the option list, the divider decoration is added only once.
        if (optionalFeesOuroRecyclerView.itemDecorationCount == 0) {
            optionalFeesOuroRecyclerView.addItemDecoration(decoration)
        }
    }

    /**
     * 行きの合計料金の表示テキストを取得
     */
    private fun getTotalPriceOuroText(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject): String {
        // Besides returning text, this styles the total view: meter fares and unset fares return
        // their labels, and a car type overwrite title is returned underlined in place of a
        // number.
        if (result.fareType != null && result.fareType == Constans.AIRPORT_TRANSFER_FARE_TYPE.METER.value) {
            // メーター
            return getString(R.string.meter_fare)
        } else if (result.fareType != null && result.fareType == Constans.AIRPORT_TRANSFER_FARE_TYPE.NO_SETTING.value) {
            // 料金未設定
            return getString(R.string.no_setting_fare)
        } else {
            // 固定
            val trasportationPrice = getTransportationPrice(result)

            if (trasportationPrice != null) {
                val driverCarType = findCarType()

                // 料金の上書きテキストがあれば下線付きで表示し、URLがあればタップで開く。
                if (driverCarType.priceOverwriteTextTitle != null) {
                    totalPriceOuroTextView.setPaintFlags(totalPriceOuroTextView.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)

                    // The overwrite title opens its URL on tap only when a URL is set; without one
                    // the title is underlined but has no listener.
                    if (driverCarType.priceOverwriteTextUrl != null) {
                        totalPriceOuroTextView.setOnSingleClickListener {
                            driverCarType.priceOverwriteTextUrl?.let { url ->
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        }
                    }
                    return driverCarType.priceOverwriteTextTitle!!
                } else {
                    // Clears the underline and drops any click listener, so a view that earlier
                    // showed an overwrite title stops being underlined and no longer opens the old
                    // URL.
                    totalPriceOuroTextView.setPaintFlags(totalPriceOuroTextView.getPaintFlags() and Paint.UNDERLINE_TEXT_FLAG.inv())
                    totalPriceOuroTextView.setOnClickListener(null)
                }

                // A spot with isFreeCarTypeFare charges no car type fee; otherwise a null fee
                // counts as 0.
                val carTypePrice = if (startArgs.selectedAirportTransferSpot.isFreeCarTypeFare == true) 0 else getCarTypePrice() ?: 0
                // The time designation fee is added only when the car type needs a reservation
                // fee, matching getReservationFeeText.
                val timeDesignationFee = if (driverCarType.needsReservationFee) result.timeDesignationFee ?: 0 else 0 // 時間帯指定額

                val pickupFee = result.pickupFee ?: 0 // 迎車料金

                var additionalFee = 0  // 全追加料金の総額
                for (data in result.additionalFeeSettings!!) {
                    if (data.fee != null) {
                        additionalFee += data.fee!!
                    }
                }

                // 選択したオプション料金の総額
                var optionPrice = 0
                val isAirPickup = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value
                val selectedOptionsForOuro: List<GetAirportTransferOptionsResult.AirportTransferOptionsObject> = if (isAirPickup) findSelectedOptions(true) else findSelectedOptions(false)
                for (data in selectedOptionsForOuro) {
                    if (data.fee != null) {
                        optionPrice += data.fee!!
                    }
                }

                // The sum of six parts: 8,000 fare + 1,500 car type + 500 time fee + 300 pickup +
                // 1,000 options + 200 additional gives "11,500" followed by the yen text.
                return String.format("%,d", trasportationPrice + carTypePrice + timeDesignationFee + pickupFee + optionPrice + additionalFee) + getString(R.string.text_yen)
            } else {
                // A null fare, such as a missing fare amount, shows a dash with the yen text
                // instead of a sum.
                return "-" + getString(R.string.text_yen)
            }
        }
    }

    /**
     * 帰りの料金を表示
     */
    fun showFukuroPrices(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject) {
        // 合計料金
        totalPriceFukuroTextView.text = getTotalPriceFukuroText(result)

        // 運賃
        val trasportationPrice = getTransportationPrice(result)
        transportationFareFukuroTextView.text = getTransportationFareText(trasportationPrice, result.fareType)

        // 車種によって決まる料金
        carTypeFeeFukuroTextView.text = getCarTypePriceText(false)

        // 予約料金
        reservationFeeFukuroTextView.text = getReservationFeeText(result)

        // 迎車料金
        val pickupFeeForLayout = findViewById<View>(R.id.pickupFeeFukuroRow) as LinearLayout
        // Elvis binds tighter than !=, so a null fee counts as 0 and hides the row, as on the Ouro
        // side.
        if ((result.pickupFee ?: 0 != 0)) {
            pickupFeeFukuroTextView.text = getPickupFeeText(result)
            pickupFeeForLayout.visibility = View.VISIBLE
        } else {
            pickupFeeForLayout.visibility = View.GONE
        }

        // 追加料金 / オプション料金
        showFukuroAdditionalAndOptionPrices(result)
    }

    /**
     * 帰りの合計料金の表示テキストを取得
     */
    private fun getTotalPriceFukuroText(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject): String {
        // Mirrors the Ouro total, with the car type free flag read from the Fukuro spot and
        // options taken from the opposite direction.
        if (result.fareType != null && result.fareType == Constans.AIRPORT_TRANSFER_FARE_TYPE.METER.value) {
            // メーター
            return getString(R.string.meter_fare)
        } else if (result.fareType != null && result.fareType == Constans.AIRPORT_TRANSFER_FARE_TYPE.NO_SETTING.value) {
            // 料金未設定
            return getString(R.string.no_setting_fare)
        } else {
            // 固定
            val trasportationPrice = getTransportationPrice(result)

            if (trasportationPrice != null) {

                val driverCarType = findCarType()
                // 料金の上書きテキストがあれば下線付きで表示し、タップでURLを開く。
                if (driverCarType.priceOverwriteTextTitle != null) {
                    totalPriceFukuroTextView.setPaintFlags(totalPriceFukuroTextView.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)

                    // Here the tap listener is set even without a URL; the let then makes a tap do
                    // nothing.
                    totalPriceFukuroTextView.setOnSingleClickListener {
                        driverCarType.priceOverwriteTextUrl?.let { url ->
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                    return driverCarType.priceOverwriteTextTitle!!
                } else {
                        totalPriceFukuroTextView.setPaintFlags(totalPriceFukuroTextView.getPaintFlags() and Paint.UNDERLINE_TEXT_FLAG.inv())
                        totalPriceFukuroTextView.setOnClickListener(null)
                }

                val carTypePrice = if (startArgs.selectedAirportTransferSpotFukuro.isFreeCarTypeFare == true) 0 else getCarTypePrice() ?: 0
                val timeDesignationFee = if (driverCarType.needsReservationFee) result.timeDesignationFee ?: 0 else 0 // 時間帯指定額

                val pickupFee = result.pickupFee ?: 0 // 迎車料金

                var additionalFee = 0  // 追加料金の総額
                for (data in result.additionalFeeSettings!!) {
                    if (data.fee != null) {
                        additionalFee += data.fee!!
                    }
                }

                // 選択したオプション料金の総額
                var optionPrice = 0
                val isAirPickup = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value
                // For a DEPARTURE order the Fukuro leg comes from the airport, so fromAirport
                // options are summed; otherwise toAirport ones.
                val selectedOptionsForFukuro: List<GetAirportTransferOptionsResult.AirportTransferOptionsObject> = if (isAirPickup) findSelectedOptions(false) else findSelectedOptions(true)
                for (data in selectedOptionsForFukuro) {
                    if (data.fee != null) {
                        optionPrice += data.fee!!
                    }
                }

                return String.format("%,d", trasportationPrice + carTypePrice + timeDesignationFee + pickupFee + optionPrice + additionalFee) + getString(R.string.text_yen)
            } else {
                return "-" + getString(R.string.text_yen)
            }
        }
    }

    private fun showFukuroAdditionalAndOptionPrices(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject?) {
        if (result == null) {
            return
        }

        val airpotTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
        // The same direction rule as the Fukuro total, so the listed options match the options
        // summed there.
        val selectedOptions = if (airpotTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            findSelectedOptions(false)
        } else {
            findSelectedOptions(true)
        }

        if (result.additionalFeeSettings!!.isEmpty() && selectedOptions.isEmpty()) {
            findViewById<View>(R.id.optionalFeeFukuroDivider).visibility = View.GONE
            optionalFeesFukuroRecyclerView.visibility = View.GONE
        } else {
            optionalFeesFukuroRecyclerView.visibility = View.VISIBLE
            findViewById<View>(R.id.optionalFeeFukuroDivider).visibility = View.VISIBLE

            val optionalFees = ArrayList<OptionFeeViewAdapter.OptionalFee>()
            for (airportTransferFareSetting in result.additionalFeeSettings!!) {
                val optionalFee = OptionFeeViewAdapter.OptionalFee()
                optionalFee.fee = airportTransferFareSetting.fee
                optionalFee.title = airportTransferFareSetting.airportTransferOptionName!!
                optionalFees.add(optionalFee)
            }

            for (airportTransferOption in selectedOptions) {
                val optionalFee = OptionFeeViewAdapter.OptionalFee()
                optionalFee.fee = airportTransferOption.fee
                optionalFee.title = airportTransferOption.airportTransferOptionName
                optionalFees.add(optionalFee)
            }

            optionalFeesFukuroRecyclerView.layoutManager = LinearLayoutManager(this)
            val optionalFeeViewAdapter = OptionFeeViewAdapter(this, optionalFees)
            optionalFeesFukuroRecyclerView.adapter = optionalFeeViewAdapter


            val defaultDivider = getDrawable(R.drawable.list_divider)
            val leftRightMargin = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
            val margin = InsetDrawable(defaultDivider, leftRightMargin, 0, leftRightMargin, 0)
            val dividerItemDecoration = Decoration(this, LinearLayoutManager(this).orientation)
            dividerItemDecoration.setDrawable(margin)
            if (optionalFeesFukuroRecyclerView.itemDecorationCount == 0) {
                optionalFeesFukuroRecyclerView.addItemDecoration(dividerItemDecoration)
            }
        }
    }

    /**
     * 交通手段料金テキストを返す
     */
    private fun getTransportationFareText(airportTransferFare: Int?, fareType: Int?): String {
        // A fare result without a fare type shows a dash and leaves the fare views' styling as it
        // was.
        if (fareType == null) {
            return "-" + getString(R.string.text_yen)
        }

        val carTypes = findCarType()
        val carTypeObject = carTypes
        // An overwrite title replaces the fare on both fare views, underlined, and a tap shows the
        // title in a dialog.
        if (carTypeObject.priceOverwriteTextTitle != null) {
            transportationFareOuroTextView.paintFlags = transportationFareOuroTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            transportationFareOuroTextView.setOnSingleClickListener(listener = {
                AlertDialog.Builder(this)
                    .setMessage(carTypeObject.priceOverwriteTextTitle)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            })
            transportationFareFukuroTextView.paintFlags = transportationFareFukuroTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            transportationFareFukuroTextView.setOnSingleClickListener(listener = {
                AlertDialog.Builder(this)
                    .setMessage(carTypeObject.priceOverwriteTextTitle)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            })
            return carTypeObject.priceOverwriteTextTitle!!
        }

        // Without an overwrite title, the underline and tap listener are removed from both views,
        // so a previous car type's styling does not linger.
        transportationFareOuroTextView.paintFlags = transportationFareOuroTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        transportationFareOuroTextView.setOnClickListener(null)
        transportationFareFukuroTextView.paintFlags = transportationFareFukuroTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        transportationFareFukuroTextView.setOnClickListener(null)
        val meter = Constans.AIRPORT_TRANSFER_FARE_TYPE.METER.value
        val fixed = Constans.AIRPORT_TRANSFER_FARE_TYPE.NO_SETTING.value

        // Meter and NO_SETTING fare types show their labels; other types show the formatted fare,
        // or a dash when the fare is null.
        return if (fareType == meter) {
            getString(R.string.meter_fare)
        } else if (fareType == fixed) {
            getString(R.string.no_setting_fare)
        } else if (airportTransferFare == null) {
            "-" + getString(R.string.text_yen)
        } else {
            String.format("%,d", airportTransferFare) + getString(R.string.text_yen)
        }
    }

    /**
     * 交通手段の料金を返す
     */
    private fun getTransportationPrice(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject): Int? {
        val carTypes = findCarType()
        val carTypeObject = carTypes
        // An overwrite title prices the fare at 0, so the totals add only the other fees.
        if (carTypeObject.priceOverwriteTextTitle != null) {
            return 0
        }
        // Meter fares give null, NO_SETTING gives 0, and any other type, including a null type,
        // uses midnightFare when isMidnight is true and airportTransferFare otherwise. The result
        // also becomes estimateFare in the order requests.
        return if (result.fareType != null && result.fareType == Constans.AIRPORT_TRANSFER_FARE_TYPE.METER.value) {
            // メータ料金
            null
        } else if (result.fareType != null && result.fareType == Constans.AIRPORT_TRANSFER_FARE_TYPE.NO_SETTING.value) {
            0
        } else {
            if (result.isMidnight != null) {
                if (result.isMidnight!!)
                    result.midnightFare
                else
                    result.airportTransferFare
            } else {
                result.airportTransferFare
            }
        }
    }

    /**
     * 車種料金を返す
     */
    private fun getCarTypePrice(): Int? {
        val carTypes = findCarType()
        val carTypeObject = carTypes

        // A null fare is passed on; the total functions treat it as 0.
        return carTypeObject.fare
    }

    /**
     * 車種料金テキストを返す
     * Get车型文本
     */
    private fun getCarTypePriceText(isOuro: Boolean): String {
        val carTypes = findCarType()
        val carTypeObject = carTypes
        val fare = if (isOuro) {
            // Here the fare is taken with !!, so a car type without a fare throws unless the spot
            // for that leg makes car type fares free.
            if (startArgs.selectedAirportTransferSpot.isFreeCarTypeFare == true) 0 else carTypeObject.fare!!
        } else {
            if (startArgs.selectedAirportTransferSpotFukuro.isFreeCarTypeFare == true)
                0
            else
                carTypeObject.fare!!
        }
        return String.format("%,d", fare) +
                getString(R.string.text_yen)
    }

    /**
     * 予約手数料テキストを返す
     * Get时间指定费用
     */
    private fun getReservationFeeText(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject): String {
        // A null time designation fee shows 0; otherwise it is shown only for car types that need
        // a reservation fee, and 0 for the rest.
        return if (result.timeDesignationFee == null) {
            String.format("%,d", 0) + getString(R.string.text_yen)
        } else {

            val carTypes = findCarType()
            val carTypeObject = carTypes

            if (carTypeObject.needsReservationFee)
                String.format("%,d", result.timeDesignationFee) +
                        getString(R.string.text_yen)
            else
                String.format("%,d", 0) + getString(R.string.text_yen)
        }
    }


    /**
     * 迎車料金テキストを返す
     */
    /**
     * 返回接机费用文本
     */
    private fun getPickupFeeText(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject): String {
        // A null pickup fee is shown as 0 yen; showOuroPrices and showFukuroPrices hide the row in
        // that case anyway.
        return if (result.pickupFee == null) {
            String.format("%,d", 0) +
                    getString(R.string.text_yen)
        } else {
            String.format("%,d", result.pickupFee) +
                    getString(R.string.text_yen)
        }
    }

    /**
     * 交通手段リスト取得
     * Get交通工具列表
     */
    private fun getCarTypes(
        reservationDateTime: CommonArgs.OrderTime?,
        onSuccessCallback: (() -> Unit)
    ) {

        LogUtils().d()

        val getCarTypesRequest = GetCarTypesRequest()
        getCarTypesRequest.getCarTypes.appKey = Utils.getAppKey(preferences)
        getCarTypesRequest.getCarTypes.companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()
        getCarTypesRequest.getCarTypes.orderType = Constans.API_ITEM_ID.ITEM_ID_AIRPORTTRANSFER.value
        getCarTypesRequest.getCarTypes.languageCode = LangUtil().GetLanguageCode()

        // With no reservation time, the request asks for the car types available now, in Japan
        // time.
        if (reservationDateTime == null) {
            getCarTypesRequest.getCarTypes.reserveDatetime = Utils.orderTimeToIso(Utils.getJapanNow())
        } else {
            getCarTypesRequest.getCarTypes.reserveDatetime = Utils.orderTimeToIso(reservationDateTime)
        }


        val manager = GetCarTypesManager(this, preferences, getCarTypesRequest) {
            getCarTypesCallback(it, reservationDateTime, onSuccessCallback)
        }
        // The success path ends in the second getCarTypesCallback overload, which stores the list
        // and calls onSuccessCallback.
        manager.startProcess(Constans.PROCESS_NAME.GET_CAR_TYPES)
    }

    private fun getCarTypesCallback(
        result: ConnectionHelper.Companion.Result<GetCarTypesResult>,
        reservationDate: CommonArgs.OrderTime?,
        onSuccessCallback: (() -> Unit)
    )     {
        LogUtils().d()
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        // The error code is read before the UI thread switch; when the body is missing it falls
        // back to OTHER_ERROR.
        val errorCode: String = result.data?.errorCode?: Constans.ERROR_CODE.OTHER_ERROR.value

        // Dialogs touch views, so every branch runs on the UI thread. The checks are ordered:
        // network failure, then a missing body, then the two retry codes, and only then does the
        // status handler below store the result.
        runOnUiThread{
            // A FAILED or TIMEOUT result goes to the status handler below, which shows the error
            // or timeout dialog with a retry button.
            if (result.status != ConnectionHelper.Companion.Result.Status.SUCCESS) {
                // Non-success statuses skip the error code checks below and go straight to the
                // status handler.
                getCarTypesCallback(result, this, onSuccessCallback, companyCode, errorCode, reservationDate)
                return@runOnUiThread
            }

            if (result.data == null) {
                Utils.dismissProgress()
                Utils.showErrorDialog(this, Utils.getErrorTitle(this, companyCode, errorCode), getString(R.string.error_msg_other_error), getString(R.string.btn_close))
                return@runOnUiThread
            }

            // RETRY_TRANSPORTATION offers only a retry button, which sends the same request again.
            if (errorCode == Constans.ERROR_CODE.RETRY_TRANSPORTATION.value) {
                Utils.dismissProgress()
                Utils.showErrorDialog(this, Utils.getErrorTitle(this, companyCode, errorCode), getString(R.string.error_msg_transportation_order_unavailable),
                    getString(R.string.btn_retry), DialogInterface.OnClickListener { _, _ ->
                        // The retry dialog's only button sends the same request again with the
                        // original reservation time and success callback.
                        Utils.showProgress(this, layoutInflater)
                        getCarTypes(reservationDate, onSuccessCallback)
                    })
                return@runOnUiThread
            }

            // NO_MORE_RETRY offers only a close button, so the flow stops there with the old car
            // types kept.
            if (errorCode == Constans.ERROR_CODE.NO_MORE_RETRY.value) {
                Utils.dismissProgress()
                Utils.showErrorDialog(this, Utils.getErrorTitle(this, companyCode, errorCode), getString(R.string.error_msg_transportation_order_failed), getString(R.string.btn_close))
                return@runOnUiThread
            }

            // The status handler stores the result only on success, so later car type lookups
            // never read a failed response.
            getCarTypesCallback(result, this, onSuccessCallback, companyCode, errorCode, reservationDate)
        }
    }

    private fun getCarTypesCallback(
        result: ConnectionHelper.Companion.Result<GetCarTypesResult>,
        activity: InputReservationInfoATActivity,
        onSuccessCallback: () -> Unit,
        companyCode: String?,
        errorCode: String,
        time: CommonArgs.OrderTime?
    ) {
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // Successful http access
                LogUtils().d("HTTP成功:")
                if (result.data!!.success) {
                    // The new list replaces carTypeResponse before the callback runs; the progress
                    // is not dismissed here, so the callback chain must dismiss it.
                    activity.startArgs.carTypeResponse = result.data!!.response!!

                    // success
                    onSuccessCallback()
                } else {
                    // Error
                    Utils.dismissProgress()
                    run {
                        Utils.showErrorDialog(
                            activity,
                            Utils.getErrorTitle(activity, companyCode, errorCode),
                            Utils.getErrorMessage(activity, companyCode, errorCode),
                            activity.getString(R.string.btn_close),
                            null,
                            activity.getString(R.string.btn_retry)
                        ) { dialog, which ->
                            Utils.showProgress(activity, activity.layoutInflater)
                            // Retry resends through getCarTypes with the same time and callback,
                            // so the first overload checks the new answer again.
                            activity.getCarTypes(time, onSuccessCallback)
                        }
                    }
                    return@getCarTypesCallback
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // HTTP error.
                LogUtils().d("HTTPエラー: ${ConnectionHelper.getResponseCode()}")
                Utils.dismissProgress()
                run {
                    Utils.showErrorDialog(
                        activity,
                        Utils.getErrorTitle(activity, companyCode, errorCode),
                        Utils.getErrorMessage(activity, companyCode, errorCode),
                        activity.getString(R.string.btn_close),
                        null,
                        activity.getString(R.string.btn_retry)
                    ) { dialog, which ->
                        Utils.showProgress(activity, activity.layoutInflater)
                        activity.getCarTypes(time, onSuccessCallback)
                    }
                }
                return@getCarTypesCallback
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // Timeout
                LogUtils().d("タイムアウト:")
                Utils.dismissProgress()
                Utils.showErrorDialog(
                    activity,
                    activity.getString(R.string.common_dialog_title_connecterror),
                    activity.getString(R.string.common_dialog_message_timeout),
                    activity.getString(R.string.btn_close),
                    null,
                    activity.getString(R.string.btn_retry)
                ) { dialog, which ->
                    Utils.showProgress(activity, activity.layoutInflater)
                    activity.getCarTypes(time, onSuccessCallback)
                }
                return@getCarTypesCallback
            }
            else -> {}
        }
    }

    /**
     * 予約空港送迎の車種自動設定.
     */
    internal fun initDefaultCarTypeOfOrder() {
        val types = startArgs.carTypeResponse!!.airportTransferCarTypes!!
        // With no car type selected, the server's default is chosen, or else the first in the
        // list; first() throws when the list is empty.
        if (startArgs.orderDispatchRequest.orderDispatch.carTypes.isEmpty()) {
            // 車種選択が無い場合は、既定車種を選択する.
            val defaultCarType = types.firstOrNull { it.isDefault }
            if (defaultCarType != null) {
                startArgs.orderDispatchRequest.orderDispatch.carTypes.add(defaultCarType.airportTransferCarTypeId)
            } else {
                startArgs.orderDispatchRequest.orderDispatch.carTypes.add(types.first().airportTransferCarTypeId)
            }
        } else {
            // 車種選択済みの場合は、選択済み車種がリストに存在しているかを確認する.存在しない場合は、再帰呼び出しで既定車種を選択する.
            val airportTransferCarTypeId = startArgs.orderDispatchRequest.orderDispatch.carTypes.first()
            val exists = types.firstOrNull { it.airportTransferCarTypeId == airportTransferCarTypeId }
            // A selected ID missing from the new list is cleared and the call repeats once, now
            // taking the empty branch: with a selection of 7 and a list of 3 (default) and 5, the
            // order ends with 3.
            if (exists == null) {
                startArgs.orderDispatchRequest.orderDispatch.carTypes.clear()
                initDefaultCarTypeOfOrder()
            }
        }
    }

    internal fun getAirportTransferOptions(
        reservationDate: CommonArgs.OrderTime?, onSuccessCallback: () -> Unit,
    ) {
        LogUtils().d()
        // get airport option
        val airportOptionRequest = GetAirportTransferOptionsRequest()
        airportOptionRequest.getAirportTransferOptions.appCompanyCode = "000001"
        airportOptionRequest.getAirportTransferOptions.appKey = Utils.getAppKey(preferences)
        airportOptionRequest.getAirportTransferOptions.taxiCompanyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()
        airportOptionRequest.getAirportTransferOptions.landmarkId = startArgs.selectedAirportTransferSpot.landmark.landmarkId
        airportOptionRequest.getAirportTransferOptions.languageCode = LangUtil().GetLanguageCode()
        // With no reservation time, options are requested for the current Japan time.
        if (reservationDate == null) {
            airportOptionRequest.getAirportTransferOptions.reserveDatetime = Utils.orderTimeToIso(Utils.getJapanNow())
        } else {
            airportOptionRequest.getAirportTransferOptions.reserveDatetime = Utils.orderTimeToIso(reservationDate)
        }
        GetAirportTransferOptionsManager(
            this, preferences, airportOptionRequest,
            {
                getAirportTransferOptionsCallback(it, reservationDate, onSuccessCallback)
            },
        ).startProcess(Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_OPTIONS)
    }

    private fun getAirportTransferOptionsCallback(
        result: ConnectionHelper.Companion.Result<GetAirportTransferOptionsResult>,
        reservationDate: CommonArgs.OrderTime?, onSuccessCallback: () -> Unit,
    ) {
        LogUtils().d()
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        runOnUiThread {
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    // Successful http access
                    LogUtils().d("HTTP成功:")
                    if (result.data!!.success) {
                        // Success replaces both the option list and airportTransferSetting, so
                        // flags such as forceMarginTimeCheck, needsFlightNumber and
                        // userNameEnRequired follow the new response.
                        startArgs.airportTransferOptions = result.data!!.response!!.airportTransferOptions!!
                        startArgs.airportTransferSetting = result.data!!.response!!.airportTransferSettings
                        // success
                        onSuccessCallback()
                    } else {
                        // Error
                        Utils.dismissProgress()
                        run {
                            Utils.showErrorDialog(
                                this@InputReservationInfoATActivity,
                                Utils.getErrorTitle(this@InputReservationInfoATActivity, companyCode, errorCode),
                                Utils.getErrorMessage(this@InputReservationInfoATActivity, companyCode, errorCode),
                                getString(R.string.btn_close),
                                null,
                                getString(R.string.btn_retry)
                            ) { dialog, which ->
                                Utils.showProgress(this@InputReservationInfoATActivity, layoutInflater)
                                getAirportTransferOptions(reservationDate, onSuccessCallback)
                            }
                        }
                        return@runOnUiThread
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // HTTP error.
                    LogUtils().d("HTTPエラー: ${ConnectionHelper.getResponseCode()}")
                    Utils.dismissProgress()
                    run {
                        Utils.showErrorDialog(
                            this@InputReservationInfoATActivity,
                            Utils.getErrorTitle(this@InputReservationInfoATActivity, companyCode, errorCode),
                            Utils.getErrorMessage(this@InputReservationInfoATActivity, companyCode, errorCode),
                            getString(R.string.btn_close),
                            null,
                            getString(R.string.btn_retry)
                        ) { dialog, which ->
                            Utils.showProgress(this@InputReservationInfoATActivity, layoutInflater)
                            getAirportTransferOptions(reservationDate, onSuccessCallback)
                        }
                    }
                    return@runOnUiThread
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    // Timeout
                    LogUtils().d("タイムアウト:")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this@InputReservationInfoATActivity,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry)
                    ) { dialog, which ->
                        Utils.showProgress(this@InputReservationInfoATActivity, layoutInflater)
                        getAirportTransferOptions(reservationDate, onSuccessCallback)
                    }
                    return@runOnUiThread
                }
                else -> {}
            }
        }
    }


    //**************************************************************************
    //---------- 空港迎車スポット取得処理
    //**************************************************************************
    /**
     * 空港迎車スポット取得処理
     */
    internal fun getAirportTransferSpot(reservationDate:CommonArgs.OrderTime?, onSuccessCallback: () -> Unit) {
        LogUtils().d()

        // APIリクエスト作成
        val request = GetAirportTransferSpotRequest()

        // APIリクエスト作成
        request.getAirportTransferSpot.appKey = Utils.getAppKey(this.preferences)
        request.getAirportTransferSpot.languageCode =
            LangUtil().GetLanguageCode()

        // 料金情報部分
        request.getAirportTransferSpot.getAdditionalFee = GetAirportTransferSpotRequest.GetAdditionalFee()
        request.getAirportTransferSpot.getAdditionalFee!!.taxiCompanyCode =
            startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()

        // 予約の場合は指定された予約日時を変換してセット
        if(reservationDate != null) {
            // A given time prices the additional fees for that time; without one, the current
            // Japan time is used.
            request.getAirportTransferSpot.getAdditionalFee!!.reserveDatetime =
                Utils.orderTimeToIso(reservationDate)
        } else {
            // 即時の場合は現在日時をセット
            val calendar = Calendar.getInstance()
            calendar.time = Utils.getJapanNow()
            val timeObj = CommonArgs.OrderTime()

            timeObj.year = calendar.get(Calendar.YEAR)
            timeObj.month = calendar.get(Calendar.MONTH) + 1 // 月は0ベースなので+1する
            timeObj.day = calendar.get(Calendar.DAY_OF_MONTH)
            timeObj.hour = calendar.get(Calendar.HOUR_OF_DAY)
            timeObj.minutes = calendar.get(Calendar.MINUTE)

            // 変換してリクエストに設定
            request.getAirportTransferSpot.getAdditionalFee!!.reserveDatetime =
                Utils.orderTimeToIso(timeObj)
        }


        // 乗車場所情報
        request.getAirportTransferSpot.getAdditionalFee!!.landmarkId =
            startArgs.selectedAirportTransferSpot.landmark.landmarkId


        // 所要時間情報部分
        request.getAirportTransferSpot.getMarginTime = GetAirportTransferSpotRequest.GetMarginTime()
        request.getAirportTransferSpot.getMarginTime!!.taxiCompanyCode =
            startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()

        // 現在日時
        request.getAirportTransferSpot.getMarginTime!!.nowDatetime =
            Utils.orderTimeToIso(Utils.getJapanNow())


        // 乗車場所情報
        request.getAirportTransferSpot.getMarginTime!!.landmarkId =
            startArgs.selectedAirportTransferSpot.landmark.landmarkId

        // 出発 or 到着空港予約情報
        val airpotTransferOrders =
            startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders
        // Both sub-requests use the non-airport point of the order: the departure address with
        // TO_AIRPORT for a DEPARTURE order, otherwise the destination with FROM_AIRPORT.
        if(airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            // 出発空港
            request.getAirportTransferSpot.getAdditionalFee!!.pickupPattern =
                Constans.PICKUP_PATTERN.TO_AIRPORT.value
            request.getAirportTransferSpot.getAdditionalFee!!.address =
                startArgs.orderDispatchRequest.orderDispatch.departure.address!!
            request.getAirportTransferSpot.getAdditionalFee!!.locationPoint =
                startArgs.orderDispatchRequest.orderDispatch.departure.locationPoint

            // 所要時間
            request.getAirportTransferSpot.getMarginTime!!.pickupPattern =
                Constans.PICKUP_PATTERN.TO_AIRPORT.value
            request.getAirportTransferSpot.getMarginTime!!.address =
                startArgs.orderDispatchRequest.orderDispatch.departure.address!!
            request.getAirportTransferSpot.getMarginTime!!.locationPoint =
                startArgs.orderDispatchRequest.orderDispatch.departure.locationPoint
        } else {
            // 到着空港
            request.getAirportTransferSpot.getAdditionalFee!!.pickupPattern =
                Constans.PICKUP_PATTERN.FROM_AIRPORT.value
            request.getAirportTransferSpot.getAdditionalFee!!.address =
                startArgs.orderDispatchRequest.orderDispatch.destination.address!!
            request.getAirportTransferSpot.getAdditionalFee!!.locationPoint =
                startArgs.orderDispatchRequest.orderDispatch.destination.locationPoint!!

            // 所要時間
            request.getAirportTransferSpot.getMarginTime!!.pickupPattern =
                Constans.PICKUP_PATTERN.FROM_AIRPORT.value
            request.getAirportTransferSpot.getMarginTime!!.address =
                startArgs.orderDispatchRequest.orderDispatch.destination.address!!
            request.getAirportTransferSpot.getMarginTime!!.locationPoint =
                startArgs.orderDispatchRequest.orderDispatch.destination.locationPoint!!
        }

        // 空港迎車情報取得シーケンス起動
        GetAirportTransferSpotManager(
            this,
            this.preferences,
            request) { result ->
            getAirportTransferSpotCallback(result, reservationDate, onSuccessCallback)
        }.startProcess(Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_SPOT)
    }

    /**
     * 空港迎車スポット取得処理のコールバック
     */
    private fun getAirportTransferSpotCallback(
        result: ConnectionHelper.Companion.Result<GetAirportTransferSpotResult>,
        reservationDate: CommonArgs.OrderTime?,
        onSuccessCallback: () -> Unit
    ) {
        LogUtils().d()

        val taxiCompanyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value


        this.runOnUiThread {

            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")

                    val response = result.data!!

                    if (response.success) {
                        // 成功時の処理
                        startArgs.selectedAirportTransferSpot = response.response!!.airportTransferSpots!!.first()

                        // 成功時コールバックを呼び出す
                        onSuccessCallback()
                    } else {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, taxiCompanyCode, errorCode),
                            Utils.getErrorMessage(this, taxiCompanyCode, errorCode),
                            getString(R.string.btn_close),
                            null,
                            getString(R.string.btn_retry)
                        ) { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getAirportTransferSpot(reservationDate, onSuccessCallback)
                        }
                    }
                }

                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("HTTPエラー: $responseCode")

                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, taxiCompanyCode, errorCode),
                        Utils.getErrorMessage(this, taxiCompanyCode, errorCode),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry)
                    ) { _, _ ->
                        Utils.showProgress(this, layoutInflater)
                        getAirportTransferSpot(reservationDate, onSuccessCallback)
                    }
                }

                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")

                    Utils.dismissProgress()
                    // タイムアウト時は接続エラーダイアログを表示する
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry)
                    ) { _, _ ->
                        Utils.showProgress(this, layoutInflater)
                        getAirportTransferSpot(reservationDate, onSuccessCallback)
                    }
                }

                else -> {
                }
            }
        }
    }

    /**
     * 業務エリアチェックAPIをCall
     *
     * @param ouro 往路ならtrue、復路ならfalse
     * @param reservationDateTime 未来時刻予約の日時
     * @param onSuccessCallback リクエスト成功時に呼び出すコールバック
     */
    internal fun callIsInBusinessArea(
        ouro: Boolean,
        reservationDateTime: CommonArgs.OrderTime?,
        onSuccessCallback: () -> Unit
    ) {
        LogUtils().d()

        // 業務エリアチェックAPIのリクエストクラスを生成
        val request = IsInBusinessAreaRequest()
        // アプリ企業コード
        request.isInBusinessArea().appCompanyCode = "000001"
        // APP-KEY
        request.isInBusinessArea().appKey = Utils.getAppKey(preferences)
        //　商品ID
        request.isInBusinessArea().orderType = Constans.API_ITEM_ID.ITEM_ID_AIRPORTTRANSFER.value

        // ランドマークID
        request.isInBusinessArea().landmarkId = startArgs.selectedAirportTransferSpot.landmark.landmarkId

        // The request sends the non-airport point of the order, and the pickup pattern chooses the
        // direction, the same mapping as the fare request.
        val airpotTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders

        // 出発の場合
        if (airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            // 住所
            request.isInBusinessArea().address = startArgs.orderDispatchRequest.orderDispatch.departure.address
            // 位置
            request.isInBusinessArea().location = startArgs.orderDispatchRequest.orderDispatch.departure.locationPoint.location
            // 配車パターン
            if (ouro) {
                request.isInBusinessArea().pickupPattern = Constans.PICKUP_PATTERN.TO_AIRPORT.value
            } else {
                request.isInBusinessArea().pickupPattern = Constans.PICKUP_PATTERN.FROM_AIRPORT.value
            }

        } else {
            // 住所
            request.isInBusinessArea().address = startArgs.orderDispatchRequest.orderDispatch.destination.address
            // 位置
            request.isInBusinessArea().location = startArgs.orderDispatchRequest.orderDispatch.destination.locationPoint!!.location
            // 配車パターン
            if (ouro) {
                request.isInBusinessArea().pickupPattern = Constans.PICKUP_PATTERN.FROM_AIRPORT.value
            } else {
                request.isInBusinessArea().pickupPattern = Constans.PICKUP_PATTERN.TO_AIRPORT.value
            }

        }
        // 台数
        request.isInBusinessArea().numbarCar = startArgs.orderDispatchRequest.orderDispatch.numberCars
        // 車種ID
        request.isInBusinessArea().carTypeId = startArgs.orderDispatchRequest.orderDispatch.carTypes[0]

        // 未来時刻予約の日時をセット
        if (reservationDateTime != null) {
            // With no time, the request carries no reserveDatetime; the accept button calls with
            // null in this way.
            request.isInBusinessArea().reserveDatetime = Utils.orderTimeToIso(reservationDateTime)
        }

        // 営業エリアチェック
        val task = IsInBusinessAreaManager(this, preferences, request) { result ->
            isInBusinessAreaCallback(result, ouro, reservationDateTime, onSuccessCallback)
        }
        // No progress view is shown or dismissed here; callers keep their own.
        task.startProcess(Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA)

    }

    /**
     * 業務エリアチェックAPIのコールバック処理
     * @param result レスポンスデータ
     * @param ouro 往路ならtrue、復路ならfalse
     * @param reservationDateTime 未来時刻予約の日時
     * @param onSuccessCallback リクエスト成功時に呼び出すコールバック
     */
    private fun isInBusinessAreaCallback(
        result: ConnectionHelper.Companion.Result<IsInBusinessAreaResult>,
        ouro: Boolean,
        reservationDateTime: CommonArgs.OrderTime?,
        onSuccessCallback: () -> Unit
    ) {
        LogUtils().d()
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // レスポンス処理を実施
                if (result.data!!.success) {
                    LogUtils().d("API処理成功:")
                    runOnUiThread {
                        // 成功時コールバックを呼び出す
                        onSuccessCallback()
                    }
                } else {
                    LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")

                    // メッセージを表示
                    runOnUiThread {
                        // DISPATCH_PROHIBITION shows the title and message sent by the server;
                        // other error codes use the local texts for the company.
                        if (result.data!!.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
                            Utils.showErrorDialog(this@InputReservationInfoATActivity,
                                result.data!!.response!!.displayErrorTitle!!,
                                result.data!!.response!!.displayErrorMessage!!,
                                getString(R.string.btn_close))

                        } else {

                            Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, companyCode, errorCode),
                                Utils.getErrorMessage(this, companyCode, errorCode),
                                getString(R.string.btn_close)
                            )

                        }
                    }
                }
            }

            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // メッセージを表示してリトライを促す
                runOnUiThread {
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry)
                        ) { _, _ ->
                        // プロセスを再起動
                        callIsInBusinessArea(ouro, reservationDateTime, onSuccessCallback)
                    }
                }
            }

            else -> {
                // メッセージを表示してリトライを促す
                runOnUiThread {
                    Utils.showErrorDialog(this,
                        Utils.getErrorTitle(this, companyCode, errorCode),
                        Utils.getErrorMessage(this, companyCode, errorCode),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry)
                        ) { _, _ ->
                        // プロセスを再起動
                        callIsInBusinessArea(ouro, reservationDateTime, onSuccessCallback)
                    }
                }
            }
        }

    }

    /**
     * 受付ボタンのClickイベント
     */
    private fun setAcceptButtonOnClickListener() {
        LogUtils().d()

        // 受付ボタンのリスナ設定
        acceptButton.setOnSingleClickListener {

            // 入力チェックエラーがあったら中断
            if (hasInputValidationError()) {
                return@setOnSingleClickListener
            }

            // 時刻チェックエラーがあったら中断
            if (hasTimeValidationError()) {
                return@setOnSingleClickListener
            }

            // 了解コールバック
            fun acceptCallback() {
                // 業務エリアチェック
                callIsInBusinessArea(true, null) {
                    orderDispatchStart()
                }

            }
            // The warning may ask for confirmation; closing it ends the flow without any order,
            // and since isNowProcessing is not yet set, nothing needs resetting.
            showWaringAndAccept(::acceptCallback)

        }
    }

    /**
     * 引数に基づいて空港送迎（往路）配車リクエストを作成する
     */
    private fun createOuroOrderRequest(): OrderDispatchRequest.OrderDispatchRequestObject {
        val orderDispatch = startArgs.orderDispatchRequest.orderDispatch
        val result = OrderDispatchRequest.OrderDispatchRequestObject()

        result.appKey = orderDispatch.appKey
        result.companyCodes = orderDispatch.companyCodes
        result.orderType = orderDispatch.orderType
        result.reserveDate = orderDispatch.reserveDate
        result.fareType = orderDispatch.fareType
        // Requires the Ouro fare to have been loaded; !! throws when ouroFareResult is null. A
        // meter fare sends a null estimate.
        result.estimateFare = getTransportationPrice(startArgs.ouroFareResult!!)
        result.routeId = orderDispatch.routeId

        result.departure.displayAddress = orderDispatch.departure.displayAddress
        result.departure.address = orderDispatch.departure.address
        result.departure.locationPoint = orderDispatch.departure.locationPoint
        // Line breaks are removed from the memo, so "a\nb" is sent as "ab".
        result.departure.memo = orderDispatch.departure.memo?.replace("\n", "")
        result.departure.isLandmark = orderDispatch.departure.isLandmark
        result.departure.landmarkId = orderDispatch.departure.landmarkId

        result.destination.displayAddress = orderDispatch.destination.displayAddress
        result.destination.address = orderDispatch.destination.address
        result.destination.locationPoint = orderDispatch.destination.locationPoint
        result.destination.isLandmark = orderDispatch.destination.isLandmark
        result.destination.landmarkId = orderDispatch.destination.landmarkId

        result.applierName = orderDispatch.applierName

        result.passenger.passengerName = orderDispatch.passenger.passengerName
        result.passenger.kanjiName = orderDispatch.passenger.kanjiName
        result.passenger.englishName = orderDispatch.passenger.englishName
        result.passenger.tel1 = orderDispatch.passenger.tel1
        result.passenger.tel2 = orderDispatch.passenger.tel2
        result.passenger.phoneCountryCode = orderDispatch.passenger.phoneCountryCode
        result.passenger.email = orderDispatch.passenger.email
        result.passenger.gender = orderDispatch.passenger.gender
        result.passenger.numberPassenger = orderDispatch.passenger.numberPassenger
        result.passenger.numberLaggage = orderDispatch.passenger.numberLaggage

        result.paymentMethod = orderDispatch.paymentMethod
        result.authAccountId = orderDispatch.authAccountId
        result.paymentFare = orderDispatch.paymentFare
        result.useTollRoad = orderDispatch.useTollRoad
        result.useDiscount = orderDispatch.useDiscount
        result.radioNos = orderDispatch.radioNos
        // The request gets the same carTypes list object as the stored order, not a separate list.
        result.carTypes = orderDispatch.carTypes
        result.driverCode = orderDispatch.driverCode
        result.driverAbilities = orderDispatch.driverAbilities
        result.driverRating = orderDispatch.driverRating
        result.maxCars = orderDispatch.maxCars
        result.numberCars = orderDispatch.numberCars
        result.languageCode = orderDispatch.languageCode

        // 空港送迎
        result.airpotTransferOrders = OrderDispatchRequest.AirpotTransferOrder()
        val airport = result.airpotTransferOrders!!
        airport.roundTripTargetOrderId = orderDispatch.airpotTransferOrders!!.roundTripTargetOrderId
        airport.flightCode = orderDispatch.airpotTransferOrders!!.flightCode
        airport.flightDatetime = orderDispatch.airpotTransferOrders!!.flightDatetime
        airport.flightType = orderDispatch.airpotTransferOrders!!.flightType

        //選択したオプション項目を登録
        val optionsOuro = if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            findSelectedOptions(true)
        } else {
            findSelectedOptions(false)
        }
        airport.airportTransferOptions.clear()
        for (option in optionsOuro) {
            airport.airportTransferOptions.add(option.airportTransferOptionSettingId)
        }

        //追加料金項目を登録
        val options = if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            findAdditionalOptions(true)
        } else {
            findAdditionalOptions(false)
        }
        airport.airportTransferAdditionalFees.clear()
        for (option in options) {
            airport.airportTransferAdditionalFees.add(option.airportTransferAdditionalFeeSettingId)
        }

        return result
    }

    /**
     * 復路のリクエストを生成する
     */
    private fun createFukuroOrderRequest(orderResult: OrderDispatchResult.ResultOrder): OrderDispatchRequest.OrderDispatchRequestObject {
        val orderDispatch = startArgs.orderDispatchRequest.orderDispatch
        val inputData = startArgs.inputExtension
        val result = OrderDispatchRequest.OrderDispatchRequestObject()

        result.appKey = orderDispatch.appKey
        result.orderType = orderDispatch.orderType
        result.companyCodes = orderDispatch.companyCodes
        // The Fukuro time is required here; !! throws when reserveDateForFukuro is null, which
        // validation rules out when the Fukuro leg is on.
        result.reserveDate = Utils.orderTimeToIso(inputData.reserveDateForFukuro!!)
        result.fareType = orderDispatch.fareType
        // Requires the Fukuro fare to have been loaded; !! throws when fukuroFareResult is null.
        result.estimateFare = getTransportationPrice(startArgs.fukuroFareResult!!)
        result.routeId = orderDispatch.routeId

        //出発地と目的地の入れ替え
        result.departure.displayAddress = orderDispatch.destination.displayAddress
        result.departure.address = orderDispatch.destination.address
        result.departure.locationPoint = orderDispatch.destination.locationPoint!!
        result.departure.isLandmark = orderDispatch.destination.isLandmark
        result.departure.landmarkId = orderDispatch.destination.landmarkId
        // The memo written for the Ouro departure is reused for the Fukuro departure, with line
        // breaks removed.
        result.departure.memo = orderDispatch.departure.memo?.replace("\n", "")   // 往路の出発地のメモを復路の出発地欄に入力

        result.destination.displayAddress = orderDispatch.departure.displayAddress
        result.destination.address = orderDispatch.departure.address
        result.destination.locationPoint = orderDispatch.departure.locationPoint
        result.destination.isLandmark = orderDispatch.departure.isLandmark
        result.destination.landmarkId = orderDispatch.departure.landmarkId

        result.applierName = orderDispatch.applierName

        result.passenger.passengerName = orderDispatch.passenger.passengerName
        result.passenger.kanjiName = orderDispatch.passenger.kanjiName
        result.passenger.englishName = orderDispatch.passenger.englishName
        result.passenger.tel1 = orderDispatch.passenger.tel1
        result.passenger.tel2 = orderDispatch.passenger.tel2
        result.passenger.phoneCountryCode = orderDispatch.passenger.phoneCountryCode
        result.passenger.email = orderDispatch.passenger.email
        result.passenger.gender = orderDispatch.passenger.gender
        result.passenger.numberPassenger = orderDispatch.passenger.numberPassenger
        result.passenger.numberLaggage = orderDispatch.passenger.numberLaggage

        result.paymentMethod = orderDispatch.paymentMethod
        result.authAccountId = orderDispatch.authAccountId
        result.paymentFare = orderDispatch.paymentFare
        result.useTollRoad = orderDispatch.useTollRoad
        result.useDiscount = orderDispatch.useDiscount
        result.radioNos = orderDispatch.radioNos
        result.carTypes = orderDispatch.carTypes
        result.driverCode = orderDispatch.driverCode
        result.driverAbilities = orderDispatch.driverAbilities
        result.driverRating = orderDispatch.driverRating
        result.maxCars = orderDispatch.maxCars
        result.numberCars = orderDispatch.numberCars
        result.languageCode = orderDispatch.languageCode

        // 空港送迎
        result.airpotTransferOrders = OrderDispatchRequest.AirpotTransferOrder()
        val airport = result.airpotTransferOrders!!
        // 復路の便情報を作成する
        if (orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            airport.flightType = Constans.FLIGHT_TYPE.LANDING.value // 入力された便情報のフライトタイプから切り替え
        } else {
            airport.flightType = Constans.FLIGHT_TYPE.DEPARTURE.value // 入力された便情報のフライトタイプから切り替え
        }
        // 便名と便の時刻も入力されたものを使う
        if (inputData.flightDateTimeHolderForFukuro != null) {
            airport.flightDatetime = Utils.orderTimeToIso(inputData.flightDateTimeHolderForFukuro!!)
        } else {
            airport.flightDatetime = null
        }
        airport.flightCode = inputData.flightCodeForFukuro
        // The accepted Ouro order's ID is set as roundTripTargetOrderId, tying the two orders
        // together.
        airport.roundTripTargetOrderId = orderResult.orderId

        //選択したオプション項目を登録
        val optionsFukuro = if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            findSelectedOptions(false)
        } else {
            findSelectedOptions(true)
        }
        airport.airportTransferOptions.clear()
        for (option in optionsFukuro) {
            airport.airportTransferOptions.add(option.airportTransferOptionSettingId)
        }

        //追加料金項目を登録
        val options = if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            findAdditionalOptionsFukuro(false)
        } else {
            findAdditionalOptionsFukuro(true)
        }
        airport.airportTransferAdditionalFees.clear()
        for (option in options) {
            airport.airportTransferAdditionalFees.add(option.airportTransferAdditionalFeeSettingId)
        }

        return result
    }

    /**
     * 配車ボタン２度押し防止処理終了イベント
     */
    private fun endAcceptButton() {
        LogUtils().d()

        // Called from each dialog that ends the dispatch flow without finishing the activity, so
        // the accept button can start a new attempt.
        isNowProcessing = false
        LogUtils().d("クリック有効")
    }

    /**
     * 配車リクエストを出す（最初の処理）
     */
    fun orderDispatchStart() {
        LogUtils().d()

        // A second call while an order is in progress is ignored; the flag is cleared only by
        // endAcceptButton.
        if (isNowProcessing) {
            LogUtils().d("クリック無視")
            return
        }
        isNowProcessing = true
        LogUtils().d("クリック無効")

        orderDispatch()
    }

    /**
     * 引数に基づいて配車リクエストを出す
     */
    private fun orderDispatch() {

        // The progress view stays up through dispatch and history polling until one of the result
        // dialogs dismisses it.
        Utils.showProgress(this, layoutInflater, getString(R.string.title_quest_input_dialog))

        orderDispatchOuro()
    }

    private fun orderDispatchOuro() {
        // The Ouro request is built fresh on every call, so a retry after a timeout sends the
        // current input again.
        val manager = OrderDispatchManager(this, preferences, OrderDispatchRequest().apply {
            orderDispatch = createOuroOrderRequest()
        }) { result ->
            runOnUiThread {
                orderDispatchOuroCallback(result)
            }
        }
        manager.start()
    }

    private fun orderDispatchOuroCallback(result: ConnectionHelper.Companion.Result<OrderDispatchResult>) {
        LogUtils().d()
        val status = result.status
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        // No order ID exists yet on these paths, so no cancel is sent; each dialog only re-enables
        // the button.
        when (status) {
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                val responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー: $responseCode")
                // エラーメッセージ表示。
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this, Utils.getErrorTitle(this, companyCode, errorCode), getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(this, companyCode, errorCode)), getString(R.string.btn_close),
                            DialogInterface.OnClickListener { dialog, which -> endAcceptButton()}, null)
                }
            }
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (result.data!!.success) {
                    // API成功
                    onOrderDispatchOuroSucceeded(result.data!!.response!!)
                } else {
                    // API失敗
                    LogUtils().d("API失敗: errorCode = ${result.data?.errorCode}")
                    runOnUiThread {
                        Utils.dismissProgress()
                        // DISPATCH_PROHIBITION shows the server's own title and message; other
                        // errors show the local failure text with the error message inserted.
                        if (result.data!!.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
                            Utils.showErrorDialog(this, result.data!!.response!!.displayErrorTitle!!, result.data!!.response!!.displayErrorMessage!!, getString(R.string.btn_close),
                                    DialogInterface.OnClickListener { dialog, which -> endAcceptButton() }, null)
                        } else {
                            Utils.showErrorDialog(this, Utils.getErrorTitle(this, companyCode, errorCode), getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(this, companyCode, errorCode)), getString(R.string.btn_close),
                                DialogInterface.OnClickListener { dialog, which -> endAcceptButton() }, null)
                        }
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    // Retry calls orderDispatch directly, skipping the isNowProcessing check,
                    // which is still set.
                    Utils.showErrorDialog(this, getString(R.string.common_dialog_title_connecterror), getString(R.string.common_dialog_message_hireorderdispatchtimeout),
                        getString(R.string.btn_close), DialogInterface.OnClickListener { dialog, which ->
                        endAcceptButton()
                    }, getString(R.string.btn_retry), DialogInterface.OnClickListener { dialog, which ->
                        orderDispatch()
                    })
                }
            }
        }
    }

    private fun onOrderDispatchOuroSucceeded(result: OrderDispatchResult.ResultOrder) {
        // Waits a second before the first history check so the dispatch can be processed first.
        // The wait runs off the UI thread, as the later checks' waits do.
        Thread {
            Thread.sleep(1000)
            checkOrderHistoryResultOuro(result, 1)
        }.start()
    }

    private fun checkOrderHistoryResultOuro(orderResult: OrderDispatchResult.ResultOrder, count: Int) {
        // Counts run from 1 to 15, so at most 15 history requests are made. Past that a timeout
        // dialog is shown and closing it cancels the Ouro order.
        if (count > 15) {
            runOnUiThread {
                Utils.dismissProgress()
                Utils.showErrorDialog(this
                        , getString(R.string.common_dialog_title_connecterror)
                        , getString(R.string.common_dialog_message_timeout)
                        , getString(R.string.btn_close),
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                            cancelOrder(orderResult.orderId)
                            endAcceptButton()
                        }, null)
            }
            return
        }
        // Each attempt asks the order history for the Ouro order ID; the answer comes back in
        // getAirportTransferOrderHistoryDetailManagerOuroCallback with the same count.
        val manager = GetAirportTransferOrderHistoryDetailManager(
                this,
                preferences,
            GetAirportTransferOrderHistoryDetailRequest().apply {
                getAirportTransferOrderHistoryDetail.appKey = Utils.getAppKey(preferences)
                getAirportTransferOrderHistoryDetail.languageCode = LangUtil().GetLanguageCode()
                getAirportTransferOrderHistoryDetail.orderId = orderResult.orderId
            }) { it ->
            getAirportTransferOrderHistoryDetailManagerOuroCallback(orderResult, it, count)
        }.startProcess()
    }

    private fun getAirportTransferOrderHistoryDetailManagerOuroCallback(
            orderResult: OrderDispatchResult.ResultOrder,
            historyResult: ConnectionHelper2.Companion.Result<GetAirportTransferOrderHistoryDetailResult>,
            count: Int) {
        val status = historyResult.status
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        val errorCode = historyResult.data?.errorCode?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (historyResult.data!!.success) {
                    // API成功
                    // orderResultがnullの時は再リクエストする
                    if (historyResult.data!!.response!!.orderResult == null) {
                        Thread.sleep(1000)
                        checkOrderHistoryResultOuro(orderResult, count + 1)
                        return
                    }
                    if (historyResult.data!!.response!!.orderResult!!) {
                        // An accepted Ouro order either starts the Fukuro dispatch, with the
                        // progress still shown, or ends the flow with a success dialog whose close
                        // button returns the result.
                        if (startArgs.inputExtension.withFukuroOrder) {
                            // 福廊のオーダーがある場合
                            orderDispatchFukuro(orderResult)
                        } else {
                            // 福廊のオーダーがない場合
                            runOnUiThread {
                                Utils.dismissProgress()
                                Utils.showErrorDialog(
                                    this,
                                    historyResult.data!!.response!!.viewInformation.dialogTitleWhenOrderAccepted ?: getString(R.string.common_dialog_title_orderdispatchsuccess),
                                    historyResult.data!!.response!!.viewInformation.dialogMessageWhenOrderAccepted ?: getString(R.string.common_dialog_message_orderdispatchsuccess),
                                    null, null,
                                    getString(R.string.btn_close), { dialog, which ->
                                        returnOrderResult(orderResult, dialog, which)
                                    })
                            }
                        }
                    } else {
                        // オーダーが割り振られなかった場合
                        runOnUiThread {
                            Utils.dismissProgress()
                            Utils.showErrorDialog(this, getString(R.string.common_dialog_title_orderdispatchfailure)
                                    , getString(R.string.common_dialog_message_orderdispatchfailure), getString(R.string.btn_close),
                                    DialogInterface.OnClickListener { dialog, which ->
                                        endAcceptButton()
                                    }, null)
                        }
                    }
                } else {
                    // API失敗
                    runOnUiThread {
                        Utils.dismissProgress()
                        // An API error after the order exists cancels the Ouro order before
                        // re-enabling the button.
                        Utils.showErrorDialog(this, Utils.getErrorTitle(this, companyCode, errorCode), getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(this, companyCode, errorCode))
                                , getString(R.string.btn_close), DialogInterface.OnClickListener { dialog, which ->
                                cancelOrder(orderResult.orderId)
                                endAcceptButton()
                            }, null)
                    }
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                val responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー: $responseCode")
                // エラーメッセージ表示。
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this, Utils.getErrorTitle(this, companyCode, errorCode), getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(this, companyCode, errorCode))
                        , getString(R.string.btn_close), DialogInterface.OnClickListener { dialog, which ->
                            cancelOrder(orderResult.orderId)
                            endAcceptButton()
                        }, null)
                }
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // 再実行する
                Thread.sleep(1000)
                checkOrderHistoryResultOuro(orderResult, count + 1)
            }
        }
    }

	/**
	 * 注文結果画面結果(InputReservationInfoATAResult)を返します。
	 * @param orderResult OrderDispatchResult.ResultOrder
	 * @param dialog DialogInterface?()
	 * @param which Int()
	 */
	private fun returnOrderResult(orderResult: OrderDispatchResult.ResultOrder, dialog: DialogInterface?, which: Int) {
		// The result carries the Ouro order ID, the final request and the extension data back
		// under the same key as InputReservationInfoATAResult.KEY.
		val result = InputReservationInfoATAResult()
		result.orderId = orderResult.orderId
		result.orderDispatchRequest = startArgs.orderDispatchRequest
		result.inputExtension = startArgs.inputExtension
		val intent = Intent()
		intent.putExtra("InputReservationInfoATAResult", result)
		setResult(Activity.RESULT_OK, intent)
		finish()
	}

	/**
	 * 注文失敗ダイアログを表示します
	 * @param activity 予約情報入力画面
	 */
	private fun showOrderFailedDialog(activity: InputReservationInfoATActivity) {
		Utils.dismissProgress()
		Utils.showErrorDialog(activity,
				activity.getString(R.string.common_dialog_title_info),
				activity.getString(R.string.common_dialog_message_orderfailed),
				activity.getString(R.string.btn_close),
				DialogInterface.OnClickListener{ dialog, which ->
					activity.endAcceptButton()
				})
	}

	/**
	 * 注文エラーダイアログを表示します
	 * @param activity 予約情報入力画面
	 * @param companyCode 会社コード
	 * @param errorCode SmartApiレスポンスのエラーコード
	 */
	private fun showOrderErrorDialog(
			activity: InputReservationInfoATActivity,
			companyCode: String?,
			errorCode: String,
			order: OrderDispatchResult.ResultOrder) {
		Utils.dismissProgress()
		Utils.showErrorDialog(activity,
				Utils.getErrorTitle(activity, companyCode, errorCode),
				Utils.getErrorMessage(activity, companyCode, errorCode),
				activity.getString(R.string.btn_close),
				DialogInterface.OnClickListener{ dialog, which ->
					dialog.dismiss()
					activity.cancelOrder(order.orderId)
					activity.endAcceptButton()
				})
	}

	/**
	 * 注文エラーダイアログを表示します
	 * @param activity 予約情報入力画面
	 * @param companyCode 会社コード
	 * @param errorCode SmartApiレスポンスのエラーコード
	 */
	private fun showOrderErrorDialogRetry(
			activity: InputReservationInfoATActivity,
			companyCode: String?,
			errorCode: String,
			order: OrderDispatchResult.ResultOrder) {
		Utils.dismissProgress()
		Utils.showErrorDialog(activity,
				Utils.getErrorTitle(activity, companyCode, errorCode),
				Utils.getErrorMessage(activity, companyCode, errorCode),
				activity.getString(R.string.btn_close),
				DialogInterface.OnClickListener{ dialog, which ->
					dialog.dismiss()
					activity.cancelOrder(order.orderId)
					activity.endAcceptButton()
				})
	}

	/**
	 * 注文実行（復路）
	 */
	private fun orderDispatchFukuro(orderResultOuro: OrderDispatchResult.ResultOrder) {
		// リクエスト生成
		val orderDispatchRequest = OrderDispatchRequest()
		// The Fukuro request is built from the accepted Ouro result, so it references that order's
		// ID.
		orderDispatchRequest.orderDispatch = createFukuroOrderRequest(orderResultOuro)
		// 通信要求
		val orderDispatchManager = OrderDispatchManager(
				this,
				preferences,
				orderDispatchRequest,
				{ result ->
					// このラムダ式はHTTP通信スレッドで実行されるため,UIスレッドで改めて実行する
					runOnUiThread {
						orderDispatchFukuroCallback(result, orderResultOuro)
					}
				}
		)
		orderDispatchManager.start()
	}

	/**
	 * 注文実行（復路）のコールバックです。
	 * @param result ConnectionHelper.Companion.Result<OrderDispatchResult>
	 * @param orderResultOuro OrderDispatchResult.ResultOrder
	 */
	private fun orderDispatchFukuroCallback(
			result: ConnectionHelper.Companion.Result<OrderDispatchResult>,
			orderResultOuro: OrderDispatchResult.ResultOrder) {
		LogUtils().d()
		val status = result.status
		val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
		val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
		// Every Fukuro failure cancels the Ouro order, which already exists, before re-enabling
		// the button.
		when (status) {
			ConnectionHelper.Companion.Result.Status.SUCCESS -> {
				// HTTP処理成功。API実行成否は未確認。
				LogUtils().d("HTTP成功:")
				if (result.data!!.success) {
					// API実行成功。
					val order = result.data!!.response!!
					// 配車情報取得APIで注文履歴チェックを行う
					onOrderDispatchFukuroSucceeded(order, orderResultOuro)
				} else {
					// API実行失敗。
					LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")
					runOnUiThread {
						val requestResult = result.data!!
						Utils.dismissProgress()
						// 注文エラーダイアログを表示する
						if (requestResult.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
							Utils.showErrorDialog(this,
									requestResult.response?.displayErrorTitle!!,
									requestResult.response?.displayErrorMessage!!,
									getString(R.string.btn_close),
									DialogInterface.OnClickListener { dialog, which ->
										dialog.dismiss()
										cancelOrder(orderResultOuro.orderId)
										endAcceptButton()
									})
						} else {
							Utils.showErrorDialog(this,
									Utils.getErrorTitle(this, companyCode, errorCode),
									getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(this, companyCode, errorCode)),
									getString(R.string.btn_close),
									DialogInterface.OnClickListener { dialog, which ->
										dialog.dismiss()
										cancelOrder(orderResultOuro.orderId)
										endAcceptButton()
									})
						}
					}
				}
			}
			ConnectionHelper.Companion.Result.Status.FAILED -> {
				// HTTP処理エラー。API呼び出し自体が失敗。
				val responseCode = ConnectionHelper.getResponseCode()
				LogUtils().d("HTTPエラー: $responseCode")
				runOnUiThread {
					Utils.dismissProgress()
					Utils.showErrorDialog(this,
							Utils.getErrorTitle(this, companyCode, errorCode),
							getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(this, companyCode, errorCode)),
							getString(R.string.btn_close),
							DialogInterface.OnClickListener{ dialog, which ->
							dialog.dismiss()
								cancelOrder(orderResultOuro.orderId)
								endAcceptButton()
							})
				}
			}
			// Unlike the Ouro timeout, a Fukuro timeout offers no retry; closing the dialog
			// cancels the Ouro order.
			ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
				// タイムアウト
				LogUtils().d("タイムアウト:")
				runOnUiThread {
					Utils.dismissProgress()
					// タイムアウトを表示
					Utils.showErrorDialog(this,
							getString(R.string.common_dialog_title_connecterror),
							getString(R.string.common_dialog_message_hireorderdispatchtimeout),
							getString(R.string.btn_close),
							DialogInterface.OnClickListener{ dialog, which ->
								dialog.dismiss()
								cancelOrder(orderResultOuro.orderId)
								endAcceptButton()
							})
				}
			}
			else -> {}
		}
	}

	/**
	 * 注文実行（復路）が成功した際に呼ばれます。
	 * @param result リクエスト結果
	 * @param orderResultOuro 往路の注文結果
	 */
	private fun onOrderDispatchFukuroSucceeded(result: OrderDispatchResult.ResultOrder, orderResultOuro: OrderDispatchResult.ResultOrder) {
		// 配車情報取得。
		// The check starts at count 1 and gives up once count passes 15, so at most 15 history
		// lookups are made for one return order. The one-second pause runs off the UI thread,
		// because this path is reached from the runOnUiThread callback.
		Thread {
			Thread.sleep(1000L)
			checkOrderHistoryResultFukuro(result, orderResultOuro, 1)
		}.start()
	}

	/**
	 * 配車情報取得APIで注文履歴をチェックする（復路）
	 * @param result 注文を実行したときのレスポンスデータ
	 * @param orderResultOuro 注文を実行したときのレスポンスデータ
	 * @param count APIの実行回数（再帰するとき、回数を加算する）
	 */
	private fun checkOrderHistoryResultFukuro(
			result: OrderDispatchResult.ResultOrder,
			orderResultOuro: OrderDispatchResult.ResultOrder,
			count: Int) {
		// 注文履歴情報取得できなかったら失敗とする
		if (count > 15) {
			// 注文失敗通知
			runOnUiThread {
				Utils.dismissProgress()
				Utils.showErrorDialog(this,
						getString(R.string.common_dialog_title_info),
						getString(R.string.common_dialog_message_orderfailed),
						getString(R.string.btn_close),
						DialogInterface.OnClickListener { dialog, which ->
							dialog.dismiss()
							cancelOrder(orderResultOuro.orderId)
							cancelOrder(result.orderId)
							endAcceptButton()
						})
			}
			return
		}
		// リクエスト生成
		val getAirportTransferOrderHistoryDetailRequest = GetAirportTransferOrderHistoryDetailRequest()
		getAirportTransferOrderHistoryDetailRequest.getAirportTransferOrderHistoryDetail.appKey = Utils.getAppKey(preferences)
		getAirportTransferOrderHistoryDetailRequest.getAirportTransferOrderHistoryDetail.languageCode = LangUtil().GetLanguageCode()
		// The history is checked for the Fukuro order ID, while the Ouro result is passed along
		// for cancelling and for the final result.
		getAirportTransferOrderHistoryDetailRequest.getAirportTransferOrderHistoryDetail.orderId = result.orderId
		// 通信要求
		val getAirportTransferOrderHistoryDetailManagerFukuro = GetAirportTransferOrderHistoryDetailManager(
				this,
				preferences,
                getAirportTransferOrderHistoryDetailRequest,
				{getAirportTransferOrderHistoryDetailManagerFukuroCallback(result, it, count, orderResultOuro)}
		)
		getAirportTransferOrderHistoryDetailManagerFukuro.startProcess()
		return
	}

    private fun getAirportTransferOrderHistoryDetailManagerFukuroCallback(orderResultFukuro: OrderDispatchResult.ResultOrder,
                                                                          historyResult: ConnectionHelper2.Companion.Result<GetAirportTransferOrderHistoryDetailResult>,
                                                                          retryCount: Int,
                                                                          orderResultOuro: OrderDispatchResult.ResultOrder
    ) {
        val status = historyResult.status
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        val errorCode = historyResult.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (historyResult.data!!.success) {
                    // An undecided Fukuro order is checked again after a second, counting towards
                    // the limit of 15.
                    if (historyResult.data!!.response!!.orderResult == null) {
                        // 結果が未確定のため再確認する
                        Thread.sleep(1000L)
                        checkOrderHistoryResultFukuro(orderResultFukuro, orderResultOuro, retryCount + 1)
                        return
                    } else {
                        // サクセスor失敗
                        if (historyResult.data!!.response!!.orderResult!!) {
                            runOnUiThread {
                                Utils.dismissProgress()
                                Utils.showErrorDialog(
                                        this,
                                        historyResult.data!!.response!!.viewInformation.dialogTitleWhenOrderAccepted
                                                ?: getString(R.string.common_dialog_title_orderdispatchsuccess),
                                        historyResult.data!!.response!!.viewInformation.dialogMessageWhenOrderAccepted
                                                ?: getString(R.string.common_dialog_message_orderdispatchsuccess),
                                        null,
                                        null,
                                        getString(R.string.btn_close)
                                ) { _, _:Int ->
                                    val dispatchResult =
                                            InputReservationInfoATAResult().also { last ->
                                                last.orderDispatchRequest = startArgs.orderDispatchRequest
                                                last.inputExtension = startArgs.inputExtension
                                                last.orderId = orderResultOuro.orderId
                                            }
                                    // The result is set on the Intent before finish, so the caller
                                    // receives RESULT_OK with the data.
                                    Intent().also { last ->
                                        last.putExtra("InputReservationInfoATAResult",
                                                dispatchResult as Serializable)
                                        setResult(Activity.RESULT_OK, last)
                                    }.also { last -> finish() }
                                }
                            }
                        } else {
                            runOnUiThread {
                                Utils.dismissProgress()
                                Utils.showErrorDialog(
                                        this,
                                        getString(R.string.common_dialog_title_info),
                                        getString(R.string.common_dialog_message_orderfailed),
                                        getString(R.string.btn_close),
                                        { dialog, _ ->
                                            dialog.dismiss()
                                            // 往路のインポッシブル取消
                                            cancelOrder(orderResultOuro.orderId)
                                            endAcceptButton()
                                        },
                                        null)
                            }
                        }
                    }

                } else {
                    // データエラー・接続エラー
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(this,
                                Utils.getErrorTitle(this, companyCode, errorCode),
                                Utils.getErrorMessage(this, companyCode, errorCode),
                                getString(R.string.btn_close),
                                { dialog, _ ->
                                    dialog.dismiss()
                                    // 往路と復路のインポッシブル取消
                                    cancelOrder(orderResultOuro.orderId)
                                    cancelOrder(orderResultFukuro.orderId)
                                    endAcceptButton()
                                },
                                null)
                    }
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                // 接続エラーダイアログ
                val responseCode = ConnectionHelper.Companion.responseCode
                LogUtils().d("HTTPエラー: $responseCode")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                            Utils.getErrorTitle(this, companyCode, errorCode),
                            Utils.getErrorMessage(this, companyCode, errorCode),
                            getString(R.string.btn_close),
                            { dialog, _ ->
                                dialog.dismiss()
                                // 往路と復路のインポッシブル取消
                                cancelOrder(orderResultOuro.orderId)
                                cancelOrder(orderResultFukuro.orderId)
                                endAcceptButton()
                            },
                            null)
                }
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                // タイムアウト時はリトライする
                LogUtils().d("タイムアウト:")
                // A timeout waits a second and tries again with the next count.
                Thread.sleep(1000L)
                checkOrderHistoryResultFukuro(orderResultFukuro, orderResultOuro, retryCount + 1)
            }
        }
    }

    // インポッシブル取消
    private fun cancelOrder(orderId: String) {
        val cancelReq = CancelOrderRequest().also { last ->
            last.cancelOrder.appKey = Utils.getAppKey(preferences)
            last.cancelOrder.orderId = orderId
        }

        // Fire-and-forget: the empty callback ignores the result, so a failed cancel is not
        // reported.
        val manager = CancelOrderManager(this, preferences, cancelReq) { }
        manager.startProcess()
    }

    // Shows an error dialog for the first missing or invalid input and returns true; returns false when all input is valid.
    private fun hasInputValidationError(): Boolean {
        val order = startArgs.orderDispatchRequest.orderDispatch
        val ext = startArgs.inputExtension
        // The first failing check shows its dialog and returns true, so the user sees one missing
        // field at a time, in the order checked here.
        if (startArgs.airportTransferSetting.userNameEnRequired) {
            if (order.passenger.englishName.isNullOrEmpty()) {
                Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_inpute_required, getString(R.string.full_name_english)),
                        getString(R.string.common_dialog_message_input_required, getString(R.string.full_name_english)),
                        getString(R.string.btn_close), null, null)
                return true
            }
        }
        // 台灣営業所
        if (startArgs.orderDispatchRequest.orderDispatch.companyCodes[0] == Constans.TAXI_COMPANY_CODE.TAIWAN.code.toString()) {
            if (order.passenger.email.isNullOrEmpty()) {
                Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_inpute_required, getString(R.string.lbl_mail_in_userinfo)),
                        getString(R.string.common_dialog_message_input_required, getString(R.string.lbl_mail_in_userinfo)),
                        getString(R.string.btn_close), null, null)
                return true
            }
        }

        if (order.reserveDate == null) {
            var title = getString(R.string.hope_date_time)
            // With both legs on, the field name gets the Ouro leg name in parentheses, so the user
            // knows which leg is missing.
            if (ext.withFukuroOrder) {
                title += String.format("(%s)", getString(R.string.ouro))
            }
            Utils.showErrorDialog(this,
                    getString(R.string.common_dialog_title_inpute_required, title),
                    getString(R.string.common_dialog_message_input_required, title),
                    getString(R.string.btn_close), null, null)
            return true
        }
        // Flight date, number and time are required only when the setting needs a flight number;
        // the same applies to the Fukuro leg below.
        if (startArgs.airportTransferSetting.needsFlightNumber) {
            if (ext.flightDateHolderForOuro == null) {
                var title = getString(R.string.flight_date)
                if (ext.withFukuroOrder) {
                    title += String.format("(%s)", getString(R.string.ouro))
                }
                Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_inpute_required, title),
                        getString(R.string.common_dialog_message_input_required, title),
                        getString(R.string.btn_close), null, null)
                return true
            }
            if (order.airpotTransferOrders!!.flightCode == null) {
                var title = getString(R.string.flight_number)
                if (ext.withFukuroOrder) {
                    title += String.format("(%s)", getString(R.string.ouro))
                }
                Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_inpute_required, title),
                        getString(R.string.common_dialog_message_input_required, title),
                        getString(R.string.btn_close), null, null)
                return true
            }
            if (order.airpotTransferOrders!!.flightDatetime == null) {
                var title = getString(R.string.flight_time)
                if (ext.withFukuroOrder) {
                    title += String.format("(%s)", getString(R.string.ouro))
                }
                Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_inpute_required, title),
                        getString(R.string.common_dialog_message_input_required, title),
                        getString(R.string.btn_close), null, null)
                return true
            }
        }

        if (ext.withFukuroOrder) {
            if (ext.reserveDateForFukuro == null) {
                var title = getString(R.string.hope_date_time)
                if (ext.withFukuroOrder) {
                    title += String.format("(%s)", getString(R.string.fukuro))
                }
                Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_inpute_required, title),
                        getString(R.string.common_dialog_message_input_required, title),
                        getString(R.string.btn_close), null, null)
                return true
            }
            if (startArgs.airportTransferSetting.needsFlightNumber) {
                if (ext.flightDateHolderForFukuro == null) {
                    var title = getString(R.string.flight_date)
                    if (ext.withFukuroOrder) {
                        title += String.format("(%s)", getString(R.string.fukuro))
                    }
                    Utils.showErrorDialog(this,
                            getString(R.string.common_dialog_title_inpute_required, title),
                            getString(R.string.common_dialog_message_input_required, title),
                            getString(R.string.btn_close), null, null)
                    return true
                }
                if (ext.flightCodeForFukuro == null) {
                    var title = getString(R.string.flight_number)
                    if (ext.withFukuroOrder) {
                        title += String.format("(%s)", getString(R.string.fukuro))
                    }
                    Utils.showErrorDialog(this,
                            getString(R.string.common_dialog_title_inpute_required, title),
                            getString(R.string.common_dialog_message_input_required, title),
                            getString(R.string.btn_close), null, null)
                    return true
                }
                if (ext.flightDateTimeHolderForFukuro == null) {
                    var title = getString(R.string.flight_time)
                    if (ext.withFukuroOrder) {
                        title += String.format("(%s)", getString(R.string.fukuro))
                    }
                    Utils.showErrorDialog(this,
                            getString(R.string.common_dialog_title_inpute_required, title),
                            getString(R.string.common_dialog_message_input_required, title),
                            getString(R.string.btn_close), null, null)
                    return true
                }
            }
        }
        if (order.passenger.numberPassenger == null) {
            val title = getString(R.string.number_of_passengers)
            Utils.showErrorDialog(this,
                    getString(R.string.common_dialog_title_inpute_required, title),
                    getString(R.string.common_dialog_message_input_required, title),
                    getString(R.string.btn_close), null, null)
            return true
        }
        if (order.passenger.numberLaggage == null) {
            val title = getString(R.string.lbl_luggage)
            Utils.showErrorDialog(this,
                    getString(R.string.common_dialog_title_inpute_required, title),
                    getString(R.string.common_dialog_message_input_required, title),
                    getString(R.string.btn_close), null, null)
            return true
        }
        // Passengers plus luggage must fit the capacity times the cars: 2 cars of capacity 5 allow
        // 10, so 6 passengers and 5 bags, 11 in all, are rejected.
        val count = order.passenger.numberPassenger!! + order.passenger.numberLaggage!!
        val carType = findCarType()
        if (count > order.numberCars * carType.capacity) {
            Utils.showErrorDialog(this,
                    getString(R.string.valid_title_capacity_over),
                    getString(R.string.valid_message_capacity_over),
                    getString(R.string.btn_close), null, null)
            return true
        }

        return false
    }

    private fun hasTimeValidationError(): Boolean {
        val order = startArgs.orderDispatchRequest.orderDispatch
        // Runs only once the Ouro flight time is known; reserveDate is non-null here because the
        // input checks ran first.
        if (order.airpotTransferOrders!!.flightDatetime != null) {
            val reserveDate = Utils.isoToOrderTime(order.reserveDate!!)
            val reservationDateTime = Calendar.getInstance(Locale.JAPAN)
            // clear() zeroes the seconds and milliseconds, so the comparison is to the minute and
            // both calendars share the same time zone.
            reservationDateTime.clear()
            reservationDateTime.set(Calendar.YEAR, reserveDate.year)
            reservationDateTime.set(Calendar.MONTH, reserveDate.month - 1)
            reservationDateTime.set(Calendar.DAY_OF_MONTH, reserveDate.day)
            reservationDateTime.set(Calendar.HOUR_OF_DAY, reserveDate.hour)
            reservationDateTime.set(Calendar.MINUTE, reserveDate.minutes)
            val flightDate = Utils.isoToOrderTime(order.airpotTransferOrders!!.flightDatetime!!)
            val flightDateTime = Calendar.getInstance(Locale.JAPAN)
            flightDateTime.clear()
            flightDateTime.set(Calendar.YEAR, flightDate.year)
            flightDateTime.set(Calendar.MONTH, flightDate.month - 1)
            flightDateTime.set(Calendar.DAY_OF_MONTH, flightDate.day)
            flightDateTime.set(Calendar.HOUR_OF_DAY, flightDate.hour)
            flightDateTime.set(Calendar.MINUTE, flightDate.minutes)
            // For a DEPARTURE order the Ouro pickup must not be after the flight; otherwise the
            // pickup must not be before the landing. Equal times pass.
            if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                if (flightDateTime.timeInMillis < reservationDateTime.timeInMillis) {
                    Utils.showErrorDialog(this, getString(R.string.common_dialog_title_inputerror), getString(R.string.valid_message_flight_datetime_reservation_datetime_mismach), getString(R.string.btn_close), null, null)
                    return true
                }
            } else {
                if (reservationDateTime.timeInMillis < flightDateTime.timeInMillis) {
                    Utils.showErrorDialog(this, getString(R.string.common_dialog_title_inputerror), getString(R.string.valid_message_flight_datetime_reservation_datetime_mismach), getString(R.string.btn_close), null, null)
                    return true
                }
            }
        }

        val inputExtension = startArgs.inputExtension
        // The Fukuro leg is checked the other way round: for a DEPARTURE order the Fukuro pickup
        // must not be before the Fukuro flight's landing.
        if (inputExtension.flightDateTimeHolderForFukuro != null && inputExtension.withFukuroOrder) {
            val reserveDate = Calendar.getInstance(Locale.JAPAN)
            reserveDate.clear()
            reserveDate.set(Calendar.YEAR, inputExtension.reserveDateForFukuro!!.year)
            reserveDate.set(Calendar.MONTH, inputExtension.reserveDateForFukuro!!.month - 1)
            reserveDate.set(Calendar.DAY_OF_MONTH, inputExtension.reserveDateForFukuro!!.day)
            reserveDate.set(Calendar.HOUR_OF_DAY, inputExtension.reserveDateForFukuro!!.hour)
            reserveDate.set(Calendar.MINUTE, inputExtension.reserveDateForFukuro!!.minutes)
            val flightDate = Calendar.getInstance(Locale.JAPAN)
            flightDate.clear()
            flightDate.set(Calendar.YEAR, inputExtension.flightDateTimeHolderForFukuro!!.year)
            flightDate.set(Calendar.MONTH, inputExtension.flightDateTimeHolderForFukuro!!.month - 1)
            flightDate.set(Calendar.DAY_OF_MONTH, inputExtension.flightDateTimeHolderForFukuro!!.day)
            flightDate.set(Calendar.HOUR_OF_DAY, inputExtension.flightDateTimeHolderForFukuro!!.hour)
            flightDate.set(Calendar.MINUTE, inputExtension.flightDateTimeHolderForFukuro!!.minutes)
            if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                if (reserveDate.timeInMillis < flightDate.timeInMillis) {
                    Utils.showErrorDialog(this, getString(R.string.common_dialog_title_inputerror), getString(R.string.valid_message_flight_datetime_reservation_datetime_mismach), getString(R.string.btn_close), null, null)
                    return true
                }
            } else {
                if (flightDate.timeInMillis < reserveDate.timeInMillis) {
                    Utils.showErrorDialog(this, getString(R.string.common_dialog_title_inputerror), getString(R.string.valid_message_flight_datetime_reservation_datetime_mismach), getString(R.string.btn_close), null, null)
                    return true
                }
            }
        }
        return false
    }

    private fun showWaringAndAccept(onContinueCallback: () -> Unit) {
        val order = startArgs.orderDispatchRequest.orderDispatch
        val inputExtension = startArgs.inputExtension

        // A gap of more than 12 hours between flight and pickup asks for confirmation. Continuing
        // proceeds; closing ends the flow.
        if (order.airpotTransferOrders!!.flightDatetime != null) {
            val reserveDate = Utils.isoToOrderTime(order.reserveDate!!)
            val reservationDateTime = Calendar.getInstance(Locale.JAPAN)
            reservationDateTime.clear()
            reservationDateTime.set(Calendar.YEAR, reserveDate.year)
            reservationDateTime.set(Calendar.MONTH, reserveDate.month - 1)
            reservationDateTime.set(Calendar.DAY_OF_MONTH, reserveDate.day)
            reservationDateTime.set(Calendar.HOUR_OF_DAY, reserveDate.hour)
            reservationDateTime.set(Calendar.MINUTE, reserveDate.minutes)

            val flightDate = Utils.isoToOrderTime(order.airpotTransferOrders!!.flightDatetime!!)
            val flightDateTime = Calendar.getInstance(Locale.JAPAN)
            flightDateTime.clear()
            flightDateTime.set(Calendar.YEAR, flightDate.year)
            flightDateTime.set(Calendar.MONTH, flightDate.month - 1)
            flightDateTime.set(Calendar.DAY_OF_MONTH, flightDate.day)
            flightDateTime.set(Calendar.HOUR_OF_DAY, flightDate.hour)
            flightDateTime.set(Calendar.MINUTE, flightDate.minutes)
            if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                val threshold = (flightDateTime.clone() as Calendar)
                // For a DEPARTURE order: flight at 20:00 gives a threshold of 08:00, so a pickup
                // at 07:30 asks for confirmation while one at 08:00 does not.
                threshold.add(Calendar.HOUR_OF_DAY, -12)
                if (reservationDateTime.timeInMillis < threshold.timeInMillis) {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_confirm),
                        getString(R.string.valid_message_long_time_between_flight_datetime_and_reservation_datetime),
                        getString(R.string.btn_close), null,
                        getString(R.string.btn_continue)
                    ) { _, _ -> onContinueCallback() }
                    // Only one warning is shown: after an Ouro warning, the Fukuro gap is not
                    // checked, even if the user continues.
                    return
                }
            } else {
                val threshold = (flightDateTime.clone() as Calendar)
                threshold.add(Calendar.HOUR_OF_DAY, 12)
                if (threshold.timeInMillis < reservationDateTime.timeInMillis) {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_confirm),
                        getString(R.string.valid_message_long_time_between_flight_datetime_and_reservation_datetime),
                        getString(R.string.btn_close), null,
                        getString(R.string.btn_continue)
                    ) { _, _ -> onContinueCallback() }
                    return
                }
            }
        }

        if (inputExtension.flightDateTimeHolderForFukuro != null && inputExtension.withFukuroOrder) {
            val reserveDate = Calendar.getInstance(Locale.JAPAN)
            reserveDate.clear()
            reserveDate.set(Calendar.YEAR, inputExtension.reserveDateForFukuro!!.year)
            reserveDate.set(Calendar.MONTH, inputExtension.reserveDateForFukuro!!.month - 1)
            reserveDate.set(Calendar.DAY_OF_MONTH, inputExtension.reserveDateForFukuro!!.day)
            reserveDate.set(Calendar.HOUR_OF_DAY, inputExtension.reserveDateForFukuro!!.hour)
            reserveDate.set(Calendar.MINUTE, inputExtension.reserveDateForFukuro!!.minutes)
            val flightDate = Calendar.getInstance(Locale.JAPAN)
            flightDate.clear()
            flightDate.set(Calendar.YEAR, inputExtension.flightDateTimeHolderForFukuro!!.year)
            flightDate.set(Calendar.MONTH, inputExtension.flightDateTimeHolderForFukuro!!.month - 1)
            flightDate.set(Calendar.DAY_OF_MONTH, inputExtension.flightDateTimeHolderForFukuro!!.day)
            flightDate.set(Calendar.HOUR_OF_DAY, inputExtension.flightDateTimeHolderForFukuro!!.hour)
            flightDate.set(Calendar.MINUTE, inputExtension.flightDateTimeHolderForFukuro!!.minutes)
            if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                val threshold = (flightDate.clone() as Calendar)
                // For the Fukuro leg of a DEPARTURE order, a pickup more than 12 hours after the
                // landing asks for confirmation: landing at 10:00 and pickup at 22:30 does.
                threshold.add(Calendar.HOUR_OF_DAY, 12)
                if (threshold.timeInMillis < reserveDate.timeInMillis) {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_confirm),
                        getString(R.string.valid_message_long_time_between_flight_datetime_and_reservation_datetime),
                        getString(R.string.btn_close), null,
                        getString(R.string.btn_continue)
                    ) { _, _ -> onContinueCallback() }
                    return
                }
            } else {
                val threshold = (flightDate.clone() as Calendar)
                threshold.add(Calendar.HOUR_OF_DAY, -12)
                if (reserveDate.timeInMillis < threshold.timeInMillis) {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_confirm),
                        getString(R.string.valid_message_long_time_between_flight_datetime_and_reservation_datetime),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_continue)
                    ) { _, _ -> onContinueCallback() }
                    return
                }
            }
        }

        // With no warning due, the flow continues at once.
        onContinueCallback()
    }

    /**
     * The whole input state passed in by the caller and saved across recreation; everything in it
     * must stay Serializable.
     */
    class StartArgs : Serializable {

        companion object {
            /**
             * The same string as the Intent extra key read by restoreInstanceState.
             */
            const val KEY = "InputReservationInfoATActivity.Args"
        }

        // サーバから一覧を取得
        var carTypeResponse: GetCarTypesResult.GetCarTypesResponseObject? = null                        // 車種の一覧のレスポンス
        var airportTransferOptions: List<GetAirportTransferOptionsResult.AirportTransferOptionsObject>? = null     // 空港送迎のオプションの一覧のレスポンス
        /**
         * The cached fare results are used to redraw totals on option changes and to fill
         * estimateFare when the orders are built.
         */
        var ouroFareResult: GetAirportTransferFareResult.GetAirportTransferFareResponseObject? = null   // おうろの空港送迎の運賃情報
        var fukuroFareResult: GetAirportTransferFareResult.GetAirportTransferFareResponseObject? = null // ふくろ有の空港送迎の運賃情報

        var orderDispatchRequest = OrderDispatchRequest()
        var inputExtension = InputExtensionData()

        /**
         * Replaced by getAirportTransferSpot; its landmark, messages, margin times and additional
         * fees feed requests, pickers and the order.
         */
        var selectedAirportTransferSpot = GetAirportTransferSpotResult.AirportTransferSpot()        // 選択したおうろの空港送迎のスポット
        /**
         * Read by the Fukuro price texts and by the additional fee IDs of the Fukuro order.
         */
        var selectedAirportTransferSpotFukuro = GetAirportTransferSpotResult.AirportTransferSpot() // 選択したふくろ有の空港送迎のスポット

        /**
         * showOrder shows the card's last digits only when this count is above 0.
         */
        var onlineCreditCardCount = 0
        var onlineCreditCard = GetCreditCardResult.CreditCard()

        /**
         * Replaced by getAirportTransferOptions; its flags decide required fields, margin checks
         * and delay days.
         */
        var airportTransferSetting = GetAirportTransferOptionsResult.AirportTransferSettingsObject()

    }

    /**
     * Returned both on success, with an order ID, and on back, with orderId left null.
     */
    class InputReservationInfoATAResult : Serializable {
        companion object {
            const val KEY = "InputReservationInfoATAResult"
        }

        // オプションの選択
        var orderId: String? = null
        var orderDispatchRequest = OrderDispatchRequest() // 選択内容を保持します
        var inputExtension = InputExtensionData() // 配車の選択に保持する必要がない情報
    }

    class Decoration(context: Context?, orientation: Int) : DividerItemDecoration(context, orientation) {
        @SuppressLint("RestrictedApi")
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            LogUtils().d()
            // Without a layout manager or a drawable, no divider is drawn.
            if (parent.layoutManager == null || drawable == null) {
                return
            }

            val left = parent.paddingLeft
            val right = parent.width - parent.paddingRight
            val childCount = parent.childCount
            // Draws a divider under each child except the last: three children get two dividers,
            // and with zero or one child the range is empty.
            for (i in 0..childCount - 2) { //一番したの子にはいらない
                val child = parent.getChildAt(i)
                val params = child.layoutParams as RecyclerView.LayoutParams
                // translationY is added so dividers follow items while they are animated.
                val top = (child.bottom + params.bottomMargin + child.translationY.roundToInt())
                val bottom = top + drawable!!.intrinsicHeight
                drawable?.setBounds(left, top, right, bottom)
                drawable?.draw(c)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        // The whole startArgs, including server lists and cached fares, is saved so
        // restoreInstanceState can rebuild the form without reloading.
        super.onSaveInstanceState(outState)

        val backUpData = BackUpData()
        backUpData.startArgs = startArgs
        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    override fun onBackPressed() {
        LogUtils().d()
        // Back returns RESULT_CANCELED carrying the current request and extension data; the header
        // back button calls this too.
        val inputReservationInfoATAResult = InputReservationInfoATAResult()
        inputReservationInfoATAResult.orderDispatchRequest = startArgs.orderDispatchRequest
        inputReservationInfoATAResult.inputExtension = startArgs.inputExtension
        val intent = Intent()
        intent.putExtra(InputReservationInfoATAResult.KEY, inputReservationInfoATAResult)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }


    private fun rethrow(e: Throwable): Nothing {
        throw e
    }
}
