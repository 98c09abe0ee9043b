/*
 * Decoded reply to a business area check. The nested AreaResult says whether the location is
 * served and which taxi companies apply, and it names the unavailable component through the enum.
 * Unknown JSON fields are ignored at every level.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class IsInBusinessAreaResult : CommonArgs.ResponseArgs() {
    /**
     * Starts as an empty AreaResult, so readers get null inner fields rather than a null response
     * when the reply omits it.
     */
    var response: AreaResult? = AreaResult()

    @JsonIgnoreProperties(ignoreUnknown = true)
    class AreaResult {
        var displayErrorMessage: String? = null
        var displayErrorTitle: String? = null
        var hasUnfinishedOrder: Boolean? = null
        var requireDestination: Boolean? = null
        // Stays null when the reply has no list, so callers must check it before iterating.
        var taxiCompanies: ArrayList<TaxiCompanyCode>? = null
        var isInBusinessArea: Boolean? = null
        // The item (car type or number of cars) that is not available at the location.
        var outOfBusinessAreaComponent: OutOfBusinessAreaComponentEnum? = null
    }

    /**
     * Jackson matches enum constants by name by default, so the reply must send exactly CAR_TYPES
     * or NUMBER_CARS, or decoding fails.
     */
    enum class OutOfBusinessAreaComponentEnum {
        CAR_TYPES,
        NUMBER_CARS
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class TaxiCompanyCode {
        var taxiCompanyCode: String? = null
        var telOrderOnly: Boolean? = null
    }
}
