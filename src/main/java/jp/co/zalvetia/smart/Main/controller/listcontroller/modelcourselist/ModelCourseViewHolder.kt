/*
 * Fills one model-course row: shows or hides the duration text, sets the course name, and has
 * Glide load the image URL into the image view.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.modelcourselist

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils

class ModelCourseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setData(
        data: String,
        image: String,
        hourNeeds: String?,
    ) {
        LogUtils().d("$data, $image, $hourNeeds")
        val courseTime = itemView.findViewById<AppCompatTextView>(R.id.courseTime)
        // A null label removes courseTime from the layout with GONE; the else branch sets VISIBLE
        // again because a recycled row may have been hidden by an earlier bind.
        if (hourNeeds == null) {
            courseTime.visibility = View.GONE
        } else {
            courseTime.visibility = View.VISIBLE
            courseTime.text = hourNeeds
        }
        val courseText = itemView.findViewById<AppCompatTextView>(R.id.courseText)
        courseText.text = data
        val courseImage = itemView.findViewById<AppCompatImageView>(R.id.courseImage)
        Glide.with(itemView.context).load(image).into(courseImage)
    }
}
