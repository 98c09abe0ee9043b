/*
 * Golf field request whose company code is preset, so only appKey needs filling.
 */
package jp.co.zalvetia.smart.Main.model.api

class GolfFieldRequest {
    var appCompanyCode: String = "000001"
    var appKey: String = ""
}
