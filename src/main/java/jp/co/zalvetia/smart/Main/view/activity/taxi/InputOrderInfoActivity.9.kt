package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest

class InputOrderInfoActivity : BaseActivity() {

    private var inputOrderInfoArgs: InputOrderInfoArgs? = null
  
    /**
     * Activityへ渡す引数クラス
     */
    class InputOrderInfoArgs(override var activityID: Int) : CommonArgs.BaseArgs(activityID) {
        companion object {
            const val KEY = "InputOrderInfoActivity.SendData"
        }
        var firstFlag: Boolean = false

        // 受注依頼
        var orderDispatchRequest: OrderDispatchRequest? = OrderDispatchRequest()

        // 車種情報
        var carTypeResponse: GetCarTypesResult.GetCarTypesResponseObject? = null
        // 運賃情報
        var routeInfo: GetRouteStatusResult.GetRouteStatusResponseObject? = null

        // Online決済用CreditCard情報
        var onlineCreditCard = GetCreditCardResult.CreditCard()
        // Online決済用CreditCard情報数
        var onlineCreditCardCount: Int = 0

    }

    /**
     * Activityから戻す値クラス
     */
    class InputOrderInfoResult : Serializable {
        companion object {
            const val KEY = "InputOrderInfoResult"
        }
        // 受注依頼
        var orderDispatchRequest: OrderDispatchRequest? = null
        // 受注ID
        var orderId: String? = null
    }

    /**
     * バックアップデータクラス
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "InputOrderInfoActivity.BackUp"
        }
        // 引数データ
        var args: InputOrderInfoArgs? = null
    }

    /**
     * 対象エリアチェック項目
     */
    enum class BusinessAreaCheckItem(var value: String) {
        /** 車種 */
        CAR_TYPES(" 車種"),
        /** 台数 */
        NUMBER_CARS("台数"),
    }

