/*
 * Holds the decoded reply listing hire options: a nullable response wraps the list, and Jackson
 * skips fields not declared here.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable
import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetHireOptionsResult : CommonArgs.ResponseArgs() {

    var response: GetHireOptionsResponse? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetHireOptionsResponse {
        var hireOptions: ArrayList<HireOptions> = arrayListOf()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class HireOptions : Serializable {
        /**
         * Nullable, unlike the other option fields, so it stays null when the payload omits it.
         */
        var priceTitleWhenPriceNotDefined: String? = null
        var hireOptionSettingId: Int = -1
        var hireOptionName: String = ""
    }

}
