/*
 * Reply to credit card deletion: the common ResponseArgs fields plus an untyped response, with
 * unknown JSON keys ignored.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class DeleteCreditCardResult : CommonArgs.ResponseArgs() {
    var response : Any? = null
}
