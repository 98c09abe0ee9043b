package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.graphics.drawable.InsetDrawable
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import java.util.ArrayList
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireFeeManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.airportoption.OptionViewAdapter
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeResult
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class InputSightseeingReservationInfoActivity : BaseActivity() {

    class Result : Serializable {
        companion object {
            const val KEY = "InputSightseeingReservationInfoActivity.Result"
        }

        var orderId: String = ""
    }

    // 引数
    private var args: Args? = null
    // オプション選択変更時
    private val optionViewAdapterCallback: () -> Unit = {
        displayFee()
    }

    private fun setOption(hireOptions: ArrayList<GetHireOptionsResult.HireOptions>) {
        LogUtils().d()
        // option一覧の作成
        val optionList = CommonArgs.optionList()
        // acceptList gets one 0 per option name, so both lists stay index-aligned.
        for (i in 0 until hireOptions.size) {
            optionList.apply {
                nameList.add(hireOptions[i].hireOptionName)
                acceptList.add(0)
            }
        }
        // With no options, the section is left as it is and no adapter is attached.
        if (optionList.nameList.size == 0) {
            // APIから取得したオプションが0件の場合
            return
        }

        // option一覧の描画
        findViewById<LinearLayout>(R.id.driverOption).visibility = View.VISIBLE
        val optionViewAdapter = OptionViewAdapter(optionList, "SightseeingHire", optionViewAdapterCallback)
        findViewById<RecyclerView>(R.id.listViewOption).apply {
            layoutManager = LinearLayoutManager(this@InputSightseeingReservationInfoActivity)
            adapter = optionViewAdapter
            // 罫線
            val dividerDrawable = getDrawable(R.drawable.list_divider)
            val insetWidth = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
            // The divider is indented by list_divider_margin on the left and right only.
            val inset = InsetDrawable(dividerDrawable, insetWidth, 0, insetWidth, 0)
            // The orientation comes from a new LinearLayoutManager, which is vertical by default
            // and matches the list's own manager.
            val divider = object : DividerItemDecoration(this@InputSightseeingReservationInfoActivity, LinearLayoutManager(this@InputSightseeingReservationInfoActivity).orientation) {}
            divider.setDrawable(inset)
            addItemDecoration(divider)
        }

    }

    private fun displayFee() {
        LogUtils().d()
        var errorCount = 0
        // Each missing required input adds one to errorCount; the fee API is called only when the
        // count stays 0.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
            errorCount += 1
        }
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            errorCount += 1
        }
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            errorCount += 1
        }
        // 出発地
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()) {
            errorCount += 1
        }
        // 目的地
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false &&
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress.isNullOrBlank()) {
            errorCount += 1
        }

        // The old fare is cleared and shown before validation, so an incomplete input never leaves
        // a stale price on screen.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = 0
        displayPrice()
        if (errorCount == 0) {
            getFee()
        }
    }

    /** 料金算出API呼び出し */
    private fun getFee() {
        LogUtils().d()
        Utils.showProgress(this, layoutInflater)

        // SP読み込み
        val sp = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        val request = GetHireFeeRequest().apply {
            // 必要なパラメータを設定
            getHireFee.apply {
                appCompanyCode = "000001"
                appKey = Utils.getAppKey(sp)
                taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
                orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
                reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
                endDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime
                carTypeId = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId
                departureAddress = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.address
                departurePoint.location = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location
                sameLocation = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation
                // Destination fields are sent only for a separate destination. destination!!
                // relies on displayFee having counted a null destination as an error.
                if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false) {
                    destinationAddress = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.address
                    destinationPoint = Location()
                    destinationPoint!!.location = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.locationPoint.location
                }
                // A null option list is sent as null, not as an empty list, so the request keeps
                // the difference between the two.
                if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions == null) {
                    hireOptions = null
                } else {
                    hireOptions = ArrayList()
                    // Only hireOptionSettingId is copied into each request option.
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions?.forEach {
                        val dispatchHireOption = GetHireFeeRequest.HireOptions()
                        dispatchHireOption.hireOptionSettingId = it.hireOptionSettingId
                        hireOptions!!.add(dispatchHireOption)
                    }
                }
            }
        }

        val getHireFeeManager = GetHireFeeManager(this, sp, request) {result ->
            getHireFeeCallback(result)
        }

        getHireFeeManager.startProcess(Constans.PROCESS_NAME.GET_HIRE_FEE, Constans.PROCESS_NAME.GET_HIRE_FEE)
    }

    private fun getHireFeeCallback(result: ConnectionHelper.Companion.Result<GetHireFeeResult>) {
        LogUtils().d(result.status.toString())
        // setFee and the error dialog update views, so the result is handled on the UI thread.
        runOnUiThread {
            var createdTitle = ""
            var createdMessage = ""
            var getHireFee: GetHireFeeResult.GetHireFeeResponse? = null
            val selectedCompanyCode: String = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            val data = result.data
            // With no response body, errorCode falls back to OTHER_ERROR, so a title and message
            // can still be built.
            val errorCode = data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

            when(result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    // A fee is shown only when the HTTP call, the API success flag and the
                    // response body all succeed; every other case leads to the error dialog.
                    if (data != null && data.success) {
                        if (data.response != null) {
                            // API処理成功
                            LogUtils().d("API処理成功:")
                            getHireFee = data.response
                        } else {
                            // API処理成功 レスポンス無し
                            LogUtils().d("API処理成功:レスポンス無し")
                            createdTitle = Utils.getErrorTitle(this, selectedCompanyCode, errorCode)
                            createdMessage = String.format(getString(R.string.sightseeinghire_fee_dialog_message), Utils.getErrorMessage(this, selectedCompanyCode, errorCode))
                        }
                    } else {
                        // API処理失敗
                        LogUtils().d("API処理失敗: errorCode = ${data?.errorCode}")
                        createdTitle = Utils.getErrorTitle(this, selectedCompanyCode, errorCode)
                        createdMessage = String.format(getString(R.string.sightseeinghire_fee_dialog_message), Utils.getErrorMessage(this, selectedCompanyCode, errorCode))
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // HTTP　エラー 401以外
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("HTTPエラー401以外: $responseCode")
                    createdTitle = Utils.getErrorTitle(this, selectedCompanyCode, errorCode)
                    createdMessage = String.format(getString(R.string.sightseeinghire_fee_dialog_message), Utils.getErrorMessage(this, selectedCompanyCode, errorCode))
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    createdTitle = getString(R.string.common_dialog_title_connecterror)
                    createdMessage = getString(R.string.common_dialog_message_timeout)
                }
                else -> {
                }
            }
            // The progress indicator is dismissed before either the fee or the dialog appears, on
            // every path.
            Utils.dismissProgress()
            if (getHireFee != null) {
                setFee(getHireFee!!)
            } else {
                // Retry sends the same request again from the current args without checking the
                // inputs a second time.
                Utils.showErrorDialog(this, createdTitle, createdMessage, getString(R.string.btn_close), null, getString(R.string.btn_retry)) { _, _ ->
                    // 再試行
                    getFee()
                }
            }
        }
    }
}
