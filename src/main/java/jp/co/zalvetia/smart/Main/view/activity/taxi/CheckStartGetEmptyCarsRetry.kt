/*
 * Blocks the calling thread for one second, then calls checkStartGetEmptyCars again as a retry.
 */
package jp.co.zalvetia.smart.Main.view.activity.taxi

internal fun SelectPickupLocationActivity.checkStartGetEmptyCarsRetry() {
    // sleep 1 second
    Thread.sleep(1000)
    // retry
    checkStartGetEmptyCars()
} // checkStartGetEmptyCarsRetry
