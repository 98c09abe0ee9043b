/*
 * Serializable wrapper around one getCarTypes object that holds the app key and language code;
 * company code, order type and reserve time stay null unless set.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class GetCarTypesRequest : Serializable {

    var getCarTypes: GetCarTypes = GetCarTypes()

    class GetCarTypes : Serializable {
        var appKey: String = ""
        var companyCode: String? = null
        var orderType: Int? = null
        var reserveDatetime: String? = null
        var languageCode: String = ""
    }
}
