/*
 * Feeds a list view from a list of RecommendationData, one row per entry, showing each entry's
 * name and value in the recommendation_detail_row layout. The count and item come straight from
 * the list, and each row's position doubles as its id. getView fills either a new row or one
 * handed back for reuse.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.recommendationlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.sightseeing.RecommendationData

/**
 * おすすめ詳細を表示するリストクラス
 */
class RecommendationDetailAdapter (private val context: Context,
                                   private val RecommendList: ArrayList<RecommendationData>)
    : BaseAdapter(){

    /**
     * リストのサイズを取得する。
     */
    override fun getCount(): Int {
        return RecommendList.size
    }

    /**
     * リストのindexにあるアイテムを取得する。
     *@param :  index: Int
     */
    override fun getItem(index: Int): RecommendationData {
        return RecommendList[index]
    }

    /**
     * リストのindexのIDを取得する。（indexと同じ番号）
     *@param :  position: Int
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * リストのindexの表示内容を作成する。
     *@param :  position: Int
     *@param :  convertView: View?
     *@param :  parent: ViewGroup?
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        LogUtils().d( position.toString())
        // A row handed back by the list for reuse is filled again instead of inflating a new one,
        // so every field has to be set on every call.
        var convertView: View = convertView ?: LayoutInflater.from(context).inflate(R.layout.recommendation_detail_row, null)
        val recommendationNameView = convertView.findViewById<TextView>(R.id.recommendationName)
        recommendationNameView.text = RecommendList[position].name

        val recommendationValueView = convertView.findViewById<TextView>(R.id.recommendationValue)
        // A null value is written as an empty string, so a reused row does not keep the previous
        // entry's text.
        recommendationValueView.text = RecommendList[position].value ?: ""

        return convertView
    }
}
