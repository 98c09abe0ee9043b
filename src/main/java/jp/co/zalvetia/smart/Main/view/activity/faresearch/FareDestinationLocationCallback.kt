/*
 * Callback that GetLocationByAddressManager runs for the destination search: it closes the
 * progress dialog the search listener opened, then passes the result, whatever its outcome, to the
 * activity.
 */
package jp.co.zalvetia.smart.Main.view.activity.faresearch

import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult

internal class FareDestinationLocationCallback(private val activity: FareDestinationLocationActivity) : (ConnectionHelper.Companion.Result<GetLocationByAddressResult>) -> Unit{
    override fun invoke(result: ConnectionHelper.Companion.Result<GetLocationByAddressResult>) {
        Utils.dismissProgress()
        activity.getLocationByAddressCallback(result)
    }
}
