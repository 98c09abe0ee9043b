/*
 * Request body for hire options, nesting one GetHireOptions instance whose five string fields each
 * start as an empty string.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class GetHireOptionsRequest : Serializable {

    var getHireOptions: GetHireOptions = GetHireOptions()

    class GetHireOptions : Serializable {
        var appCompanyCode: String = ""
        var appKey: String = ""
        var taxiCompanyCode: String = ""
        var reserveDatetime: String = ""
        var languageCode: String = ""
    }

}
