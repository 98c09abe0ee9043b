/*
 * Response for card registration, with an untyped payload.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class AddTacpoCardResult: CommonArgs.ResponseArgs() {

    /**
     * As Any, Jackson binds whatever shape arrives, such as a map, or null.
     */
    var response: Any? = null
}
