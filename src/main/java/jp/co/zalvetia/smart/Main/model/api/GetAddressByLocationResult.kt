/*
 * Reply to the address lookup, adding to the common ResponseArgs fields a response object that
 * carries the found address text.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetAddressByLocationResult : CommonArgs.ResponseArgs() {
    var response: GetAddressByLocationResponseObject? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetAddressByLocationResponseObject {
        /**
         * Empty when the reply object has no address key.
         */
        var address: String = ""
    }
}
