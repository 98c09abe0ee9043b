package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.SharedPreferences
import java.util.Calendar
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferSpotManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * 予約情報入力画面
 */

class InputReservationInfoATActivity : BaseActivity() {

    companion object

    private lateinit var preferences: SharedPreferences

    /**
     * Holds a default so members can be read before the real arguments are assigned; the order,
     * company codes and selected spot must be set before getAirportTransferSpot runs.
     */
    internal var startArgs:StartArgs = StartArgs() // デフォルト値を設定


    //**************************************************************************
    //---------- 空港迎車スポット取得処理
    //**************************************************************************
    /**
     * 空港迎車スポット取得処理
     */
    internal fun getAirportTransferSpot(reservationDate:CommonArgs.OrderTime?, onSuccessCallback: () -> Unit) {
        LogUtils().d()

        // APIリクエスト作成
        val request = GetAirportTransferSpotRequest()

        // APIリクエスト作成
        request.getAirportTransferSpot.appKey = Utils.getAppKey(this.preferences)
        request.getAirportTransferSpot.languageCode =
            LangUtil().GetLanguageCode()

        // 料金情報部分
        request.getAirportTransferSpot.getAdditionalFee = GetAirportTransferSpotRequest.GetAdditionalFee()
        // Throws NoSuchElementException if companyCodes is empty; the margin-time part below sends
        // the same first code.
        request.getAirportTransferSpot.getAdditionalFee!!.taxiCompanyCode =
            startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()

        // 予約の場合は指定された予約日時を変換してセット
        if(reservationDate != null) {
            // A null reservationDate means an immediate order, so the current time is sent as the
            // reservation time.
            request.getAirportTransferSpot.getAdditionalFee!!.reserveDatetime =
                Utils.orderTimeToIso(reservationDate)
        } else {
            // 即時の場合は現在日時をセット
            val calendar = Calendar.getInstance()
            // Calendar.getInstance() uses the device's default time zone, so the fields below are
            // read in that zone.
            calendar.time = Utils.getJapanNow()
            val timeObj = CommonArgs.OrderTime()

            timeObj.year = calendar.get(Calendar.YEAR)
            timeObj.month = calendar.get(Calendar.MONTH) + 1 // 月は0ベースなので+1する
            timeObj.day = calendar.get(Calendar.DAY_OF_MONTH)
            timeObj.hour = calendar.get(Calendar.HOUR_OF_DAY)
            timeObj.minutes = calendar.get(Calendar.MINUTE)

            // 変換してリクエストに設定
            request.getAirportTransferSpot.getAdditionalFee!!.reserveDatetime =
                Utils.orderTimeToIso(timeObj)
        }


        // 乗車場所情報
        request.getAirportTransferSpot.getAdditionalFee!!.landmarkId =
            startArgs.selectedAirportTransferSpot.landmark.landmarkId


        // 所要時間情報部分
        request.getAirportTransferSpot.getMarginTime = GetAirportTransferSpotRequest.GetMarginTime()
        request.getAirportTransferSpot.getMarginTime!!.taxiCompanyCode =
            startArgs.orderDispatchRequest.orderDispatch.companyCodes.first()

        // 現在日時
        request.getAirportTransferSpot.getMarginTime!!.nowDatetime =
            Utils.orderTimeToIso(Utils.getJapanNow())


        // 乗車場所情報
        request.getAirportTransferSpot.getMarginTime!!.landmarkId =
            startArgs.selectedAirportTransferSpot.landmark.landmarkId

        // 出発 or 到着空港予約情報
        val airpotTransferOrders =
            startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders
        // Any flightType other than DEPARTURE is treated as arrival, which takes address and
        // location from the destination instead of the departure. A null airpotTransferOrders
        // throws here.
        if(airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            // 出発空港
            request.getAirportTransferSpot.getAdditionalFee!!.pickupPattern =
                Constans.PICKUP_PATTERN.TO_AIRPORT.value
            request.getAirportTransferSpot.getAdditionalFee!!.address =
                startArgs.orderDispatchRequest.orderDispatch.departure.address!!
            request.getAirportTransferSpot.getAdditionalFee!!.locationPoint =
                startArgs.orderDispatchRequest.orderDispatch.departure.locationPoint

            // 所要時間
            request.getAirportTransferSpot.getMarginTime!!.pickupPattern =
                Constans.PICKUP_PATTERN.TO_AIRPORT.value
            request.getAirportTransferSpot.getMarginTime!!.address =
                startArgs.orderDispatchRequest.orderDispatch.departure.address!!
            request.getAirportTransferSpot.getMarginTime!!.locationPoint =
                startArgs.orderDispatchRequest.orderDispatch.departure.locationPoint
        } else {
            // 到着空港
            request.getAirportTransferSpot.getAdditionalFee!!.pickupPattern =
                Constans.PICKUP_PATTERN.FROM_AIRPORT.value
            request.getAirportTransferSpot.getAdditionalFee!!.address =
                startArgs.orderDispatchRequest.orderDispatch.destination.address!!
            request.getAirportTransferSpot.getAdditionalFee!!.locationPoint =
                startArgs.orderDispatchRequest.orderDispatch.destination.locationPoint!!

            // 所要時間
            request.getAirportTransferSpot.getMarginTime!!.pickupPattern =
                Constans.PICKUP_PATTERN.FROM_AIRPORT.value
            request.getAirportTransferSpot.getMarginTime!!.address =
                startArgs.orderDispatchRequest.orderDispatch.destination.address!!
            request.getAirportTransferSpot.getMarginTime!!.locationPoint =
                startArgs.orderDispatchRequest.orderDispatch.destination.locationPoint!!
        }

        // 空港迎車情報取得シーケンス起動
        GetAirportTransferSpotManager(
            this,
            this.preferences,
            request) { result ->
            getAirportTransferSpotCallback(result, reservationDate, onSuccessCallback)
        }.startProcess(Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_SPOT)
    }

