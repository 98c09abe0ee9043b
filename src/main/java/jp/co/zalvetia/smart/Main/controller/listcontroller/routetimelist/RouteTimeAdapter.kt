/*
 * Binds a list of CommonArgs.RouteCheckList stops to RecyclerView rows for editing stay times
 * along a route. The start and end positions show a heading but no stay time. Each middle row
 * shows travel and stay time, and tapping its stay row opens SelectReservationDatetimeAcrivity
 * through a stored ActivityResultLauncher, so saveLauncher has to be called before such a tap.
 * Heading and stay-title colors follow the typeName given at construction. Binding also writes
 * into the backing list by replacing a null moveTime with 0.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.routetimelist

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.common.SelectReservationDatetimeAcrivity
import java.util.Calendar
import java.util.Locale

/**
 * RouteTimeAdapter
 *
 * 滞在時間編集画面リスト
 *
 * @param request
 * @param context
 */
class RouteTimeAdapter(private var request: ArrayList<CommonArgs.RouteCheckList>,
                       private val context: Context
                        ,private val typeName: String = "SightseeingHire" //IntentのtypeName
                        ,private val headerType: Constans.HEADER_TYPE = Constans.HEADER_TYPE.SIGHTSEEING //HEADER_TYPE
):
RecyclerView.Adapter<RouteTimeAdapter.ViewHolder>() {
    /** リストの取得
     *
     * @return ArrayList<CommonArgs.RouteCheckList>
     */
    fun getList(): ArrayList<CommonArgs.RouteCheckList> {
        // Returns the adapter's own list, not a copy, so it includes the moveTime values that
        // binding has set to 0.
        return request
    }
    /** リストのセット
     *
     * @param list
     */
    fun setList(list: ArrayList<CommonArgs.RouteCheckList>) {
        // Only swaps the reference; rows bound from then on read the new list.
        request = list
    }

    /**
     * Held until a middle row's stay time is tapped; launch is called on it with a non-null
     * assertion, so a tap before saveLauncher throws.
     */
    private var launcher: ActivityResultLauncher<Intent>? = null//遷移後の処理
    /** ランチャーの保存
     *
     * @param setLauncher
     */
    fun saveLauncher(setLauncher: ActivityResultLauncher<Intent>){
        LogUtils().d()
        launcher = setLauncher
    }

    /** onCreateViewHolder
     *
     * @param parent
     * @param viewType
     * @return ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        LogUtils().d()

        //layoutからGUIの読み込み
        val inflater = LayoutInflater.from(context)
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params and leaves attaching it to the RecyclerView.
        val v = inflater.inflate(R.layout.route_time_row, parent, false)

        //リターンして表示する
        return ViewHolder(v)
    }

    /** onBindViewHolder
     *
     * @param holder
     * @param position
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The when below tries its arms in order, so a position that equals both
        // Constans.COUNT_NUMBER.ZERO.value and request.size - 1 gets the start arm, not the end
        // arm.
        LogUtils().d()

        //ViewHolder内のGUI表示を共通化するためholder.にする
        when(position){
            //コールドライブでのスタートの時
            Constans.COUNT_NUMBER.ZERO.value -> {
                //コール_移動時間表示
                holder.movementTimeRow.visibility = View.VISIBLE
                //中見出し_有効化コール
                holder.subTitleText.visibility = View.VISIBLE
                //中見出し_コール
                holder.subTitleText.text = holder.itemView.context.getString(R.string.title_callHere)
                //場所名
                holder.locationTitleText.text = request[position].pointName
                //滞在時間_無効化
                holder.stoppingTimeTextArea.visibility = View.GONE
                //画面遷移の矢印
                holder.nextArrow.visibility = View.GONE
                //移動時間（未設定なら0を保存する）
                holder.movementTimeText.text =
                    Utils.minuteToText(request[position].apply { if (moveTime == null) moveTime = 0 }.moveTime!!)
            }
            //コールドライブでのエンドの時
            request.size - 1 -> {
                //エンド_移動時間非表示
                holder.movementTimeRow.visibility = View.GONE
                //中見出し_有効化
                holder.subTitleText.visibility = View.VISIBLE
                // The end row gets the end heading and, like the start row, hides the stay area
                // and arrow; its travel row is hidden, but its moveTime is still defaulted to 0
                // below.
                holder.subTitleText.text = holder.itemView.context.getString(R.string.title_endHere)
                //場所名
                holder.locationTitleText.text = request[position].pointName
                //滞在時間_無効化
                holder.stoppingTimeTextArea.visibility = View.GONE
                //画面遷移の矢印
                holder.nextArrow.visibility = View.GONE
                //移動時間（未設定なら0を保存する）
                holder.movementTimeText.text =
                    Utils.minuteToText(request[position].apply { if (moveTime == null) moveTime = 0 }.moveTime!!)
            }
            //それ以外
            else -> {
                //移動時間表示
                holder.movementTimeRow.visibility = View.VISIBLE
                //中見出し_無効化
                holder.subTitleText.visibility = View.GONE
                // Clearing the heading keeps a recycled start or end row's heading from showing in
                // a middle row.
                holder.subTitleText.text = ""
                //場所名
                holder.locationTitleText.text = request[position].pointName
                //滞在時間_有効化
                holder.stoppingTimeTextArea.visibility = View.VISIBLE
                //画面遷移の矢印
                holder.nextArrow.visibility = View.VISIBLE
                //移動時間（未設定なら0を保存する）
                holder.movementTimeText.text =
                    Utils.minuteToText(request[position].apply { if (moveTime == null) moveTime = 0 }.moveTime!!)
                //滞在時間
                if(request[position].stopTime != -1) {
                    // When stopTime is -1, this text is cleared below.
                    holder.stoppingText.text = Utils.minuteToText(request[position].stopTime)
                } else {
                    holder.stoppingText.text = ""
                }

                //滞在時間編集画面への遷移
                holder.stoppingTimeRow.setOnSingleClickListener {
                    //送信するデータの作成
                    val sendData = SelectReservationDatetimeAcrivity.DatetimeSelectArgs(0).apply{
                        // These arguments open the picker with the date hidden and the time preset
                        // from this stop's current stay time.
                        firstFlag = true //最初の起動か

                        goneFlg = Constans.GONE_FLG.DATE_GONE//日付を非表示

                        checkSkip = false //フラグ

                        // Read when the row is tapped, so it is the row's index in the adapter at
                        // that moment, not at bind time.
                        routePositon = holder.adapterPosition //ポジション番号

                        orderTime = CommonArgs.OrderTime()
                        //日付ピッカーに値を入れる
                        val createData = Calendar.getInstance(Locale.JAPAN).apply{
                            // The date fields come from Utils.getJapanNow, read through a Calendar
                            // built with Locale.JAPAN.
                            time = Utils.getJapanNow()
                        }
                        orderTime.year   = createData.get(Calendar.YEAR)           // 年
                        // Calendar.MONTH counts from 0, so one is added to get the calendar month:
                        // 0 for January becomes 1.
                        orderTime.month  = createData.get(Calendar.MONTH) + 1      // 月
                        orderTime.day    = createData.get(Calendar.DATE)           // 日

                        //時間ピッカーに値を入れる
                        orderTime.hour   = request[position].stopTime / 60 //時
                        orderTime.minutes = request[position].stopTime % 60//分

                        explanation = ""
                        // The qualified this is needed because inside apply a bare typeName or
                        // headerType resolves to the arguments object's own property, which would
                        // assign it to itself.
                        typeName = this@RouteTimeAdapter.typeName
                        //HEADER_TYPE
                        headerType = this@RouteTimeAdapter.headerType


                        //タイトルに"滞在時間"を入れる
                        headerTitle = context.getString(R.string.title_text_stay_time)

                        maxTime = 720 //最大720分
                    }

                    //次に送るActivityの生成と引数のデータ保存
                    val intent = Intent(context, SelectReservationDatetimeAcrivity::class.java)
                    //データの追加
                    intent.putExtra(
                        "SelectReservationDatetimeActivity.SendData",
                        sendData
                    )
                    //画面に遷移
                     launcher!!.launch(intent)
                }
            }
        }
        //地点表示名のタイプ分け
        when(typeName){
            "SightseeingHire" -> {
                //文字色を赤系に変える
                holder.subTitleText.setTextColor(
                    context.resources.getColor(
                        R.color.color_EB6D80,
                        context.theme
                    ))
                // Each branch gives the heading and the stay title the same color; a typeName
                // other than these three leaves both with the color from the layout or from an
                // earlier bind.
                holder.stoppingTitleText.setTextColor(
                    context.resources.getColor(
                        R.color.color_EB6D80,
                        context.theme
                    ))
            }
            "OtherHire" -> {
                //文字色を青系に変える
                holder.subTitleText.setTextColor(
                    context.resources.getColor(
                        R.color.color_00B7DB,
                        context.theme
                    ))
                holder.stoppingTitleText.setTextColor(
                    context.resources.getColor(
                        R.color.color_00B7DB,
                        context.theme
                    ))
            }
            "GolfPack" -> {
                //文字色を緑系に変える
                holder.subTitleText.setTextColor(
                    context.resources.getColor(
                        R.color.color_00BA90,
                        context.theme
                    ))
                holder.stoppingTitleText.setTextColor(
                    context.resources.getColor(
                        R.color.color_00BA90,
                        context.theme
                    ))
            }
        }
    }

    /** getItemCount
     *
     * @return Int
     */
    override fun getItemCount(): Int {
        // The count is the size of the current backing list, so after setList it follows the new
        // list.
        LogUtils().d()
        return request.size
    }

    /** ViewHolder
     *
     * @constructor
     *
     * @param v
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        // GUIの取得
        var movementTimeRow: LinearLayout = v.findViewById(R.id.movementTimeRow)//移動時間_のエリア
        /**
         * Each view is looked up once, when the holder is created, so onBindViewHolder only sets
         * values on these references.
         */
        var movementTimeText: AppCompatTextView = v.findViewById(R.id.movementTimeText)//移動時間
        var subTitleText: AppCompatTextView = v.findViewById(R.id.subTitleText)//中見出し
        var locationTitleText: AppCompatTextView = v.findViewById(R.id.locationTitleText)//場所名
        var stoppingTimeTextArea: LinearLayout = v.findViewById(R.id.stoppingTimeTextArea)//滞在時間_のエリア
        var stoppingTitleText: AppCompatTextView = v.findViewById(R.id.stoppingTitleText)//滞在時間_
        var stoppingText: AppCompatTextView = v.findViewById(R.id.stoppingText)//滞在時間
        var stoppingTimeRow: LinearLayout = v.findViewById(R.id.stoppingTimeRow)//滞在時間
        var nextArrow: AppCompatImageView = v.findViewById(R.id.nextArrow)//矢印
    }

}
