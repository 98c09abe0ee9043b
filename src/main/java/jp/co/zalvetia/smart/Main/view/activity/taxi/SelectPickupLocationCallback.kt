/*
 * A function value that takes a nullable string and calls the pickup activity's
 * getLocationByAddress with the search box's text as read at call time.
 */
package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.widget.TextView

internal class SelectPickupLocationCallback(private val activity: SelectPickupLocationActivity, private val searchBox: TextView) : (String?) -> Unit {
    override fun invoke(s: String?) {
        activity.getLocationByAddress(searchBox.text.toString(),s)
    }
}
