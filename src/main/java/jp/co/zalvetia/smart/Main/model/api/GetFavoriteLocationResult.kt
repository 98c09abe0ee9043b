/*
 * Serializable result of a favorite-location fetch: success, error code and message at the top
 * level, and a response holding the favorites. Each favorite carries an index, location id, name,
 * address, point and optional pickup text. Every level ignores unknown JSON keys.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable
import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.api.common.Location

@JsonIgnoreProperties(ignoreUnknown = true)
class GetFavoriteLocationResult : Serializable {

    var success: Boolean = false
    var errorCode: String? = null
    var errorMessage: String? = null
    /**
     * Null until parsed, so read success before touching it.
     */
    var response: GetFavoriteLocationResultResultObject? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetFavoriteLocationResultResultObject : Serializable {
        var locations: ArrayList<Favorite> = ArrayList()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Favorite : Serializable {
        /**
         * -1 stands for an index the JSON did not supply.
         */
        var index: Int = -1
        var locationId: Int = -1
        var pickupLocation: String? = null
        var name: String = ""
        var address: String = ""
        var favoritePoint: Location = Location()
    }
}
