package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.common.BaseActivity

/**
 * Booking input screen whose fields mostly come in Ouro and Fukuro pairs. Each sub-screen reports
 * back through one of the result launchers registered below.
 */
class InputReservationInfoATActivity : BaseActivity() {
    /**
     * Every lateinit view must be assigned before it is first read. An earlier read throws
     * UninitializedPropertyAccessException rather than returning null.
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
    /**
     * Each fee has one Ouro and one Fukuro text view, ending with a total per leg. Adding a fee
     * means adding both views so the two columns stay aligned.
     */
    private lateinit var priceFukuroLayout: LinearLayout
    private lateinit var transportationFareOuroTextView: TextView
    private lateinit var transportationFareFukuroTextView: TextView
    private lateinit var tollRoadPriceOuroTextView: TextView
    private lateinit var tollRoadPriceFukuroTextView: TextView
    private lateinit var pickupFeeOuroTextView: TextView
    private lateinit var pickupFeeFukuroTextView: TextView
    private lateinit var reservationFeeOuroTextView: TextView
    private lateinit var reservationFeeFukuroTextView: TextView
    private lateinit var carTypeFeeOuroTextView: TextView
    private lateinit var carTypeFeeFukuroTextView: TextView
    private lateinit var totalPriceOuroTextView: TextView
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
    private lateinit var optionsLayout: LinearLayout
    private lateinit var optionsRecyclerView: RecyclerView
    private lateinit var acceptButton: TextView
    private lateinit var carTypeImageView: ImageView
    private lateinit var optionalFeesFukuroRecyclerView: RecyclerView
    private lateinit var optionalFeesOuroRecyclerView: RecyclerView
    private lateinit var oufukuSwitch: Switch
    private lateinit var oufukuSwitchRow: LinearLayout
    private lateinit var preferences: SharedPreferences
    private var isNowProcessing: Boolean = false
    private lateinit var flightTimeCaptionFukuroTextView: TextView

    /**
     * Starts as a default StartArgs instance, so it is never null, but callers may replace it as a
     * whole because it is a public var.
     */
    var startArgs = StartArgs()


    companion object{
        // Compile-time constants are inlined at each use site, so a changed value only reaches
        // callers once they are recompiled.
        const val AIRPORT_TRANSFER_ONLINE_SETTLEMENT_SERVICE_ID = 2     //空港送迎（オンライン決済）サービスID
        const val AIRPORT_TRANSFER_TACPO_SETTLEMENT_SERVICE_ID = 12     //空港送迎（タクポ決済）サービスID
    }


    /**
     * Launchers are registered in property initializers so registration happens during
     * construction. AndroidX rejects registerForActivityResult once the activity has reached
     * STARTED, so moving this into a click handler would throw IllegalStateException.
     */
    private var inputTextActivityForEnglishNameLauncher       //英文の名前入力画面から戻った際の処理
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            // Inside the callback, this is the activity, so the handler receives the same instance
            // whose views it updates. The result may carry any result code, including a cancel.
            result -> inputTextActivityForEnglishNameLauncher_lambda_5(this, result)
    }
    private var inputTextActivityForMailAddressLauncher       //メールアドレス入力画面から戻った際の処理
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> inputTextActivityForMailAddressLauncher_lambda_8(this, result)
    }
    private var selectDateTimeActivityForReservationDateTimeOuroLauncher       //往路予約日時選択画面から戻った際の処理
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> selectDateTimeActivityForReservationDateTimeOuroLauncher_lambda_10(this, result)
    }
    private var selectInputFlightInfoActivityOuroLauncher     //往路フライト情報選択画面から戻った際の処理登録
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> selectInputFlightInfoActivityOuroLauncher_lambda_11(this, result)
    }
    private var selectDateTimeActivityForFlightDateDateTimeOuro           //往路フライト日時選択画面から戻った際の処理登録
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> selectDateTimeActivityForFlightDateDateTimeOuro_lambda_15(this, result)
    }
    private var selectDateTimeActivityForReservationDateTimeFukuroLauncher       //復路予約日時選択画面から戻った際の処理
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> selectDateTimeActivityForReservationDateTimeFukuroLauncher_lambda_19(this, result)
    }
    private var selectInputFlightInfoActivityFukuroLauncher     //復路フライト情報選択画面から戻った際の処理登録
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> selectInputFlightInfoActivityFukuroLauncher_lambda_20(this, result)
    }
    private var selectDateTimeActivityForFlightDateDateTimeFukuroLauncher           //復路フライト日時選択画面から戻った際の処理登録
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> selectDateTimeActivityForFlightDateDateTimeFukuroLauncher_lambda_23(this, result)
    }
    /**
     * Declared val with its type inferred from the contract as ActivityResultLauncher<Intent>.
     * Unlike the var launchers, it cannot be reassigned.
     */
    private val carTypeSelectActivityLauncher                       //車種選択画面から戻った際の処理
    = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> carTypeSelectActivityLauncher_lambda_26(this, result)
    }
    private var selectNoOfUnitActivityLauncher                //配車台数を設定画面から戻った際の処理
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> selectNoOfUnitActivityLauncher_lambda_30(this, result)
    }
    private var peopleLauncher                                     //人数選択画面から戻った際の処理
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> peopleLauncher_lambda_34(this, result)
    }
    private var selectLuggageActivityLauncher                //荷物選択画面から戻った際の処理
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> selectLuggageActivityLauncher_lambda_37(this, result)
    }
    private var selectPaymentActivityLauncher                //支払い方法選択画面から戻った際の処理
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> selectPaymentActivityLauncher_lambda_41(this, result)
    }
    private var inputTextActivityForSpecialNotesLauncher       //特記事項入力画面から戻った際の処理
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> inputTextActivityForSpecialNotesLauncher_lambda_44(this, result)
    }
    /**
     * This is the only launcher whose handler receives just the result and not the activity
     * instance.
     */
    private var airportTransferWebViewActivityLauncher     //空港送迎webView画面から戻った際の処理
    : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
            result -> airportTransferWebViewActivityLauncher_lambda_47(result)
    }
}
