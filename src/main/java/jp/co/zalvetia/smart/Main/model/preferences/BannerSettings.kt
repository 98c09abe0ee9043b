package jp.co.zalvetia.smart.Main.model.preferences

/**
 * Wraps one BannerSettingValue, and each new instance creates its own.
 */
class BannerSettings {
	var settings = BannerSettingValue()
}
