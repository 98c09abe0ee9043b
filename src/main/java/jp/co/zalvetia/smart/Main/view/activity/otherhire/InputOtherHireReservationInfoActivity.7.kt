package jp.co.zalvetia.smart.Main.view.activity.otherhire

import android.content.Context
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireOptionsManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.airportoption.OptionViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity

class InputOtherHireReservationInfoActivity : BaseActivity() {

    companion object

    class Result : Serializable {
        /**
         * Empty until an order id is assigned.
         */
        var orderId: String = ""

        companion object {
            /**
             * Extra key under which a Result is passed.
             */
            const val KEY = "InputOtherHireReservationInfoActivity.Result"
        }
    }

    // 送信データ
    private var args: Args? = null
    /**
     * Guards displayFee against running the fee calculation twice.
     */
    private var isGetFee = false

    // オプションリスト
    private var hireOptionsList: ArrayList<GetHireOptionsResult.HireOptions> = ArrayList()

    // 注意欄入力結果取得
    private val attensionRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onAttensionRowResult(result)
        }

    // オプション選択時の通知
    private val optionViewAdapterCallback: () -> Unit = {
        LogUtils().d()
    }

    // 乗車人数-----------------------------------------------------------
    private fun displayNumberPassenger() {
        LogUtils().d()
        // -1 means not yet entered and shows blank; 3 shows "3" followed by the passengers-count
        // label.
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
        // A null remark opens the editor with empty text.
        sendArgs.initialText = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks ?: ""
        sendArgs.explanation = getString(R.string.otherhire_remarks_label_explain)
        sendArgs.settingNumber = Constans.INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT
        sendArgs.typeName = "OtherHire"
        // Remarks allow up to 512 characters and may be left empty.
        sendArgs.inputLength = 512
        sendArgs.allowedEmpty = true
        sendArgs.filters = false
        sendArgs.headerType = Constans.HEADER_TYPE.OTHER_HIRE
        sendArgs.headerTitle = getString(R.string.dlg_titleNotice)

        val intent = Intent(this, InputTextActivity::class.java)
        // InputTextActivity sends its result back under this same key.
        intent.putExtra("InputTextActivity.SendData", sendArgs)
        attensionRowLauncher.launch(intent)
    }

    private fun onAttensionRowResult(result: ActivityResult?) {
        // A cancelled input or a missing result leaves the stored remarks unchanged.
        if (result != null && result.resultCode == RESULT_OK) {
            LogUtils().d("RESULT_OK")

            result.data?.let { data ->
                val retObject =
                    data.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args?

                retObject?.let {
                    // The edited text comes back in initialText and replaces the remarks, then the
                    // row is redrawn.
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
        // Hidden until options arrive, so the section appears only when the list is non-empty.
        partsItem.visibility = View.GONE
        getOption()
    }

    // オプション取得
    private fun getOption() {
        LogUtils().d()
        val context: Context = this
        // Dismissed in getHireOptionsCallback once the response is handled.
        Utils.showProgress(context, layoutInflater)

        val sharedPref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = GetHireOptionsRequest()
        request.getHireOptions.appCompanyCode = "000001"
        request.getHireOptions.appKey = Utils.getAppKey(sharedPref)
        request.getHireOptions.taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        request.getHireOptions.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        request.getHireOptions.languageCode = LangUtil().GetLanguageCode()
        val manager = GetHireOptionsManager(context, sharedPref, request, ::getHireOptionsCallback)
        manager.startProcess(Constans.PROCESS_NAME.GET_HIRE_OPTIONS, Constans.PROCESS_NAME.GET_HIRE_OPTIONS)
    }

    private fun getHireOptionsCallback(result: ConnectionHelper.Companion.Result<GetHireOptionsResult>) {
        LogUtils().d(result.status.toString())

        runOnUiThread {
            val status = result.status
            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            // When the body is missing, OTHER_ERROR is used so the error title and message lookups
            // still get a code.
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
                        // NOT_DATA means no options exist; it falls through to the empty-list
                        // branch instead of an error dialog.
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
                    // Unknown statuses count as errors but leave the title and body empty.
                    isError = true
                }
            }

            // The progress opened in getOption is dismissed before every outcome, including the
            // error dialog.
            Utils.dismissProgress()

            if (data != null) {
                hireOptionsList = data.hireOptions
                setOption(data.hireOptions)
            } else if (isError) {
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
                hireOptionsList = ArrayList()
                setOption(hireOptionsList)
            }
        }
    }

    private fun setOption(hireOptions: ArrayList<GetHireOptionsResult.HireOptions>) {
        LogUtils().d()
        val nameList: MutableList<String> = mutableListOf()
        for (i in 0 until hireOptions.size) {
            nameList.add(hireOptions[i].hireOptionName)
        }

        val optionList = CommonArgs.optionList()
        for (i in 0 until nameList.size) {
            optionList.nameList.add(nameList[i])
            // acceptList runs parallel to nameList; every option starts at 0, so none is
            // preselected.
            optionList.acceptList.add(0)
        }

        // With no options the section stays GONE, as set by initializeOption.
        if (optionList.nameList.size == 0) {
            return
        }

        val partsItem = findViewById<LinearLayout>(R.id.driverOption)
        partsItem.visibility = View.VISIBLE

        val adapter = OptionViewAdapter(optionList, "OtherHire", optionViewAdapterCallback)
        val viewManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.listViewOption).apply {
            layoutManager = viewManager
            this.adapter = adapter
        }

        val dividerDrawable = getDrawable(R.drawable.list_divider)
        val dividerMargin = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        // Insets the divider by list_divider_margin on the left and right only.
        val insetDivider = InsetDrawable(dividerDrawable, dividerMargin, 0, dividerMargin, 0)
        val dividerItemDecoration = object : DividerItemDecoration(this, LinearLayoutManager(this).orientation) {}
        dividerItemDecoration.setDrawable(insetDivider)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    // 料金表示-----------------------------------------------------------
    private fun displayFee() {
        LogUtils().d()
        if (isGetFee) {
            LogUtils().d("スキップ")
            return
        }

        // The flag is set before validation so a repeated call returns early; it is cleared again
        // when any field is missing, so a later call can try once the input is complete.
        isGetFee = true

        // Counts missing inputs; any nonzero count skips the fee request. Destination is only
        // required when isSameLocation is exactly false, so a null value does not count.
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

        // Clears any earlier estimate before displayPrice, so a stale fare is not shown while the
        // request runs or when it is skipped.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = 0
        displayPrice()

        if (skipFlag == 0) {
            getFee()
        } else {
            isGetFee = false
        }

    }
}
