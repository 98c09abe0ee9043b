/*
 * Reply to the airport transfer options request, with its own success and error fields. On success
 * it holds a list of options (bus routes or airport counters, with fees and direction flags) and
 * one settings object with booking margins and input rules.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

/**
 * Response for エアポートバス・空港カウンターの取得.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetAirportTransferOptionsResult : Serializable {
    /**
     * Declared here rather than inherited from ResponseArgs; null unless the JSON sets it.
     */
    var errorCode: String? = null
    var errorMessage: String? = null
    var response: GetAirportTransferOptionsResponseObject? = null
    /**
     * False by default, so a reply without this key reads as failed.
     */
    var success: Boolean = false

    /**
     * 空港送迎オプション取得成功時に返却されるJSONデータ
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetAirportTransferOptionsResponseObject : Serializable {
        /**
         * Null when the key is missing, which differs from an empty option list.
         */
        var airportTransferOptions: List<AirportTransferOptionsObject>? = null
        /**
         * Starts as a default object, so a reply without settings still forces margin checks and
         * requires a flight number.
         */
        var airportTransferSettings: AirportTransferSettingsObject = AirportTransferSettingsObject()
    }

    /**
     * 空港送迎オプション
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AirportTransferOptionsObject : Serializable {
        /**
         * 料金（オプションの料金は送迎料金とは別で発生）
         */
        var fee: Int? = null
        /**
         * 空港から利用可
         */
        var fromAirportEnabled: Boolean = false
        /**
         * ミートサービス区分
         */
        var isMeetService: Boolean = false
        /**
         * 空港まで利用可
         */
        var toAirportEnabled: Boolean = false
        /**
         * エアポート送迎オプション設定ID
         */
        var airportTransferOptionSettingId: Int = -1
        /**
         * エアポートバスの経路名称/空港名称
         */
        var airportTransferOptionName: String = ""
    }

    /**
     * 空港送迎設定
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AirportTransferSettingsObject : Serializable {
        /**
         * 何日前まで予約キャンセル可能か
         */
        var cancelDelayDays: Int = 0
        /**
         * 何時間前までキャンセル可能か
         */
        var cancelMarginTime: Int = 0
        /**
         * 空港からの送迎時のマージン時間
         */
        var fromAirportMarginTime: Int = 0
        /**
         * 何日前から予約可能か
         */
        var reservationDelayDays: Int = 0
        /**
         * タクシーシステム区分
         */
        var taxiSystemDivision: Int = 0
        /**
         * 空港への送迎時のマージン時間
         */
        var toAirportMarginTime: Int = 0
        /**
         * 乗車名（英）の入力が必要か
         */
        var userNameEnRequired: Boolean = false
        /**
         * マージン時間のチェックを強制するか
         */
        var forceMarginTimeCheck: Boolean = true
        /**
         * 便名の入力が必要か
         */
        var needsFlightNumber: Boolean = true
    }
}
