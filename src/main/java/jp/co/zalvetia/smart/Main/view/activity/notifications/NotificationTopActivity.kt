/*
 * Shows the user's notifications as a paged list that is fetched from an API, with a
 * confirm-then-mark-all-read action and a button that loads the next page. onStart and onNewIntent
 * call showNotificationList with FIRST_TIME. That call goes through getNotificationList, the
 * manager and getNotificationListCallback, then back into a success lambda on the UI thread, which
 * rebuilds the shown list and the adapter. When a page comes back full, its last item is not shown
 * but parked in args.lastNotificationItem. Its index is the paging cursor, and it is added to the
 * front of the list when the next page arrives. Args holds the list and the parked item, and is
 * saved to the Bundle through BackUpData.
 */
package jp.co.zalvetia.smart.Main.view.activity.notifications

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import java.util.ArrayList
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetNotificationListManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.SetNotificationAsReadManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.notificationlist.NotificationAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListRequest
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListResult
import jp.co.zalvetia.smart.Main.model.api.SetNotificationAsReadRequest
import jp.co.zalvetia.smart.Main.model.api.SetNotificationAsReadResult
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper

class NotificationTopActivity : BaseActivity() {

    /**
     * Assigned in onCreate and read for the app key in both API requests, so no request may start
     * before onCreate has run.
     */
    private lateinit var preferences: SharedPreferences

    private val drawerHelper = MenuDrawerHelper(this)

    /**
     * Starts disabled. A response enables it only when an unread item is added to the shown list,
     * and each FIRST_TIME load disables it again.
     */
    lateinit var setReadedAllButton: AppCompatTextView
    lateinit var notificationListView: RecyclerView
    lateinit var notificationAdapter: NotificationAdapter
    lateinit var getMoreButton: AppCompatTextView

    /**
     * Wrapper that onSaveInstanceState puts in the Bundle under KEY, and that restoreInstanceState
     * reads back to recover args.
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "NotificationTopActivity.BackUp"
        }

        var args: Args? = null
    }

    /**
     * Screen state: notificationList is exactly what the adapter shows, and lastNotificationItem
     * is the held-back last item of a full page.
     */
    class Args : Serializable {
        companion object {
            const val KEY = "NotificationTopActivity.SendData"
        }

        var notificationList: ArrayList<GetNotificationListResult.NotificationItem>? = null
        /**
         * After each response, this is non-null exactly when getMoreButton is visible. It is
         * cleared when a FIRST_TIME load starts or when a PAGING load moves it into
         * notificationList.
         */
        var lastNotificationItem: GetNotificationListResult.NotificationItem? = null
    }

