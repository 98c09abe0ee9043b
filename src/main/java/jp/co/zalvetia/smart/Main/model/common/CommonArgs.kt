/*
 * Groups serializable data holders used by screens and API models: the activity ID passed on
 * screen transitions, the success and error fields that API result classes extend, coordinates
 * convertible to a Maps LatLng, a five-part booking time, route stop entries and several
 * list-based choice sets. The nested classes do not reference one another; the outer class only
 * namespaces them.
 */
package jp.co.zalvetia.smart.Main.model.common

import com.google.android.gms.maps.model.LatLng
import java.io.Serializable

class CommonArgs : Serializable {

    /** アクティビティ遷移時データ **/
    open class BaseArgs(id: Int) : Serializable {

        // 遷移先戻り時のアクティビティID
        open var activityID : Int = id

    }

    /** APIレスポンス共通情報データ **/
    open class ResponseArgs : Serializable {

        // API結果
        var success : Boolean = false

        // エラーコード
        var errorCode : String? = null

        // エラーメッセージ
        var errorMessage : String? = null
    }

    /** APIレスポンス共通経度緯度リスト **/
    class LatLngData : Serializable {

        // 経度
        var lon : Double = 0.0

        // 緯度
        var lat : Double = 0.0

        // Route building and the free-plan screen read and write these Java-style; the JVM names keep them apart from the properties' accessors.
        @JvmName("latValue") fun getLat() = lat
        /**
         * Each of these reads or writes the same backing field as the property, so both ways of
         * access see one value.
         */
        @JvmName("lonValue") fun getLon() = lon
        @JvmName("latSet") fun setLat(value: Double) { lat = value }
        @JvmName("lonSet") fun setLon(value: Double) { lon = value }

        /**
         * Latitude goes first here although lon is declared first; an untouched instance gives
         * (0.0, 0.0).
         */
        fun toLatLng(): LatLng {
            return LatLng(lat, lon)
        }

    }

    /** 出発時の車種選択記録 **/
    class FromCarSelect : Serializable {
        var carType : Int = 0
    }

    // 予約変更
    class OrderTime : Serializable {

        // 年
        var year : Int = -1

        // 月
        var month : Int = -1

        // 日
        var day : Int = -1

        // 時
        var hour : Int = -1

        // 分
        var minutes : Int = -1

        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            if (other !is OrderTime) return false
            // Equal only when all five fields match, so two unset instances (every field -1)
            // compare equal.
            return !(other.year != year || other.month != month || other.day != day ||
                    other.hour != hour || other.minutes != minutes)
        }

    }

    // 予約変更申請（停車、経由地点到着時刻指定）
    class RouteCheckList {
        var pointName : String = ""
        var moveTime : Int? = null
        var stopTime : Int = -1
    }

    // 選択肢リスト
    class optionList {
        /**
         * Nothing here keeps the lists the same length, so any pairing by index is up to callers.
         */
        var nameList : ArrayList<String> = ArrayList()
        var acceptList : ArrayList<Int> = ArrayList()
    }

    class CourceList {
        var index : ArrayList<Int> = ArrayList()
        var courseSelectionTypeName : ArrayList<String> = ArrayList()
        var imageName : ArrayList<String> = ArrayList()
    }

    class AreaList {
        var index : ArrayList<Int> = ArrayList()
        var areaName : ArrayList<String> = ArrayList()
        var companyCode : ArrayList<String> = ArrayList()
    }

}
