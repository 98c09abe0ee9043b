package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import java.util.ArrayList
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.sightseeing.RecommendationData

/**
 * Keeps the recommended sightseeing spots and adds a chosen one to the route order of the dispatch
 * request held in args.
 */
class CreateCourseActivity : BaseActivity() {

    // 引数を持ち回るためのプロパティ
    private var args: Args? = null

    // おすすめ観光スポット一覧
    internal var recommendSightseeingSpots = ArrayList<GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot>()

    /**
     * 詳細情報ダイアログを表示。
     *
     * @param position 現在の選択リストアイテムの位置
     */
    private fun startRecommendationDetailActivity(position: Int) {
        LogUtils().d()
        val recommendationList = ArrayList<RecommendationData>()
        // position must be a valid index into recommendSightseeingSpots, or this throws
        // IndexOutOfBoundsException. Each row pairs a label string resource with the spot's value.
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspotname), recommendSightseeingSpots[position].sightseeingSpotName))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_genrename), recommendSightseeingSpots[position].genreName))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspotlat), recommendSightseeingSpots[position].sightseeingSpotLat.toString()))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspotlng), recommendSightseeingSpots[position].sightseeingSpotLng.toString()))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_pref), recommendSightseeingSpots[position].pref))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_county), recommendSightseeingSpots[position].county))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_city), recommendSightseeingSpots[position].city))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_otheraddress), recommendSightseeingSpots[position].otherAddress))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_buildingname), recommendSightseeingSpots[position].buildingName))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspottell1), recommendSightseeingSpots[position].sightseeingSpotTell1))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspottellremarks1), recommendSightseeingSpots[position].sightseeingSpotTellRemarks1))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspottell2), recommendSightseeingSpots[position].sightseeingSpotTell2))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspottellremarks2), recommendSightseeingSpots[position].sightseeingSpotTellRemarks2))
        var sightseeingSpotStatusStr = ""
        // Status 1 shows the closed label; any other value, including null, shows the survival
        // label.
        when (recommendSightseeingSpots[position].sightseeingSpotStatus) {
            // 1:廃業
            1 -> sightseeingSpotStatusStr = getString(R.string.lbl_recommendation_closed)
            // 上記以外:生存
            else -> sightseeingSpotStatusStr = getString(R.string.lbl_recommendation_survival)
        }
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_sightseeingspotstatus), sightseeingSpotStatusStr))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_traffic), recommendSightseeingSpots[position].traffic))
        // The near-station row is always added, with an empty value when isNearStation is false,
        // so the row list keeps the same length for every spot.
        var isNearstationStr = ""
        if (recommendSightseeingSpots[position].isNearStation) {
            isNearstationStr = getString(R.string.lbl_recommendation_near_station)
        }
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_isNearstation), isNearstationStr))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_businessperiod), recommendSightseeingSpots[position].businessPeriod))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_businesshours), recommendSightseeingSpots[position].businessHours))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_closedday), recommendSightseeingSpots[position].closedDay))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_closeddayremarks), recommendSightseeingSpots[position].closedDayRemarks))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_fee), recommendSightseeingSpots[position].fee))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_feeremarks), recommendSightseeingSpots[position].feeRemarks))
        var creditCardStr = ""
        // Credit card 0 shows "impossible" and 1 shows "possible". Any other value, including
        // null, shows the no-information label.
        when (recommendSightseeingSpots[position].creditCard) {
            // ０無
            0 -> creditCardStr = getString(R.string.lbl_recommendation_impossible)
            // １有
            1 -> creditCardStr = getString(R.string.lbl_recommendation_possible)
            // 上記以外:不明
            else -> creditCardStr = getString(R.string.lbl_recommendation_no_information)
        }
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_creditcard), creditCardStr))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_isexistparking),
                if (recommendSightseeingSpots[position].isExistParking)
                    getString(R.string.lbl_recommendation_ari)
                else
                    getString(R.string.lbl_recommendation_nashi)))
        // A null parking count gives an empty value; otherwise the count is followed by the unit
        // label, e.g. 20 becomes "20" plus the unit string.
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_numberparkinglots),
                if (recommendSightseeingSpots[position].numberParkingLots != null)
                    recommendSightseeingSpots[position].numberParkingLots.toString() + getString(R.string.lbl_recommendation_unit)
                else
                    ""
        ))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_parkingfee), recommendSightseeingSpots[position].parkingFee))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_parkingfeedetail), recommendSightseeingSpots[position].parkingFeeDetail))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_parkingfeeremarks), recommendSightseeingSpots[position].parkingFeeRemarks))
        recommendationList.add(RecommendationData(getString(R.string.lbl_recommendation_copy), recommendSightseeingSpots[position].copy))
        val recommendationDetailDialog = RecommendationDetailDialog()
        // The dialog cannot be dismissed with back or an outside touch; it has to be closed from
        // its own controls.
        recommendationDetailDialog.setCancelable(false)
        recommendationDetailDialog.setRecommendList(recommendationList)
        // The class simple name is used as the fragment tag.
        recommendationDetailDialog.show(supportFragmentManager, RecommendationDetailDialog::class.simpleName)
    }

    /**
     * おすすめ観光スポットをルートスポットに追加
     */
    private fun setRouteSpotsRecommendation(recommendSightseeingSpot: GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot) {
        LogUtils().d()
        // 観光スポット
        val sightseeingSpot = HireOrderDispatchRequest.HireSightseeingSpot()
        // Name, codes, prefecture and coordinates fall back to "" or 0.0 when missing. The fields
        // from county onward are copied as they are, so nulls pass through to the request.
        sightseeingSpot.mappleCode = recommendSightseeingSpot.mappleCode ?: ""
        sightseeingSpot.sightseeingSpotName = recommendSightseeingSpot.sightseeingSpotName ?: ""
        sightseeingSpot.genreCode = recommendSightseeingSpot.genreCode ?: ""
        sightseeingSpot.genreName = recommendSightseeingSpot.genreName ?: ""
        sightseeingSpot.sightseeingSpotLat = recommendSightseeingSpot.sightseeingSpotLat ?: 0.toDouble()
        sightseeingSpot.sightseeingSpotLng = recommendSightseeingSpot.sightseeingSpotLng ?: 0.toDouble()
        sightseeingSpot.pref = recommendSightseeingSpot.pref ?: ""
        sightseeingSpot.county = recommendSightseeingSpot.county
        sightseeingSpot.city = recommendSightseeingSpot.city
        sightseeingSpot.otherAddress = recommendSightseeingSpot.otherAddress
        sightseeingSpot.buildingName = recommendSightseeingSpot.buildingName
        sightseeingSpot.sightseeingSpotTell1 = recommendSightseeingSpot.sightseeingSpotTell1
        sightseeingSpot.sightseeingSpotTellRemarks1 = recommendSightseeingSpot.sightseeingSpotTellRemarks1
        sightseeingSpot.sightseeingSpotTell2 = recommendSightseeingSpot.sightseeingSpotTell2
        sightseeingSpot.sightseeingSpotTellRemarks2 = recommendSightseeingSpot.sightseeingSpotTellRemarks2
        sightseeingSpot.sightseeingSpotStatus = recommendSightseeingSpot.sightseeingSpotStatus ?: 0
        sightseeingSpot.traffic = recommendSightseeingSpot.traffic
        sightseeingSpot.isNearStation = recommendSightseeingSpot.isNearStation
        sightseeingSpot.businessPeriod = recommendSightseeingSpot.businessPeriod
        sightseeingSpot.businessHours = recommendSightseeingSpot.businessHours
        sightseeingSpot.closedDay = recommendSightseeingSpot.closedDay
        sightseeingSpot.closedDayRemarks = recommendSightseeingSpot.closedDayRemarks
        sightseeingSpot.fee = recommendSightseeingSpot.fee
        sightseeingSpot.feeRemarks = recommendSightseeingSpot.feeRemarks
        sightseeingSpot.creditCard = recommendSightseeingSpot.creditCard
        sightseeingSpot.isExistParking = recommendSightseeingSpot.isExistParking
        sightseeingSpot.numberParkingLots = recommendSightseeingSpot.numberParkingLots
        sightseeingSpot.parkingFee = recommendSightseeingSpot.parkingFee
        sightseeingSpot.parkingFeeDetail = recommendSightseeingSpot.parkingFeeDetail
        sightseeingSpot.parkingFeeRemarks = recommendSightseeingSpot.parkingFeeRemarks
        sightseeingSpot.copy = recommendSightseeingSpot.copy
        sightseeingSpot.introduction = recommendSightseeingSpot.introduction
        sightseeingSpot.pictureUrl1 = recommendSightseeingSpot.pictureUrl1
        sightseeingSpot.pictureOrientation1 = recommendSightseeingSpot.pictureOrientation1
        sightseeingSpot.pictureUrl2 = recommendSightseeingSpot.pictureUrl2
        sightseeingSpot.pictureOrientation2 = recommendSightseeingSpot.pictureOrientation2
        sightseeingSpot.pictureUrl3 = recommendSightseeingSpot.pictureUrl3
        sightseeingSpot.pictureOrientation3 = recommendSightseeingSpot.pictureOrientation3
        sightseeingSpot.pictureUrl4 = recommendSightseeingSpot.pictureUrl4
        sightseeingSpot.pictureOrientation4 = recommendSightseeingSpot.pictureOrientation4
        // LocationSet
        val locationSet = HireOrderDispatchRequest.LocationSet()
        // The display address is the spot name, while the address line below is the joined
        // prefecture, county, city, other address and building name.
        locationSet.displayAddress = recommendSightseeingSpot.sightseeingSpotName ?: ""
        locationSet.address = recommendSightseeingSpot.pref + recommendSightseeingSpot.county +
                recommendSightseeingSpot.city + recommendSightseeingSpot.otherAddress +
                recommendSightseeingSpot.buildingName
        // Missing coordinates become 0.0 here as well, so the location point matches the
        // sightseeing spot data.
        locationSet.locationPoint.location.lat = recommendSightseeingSpot.sightseeingSpotLat ?: 0.toDouble()
        locationSet.locationPoint.location.lon = recommendSightseeingSpot.sightseeingSpotLng ?: 0.toDouble()
        // A spot added from a recommendation carries no memo and is not marked as a landmark.
        locationSet.setMemo(null)
        locationSet.landmark = false
        locationSet.landmarkId = null
        // ルートスポット
        val routeSpot = HireOrderDispatchRequest.RouteSpots()
        // orderOfVisit is computed before the add below, so the new spot gets the next 1-based
        // position: with 3 spots already in the route it becomes 4. Moving this after the add
        // would skip a number. Throws if args, the dispatch request or originalRouteOrder is null.
        routeSpot.orderOfVisit = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size + 1
        routeSpot.stayMinutes = -1
        routeSpot.transitMinutes = null
        routeSpot.spot = locationSet
        routeSpot.hireSightseeingSpot = sightseeingSpot
        // 追加
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.add(routeSpot)
    }

}
