package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.SharedPreferences
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class InputReservationInfoATActivity : BaseActivity() {

    companion object

    /** preferences */
    private lateinit var preferences: SharedPreferences

    /** 引数 */
    var startArgs = StartArgs()

    private lateinit var acceptButton: TextView

    /**
     * 業務エリアチェックAPIをCall
     *
     * @param ouro 往路ならtrue、復路ならfalse
     * @param reservationDateTime 未来時刻予約の日時
     * @param onSuccessCallback リクエスト成功時に呼び出すコールバック
     */
    internal fun callIsInBusinessArea(
        ouro: Boolean,
        reservationDateTime: CommonArgs.OrderTime?,
        onSuccessCallback: () -> Unit
    ) {
        LogUtils().d()

        // 業務エリアチェックAPIのリクエストクラスを生成
        val request = IsInBusinessAreaRequest()
        // アプリ企業コード
        request.isInBusinessArea().appCompanyCode = "000001"
        // APP-KEY
        request.isInBusinessArea().appKey = Utils.getAppKey(preferences)
        //　商品ID
        request.isInBusinessArea().orderType = Constans.API_ITEM_ID.ITEM_ID_AIRPORTTRANSFER.value

        // ランドマークID
        request.isInBusinessArea().landmarkId = startArgs.selectedAirportTransferSpot.landmark.landmarkId

        // The next line dereferences this with !!, so an order without airport transfer data
        // throws here.
        val airpotTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders

        // 出発の場合
        if (airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            // 住所
            request.isInBusinessArea().address = startArgs.orderDispatchRequest.orderDispatch.departure.address
            // 位置
            request.isInBusinessArea().location = startArgs.orderDispatchRequest.orderDispatch.departure.locationPoint.location
            // 配車パターン
            if (ouro) {
                // For a departure flight the outbound leg runs to the airport and the return leg
                // runs from it.
                request.isInBusinessArea().pickupPattern = Constans.PICKUP_PATTERN.TO_AIRPORT.value
            } else {
                request.isInBusinessArea().pickupPattern = Constans.PICKUP_PATTERN.FROM_AIRPORT.value
            }

        } else {
            // 住所
            request.isInBusinessArea().address = startArgs.orderDispatchRequest.orderDispatch.destination.address
            // 位置
            request.isInBusinessArea().location = startArgs.orderDispatchRequest.orderDispatch.destination.locationPoint!!.location
            // 配車パターン
            if (ouro) {
                // For an arrival flight the mapping is reversed: the outbound leg runs from the
                // airport.
                request.isInBusinessArea().pickupPattern = Constans.PICKUP_PATTERN.FROM_AIRPORT.value
            } else {
                request.isInBusinessArea().pickupPattern = Constans.PICKUP_PATTERN.TO_AIRPORT.value
            }

        }
        // 台数
        request.isInBusinessArea().numbarCar = startArgs.orderDispatchRequest.orderDispatch.numberCars
        // 車種ID
        request.isInBusinessArea().carTypeId = startArgs.orderDispatchRequest.orderDispatch.carTypes[0]

        // 未来時刻予約の日時をセット
        if (reservationDateTime != null) {
            // When no reservation time is given, reserveDatetime is left unset.
            request.isInBusinessArea().reserveDatetime = Utils.orderTimeToIso(reservationDateTime)
        }

        // 営業エリアチェック
        val task = IsInBusinessAreaManager(this, preferences, request) { result ->
            isInBusinessAreaCallback(result, ouro, reservationDateTime, onSuccessCallback)
        }
        // Every UI action in the result handler is wrapped in runOnUiThread, so dialogs and
        // onSuccessCallback run on the main thread whichever thread delivers the result.
        task.startProcess(Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA)

    }

    /**
     * 業務エリアチェックAPIのコールバック処理
     * @param result レスポンスデータ
     * @param ouro 往路ならtrue、復路ならfalse
     * @param reservationDateTime 未来時刻予約の日時
     * @param onSuccessCallback リクエスト成功時に呼び出すコールバック
     */
    private fun isInBusinessAreaCallback(
        result: ConnectionHelper.Companion.Result<IsInBusinessAreaResult>,
        ouro: Boolean,
        reservationDateTime: CommonArgs.OrderTime?,
        onSuccessCallback: () -> Unit
    ) {
        LogUtils().d()
        // This is null when companyCodes is empty, and it is passed on as null to the error text
        // lookups.
        val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        // When no result data arrives, as can happen on timeout or connection failure, the error
        // falls back to OTHER_ERROR.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            // A SUCCESS status is taken to carry data. Only data.success tells whether the area
            // check itself passed.
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // レスポンス処理を実施
                if (result.data!!.success) {
                    LogUtils().d("API処理成功:")
                    runOnUiThread {
                        // 成功時コールバックを呼び出す
                        onSuccessCallback()
                    }
                } else {
                    LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")

                    // メッセージを表示
                    runOnUiThread {
                        // A dispatch prohibition shows the title and message sent back by the
                        // server, so response and both of its fields must be present. Other codes
                        // use local text looked up by company code and error code.
                        if (result.data!!.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
                            Utils.showErrorDialog(this@InputReservationInfoATActivity,
                                result.data!!.response!!.displayErrorTitle!!,
                                result.data!!.response!!.displayErrorMessage!!,
                                getString(R.string.btn_close))

                        } else {

                            Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, companyCode, errorCode),
                                Utils.getErrorMessage(this, companyCode, errorCode),
                                getString(R.string.btn_close)
                            )

                        }
                    }
                }
            }

            // Retry calls callIsInBusinessArea again with the same arguments, which rebuilds the
            // whole request from the current startArgs.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // メッセージを表示してリトライを促す
                runOnUiThread {
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry)
                        ) { _, _ ->
                        // プロセスを再起動
                        callIsInBusinessArea(ouro, reservationDateTime, onSuccessCallback)
                    }
                }
            }

            else -> {
                // メッセージを表示してリトライを促す
                runOnUiThread {
                    Utils.showErrorDialog(this,
                        Utils.getErrorTitle(this, companyCode, errorCode),
                        Utils.getErrorMessage(this, companyCode, errorCode),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry)
                        ) { _, _ ->
                        // プロセスを再起動
                        callIsInBusinessArea(ouro, reservationDateTime, onSuccessCallback)
                    }
                }
            }
        }

    }

    /**
     * 受付ボタンのClickイベント
     */
    private fun setAcceptButtonOnClickListener() {
        LogUtils().d()

        // 受付ボタンのリスナ設定
        acceptButton.setOnSingleClickListener {

            // 入力チェックエラーがあったら中断
            if (hasInputValidationError()) {
                // Input checks run before time checks, and either failure stops the click with
                // nothing sent.
                return@setOnSingleClickListener
            }

            // 時刻チェックエラーがあったら中断
            if (hasTimeValidationError()) {
                return@setOnSingleClickListener
            }

            // 了解コールバック
            fun acceptCallback() {
                // 業務エリアチェック
                callIsInBusinessArea(DorikaType.OURO.ouro, null) {
                    // Passing null leaves reserveDatetime unset. The dispatch request is sent only
                    // after the area check reports success.
                    reqestDispatch()
                }

            }
            // The area check starts only after the user accepts the warning.
            showWaringAndAccept(::acceptCallback)

        }
    }

}
