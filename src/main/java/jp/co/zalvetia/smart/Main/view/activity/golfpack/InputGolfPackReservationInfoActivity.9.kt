package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import java.util.ArrayList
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

class InputGolfPackReservationInfoActivity: BaseActivity() {

    private var args: Args? = null

    private val optionViewAdapterCallback  = { displayHireOption() }

    private var hireOptionsList: ArrayList<GetHireOptionsResult.HireOptions> = ArrayList()

    // 注意事項行結果受取
    private val attensionRowLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == RESULT_OK) {
                LogUtils().d("RESULT_OK")
                val data: Intent? = result.data
                if (data != null) {
                    val inputTextArg =
                        data.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args?
                    if (inputTextArg != null) {
                        // Both args and its hireOrderDispatchRequest must already be set, or this
                        // throws. The edited text returns in initialText and replaces the remarks.
                        // The label is then refreshed.
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = inputTextArg.initialText
                        displayAttension()
                    }
                }
            }
        }

    class Result : Serializable {
        var orderId: String = ""

        companion object {
            /**
             * KEY is the extra name under which a Result is passed.
             */
            const val KEY = "InputGolfPackReservationInfoActivity.Result"
        }
    }


    //------------------------------------------------------
    //  ゴルフバッグ取得
    //------------------------------------------------------
    private fun displayNumberGolfBag() {
        LogUtils().d()
        // With no bag count the field is blank. Otherwise the count is followed by the luggage
        // label, so 2 shows "2" plus that label.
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
        val args =InputTextActivity.Args(0).apply {
            firstFlag=true
            // The local args shadows the field, so the field needs the qualified this. Null
            // remarks open the editor empty.
            initialText = this@InputGolfPackReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks ?: ""
            explanation = getString(R.string.golfpack_remarks_label_explain)
            settingNumber=Constans.INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT
             typeName="GolfPack"
             inputLength=512
            // With allowedEmpty, the user may clear the remarks. Up to 512 characters are
            // accepted.
            allowedEmpty=true
           filters=false
            headerTitle=getString(R.string.dlg_titleNotice)
            headerType=Constans.HEADER_TYPE.GOLF_PACK
        }
        val intent = Intent(this, InputTextActivity::class.java)
            .putExtra("InputTextActivity.SendData", args)
        // The launcher is created as a property initializer because registration must happen
        // before the activity is STARTED. The edited remarks come back through its callback.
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
        // The option section stays hidden unless setOption finds at least one option.
        findViewById<LinearLayout>(R.id.driverOption).visibility = View.GONE
        getOption()
    }


    //オプション取得
    private fun getOption(){
        LogUtils().d()
        val context = this
        Utils.showProgress(context,layoutInflater)
        val sharedPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        val getHireOptionsRequest= GetHireOptionsRequest()
        getHireOptionsRequest.getHireOptions.appCompanyCode="000001"
        getHireOptionsRequest.getHireOptions.appKey= Utils.getAppKey(sharedPreferences)
        getHireOptionsRequest.getHireOptions.taxiCompanyCode=args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        getHireOptionsRequest.getHireOptions.reserveDatetime=args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        getHireOptionsRequest.getHireOptions.languageCode=LangUtil().GetLanguageCode()

        GetHireOptionsManager(context,sharedPreferences,getHireOptionsRequest){ getHireOptionsCallback(it)}
            .startProcess(Constans.PROCESS_NAME.GET_HIRE_OPTIONS,Constans.PROCESS_NAME.GET_HIRE_OPTIONS)
    }

    // オプション取得 コールバック
    private fun getHireOptionsCallback(result : ConnectionHelper.Companion.Result<GetHireOptionsResult>){
        LogUtils().d(result.status.toString())

        // The result handling is run on the main thread because it updates views and may show a
        // dialog.
        runOnUiThread {
            var errorTitle         = ""
            var errorMessage       = ""
            var hireOptionsResponse: GetHireOptionsResult.GetHireOptionsResponse? = null
            var isNoData           = false

            // エラーコード初期値セット
            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            // A missing response body or error code falls back to OTHER_ERROR, so the FAILED
            // branch still has a code for looking up the title and message.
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
                        // NOT_DATA is treated the same as a success without a response: an empty
                        // option list with no error dialog.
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

            // The order of checks matters: a response wins, then no data, and only otherwise is
            // the error dialog shown, which goes back when closed.
            if (hireOptionsResponse != null) {
                // 成功
                // リスト表示
                hireOptionsList=hireOptionsResponse!!.hireOptions;
                setOption(hireOptionsResponse!!.hireOptions)
            }
            else if (isNoData){
                // A new empty list replaces any options kept from an earlier fetch.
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
        LogUtils().d()
        val option = CommonArgs.optionList()
        for (i in hireOptions.indices) {
            option.nameList.add(hireOptions[i].hireOptionName)
            // Each name gets a matching 0 entry, so nameList and acceptList stay the same length
            // and index-aligned.
            option.acceptList.add(0)
        }
        // An empty list returns before VISIBLE, so the section remains hidden.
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
        val dividerMargin = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        // The divider is inset by dividerMargin on the left and right only. For example, a margin
        // of 16px leaves 16px clear at each end.
        val divider = InsetDrawable(dividerDrawable,
            dividerMargin, 0, dividerMargin, 0)
        // A new LinearLayoutManager is vertical by default, which matches the list's own manager.
        val dividerItemDecoration = object : DividerItemDecoration(this,
            LinearLayoutManager(this).orientation) {}
        dividerItemDecoration.setDrawable(divider)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }
}
