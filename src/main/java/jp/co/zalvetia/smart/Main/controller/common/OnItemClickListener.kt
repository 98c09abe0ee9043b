/*
 * A row click callback that receives the tapped view and its adapter position.
 */
package jp.co.zalvetia.smart.Main.controller.common

import android.view.View

interface OnItemClickListener {
    fun onItemClickListener(v: View, pos : Int) {
        //何もしない
    }
}
