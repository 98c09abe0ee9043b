package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCarTypesManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult

class InputOrderInfoActivity : BaseActivity() {

    companion object {}

    /**
     * Label of the order item that falls outside the business area. Its value is substituted into
     * the out-of-area dialog message.
     */
    enum class BusinessAreaCheckItem(var value: String) {
        CAR_TYPES(" 車種"),
        NUMBER_CARS("台数")
    }

    private var inputOrderInfoArgs: InputOrderInfoArgs? = null

    /**
     * Handles the business-area check result. Requires inputOrderInfoArgs and its
     * orderDispatchRequest to be set, because checkNotNull throws otherwise. An in-area result
     * goes straight to showOrder. An out-of-area result for car types or number of cars shows a
     * dialog, resets that item, and still proceeds.
     */
    private fun checkBusinessAreaCallback(result: Result<IsInBusinessAreaResult>) {
        LogUtils().d()

        val orderDispatchRequest =
            checkNotNull(checkNotNull(inputOrderInfoArgs).orderDispatchRequest)
        val companyCode =
            orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        // With no response body, as on FAILED, the error code falls back to OTHER_ERROR, so the
        // title and message lookups always get a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            Result.Status.SUCCESS -> {
                LogUtils().d("SUCCESS")
                // Expects isInBusinessArea to be present on every SUCCESS result.
                if (result.data?.response?.isInBusinessArea!!) {
                    LogUtils().d("true")

                    // 〇家族アプリでパスワード未設定はエラーダイヤログ表示
                    if (Constans.SITE_ID == orderDispatchRequest.orderDispatch.companyCodes[0] && orderDispatchRequest.orderDispatch.password == "") {
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, companyCode, errorCode),
                                Utils.getErrorMessage(this, companyCode, errorCode),
                                getString(R.string.btn_close)
                            )
                        }
                        return
                    }
                    // 配車確認画面へ
                    showOrder()
                } else {
                    LogUtils().d("false")
                    // 対象の車種or台数 を取得
                    val checkItem =
                        when (result.data?.response?.outOfBusinessAreaComponent) {
                            IsInBusinessAreaResult.OutOfBusinessAreaComponentEnum.CAR_TYPES -> BusinessAreaCheckItem.CAR_TYPES
                            IsInBusinessAreaResult.OutOfBusinessAreaComponentEnum.NUMBER_CARS -> BusinessAreaCheckItem.NUMBER_CARS
                            else -> null
                        }
                    // Only car types and number of cars get the fixed out-of-area message. Any
                    // other component shows the server's own title and message, which must then be
                    // present.
                    if (checkItem != null) {
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                getString(R.string.common_dialog_title_outofbusinessareaboarding),
                                getString(
                                    R.string.common_dialog_message_outofbusinessareaboarding,
                                    checkItem.value
                                ),
                                getString(R.string.btn_close)
                            )
                            // 車種の場合
                            when (checkItem) {
                                // Resets the order to the default car type from the response
                                // stored by getCarTypeCallback, and a default entry must exist.
                                // The list is cleared first so that only that one ID is sent, and
                                // the flow then still moves on to showOrder.
                                BusinessAreaCheckItem.CAR_TYPES -> {
                                    // 確定した車種リストを取得し、設定処理実行
                                    val typeResponse: GetCarTypesResult.TaxiOrderingCarTypes? =
                                        inputOrderInfoArgs?.carTypeResponse?.taxiOrderingCarTypes?.find { it.isDefault }
                                    inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.carTypes?.clear()
                                    inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.carTypes?.add(
                                        typeResponse!!.taxiOrderingCarTypeId
                                    )
                                    // 「配車確認」画面へ
                                    showOrder()
                                }
                                // 台数の場合
                                BusinessAreaCheckItem.NUMBER_CARS -> {
                                    // 確定台数を設定処理実行
                                    inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.numberCars =
                                        Constans.AIRPORT_UNIT_LIST.ONE.value
                                    // 「配車確認」画面へ
                                    showOrder()
                                }
                            }
                        }
                    } else {
                        // サーバーから返された表示用エラーを表示
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                result.data!!.response!!.displayErrorTitle!!,
                                result.data!!.response!!.displayErrorMessage!!,
                                getString(R.string.btn_close)
                            )
                        }
                    }
                }
            }
            Result.Status.FAILED -> {
                LogUtils().d("FAILED")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, companyCode, errorCode),
                        Utils.getErrorMessage(this, companyCode, errorCode),
                        getString(R.string.btn_close)
                    )
                }
            }
            Result.Status.TIMEOUT -> {
                LogUtils().d("TIMEOUT")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close)
                    )
                }
            }
        }
    }

    /**
     * Fetches car types for the first company code, reservation date and order type.
     * onSuccessCallback runs after the default type is applied. Assumes companyCodes is non-empty.
     */
    private fun getCarType(onSuccessCallback: () -> Unit) {

        LogUtils().d()

        Utils.showProgress(this, layoutInflater)
        val sharedPreferences: SharedPreferences =
            getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val data = GetCarTypesRequest()
        data.getCarTypes.companyCode =
            inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.companyCodes!![0]
        data.getCarTypes.appKey =
            sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        data.getCarTypes.reserveDatetime =
            inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.reserveDate
        data.getCarTypes.orderType =
            inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.orderType
        data.getCarTypes.languageCode = LangUtil().GetLanguageCode()
        GetCarTypesManager(
            this,
            sharedPreferences,
            data
        ) { result: Result<GetCarTypesResult> ->
            getCarTypeCallback(
                result,
                onSuccessCallback
            )
        }.startProcess(Constans.PROCESS_NAME.GET_CAR_TYPES)
    }

    /**
     * On API failure, a missing response or a timeout, closing the dialog goes back. On HTTP
     * failure it finishes the activity instead. onSuccessCallback runs only when a successful
     * response arrived.
     */
    private fun getCarTypeCallback(
        result: Result<GetCarTypesResult>,
        onSuccessCallback: () -> Unit
    ) {

        LogUtils().d()

        val orderDispatchRequest = checkNotNull(checkNotNull(inputOrderInfoArgs).orderDispatchRequest)
        val companyCode = orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            Result.Status.SUCCESS -> {
                result.data!!.also {
                    if (!it.success) {
                        LogUtils().d("API失敗: errorCode = ${it.errorCode}")
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, companyCode, errorCode),
                                Utils.getErrorMessage(this, companyCode, errorCode),
                                getString(R.string.btn_close),
                                { _, _ ->
                                    onBackPressed()
                                }
                            )
                        }
                        return
                    }
                    if (it.response != null) {
                        LogUtils().d("API成功: ")
                        // Kept so the out-of-area car-type branch in checkBusinessAreaCallback can
                        // reselect the default type without sending another request.
                        inputOrderInfoArgs?.carTypeResponse = it.response
                        // 確定した車種リストを取得し、設定処理実行
                        val typeResponse =
                            inputOrderInfoArgs?.carTypeResponse?.taxiOrderingCarTypes?.find { t -> t.isDefault }
                        // Replaces any earlier selection with the single default car type, so the
                        // response must mark one entry as default.
                        inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.carTypes?.clear()
                        inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.carTypes?.add(
                            typeResponse!!.taxiOrderingCarTypeId
                        )

                        // コールバック呼び出し
                        onSuccessCallback()
                    } else {
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, companyCode, errorCode),
                                Utils.getErrorMessage(this, companyCode, errorCode),
                                getString(R.string.btn_close),
                                { _, _ ->
                                    onBackPressed()
                                }
                            )
                        }
                    }
                }
                return
            }
            Result.Status.FAILED -> {
                // 失敗パターン
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, companyCode, errorCode),
                        Utils.getErrorMessage(this, companyCode, errorCode),
                        getString(R.string.btn_close),
                        { _, _ ->
                            finish()
                        }
                    )
                }
            }
            Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        { _, _ ->
                            onBackPressed()
                        }
                    )
                }
            }
        }
    }
}
