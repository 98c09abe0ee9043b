/*
 * Serializable holder that carries back a single token string.
 */
package jp.co.zalvetia.smart.Main.model.mpn

import java.io.Serializable

class GetTokenMPNResult : Serializable {
    var token:String = ""
}
