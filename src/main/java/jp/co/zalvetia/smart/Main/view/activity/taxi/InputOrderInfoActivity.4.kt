package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.Context
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.OrderDispatchManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchResult

/**
 * 注文入力クラス
 */
class InputOrderInfoActivity : BaseActivity() {
    companion object {
    }

    /**
     * パラメーター
     */
    private var inputOrderInfoArgs: InputOrderInfoArgs? = null

    /** 注文確定用処理中の場合はtrue */
    private var isNowProcessing = false

    /**
     * 受付ボタンのクリックイベントリスナーの設定
     *
     * [acceptButton] 受付ボタンのビュー
     */
    private fun setAcceptButtonOnClickListener(acceptButton: TextView) {
        acceptButton.setOnSingleClickListener {

            // 非同期処理完了まで何回もクリックできないようにする
            if (isNowProcessing) {
                LogUtils().d("クリック無視")
                return@setOnSingleClickListener
            }
            // The flag is set before any check, so every exit path must clear it with
            // endAcceptButton(). Each error dialog does this when closed. The successful dispatch
            // path in orderDispatchCallback never clears it.
            isNowProcessing = true

            LogUtils().d("クリック無効")
            // 非同期処理開始時は必ずプログレスを出す
            Utils.showProgress(
                this, layoutInflater,
                getString(R.string.common_dialog_text_order_sending)
            )

            // This throws if the args or the request is null, so both must be set before the
            // button can be clicked.
            val orderDispatch = inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch!!

            // A null passenger count becomes 0. With one or more cars, 0 < carCount then triggers
            // the second error.
            val passengerCount = orderDispatch.passenger.numberPassenger ?: 0
            val carCount = orderDispatch.numberCars
            // This throws if carTypes is empty. Only the first car type sets the passenger limit.
            val carType = orderDispatch.carTypes[0]
            // If the car type is not in the list, the limit falls back to 0, so any positive
            // passenger count fails the first check. Example: a limit of 4 with 2 cars allows up
            // to 8 passengers, and 9 is rejected.
            val passengerUpperLimit = inputOrderInfoArgs?.carTypeResponse
                ?.taxiOrderingCarTypes
                ?.firstOrNull { it.taxiOrderingCarTypeId == carType }
                ?.passengerUpperLimit ?: 0
            // first() throws on an empty companyCodes list. The callback uses firstOrNull() on the
            // same list.
            val isTaiwan = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes.first().let {
                Utils.isTaiwan(it)
            }
            // A null English name counts as empty and fails the Taiwan check.
            val englishName = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.passenger.englishName ?: ""

            // Checks run in this order: total capacity, then at least one passenger per car, then
            // the English name for Taiwan. Only the first failing rule is shown.
            if (passengerCount > passengerUpperLimit * carCount) {
                Utils.dismissProgress()
                Utils.showErrorDialog(
                    this,
                    getString(R.string.valid_title_ordercarnumberregulations),
                    getString(R.string.valid_message_ordercarnumberregulations),
                    getString(R.string.btn_close)
                ) { _, _ ->
                    endAcceptButton()
                }
            } else if (passengerCount < carCount) {
                Utils.dismissProgress()
                Utils.showErrorDialog(
                    this,
                    getString(R.string.valid_title_ordercarnumberover),
                    getString(R.string.valid_message_ordercarnumberover),
                    getString(R.string.btn_close)
                ) { _, _ ->
                    endAcceptButton()
                }
            }else if (isTaiwan && englishName.isEmpty()) {
                Utils.dismissProgress()
                Utils.showErrorDialog(
                    this,
                    getString(R.string.valid_title_englishname),
                    getString(R.string.valid_message_flight),
                    getString(R.string.btn_close)
                ) { _, _ ->
                    endAcceptButton()
                }
            } else {

                // 出発地メモから改行を取り除く
                if(inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.memo != null){

                    // This edits the shared request in place, so the stripped memo is what the
                    // manager sends. Only "\n" is removed.
                    val request = inputOrderInfoArgs?.orderDispatchRequest!!
                    val departure = request.orderDispatch.departure
                    var memo = departure.memo?.replace("\n","")
                    inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.memo = memo
                }


                // 配車依頼
                OrderDispatchManager(
                    this,
                    getSharedPreferences("MKtaxi", Context.MODE_PRIVATE),
                    inputOrderInfoArgs?.orderDispatchRequest!!,
                    { orderDispatchCallback(it) }
                ).start()
            }
        }
    }

    // 受付ボタンのクリックに耐え状態を解除
    private fun endAcceptButton() {
        LogUtils().d()
        isNowProcessing = false
        LogUtils().d("クリック有効")
    }

    /**
     * 配車依頼のコールバック
     *
     * [result] 配車依頼の結果
     */
    internal fun orderDispatchCallback(result: ConnectionHelper.Companion.Result<OrderDispatchResult>) {
        LogUtils().d()

        val contextList = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes
        val companyCode = contextList.firstOrNull()
        // When there is no response data, as on HTTP failure or timeout, the error text falls back
        // to OTHER_ERROR.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // On success the progress is not dismissed and the click lock is not released
                // here.
                if (result.data!!.success) {
                    LogUtils().d("API成功：")
                    result.data!!.response!!.apply {
                        getTaxiOrderHistoryDetail(orderId, 1)
                    }
                } else {
                    LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")

                    // Dialog and progress work is posted to the main thread. If the callback is
                    // already on it, runOnUiThread runs the block at once.
                    runOnUiThread {
                        Utils.dismissProgress()
                        when (result.data!!.errorCode) {
                            // This branch shows the title and message from the server. If the
                            // response or either field is null, it throws.
                            Constans.ERROR_CODE.DISPATCH_PROHIBITION.value -> {
                                Utils.showErrorDialog(
                                    this,
                                    result.data!!.response!!.displayErrorTitle!!,
                                    result.data!!.response!!.displayErrorMessage!!,
                                    getString(R.string.btn_close)
                                ) { _, _ ->
                                    endAcceptButton()
                                }
                            }
                            // その他エラー
                            else -> {
                                Utils.showErrorDialog(
                                    this,
                                    Utils.getErrorTitle(this, companyCode, errorCode),
                                    getString(
                                        R.string.common_dialog_message_orderfaileddetail,
                                        Utils.getErrorMessage(this, companyCode, errorCode)
                                    ),
                                    getString(R.string.btn_close)
                                ) { _, _ ->
                                    endAcceptButton()
                                }
                            }
                        }
                    }
                }
            }

            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")

                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, companyCode, errorCode),
                        getString(
                            R.string.common_dialog_message_orderfaileddetail,
                            Utils.getErrorMessage(this, companyCode, errorCode)
                        ),
                        getString(R.string.btn_close)
                    ) { _, _ ->
                        endAcceptButton()
                    }
                }
            }

            // A timeout shows fixed texts and ignores the error code.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")

                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            this,
                            getString(R.string.common_dialog_title_timeout),
                            getString(R.string.common_dialog_message_dispatch_timeout),
                            getString(R.string.btn_close)
                        ) { _, _ ->
                            endAcceptButton()
                        }
                    }
            }
        }
    }
}
