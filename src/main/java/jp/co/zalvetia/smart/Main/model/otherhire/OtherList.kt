/*
 * Holds one mutable list of OtherRow entries, named stoppingList, which starts empty.
 */
package jp.co.zalvetia.smart.Main.model.otherhire

import java.util.ArrayList

class OtherList {
	var stoppingList = ArrayList<OtherRow>()
}