    /**
     * 運賃・料金情報の表示
     */
    @SuppressLint("SetTextI18n")
    private fun setRouteInfo(carType: GetCarTypesResult.TaxiOrderingCarTypes?) {
        LogUtils().d()

        // Nothing is updated until route info has arrived, so the views keep their earlier values.
        if(inputOrderInfoArgs?.routeInfo != null) {
            findViewById<TextView>(R.id.tollRoadPrice).text = getString(R.string.separately)

            val priceCalc = findViewById<TextView>(R.id.priceCalc)
            val normalSumPrice = findViewById<TextView>(R.id.normalSumPrice)
            val specialSumPrice = findViewById<TextView>(R.id.specialSumPrice)
            val pickupFee = findViewById<TextView>(R.id.pickupFee)
            val reservationFee = findViewById<TextView>(R.id.reservationFee)
            val normalFare = findViewById<TextView>(R.id.normalFare)
            val specialFare = findViewById<TextView>(R.id.specialFare)
            val normalSumPriceRow = findViewById<LinearLayout>(R.id.normalSumPriceRow)
            val specialSumPriceRow = findViewById<LinearLayout>(R.id.specialSumPriceRow)
            val specialFareRow = findViewById<LinearLayout>(R.id.specialFareRow)

            val referenceFareRow = findViewById<LinearLayout>(R.id.referenceFareRow)
            val referenceMidnightFareRow = findViewById<LinearLayout>(R.id.referenceMidnightFareRow)
            val referenceFare = findViewById<TextView>(R.id.referenceFare)
            val midnightTimeZone = findViewById<TextView>(R.id.midnightTimeZoneText)
            val referenceMidnightFare = findViewById<TextView>(R.id.referenceMidnightFare)

            val pickupFeeRow = findViewById<LinearLayout>(R.id.pickupFeeRow)
            // The pickup fee row is shown only for a non-null, non-zero fee; otherwise the row is
            // hidden and the text is left unchanged.
            if (inputOrderInfoArgs!!.routeInfo!!.pickupFee != null && inputOrderInfoArgs!!.routeInfo!!.pickupFee != 0) {
                // "%,d" groups digits by the default locale, e.g. 1234 becomes "1,234円".
                pickupFee.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.pickupFee)
                pickupFeeRow.visibility = View.VISIBLE
            } else {
                pickupFeeRow.visibility = View.GONE
            }

            // Stays 0 when reservationFee is null; the reservationFee text is then left as it was.
            var reservationFeeInt = 0
            if (inputOrderInfoArgs!!.routeInfo!!.reservationFee != null) {
                // 予約料を計算
                if (inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch!!.orderType == Constans.TAXI_MODE.MODE_NOW.value) {
                    reservationFee.text = String.format("%,d円", 0)
                    reservationFeeInt = 0
                } else {
                    // With no car type chosen, the full reservation fee is charged.
                    if (carType == null) {
                        reservationFee.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.reservationFee)
                        reservationFeeInt = inputOrderInfoArgs!!.routeInfo!!.reservationFee ?: 0
                    } else {
                        if(carType.needsReservationFee) {
                            reservationFee.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.reservationFee)
                            reservationFeeInt = inputOrderInfoArgs!!.routeInfo!!.reservationFee ?: 0
                        } else {
                            reservationFee.text = String.format("%,d円", 0)
                            reservationFeeInt = 0
                        }
                    }
                }
            }

            // 配車料
            val dispatcherFee = (inputOrderInfoArgs!!.routeInfo!!.pickupFee ?: 0) + reservationFeeInt

            val fareType = inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.fareType
            // Fare types other than NORMAL and PREARRANGED leave the fare views untouched.
            if (fareType == Constans.FARE_TYPE.NORMAL.value) {
                priceCalc.text = getString(R.string.meter_fare)
                normalFare.text = getString(R.string.meter_fare)

                if (inputOrderInfoArgs!!.routeInfo!!.normalFare != null && inputOrderInfoArgs!!.routeInfo!!.normalFare != 0) {
                    referenceFare.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.normalFare)
                } else {
                    // A null or zero reference fare hides the row rather than showing "0円".
                    referenceFareRow.visibility = View.GONE
                }

                if (inputOrderInfoArgs!!.routeInfo!!.midnightFare != null && inputOrderInfoArgs!!.routeInfo!!.midnightFare != 0) {
                    // Shows the hour range as given, e.g. 22 and 5 become "22時 ~ 5時".
                    midnightTimeZone.text = "${inputOrderInfoArgs!!.routeInfo!!.midnightStartHour}時 ~ ${inputOrderInfoArgs!!.routeInfo!!.midnightEndHour}時"
                    referenceMidnightFare.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.midnightFare)
                } else {
                    referenceMidnightFareRow.visibility = View.GONE
                }

                // A metered fare has no fixed total, so both sum rows and the special fare row are
                // hidden.
                normalSumPriceRow.visibility = View.GONE
                specialSumPriceRow.visibility = View.GONE
                specialFareRow.visibility = View.GONE

            } else if (fareType == Constans.FARE_TYPE.PREARRANGED.value) {
                priceCalc.text = getString(R.string.prearranged_fare)
                normalFare.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.prearrangedFare)
                specialFare.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.prearrangedFareForDisabilities)
                // Requires a non-null prearrangedFare, e.g. 3000 + 800 is shown as "3,800円".
                normalSumPrice.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.prearrangedFare!! + dispatcherFee)
                // The fare for passengers with disabilities gets the same dispatch fee added.
                specialSumPrice.text = String.format("%,d円", inputOrderInfoArgs!!.routeInfo!!.prearrangedFareForDisabilities!! + dispatcherFee)
                referenceFareRow.visibility = View.GONE
                referenceMidnightFareRow.visibility = View.GONE
            }

        }
    }

    /**
     * アクティビティ生存中に呼ばれる
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d("onSaveInstanceState: ")
        super.onSaveInstanceState(outState)

        // The whole args object, including the order request and card data, is written into the
        // bundle, so every field added to the args must be serializable.
        val backUp = BackUpData()
        backUp.args = inputOrderInfoArgs
        outState.putSerializable(BackUpData.KEY, backUp)
    }

    override fun onBackPressed() {

        LogUtils().d("onBackPressed: ")

        // orderId is left null because no order is placed on this path.
        val result = InputOrderInfoResult()
        // The edited request is handed back even though the result is a cancel, so the caller can
        // keep the user's input.
        result.orderDispatchRequest = this.inputOrderInfoArgs!!.orderDispatchRequest
        val intent = Intent()
        // This literal matches InputOrderInfoResult.KEY, and the two must stay equal.
        intent.putExtra("InputOrderInfoResult", result)
        setResult(Activity.RESULT_CANCELED, intent)

        this.finish()
    }

    companion object {

    }

}
