/*
 * Decoded golf field list that reuses the landmark location type for each entry. The response
 * starts as an empty wrapper, while golfField stays null when the key is absent.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GolfFieldResult : CommonArgs.ResponseArgs() {
    var response: GolfFieldResultList = GolfFieldResultList()

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GolfFieldResultList {
        var golfField: List<LandmarkResult.LandmarkLocation>? = null
    }
}
