/*
 * Common base for screens. On finish it drops itself from ActivityList before the system finish
 * runs. It also provides helpers for calling a number, closing screens above a stack index, and
 * inflating shared header and footer layouts into placeholder containers. setTabHeader must run
 * after a layout holding LinearLayoutHeader is set, and it is the only place backButton is
 * assigned.
 */
package jp.co.zalvetia.smart.Main.common

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView

import jp.co.zalvetia.smart.Main.R

// すべてのActivityの継承元となるクラス
// 共通処理を行う際に使う
@SuppressLint("Registered")
open class BaseActivity: AppCompatActivity() {
    /**
     * Reading it before setTabHeader has run throws UninitializedPropertyAccessException.
     */
    lateinit var backButton: AppCompatImageView

    // Some screens read the back button Java-style; the JVM name keeps it apart from the property's getter.
    @JvmName("backButtonView") fun getBackButton() = backButton

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState);
    }
    override fun onResume() {
        LogUtils().d()
        super.onResume()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState);
    }
    override fun finish() {
        LogUtils().d()
        // Removal is by object, so an entry already taken out by popStack is simply not found.
        ActivityList.deleteActivity(this)
        super.finish()
    }

    // Calls the number with ACTION_CALL; without the CALL_PHONE permission the dialer opens with it instead.
    fun callOrDial(phoneNumber: String?) {
        // A null number becomes the text "null" in the URI through string interpolation.
        val uri = Uri.parse("tel:$phoneNumber")
        try {
            startActivity(Intent(Intent.ACTION_CALL, uri))
        } catch (e: SecurityException) {
            startActivity(Intent(Intent.ACTION_DIAL, uri))
        }
    }

    // 指定したidxより上にスタックしたアクティビティをPop
    fun popStack(idx: Int) {
        LogUtils().d()
        // Example: with five entries and idx 1, i runs 4, 3, 2, so three screens close and entries
        // 0 and 1 remain. Walking from the top down keeps the lower indices valid while entries
        // are removed.
        var i = ActivityList.getListSize() - 1
        while (i >= (idx + 1)) {
            val activity = ActivityList.getActivityClass(i)
            // The entry is removed by index before finish(). When the activity is a BaseActivity,
            // its finish() then removes by object and finds nothing, so no other entry shifts.
            ActivityList.deleteActivity(i)
            activity.finish()
            i -= 1
        }
        return
    }

    // 背景色及びTittle文字列を設定することができるヘッダーをセットする
    fun setTabHeader(headerTitle: String?, headerType: Constans.HEADER_TYPE) {
        LogUtils().d()
        val headerLinearLayout = findViewById<View>(R.id.LinearLayoutHeader) as LinearLayout

        // The logo header takes no title or colour; every other type uses the title layout.
        if (headerType == Constans.HEADER_TYPE.MK_TAXI_LOGO) {
            layoutInflater.inflate(R.layout.view_header, headerLinearLayout)

            // Looked up on the whole window after inflation, because inflate attaches the header
            // inside headerLinearLayout.
            backButton = findViewById(R.id.backButton)

        } else {
            layoutInflater.inflate(R.layout.view_header_activity_title, headerLinearLayout)

            backButton = findViewById(R.id.backButton)

            val titleText = headerLinearLayout.findViewById<TextView>(R.id.titleText)
            // A null title leaves the title view as the layout defines it.
            if(headerTitle != null)
            {
                titleText.visibility = View.VISIBLE
                titleText.text = headerTitle

            }

            val toolbar = findViewById<LinearLayout>(R.id.toolbar)
            // Types without a branch keep the layout's own toolbar colour.
            when (headerType) {
                Constans.HEADER_TYPE.TAXI -> {
                    toolbar.setBackgroundColor(getColor(R.color.color_F6B247))
                }
                Constans.HEADER_TYPE.AIRPORT_TRANSFER -> {
                    toolbar.setBackgroundColor(getColor(R.color.color_7366B9))
                }
                Constans.HEADER_TYPE.GOLF_PACK -> {
                    toolbar.setBackgroundColor(getColor(R.color.color_00AC7E))
                }
                Constans.HEADER_TYPE.SIGHTSEEING -> {
                    toolbar.setBackgroundColor(getColor(R.color.color_E65C6F))
                }
                Constans.HEADER_TYPE.OTHER_HIRE -> {
                    toolbar.setBackgroundColor(getColor(R.color.color_00A8D2))
                }
                // On a white toolbar the back icon, menu icon and title switch to dark versions.
                // Clearing the tint keeps the menu icon from being recoloured.
                Constans.HEADER_TYPE.NOTHING_COLOR -> {
                    toolbar.setBackgroundColor(getColor(R.color.color_FFFFFF))
                    backButton.setImageResource(R.drawable.ic_arrowback_dark)
                    val menuButton = findViewById<ImageView>(R.id.menuButton)
                    menuButton.setImageResource(R.drawable.ic_menu)
                    menuButton.imageTintList = null
                    titleText.setTextColor(getColor(R.color.color_231815))
                }
                else -> {
                }
            }
        }
    }

    // Web画面の下部にフッターを挿入する
    fun setWebfooter() {
        LogUtils().d()
        // The current layout must contain a LinearLayout with this id; otherwise the cast fails.
        val footerLinearLayout = findViewById<View>(R.id.LinearLayoutFooter) as LinearLayout
        layoutInflater.inflate(R.layout.view_footer, footerLinearLayout)
    }
}
