/*
 * Switches the landmark area between a map and an expandable list as tabs are selected; a list tab
 * carries its adapter in its tag, and that adapter is attached to the list on selection.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.view.View
import android.widget.ExpandableListView
import android.widget.LinearLayout
import com.google.android.material.tabs.TabLayout
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist.HireOrderLandmarkListAdapter

/**
 * 乗車地　タブ選択時のリスナー
 */
class LandmarkTabSelectedListener(
    private val landmarkListView: ExpandableListView,
    private val landmarkMap: LinearLayout
) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        LogUtils().d()
        // A tab with id -1, the value a TabLayout tab has when no id was set, shows the map; any
        // other id shows the list.
        if (tab.id == -1) {
            landmarkListView.visibility = View.GONE
            landmarkMap.visibility = View.VISIBLE
        } else {
            landmarkListView.visibility = View.VISIBLE
            landmarkMap.visibility = View.GONE
            landmarkListView.setAdapter(tab.tag as HireOrderLandmarkListAdapter)
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        LogUtils().d()
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        LogUtils().d()
    }
}
