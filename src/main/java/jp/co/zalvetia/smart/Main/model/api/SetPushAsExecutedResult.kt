/*
 * Reply to the push-executed report; the response is left untyped as Any.
 */
package jp.co.zalvetia.smart.Main.model.api

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class SetPushAsExecutedResult : CommonArgs.ResponseArgs() {
    var response: Any? = null
}
