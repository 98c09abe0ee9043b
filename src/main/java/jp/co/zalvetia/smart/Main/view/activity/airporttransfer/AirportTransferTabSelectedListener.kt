/*
 * Switches the screen between the landmark map and the landmark list as tabs are chosen. The map
 * tab shows the map and hides the list. Any other tab id is matched against landmarkTypeId. That
 * type's landmarks are regrouped by the activity's extractSubTypes and stored in the shared
 * holder. They are then set on the adapter, and the list is shown with its first group expanded.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.view.View
import android.widget.ExpandableListView
import android.widget.LinearLayout

import com.google.android.material.tabs.TabLayout

import java.util.ArrayList

import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist.AirportTransferLandmarkListAdapter
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForAirportTransferResult

import kotlin.jvm.internal.Ref

class AirportTransferTabSelectedListener(
    /** マップ用タブのID */
    private val mapTabId: Int,
    /** ランドマークリストViewフィールド */
    private val landmarkListView: ExpandableListView,
    /** ランドマークマップViewフィールド */
    private val landmarkMap: LinearLayout,
    /** ランドマーク種別のリスト */
    private val landmarkTypes: List<GetLandmarksForAirportTransferResult.LandmarkType>,
    /**
     * タブで選択されたランドマーク種別の小分類ごとのランドマークリスト
     */
    private val currentSubTypesOfSelectedLandmarkType: Ref.ObjectRef<ArrayList<ArrayList<GetLandmarksForAirportTransferResult.Landmark>>>,
    /** 親のアクティビティ */
    private val activity: SelectAirportTransferLocationActivity,
    /** ランドマークリスト画面のリストを表示するためのアダプタ */
    private val simpleAdapter: AirportTransferLandmarkListAdapter
) :
    TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab) {
        LogUtils().d("onTabSelected: ")
        // This check comes first, so a landmark type whose id equals mapTabId never reaches the
        // list branch.
        if (tab.id == mapTabId) {
            // マップ用タブ選択
            landmarkListView.visibility = View.GONE
            landmarkMap.visibility = View.VISIBLE
        } else {
            // リスト用タブ選択
            landmarkListView.visibility = View.VISIBLE
            landmarkMap.visibility = View.GONE
            // 押されたタブのランドマーク種別を取得
            val type = landmarkTypes.firstOrNull { it.landmarkTypeId == tab.id }!!
            // firstOrNull followed by !! throws NullPointerException when no type has tab.id. The
            // holder's element is replaced rather than edited, so a click action holding this Ref
            // indexes the new tab's groups.
            currentSubTypesOfSelectedLandmarkType.element =
                activity.extractSubTypes(type.landmarks)
            // リストを更新し先頭グループを開く
            simpleAdapter.typeList = currentSubTypesOfSelectedLandmarkType.element
            simpleAdapter.notifyDataSetChanged()
            // This expects extractSubTypes to have returned at least one group for the chosen
            // type.
            landmarkListView.expandGroup(0)
        }
    }

    /**
     * Unselect and reselect only log, so reselecting a list tab does not rebuild its list.
     */
    override fun onTabUnselected(tab: TabLayout.Tab?) {
        LogUtils().d("onTabUnselected: ")
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        LogUtils().d("onTabReselected: ")
    }
}
