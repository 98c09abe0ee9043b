/*
 * Receives the result of the address-to-location lookup for the destination screen and closes the
 * progress dialog that the search opened. It then passes the result to the activity's
 * getLocationByAddressCallback.
 */
package jp.co.zalvetia.smart.Main.view.activity.taxi

import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult

/**
 * Callback for getLocationByAddress
 */
internal class SelectDestinationGetLocationCallback(private val activity: SelectDestinationLocationActivity) : (ConnectionHelper.Companion.Result<GetLocationByAddressResult>) -> Unit {
	override fun invoke(it: ConnectionHelper.Companion.Result<GetLocationByAddressResult>) {
		// close process dialog
		Utils.dismissProgress()
		// The dialog is already closed at this point, whatever the result holds.
		activity.getLocationByAddressCallback(it)
	}
}
