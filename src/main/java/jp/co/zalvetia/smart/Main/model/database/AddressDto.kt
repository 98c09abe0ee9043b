/*
 * Holds one address and its coordinates for an order; getType turns a stored code "1"–"3" back
 * into AddressKbn, and any other code gives null.
 */
package jp.co.zalvetia.smart.Main.model.database

class AddressDto {
    var seqNo = 0
    var orderInfoNo: String = ""
    var address: String = ""
    var addressKbn: AddressKbn? = null
    var latitude = 0.0
    var longtitude = 0.0

    enum class AddressKbn(val value: String) {
        PickUp("1"),
        Destination("2"),
        TouristSpot("3");

        companion object {
            fun getType(id: String): AddressKbn? {
                return values().find { it.value == id }
            }
        }
    }
}
