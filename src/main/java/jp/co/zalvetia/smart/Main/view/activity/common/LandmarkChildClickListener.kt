/*
 * Handles a click on a landmark row by looking up the landmark through the selected tab's adapter,
 * then passing its location and the landmark to the activity for an address lookup.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.view.View
import android.widget.ExpandableListView
import com.google.android.material.tabs.TabLayout
import jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist.HireOrderLandmarkListAdapter

/**
 * 乗車地 ランドマークチェックリスナー
 */
internal class LandmarkChildClickListener(
    private val tabLayout: TabLayout,
    private val activity: SelectHireLocationActivity
) : Function5<ExpandableListView, View, Int, Int, Long, Boolean> {

    override fun invoke(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        // The tag of each tab must hold a HireOrderLandmarkListAdapter with a non-null typeList,
        // or the cast or !! throws.
        val landmark = (tabLayout.getTabAt(
            tabLayout.selectedTabPosition
        )!!.tag as HireOrderLandmarkListAdapter).typeList!![groupPosition][childPosition]
        val latLng = landmark.location
        activity.getAddressByLocation(
            latLng,
            landmark
        )
        return true
    }
}
