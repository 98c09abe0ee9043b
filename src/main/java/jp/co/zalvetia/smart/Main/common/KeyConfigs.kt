/*
 * String names of configuration keys: flags enabling YOLP geocoder, address and facility searches,
 * per-platform minimum app versions, and an announcement switch, with "1" as the value constant
 * paired with that switch.
 */
package jp.co.zalvetia.smart.Main.common

/**
 * 設定キー定義、構成
 */
class KeyConfigs {
    companion object {
        // YOLPジオコーダ API呼び出し 有効フラグ
        const val  ENABLE_YOLP_GEOCODER = "EnableYOLPgeocoder"

        // YOLP 住所API呼び出し 有効フラグ
        const val ENABLE_YOLP_ADDRESS_SEARCH = "EnableYOLPAddressSearch"

        // YOLP 施設API呼び出し 有効フラグ
        const val ENABLE_YOLP_FACILITY_SEARCH = "EnableYOLPFacilitySearch"


        const val REQUIRED_MIN_APP_VERSION_FOR_IOS = "RequiredMinAppVersionForIos"

        const val REQUIRED_MIN_APP_VERSION_FOR_ANDROID = "RequiredMinAppVersionForAndroid"

        const val SHOW_ANNOUNCEMENT_FOR_OLD_APP_USER_ON_START_USING = "ShowAnnouncementForOldAppUserOnStartUsing"
        const val VALUE_OLD_APP_USER_ON_START_USING = "1"
    }
}
