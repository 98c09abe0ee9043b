/*
 * Builds a dialog showing a title, an image, a close icon and an optional action button from
 * properties the caller assigns before it is shown, since onCreateDialog reads them only once,
 * when the dialog is created.
 */
package jp.co.zalvetia.smart.Main.view.dialog

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener

class InstructionDialog : DialogFragment() {

    var titleText: String = ""

    var buttonText: String? = null

    var buttonListener: ((View) -> Unit)? = null

    var image: Bitmap? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())

        LogUtils().d()

        dialog.setContentView(R.layout.instruction_dialog)

        dialog.findViewById<AppCompatTextView>(R.id.title).text = titleText

        // A transparent window background lets only the layout's own drawing show around the
        // content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Copying the mutable property into a local lets the null check smart-cast it; the button
        // is made visible only when both text and listener are set, otherwise it keeps the
        // layout's visibility.
        val listener = buttonListener
        if (buttonText != null && listener != null) {
            dialog.findViewById<AppCompatTextView>(R.id.optionBtn).visibility = View.VISIBLE

            dialog.findViewById<AppCompatTextView>(R.id.optionBtn).text = buttonText

            dialog.findViewById<AppCompatTextView>(R.id.optionBtn).setOnSingleClickListener { listener(it) }
        }

        // A null image is passed through as it is, so the image view is left without a bitmap.
        dialog.findViewById<AppCompatImageView>(R.id.image).setImageBitmap(image)

        // The close icon only dismisses the dialog and never calls buttonListener.
        dialog.findViewById<AppCompatImageView>(R.id.mini_close).setOnClickListener {
            dialog.dismiss()
        }


        return dialog
    }


}
