package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import java.io.File
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireOptionsManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity

class InputSightseeingReservationInfoActivity : BaseActivity() {

    /**
     * Every method below dereferences this with !!, so it must be set before any display or
     * request method runs, or they throw.
     */
    private var args: Args? = null
    private var hireOptionsList = ArrayList<GetHireOptionsResult.HireOptions>()


    /**
     * 結果を返す
     */
    class Result() : Serializable {

        var orderId: String = ""

        companion object {
            /** 結果取得キー */
            const val KEY = "InputSightseeingReservationInfoActivity.Result"
        }
    }

    /**
     * ランチャー
     */
    private val attensionRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            attensionRowResult(result)
        }

    /**
     * 目的地
     */
    private fun displayDestination() {
        LogUtils().d()
        val destinationPoint = findViewById<View>(R.id.destinationPoint) as AppCompatTextView
        val hireOrderDispatch = args!!.hireOrderDispatchRequest!!.hireOrderDispatch
        // A missing destination shows as blank text rather than failing.
        destinationPoint.text = hireOrderDispatch.destination?.displayAddress ?: ""
    }

    /**
     * 車種情報
     */
    private fun displayCarType() {
        LogUtils().d()


        val hireCarTypesObject = args!!.hireCarTypesObject!!

        if (hireCarTypesObject.imageUrl != null) {
            val filePath = ContextWrapper(this).filesDir.toString()
            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            val fileName = Utils.getFileNameOfUrl(hireCarTypesObject.imageUrl!!)
            val imagePath =  filePath + "/Resources/HireCarTypes/" + taxiCompanyCode +  "/" + fileName
            val file = File(imagePath)
            if (file.exists()) {
                val carImage = findViewById<ImageView>(R.id.carImage)
                val newImage = Uri.parse(imagePath)
                carImage.setImageURI(newImage)
            }
        }

        val infoText = findViewById<AppCompatTextView>(R.id.infoText)
        // A carTypeId of -1 shows the "not specified" text instead of the type name.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            infoText.text = getString(R.string.text_not_specified)
        } else {
            infoText.text = hireCarTypesObject.hireCarTypeName
        }
        val capacityText = findViewById<AppCompatTextView>(R.id.capacityText)
        capacityText.text = String.format(getString(R.string.text_max_people), hireCarTypesObject.maxPassengersCapacity)
        val shipperText = findViewById<AppCompatTextView>(R.id.shipperText)
        shipperText.text = String.format(getString(R.string.text_baggage_limit), hireCarTypesObject.maxLuggareCapacity)
    }

    /**
     * 車台数
     */
    private fun displayNumberCar() {
        LogUtils().d()
        // A count of -1 leaves the field blank instead of printing "-1" with the unit.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            findViewById<AppCompatTextView>(R.id.carCount).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.carCount).text = (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars.toString()
                    + getString(R.string.lbl_unitText))
        }
    }

    private fun displayNumberPassenger() {
        LogUtils().d()
        // A passenger count of -1 is shown as blank, like the car count.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
            findViewById<AppCompatTextView>(R.id.orderMember).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.orderMember).text = (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger.toString()
                    + getString(R.string.lbl_passengers_count))
        }
    }

    private fun setAttensionRowOnClickListener(linearLayout: LinearLayout) {
        LogUtils().d()
        linearLayout.setOnSingleClickListener {
            startAttensionRowActivity()
        }
    }

    private fun startAttensionRowActivity() {
        LogUtils().d()

        val args = InputTextActivity.Args(0)
        args.apply {
            firstFlag = true    // 初回呼び出しフラグ
            // Preloads the current remarks so the editor opens with them, using an empty string
            // when there are none.
            initialText = this@InputSightseeingReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks ?: ""

            explanation = getString(R.string.sightseeinghire_remarks_label_explain)
            settingNumber = Constans.INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT
            typeName = "SightseeingHire"
            inputLength = 512   // 最大文字数

            allowedEmpty = true    // 空入力を許可
            filters = false

            // ヘッダー
            headerType = Constans.HEADER_TYPE.SIGHTSEEING
            headerTitle = getString(R.string.dlg_titleNotice)
        }

        val intent = Intent(this, InputTextActivity::class.java)
        // This extra key must match the one read back in attensionRowResult, where the edited text
        // returns in the same Args type.
        intent.putExtra("InputTextActivity.SendData", args as Serializable)
        attensionRowLauncher.launch(intent)
    }

    private fun attensionRowResult(result: ActivityResult?) {
        if (result == null) {
            return
        }
        // A cancelled or failed edit returns here and leaves the stored remarks unchanged.
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        LogUtils().d("RESULT_OK")

        // 取得データ
        val data = result.data ?: return
        val resultData = data.getSerializableExtra("InputTextActivity.SendData") ?: return

        val inputSightseeingReservationInfoResult = resultData as InputTextActivity.Args
        // The returned initialText replaces the remarks outright. It may be empty, because
        // allowedEmpty is set.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = inputSightseeingReservationInfoResult.initialText

        displayAttension()
    }

    private fun displayAttension() {
        LogUtils().d()
        findViewById<AppCompatTextView>(R.id.attensionData).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks ?: ""
    }

    private fun initializeOption() {
        LogUtils().d()
        // The driver option row is hidden before the options request is sent.
        findViewById<LinearLayout>(R.id.driverOption).visibility = LinearLayout.GONE     // 非表示
        getOption()
    }

    // APIで利用できるオプションを取得
    private fun getOption() {
        LogUtils().d()

        // プログレス表示
        Utils.showProgress(this, layoutInflater)
        val sharedPreferences: SharedPreferences = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = GetHireOptionsRequest()
        request.getHireOptions.appCompanyCode = "000001"
        request.getHireOptions.appKey = Utils.getAppKey(sharedPreferences)
        request.getHireOptions.taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        request.getHireOptions.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        request.getHireOptions.languageCode = LangUtil().GetLanguageCode()

        // オプション検出
        val manager = GetHireOptionsManager(this, sharedPreferences, request) { getHireOptionsCallback(it) }
        manager.startProcess(Constans.PROCESS_NAME.GET_HIRE_OPTIONS, Constans.PROCESS_NAME.GET_HIRE_OPTIONS)
    }

    // オプション取得APIコールバック
    private fun getHireOptionsCallback(result: ConnectionHelper.Companion.Result<GetHireOptionsResult>) {
        LogUtils().d(result.status.toString())
        // These are assigned inside the runOnUiThread block and read later in that same block.
        var errorTitle = ""
        var errorMessage = ""
        var isErrorNoData = false
        var responseObject: GetHireOptionsResult.GetHireOptionsResponse? = null
        // The views and dialogs below must be touched on the UI thread, so the whole result
        // handling is moved there.
        runOnUiThread {
            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            // When no response body is present, OTHER_ERROR is used to look up the error title and
            // message.
            var errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
            when (result.status) {
                Status.SUCCESS -> {
                    if (result.data?.success == true) {
                        if (result.data?.response != null) {
                            LogUtils().d("API処理成功:")
                            responseObject = result.data!!.response
                            errorTitle = ""
                            errorMessage = ""
                        } else {
                            LogUtils().d("API処理成功:レスポンス無し")
                            errorTitle = ""
                            errorMessage = ""
                            isErrorNoData = true
                        }
                    } else {
                        // NOT_DATA is handled like a successful response with no body: no dialog
                        // is shown and an empty option list is used.
                        if (result.data?.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                            LogUtils().d("API処理失敗:該当データなし")
                            errorTitle = ""
                            errorMessage = ""
                            isErrorNoData = true
                        } else {
                            LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
                            errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                            errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                        }
                    }
                }
                Status.FAILED -> {
                    val code = ConnectionHelper.responseCode
                    LogUtils().d("HTTPエラー401以外: $code")
                    errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                }
                Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    // A timeout uses fixed connection-error strings instead of the code-based
                    // lookup.
                    errorTitle = getString(R.string.common_dialog_title_connecterror)
                    errorMessage = getString(R.string.common_dialog_message_timeout)
                }
                else -> {}
            }
            var resultFlag = false
            Utils.dismissProgress()
            if (responseObject != null) {
                // The stored list is replaced, not merged, with the options from the response.
                hireOptionsList = responseObject!!.hireOptions
                setOption(responseObject!!.hireOptions)
                resultFlag = true
            } else {
                if (!isErrorNoData) {
                    // Closing the error dialog leaves this screen through backActivity, and the
                    // fee is not displayed.
                    Utils.showErrorDialog(this, errorTitle, errorMessage, getString(R.string.btn_close), { _, _ ->
                        backActivity()
                    })
                } else {
                    hireOptionsList = ArrayList()
                    setOption(hireOptionsList)
                    resultFlag = true
                }
            }
            // The fee is displayed only after options have been set, either from the response or
            // as an empty list.
            if (resultFlag) {
                // 運賃表示処理実行
                displayFee()
            }
        }
    }

}