    /**
     * 空港迎車スポット取得処理のコールバック
     */
    private fun getAirportTransferSpotCallback(
        result: ConnectionHelper.Companion.Result<GetAirportTransferSpotResult>,
        reservationDate: CommonArgs.OrderTime?,
        onSuccessCallback: () -> Unit
    ) {
        LogUtils().d()

        // firstOrNull here, unlike first() when the request is built, so an empty company code
        // list only passes a null code to the error title and message lookups instead of throwing.
        val taxiCompanyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        // FAILED and TIMEOUT results can arrive without data, so this falls back to OTHER_ERROR
        // and the title and message lookups still get a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value


        // The manager's callback may run off the main thread, and the progress and error dialogs
        // must be handled on the UI thread.
        this.runOnUiThread {

            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")

                    val response = result.data!!

                    // On success only the first returned spot is kept, replacing the selected spot
                    // whose landmarkId was just sent; an empty or missing list throws. Progress is
                    // not dismissed on this path.
                    if (response.success) {
                        // 成功時の処理
                        startArgs.selectedAirportTransferSpot = response.response!!.airportTransferSpots!!.first()

                        // 成功時コールバックを呼び出す
                        onSuccessCallback()
                    } else {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, taxiCompanyCode, errorCode),
                            Utils.getErrorMessage(this, taxiCompanyCode, errorCode),
                            getString(R.string.btn_close),
                            null,
                            getString(R.string.btn_retry)
                        ) { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            // Retry rebuilds the whole request with the same reservationDate and
                            // callback, so for an immediate order the current time is taken again
                            // rather than reused.
                            getAirportTransferSpot(reservationDate, onSuccessCallback)
                        }
                    }
                }

                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // The response code is only logged; the dialog text depends on errorCode
                    // alone.
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("HTTPエラー: $responseCode")

                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, taxiCompanyCode, errorCode),
                        Utils.getErrorMessage(this, taxiCompanyCode, errorCode),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry)
                    ) { _, _ ->
                        Utils.showProgress(this, layoutInflater)
                        getAirportTransferSpot(reservationDate, onSuccessCallback)
                    }
                }

                // A timeout shows the fixed connection error text, not the company-specific title
                // and message.
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")

                    Utils.dismissProgress()
                    // タイムアウト時は接続エラーダイアログを表示する
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry)
                    ) { _, _ ->
                        Utils.showProgress(this, layoutInflater)
                        getAirportTransferSpot(reservationDate, onSuccessCallback)
                    }
                }

                else -> {
                }
            }
        }
    }

}
