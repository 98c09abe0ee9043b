/*
 * Fills one course row: it writes the name into courseText and has Glide load the image string
 * into courseImage.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.courselist

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils

class CourseViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    fun setData(data: String, image: String) {
        LogUtils().d("$data, $image")
        itemView.findViewById<AppCompatTextView>(R.id.courseText).text = data
        val imageView = itemView.findViewById<AppCompatImageView>(R.id.courseImage)
        // Glide loads the image off the main thread and ties the request to the item view's
        // context.
        Glide.with(itemView.context)
            .load(image)
            .into(imageView)
    }
}
