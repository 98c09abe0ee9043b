/*
 * Shows the user's saved favorite locations, fetched from the server, in a RecyclerView and
 * behaves in one of two ways chosen by StartArgs.displayType. In FROM_MAP mode a tap puts the
 * chosen favorite into a RESULT_OK intent and closes the screen. In FROM_SIDE_MENU mode the user
 * can add, open, delete and drag-reorder favorites, and the changed indices are sent through
 * UpdateFavoriteLocationManager. Every network call shows a progress indicator, hands its result
 * to a callback that does UI work through runOnUiThread, and reports failures in a dialog.
 * favoriteList holds the rows on screen, while locationIndexCopyList keeps the last
 * server-confirmed order so that only moved items are sent.
 */
package jp.co.zalvetia.smart.Main.view.activity.favorites

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.DeleteFavoriteLocationManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetFavoriteLocationManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.UpdateFavoriteLocationManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.favoritelist.FavoriteTouchHelperCallback
import jp.co.zalvetia.smart.Main.controller.listcontroller.favoritelist.FavoriteViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.DeleteFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.DeleteFavoriteLocationResult
import jp.co.zalvetia.smart.Main.model.api.GetFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetFavoriteLocationResult
import jp.co.zalvetia.smart.Main.model.api.UpdateFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.UpdateFavoriteLocationResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper

class FavoritesTopActivity : BaseActivity(), OnItemClickListener, FavoriteViewAdapter.FavoriteEditListener {

    /**
     * Launch arguments, read from the intent extra stored under KEY. When that extra is absent the
     * defaults are used, so the screen opens in side-menu mode.
     */
    class StartArgs : Serializable {
        companion object {
            const val KEY = "FavoritesTopActivity.StartArgs"
        }

        var displayType = FavoritesTopDisplayType.FROM_SIDE_MENU
    }

    /**
     * Saved-state wrapper holding startArgs, so the display type survives recreation of the
     * activity.
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "FavoritesTopActivity.BackUp"
        }

        var args: StartArgs? = null
    }

    /**
     * Result payload returned to the caller in FROM_MAP mode. pickupLocation stays null when the
     * chosen favorite has none.
     */
    class ResultArgsForMap : Serializable {
        companion object {
            const val KEY = "FavoritesTopActivity.ResultArgsForMap"
        }

        var favoritePoint: Location? = null
        var pickupLocation: String? = null
    }

    enum class FavoritesTopDisplayType {
        FROM_MAP,
        FROM_SIDE_MENU
    }


    /**
     * Set by restoreInstanceState before any other use, which is why later code can dereference it
     * with !!.
     */
    private var startArgs: StartArgs? = null

    /**
     * Initialized only in FROM_SIDE_MENU mode; in map mode the menu is hidden instead.
     */
    private val drawerHelper = MenuDrawerHelper(this)

    /**
     * Rows in display order. Each successful fetch replaces it with the server list sorted by
     * index, and dragging reorders it in place. The positions passed to the click and delete
     * callbacks index into this list.
     */
    private var favoriteList = ArrayList<GetFavoriteLocationResult.Favorite>()
    /**
     * Assigned only in setFavoriteList, which first runs after the initial fetch succeeds. Mode
     * toggles and delete handling depend on it existing by then.
     */
    private lateinit var favoriteListAdapter: FavoriteViewAdapter
    /**
     * Recreated on every setFavoriteList call. Other classes can read it but not replace it.
     */
    lateinit var itemTouchHelper: ItemTouchHelper
        private set
    /**
     * Created and built once, on the first setFavoriteList call, and bound to the RecyclerView
     * present at that time.
     */
    private lateinit var favoriteTouchHelperCallback: FavoriteTouchHelperCallback
    /**
     * (locationId, index) pairs as last confirmed by the server. checkEditedItem compares the
     * renumbered list against these pairs to find which items moved.
     */
    private var locationIndexCopyList = ArrayList<LocationIndexCopy>()

    private lateinit var modeChangeButton: TextView
    private lateinit var favoriteListTitleText: TextView

