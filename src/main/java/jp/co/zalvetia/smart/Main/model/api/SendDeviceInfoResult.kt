/*
 * Reply to the device info report, adding an optional minimum required app version to the common
 * response fields.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class SendDeviceInfoResult : CommonArgs.ResponseArgs() {

    @JsonIgnoreProperties(ignoreUnknown = true)
    class MinAppVersion {
        /**
         * Null when the server sends no minimum version.
         */
        var requiredMinAppVersion: String? = null
    }

    var response: MinAppVersion? = null
}
