/*
 * Serializable holder for a card number, expiry and security code, each starting as a blank
 * string.
 */
package jp.co.zalvetia.smart.Main.model.mpn

import java.io.Serializable

class GetTokenMPNRequest : Serializable {
    var creditCardNumber:String = ""
    var creditCardExpiry:String = ""
    var creditCardSecurity:String = ""
}
