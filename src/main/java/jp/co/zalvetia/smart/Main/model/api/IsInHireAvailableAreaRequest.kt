/*
 * Request body for a hire availability check. Jackson writes the outer object under the key
 * isInHireAvailableArea, wrapping the address, the location, the app identifiers, the order type,
 * the reservation time and the taxi company code. Both classes implement Serializable.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class IsInHireAvailableAreaRequest : Serializable {
    @JsonProperty("isInHireAvailableArea") var isInHireAvailableArea: IsInHireAvailableArea = IsInHireAvailableArea()

    // Callers read the nested request Java-style; the JVM name keeps it apart from the property's getter.
    @JvmName("hireAvailableAreaRequest") fun isInHireAvailableArea() = isInHireAvailableArea

    /**
     * Must stay Serializable because the outer request holds it as a field, and Java serialization
     * of the outer object needs every field to be serializable.
     */
    class IsInHireAvailableArea : Serializable {
        var address: String = ""
        var appCompanyCode: String = ""
        var appKey: String = ""
        var location: CommonArgs.LatLngData = CommonArgs.LatLngData()
        /**
         * -1 means no order type has been set yet.
         */
        var orderType: Int = -1
        var reserveDatetime: String = ""
        var taxiCompanyCode: String = ""
    }
}
