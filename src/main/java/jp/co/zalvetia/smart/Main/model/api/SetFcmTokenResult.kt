/*
 * Reply to FCM token registration; only the inherited common response fields carry data, and
 * unknown JSON keys are ignored.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.util.Objects

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class SetFcmTokenResult : CommonArgs.ResponseArgs() {
    // Objectsクラスをモデルとする
    var response: Objects? = null
}
