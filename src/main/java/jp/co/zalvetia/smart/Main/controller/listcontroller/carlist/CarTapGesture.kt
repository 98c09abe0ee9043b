/*
 * Hooks into ItemTouchHelper with the drag and swipe directions given at construction, while each
 * callback only logs. onMove returns false, so a dragged row is not reordered, and a swipe changes
 * nothing. setParents stores an activity reference that stays null until it is called.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.carlist

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.common.LogUtils

public class CarTapGesture(dragDirec:Int,swipeDirec:Int)
    :
    ItemTouchHelper.SimpleCallback(dragDirec,swipeDirec)
{
    private var myParents: AppCompatActivity? = null

    fun setParents(p: AppCompatActivity) {
        myParents = p
    }

    override fun onMove(
        rv: RecyclerView,
        src: RecyclerView.ViewHolder,
        dst: RecyclerView.ViewHolder
    ): Boolean {
        LogUtils().d("onMove: ")//移動
        // Returning false tells ItemTouchHelper the move was not done, so onMoved is not expected
        // to follow.
        return false
    }

    override fun onMoved(
        rv: RecyclerView,
        src: RecyclerView.ViewHolder,
        fromPos: Int,
        dst: RecyclerView.ViewHolder,
        toPos: Int,
        x: Int,
        y: Int
    ) {
        LogUtils().d("onMoved: ")
    }

    override fun onSwiped(vh: RecyclerView.ViewHolder, direc: Int) {
        LogUtils().d("onSwiped: ")
    }
}
