package jp.co.zalvetia.smart.Main.model.sightseeing

import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotResult

/**
 * Wraps one recommended sightseeing spot response item together with a click flag that starts
 * false.
 */
class RecommendationListData {
	var item = GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot()
	var isClick = false
}
