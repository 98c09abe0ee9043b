package jp.co.zalvetia.smart.Main.model.preferences

/**
 * Wraps one SettingValue, and each new instance creates its own.
 */
class NotificationSettings {
	var settings = SettingValue()
}
