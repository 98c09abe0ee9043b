/*
 * Keeps integer keys and Date values in two separate lists, the same shape as BannerSettingValue,
 * with no enforced pairing.
 */
package jp.co.zalvetia.smart.Main.model.preferences

import java.util.ArrayList
import java.util.Date

class SettingValue {
	var key = ArrayList<Int>()
	var value = ArrayList<Date>()
}
