package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.ContextWrapper
import android.content.DialogInterface
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods

class InputOrderInfoActivity : BaseActivity(){

    private var inputOrderInfoArgs: InputOrderInfoArgs? = null

    companion object {


        private fun showCarTypeErrorDialog(activity: InputOrderInfoActivity, title: String?, code: String) {
            Utils.showErrorDialog(activity,
                    Utils.getErrorTitle(activity, title, code),
                    Utils.getErrorMessage(activity, title, code),
                    activity.getString(R.string.btn_close),
                    DialogInterface.OnClickListener { d, w -> dismissAndGoBack(activity, d, w) })
        }

        /**
         * Closing either error dialog leaves this screen through onBackPressed.
         */
        private fun dismissAndGoBack(activity: InputOrderInfoActivity, @Suppress("UNUSED_PARAMETER") d: DialogInterface,
                                     @Suppress("UNUSED_PARAMETER") w: Int) {
            activity.onBackPressed()
        }
        private fun showConnectionErrorDialog(activity: InputOrderInfoActivity) {
            Utils.showErrorDialog(activity,
                    activity.getString(R.string.common_dialog_title_connecterror),
                    activity.getString(R.string.common_dialog_message_timeout),
                    activity.getString(R.string.btn_close),
                    DialogInterface.OnClickListener { d, w -> dismissAndGoBack(activity, d, w) })
        }
    }

    internal fun showOrder() {

        LogUtils().d()
        val orderDispatchRequest = inputOrderInfoArgs!!.orderDispatchRequest

        val masterData = ActivityList.getMaster(this)
        val master = masterData.response!!

        // Only the first company code is matched, so an empty companyCodes throws here, and a code
        // with no matching company makes the tc!! below throw.
        val tc = master.taxiCompanies!!.filter{
            tc -> tc.taxiCompanyCode == orderDispatchRequest!!.orderDispatch.companyCodes[0]
        }.firstOrNull()

        val topMessageText = findViewById<TextView>(R.id.topMessageText)
        val topMessageForTaxiOrdering = tc?.topMessageForTaxiOrdering
        if (topMessageForTaxiOrdering != null) {
            // The server text carries a literal backslash followed by n, which is turned into a
            // real line break before display.
            topMessageText.text = topMessageForTaxiOrdering.replace("\\n", "\n")
        }
        val bottomMessageText = findViewById<TextView>(R.id.bottomMessageText)
        val bottomMessageForTaxiOrdering = tc?.bottomMessageForTaxiOrdering
        if (bottomMessageForTaxiOrdering != null) {
            bottomMessageText.text = bottomMessageForTaxiOrdering.replace("\\n", "\n")
        }

        val orderCompany = findViewById<TextView>(R.id.orderCompany)
        orderCompany.text = tc!!.taxiCompanyName
        val orderTime = findViewById<TextView>(R.id.orderTime)

        // Any order type other than MODE_NOW is treated as a reservation and requires reserveDate.
        if (inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.orderType == Constans.TAXI_MODE.MODE_NOW.value) {
            orderTime.setText(R.string.call_now)
        } else {
            orderTime.text = Utils.isoToDateTimeString(
                    inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.reserveDate!!)
        }


        // The car type is matched only by the first requested car type id. When carTypes is null,
        // nothing matches and the car section keeps its layout defaults.
        val carType = inputOrderInfoArgs!!.carTypeResponse?.taxiOrderingCarTypes?.firstOrNull(){
            x -> orderDispatchRequest?.orderDispatch?.carTypes?.let { x.taxiOrderingCarTypeId == it.first() } ?: false
        }
        if(carType != null) {

            val ap = findViewById<TextView>(R.id.appointPrice)
            // %,d groups thousands, e.g. a fare of 1200 shows as "1,200円".
            ap.text = String.format("%,d円", carType.fare);
            if (carType.imageUrl != null) {
                val ci = findViewById<ImageView>(R.id.carImage)
                val path = ContextWrapper(this).filesDir.toString() + "/Resources"
                ci.setImageURI(  Uri.parse(path + "/TaxiOrderingCarTypes/" + tc.taxiCompanyCode + "/" + Utils.getFileNameOfUrl(carType.imageUrl!!)));
            }


            val ii = findViewById<TextView>(R.id.infoText)
            ii.text = carType.displayName

            val ct = findViewById<TextView>(R.id.capacityText)
            ct.text = java.lang.String.format(getString(R.string.text_max_people), carType.passengerUpperLimit)

            // Baggage allowance is seats left after passengers, e.g. capacity 5 with
            // passengerUpperLimit 4 gives 1.
            val bl = carType.capacity - carType.passengerUpperLimit
            val sh = findViewById<TextView>(R.id.shipperText)
            sh.text = java.lang.String.format(getString(R.string.text_baggage_limit), bl)
        }

        /** 台数 */
        val cc = findViewById<TextView>(R.id.carCount)
        cc.text = (orderDispatchRequest?.orderDispatch?.numberCars).toString() + getString(R.string.lbl_unitText)

        /** 人数 */
        val om = findViewById<TextView>(R.id.orderMember)
        if(orderDispatchRequest?.orderDispatch?.passenger?.numberPassenger != null ) {
            om.text = orderDispatchRequest.orderDispatch.passenger.numberPassenger.toString() + getString(R.string.lbl_passengers_count);
        }
        else {
            // With no passenger count, one passenger is shown.
            om.text = Constans.NUMBER_PASSENGER.ONE.value.toString() + getString(R.string.lbl_passengers_count)
        }

        /** 支払い方法 */
        val pm = findViewById<TextView>(R.id.paymentMethod)
        if (orderDispatchRequest?.orderDispatch?.paymentMethod != null) {

            // valueOf throws IllegalArgumentException for a name that is not a PaymentMethods
            // constant, and the else branch leaves the layout text as it is.
            when(PaymentMethods.valueOf(orderDispatchRequest.orderDispatch.paymentMethod)) {

                PaymentMethods.InCarSettlement -> {
                    pm.text = getString(R.string.payment_method_in_car_settlement)
                }

                PaymentMethods.OnlineCreditCardSettlement -> {
                    // オンラインカード決済の場合、最下位4桁を表示
                    pm.text = getString(R.string.payment_method_online_creditcard_settlement) +
                            if (inputOrderInfoArgs!!.onlineCreditCard.cardNoLast4Digits.isNullOrBlank().not() && inputOrderInfoArgs!!.onlineCreditCardCount > 0)
                                getString(R.string.payment_method_online_creditcard_settlement_4digits, inputOrderInfoArgs!!.onlineCreditCard.cardNoLast4Digits.takeLast(4))
                            else
                                ""
                }

                PaymentMethods.OnlineTacpoSettlement -> {
                    pm.text = getString(R.string.payment_method_online_tacpo_settlement)
                }
                else -> {

                }
            }
        }

        /** 乗車地を表示 */
        val pp = findViewById<TextView>(R.id.pickupPoint)
        pp.text = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.departure.displayAddress

        /** 乗車地の注意事項を表示 */
        val ad = findViewById<TextView>(R.id.attensionData)
        if (orderDispatchRequest?.orderDispatch?.departure?.memo != null) {
            ad.text = orderDispatchRequest.orderDispatch.departure.memo
        }

        /** 目的地を表示 */
        val dp = findViewById<TextView>(R.id.destinationPoint)
        dp.text = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.destination.displayAddress

        // carType may be null here when no car type matched.
        setRouteInfo(carType)

    }

}
