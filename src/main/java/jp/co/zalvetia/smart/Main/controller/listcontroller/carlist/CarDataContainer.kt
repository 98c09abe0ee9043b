package jp.co.zalvetia.smart.Main.controller.listcontroller.carlist

/**
 * One row of CarListAdapter. CarViewHolder shows type after "車種：".
 */
class CarDataContainer {
	var type = ""
}
