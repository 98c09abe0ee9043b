/*
 * Adds debounce wrappers to views, list views, an EditText, a Switch and a GoogleMap. Each
 * function first works out its caller's file and line from the current stack trace for log
 * messages, then installs the platform listener, which forwards events to the given callback. The
 * time-window variants keep a pushedAt timestamp inside the listener closure and drop events that
 * arrive within delayTime ms of the last accepted one. The "Disabled" variants instead set
 * isEnabled to false and post a main-looper task that re-enables the view after delayTime. Passing
 * a null listener, where allowed, removes the platform listener.
 */
package jp.co.zalvetia.smart.Main.extension

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import jp.co.zalvetia.smart.Main.common.LogUtils

// ViewにsetOnClickListenerの多重呼び出しを無視する機構を追加する
fun View.setOnSingleClickListener(delayTime:Int=3000, listener: ((View) -> Unit)?) {

    // 呼び出し元のファイル名と行番号を取得
    val where = try {
        // Frame 3 is taken as the caller. When the caller relies on the default delayTime, Kotlin
        // goes through a synthetic "$default" method, so frame 4 holds the real call site. A
        // too-short trace throws and ends up as "".
        val them = Thread.currentThread().stackTrace
        var it=them[3]
        val method=it.methodName
        if (method.indexOf("\$default", 0) != -1) {
            it=them[4]
        }
        // Gives a log prefix such as "MainActivity.kt #42".
        it.fileName+" #"+it.lineNumber
    } catch (e: Exception) {
        ""
    }

    // A null listener clears any earlier listener and returns without installing a new one.
    if (listener == null){
        LogUtils().d("$where クリック無効")
        setOnClickListener(null)
        return
    }

    // 前回クリックを受け付けた時刻
    var pushedAt = 0.toLong()
    // pushedAt starts at 0, so the first click always passes. Each call to this function captures
    // a new pushedAt, which resets the window.
    setOnClickListener {
        // タップイベントをリスナーに伝える.

        // viewのIDを0xhhhhhhhhの形式からidnameの形式に変換する.
        val viewStr = try {
            // getResourceEntryName throws for views with no id or an id not found in resources,
            // and the catch turns that into "" so logging never blocks the click.
            resources.getResourceEntryName(it.id)
        } catch (e: Exception) {
            ""
        }

        var now = System.currentTimeMillis()
        // Example with delayTime 3000: a click accepted at 10000 makes a click at 12500 (2500 <
        // 3000) get dropped, while one at 13000 is accepted. Dropped clicks leave pushedAt alone,
        // so the window runs from the last accepted click.
        if (now - pushedAt < delayTime) {
            // 連打
            LogUtils().d("$where 短時間に起きたクリックを無視  view:$viewStr, where:$now-$pushedAt=${now- pushedAt}<$delayTime")
        }else{
            LogUtils().d("$where クリック  view:$viewStr, where:$now-$pushedAt=${now- pushedAt}<$delayTime")
            // The timestamp is stored before the listener runs, so the window is armed even if the
            // listener throws.
            pushedAt=now
            listener(it)
        }
    }
}


/**
 * Blocks repeat clicks by disabling the clicked view for delayTime ms (default 500) instead of
 * comparing timestamps. The listener runs right after the re-enable has been scheduled.
 */
fun View.setOnSingleClickListenerDisabled(delayTime:Int=500, listener: ((View) -> Unit)?) {

    // 呼び出し元のファイル名と行番号を取得
    val where = try {
        val them = Thread.currentThread().stackTrace
        var it=them[3]
        val method=it.methodName
        if (method.indexOf("\$default", 0) != -1) {
            it=them[4]
        }
        it.fileName+" #"+it.lineNumber
    } catch (e: Exception) {
        ""
    }

    if (listener == null){
        LogUtils().d("$where クリック無効")
        setOnClickListener(null)
        return
    }

    setOnClickListener {
        // viewのIDを0xhhhhhhhhの形式からidnameの形式に変換する.
        val viewStr = try {
            resources.getResourceEntryName(it.id)
        } catch (e: Exception) {
            ""
        }

        LogUtils().d("$where クリック無効  view:$viewStr, where:$delayTime")
        // 一時的に無効化
        it.isEnabled = false
        try {
            // Handlerを利用してdelayTime後に実行させる
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(
                Runnable
                    {
                        LogUtils().d("$where クリック有効  view:$viewStr, where:$delayTime")
                        it.isEnabled = true
                    },
                delayTime.toLong()
            )
        }catch (e:Exception){}

        // タップイベントをリスナーに伝える.
        listener(it)
    }
}

