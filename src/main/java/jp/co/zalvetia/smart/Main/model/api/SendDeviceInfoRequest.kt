/*
 * Request body that reports the device, OS and app version, and optionally a current location, all
 * nested under a single sendDeviceInfo property.
 */
package jp.co.zalvetia.smart.Main.model.api

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class SendDeviceInfoRequest {
    class DeviceInfo {
        var appCompanyCode: String = ""
        var appKey: String = ""
        var deviceName: String = ""
        var modelName: String = ""
        var appVersion: String = ""
        /**
         * Stays -1 until the caller sets an OS type.
         */
        var osType: Int = -1
        var osVersion: String = ""
        var appType: String = ""
        /**
         * Null when no position is sent; otherwise it wraps a common latitude and longitude value.
         */
        var currentPoint: Point? = null
    }

    class Point {
        var location: CommonArgs.LatLngData = CommonArgs.LatLngData()
    }

    var sendDeviceInfo: DeviceInfo = DeviceInfo()
}