    /**
     * Controls what a failed fetch does when its dialog is closed: FIRST_TIME leaves the screen,
     * while UPDATE only dismisses the dialog and keeps the current list.
     */
    enum class GetFavoriteLocationStatus {
        FIRST_TIME, UPDATE
    }

    /**
     * Lightweight copy of a favorite's id and order. Both fields stay at -1 until
     * setLocationIndexCopyList fills them.
     */
    class LocationIndexCopy {
        var locationId = -1
        var index = -1
    }


    /**
     * Restores startArgs before anything reads it, configures the header and back button, then
     * sets up the controls for the display type. Map mode hides the menu, the add button and the
     * mode button. Side-menu mode sets up the drawer and the add and mode buttons. The first fetch
     * runs last, once all views are bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.activity_favorites_top)

        // ヘッダー設定
        setTabHeader(
            getString(R.string.favorites_top),
            Constans.HEADER_TYPE.NOTHING_COLOR
        )

        // 戻るボタンの設定
        getBackButton().apply {
            // Sends the back button through onBackPressed, so the caller always receives
            // RESULT_CANCELED.
            setOnSingleClickListener {
                onBackPressed()
            }
        }

        modeChangeButton = findViewById(R.id.modeChangeButton)

        val addButtonLayout = findViewById<LinearLayout>(R.id.addButtonLayout)

        favoriteListTitleText = findViewById(R.id.favoriteListTitle)

        if (startArgs!!.displayType == FavoritesTopDisplayType.FROM_MAP){
            CommonFunction.menuHide(this)
            addButtonLayout.visibility = View.GONE
            modeChangeButton.visibility = View.GONE

            val scrollView = findViewById<NestedScrollView>(R.id.favoriteListView)
            // The margins are changed on the LayoutParams object, and assigning it back to the
            // view is what makes the new layout apply.
            val params = scrollView.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, 0, 0, 0)
            scrollView.layoutParams = params
        } else if(startArgs!!.displayType == FavoritesTopDisplayType.FROM_SIDE_MENU) {
            drawerHelper.initializeMenuDrawer(false)
            addButtonLayout.visibility = View.VISIBLE
            findViewById<TextView>(R.id.addButton).also {
                setAddButtonOnClickListener(it)
            }
            modeChangeButton.visibility = View.VISIBLE
            setModeChangeButtonOnClickListener(modeChangeButton)
        }
        // If this first fetch fails, closing the error dialog also closes the screen.
        getFavoriteLocation(GetFavoriteLocationStatus.FIRST_TIME)
    }

    /**
     * Order of precedence: BackUpData from a saved bundle, then the StartArgs intent extra, then a
     * new StartArgs whose default type is FROM_SIDE_MENU. A rotated or recreated activity
     * therefore keeps its original mode even if the intent changes.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        (LogUtils()).d()
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val backUp = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            startArgs = backUp.args
        } else {
            if (intent != null && intent.hasExtra(StartArgs.KEY) && intent.getSerializableExtra(StartArgs.KEY) != null) {
                startArgs = intent.getSerializableExtra(StartArgs.KEY) as StartArgs
            } else {
                startArgs = StartArgs()
            }
        }
    }

    /**
     * Opens the details screen in ADD mode with an empty Favorite. When that screen returns
     * RESULT_OK, favoriteDetailsActivityLauncher refetches the list.
     */
    private fun setAddButtonOnClickListener(addButton: TextView) {
        addButton.apply {
            setOnSingleClickListener {

                // お気に入り詳細画面へ遷移
                startFavoriteDetailsActivity(
                    FavoriteDetailsActivity.FavoriteDetailDisplayMode.ADD,
                    GetFavoriteLocationResult.Favorite()
                )
            }
        }
    }

    /**
     * Checks editMode at click time, so a single listener either saves the edits or enters edit
     * mode. Later calls to the no-argument overload replace this listener.
     */
    private fun setModeChangeButtonOnClickListener(modeChangeButton: TextView) {
        modeChangeButton.apply {
            setOnSingleClickListener {
                if (favoriteListAdapter.editMode) {
                    checkEditedItem()
                } else {
                    setEditMode()
                }
            }
        }
    }