/**
 * Same time window as setOnSingleClickListener, applied to list item clicks. The log names the
 * list and the row view as "list.row".
 */
fun ListView.setOnSingleItemClickListener(delayTime:Int=3000,listener: ((AdapterView<*>, View, Int, Long)->Unit)?)
{
    // 呼び出し元のファイル名と行番号を取得
    val where = try {
        val them = Thread.currentThread().stackTrace
        var it=them[3]
        val method=it.methodName
        if (method.indexOf("\$default", 0) != -1) {
            it=them[4]
        }
        it.fileName+" #"+it.lineNumber
    } catch (e: Exception) {
        ""
    }

    if (listener == null){
        LogUtils().d("$where クリック無効")
        setOnItemClickListener(null)
        return
    }

    // 前回クリックを受け付けた時刻
    var pushedAt = 0.toLong()
    setOnItemClickListener{ parent: AdapterView<*>, view: View, position: Int, id: Long ->

        // viewのIDを0xhhhhhhhhの形式からidnameの形式に変換する.
        val viewStr = try {
            resources.getResourceEntryName(parent.id)
        } catch (e: Exception) {
            ""
        }
        // Row views often have no id, so this part is commonly "".
        val viewStr2 = try {
            resources.getResourceEntryName(view.id)
        } catch (e: Exception) {
            ""
        }

        var now = System.currentTimeMillis()
        if (now - pushedAt < delayTime) {
            // 連打
            LogUtils().d("$where 短時間に起きたクリックを無視  view:$viewStr.$viewStr2, where:$now-$pushedAt=${now- pushedAt}<$delayTime")
        }else{
            LogUtils().d("$where クリック  view:$viewStr.$viewStr2, where:$now-$pushedAt=${now- pushedAt}<$delayTime")
            pushedAt=now
            listener( parent, view, position, id)
        }
    }
}



/**
 * The listener cannot be null here, so there is no path that clears it. The Boolean result is the
 * "handled" flag that goes back to ExpandableListView.
 */
fun ExpandableListView.setOnSingleChildClickListener(delayTime:Int=3000,listener:(ExpandableListView,View,Int,Int,Long)->Boolean)
{

    // 呼び出し元のファイル名と行番号を取得
    val where = try {
        val them = Thread.currentThread().stackTrace
        var it=them[3]
        val method=it.methodName
        if (method.indexOf("\$default", 0) != -1) {
            it=them[4]
        }
        it.fileName+" #"+it.lineNumber
    } catch (e: Exception) {
        ""
    }

    // 前回クリックを受け付けた時刻
    var pushedAt = 0.toLong()
    setOnChildClickListener{ parent: ExpandableListView, view: View, groupPosition: Int, childPosition: Int, id: Long ->


        // viewのIDを0xhhhhhhhhの形式からidnameの形式に変換する.
        val viewStr = try {
            resources.getResourceEntryName(parent.id)
        } catch (e: Exception) {
            ""
        }
        val viewStr2 = try {
            resources.getResourceEntryName(view.id)
        } catch (e: Exception) {
            ""
        }

        var now = System.currentTimeMillis()
        if (now - pushedAt < delayTime) {
            // 連打
            LogUtils().d("$where 短時間に起きたクリックを無視  view:$viewStr.$viewStr2, where:$now-$pushedAt=${now- pushedAt}<$delayTime")
            // A dropped click reports true (handled), so the list does no default handling for it.
            true
        }else{
            LogUtils().d("$where クリック  view:$viewStr.$viewStr2, where:$now-$pushedAt=${now- pushedAt}<$delayTime")
            pushedAt=now
            // An accepted click returns whatever the listener decides.
            listener( parent, view, groupPosition, childPosition, id)
        }
    }
}

/**
 * Debounces IME editor actions, such as Done or Search from the keyboard, with the same time
 * window.
 */
