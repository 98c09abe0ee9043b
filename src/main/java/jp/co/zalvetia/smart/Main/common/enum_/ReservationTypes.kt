/*
 * Pairs each reservation kind with the fixed string exposed through its value property.
 */
package jp.co.zalvetia.smart.Main.common.enum_

/**
 * 予約種別
 */
enum class ReservationTypes(val value: String) {
    TAXI("CallTaxi"),
    AIRPORT_TRANSFER("AirportTransfer"),
    GOLF_PACK("GolfPack"),
    SIGHTSEEING_HIRE("SightseeingHire"),
    OTHER_HIRE("OtherHire"),
    DEFAULT("Default")
}