    /**
     * Rebinds the mode button to the action for the mode just entered. setEditMode and
     * setNotEditMode call it after changing the adapter's editMode flag. Entering edit mode passes
     * 500 to setOnSingleClickListener, while finishing uses the default.
     */
    private fun setModeChangeButtonOnClickListener() {
        if (favoriteListAdapter.editMode) {
            modeChangeButton.apply {
                setOnSingleClickListener {
                    checkEditedItem()
                }
            }
        } else {
            modeChangeButton.apply {
                setOnSingleClickListener(500) {
                    setEditMode()
                }
            }
        }
    }

    /**
     * Builds the request from the fixed company code and the app key stored in private
     * preferences; the key is empty if it was never saved. It then shows progress and starts the
     * manager. status is carried through to the callback to decide how errors end.
     */
    private fun getFavoriteLocation(status: GetFavoriteLocationStatus) {
        LogUtils().d()
        val pref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val request = GetFavoriteLocationRequest()
        request.getFavoriteLocation.appCompanyCode = "000001"
        request.getFavoriteLocation.appKey =
            pref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()

        // プログレス表示開始
        val inflater = layoutInflater
        Utils.showProgress(this, inflater)

        // The progress indicator is dismissed before the result is handled, so it closes on every
        // status, including errors.
        val getFavoriteLocationManager = GetFavoriteLocationManager(this, pref, request) {
            // プログレス表示終了
            Utils.dismissProgress()
            getFavoriteLocationCallBack(it, status)
        }
        getFavoriteLocationManager.start()
    }

