/*
 * Request body for the app key call, sending app and device details under the getAppKey wrapper.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetAppkeyRequest {
    // JSONパラメータをまとめるクラスを指定
    var getAppKey = Appkey()

    class Appkey {
        var appKey = ""
        var appCompanyCode = ""
        var osType = -1
        var osVersion = ""
        var appType = ""
        var appVersion = ""
        var deviceName = ""
    }
}
