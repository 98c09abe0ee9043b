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

class InputOrderInfoActivity : BaseActivity() {
    /**
     * These IDs are matched against serviceId in the company master to decide which online
     * payments are offered.
     */
    public companion object {
        /** オンラインクレジット決済のサービスID */
        const val TAXI_ONLINE_SETTLEMENT_SERVICE_ID = 1

        /** TACPO決済のサービスID */
        const val TAXI_TACPO_SETTLEMENT_SERVICE_ID = 11
    }

    private var inputOrderInfoArgs: InputOrderInfoArgs? = null

    private var isNowProcessing: Boolean = false

    private lateinit var inputTextActivityForEnglishNameLauncher: ActivityResultLauncher<Intent>
    private val carTypeSelectActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var unitLauncher: ActivityResultLauncher<Intent>
    private lateinit var peopleLauncher: ActivityResultLauncher<Intent>
    private lateinit var selectPaymentActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var specialLauncher: ActivityResultLauncher<Intent>

    /**
     * Launchers are registered while the activity is being constructed, because
     * registerForActivityResult must be called before the activity reaches STARTED; registering
     * later would throw.
     */
    init {
        inputTextActivityForEnglishNameLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onInputTextForEnglishNameResult(result)
        }
        carTypeSelectActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onCarTypeSelectResult(result)
        }
        unitLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onUnitResult(result)
        }
        peopleLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onPeopleResult(result)
        }
        selectPaymentActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onPaymentResult(result)
        }
        specialLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onSpecialResult(result)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d("onCreate: ")
        super.onCreate(savedInstanceState)

        // 状態復元
        this.restoreInstanceState(savedInstanceState)

        // レイアウト上セット
        setContentView(R.layout.input_order_layout)
        val headerText = getString(R.string.input_order_info)
        // ヘーダー部設定
        setTabHeader(headerText, Constans.HEADER_TYPE.TAXI)
        // ボトムメニュー非表示
        CommonFunction.menuHide(this@InputOrderInfoActivity)

        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }

        // Args must have been restored from saved state or the Intent; a missing value or request
        // throws here.
        val inputOrderInfoArgs = this.inputOrderInfoArgs!!
        val orderDispatchRequest = inputOrderInfoArgs.orderDispatchRequest!!
        // The region comes from the first company code only; an empty code list throws
        // NoSuchElementException.
        val taiwan: Boolean =
            Utils.isTaiwan(orderDispatchRequest.orderDispatch.companyCodes.first())
        // 英字氏名を表示する場合の処理
        val fullNameEnglishRow = findViewById<LinearLayout>(R.id.full_name_english_row)
        val fullNameEnglishTextView = findViewById<TextView>(R.id.full_name_english_textview)
        if (taiwan) {
            fullNameEnglishRow.visibility = LinearLayout.VISIBLE
            // デフォルトの英字氏名を設定
            val orderDispatchRequest = this.inputOrderInfoArgs?.orderDispatchRequest!!
            val defaultFullNameEnglish = orderDispatchRequest.orderDispatch.passenger.englishName
            // A null English name shows as empty text.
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
        // In Taiwan the unit row gets no click listener and its arrow is cleared, so the car count
        // cannot be changed.
        if (taiwan) {
            val carCountArrowImageView = findViewById<ImageView>(R.id.carCountArrow)
            carCountArrowImageView.setImageDrawable(null)
        } else
            setUnitRowOnClickListener(unitRowLayout)

        // 利用人数エリアタップ時の処理
        val peopleRowLayout = findViewById<LinearLayout>(R.id.peopleRow)
        setPeopleRowOnClickListener(peopleRowLayout)
        // 乗車時注意エリアタップ時の処理
        val attensionRowLayout = findViewById<LinearLayout>(R.id.attensionRow)
        setAttentionRowOnClickListener(attensionRowLayout)
        // 注文ボタンタップ処理
        val acceptButton = findViewById<TextView>(R.id.acceptButton)
        setAcceptButtonOnClickListener(acceptButton)

        // 車種を検索
        getCarType {
            // 支払い方法のデフォルトを検索
            val paymentMethodArrow = findViewById<ImageView>(R.id.paymentMethodArrow)
            val paymentMethodRow = findViewById<LinearLayout>(R.id.paymentMethodRow)
            val code = this.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes.first()
            // Payment is fixed to in-car settlement only when both credit and TACPO are
            // unavailable for the first company code; one enabled service is enough to look up a
            // default.
            if (!onlineCreditSettlementEnabled(code) && !onlineTacpoSettlementEnabled(code)) {
                // クレカも電子決済も使えないなら車内決済固定にする
                this.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.paymentMethod =
                    PaymentMethods.InCarSettlement.id
            } else {
                // オンライン決済が使えるのでデフォルトを検索する
                getDefaultPaymentMethod(DefaultPaymentMethodCallback(
                    this@InputOrderInfoActivity,
                    paymentMethodArrow, paymentMethodRow))
                // The default-payment callback takes over from here, so the in-car-only UI path
                // below is skipped.
                return@getCarType
            }
            // 車内決済固定の場合は支払い方法を選択できないよう制限
            runOnUiThread {
                Utils.dismissProgress()
                paymentMethodArrow.visibility = ImageView.GONE
                showOrder()
            }
        }

        // コンパクトモード(台湾)の場合は車両選択～乗車時注意枠を非表示とする
        if (taiwan) {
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
            val data = savedInstanceState.getSerializable(BackUpData.KEY)
            this.inputOrderInfoArgs = (data as BackUpData).args
            return
        }

        // Intentから復元
        val intent = intent
        val serializable = intent.getSerializableExtra("InputOrderInfoActivity.SendData")
        // The cast target is non-null, so a missing or wrongly typed extra throws here instead of
        // leaving the args null.
        this.inputOrderInfoArgs = serializable as InputOrderInfoArgs
    }

    /**
     * Throws when the master response, its company list or a company with this code is missing;
     * callers get no null.
     */
    private fun findCompanyMaster(companyCode: String): GetAppMasterResult.TaxiCompanies {
        val responseBody = ActivityList.getMaster(this@InputOrderInfoActivity).response!!
        return responseBody.taxiCompanies!!.firstOrNull {
            it.taxiCompanyCode == companyCode
        }!!
    }

    /**
     * Returns false when the company has no services or no entry with service ID 1; with duplicate
     * entries, the first match decides.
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
     * Same rule as the credit check, but for service ID 11.
     */
    private fun onlineTacpoSettlementEnabled(companyCode: String): Boolean {
        val company = findCompanyMaster(companyCode)
        val services = company.services ?: return false
        val tacpoSettlement =
            services.firstOrNull { it.serviceId == TAXI_TACPO_SETTLEMENT_SERVICE_ID }
                ?: return false
        return tacpoSettlement.enabled
    }

    private fun setFullNameEnglishRowOnClickListener(fullNameEnglishRow: LinearLayout) {
        fullNameEnglishRow.setOnSingleClickListener {
            this@InputOrderInfoActivity.startInputTextActivityForFullNameEnglish()
        }
    }

    /**
     * Serializable holder for the args, stored in the saved-state bundle under KEY and read back
     * by restoreInstanceState.
     */
    public class BackUpData : Serializable {
        companion object {
            public const val KEY = "InputOrderInfoActivity.BackUp"
        }

        public var args: InputOrderInfoArgs? = null
    }
}
