/*
 * Feeds a list view from a list of RecommendationListData, showing each spot's name and, when
 * callbackAddButton is set, an add area that reports the tapped position. getItem returns the
 * wrapped API result held in each entry, not the entry itself. Tapping add sets the entry's
 * isClick flag and disables the area. getView reads that flag again on each bind, so the disabled
 * state survives scrolling and view reuse.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.recommendationlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotResult
import jp.co.zalvetia.smart.Main.model.sightseeing.RecommendationListData

/**
 * おすすめ画面を表示するリストクラス
 */
class RecommendationListAdapter (private val context: Context, val RecommendList: ArrayList<RecommendationListData> ,private val selectedList: ArrayList<String>)
    : BaseAdapter(){
    // 「追加」ボタンを押されたときの処理
    var callbackAddButton : ((Int) -> Unit)? = null

    /**
     * リストのサイズを取得する。
     */
    override fun getCount(): Int {
        return RecommendList.size
    }

    /**
     * リストのindexにあるアイテムを取得する。
     *@param : index: Int
     */
    override fun getItem(index: Int): GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot {
        return RecommendList[index].item
    }

    /**
     * リストのindexのIDを取得する。（indexと同じ番号）
     *@param : position: Int
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * リストのindexの表示内容を作成する。
     *@param : position: Int
     *@param : convertView: View?
     *@param : parent: ViewGroup?
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        LogUtils().d( position.toString())

        var convertView: View = convertView ?: LayoutInflater.from(context).inflate(R.layout.recommendation_list_row, null)
        val goodTextView = convertView.findViewById<TextView>(R.id.recommendationText)
        goodTextView.text = RecommendList[position].item.sightseeingSpotName

        val addButtonAreaView = convertView.findViewById<LinearLayout>(R.id.recommendationAddButtonArea)
        if(callbackAddButton != null){
            addButtonAreaView.visibility = View.VISIBLE
            val addButtonView = convertView.findViewById<TextView>(R.id.recommendationAddButton)
            // A new listener is installed on every bind because the row may be reused; it captures
            // this call's position, so the callback reports the entry the row is showing now.
            addButtonAreaView.setOnSingleClickListener{
                addButtonAreaView.isEnabled = false
                addButtonView.isEnabled = false
                // The tap is recorded on the data, not the view, so the next getView for this
                // position keeps the area disabled.
                RecommendList[position].isClick = true
                callbackAddButton!!.invoke(position)
            }
            // Both branches set enabled explicitly because a reused row may still be disabled from
            // an entry that was tapped earlier.
            if(RecommendList[position].isClick){
                addButtonAreaView.isEnabled = false
                addButtonView.isEnabled = false
            }
            else{
                addButtonAreaView.isEnabled = true
                addButtonView.isEnabled = true
            }
        }
        else{
            addButtonAreaView.visibility = View.GONE
        }

        return convertView
    }
}
