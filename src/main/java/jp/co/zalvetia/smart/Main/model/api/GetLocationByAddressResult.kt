/*
 * Holds the parsed reply to an address lookup: an optional response wrapping a list of named
 * places, each with a coordinate and an address. Unknown JSON keys are skipped at every level, so
 * extra fields in the reply do not fail parsing.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetLocationByAddressResult : CommonArgs.ResponseArgs() {

  /**
   * Stays null when the reply carries no response object.
   */
  var response: GetLocationByAddressResponseObject? = null

  @JsonIgnoreProperties(ignoreUnknown = true)
  class GetLocationByAddressResponseObject {

    var locationList: List<LocationList> = ArrayList()

  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  class LocationList : java.io.Serializable {

    var name: String? = null

    var location: CommonArgs.LatLngData = CommonArgs.LatLngData()

    var address: String = ""

  }

}