fun EditText.setOnSingleEditorActionListener(delayTime:Int=3000,listener:(TextView, Int , KeyEvent?)->Boolean)
{

    // 呼び出し元のファイル名と行番号を取得
    val where = try {
        val them = Thread.currentThread().stackTrace
        var it=them[3]
        val method=it.methodName
        if (method.indexOf("\$default", 0) != -1) {
            it=them[4]
        }
        it.fileName+" #"+it.lineNumber
    } catch (e: Exception) {
        ""
    }

    // 前回クリックを受け付けた時刻
    var pushedAt = 0.toLong()
    setOnEditorActionListener{ view: TextView, actionId: Int, event: KeyEvent? ->

        // viewのIDを0xhhhhhhhhの形式からidnameの形式に変換する.
        val viewStr = try {
            resources.getResourceEntryName(view.id)
        } catch (e: Exception) {
            ""
        }

        var now = System.currentTimeMillis()
        if (now - pushedAt < delayTime) {
            // 連打
            LogUtils().d("$where 短時間に起きたクリックを無視  view:$viewStr, where:$now-$pushedAt=${now- pushedAt}<$delayTime")
            // Returning true consumes the dropped action, so the TextView does not apply its
            // default action handling.
            true
        }else{
            LogUtils().d("$where クリック  view:$viewStr, where:$now-$pushedAt=${now- pushedAt}<$delayTime")
            pushedAt=now
            listener( view, actionId, event)
        }
    }
}

/**
 * Applies the disable-then-re-enable approach to a Switch. The check-change listener fires for
 * programmatic setChecked calls as well as for taps, and the Switch is disabled in both cases.
 */
fun Switch.setOnSingleCheckedChangeListenerDisabled(delayTime:Int=500,listener: ((CompoundButton,Boolean) -> Unit)?)
{
    // 呼び出し元のファイル名と行番号を取得
    val where = try {
        val them = Thread.currentThread().stackTrace
        var it=them[3]
        val method=it.methodName
        if (method.indexOf("\$default", 0) != -1) {
            it=them[4]
        }
        it.fileName+" #"+it.lineNumber
    } catch (e: Exception) {
        ""
    }

    if (listener == null){
        LogUtils().d("$where クリック無効")
        setOnCheckedChangeListener(null)
        return
    }

    // The callback parameter is declared nullable, and a null button leads to nothing being done
    // or forwarded.
    setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->

        if (button!=null) {

            // viewのIDを0xhhhhhhhhの形式からidnameの形式に変換する.
            val buttonStr = try {
                resources.getResourceEntryName(button.id)
            } catch (e: Exception) {
                ""
            }

            LogUtils().d("$where クリック無効  view:$buttonStr, where:$delayTime")

            // 一時的に無効化
            button?.isEnabled = false

            // Handlerを利用してdelayTime後に実行させる
            try {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(
                    Runnable
                    {
                        LogUtils().d("$where クリック有効  view:$buttonStr, where:$delayTime")
                        // 有効化
                        button.isEnabled = true
                    },
                    delayTime.toLong()
                )
            }catch (e:Exception){}

            // クリックを通知
            listener(button,isChecked)
        }
    }
}

/**
 * Time-window debounce for map marker taps. A null listener removes the marker listener.
 */
fun GoogleMap.setOnSingleMarkerClickListener(delayTime:Int=3000,listener:((Marker)->Boolean)?)
{

    // 呼び出し元のファイル名と行番号を取得
    val where = try {
        val them = Thread.currentThread().stackTrace
        var it=them[3]
        val method=it.methodName
        if (method.indexOf("\$default", 0) != -1) {
            it=them[4]
        }
        it.fileName+" #"+it.lineNumber
    } catch (e: Exception) {
        ""
    }

    if (listener == null){
        LogUtils().d("$where クリック無効")
        setOnMarkerClickListener(null)
        return
    }

    // 前回クリックを受け付けた時刻
    var pushedAt = 0.toLong()
    setOnMarkerClickListener {marker ->

        // マーカーのIDを取得する.
        val viewStr = try {marker.id} catch (e: Exception) {""}

        var now = System.currentTimeMillis()
        if (now - pushedAt < delayTime) {
            // 連打
            LogUtils().d("$where 短時間に起きたクリックを無視  Marker:$viewStr, where:$now-$pushedAt=${now- pushedAt}<$delayTime")
            // Returning true tells the map the tap was consumed, so its default marker behaviour
            // of moving the camera and opening the info window is skipped for ignored taps.
            true
        }else{
            LogUtils().d("$where クリック  Marker:$viewStr, where:$now-$pushedAt=${now- pushedAt}<$delayTime")
            pushedAt=now
            // An accepted tap passes the listener's own result back to the map, which then decides
            // whether the default behaviour runs.
            listener( marker)
        }
    }
}
