/*
 * Shows one row per car of a taxi order's history detail in a RecyclerView. setList must run
 * before the list is laid out, because getItemCount dereferences the list without a null check.
 * Binding first picks a display status from the car's status code, then fills the status text,
 * radio number, phone, car type and location button from that status. Phone and location taps go
 * back to the listener with the row position. A Taiwan immediate-dispatch order then overrides the
 * row so that only the radio number shows, under a Taiwan label.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.historycarinfo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailResult

/**
 * When displayCarType is false, every row hides its car-type row.
 */
class HistoryCarInfoViewAdapter(private val listener: CurrentTaxiLocationButtonClickListener, private val displayCarType: Boolean) : RecyclerView.Adapter<HistoryCarInfoViewHolder>() {

    /**
     * Taken from the parent in onCreateViewHolder and used in binding for colors and strings.
     */
    private lateinit var context: Context

    /**
     * Stays null until setList runs, so counting or binding before that throws.
     */
    private var carInfoList: List<GetTaxiOrderHistoryDetailResult.Cars>? = null
    private var taxiCompanyCode: String = ""
    private var orderType: Int = 0

    interface CurrentTaxiLocationButtonClickListener {
        fun checkCurrentTaxiLocation(position: Int)
        fun callCarTel(position: Int)
    }

    /**
     * Replaces the data without notifying observers, so rows that are already bound keep their old
     * values until the adapter is refreshed.
     */
    fun setList(taxiCompanyCode: String, orderType: Int, carInfoList: List<GetTaxiOrderHistoryDetailResult.Cars>) {
        LogUtils().d()
        this.carInfoList = carInfoList
        this.taxiCompanyCode = taxiCompanyCode
        this.orderType = orderType
    }

    // 表示する車両の台数
    override fun getItemCount(): Int {
        LogUtils().d()
        return carInfoList!!.size
    }

    // viewが生成された時に呼ばれる
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryCarInfoViewHolder {
        LogUtils().d()

        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_history_detail_car_info, parent, false)
        return HistoryCarInfoViewHolder(view)
    }

    // ListViewと同じ
    override fun onBindViewHolder(holder: HistoryCarInfoViewHolder, position: Int) {
        LogUtils().d()

        // 台数と車の状態
        holder.numberCarText.text = String.format("%,d台目", position + 1)

        // 台湾MK＋即時配車
        val isTaiwanTaxiNow = Utils.isTaiwan(taxiCompanyCode)
                && orderType == Constans.API_ITEM_ID.ITEM_ID_TAXI_NOW.value

        // A status code that matches no entry gives null. The row then shows no status text and
        // no location button.
        var displayCarStatus = Constans.DISPLAY_CAR_STATUS.values().firstOrNull {
            // The first status entry whose code equals the car's status code wins.
            it.code == carInfoList!![position].car.carStatus
        }

        // 台湾は台数目の下の車状態表示をいじる
        if (isTaiwanTaxiNow
                && displayCarStatus?.code == Constans.DISPLAY_CAR_STATUS.FAILURE_CAR_SEARCH.code) {
            // 車がいない場合は、ステータスも「車がいない」にする
            displayCarStatus = Constans.DISPLAY_CAR_STATUS.FAILURE_CAR_SEARCH_TAIWAN
        }

        // Cleared first because holders are reused. When the status is null, the text stays empty
        // but the color from an earlier binding is kept.
        holder.carStatusText.text = ""
        displayCarStatus?.let {
            holder.carStatusText.text = it.status
            holder.carStatusText.setTextColor(context.getColor(it.color))
        }

        // 無線番号
        holder.radioNoText.text = ""
        carInfoList!![position].car.displayRadioNo?.let {
            holder.radioNoText.text = carInfoList!![position].car.displayRadioNo
        }
        // Edit icons start hidden on every bind and are shown only in the callable case below.
        holder.radioNoEdit.visibility = View.GONE

        // 車両電話番号
        holder.carTellEdit.visibility = View.GONE
        // A null phone becomes "", which fails isNotBlank below, so that row gets no call action.
        val carTel = carInfoList!![position].carTel ?: ""
        holder.carTellText.text = carTel

        holder.carTypeEdit.visibility = View.GONE

        holder.carTellRow.isClickable = false

        // Calling is offered only for a non-blank phone while the car is picking up or has
        // arrived. The other edit icons become INVISIBLE rather than GONE, so they still take up
        // space and the columns stay aligned.
        if (carTel.isNotBlank()
                && (displayCarStatus == Constans.DISPLAY_CAR_STATUS.WHILE_PICKING_UP
                        || displayCarStatus == Constans.DISPLAY_CAR_STATUS.ARRIVED)) {
            holder.carTellRow.setOnSingleClickListener {
                // The position is captured when the row is bound.
                listener.callCarTel(position)
            }
            holder.radioNoEdit.visibility = View.INVISIBLE
            holder.carTellEdit.visibility = View.VISIBLE
            holder.carTypeEdit.visibility = View.INVISIBLE
        }

        // 車種を表示しない場合
        if (!displayCarType) {
            holder.carTypeRow.visibility = View.GONE
        } else {
            holder.carTypeText.text = ""
            carInfoList!![position].carType?.let {
                holder.carTypeText.text = carInfoList!![position].carType!!.displayName
            }
        }

        // 車の状態が「お迎え中」または「到着中」
        if (displayCarStatus != null) {
            // Only the picking-up and arrived statuses show the location button; every other
            // status hides it.
            when (displayCarStatus) {
                Constans.DISPLAY_CAR_STATUS.WHILE_PICKING_UP, Constans.DISPLAY_CAR_STATUS.ARRIVED -> {
                    holder.currentTaxiLocationButton.visibility = View.VISIBLE
                    holder.currentTaxiLocationButton.setOnSingleClickListener {
                        listener.checkCurrentTaxiLocation(position)
                    }
                }
                else -> {
                    holder.currentTaxiLocationButton.visibility = View.GONE
                }
            }
        } else {
            holder.currentTaxiLocationButton.visibility = View.GONE
        }

        // 台湾MK＋即時配車は無線番号のみ表示
        if (isTaiwanTaxiNow) {
            // Runs last, so it overrides the phone, car-type and button visibility set earlier in
            // this bind.
            holder.radioNoLabel.text = context.getString(R.string.text_radioNo_taiwan)
            holder.carTellRow.visibility = View.GONE
            holder.carTypeRow.visibility = View.GONE
            holder.currentTaxiLocationButton.visibility = View.GONE
        }
    }
}
