/*
 * Binds favorite locations to list rows and switches each row between two modes. In normal mode,
 * tapping a row reports its position to the click listener; in edit mode, delete and drag buttons
 * appear. editMode is read during binding and by FavoriteTouchHelperCallback to enable swipes, so
 * rows already on screen keep their mode until they are rebound. The delete button and a full
 * swipe both pass through getDeleteItem to the edit listener given at construction, and the
 * adapter never removes items itself.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.favoritelist

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetFavoriteLocationResult
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity

class FavoriteViewAdapter(favoriteList: ArrayList<GetFavoriteLocationResult.Favorite>, displayType : FavoritesTopActivity.FavoritesTopDisplayType, editListener: FavoriteEditListener) : RecyclerView.Adapter<FavoriteViewAdapter.ViewHolder>() {

    // 項目列
    private var favoriteList = favoriteList
    private var displayType = displayType
    /**
     * Must be set through setOnItemClickListener before a row is tapped in normal mode, or the
     * lateinit access throws at click time.
     */
    private lateinit var listener: OnItemClickListener
    private val editListener = editListener
    var editMode = false

    override fun getItemCount(): Int {
        LogUtils().d()
        return favoriteList.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.favorite_list_row, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        LogUtils().d()
        holder.favoriteNameText.text = favoriteList[position].name
        holder.favoriteAddressText.text  = favoriteList[position].address

        // With any other display type, the arrow keeps whatever visibility the layout or an
        // earlier bind gave it.
        if (displayType == FavoritesTopActivity.FavoritesTopDisplayType.FROM_MAP) {
            // アイコンを表示
            holder.favoriteArrow.visibility = View.VISIBLE
        } else if (displayType == FavoritesTopActivity.FavoritesTopDisplayType.FROM_SIDE_MENU) {
            // アイコンを非表示
            holder.favoriteArrow.visibility = View.GONE
        }

        // Each branch sets both button visibilities and the row's click handling, so a recycled
        // view does not carry state over from the other mode.
        if (editMode) {
            holder.itemView.setOnClickListener(null)
            holder.deleteButton.visibility = View.VISIBLE
            holder.deleteButton.setOnSingleClickListener {
                // This is the same deletion path that a full swipe takes through
                // FavoriteTouchHelperCallback.onSwiped.
                getDeleteItem(position)
            }

            //タッチ用意
            holder.dragButton.visibility = View.VISIBLE
            setDragButtonOnTouchListener(holder.dragButton, holder)

        } else {
            holder.deleteButton.visibility = View.GONE
            holder.dragButton.visibility = View.GONE
            holder.itemView.setOnSingleClickListener {
                listener.onItemClickListener(it, position)
            }
        }
    }


    /**
     * Serves the delete row as the background panel and the favorite row as the sliding
     * foreground; returning true lets a left swipe go past the panel to the full-width delete.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v), FavoriteTouchHelperCallback.SwipeViewHolder {
        private val backgroundRightButtonLayout: ViewGroup = v.findViewById(R.id.deleteRow)
        private val foregroundKnobLayout: ViewGroup = v.findViewById(R.id.favoriteRow)

        override fun getBackgroundRightButtonLayout(): ViewGroup = backgroundRightButtonLayout
        override fun getForegroundKnobLayout(): ViewGroup = foregroundKnobLayout

        override fun getCanRemoveOnSwipingFromRight(): Boolean = true

        // リソース
        val favoriteNameText: TextView = v.findViewById(R.id.favoriteName)
        val favoriteAddressText: TextView = v.findViewById(R.id.favoriteAddress)
        val favoriteArrow: ImageView = v.findViewById(R.id.favoriteArrow)
        val deleteButton: ImageView = v.findViewById(R.id.deleteButton)
        // 編集画面用
        val dragButton: ImageView = v.findViewById(R.id.dragButton)
    }

    fun setOnItemClickListener(l: OnItemClickListener) {
        LogUtils().d()
        this.listener = l
    }

    /**
     * Only forwards the position to the edit listener; both the delete button and the swipe
     * callback call this.
     */
    fun getDeleteItem(position: Int) {
        LogUtils().d()
        editListener.getDeleteItem(position)
    }

    /**
     * Pressing the drag handle starts a drag through the activity's touch helper. The cast
     * requires the view's context to be a FavoritesTopActivity, and returning false leaves the
     * event to other handlers.
     */
    private fun setDragButtonOnTouchListener(dragButton: ImageView, viewHolder: ViewHolder) {
        dragButton.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val parent = v.context as FavoritesTopActivity
                parent.itemTouchHelper.startDrag(viewHolder)
            }
            false
        })
    }

    /**
     * Implemented by the owner of the data, which carries out the deletion for a row position.
     */
    interface FavoriteEditListener {
        fun getDeleteItem(position: Int)
    }

}
