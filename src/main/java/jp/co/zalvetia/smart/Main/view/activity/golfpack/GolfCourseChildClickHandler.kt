/*
 * Handles a tap on a golf course row in the expandable list. It reads the GolfCourseListAdapter
 * stored as the tag of the currently selected tab and takes the course at the tapped group and
 * child positions. It then hands that course's latitude, longitude and the course itself to the
 * activity's setNextActivity.
 */
package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.view.View
import android.widget.ExpandableListView

import com.google.android.material.tabs.TabLayout

import jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist.GolfCourseListAdapter
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

import kotlin.jvm.functions.Function5

/** ゴルフ場リストChild Click時のイベントハンドラ */
class GolfCourseChildClickHandler (
    private val tabLayout: TabLayout,
    private val activity: SelectGolfPackLocationActivity
) : Function5<ExpandableListView,View,Int,Int,Long,Boolean> {
    override fun invoke(
        cxt: ExpandableListView,
        view: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        // A tab must be selected, or getTabAt yields null and the !! throws.
        val selectedTab = tabLayout.getTabAt(tabLayout.selectedTabPosition)!!
        val tabListAdapter = selectedTab.tag as GolfCourseListAdapter
        val childData = tabListAdapter.typeList!![groupPosition].golfCourses[childPosition]
        val latlngData = CommonArgs.LatLngData()
        latlngData.lat = childData.golfCourseLat
        latlngData.lon = childData.golfCourseLng
        activity.setNextActivity(latlngData, "", childData)
        return true;
    }
}
