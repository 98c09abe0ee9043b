/*
 * Response that tells whether the requested car type and a driver are available.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class CheckHireOrderAvailableResult: CommonArgs.ResponseArgs() {

    /**
     * Null when no payload is sent.
     */
    var response: CheckHireOrderAvailableResponse? = null

    /**
     * Both flags are nullable, so an absent field reads as null, which is distinct from false
     * meaning none.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class CheckHireOrderAvailableResponse {
        /*車種確認　true：有　false：無*/
        var isPosibleCarType: Boolean? = null
        /*ドライバー確認　true：有　false：無*/
        var isPosibleDriver: Boolean? = null
    }
}
