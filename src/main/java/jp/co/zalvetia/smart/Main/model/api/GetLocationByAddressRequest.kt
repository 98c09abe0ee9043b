/*
 * Request body for an address lookup; unlike its sibling requests it is not Serializable, and only
 * taxiCompanyCode may be null.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetLocationByAddressRequest {

    var getLocationByAddress: GetLocationByAddressObject = GetLocationByAddressObject()

    class GetLocationByAddressObject {
        var taxiCompanyCode: String? = null
        var appCompanyCode = ""
        var appKey = ""
        var searchWord = ""
        var languageCode = ""
    }

}
