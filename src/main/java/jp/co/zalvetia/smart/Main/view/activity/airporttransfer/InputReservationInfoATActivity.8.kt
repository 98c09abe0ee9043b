package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectPaymentMethodActivity

class InputReservationInfoATActivity : BaseActivity() {
    private lateinit var departurePointMemoTextView: AppCompatTextView
    private lateinit var departurePointMemoRow: LinearLayout
    private lateinit var paymentMethodRow: LinearLayout

    // Argument Param
    var startArgs: StartArgs = StartArgs()

    /**
     * These launchers are registered as property initializers so the registration happens before
     * the activity starts, as registerForActivityResult requires.
     */
    private val selectPaymentActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onSelectPaymentResult(result)
        }
    private val inputTextActivityForSpecialNotesLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onInputTextResult(result)
        }
    private lateinit var airportTransferWebViewActivityLauncher: ActivityResultLauncher<Intent>


    private fun setPaymentMethodOnClickListener() {
        LogUtils().d()
        paymentMethodRow.setOnSingleClickListener {
            startSelectPaymentMethodActivity()
        }
    }

    private fun startSelectPaymentMethodActivity() {
        // Only the first company code is used. first() throws if the list is empty.
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()
        val args = SelectPaymentMethodActivity.ActivityStartArgs()
        args.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
        args.onlineCreditCardSettlementEnabled = onlineCreditSettlementEnabled(companyCode)
        args.onlineTacpoSettlementEnabled = onlineTacpoSettlementEnabled(companyCode)
        val inCarSettlement = PaymentMethods.InCarSettlement
        // A payment method of -1 means none has been chosen yet, so in-car settlement is
        // preselected.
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
        // A cancelled or failed selection leaves the order unchanged.
        if (result.resultCode != RESULT_OK) {
            return
        }
        // The result only takes effect when the data carries the result args. The method and auth
        // account are then replaced together.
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
        // The editor is seeded from the displayed memo, not from the order model, so the two must
        // be kept in step by showOrder().
        args.initialText = departurePointMemoTextView.text.toString()
        args.textHint = getString(R.string.airporttransfer_remarks_label_example)
        args.typeName = "AirportTransfer"
        // The allowed memo length is set per taxi company, from that company's master record.
        args.inputLength = taxiCompany.maxDepartureMemoLengthForAirportTransfer
        args.allowedEmpty = true
        args.filters = false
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

            // The edited text comes back under the same extra key used for the request, and the
            // new memo is carried in initialText.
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
            // Old buttons are cleared first so that calling this again does not add duplicates.
            // With an empty URL list this block is skipped and any existing buttons stay.
            parentLayout.removeAllViews()
            urls.forEach { row ->
                val url = row.androidUrl
                val buttonText = row.urlName

                // URLに遷移させるボタン
                var size = 0
                var widthSize = 0
                try{
                    val px = resources.displayMetrics.widthPixels
                    // Side margin is 10% of the screen width, capped at 150 px, and the top margin
                    // is a fifth of it. At 1080 px that gives 108 px sides and 21 px top. At 1600
                    // px the cap applies and it gives 150 px sides and 30 px top. If reading the
                    // metrics throws, both margins stay 0.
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
                // This cast holds because LinearLayout.LayoutParams extends MarginLayoutParams.
                val params = button.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(
                    size,widthSize,size,0
                )
                button.layoutParams = params
                parentLayout.addView(button)
                // Each button captures its own row's url and name, so every button opens its own
                // page.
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
        airportTransferWebViewActivityLauncher.launch(intent)
    }
}
