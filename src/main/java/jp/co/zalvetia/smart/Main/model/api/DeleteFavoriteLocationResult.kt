/*
 * Result of DeleteFavoriteLocation: the common response fields plus a nullable response field;
 * unknown JSON keys are skipped.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.util.Objects

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class DeleteFavoriteLocationResult : CommonArgs.ResponseArgs() {
    var response: Objects? = null
}
