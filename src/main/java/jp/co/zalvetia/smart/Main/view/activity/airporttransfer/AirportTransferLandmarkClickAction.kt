/*
 * Handles a child click in the landmark list. It takes the landmark at the clicked group and child
 * position from the shared holder, copies that landmark's latitude and longitude into a new
 * LatLngData, and passes both to the activity's getAddressByLocation.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.view.View
import android.widget.ExpandableListView

import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForAirportTransferResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

import kotlin.jvm.internal.Ref

/**
 * 空港用のランドマークリスト選択時のアクション
 *
 */
class AirportTransferLandmarkClickAction(
    private val currentSubTypesOfSelectedLandmarkType: Ref.ObjectRef<ArrayList<ArrayList<GetLandmarksForAirportTransferResult.Landmark>>>,
    private val activity: SelectAirportTransferLocationActivity
) : Function5<ExpandableListView, View, Int, Int, Long, Boolean> {
    override fun invoke(
        parent: ExpandableListView,
        view: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        // クリックされた位置の情報を取得
        val landmark = currentSubTypesOfSelectedLandmarkType.element[groupPosition][childPosition]
        // 緯度経度データ
        val polygon = CommonArgs.LatLngData()
        // This reads the same element as landmark, so the coordinates are the clicked landmark's.
        // The holder must already hold the current tab's groups, or the ArrayList indexing throws.
        polygon.lat = currentSubTypesOfSelectedLandmarkType.element[groupPosition][childPosition].location.lat
        polygon.lon = currentSubTypesOfSelectedLandmarkType.element[groupPosition][childPosition].location.lon

        activity.getAddressByLocation(polygon, landmark)
        // Returning true tells ExpandableListView that the click was handled.
        return true
    }
}
