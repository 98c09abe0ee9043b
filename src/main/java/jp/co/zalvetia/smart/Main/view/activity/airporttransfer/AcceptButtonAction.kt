/*
 * Zero-argument callback that starts order dispatch on the held reservation activity when invoked.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

public class AcceptButtonAction(val activity: InputReservationInfoATActivity) : Function0<Unit> {
    override fun invoke() {
        activity.orderDispatchStart()
    }
}
