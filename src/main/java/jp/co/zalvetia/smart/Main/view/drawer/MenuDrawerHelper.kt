/*
 * Adds a right-side navigation drawer to a host ComponentActivity. The drawer is locked so swipes
 * cannot open it, and only the menu button opens it. Each time it opens, the helper looks up the
 * inner views again, fills the header from the user data stored in preferences, and rebinds every
 * item's click listener. Each item closes the drawer. Then, if the host is the top page, it calls
 * the matching start method on ApTopPageActivity; otherwise it finishes the host with
 * RESULT_CANCELED and an extra that names the destination. The user-info item opens
 * ShowUserInfoActivity through a result launcher, which refreshes the header when that screen
 * returns. initializeMenuDrawer must be called before the menu button does anything.
 */
package jp.co.zalvetia.smart.Main.view.drawer

import android.app.Activity.RESULT_CANCELED
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.view.activity.menu.ApTopPageActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.ShowUserInfoActivity

/**
 * The host activity must contain every view id looked up below. When isTopActivity is passed as
 * true, it must also be an ApTopPageActivity, because the item listeners cast it without checking.
 */
class MenuDrawerHelper(private val activity: ComponentActivity) {
    // ドロワーメニューのビュー
    private lateinit var drawarlayout: DrawerLayout
    private lateinit var navigation: NavigationView
    private lateinit var menuButton: AppCompatImageView

    /**
     * These inner views are lateinit and are assigned only by setInnerViewToInstance, which runs
     * on each drawer opening and in the launcher callback. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var closeButton: Button
    private lateinit var userInfoButton: LinearLayout
    private lateinit var callTaxiButton: LinearLayout
    private lateinit var airportTransferButton: LinearLayout
    private lateinit var charterSightSeeingButton: LinearLayout
    private lateinit var charterGolfButton: LinearLayout
    private lateinit var charterOtherButton: LinearLayout
    private lateinit var rentacarButton: LinearLayout
    private lateinit var notificationsButton: LinearLayout
    private lateinit var historyButton: LinearLayout
    private lateinit var favoritesButton: LinearLayout
    private lateinit var fareSearchButton: LinearLayout
    private lateinit var settlementMethodButton: LinearLayout
    private lateinit var aboutCompanyButton: LinearLayout
    private lateinit var callServiceCenterButton: LinearLayout
    private lateinit var informationButton: LinearLayout
    private lateinit var manualButton: LinearLayout
    private lateinit var aboutThisApplicationButton: LinearLayout

    /**
     * Header fields that only showUser writes.
     */
    private lateinit var telTextView: TextView
    private lateinit var nameTextView: TextView
    private lateinit var mailTextView: TextView

