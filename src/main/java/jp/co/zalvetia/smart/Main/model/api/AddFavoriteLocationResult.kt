/*
 * Response for saving a favorite location, whose payload returns a locationId.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * お気に入り登録
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AddFavoriteLocationResult : CommonArgs.ResponseArgs() {

    var response: ResponseFavorite? = null

    /**
     * locationId stays -1 when the JSON omits it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResponseFavorite {
        // ロケーションID
        var locationId: Int = -1
    }
}
