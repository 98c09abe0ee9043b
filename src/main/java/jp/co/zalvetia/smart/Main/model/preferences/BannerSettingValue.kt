/*
 * Keeps integer keys and Date values in two separate lists; nothing here ties their lengths or
 * order together.
 */
package jp.co.zalvetia.smart.Main.model.preferences

import java.util.ArrayList
import java.util.Date

class BannerSettingValue {
	var key = ArrayList<Int>()
	var value = ArrayList<Date>()
}
