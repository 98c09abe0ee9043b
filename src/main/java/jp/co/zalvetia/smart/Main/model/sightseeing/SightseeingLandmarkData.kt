package jp.co.zalvetia.smart.Main.model.sightseeing

import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderResult

/**
 * Wraps one landmark response item together with a click flag that starts false.
 */
class SightseeingLandmarkData {
	var item = GetLandmarksForHireOrderResult.Landmarks()
	var isClick = false
}
