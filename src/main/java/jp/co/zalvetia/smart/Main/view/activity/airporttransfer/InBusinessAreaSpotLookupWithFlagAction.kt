/*
 * Begins the chain by calling getAirportTransferSpot with null and true, passing an
 * InBusinessAreaSpotLookupAction as the next step.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

/**
 * 第2引数trueでスポットを取得し、
 * 続けて[InBusinessAreaSpotLookupAction]を実行する。
 */
class InBusinessAreaSpotLookupWithFlagAction(private val activity: SelectAirportTransferLocationActivity)
    : Function0<Unit> {
    override fun invoke() {
        activity.getAirportTransferSpot(null, true, InBusinessAreaSpotLookupAction(activity))
    }
}
