package jp.co.zalvetia.smart.Main.view.activity.taxi

// request empty cars
internal fun SelectPickupLocationActivity.checkStartGetEmptyCarsRequest() {

    // Always starts the request; this wrapper adds no condition.
    getEmptyCarsRequest()

} // checkStartGetEmptyCarsRequest
