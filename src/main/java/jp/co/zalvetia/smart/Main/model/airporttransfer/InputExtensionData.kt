/*
 * Holds a reservation that is being edited, as a Serializable set of mutable fields split into
 * Ouro and Fukuro groups. Every date, flag and flight code field starts at null, so each can be
 * unset as well as filled.
 */
package jp.co.zalvetia.smart.Main.model.airporttransfer

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * 編集中の予約情報を保持する
 */
class InputExtensionData : Serializable {

    /**
     * 復路も予約するか
     */
    var withFukuroOrder: Boolean = false

    /* 往路 */
    var flightDateHolderForOuro: CommonArgs.OrderTime? = null
    /**
     * A nullable Boolean, so readers must handle three states: null, true and false.
     */
    var flightDateTimeIsConfirmedForOuro: Boolean? = null

    /* 復路 */
    var flightDateHolderForFukuro: CommonArgs.OrderTime? = null
    /**
     * The Fukuro leg keeps a date holder, a date-time holder and a reserve date as separate
     * fields.
     */
    var flightDateTimeHolderForFukuro: CommonArgs.OrderTime? = null
    var flightDateTimeIsConfirmedForFukuro: Boolean? = null
    var reserveDateForFukuro: CommonArgs.OrderTime? = null

    // 復路の便名
    var flightCodeForFukuro: String? = null

}
