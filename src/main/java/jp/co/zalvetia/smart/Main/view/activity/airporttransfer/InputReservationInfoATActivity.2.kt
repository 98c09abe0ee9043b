package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener

/**
 * Input screen for an airport transfer reservation. It covers the outbound leg (Ouro), an optional
 * return leg (Fukuro), car and passenger choices, prices and payment method.
 */
class InputReservationInfoATActivity : BaseActivity() {

    companion object {}

    private lateinit var preferences: SharedPreferences

    private lateinit var orderCompanyTextView: TextView // 対応無線会社

    private lateinit var fullNameKanaTextView : TextView // フリガナ
    private lateinit var fullNameEnglishRow : LinearLayout // 英字を含む（全角）氏名ROW
    private lateinit var fullNameEnglishTextView : TextView // 英字を含む（全角）氏名textview
    private lateinit var telTextView : TextView // 電話番号
    private lateinit var mailAddressRow : LinearLayout // メールアドレスROW
    private lateinit var mailAddressTextView : TextView // メールアドレスtextview

    private lateinit var reservationDateTimeOuroRow : LinearLayout // 往路予約日時ROW
    private lateinit var reservationDateTimeOuroTextView : AppCompatTextView // 往路予約日時textview
    private lateinit var flightTimeOuroRow : LinearLayout // 往路便名・到着時刻ROW
    private lateinit var flightDateOuroRow : LinearLayout // 往路到着日付ROW
    private lateinit var flightDateOuroTextView : AppCompatTextView // 往路到着日付
    private lateinit var flightNumberOuroRow : LinearLayout // 往路フライト番号ROW
    private lateinit var flightNumberOuroTextView : AppCompatTextView // 往路フライト番号
    private lateinit var flightTimeCaptionOuroTextView : TextView //  往路空港到着時刻 / 空港発進時刻のタイトル
    private lateinit var flightDateTimeOuroTextView : AppCompatTextView // 往路空港到着時刻 / 空港発進時刻

    private lateinit var oufukuSwitchRow : LinearLayout // 往復予約ROW
    private lateinit var oufukuSwitch : Switch // 往復予約スイッチ

    private lateinit var fukuroLayout : LinearLayout // 復路の情報を格納するレイアウト
    private lateinit var dividerAtTopOfFukuroLayout : View // 復路の情報を格納するレイアウトの最上部にあるdivider

    private lateinit var reservationDataTimeFukuroRow : LinearLayout // 復路予約日時ROW
    private lateinit var reservationDateTimeFukuroTextView : AppCompatTextView // 復路予約日時TextView

    private lateinit var flightDateFukuroRow : LinearLayout // 復路到着日ROW
    private lateinit var flightDateFukuroTextView : AppCompatTextView // 復路到着日textview

    private lateinit var flightNumberFukuroRow : LinearLayout // 復路フライト番号ROW
    private lateinit var flightNumberFukuroTextView : AppCompatTextView // 復路フライト番号

    private lateinit var flightTimeCaptionFukuroTextView : TextView // 復路空港到着時刻 / 空港発進時刻のタイトル

    private lateinit var flightTimeFukuroRow : LinearLayout // 復路到着時刻ROW
    private lateinit var flightTimeFukuroTextView : AppCompatTextView // 復路到着時刻

    private lateinit var carTypeFeeOuroTextView : TextView // 往路車種料金
    private lateinit var carTypeFeeFukuroTextView : TextView // 復路車種料金
    private lateinit var pickupFeeOuroTextView : TextView // 往路空港送迎料金
    private lateinit var pickupFeeFukuroTextView : TextView // 復路空港送迎料金
    private lateinit var reservationFeeOuroTextView : TextView // 往路予約料金
    private lateinit var reservationFeeFukuroTextView : TextView // 復路予約料金
    private lateinit var tollRoadPriceOuroTextView : TextView // 往路有料道路料金
    private lateinit var tollRoadPriceFukuroTextView : TextView // 復路有料道路料金
    private lateinit var optionalFeesOuroRecyclerView : RecyclerView // 往路オプション料金
    private lateinit var optionalFeesFukuroRecyclerView : RecyclerView // 復路オプション料金
    private lateinit var totalPriceOuroTextView : TextView // 往路合計料金
    private lateinit var totalPriceFukuroTextView : TextView // 復路合計料金
    private lateinit var priceFukuroLayout : LinearLayout // 料金情報のうち、復路の情報のみ格納したレイアウト
    private lateinit var transportationFareOuroTextView : TextView // 往路運送料金
    private lateinit var transportationFareFukuroTextView : TextView // 復路運送料金

