/*
 * Serializable argument object, stored under KEY, that records which drawer destination to move
 * to; willMoveTo stays null until it is assigned.
 */
package jp.co.zalvetia.smart.Main.view.drawer

import java.io.Serializable

class ActivityWithDrawerCancelArgs: Serializable{
    companion object{
        const val KEY: String = "ActivityWithDrawerCancelArgs"
    }


    var willMoveTo: WillMoveTo? = null

    enum class WillMoveTo {
        Taxi,
        AirportTransfer,
        Notifications,
        History,
        HireGolf,
        HireOther,
        HireSightSeeing,
        Rentacar,
        Favorite,
        FareSearch,
        Payment,
        CompanyInfo,
        CallServiceCenter,
        Notice,
        Manual,
        AppInfo
    }
}