    /**
     * Set in onCreate before anything else reads it; the rest of the class dereferences it with
     * !!.
     */
    var args: Args? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)

        // 保存データの復元
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.activity_notification_top)

        preferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        setTabHeader(getString(R.string.notification_top), Constans.HEADER_TYPE.NOTHING_COLOR)
        drawerHelper.initializeMenuDrawer(false)

        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }

        // The views are bound here, before onStart, because the response handler in
        // showNotificationList writes to all three.
        setReadedAllButton = findViewById(R.id.setReadedAllButton)
        setReadedAllButton.isEnabled = false

        notificationListView  = findViewById(R.id.notificationList)

        getMoreButton = findViewById(R.id.getMoreButton)
        getMoreButton.visibility = View.GONE
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // 通信中のアニメーションを停止
        Utils.dismissProgress()

        // 通知リスト更新
        showNotificationList(GetNotificationListStatus.FIRST_TIME, null)
    }

    /**
     * Runs on every start, including a return from the detail screen. It reloads the first page,
     * so a list restored from the Bundle is replaced once the response arrives.
     */
    override fun onStart() {
        super.onStart()
        showNotificationList(GetNotificationListStatus.FIRST_TIME, null)
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d("restoreInstanceState: ")
        // The saved value is cast to BackUpData and unwrapped with !!, so anything else stored
        // under this key throws. With no saved state, an empty list is used.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val backup = savedInstanceState.getSerializable(BackUpData.KEY)
            args = (backup as BackUpData?)!!.args
        } else {
            args = Args()
            args!!.notificationList = ArrayList()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        // データを保存する
        val backup = BackUpData()
        backup.args = args
        outState.putSerializable(BackUpData.KEY, backup)
    }

    /**
     * Attached from showNotificationList each time a response leaves the button enabled. On
     * confirm, the dialog shows the progress indicator, marks everything read on the server,
     * clears the app's posted system notifications and reloads from the first page.
     */
    fun setReadedAllButtonOnClickListener() {
        setReadedAllButton.setOnSingleClickListener {
            Utils.showDialog(this,
                getString(R.string.common_dialog_title_setnotificationasreadconfirm),
                getString(R.string.common_dialog_message_confirm),
                getString(R.string.btn_end), null,
                getString(R.string.btn_all_open)) { _, _ ->
                Utils.showProgress(this, layoutInflater)
                setNotificationAsRead {
                    NotificationManagerCompat.from(this).cancelAll()
                    showNotificationList(GetNotificationListStatus.FIRST_TIME, null)
                }
            }
        }
    }

    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the activity reaches STARTED. The result is only logged; the list refresh comes from
     * onStart.
     */
    private val notificationDetailActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            LogUtils().d()
        }

    /**
     * index is a position in args.notificationList. The same list instance is handed to the
     * adapter, so adapter positions and list indexes match.
     */
    fun selectNotificationCallback(index: Int) {
        val intent = Intent(this, NotificationDetailActivity::class.java)
        val nextActivityArgs = NotificationDetailActivity.Args()
        nextActivityArgs.notificationItem = args!!.notificationList!![index]
        // ２つ以上”未”読受信データがあるかどうかを調べフラグをセットする
        nextActivityArgs.isLastUnread = isOnlyReaded(nextActivityArgs.notificationItem!!.notificationIndex)
        intent.putExtra("NotificationDetailActivity.SendData", nextActivityArgs)
        notificationDetailActivityLauncher.launch(intent)
    }

    // 未読が1件もない場合はfalse
    // 未読が1件だけで、それが対象の通知である場合はfalse
    // それ以外（対象以外にも未読がある場合）はtrue
    private fun isOnlyReaded(notificationIndex: Int): Boolean {
        // Worked cases: unread indexes 5 and 9 with target 5 give true; only 5 unread with target
        // 5 gives false; no unread items give false. Only items in the shown list are counted, not
        // the parked one.
        var unreadCount = 0
        val readList = ArrayList<GetNotificationListResult.NotificationItem>()
        for (notificationItem in args!!.notificationList!!) {
            if(!notificationItem.isReaded) {
                unreadCount++
                readList.add(notificationItem)
            }
        }
        if(unreadCount > 0) {
            if(readList.size == 1 && readList[0].notificationIndex == notificationIndex) {
                return false // 未読のものが一つしかなく、それが対象の通知である場合
            }
            return true
        }
        return false
    }


    /**
     * Called each time a response parks an item, which sets the listener again on the same button.
     */
    fun getMoreButtonOnClickListener() {
        getMoreButton.setOnSingleClickListener {
            // The paging cursor is the index of the parked item, the last one fetched: the next
            // page starts after it, and the parked item is shown ahead of that page. The button is
            // visible only while an item is parked.
            showNotificationList(GetNotificationListStatus.PAGING, args!!.lastNotificationItem!!.notificationIndex)
        }
    }

    /**
     * lastId is null for FIRST_TIME and is the parked item's notificationIndex for PAGING. The
     * progress indicator shown here is dismissed in getNotificationListCallback.
     */
    fun showNotificationList(status: GetNotificationListStatus, lastId: Int?) {
        Utils.showProgress(this, layoutInflater)

        getNotificationList(status, lastId) { response ->

            if (status == GetNotificationListStatus.FIRST_TIME) {
                // リスト初期化
                args!!.notificationList = ArrayList()
                args!!.lastNotificationItem =null
                setReadedAllButton.isEnabled = false

            } else {
                // 追加取得の状況で前回20件ぶんの末尾のものは画面表示していないので表示用リストへ追加する
                if (args!!.lastNotificationItem != null) {
                    // The parked item is added before the new page's items so that display order
                    // follows fetch order.
                    args!!.notificationList!!.add(args!!.lastNotificationItem!!)
                    args!!.lastNotificationItem = null
                }
            }

            if (response.notificationLists.isNotEmpty()) {
                // 20件ぶんの末尾を特別扱いとするかの判断
                val lastId = response.notificationLists.last().notificationIndex
                response.notificationLists.forEach {
                    // Example with a page size of 20: a page of 20 shows items 1 to 19 and parks
                    // the 20th; a page of 19 shows all 19. If the total is exactly 20, the next
                    // page is empty, so the parked item is appended and nothing is parked.
                    if (it.notificationIndex == lastId && response.notificationLists.size == Constans.GET_NOTIFICATION_MAX_COUNT) {
                        // 最後が20件目の場合は表示用リストへは格納しない
                        args!!.lastNotificationItem = it
                    } else {
                        args!!.notificationList!!.add(it)
                        // すべて開封を押せるようにするかどうか
                        if(it.isReaded == false) {
                            setReadedAllButton.isEnabled = true
                        }
                    }
                }
            }

            // The adapter and the layout manager are rebuilt on every response, over the full list
            // accumulated so far.
            notificationAdapter = NotificationAdapter(args!!.notificationList!!, this)
            notificationAdapter.callback = {
                selectNotificationCallback(it)
            }
            notificationListView.adapter = notificationAdapter
            notificationListView.layoutManager = LinearLayoutManager(this)

            notificationListView.adapter?.notifyDataSetChanged()

            if (setReadedAllButton.isEnabled) {
                // すべて開封操作のクリック可能にする
                setReadedAllButtonOnClickListener()
            }

            // The button's visibility depends only on whether this response parked an item.
            if (args!!.lastNotificationItem == null) {
                // 表示用にくみ上がったリスト数が20件未満→1ページ分 もしくは 最大20件までリスト化しているのですべての更新データを取得した
                getMoreButton.visibility = View.GONE
            } else {
                // 表示用にくみ上がったリスト数が20件→まだ更新リストがあるかもしれない状態
                getMoreButton.visibility = View.VISIBLE
                getMoreButtonOnClickListener()
            }
        }
    }

    // 通知リスト取得API
    private fun getNotificationList(
            status: GetNotificationListStatus,
            lastId: Int?,
            onSuccessCallback: (GetNotificationListResult.GetNotificationListResponse) -> Unit ) {

        LogUtils().d()
        val body = GetNotificationListRequest()
        body.getNotificationList.appKey = Utils.getAppKey(preferences)
        // null on a first load. When paging, it is the parked item's index.
        body.getNotificationList.pagingIndex = lastId
        // This must match the page size in the page-full check of showNotificationList, or the
        // hold-back and "more" logic breaks.
        body.getNotificationList.maxCount = Constans.GET_NOTIFICATION_MAX_COUNT

        // 通知リスト取得API
        val manager = GetNotificationListManager(this, preferences, body) { result ->
            getNotificationListCallback(status, lastId, result, onSuccessCallback)
        }
        manager.startProcess()
    }

    private fun getNotificationListCallback(
            status: GetNotificationListStatus,
            lastId: Int?,
            result: ConnectionHelper2.Companion.Result<GetNotificationListResult>,
            onSuccessCallback: (GetNotificationListResult.GetNotificationListResponse) -> Unit ) {
        LogUtils().d()

        // Falls back to OTHER_ERROR when there is no body, for example on FAILED, so the dialog
        // lookup always has a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // The manager's callback thread is not controlled here. runOnUiThread makes the views,
        // dialogs and the success lambda run on the UI thread.
        this.runOnUiThread {
            // 通信した結果に応じた処理
            when (result.status) {
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")

                    // 通信中のアニメーションを停止
                    Utils.dismissProgress()


                    // A SUCCESS status is taken to carry a body, and success=true is taken to
                    // carry a response; either being null throws.
                    if (result.data!!.success) {
                        // HTTP通信成功の場合の処理
                        onSuccessCallback(result.data!!.response!!)

                    } else {
                        // エラーダイアログ表示
                        Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, null, errorCode),
                                Utils.getErrorMessage(this, null, errorCode),
                                getString(R.string.btn_close), null,
                                getString(R.string.btn_retry)) { _, _ ->

                            // 通信中のアニメーション
                            Utils.showProgress(this, layoutInflater)

                            // リトライ
                            getNotificationList(status, lastId, onSuccessCallback)
                        }
                    }
                }
                // Retry repeats the same status, cursor and success lambda, so a retried page
                // still prepends the parked item exactly once.
                ConnectionHelper2.Companion.Result.Status.FAILED -> {
                    val responseCode = result.responseCode
                    LogUtils().d("HTTPエラー: $responseCode")

                    // 通信中のアニメーションを停止
                    Utils.dismissProgress()

                    // エラーダイアログ表示
                    Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_close), null,
                            getString(R.string.btn_retry)) { _, _ ->

                        // 通信中のアニメーション
                        Utils.showProgress(this, layoutInflater)

                        // リトライ
                        getNotificationList(status, lastId, onSuccessCallback)
                    }
                }
                // A timeout shows a fixed connection-error title and message instead of text
                // looked up from the error code.
                ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")

                    // 通信中のアニメーションを停止
                    Utils.dismissProgress()

                    val title = getString(R.string.common_dialog_title_connecterror)
                    val msg = getString(R.string.common_dialog_message_timeout)

                    // エラーダイアログ表示
                    Utils.showErrorDialog(this, title, msg,
                            getString(R.string.btn_close), null,
                            getString(R.string.btn_retry)) { _, _ ->

                        // 通信中のアニメーション
                        Utils.showProgress(this, layoutInflater)

                        // リトライ
                        getNotificationList(status, lastId, onSuccessCallback)
                    }
                }
                else -> {}
            }
        }
    }

    // 全て既読API
    private fun setNotificationAsRead(
            onSuccessCallback: () -> Unit ) {

        LogUtils().d()
        // isAllRead=true with a null notificationIdList asks the server to mark all notifications
        // read rather than a chosen list.
        val body = SetNotificationAsReadRequest()
        body.setNotificationAsRead.appKey = Utils.getAppKey(preferences)
        body.setNotificationAsRead.isAllRead = true
        body.setNotificationAsRead.notificationIdList = null

        // 全て既読API
        val manager = SetNotificationAsReadManager(this, preferences, body) { result ->
            setNotificationAsReadCallback(result, onSuccessCallback)
        }
        manager.startProcess()
    }

    private fun setNotificationAsReadCallback(
            result: ConnectionHelper2.Companion.Result<SetNotificationAsReadResult>,
            onSuccessCallback: () -> Unit ) {
        LogUtils().d()
        // Same fallback as in the list callback: no body means OTHER_ERROR.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        this.runOnUiThread {
            // 通信した結果に応じた処理
            when (result.status) {
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")

                    // 通信中のアニメーションを停止
                    Utils.dismissProgress()

                    // A success result is taken to carry a body. onSuccessCallback is the
                    // cancel-and-reload block from setReadedAllButtonOnClickListener.
                    if (result.data!!.success) {
                        onSuccessCallback()

                    } else {
                        // エラーダイアログ表示
                        Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, null, errorCode),
                                Utils.getErrorMessage(this, null, errorCode),
                                getString(R.string.btn_close), null,
                                getString(R.string.btn_retry)) { _, _ ->

                            // 通信中のアニメーション
                            Utils.showProgress(this, layoutInflater)

                            // リトライ
                            setNotificationAsRead(onSuccessCallback)
                        }
                    }
                }
                // As in the list callback, retry repeats the whole all-read request with the same
                // continuation.
                ConnectionHelper2.Companion.Result.Status.FAILED -> {
                    val responseCode = result.responseCode
                    LogUtils().d("HTTPエラー: $responseCode")

                    // 通信中のアニメーションを停止
                    Utils.dismissProgress()

                    // エラーダイアログ表示
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_close), null,
                        getString(R.string.btn_retry)) { _, _ ->

                        // 通信中のアニメーション
                        Utils.showProgress(this, layoutInflater)

                        // リトライ
                        setNotificationAsRead(onSuccessCallback)
                    }
                }
                // The timeout dialog uses fixed strings. Any status not handled below is ignored,
                // and nothing is dismissed for it.
                ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")

                    // 通信中のアニメーションを停止
                    Utils.dismissProgress()

                    val title = getString(R.string.common_dialog_title_connecterror)
                    val msg = getString(R.string.common_dialog_message_timeout)

                    // エラーダイアログ表示
                    Utils.showErrorDialog(this, title, msg,
                            getString(R.string.btn_close), null,
                            getString(R.string.btn_retry)) { _, _ ->

                        // 通信中のアニメーション
                        Utils.showProgress(this, layoutInflater)

                        // リトライ
                        setNotificationAsRead(onSuccessCallback)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * FIRST_TIME clears the list and the parked item before adding the response. PAGING keeps the
     * list and moves the parked item onto it first.
     */
    enum class GetNotificationListStatus {
        FIRST_TIME, PAGING
    }
}
