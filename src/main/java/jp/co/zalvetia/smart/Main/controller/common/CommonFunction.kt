/*
 * Holds view helpers shared across activities. The companion object looks up the menu and
 * favorites buttons in the activity it is given and keeps them in static lateinit fields for later
 * calls.
 */
package jp.co.zalvetia.smart.Main.controller.common

import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils

/**
 *  共通処理
 */
class CommonFunction {

    companion object{
        /**
         * Static through the companion, so the last activity passed in owns the stored views.
         * favoriteVisible reads favListButton without a lookup, so favoriteReady must run first or
         * the lateinit access throws.
         */
        private lateinit var menuButton: AppCompatImageView
        private lateinit var favListButton: AppCompatImageView
        private lateinit var drawarlayout: DrawerLayout
        private lateinit var navigation: NavigationView
        /**
         *  メニューボタン非表示
         */
        fun menuHide(context: AppCompatActivity) {
            LogUtils().d()
            // The cast throws if the view is missing or is not an AppCompatImageView.
            menuButton = context.findViewById<View>(R.id.menuButton) as AppCompatImageView
            menuButton.visibility = View.GONE
        }

        /**
         *  お気に入りボタン
         */
        fun favoriteReady(context: AppCompatActivity) {
            LogUtils().d()
            favListButton = context.findViewById<View>(R.id.favListButton) as AppCompatImageView
            favListButton.setOnClickListener {

            }
        }

        /**
         *  お気に入りボタンの表示切替
         */
        fun favoriteVisible(visibility: Boolean) {
            // GONE rather than INVISIBLE, so the hidden button takes no layout space.
            if (visibility) {
                favListButton.visibility = View.VISIBLE
            } else {
                favListButton.visibility = View.GONE
            }
        }

    }

}
