/*
 * Receives the fukuro fare result and records it in the activity's start arguments. It then shows
 * that result next to the ouro result captured at construction.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareResult

class CalcAndShowAllPricesCallback (val activity: InputReservationInfoATActivity, val ouroResult: GetAirportTransferFareResult.GetAirportTransferFareResponseObject) :
        Function1<GetAirportTransferFareResult.GetAirportTransferFareResponseObject, Unit> {
    override fun invoke(fukuroResult: GetAirportTransferFareResult.GetAirportTransferFareResponseObject) {
        activity.startArgs.fukuroFareResult = fukuroResult
        // runOnUiThread keeps the progress dismissal and both price updates on the main thread,
        // whichever thread delivers the result.
        activity.runOnUiThread {
            Utils.dismissProgress()
            activity.showOuroPrices(ouroResult)
            activity.showFukuroPrices(fukuroResult)
        }
    }
}
