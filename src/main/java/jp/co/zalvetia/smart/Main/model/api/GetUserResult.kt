/*
 * Decoded reply for the user lookup. Unknown JSON keys are skipped, and the user data is left null
 * when the reply omits it.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetUserResult : CommonArgs.ResponseArgs() {
    var response: ResponseUser? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResponseUser : Serializable {
        var userId: Int = -1
        var passengerName: String? = null
        /**
         * Both phone fields default to an empty string rather than null, so a missing number reads
         * as empty while an explicit JSON null still comes through as null.
         */
        var phoneCountryCode: String? = ""
        var phoneNumber: String? = ""
        var userRank: Int = -1
        var rankReason: String? = null
        var email: String? = null
        var kanjiName: String? = null
        var englishName: String? = null
        var gender: Int? = null
        var birthday: String? = null
        var userRating: Double? = null
        var emailStatus: Boolean = false
        var phoneNumberStatus: Boolean = false
        var allowOrdering: Boolean = false
        var tacpoNumber: String? = null
    }
}
