/*
 * Result of GetUserPreference: the common response fields plus an optional key/value pair of
 * nullable strings; Jackson skips unknown JSON keys both in the result and in the pair.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetUserPreferenceResult : CommonArgs.ResponseArgs() {
    var response: GetUserPreferenceResponse? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetUserPreferenceResponse {
        var key: String? = null
        var value: String? = null
    }
}
