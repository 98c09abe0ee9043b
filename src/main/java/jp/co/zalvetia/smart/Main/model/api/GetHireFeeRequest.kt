/*
 * Serializable request body for a hire-fee quote, nested under getHireFee. Departure point and
 * address always have a value. Destination, the same-location flag and hire options are nullable
 * and may be left unset. Each hire option holds only a setting id.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable
import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.api.common.Location

class GetHireFeeRequest : Serializable {

    var getHireFee = GetHireFee()

    class GetHireFee : Serializable {
        var appCompanyCode = ""
        var appKey = ""
        var taxiCompanyCode = ""
        // Stays -1 unless the caller sets an order type, as does carTypeId.
        var orderType = -1
        var reserveDatetime = ""
        var endDatetime = ""
        var carTypeId = -1
        var departurePoint = Location()
        var departureAddress = ""
        var destinationPoint: Location? = null
        var destinationAddress: String? = null
        var isSameLocation: Boolean? = null
        var hireOptions: ArrayList<HireOptions>? = null
    }

    class HireOptions : Serializable {
        var hireOptionSettingId = -1
    }
}
