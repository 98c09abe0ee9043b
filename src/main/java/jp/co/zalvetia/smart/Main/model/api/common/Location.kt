/*
 * Wraps one coordinate pair as a nested location object for Jackson, which skips unknown JSON
 * fields.
 */
package jp.co.zalvetia.smart.Main.model.api.common

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * 共通場所データクラス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Location : Serializable {
    var location : CommonArgs.LatLngData = CommonArgs.LatLngData()
}
