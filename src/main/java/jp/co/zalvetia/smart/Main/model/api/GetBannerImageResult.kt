/*
 * Result of the banner image call: unknown JSON fields are ignored, and response stays null unless
 * the JSON includes it.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown =true)
class GetBannerImageResult : CommonArgs.ResponseArgs() {
    var response: ResponseBannerImage? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResponseBannerImage {
        var bannerImage: String = ""
    }
}
