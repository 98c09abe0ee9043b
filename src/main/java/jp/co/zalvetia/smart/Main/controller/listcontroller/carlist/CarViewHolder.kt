/*
 * Holds the views of one car row, looked up once when the holder is built. setData fills in only
 * the car type label from a list entry.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.carlist

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils

class CarViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
{
	/**
	 * Has no initializer here; it gets its value in the init block, which runs as part of
	 * construction.
	 */
	var gradeRow: LinearLayout
				//findViewByIdでいじれるようにxmlを参照
	var gradeText: TextView = itemView.findViewById(R.id.gradeText)
	var carDivider: View = itemView.findViewById(R.id.carDivider)
	var carImage: ImageView = itemView.findViewById(R.id.carImage)
	var carText: AppCompatTextView = itemView.findViewById(R.id.carText)
	var capacityText: AppCompatTextView = itemView.findViewById(R.id.capacityText)
	var fareText: AppCompatTextView = itemView.findViewById(R.id.fareText)
	var shipperText: AppCompatTextView = itemView.findViewById(R.id.shipperText)
	var selectCarButton: TextView = itemView.findViewById(R.id.selectCarButton)


	init{
		itemView.findViewById<LinearLayout>(R.id.gradeRow).let{
			gradeRow= it
		}
	}
	//dataはリスト側から
	fun setData(data: CarDataContainer)
	{
		LogUtils().d("setData: 車種："+data.type)
		// Only this label is written; the other looked-up views keep whatever the layout sets. The
		// text is the fixed label followed by data.type.
		carText.text = "車種："+ data.type
	}
}
