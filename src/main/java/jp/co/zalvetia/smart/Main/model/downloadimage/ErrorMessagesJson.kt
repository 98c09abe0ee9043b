/*
 * Holds a list of error-message entries read from JSON; unknown keys are skipped, and an absent
 * list stays empty rather than null.
 */
package jp.co.zalvetia.smart.Main.model.downloadimage

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import kotlinx.serialization.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@Serializable
class ErrorMessagesJson {
    var errorMessages: ArrayList<GetAppMasterResult.ErrorMessages> = ArrayList()
}