    /**
     * The launcher is registered when the helper is constructed, and the Activity Result API needs
     * that to happen before the host reaches STARTED. So the helper must be created during field
     * initialisation or in onCreate. The callback ignores the result code and the data. It always
     * reloads the user from preferences when ShowUserInfoActivity returns, so edits made on that
     * screen show in the header.
     */
    private val startShowUserInfoActivityActivityLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        val userData = UserDataStore(activity).getUserDataFromPreference()
        // Looks the views up again before showUser touches them. After the activity is recreated,
        // the result can reach a new helper whose drawer has never been opened, and its lateinit
        // views would still be unset.
        setInnerViewToInstance()
        showUser(userData, activity)
    }

    /**
     * Pass isTopActivity = true only when the host is ApTopPageActivity. Then items start their
     * screens directly instead of finishing the host.
     */
    fun initializeMenuDrawer(isTopActivity: Boolean) {
        LogUtils().d()
        drawarlayout = activity.findViewById(R.id.drawerLayout)
        // LOCKED_CLOSED stops the user from swiping the drawer open or closed. The programmatic
        // openDrawer and closeDrawer calls used below still work, so the menu button and item taps
        // are the only way in and out.
        drawarlayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        navigation = activity.findViewById(R.id.drawerMenu)
        menuButton = activity.findViewById(R.id.menuButton)
        setMenuButtonOnClickListener(activity, isTopActivity)
    }

    /**
     * アクティビティ遷移を制御するメニューのボタンのタップ処理
     */
    private fun setMenuButtonOnClickListener(activity: ComponentActivity, isTopActivity: Boolean) =
        menuButton.setOnSingleClickListener(500) {
            // The drawer opens first, and its contents are then bound. initializeInnerViews runs
            // on every opening, so the header always shows what preferences hold at that moment,
            // not what they held when the activity was created.
            drawarlayout.openDrawer(GravityCompat.END)
            initializeInnerViews(isTopActivity)
        }

    /**
     * Uses activity.findViewById, so the drawer's content must already be part of the activity's
     * view hierarchy. The ids must match the layout types declared for the fields (Button,
     * LinearLayout, TextView).
     */
    private fun setInnerViewToInstance() {
        closeButton = activity.findViewById(R.id.close_button)
        userInfoButton = activity.findViewById(R.id.nav_user_info)
        callTaxiButton = activity.findViewById(R.id.nav_order)
        airportTransferButton = activity.findViewById(R.id.nav_airport)
        charterSightSeeingButton = activity.findViewById(R.id.nav_charter_sightseeing)
        charterGolfButton = activity.findViewById(R.id.nav_golf)
        charterOtherButton = activity.findViewById(R.id.nav_charter_other)
        rentacarButton = activity.findViewById(R.id.nav_rentacar)
        notificationsButton = activity.findViewById(R.id.nav_notification_list)
        historyButton = activity.findViewById(R.id.nav_history)
        favoritesButton = activity.findViewById(R.id.nav_favorite)
        fareSearchButton = activity.findViewById(R.id.nav_calc_fare)
        settlementMethodButton = activity.findViewById(R.id.nav_payment)
        aboutCompanyButton = activity.findViewById(R.id.nav_company_info)
        callServiceCenterButton = activity.findViewById(R.id.nav_call_service_center)
        informationButton = activity.findViewById(R.id.nav_notice)
        manualButton = activity.findViewById(R.id.nav_manual)
        aboutThisApplicationButton = activity.findViewById(R.id.nav_app_info)

        telTextView = activity.findViewById(R.id.submenu_tel)
        nameTextView = activity.findViewById(R.id.submenu_name)
        mailTextView = activity.findViewById(R.id.submenu_mail)
    }

    /**
     * Order matters here: the views must be assigned before showUser writes the header text views
     * and before any listener is attached to a button field.
     */
    private fun initializeInnerViews(isTopActivity: Boolean) {
        setInnerViewToInstance()

        // メニューを開いた時点で、保存済みのユーザー情報を表示
        val userData = UserDataStore(activity).getUserDataFromPreference()
        showUser(userData, activity)

        // メニューの各ボタンのイベントリスナーを設定
        setCloseButtonOnClickListener()
        setUserInfoButtonOnClickListener(isTopActivity)
        setCallTaxiButtonOnClickListener(isTopActivity)
        setAirportTransferButtonOnClickListener(isTopActivity)
        setCharterSightSeeingButtonOnClickListener(isTopActivity)
        setCharterGolfButtonOnClickListener(isTopActivity)
        setCharterOtherButtonOnClickListener(isTopActivity)
        setRentacarButtonOnClickListener(isTopActivity)
        setNotificationsButtonOnClickListener(isTopActivity)
        setHistoryButtonOnClickListener(isTopActivity)
        setFavoritesButtonOnClickListener(isTopActivity)
        setFareSearchButtonOnClickListener(isTopActivity)
        setSettlementMethodButtonOnClickListener(isTopActivity)
        setAboutCompanyButtonOnClickListener(isTopActivity)
        setCallServiceCenterButtonOnClickListener(isTopActivity)
        setInformationButtonOnClickListener(isTopActivity)
        setManualButtonOnClickListener(isTopActivity)
        setAboutThisApplicationButtonOnClickListener(isTopActivity)
    }

    /**
     * メニューを閉じるボタンのタップ処理
     */
    private fun setCloseButtonOnClickListener() = closeButton.setOnSingleClickListener {
        drawarlayout.closeDrawer(GravityCompat.END)
    }

    /**
     * ユーザ情報選択時の画面遷移
     */
    private fun setUserInfoButtonOnClickListener(isTopActivity: Boolean) =
        userInfoButton.setOnSingleClickListener {
            // This item ignores isTopActivity. From any host it opens ShowUserInfoActivity on top,
            // rather than returning to the root activity.
            drawarlayout.closeDrawer(GravityCompat.END)
            startShowUserInfoActivity()
        }

    /**
     * ユーザ情報表示画面へ遷移
     */
    private fun startShowUserInfoActivity() {
        val intent = Intent(activity, ShowUserInfoActivity::class.java)
        // When ShowUserInfoActivity finishes, the callback registered at the field above runs,
        // whatever result that screen set.
        this.startShowUserInfoActivityActivityLauncher.launch(intent)
    }

    /**
     * メニューのユーザ名、電話番号、メールアドレスを設定する
     */
    private fun showUser(value: GetUserResult.ResponseUser, activity: ComponentActivity) {
        // The email line has three states, checked in this order. If email is null, a black "not
        // set" hint is shown and emailStatus is never consulted. If an email exists but
        // emailStatus is false, a red "not authenticated" hint is shown. Otherwise the hint is
        // cleared and the address is shown. In both hint cases the text is set to null so that the
        // hint becomes visible.
        telTextView.text = value.phoneNumber
        nameTextView.text = value.passengerName
        if (value.email == null) {
            mailTextView.setHintTextColor(activity.getColor(R.color.black))
            mailTextView.hint = activity.getString(R.string.mail_not_setted)
            mailTextView.text = null
        } else if (!value.emailStatus) {
            mailTextView.setHintTextColor(activity.getColor(R.color.color_FF0000))
            mailTextView.hint = activity.getString(R.string.mail_not_authenticated)
            mailTextView.text = null
        } else {
            mailTextView.hint = null
            mailTextView.text = value.email
        }
    }

    /**
     * Ends the current screen instead of starting a new one. The chosen destination goes back to
     * whatever activity started this one for a result.
     */
    private fun backToRootActivity(
        willMoveTo: ActivityWithDrawerCancelArgs.WillMoveTo
    ) {
        // willMoveTo records which drawer item was tapped, for example Taxi or Payment. The caller
        // reads it from the extra under the key "ActivityWithDrawerCancelArgs".
        val args = ActivityWithDrawerCancelArgs().apply {
            this.willMoveTo = willMoveTo
        }
        val returnIntent = Intent().apply {
            putExtra("ActivityWithDrawerCancelArgs", args)
        }
        // RESULT_CANCELED is sent together with the data intent, so the receiver has to look at
        // the extra, not only the result code, to tell a drawer jump from a plain back press. If
        // the host was not started for a result, Android drops this result and the activity simply
        // finishes.
        activity.setResult(RESULT_CANCELED, returnIntent)
        activity.finish()
    }

    /**
     * Every item listener below follows the same pattern. It closes the drawer, then branches on
     * isTopActivity: the top page calls its own start method, and any other host returns to the
     * root with a WillMoveTo value. Taxi ordering maps to startTaxiSelectDestinationActivity and
     * WillMoveTo.Taxi.
     */
    private fun setCallTaxiButtonOnClickListener(isTopActivity: Boolean) =
        callTaxiButton.setOnSingleClickListener {
            // The drawer is closed in both branches. In the non-top branch the host is finishing
            // anyway, so this close only affects the animation shown before the host goes away.
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startTaxiSelectDestinationActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.Taxi)
            }
        }

    /**
     * Airport transfer maps to startSelectAirportActivity on the top page and to AirportTransfer
     * otherwise.
     */
    private fun setAirportTransferButtonOnClickListener(isTopActivity: Boolean) =
        airportTransferButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startSelectAirportActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.AirportTransfer)
            }
        }

    private fun setCharterSightSeeingButtonOnClickListener(isTopActivity: Boolean) =
        charterSightSeeingButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startHireSightSeeingActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.HireSightSeeing)
            }
        }

    /**
     * The golf charter item maps to startHireGolfPackActivity and WillMoveTo.HireGolf.
     */
    private fun setCharterGolfButtonOnClickListener(isTopActivity: Boolean) =
        charterGolfButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startHireGolfPackActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.HireGolf)
            }
        }

    private fun setCharterOtherButtonOnClickListener(isTopActivity: Boolean) =
        charterOtherButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startHireOtherActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.HireOther)
            }
        }

    private fun setRentacarButtonOnClickListener(isTopActivity: Boolean) =
        rentacarButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startRentacarActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.Rentacar)
            }
        }

    /**
     * Notifications map to startNotificationTopActivity and Notifications. This is separate from
     * the information item below, which uses Notice.
     */
    private fun setNotificationsButtonOnClickListener(isTopActivity: Boolean) =
        notificationsButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startNotificationTopActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.Notifications)
            }

        }

    private fun setHistoryButtonOnClickListener(isTopActivity: Boolean) =
        historyButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startHistoryTopActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.History)
            }
        }

    private fun setFavoritesButtonOnClickListener(isTopActivity: Boolean) =
        favoritesButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startFavoritesTopActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.Favorite)
            }

        }

    /**
     * Fare search starts at startFarePickupLocationActivity on the top page; other hosts return
     * with FareSearch.
     */
    private fun setFareSearchButtonOnClickListener(isTopActivity: Boolean) =
        fareSearchButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startFarePickupLocationActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.FareSearch)
            }
        }

    /**
     * The settlement method item maps to startSettlementMethodTopActivity and to the WillMoveTo
     * value Payment.
     */
    private fun setSettlementMethodButtonOnClickListener(isTopActivity: Boolean) =
        settlementMethodButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startSettlementMethodTopActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.Payment)
            }
        }

    /**
     * The company item maps to startAboutCompanyActivity and CompanyInfo.
     */
    private fun setAboutCompanyButtonOnClickListener(isTopActivity: Boolean) =
        aboutCompanyButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startAboutCompanyActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.CompanyInfo)
            }
        }

    /**
     * The service-center item maps to startCallServiceCenterActivity and CallServiceCenter.
     */
    private fun setCallServiceCenterButtonOnClickListener(isTopActivity: Boolean) =
        callServiceCenterButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startCallServiceCenterActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.CallServiceCenter)
            }
        }

    /**
     * Information maps to startNoticeActivity and WillMoveTo.Notice, not to Notifications.
     */
    private fun setInformationButtonOnClickListener(isTopActivity: Boolean) =
        informationButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startNoticeActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.Notice)
            }
        }

    private fun setManualButtonOnClickListener(isTopActivity: Boolean) =
        manualButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startManualActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.Manual)
            }
        }

    /**
     * The last item maps to startAboutThisApplicationActivity and AppInfo. A new drawer item needs
     * a field, a lookup in setInnerViewToInstance, a call in initializeInnerViews, a start method
     * on ApTopPageActivity and a WillMoveTo value.
     */
    private fun setAboutThisApplicationButtonOnClickListener(isTopActivity: Boolean) =
        aboutThisApplicationButton.setOnSingleClickListener {
            drawarlayout.closeDrawer(GravityCompat.END)
            if (isTopActivity) {
                (activity as ApTopPageActivity).startAboutThisApplicationActivity()
            } else {
                backToRootActivity(ActivityWithDrawerCancelArgs.WillMoveTo.AppInfo)
            }
        }
}
