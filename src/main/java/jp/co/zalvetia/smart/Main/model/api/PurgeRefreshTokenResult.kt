/*
 * Decoded reply to a refresh token purge, using the shared response fields and ignoring unknown
 * JSON properties.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.util.Objects

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class PurgeRefreshTokenResult : CommonArgs.ResponseArgs() {
    var response: Objects? = null
}
