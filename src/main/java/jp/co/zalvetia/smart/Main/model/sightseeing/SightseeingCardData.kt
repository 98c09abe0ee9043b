package jp.co.zalvetia.smart.Main.model.sightseeing

import jp.co.zalvetia.smart.Main.model.api.GetSightseeingSpotsResult

/**
 * Holds the data for one card: a sightseeing spots response, a click flag, the card's index and a
 * maximum count.
 */
class SightseeingCardData {
	var spots = GetSightseeingSpotsResult.ResponseSightseeingSpots()
	var isClick = false
	var spotsIndex = 0
	var maxCount = 0

	constructor() {}
	/**
	 * Delegates to the empty constructor, then overwrites the defaults; spots keeps the caller's
	 * object, so changes made to it later also show here.
	 */
	constructor(currentIndex: Int, maxCount: Int, spots: GetSightseeingSpotsResult.ResponseSightseeingSpots) : this() {
		spotsIndex = currentIndex
		this.maxCount = maxCount
		this.spots = spots
	}
}