    private fun getFavoriteLocationCallBack(
        result: Result<GetFavoriteLocationResult>,
        status: GetFavoriteLocationStatus
    ) {
        (LogUtils()).d()
        // Falls back to OTHER_ERROR when the response carries no data, so the error title and
        // message lookups always get a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    // API成功時の処理
                    (LogUtils()).d("API成功:")

                    // List changes happen on the UI thread because the adapter is rebuilt from
                    // this list.
                    runOnUiThread(Runnable {
                        favoriteList = result.data!!.response!!.locations
                        // Orders rows by the server's index in ascending order; for example,
                        // indices 3, 1, 2 display as 1, 2, 3.
                        favoriteList.sortBy { it.index }
                        // The snapshot is taken after sorting, so it records exactly what the
                        // server just confirmed.
                        setLocationIndexCopyList()
                        setFavoriteList()
                    })
                } else {
                    // API失敗時の処理
                    if (result.data!!.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                        (LogUtils()).d("該当データなし: errorCode = " + result.data!!.errorCode)
                        // NOT_DATA is treated as an empty list rather than an error. Clearing both
                        // lists leads setEditButton to disable the edit button.
                        runOnUiThread {
                            favoriteList.clear()
                            locationIndexCopyList.clear()
                            setFavoriteList()
                        }
                    } else {
                        (LogUtils()).d("API失敗: errorCode = " + result.data!!.errorCode)
                        runOnUiThread(Runnable {
                            Utils.showErrorDialog(
                                this@FavoritesTopActivity,
                                Utils.getErrorTitle(this@FavoritesTopActivity, null, errorCode),
                                Utils.getErrorMessage(this@FavoritesTopActivity, null, errorCode),
                                getString(R.string.btn_close),
                                { dialog, _ ->
                                    when (status) {
                                        // On the first load there is nothing to show, so the
                                        // screen closes with RESULT_CANCELED. On a refresh the
                                        // previous list stays visible.
                                        GetFavoriteLocationStatus.FIRST_TIME -> onBackPressed()
                                        GetFavoriteLocationStatus.UPDATE -> dialog.dismiss()
                                        else -> {}
                                    }
                                })
                        })
                    }
                }
            }

            Result.Status.FAILED -> {
                //HTTP失敗時の処理
                (LogUtils()).d("HTTP失敗:")
                runOnUiThread(Runnable {
                    Utils.showErrorDialog(
                        this@FavoritesTopActivity,
                        Utils.getErrorTitle(this@FavoritesTopActivity, null, errorCode),
                        Utils.getErrorMessage(this@FavoritesTopActivity, null, errorCode),
                        getString(R.string.btn_close),
                        { dialog, _ ->
                            when (status) {
                                GetFavoriteLocationStatus.FIRST_TIME -> onBackPressed()
                                GetFavoriteLocationStatus.UPDATE -> dialog.dismiss()
                                else -> {}
                            }
                        })
                })
            }

            // Timeouts use fixed connection-error strings instead of looking up text by errorCode.
            Result.Status.TIMEOUT -> {
                //通信タイムアウト時の処理
                (LogUtils()).d("タイムアウト:")
                runOnUiThread(Runnable {
                    val title = getString(R.string.common_dialog_title_connecterror)
                    val message = getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(
                        this@FavoritesTopActivity,
                        title,
                        message,
                        getString(R.string.btn_close),
                        { dialog, _ ->
                            when (status) {
                                GetFavoriteLocationStatus.FIRST_TIME -> onBackPressed()
                                GetFavoriteLocationStatus.UPDATE -> dialog.dismiss()
                                else -> {}
                            }
                        })
                })
            }

            else -> {}
        }
    }

    /**
     * Rebuilds the snapshot from the current favoriteList. Call it only when that list matches
     * what the server holds.
     */
    private fun setLocationIndexCopyList() {
        LogUtils().d()
        locationIndexCopyList.clear()
        for (item in favoriteList) {
            val param = LocationIndexCopy()
            param.locationId = item.locationId
            param.index = item.index
            locationIndexCopyList.add(param)
        }
    }

    /**
     * Creates a new layout manager and a new adapter on every call, then forces non-edit mode. A
     * refresh therefore always leaves edit mode.
     */
    private fun setFavoriteList() {
        LogUtils().d()
        var favoriteListView = findViewById<RecyclerView>(R.id.favoriteList)

        favoriteListView.layoutManager = LinearLayoutManager(this)
        favoriteListAdapter =
            FavoriteViewAdapter(favoriteList, startArgs!!.displayType, this)
        favoriteListAdapter.setOnItemClickListener(this)
        favoriteListView.adapter = favoriteListAdapter

        // TouchHelperを追加
        if (!::favoriteTouchHelperCallback.isInitialized) {
            favoriteTouchHelperCallback = FavoriteTouchHelperCallback(favoriteListView)
            favoriteTouchHelperCallback.build()
        }

        // Must come after the adapter is assigned, because it sets editMode on that adapter.
        setNotEditMode()

        var itemTouchHelperCallback =
            object: ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    LogUtils().d("onMove")
                    val fromPosition = viewHolder.adapterPosition
                    val toPosition = target.adapterPosition

                    // favoriteList を更新
                    favoriteList.add(toPosition, favoriteList.removeAt(fromPosition))

                    // RecyclerView のアダプターに変更を通知
                    favoriteListAdapter.notifyItemMoved(fromPosition, toPosition)
                    return true
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int){
                    // スワイプ操作は無し
                }

                // With long-press dragging off, a drag starts only when some code calls startDrag
                // on itemTouchHelper.
                override fun isLongPressDragEnabled(): Boolean {
                    // 長押しドラッグはなし
                    return false
                }

                // Rebinds every row once the drop finishes, so rows refresh for their new
                // positions after the step-by-step moves.
                override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                    // favoriteList の更新完了後に notifyDataSetChanged を呼び出し
                    favoriteListAdapter.notifyDataSetChanged()
                }
            }

        // Detaches the previous helper so that only one ItemTouchHelper handles drags on the list.
        if (::itemTouchHelper.isInitialized) {
            itemTouchHelper.attachToRecyclerView(null)
        }
        itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(favoriteListView)
    }

    /**
     * Changes the button text first, then the adapter flag and rows, then rebinds the button so
     * its next click saves.
     */
    private fun setEditMode() {
        LogUtils().d()
        setCompleteButton()
        favoriteListTitleText.visibility = View.GONE

        favoriteListAdapter.editMode = true
        favoriteListAdapter.notifyDataSetChanged()

        setModeChangeButtonOnClickListener()
    }

    /**
     * Only side-menu mode shows the mode button, so map mode leaves its text untouched.
     */
    private fun setCompleteButton() {
        LogUtils().d()
        if (startArgs!!.displayType == FavoritesTopDisplayType.FROM_SIDE_MENU) {
            modeChangeButton.text = getString(R.string.btn_finish)
            modeChangeButton.setTextColor(getColor(R.color.color_EB6D80))
        }
    }

    private fun setNotEditMode() {
        LogUtils().d()
        setEditButton()
        favoriteListTitleText.visibility = View.VISIBLE

        favoriteListAdapter.editMode = false
        favoriteListAdapter.notifyDataSetChanged()

        setModeChangeButtonOnClickListener()
    }

    /**
     * An empty list leaves the edit button disabled and greyed out, since there is nothing to
     * reorder.
     */
    private fun setEditButton() {
        LogUtils().d()
        if (startArgs!!.displayType == FavoritesTopDisplayType.FROM_SIDE_MENU) {
            if (favoriteList.isEmpty()) {
                modeChangeButton.text = getString(R.string.btn_edit)
                modeChangeButton.isEnabled = false
                modeChangeButton.setTextColor(getColor(R.color.color_DEDCDC))
            } else {
                modeChangeButton.text = getString(R.string.btn_edit)
                modeChangeButton.isEnabled = true
                modeChangeButton.setTextColor(getColor(R.color.color_EB6D80))
            }
        }
    }

    /**
     * Renumbers every row to its 1-based position, then keeps only the items whose new index
     * differs from the snapshot. For example, with snapshot A:1, B:2, C:3 and the rows dragged to
     * [B, A, C], B becomes 1, A becomes 2 and C stays 3, so A and B are sent. If nothing changed,
     * edit mode ends without a request.
     */
    private fun checkEditedItem() {
        LogUtils().d()

        for (item in favoriteList) {
            // Indices are written into the shared Favorite objects before the server confirms
            // them. A failed update therefore leaves the local order in place while the snapshot
            // keeps the old values.
            item.index = favoriteList.indexOf(item) + 1
        }

        var apiParam = ArrayList<GetFavoriteLocationResult.Favorite>()

        for (itemCopy in locationIndexCopyList) {
            // Ids missing from favoriteList, such as an item deleted since the snapshot, give null
            // and are skipped. Deleting A from A:1, B:2, C:3 renumbers B and C to 1 and 2, so both
            // are sent at the next save.
            val favorite = favoriteList.firstOrNull {
                it.locationId == itemCopy.locationId && it.index != itemCopy.index
            }
            favorite?.let { apiParam.add(it) }
        }

        if (apiParam.isEmpty()) {
            setLocationIndexCopyList()
            setNotEditMode()
        } else {
            updateFavoriteLocation(apiParam)
        }
    }

    /**
     * Sends only the changed favorites, together with the same company code and app key that the
     * fetch uses.
     */
    private fun updateFavoriteLocation(locations: ArrayList<GetFavoriteLocationResult.Favorite>) {
        LogUtils().d()
        val pref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val request = UpdateFavoriteLocationRequest()
        request.updateFavoriteLocation.appCompanyCode = "000001"
        request.updateFavoriteLocation.appKey =
            pref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        request.updateFavoriteLocation.locations = locations

        // プログレス表示開始
        val inflater = layoutInflater
        Utils.showProgress(this, inflater)

        val updateFavoriteLocationManager = UpdateFavoriteLocationManager(this, pref, request) {
            // プログレス表示終了
            Utils.dismissProgress()
            updateFavoriteLocationCallBack(it)
        }
        updateFavoriteLocationManager.start()
    }

    /**
     * On success the snapshot is refreshed to the renumbered values before leaving edit mode.
     * Every failure path also leaves edit mode when its dialog is closed, but keeps the old
     * snapshot, so the same differences are detected again at the next save.
     */
    private fun updateFavoriteLocationCallBack(result: Result<UpdateFavoriteLocationResult>) {
        (LogUtils()).d()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    // API成功時の処理
                    (LogUtils()).d("API成功:")
                    runOnUiThread(Runnable {
                        setLocationIndexCopyList()
                        setNotEditMode()
                    })
                } else {
                    // API失敗時の処理
                    (LogUtils()).d("API失敗: errorCode = " + result.data!!.errorCode)
                    runOnUiThread(Runnable {
                        Utils.showErrorDialog(
                            this@FavoritesTopActivity,
                            Utils.getErrorTitle(this@FavoritesTopActivity, null, errorCode),
                            Utils.getErrorMessage(this@FavoritesTopActivity, null, errorCode),
                            getString(R.string.btn_close),
                            { _, _ -> setNotEditMode() })
                    })
                }
            }

            Result.Status.FAILED -> {
                //HTTP失敗時の処理
                (LogUtils()).d("HTTP失敗:")
                runOnUiThread(Runnable {
                    Utils.showErrorDialog(
                        this@FavoritesTopActivity,
                        Utils.getErrorTitle(this@FavoritesTopActivity, null, errorCode),
                        Utils.getErrorMessage(this@FavoritesTopActivity, null, errorCode),
                        getString(R.string.btn_close),
                        { _, _ -> setNotEditMode() })
                })
            }

            Result.Status.TIMEOUT -> {
                //通信タイムアウト時の処理
                (LogUtils()).d("タイムアウト:")
                runOnUiThread(Runnable {
                    val title = getString(R.string.common_dialog_title_connecterror)
                    val message = getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(
                        this@FavoritesTopActivity,
                        title,
                        message,
                        getString(R.string.btn_close),
                        { _, _ -> setNotEditMode() })
                })
            }

            else -> {}
        }
    }

    /**
     * Map mode returns the tapped favorite at once. Side-menu mode opens the details screen only
     * outside edit mode, so taps during reordering are ignored.
     */
    override fun onItemClickListener(v: View, position: Int) {
        LogUtils().d(position.toString())
        val favoriteItem = favoriteList.get(position)

        if (startArgs!!.displayType == FavoritesTopDisplayType.FROM_MAP) {

            returnResultForMap(favoriteItem)

        } else if (startArgs!!.displayType == FavoritesTopDisplayType.FROM_SIDE_MENU){

            if (!favoriteListAdapter.editMode) {

                startFavoriteDetailsActivity(
                    FavoriteDetailsActivity.FavoriteDetailDisplayMode.EDIT,
                    favoriteItem
                )
            }
        }
    }

    /**
     * Deletes one favorite by its locationId. The row is removed only after the server reports
     * success.
     */
    override fun getDeleteItem(position: Int){
        LogUtils().d(position.toString())
        val favoriteItem = favoriteList.get(position)
        deleteFavoriteLocation(listOf(favoriteItem.locationId))
    }

    /**
     * Only RESULT_OK carries ResultArgsForMap; backing out gives RESULT_CANCELED with no data.
     */
    private fun returnResultForMap(favoriteItem: GetFavoriteLocationResult.Favorite) {
        LogUtils().d()
        val resultArgsForMap = ResultArgsForMap()
        resultArgsForMap.favoritePoint = favoriteItem.favoritePoint
        if (favoriteItem.pickupLocation != null) {
            resultArgsForMap.pickupLocation = favoriteItem.pickupLocation
        }

        // 結果を返して画面を閉じる
        val intent = Intent().apply {
            putExtra(ResultArgsForMap.KEY, resultArgsForMap)
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun startFavoriteDetailsActivity(
        displayMode: FavoriteDetailsActivity.FavoriteDetailDisplayMode,
        favoriteItem: GetFavoriteLocationResult.Favorite) {
        LogUtils().d()
        val intent = Intent(this, FavoriteDetailsActivity::class.java)
        val args = FavoriteDetailsActivity.StartArgs().apply {
            this.displayMode = displayMode
            this.favoriteLocation = favoriteItem
        }
        // The details screen must read its arguments under this same literal key.
        intent.putExtra("FavoriteDetailsActivity.StartArgs", args)
        favoriteDetailsActivityLauncher.launch(intent)
    }

    /**
     * Registered in a property initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. Only RESULT_OK triggers a refresh, and that refresh
     * rebuilds the adapter and leaves edit mode.
     */
    private val favoriteDetailsActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                getFavoriteLocation(GetFavoriteLocationStatus.UPDATE)
            }
        }

    /**
     * Only the first id is passed to the callback, so the callback removes one row even when
     * several ids are sent.
     */
    private fun deleteFavoriteLocation(locations: List<Int>) {
        LogUtils().d()
        val pref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val request = DeleteFavoriteLocationRequest()
        request.deleteFavoriteLocation.appCompanyCode = "000001"
        request.deleteFavoriteLocation.appKey =
            pref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        request.deleteFavoriteLocation.locations = locations

        // プログレス表示開始
        val inflater = layoutInflater
        Utils.showProgress(this, inflater)

        val deleteFavoriteLocationManager = DeleteFavoriteLocationManager(this, pref, request) {
            // プログレス表示終了
            Utils.dismissProgress()
            deleteFavoriteLocationCallBack(it, locations.first())
        }
        deleteFavoriteLocationManager.start()
    }

    /**
     * On success the row with the matching id is removed and all rows are rebound. Every failure
     * path leaves the list unchanged and only rebinds the rows when the dialog is closed. The
     * index snapshot is not touched here.
     */
    private fun deleteFavoriteLocationCallBack(result: Result<DeleteFavoriteLocationResult>, locationId: Int) {
        LogUtils().d()
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    // API成功時の処理
                    runOnUiThread(
                        Runnable {
                            val removeItem = favoriteList.firstOrNull {
                                it.locationId == locationId
                            }
                            removeItem?.let {
                                favoriteList.remove(it)
                            }
                            favoriteListAdapter.notifyDataSetChanged()
                        }
                    )
                } else {
                    (LogUtils()).d("API失敗: errorCode = " + result.data!!.errorCode)
                    runOnUiThread(Runnable {
                        Utils.showErrorDialog(
                            this@FavoritesTopActivity,
                            Utils.getErrorTitle(this@FavoritesTopActivity, null, errorCode),
                            Utils.getErrorMessage(this@FavoritesTopActivity, null, errorCode),
                            getString(R.string.btn_close),
                            { _, _ -> favoriteListAdapter.notifyDataSetChanged() })
                    })
                }
            }

            Result.Status.FAILED -> {
                //HTTP失敗時の処理
                (LogUtils()).d("HTTP失敗:")
                runOnUiThread(Runnable {
                    Utils.showErrorDialog(
                        this@FavoritesTopActivity,
                        Utils.getErrorTitle(this@FavoritesTopActivity, null, errorCode),
                        Utils.getErrorMessage(this@FavoritesTopActivity, null, errorCode),
                        getString(R.string.btn_close),
                        { _, _ -> favoriteListAdapter.notifyDataSetChanged() })
                })
            }

            Result.Status.TIMEOUT -> {
                //通信タイムアウト時の処理
                (LogUtils()).d("タイムアウト:")
                runOnUiThread(Runnable {
                    val title = getString(R.string.common_dialog_title_connecterror)
                    val message = getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(
                        this@FavoritesTopActivity,
                        title,
                        message,
                        getString(R.string.btn_close),
                        { _, _ -> favoriteListAdapter.notifyDataSetChanged() })
                })
            }

            else -> {}
        }
    }

    /**
     * Only logs; no data is reloaded on resume, so the list refreshes only through the launcher's
     * RESULT_OK path.
     */
    override fun onResume() {
        (LogUtils()).d()
        super.onResume()
    }

    /**
     * Saves only startArgs. favoriteList is not saved, so a recreated activity loads it again
     * through onCreate's first fetch.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        (LogUtils()).d()
        super.onSaveInstanceState(outState)
        outState.putSerializable(
            BackUpData.KEY,
            BackUpData().apply { args = startArgs }
        )
    }

    /**
     * Finishes with RESULT_CANCELED without calling super. Every back path, including the fetch
     * error dialogs, therefore ends the screen with no result data.
     */
    override fun onBackPressed() {
        (LogUtils()).d()
        setResult(RESULT_CANCELED)
        finish()
    }

}
