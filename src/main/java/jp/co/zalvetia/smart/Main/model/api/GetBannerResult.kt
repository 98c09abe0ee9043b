package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * お知らせバナー情報の結果クラス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetBannerResult: CommonArgs.ResponseArgs() {
    /** お知らせバナー情報 */
    var response: ResponseBanner? = null

    /**
     * お知らせバナー情報
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResponseBanner {
        /** 配信設定ID */
        var bannerSettingId: Int = -1
        /** 事業者コード */
        var taxiCompanyCode: String = ""
        /** 表示頻度識別 */
        var frequencyType: Int = -1
        /** 開始日時 */
        var fromPeriod: String = ""
        /** 終了日時 */
        var toPeriod: String = ""
        /** タイトル */
        var title: String = ""
        /** オプションボタンタイトル */
        var optionalButtonTitle: String? = null
        /** バナー画像URL */
        var bannerURL: String? = null
        /** オプションボタンURL */
        var optionalButtonURL: String? = null
        /** オプションボタン有効フラグ */
        var optionalButtonVisible: Boolean = false
        /** 実行アクション */
        var optionalButtonAction: Int? = null

        /** 優先順位 */
        var weight: Int = -1
        /** 更新日時 */
        var updatedAt: String = ""
        /** 有効状態 */
        var enabled: Boolean = false
    }
}
