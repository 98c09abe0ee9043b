/*
 * Shows car entries in a RecyclerView, one select_cartype_row per entry. The service type name
 * given at construction picks the select button's background. The caller supplies rows through
 * setList and must register a listener with setOnItemClickListener before any row is tapped,
 * because the listener is lateinit and every bound row's click handler calls it. Each bound row
 * hands its CarDataContainer to CarViewHolder.setData for display.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.carlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener

class CarListAdapter(_typeName: String): RecyclerView.Adapter<CarViewHolder>(){


    // ここにリストデータを格納
    private var listData = ArrayList<CarDataContainer>()


    // class同士でつなぐためのリスナー(リスナーのセットは一番下)
    private lateinit var listener: OnItemClickListener

    /**
     * Fixed for the adapter's life, so every row created gets the same button drawable.
     */
    private var typeName = _typeName

    private var textColor = 0
    private var  bgColor = 0


    //リストを受け取る
    fun setList(array: ArrayList<CarDataContainer>) {
        LogUtils().d("setList: ")
        // Keeps the caller's list object itself, so later changes to it show up here; nothing here
        // notifies the RecyclerView, which is left to the caller.
        listData = array
    }
    //リストを用意
    fun getList(): ArrayList<CarDataContainer> {
        LogUtils().d("getList: ")
        // Returns the same list object held internally, so edits made through it change the rows.
        return listData
    }

    // リストの件数カウント
    override fun getItemCount(): Int {
        LogUtils().d("getItemCount: ")
        return listData.size
    }

    // セルを生成してViewHolderに渡す
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarViewHolder {
        LogUtils().d()
        val context: Context = parent.context
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(R.layout.select_cartype_row, parent, false)
        // A type name not matched below falls back to the orange button, the same one "CallTaxi"
        // uses.
        val carBtn: TextView = view.findViewById(R.id.selectCarButton)
        // 種別ごとにボタンの背景を切り替える
        when(typeName)
        {
            "AirportTransfer" ->
                carBtn.setBackgroundResource(R.drawable.sm_r_purple_btn)
            "CallTaxi" ->
                carBtn.setBackgroundResource(R.drawable.sm_r_orange_btn)
            "SightseeingHire" ->
                carBtn.setBackgroundResource(R.drawable.sm_r_red_btn)
            "OtherHire" ->
                carBtn.setBackgroundResource(R.drawable.sm_r_blue_btn)
            "GolfPack" ->
                carBtn.setBackgroundResource(R.drawable.sm_r_green_btn)
            else ->
                carBtn.setBackgroundResource(R.drawable.sm_r_orange_btn)

        }
        // View(View1, Item1, Item2等)は CarViewHolderで作ったものを使う
        return CarViewHolder(view)
    }

    // Viewをリサイクルする際に呼ばれる
    override fun onBindViewHolder(holder: CarViewHolder, position: Int) {
        LogUtils().d("onBindViewHolder: ")
        // TextViewに値をセットする(リストのposition番目を送信)
        holder.setData(listData[position])
        holder.itemView.setOnClickListener {
            // Uses the position captured at bind time; if no listener was set, reading the
            // lateinit property throws UninitializedPropertyAccessException.
            listener.onItemClickListener(it, position)
        }
    }

    fun setOnItemClickListener(l: OnItemClickListener) {
        LogUtils().d("setOnItemClickListener: ")
        // Replaces any earlier listener, so only the last one set receives clicks.
        listener = l
    }
}
