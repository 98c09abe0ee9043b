/*
 * Request body for getting an address from coordinates, nesting one object with a LatLngData
 * location, company codes, app key and language.
 */
package jp.co.zalvetia.smart.Main.model.api

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class GetAddressByLocationRequest {
    var getAddressByLocation: GetAddressByLocationObject = GetAddressByLocationObject()

    class GetAddressByLocationObject {
        // The only nullable field here; the other strings default to empty.
        var taxiCompanyCode: String? = null
        var appCompanyCode: String = ""
        var appKey: String = ""
        var location: CommonArgs.LatLngData = CommonArgs.LatLngData()
        var languageCode: String = ""
    }
}