    private lateinit var carTypeSelectLayout : LinearLayout // 車種選択
    private lateinit var carTypeImageView : ImageView // 車種イメージ
    private lateinit var carTypeInfoText : TextView // 車種
    private lateinit var carTypeCapacityText : TextView // 車種定員数
    private lateinit var carTypeLuggageText : AppCompatTextView // 車種荷物数

    private lateinit var carCountRow : LinearLayout //台数選択
    private lateinit var carCountTextView : AppCompatTextView // 台数選択textview

    private lateinit var passengerCountRow : LinearLayout // 人数選択
    private lateinit var passengerCountTextView : AppCompatTextView // 人数選択textview

    private lateinit var luggageCountRow : LinearLayout // 荷物数選択
    private lateinit var luggageCountTextView : TextView // 荷物数選択textview

    private lateinit var paymentMethodRow : LinearLayout // 支払い方法選択
    private lateinit var paymentMethodTextView : AppCompatTextView // 支払い方法選択textview
    private lateinit var paymentMethodSubmenuArrow : ImageView // 支払い方法選択サブメニューアロー

    private lateinit var departurePoint : TextView // 出発地
    private lateinit var destinationPoint : TextView // 目的地

    private lateinit var departurePointMemoRow : LinearLayout // ご利用時の注意ROW

    private lateinit var departurePointMemoTextView : AppCompatTextView // ご利用時の注意textview

    private lateinit var optionsRecyclerView : RecyclerView // オプション
    private lateinit var optionsLayout : LinearLayout

    private lateinit var acceptButton : TextView // 予約申し込みボタン

    /**
     * Read in onCreate for the spot messages and the company codes, so it must hold the
     * reservation data by the time onCreate reaches those lines.
     */
    public var startArgs = StartArgs()

    override fun onCreate(savedInstanceState: Bundle?) {

        LogUtils().d()

        super.onCreate(savedInstanceState)

        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.activity_airport_tranfer_input_reservation_info_ata)

        setTabHeader("${getString(R.string.input_reservation_info_at)}",Constans.HEADER_TYPE.AIRPORT_TRANSFER)
        CommonFunction.menuHide(this@InputReservationInfoATActivity) // メニューの表示を隠す
        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }

        // Private to this app. Any other reader of these values must use the same "MKtaxi" file
        // name.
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

        // Runs again here, after every lateinit view field above is assigned. Touching one of
        // those fields before its assignment throws UninitializedPropertyAccessException.
        restoreInstanceState(savedInstanceState)

        // Sets which optional rows are visible before their click listeners are attached below.
        setUserNameEnglishAndMailAddressVisibility()

        setFullNameEnglishRowOnClickListener()
        setMailAddressRowOnClickListener()
        setReservationDateTimeOuroRowOnClickListener()
        setFlightDateOuroRowOnClickListener()
        setFlightNumberOuroRowOnClickListener()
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

            // Both legs get the same toll text, even when the return leg is not booked.
            tollRoadPriceOuroTextView.text = getString(R.string.separately_taiwan)
            tollRoadPriceFukuroTextView.text = getString(R.string.separately_taiwan)

        } else {

            tollRoadPriceOuroTextView.text = getString(R.string.separately)
            tollRoadPriceFukuroTextView.text = getString(R.string.separately)
        }

        setURLButton()

        setAcceptButtonOnClickListener()

        // Prices are computed and shown before the payment branch, so both paths start from the
        // same displayed totals.
        calcAndShowAllPrices() // 全ての金額を表示する

        // オンラインクレジット決済・タクポ決済を利用していない場合
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()
        // With neither online credit nor Tacpo settlement, no payment click listener is ever set.
        // The row stays read-only and showOrder runs at once, inside onCreate.
        if (!onlineCreditSettlementEnabled(companyCode) && !onlineTacpoSettlementEnabled(companyCode)) {
            // INVISIBLE, not GONE, so the arrow keeps its space and the row's text is laid out as
            // in the enabled case.
            paymentMethodSubmenuArrow.visibility = View.INVISIBLE
            showOrder()
        }
        else {
            // On this path showOrder runs only after the default payment method callback returns.
            // Until then the screen shows the state left by calcAndShowAllPrices.
            getDefaultPaymentMethod {
                // runOnUiThread lets the callback come back on any thread. The view changes below
                // must run on the main thread, and it runs them at once if already there.
                runOnUiThread {
                    Utils.dismissProgress()
                    paymentMethodSubmenuArrow.visibility = View.VISIBLE
                    // The listener is attached only after the default method is known, so the
                    // payment picker cannot open before a default exists.
                    setPaymentMethodOnClickListener()
                    showOrder()
                }
            }
        }
    }

}
