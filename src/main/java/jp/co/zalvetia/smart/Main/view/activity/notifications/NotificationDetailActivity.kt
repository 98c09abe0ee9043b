/*
 * Shows the detail text of one notification and, on a fresh launch only, asks the server to mark
 * that notification as read. onCreate sets up the header and back button, then hands off to
 * restoreInstanceState, which reads Args either from saved BackUpData or from the launching
 * intent. On a fresh launch, setNotificationAsRead builds the request and starts
 * SetNotificationAsReadManager, whose result reaches setNotificationAsReadCallback on the UI
 * thread. That callback may then clear the app's status-bar notifications. onSaveInstanceState
 * stores the current Args in BackUpData so a recreated screen can redisplay the message.
 */
package jp.co.zalvetia.smart.Main.view.activity.notifications

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationManagerCompat
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.SetNotificationAsReadManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListResult
import jp.co.zalvetia.smart.Main.model.api.SetNotificationAsReadRequest
import jp.co.zalvetia.smart.Main.model.api.SetNotificationAsReadResult

class NotificationDetailActivity: BaseActivity() {

    /**
     * Payload sent in the launching intent under KEY. When isLastUnread is true, all of the app's
     * status-bar notifications are cancelled after the read request finishes.
     */
    class Args: Serializable {
        var notificationItem: GetNotificationListResult.NotificationItem? = null
        var isLastUnread: Boolean? = null

        companion object {
            const val KEY = "NotificationDetailActivity.SendData"
        }
    }

    /**
     * Saved in the instance state bundle. Whether this key is present is how restoreInstanceState
     * tells recreation apart from a new launch.
     */
    class BackUpData: Serializable {
        var args: Args? = null

        companion object {
            const val KEY = "NotificationDetailActivity.BackUp"
        }
    }

    // receive data
    private var args: Args? = null

    // view
    private lateinit var notificationMessage: AppCompatTextView

    /**
     * Must be set before restoreInstanceState runs, because setNotificationAsRead reads the app
     * key from it and passes it to the manager.
     */
    private lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_detail)
        preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        //ステータスバーの色変更
        setTabHeader(getString(R.string.notification_detail), Constans.HEADER_TYPE.NOTHING_COLOR)
        findViewById<AppCompatImageView>(R.id.menuButton).visibility = View.GONE

        // Returns RESULT_OK with a "NotificationEnd" flag added to this activity's own intent
        // before going back, so the caller can tell the screen was closed with this button.
        backButton.setOnSingleClickListener {
            this.intent.putExtra("NotificationEnd", true)
            setResult(Activity.RESULT_OK, this.intent)
            onBackPressed()
        }
        notificationMessage = findViewById(R.id.notificationMessage)

        // Must come after notificationMessage is bound, since every branch that shows text writes
        // into that view.
        restoreInstanceState(savedInstanceState)
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d("restoreInstanceState: ")

        // A saved BackUpData means the screen is being recreated, so args are restored and the
        // message shown again, but the read request is not sent again.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            // restore activity
            val backUp = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            this.args = backUp.args
            args?.notificationItem?.let { notificationMessage.text = it.notificationMmessageDetail }
        } else if (intent != null && intent.hasExtra(Args.KEY) && intent.getSerializableExtra(Args.KEY) != null) {
            // create activity
            this.args = intent.getSerializableExtra(Args.KEY) as Args

            // ここから表示ロジック
            val item = args!!.notificationItem!!
            notificationMessage.text = item.notificationMmessageDetail

            // 既読化
            setNotificationAsRead {
                // Runs once the request has finished, whatever its status, because every branch of
                // setNotificationAsReadCallback calls this callback.
                if (args!!.isLastUnread == true) {
                    NotificationManagerCompat.from(this).cancelAll()
                }
            }
        } else {
            // ここは通らないはず
            this.args = Args()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        // Saves args even when it is null or an empty Args, so a later recreation always takes the
        // restore branch.
        val backUp = BackUpData().apply {
            args = this@NotificationDetailActivity.args
        }
        outState.putSerializable(BackUpData.KEY, backUp)
    }

    private fun setNotificationAsRead(callback: () -> Unit) {
        LogUtils().d()

        val requestData = SetNotificationAsReadRequest().apply {
            // isAllRead is false, so only the single notificationIndex added below is targeted. If
            // notificationIdList is null, the safe call adds nothing.
            this.setNotificationAsRead.appKey = Utils.getAppKey(preferences)
            this.setNotificationAsRead.isAllRead = false
            this.setNotificationAsRead.notificationIdList?.add(args!!.notificationItem!!.notificationIndex)
        }

        SetNotificationAsReadManager(
            this,
            preferences,
            requestData,
            { result ->
                setNotificationAsReadCallback(result, callback)
            }
        ).startProcess()
    }

    private fun setNotificationAsReadCallback(result: ConnectionHelper2.Companion.Result<SetNotificationAsReadResult>, callback: () -> Unit) {
        LogUtils().d()

        // Switches to the UI thread before the callback, because the callback uses this activity
        // to cancel notifications.
        runOnUiThread {
            when (result.status) {
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    callback()
                }
                ConnectionHelper2.Companion.Result.Status.FAILED -> {
                    val code = result.responseCode
                    LogUtils().d("HTTPエラー: $code")
                    callback()
                }
                ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    callback()
                }
            }
        }
    }
}
