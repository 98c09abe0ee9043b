/*
 * Shows the selectable car types for one service kind as rows of a RecyclerView, with the kind
 * fixed by typeName. setList fills only the list that matches typeName, and getItemCount and
 * onBindViewHolder read that same list. A tap on a row reaches the listener, sometimes only after
 * a warning dialog. Car images are read from local files under
 * filesDir/Resources/<category>/<companyCode>/. setOnItemClickListener must be called before any
 * row is tapped, and for the hire kinds setList must be called before the list is laid out.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.carlist

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.co.zalvetia.smart.Main.R
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult.AirportTransferCarTypes
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult.GetCarTypesResponseObject
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult.HireCarTypesObject
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult.TaxiOrderingCarTypes

/**
 * typeName picks the branch in every method. companyCode is one folder of each image path.
 * isFreeCarTypeFare changes only the AirportTransfer fare text.
 */
class CarListAdapter2(private val typeName: String,
                      private val companyCode: String,
                      private val isFreeCarTypeFare: Boolean
) : RecyclerView.Adapter<CarViewHolder>() {

    /**
     * setList assigns only one of these three lists, so the other two stay at whatever they held
     * before.
     */
    var taxiCarTypesList: List<TaxiOrderingCarTypes>? = null
    var airportCarTypesList: List<AirportTransferCarTypes>? = null
    var hireCarTypesList: List<HireCarTypesObject>? = null

    /**
     * lateinit, so a row tapped before setOnItemClickListener has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: OnItemClickListener
    /**
     * Assigned in onCreateViewHolder, which runs before any holder it creates is bound, and then
     * used in onBindViewHolder and in the click dialogs.
     */
    private lateinit var context: Context

    fun setList(carTypes: GetCarTypesResponseObject) {
        LogUtils().d("setList: ")

        when (typeName) {
            "CallTaxi" -> {
                // Ascending by displayOrder; a null list in the response leaves this null, which
                // getItemCount reports as 0 rows.
                taxiCarTypesList = carTypes.taxiOrderingCarTypes?.sortedBy { it.displayOrder }
            }
            "SightseeingHire",
            "OtherHire",
            "GolfPack" -> {
                /** 等級がnullのタクシーと等級があるタクシーに分けられる */
                val gradeList: ArrayList<HireCarTypesObject> = ArrayList()
                // Graded types go first, in response order, and ungraded types follow. The grade
                // header logic below relies on this order, so ungraded rows always end up under
                // one trailing "other" header.
                val noGradeList: ArrayList<HireCarTypesObject> = ArrayList()
                val addList: ArrayList<HireCarTypesObject> = ArrayList()


                // When hireCarTypes is null the result is an empty list rather than null, so the
                // !! uses below still succeed.
                carTypes.hireCarTypes?.forEach {

                    if (it.hireCarTypeGradeName == null) {
                        noGradeList.add(it)
                    } else {
                        gradeList.add(it)
                    }
                }

                addList.addAll(gradeList)
                addList.addAll(noGradeList)

                hireCarTypesList = addList
            }
            "AirportTransfer" -> {
                airportCarTypesList = carTypes.airportTransferCarTypes?.sortedBy { it.displayOrder }
            }
        }
    }

    override fun getItemCount(): Int {
        LogUtils().d("getItemCount: ")
        // Only the hire branch uses !!, so for those kinds this throws if setList has not been
        // called yet.
        when (typeName) {
            "CallTaxi" -> return taxiCarTypesList?.size ?: 0
            "SightseeingHire",
            "OtherHire",
            "GolfPack" -> return hireCarTypesList!!.size
            "AirportTransfer" -> return airportCarTypesList?.size ?: 0
        }
        return -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarViewHolder {
        LogUtils().d()
        context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.select_cartype_row, parent, false)
        return CarViewHolder(view)
    }

    override fun onBindViewHolder(holder: CarViewHolder, position: Int) {
        LogUtils().d("onBindViewHolder: ")

        val contextWrapper = ContextWrapper(context)
        // Base folder for all car images; the service category and companyCode are appended below.
        val resourceDir = "${contextWrapper.filesDir}/Resources"

        when (typeName) {
            "CallTaxi" -> {
                //タクシーオーダリング
                val type = taxiCarTypesList!!.get(position)
                if (type.imageUrl != null) {
                    // Only the file name is taken from the URL, so the image must already be saved
                    // under this path. The else branch clears the image a recycled holder may
                    // still show.
                    val fileName = "$resourceDir/TaxiOrderingCarTypes/$companyCode/${Utils.getFileNameOfUrl(type.imageUrl!!)}"
                    holder.carImage.setImageURI(Uri.parse(fileName))
                } else {
                    holder.carImage.setImageDrawable(null)
                }
                holder.carText.text = type.displayName
                holder.capacityText.text = String.format("定員%s人", type.passengerUpperLimit)
                holder.fareText.text = String.format("指定料%s円", type.fare)
                // Luggage count is total capacity minus passengers; for example, capacity 6 with a
                // passenger limit of 4 shows 荷物上限2個.
                holder.shipperText.text = String.format("荷物上限%s個", type.capacity - type.passengerUpperLimit)
                holder.selectCarButton.setBackgroundResource(R.drawable.sm_r_orange_btn)
            }
            "SightseeingHire",
            "OtherHire",
            "GolfPack" -> {
                val type = hireCarTypesList!!.get(position)
                if (type.imageUrl != null) {
                    val fileName = "$resourceDir/HireCarTypes/${companyCode}/${Utils.getFileNameOfUrl(type.imageUrl!!)}"
                    holder.carImage.setImageURI(Uri.parse(fileName))
                } else {
                    holder.carImage.setImageDrawable(null)
                }

                holder.carText.text = type.hireCarTypeName
                holder.capacityText.text = String.format("定員%s人", type.maxPassengersCapacity)
                // The content of priceOrverwriteText is never shown: a non-null value only reveals
                // a fixed string resource, and null hides the fare line.
                if (type.priceOrverwriteText == null) {
                    holder.fareText.visibility = View.GONE
                } else {
                    holder.fareText.visibility = View.VISIBLE
                    holder.fareText.text = context.getString(R.string.text_message_Separately_fare)
                }
                holder.shipperText.text = String.format("荷物上限%s個", type.maxLuggareCapacity)
                when (typeName) {
                    "SightseeingHire" -> holder.selectCarButton.setBackgroundResource(R.drawable.sm_r_red_btn)
                    "OtherHire" -> holder.selectCarButton.setBackgroundResource(R.drawable.sm_r_blue_btn)
                    "GolfPack" -> holder.selectCarButton.setBackgroundResource(R.drawable.sm_r_green_btn)
                }
            }
            "AirportTransfer" -> {
                //空港送迎
                val type = airportCarTypesList!!.get(position)
                if (type.imageUrl != null) {
                    val fileName = "$resourceDir/AirportTransferCarTypes/$companyCode/${Utils.getFileNameOfUrl(type.imageUrl!!)}"
                    holder.carImage.setImageURI(Uri.parse(fileName))
                } else {
                    holder.carImage.setImageDrawable(null)
                }
                holder.carText.text = type.displayName
                holder.capacityText.text = String.format("定員%s人", type.passengerUpperLimit)
                // A free fare shows 指定料0円 whatever type.fare holds.
                if(isFreeCarTypeFare){
                    holder.fareText.text = String.format("指定料%s円", 0)
                }else{
                    holder.fareText.text = String.format("指定料%s円", type.fare)
                }

                holder.shipperText.text = String.format("荷物上限%s個", type.capacity - type.passengerUpperLimit)
                holder.selectCarButton.setBackgroundResource(R.drawable.sm_r_purple_btn)
            }
        }

        //未設定の場合 配下の車種に等級の線を入れる
        if (typeName !in listOf<String>("SightseeingHire", "OtherHire", "GolfPack")) {
            // Non-hire kinds never show grade headers; a divider separates rows and is left off
            // only the first row.
            holder.gradeRow.visibility = View.GONE
            if (position == 0) {
                holder.carDivider.visibility = View.GONE
            } else {
                holder.carDivider.visibility = View.VISIBLE
            }
        } else {

            //等級ごとのライン
            val drawLine: Boolean =
                if (position > 0) {
                    //一つ上の車とリストの等級表示名とことなっているかを確認
                    hireCarTypesList!!.get(position - 1).hireCarTypeGradeName != hireCarTypesList!!.get(position).hireCarTypeGradeName
                } else {
                    // The first row gets a header only when it has a grade. Example: with grades
                    // [gold, gold, silver, null], headers appear at rows 0, 2 and 3, and row 3 is
                    // labelled with the "other" string.
                    hireCarTypesList!!.get(0).hireCarTypeGradeName != null
                }

            //ライン描画
            if (drawLine) {
                // A header row replaces the divider, so both visibilities are set here and in the
                // else branch, because holders are recycled between positions.
                holder.gradeRow.visibility = View.VISIBLE
                holder.carDivider.visibility = View.GONE
                val type = hireCarTypesList!!.get(position)
                //等級名がnullのものには「その他」をつける
                val text = type.hireCarTypeGradeName?: context.getString(R.string.lbl_select_cartype_other)
                holder.gradeText.text = text

                //等級名をクリックしても何もしない
                holder.gradeRow.setOnClickListener {

                }

            } else {
                holder.gradeRow.visibility = View.GONE
                holder.carDivider.visibility = View.VISIBLE
            }
        }

        //車選択ボタン
        holder.itemView.setOnSingleClickListener {
            //表示警告文が存在する場合ダイアログを表示
            if(typeName == "CallTaxi") {
                // When a warning applies, the selection is passed on only from the dialog's button
                // callback, so warningMessage must be non-null whenever showWarningMessage is
                // true. The position used is the one captured when this row was bound.
                if (taxiCarTypesList!![position].showWarningMessage) {
                    Utils.showDialog(
                        context,
                        context.getString(R.string.common_dialog_title_info),
                        taxiCarTypesList!![position].warningMessage!!,
                        context.getString(R.string.btn_close),
                        { dialog, which -> listener.onItemClickListener(it, position) }
                    )
                }else{
                    //車選択
                    listener.onItemClickListener(it, position)
                }
            } else if(typeName == "AirportTransfer" ) {
                // Same warning handling as CallTaxi, here for airport transfer types.
                if (airportCarTypesList!![position].showWarningMessage) {
                    Utils.showDialog(
                        context,
                        context.getString(R.string.common_dialog_title_info),
                        airportCarTypesList!![position].warningMessage!!,
                        context.getString(R.string.btn_close),
                        { dialog, which -> listener.onItemClickListener(it, position) }
                    )
                }else{
                    listener.onItemClickListener(it, position)
                }
            }else {
                //車選択
                listener.onItemClickListener(it, position)
            }
        }
    }

    /**
     * Stores the receiver of every row selection.
     */
    fun setOnItemClickListener(l: OnItemClickListener) {
        LogUtils().d("setOnItemClickListener: ")
        listener = l
    }
}
