/*
 * Switches the location screen between a map and a golf course list as tabs are selected. A tab
 * with id -1 shows the map and hides the list, while any other tab shows the list. Unselect and
 * reselect leave both views unchanged.
 */
package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.view.View
import android.widget.ExpandableListView
import android.widget.LinearLayout

import com.google.android.material.tabs.TabLayout

import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist.GolfCourseListAdapter

/** 選択ゴルフ場エリアの[TabLayout.OnTabSelectedListener] */
class GolfPackLocationTabSelectedListener(
    private val landmarkListView: ExpandableListView,
    private val landmarkMap: LinearLayout
) : TabLayout.OnTabSelectedListener {
    /**
     * タブが選択状態になった時のイベント
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        LogUtils().d()
        when (tab.id) {
            -1 -> {
                landmarkListView.visibility = View.GONE
                landmarkMap.visibility = View.VISIBLE
            }
            else -> {
                landmarkListView.visibility = View.VISIBLE
                landmarkMap.visibility = View.GONE
                // Rebinding on each selection makes the list show the adapter kept in the chosen
                // tab's tag, and that tag must be a GolfCourseListAdapter.
                landmarkListView.setAdapter(tab.tag as GolfCourseListAdapter)
            }
        }
    }

    /**
     * タブが未選択状態になった時のイベント
     */
    override fun onTabUnselected(tab: TabLayout.Tab) {
        LogUtils().d()
    }

    /**
     * タブが再選択された時のイベント
     */
    override fun onTabReselected(tab: TabLayout.Tab) {
        LogUtils().d()
    }
}
