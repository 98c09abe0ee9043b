/*
 * Builds a new InBusinessAreaSpotLoadedAction on each call. It hands that action to
 * getAirportTransferSpot as the callback, together with a null first argument and false.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

/**
 * [InBusinessAreaSpotLookupWithFlagAction]に続いて行うスポット取得。
 * 第2引数falseでスポットを取得し、続けて[InBusinessAreaSpotLoadedAction]を実行する。
 *
 */
class InBusinessAreaSpotLookupAction(private val activity: SelectAirportTransferLocationActivity)
    : Function0<Unit> {
    override fun invoke() {
        activity.getAirportTransferSpot(
            null,
            false,
            InBusinessAreaSpotLoadedAction(activity)
        )
    }
}
