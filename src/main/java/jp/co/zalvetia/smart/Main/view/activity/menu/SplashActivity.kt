/*
 * Runs the app's startup sequence behind a splash screen. It first makes sure the phone and
 * location permissions are granted and location services are on, then takes one location fix.
 * After that it drives a long chain of server calls and sub-screens until it can open the top
 * page. Each step starts an asynchronous manager or another activity, and that step's callback or
 * launcher result picks the next one, so the order lives in the callbacks rather than in one
 * method. Steps share the "MKtaxi" SharedPreferences file, the master data held by ActivityList,
 * and the fields currentLocation, started and updateRequired. Most failures show a dialog whose
 * exit button finishes the activity and whose retry button restarts the same step.
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Criteria
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Date
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.DBDataTransferManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.DownLoadURLImageManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAccessTokenManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAppKeyManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAppMasterManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetUserManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetUserPreferenceManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.SendDeviceInfoManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.SetFcmTokenManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.SetUserPreferenceManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.database.FavoriteDao
import jp.co.zalvetia.smart.Main.controller.database.SmatakuDBHelper
import jp.co.zalvetia.smart.Main.controller.database.UserInfoDao
import jp.co.zalvetia.smart.Main.model.api.GetAppMasterRequest
import jp.co.zalvetia.smart.Main.model.api.GetAppkeyRequest
import jp.co.zalvetia.smart.Main.model.api.GetAppkeyResult
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListResult
import jp.co.zalvetia.smart.Main.model.api.GetUserPreferenceRequest
import jp.co.zalvetia.smart.Main.model.api.GetUserPreferenceResult
import jp.co.zalvetia.smart.Main.model.api.GetUserRequest
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.api.SendDeviceInfoRequest
import jp.co.zalvetia.smart.Main.model.api.SendDeviceInfoResult
import jp.co.zalvetia.smart.Main.model.api.SetFcmTokenRequest
import jp.co.zalvetia.smart.Main.model.api.SetFcmTokenResult
import jp.co.zalvetia.smart.Main.model.api.SetUserPreferenceRequest
import jp.co.zalvetia.smart.Main.model.api.SetUserPreferenceResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.view.activity.common.LocationManager
import jp.co.zalvetia.smart.Main.view.activity.notifications.NotificationDetailActivity

/**
 * Splash activity that owns the whole startup chain. All result launchers are property
 * initializers, so they are registered during construction, before the activity reaches STARTED,
 * as the Activity Result API requires. Moving any registerForActivityResult call into a click
 * handler or callback would throw at runtime.
 */
class SplashActivity : BaseActivity() {

    private var packageInfo: PackageInfo? = null

    /**
     * Set the first time a location fix arrives and never reset. onResume requests a location on
     * every return to this screen, for example after a sub-screen closes, and this flag keeps
     * those later fixes from starting executeStartUp a second time.
     */
    private var started = false
    /**
     * Holds the argument of the last checkNewVersion call. When the Play update flow returns
     * without RESULT_OK, onActivityResult reads it to decide between showing the forced update
     * dialog again and moving on with startup.
     */
    private var updateRequired = false
    /**
     * Filled only by the location callback in requestCurrentLocation, and that callback is the
     * only caller of executeStartUp. That order guarantees a value is present by the time
     * sendDeviceInfo dereferences it with !! later in the chain and on every retry.
     */
    var currentLocation: CommonArgs.LatLngData? = null
    /**
     * The project's own LocationManager from the common view package, not
     * android.location.LocationManager; isLocationServiceOn uses the platform class by its full
     * name to avoid the clash.
     */
    private var locationManager = LocationManager(this)

    /**
     * Read from the launching intent in onCreate. While it is non-null, onResume opens the
     * notification detail screen instead of requesting a location, so the startup chain is held
     * back.
     */
    private var notificationItem: GetNotificationListResult.NotificationItem? = null
    private var isLastUnread = false

    companion object {
        /**
         * Request code for the runtime permission dialog, matched in onRequestPermissionsResult.
         */
        const val REQUEST_CODE = 100
        /**
         * Request code passed to the Play in-app update flow; its result comes back through
         * onActivityResult.
         */
        const val REQUEST_UPDATE_CODE = 200
    }

    /**
     * Handles the return from the notification detail screen. The pending notification is cleared
     * only when the result carries NotificationEnd=true. Otherwise notificationItem stays set, and
     * the onResume that follows the return opens the detail screen again. Once it is cleared, that
     * onResume falls through to the permission check and requests a location, which starts the
     * normal startup chain.
     */
    private val notificationDetailActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it != null) {
                val data = it.data
                if (data != null) {
                    if (data.getBooleanExtra("NotificationEnd", false)) {
                        notificationItem = null
                        isLastUnread = false
                    }
                }
            }
            LogUtils().d()
        }

    /**
     * Result of StartUsingActivity, launched when no user token is stored. Any result other than
     * RESULT_OK ends the app. RESULT_OK resumes the chain at the phone number check.
     */
    private val startUsingActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode != RESULT_OK) {
                // 終了
                finish()
            } else {
                getUserInformationForPhoneNumber()
            }
        }

    /**
     * Result of RegisterPhoneNumberActivity. On success the progress overlay is shown again,
     * because startRegisterPhoneNumberActivity dismissed it, and the chain continues with the
     * basic user info check.
     */
    private val startRegisterPhoneNumberLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode != RESULT_OK) {
                // 終了
                finish()
            } else {
                // 成功
                Utils.showProgress(this, layoutInflater)
                getUserInformationForBasicInfo()
            }
        }

    /**
     * Result of InputBasicUserInfoActivity. On success the chain continues with the terms of
     * service agreement check; on any other result the activity finishes.
     */
    private var startInputBasicUserInfoActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode != RESULT_OK) {
                // 終了
                finish()
            } else {
                LogUtils().d("RESULT_OK")
                // 成功
                Utils.showProgress(this, layoutInflater)
                checkLastTimeToAgreeTermOfService()
            }
        }

    /**
     * Result of TermsOfServiceActivity. The chain continues only if all of these hold: RESULT_OK,
     * a data intent, a serialized TermsOfServiceArgs under the same extra key that was sent, and
     * agreement == true. In that case the agreement date is saved and the early return skips
     * finish(). Every other combination, including an OK result where the user did not agree,
     * reaches finish() below.
     */
    private var agreementLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { result ->
            if (result != null && result.resultCode == RESULT_OK) {
                val data = result.data
                if (data != null) {
                    LogUtils().d("RESULT_OK")
                    val termsResult =
                        data.getSerializableExtra("TermsOfServiceActivity.SendData")
                    if (termsResult != null && (termsResult as TermsOfServiceActivity.TermsOfServiceArgs).agreement) {
                        runOnUiThread {
                            Utils.showProgress(this, layoutInflater)
                        }
                        updateLastTimeToAgreeTermOfService()
                        return@registerForActivityResult
                    }
                }
            }
            finish()
            LogUtils().d("RESULT_CANCEL")
        }

    /**
     * Sets the theme and layout, registers the app-wide ActivityList tracker, and reads the
     * notification extras. Permission checks and the network chain start later, from onStart and
     * onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is applied before setContentView so that the splash layout is inflated with
        // it.
        setTheme(R.style.Theme_TaxiHaishaMK)
        setContentView(R.layout.splash_layout)

        val act = ActivityList.getInstance()
        // Registers the ActivityList singleton for the lifecycle callbacks of the whole
        // application, then adds this activity to it explicitly. The explicit add is needed
        // because this activity's own onCreate callback has already been dispatched by the time
        // this line runs.
        application.registerActivityLifecycleCallbacks(act)
        packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        ActivityList.addActivity(this)

        // The notification extra is optional. When it is absent, the cast on a null value yields
        // null and the normal startup path is taken.
        notificationItem = intent.getSerializableExtra("NotificationItem") as GetNotificationListResult.NotificationItem?
        isLastUnread = intent.getBooleanExtra("IsLastUnread", false)
    }

    /**
     * Only checks state and asks for what is missing; the location request itself happens in
     * onResume or in the permission result. Startup needs READ_PHONE_STATE, CALL_PHONE, and at
     * least one of fine or coarse location. For example, coarse location alone passes, but a
     * missing CALL_PHONE sends the user to the permission dialog.
     */
    override fun onStart() {
        super.onStart()
        if (!hasPermission(Manifest.permission.READ_PHONE_STATE) || !hasPermission(Manifest.permission.CALL_PHONE) || !(hasPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
        ) {
            LogUtils().d("PERMISSION_DENIED")
            // パーミッション無し
            requestPermission()

        } else {
            // On API 33 and above, the permission dialog is shown one more time if the
            // notification prompt has never been shown, even when the other permissions are
            // already granted. requestPermission sets SHOWN_POST_NOTIFICATIONS as soon as it asks,
            // so this branch fires at most once per install.
            if (Build.VERSION.SDK_INT >= 33 && !this.getSharedPreferences(
                    "MKtaxi",
                    Context.MODE_PRIVATE
                ).getBoolean(Constans.PREFERENCES_CODE.SHOWN_POST_NOTIFICATIONS.value, false)
            ) {
                // The return skips the location service check; the next onStart, after the
                // permission dialog closes, runs it.
                requestPermission()
                return
            }
            // パーミッションあり
            val isLocationEnabled = isLocationServiceOn()
            // Permissions alone are not enough: a location provider must also be enabled, or no
            // fix will ever arrive and the chain would never start.
            if (!isLocationEnabled) {
                // ロケーションサービスが無効になっている
                showRequireLocationServiceDialog()
            }
        }
    }

    /**
     * Returns true only for PERMISSION_GRANTED; any other value from checkSelfPermission counts as
     * missing.
     */
    private fun hasPermission(permission: String): Boolean {
        val result = ContextCompat.checkSelfPermission(this, permission)
        return if (result == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            false
        }
    }

    /**
     * Uses getBestProvider with enabledOnly=true, which returns null when no enabled provider
     * meets the coarse accuracy and medium power criteria. A null result therefore means location
     * services are switched off.
     */
    private fun isLocationServiceOn(): Boolean {
        val manager = getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        val criteria = Criteria().apply {
            accuracy = Criteria.ACCURACY_COARSE
            powerRequirement = Criteria.POWER_MEDIUM
        }
        return manager.getBestProvider(criteria, true) != null
    }

    /**
     * The End button finishes the activity. The Settings button opens the system location settings
     * with request code 2, which onActivityResult does not handle. Returning from Settings brings
     * the activity back through onStart, which repeats the check and shows this dialog again if
     * location is still off.
     */
    private fun showRequireLocationServiceDialog() {
        LogUtils().d("Location PERMISSION_DENIED")
        Utils.showErrorDialog(this,
            getString(R.string.dlg_title_not_permission),
            getString(R.string.dlg_msg_not_permission),
            getString(R.string.btn_end),
            { dialog, _ ->
                dialog.dismiss()
                finish()
            },
            getString(R.string.btn_setting),
            { _, _ ->
                startActivityForResult(
                    Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    ), 2
                )
            })
    }

    /**
     * Runs on first display and after every return from a sub-screen or system dialog. Each time,
     * either the pending notification detail is opened or a fresh location fix is requested; the
     * started flag keeps repeated fixes from restarting the chain.
     */
    override fun onResume() {
        super.onResume()
        // A pending notification takes priority and blocks the startup chain until the detail
        // screen clears it.
        if (notificationItem != null) {
            startNotificationDetailActivity()
        } else {
            // Same permission rule as in onStart. When permissions are missing nothing happens
            // here, because onStart has already asked and onRequestPermissionsResult continues
            // from there.
            if (!hasPermission(Manifest.permission.READ_PHONE_STATE) || !hasPermission(Manifest.permission.CALL_PHONE) || !(hasPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
            ) {
                // パーミッション無し
            } else {
                // パーミッションあり
                requestCurrentLocation()
            }
        }
    }

    /**
     * Passes the notification and its unread flag to the detail screen inside a
     * NotificationDetailActivity.Args object. The result is handled by
     * notificationDetailActivityLauncher.
     */
    private fun startNotificationDetailActivity() {
        val intent = Intent(this@SplashActivity, NotificationDetailActivity::class.java)
        val args = NotificationDetailActivity.Args()
        args.notificationItem = notificationItem
        args.isLastUnread = isLastUnread
        intent.putExtra(
            "NotificationDetailActivity.SendData",
            args
        )
        notificationDetailActivityLauncher.launch(intent)
    }

    /**
     * Asks for the phone permissions and both location permissions together, and adds
     * POST_NOTIFICATIONS on API 33 and above. Indices 0 to 3 are the same in both arrays, which
     * onRequestPermissionsResult depends on.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT > 32) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS
                ), REQUEST_CODE
            )
            // Marks the notification prompt as shown as soon as the request is made, before the
            // user answers, so onStart does not repeat the request even if the user denies it.
            this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE).edit()
                .putBoolean(Constans.PREFERENCES_CODE.SHOWN_POST_NOTIFICATIONS.value, true).apply()
        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), REQUEST_CODE
            )
        }
    }

    /**
     * Reads the results by position: 0 is READ_PHONE_STATE, 1 is CALL_PHONE, 2 is fine location
     * and 3 is coarse location. Index 4, the notification permission on API 33 and above, is not
     * looked at, so denying notifications does not block startup.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        LogUtils().d()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE -> {
                // An empty result array, which Android delivers when the request is interrupted,
                // goes to the generic permission dialog in the outer else branch.
                if (grantResults.isNotEmpty()) {
                    // Proceeds when both phone permissions are granted and at least one location
                    // permission is granted. For example, results [G, G, D, G] start the location
                    // request, while [G, D, G, G] fall through to the phone permission dialog
                    // below.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && (grantResults[2] == PackageManager.PERMISSION_GRANTED || grantResults[3] == PackageManager.PERMISSION_GRANTED)
                    ) {
                        LogUtils().d("PERMISSION_GRANTED")
                        requestCurrentLocation()
                    } else if (grantResults[2] == PackageManager.PERMISSION_DENIED && grantResults[3] == PackageManager.PERMISSION_DENIED) {
                        LogUtils().d("Location PERMISSION_DENIED")
                        Utils.showErrorDialog(this,
                            getString(R.string.dlg_title_not_permission),
                            getString(R.string.dlg_msg_not_permission),
                            getString(R.string.btn_end),
                            { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            },
                            getString(R.string.btn_setting),
                            { _, _ ->
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.data = Uri.parse("package:${packageName}")
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            })
                    } else {
                        // Reached when at least one location permission was granted but a phone
                        // permission was denied. The Settings button opens this app's details
                        // page; coming back runs onStart again, and onStart re-checks all
                        // permissions.
                        LogUtils().d("Phone PERMISSION_DENIED")
                        Utils.showErrorDialog(this,
                            getString(R.string.dlg_title_not_tell_permission),
                            getString(R.string.dlg_msg_not_tell_permission),
                            getString(R.string.btn_end),
                            { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            },
                            getString(R.string.btn_setting),
                            { _, _ ->
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.data = Uri.parse("package:${packageName}")
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            })
                    }
                } else {
                    // Same dialog as the location case, used when the system returned no results
                    // at all.
                    Utils.showErrorDialog(this,
                        getString(R.string.dlg_title_not_permission),
                        getString(R.string.dlg_msg_not_permission),
                        getString(R.string.btn_end),
                        { dialog, _ ->
                            dialog.dismiss()
                            finish()
                        },
                        getString(R.string.btn_setting),
                        { _, _ ->
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.data = Uri.parse("package:${packageName}")
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        })
                }
            }
        }
    }

    // 現在位置の取得
    private fun requestCurrentLocation() {
        // Asks the project LocationManager for a location. The callback converts the first result
        // into LatLngData and then stops updates through stopCurrentLocation(this), where this is
        // the callback object. Only the first fix in the activity's lifetime starts the chain;
        // later fixes just refresh currentLocation.
        locationManager.getLastLocation(object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                super.onLocationResult(result)
                // currentLocation is replaced on every fix, so retries of sendDeviceInfo send the
                // most recent position.
                currentLocation = CommonArgs.LatLngData()
                currentLocation?.lat = result.lastLocation.latitude
                currentLocation?.lon = result.lastLocation.longitude
                locationManager.stopCurrentLocation(this)
                // The started flag is checked and set in this callback only, and the startup chain
                // has no other entry point.
                if (!started) {
                    started = true
                    executeStartUp()
                }
            }
        })
    }

    /**
     * First step of the network chain. The progress overlay is shown through runOnUiThread because
     * this method is called from the location callback. The branch depends on the stored APP_KEY.
     */
    private fun executeStartUp() {
        runOnUiThread {
            Utils.showProgress(this, layoutInflater)
        }
        val str =
            getSharedPreferences("MKtaxi", Context.MODE_PRIVATE).getString(
                Constans.PREFERENCES_CODE.APP_KEY.value,
                null
            )
        // With no stored app key, the chain first takes an access token and then requests an app
        // key. With a stored key, both calls are skipped and the chain goes straight to the master
        // data.
        if (str == null) {
            getAccessToken()
        } else {
            getApplicationMaster() //アプリマスタ取得
        }
    }

    /**
     * トークン取得処理
     */
    private fun getAccessToken() {
        // Starts the access token request. The manager gets the "MKtaxi" preferences and reports
        // back through getAccessTokenCallback; on success that callback requests the app key.
        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val accessTokenManager =
            GetAccessTokenManager(this, preference) { getAccessTokenCallback(it) }
        accessTokenManager.startProcess(Constans.PROCESS_NAME.GET_ACCESS_TOKEN, null)

    }

    /**
     * Only SUCCESS moves on, to getApplicationKey. FAILED and TIMEOUT hide the progress overlay
     * and show a dialog whose retry button calls getAccessToken again, so a user can retry any
     * number of times.
     */
    private fun getAccessTokenCallback(result: ConnectionHelper.Companion.Result<*>) {

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                getApplicationKey()
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                val code = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー: $code")
                // Manager callbacks may arrive off the main thread, so every dialog and progress
                // change in these callbacks goes through runOnUiThread.
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        getString(R.string.dlg_title_not_userd),
                        getString(R.string.common_dialog_message_getaccesstokenerror),
                        getString(R.string.btn_exit),
                        { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getAccessToken()
                        })
                }

            }
            // The timeout dialog uses the connection error title and formats the timeout text into
            // the app key error message string.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(
                            R.string.common_dialog_message_getappkeyerror,
                            getString(R.string.common_dialog_message_timeout)
                        ),
                        getString(R.string.btn_exit),
                        { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getAccessToken()
                        })
                }
            }
        }
    }

    /**
     * アプリキー取得処理
     */
    private fun getApplicationKey() {
        // Builds the app key request from fixed company, OS and app type values, the SDK level,
        // the installed versionName and the Android ID. sendDeviceInfo fills in the same fields
        // the same way.
        val getAppKeyRequest = GetAppkeyRequest()
        getAppKeyRequest.getAppKey.appCompanyCode = "000001" // 会社コード
        getAppKeyRequest.getAppKey.osType = 1
        getAppKeyRequest.getAppKey.osVersion = Build.VERSION.SDK_INT.toString()
        getAppKeyRequest.getAppKey.appType = "01"

        getAppKeyRequest.getAppKey.appVersion =
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName
        getAppKeyRequest.getAppKey.deviceName = Utils.getAndroidID(this)
        // If the legacy user table exists and has at least one row, the app key of the first row
        // is sent along with the request.
        if (hasOldUserTable()) {
            val helper = SmatakuDBHelper(this)
            val userInfos = UserInfoDao(helper).selectUserInfos()
            if (userInfos != null && userInfos.isNotEmpty()) {
                getAppKeyRequest.getAppKey.appKey = userInfos[0].appKey
            }
        }
        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // The result arrives in getApplicationKeyCallback, which stores the new key and moves on
        // to the master data.
        val getAppKeyManager = GetAppKeyManager(this, preference, getAppKeyRequest,
            { getApplicationKeyCallback(it) })
        getAppKeyManager.startProcess(Constans.PROCESS_NAME.GET_APP_KEY, null)
    }

    /**
     * errorCode falls back to OTHER_ERROR when there is no response body or no code in it; the
     * FAILED branch needs this to pick a dialog text. SUCCESS still needs the body's own success
     * flag before the chain continues.
     */
    private fun getApplicationKeyCallback(result: ConnectionHelper.Companion.Result<GetAppkeyResult>) {
        var errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (result.data!!.success) {
                    // 取得に成功した場合
                    LogUtils().d("API処理成功:")
                    val preference =
                        getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
                    // Writes the returned key under APP_KEY, which executeStartUp checks on the
                    // next launch to skip the token and key calls. If the response carries no key,
                    // putString with null removes the entry, so the next launch asks for a token
                    // and a key again.
                    preference.edit().putString(
                        Constans.PREFERENCES_CODE.APP_KEY.value,
                        result.data!!.response?.appKey
                    ).apply()
                    //アプリマスタ情報を取得
                    getApplicationMaster()
                } else {
                    // APIクエリエラー
                    LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)
                    // A body with success=false uses the same exit/retry dialog as an HTTP
                    // failure; the text comes from Utils for the reported error code.
                    runOnUiThread {
                        Utils.dismissProgress()
                        val title = Utils.getErrorTitle(this, null, errorCode)
                        val msg = Utils.getErrorMessage(this, null, errorCode)
                        Utils.showErrorDialog(this,
                            title,
                            getString(R.string.common_dialog_message_getappkeyerror, msg),
                            getString(R.string.btn_exit),
                            { _, _ -> finish() },
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                getApplicationKey()
                            })
                    }
                }
            }
            // FAILED uses the fallback errorCode worked out above, because result.data may be null
            // here.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                runOnUiThread {
                    Utils.dismissProgress()
                    val title = Utils.getErrorTitle(this, null, errorCode)
                    val msg = Utils.getErrorMessage(this, null, errorCode)
                    Utils.showErrorDialog(this,
                        title,
                        getString(R.string.common_dialog_message_getappkeyerror, msg),
                        getString(R.string.btn_exit),
                        { _, _ -> finish() },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getApplicationKey()
                        })
                }
            }
            // A timeout gets the connection error title with the timeout text placed inside the
            // app key error message.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(
                            R.string.common_dialog_message_getappkeyerror,
                            getString(R.string.common_dialog_message_timeout)
                        ),
                        getString(R.string.btn_exit),
                        { _, _ -> finish() },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getApplicationKey()
                        })
                }
            }
        }
    }

    /**
     * アプリマスタ情報を取得
     */
    private fun getApplicationMaster() {
        // Requests the app master data, sending the time of the last successful image download,
        // when one is stored, as lastUpdatedAt.
        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // date stays null when LAST_UPDATE is missing or cannot be parsed with the pattern below.
        // In either case lastUpdatedAt is left out of the request.
        var date: Date? = null
        if (preference.contains(Constans.PREFERENCES_CODE.LAST_UPDATE.value)) {
            try {
                val last = preference.getString(Constans.PREFERENCES_CODE.LAST_UPDATE.value, "")
                // The stored value was written by downloadImagesCallback using
                // Utils.orderTimeToIso and is read back with a matching millisecond pattern. Any
                // parse exception is caught and treated as if no value were stored.
                date = Utils.toDate(last!!, "yyyy-MM-dd'T'HH:mm:ss.SSS")
            } catch (ex: Exception) {
                date = null
            }
        }

        val getAppMasterRequest = GetAppMasterRequest()
        getAppMasterRequest.getAppMaster.appCompanyCode = "000001"
        getAppMasterRequest.getAppMaster.appKey = Utils.getAppKey(preference)
        if (date != null) {
            getAppMasterRequest.getAppMaster.lastUpdatedAt = Utils.orderTimeToIso(date)
        }
        // The language code is sent so that the master data is requested for the device language
        // as LangUtil reports it.
        getAppMasterRequest.getAppMaster.languageCode = LangUtil().GetLanguageCode()

        val preference2 = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val getAppMasterManager = GetAppMasterManager(this, preference2, getAppMasterRequest)
        { getApplicationMasterCallback(it) }
        getAppMasterManager.startProcess(Constans.PROCESS_NAME.GET_APP_MASTER, null)
    }

    /**
     * Success requires both success=true and a non-null response. The master is then stored in
     * ActivityList before the image download starts; the terms checks later in the chain read
     * termsUpdatedDate back through ActivityList.getMaster.
     */
    private fun getApplicationMasterCallback(result: ConnectionHelper.Companion.Result<GetAppMasterResult>) {
        var errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                // A successful body without a response object is handled like an API error and
                // shows the exit/retry dialog.
                if (result.data!!.success && result.data!!.response != null) {
                    // 取得に成功した場合
                    ActivityList.setMaster(this, result.data!!)

                    downloadImages(result.data!!)
                } else {
                    // 取得に失敗した場合
                    // APIクエリエラー
                    LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_exit),
                            { _, _ -> finish() },
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                getApplicationMaster()
                            })
                    }
                }
            }
            // Retry in every failure branch restarts getApplicationMaster and rebuilds the request
            // from the current preferences.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_exit),
                        { _, _ -> finish() },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getApplicationMaster()
                        })
                }
            }
            // Unlike the key step, the master timeout dialog shows the plain timeout message.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_exit),
                        { _, _ -> finish() },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getApplicationMaster()
                        })
                }
            }
        }
    }

    /**
     * Downloads the images referenced by the master data; DownLoadURLImageManager is given the
     * full master result and reports one overall status.
     */
    private fun downloadImages(masterResult: GetAppMasterResult) {

        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val downloader = DownLoadURLImageManager(this, preference, masterResult)
        {

            downloadImagesCallback(it)
        }
        downloader.start()
    }

    /**
     * Only a successful download advances LAST_UPDATE. A FAILED download still continues startup
     * without touching the timestamp, so the next launch sends the older lastUpdatedAt again. A
     * timeout stops and offers a retry.
     */
    private fun downloadImagesCallback(result: ConnectionHelper.Companion.Result<*>) {

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                // The stamp uses the current time from Utils.getJapanNow, formatted with
                // orderTimeToIso, the same formatter getApplicationMaster uses when it builds
                // lastUpdatedAt.
                val tyo = Utils.getJapanNow()
                val lastUpdate = Utils.orderTimeToIso(tyo)

                val preference =
                    getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
                preference.edit().putString(
                    Constans.PREFERENCES_CODE.LAST_UPDATE.value,
                    lastUpdate
                ).apply()
                getFcmToken()
            }
            // Download failures do not block startup; the chain goes straight on to push token
            // registration.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                getFcmToken()
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_exit),
                        { _, _ -> finish() },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            // Retry after a download timeout restarts from the master request, not
                            // just the download, because the master result is not kept in a field.
                            getApplicationMaster()
                        })
                }
            }
        }
    }

    /**
     * Fetches the Firebase Messaging token. The complete listener and the canceled listener split
     * the outcomes so that exactly one path continues: a cancel goes through the canceled
     * listener, a failure goes straight to sendDeviceInfo, and a success goes to setFCMToken.
     */
    private fun getFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (task.isCanceled) {
                // A cancelled task also triggers the canceled listener below, so returning here
                // keeps sendDeviceInfo from running twice.
                return@OnCompleteListener
            }
            // Without a token, push registration is skipped and startup continues with the device
            // info.
            if (!task.isSuccessful) {
                sendDeviceInfo()
                return@OnCompleteListener
            }
            val fcmToken = task.result
            setFCMToken(fcmToken)
        })
            .addOnCanceledListener {
                sendDeviceInfo()
            }
    }

    /**
     * Sends the token to the server only when it differs from the one last saved. The token is
     * saved only after a successful server reply, so an earlier failed registration is retried on
     * the next launch. Both branches end in sendDeviceInfo.
     */
    private fun setFCMToken(fcmToken: String) {
        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val oldFcmToken =
            preference.getString(Constans.PREFERENCES_CODE.FCM_TOKEN.value, null)

        if (oldFcmToken == null || oldFcmToken != fcmToken) {
            LogUtils().d("PROCESS_NAME.SET_FCM_TOKEN")
            val setFcmTokenRequest = SetFcmTokenRequest()
            setFcmTokenRequest.setFcmToken.appCompanyCode = "000001"
            setFcmTokenRequest.setFcmToken.appKey = Utils.getAppKey(preference)
            setFcmTokenRequest.setFcmToken.fcmToken = fcmToken

            val preference2 = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
            val setFcmTokenManager = SetFcmTokenManager(this, preference2, setFcmTokenRequest,
                { setFcmTokenCallback(it, fcmToken) })
            setFcmTokenManager.startProcess(Constans.PROCESS_NAME.SET_FCM_TOKEN, null)
        } else {
            sendDeviceInfo()
        }
    }

    /**
     * All three statuses fall through to sendDeviceInfo, so a failed or timed-out token
     * registration never stops startup. Only SUCCESS with success=true saves the token, which is
     * what lets setFCMToken skip the call next time.
     */
    private fun setFcmTokenCallback(
        result: ConnectionHelper.Companion.Result<SetFcmTokenResult>,
        fcmToken: String
    ) {
        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (result.data!!.success) {
                    // 取得に成功した場合
                    LogUtils().d("API処理成功:")
                    preference.edit().putString(
                        Constans.PREFERENCES_CODE.FCM_TOKEN.value,
                        fcmToken
                    ).apply()
                } else {

                    // APIクエリエラー
                    LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                val code = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー401以外: $code")
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
            }
        }
        // Placed after the when so every outcome of the token call continues the chain.
        sendDeviceInfo()
    }

    /**
     * Sends the device details and the current location. The response carries the minimum app
     * version that the callback compares against. Retry buttons and a successful Play update call
     * this again, reusing the latest currentLocation.
     */
    private fun sendDeviceInfo() {
        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = SendDeviceInfoRequest()
        request.sendDeviceInfo.appCompanyCode = "000001"
        request.sendDeviceInfo.appKey = Utils.getAppKey(preference)
        request.sendDeviceInfo.osType = 1
        request.sendDeviceInfo.osVersion = Build.VERSION.SDK_INT.toString()
        request.sendDeviceInfo.appType = "01"

        //アプリのバージョンを取得
        request.sendDeviceInfo.appVersion =
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName
        request.sendDeviceInfo.deviceName = Utils.getAndroidID(this)

        // currentPoint is created here because the request object's point starts empty; its
        // location is the value set by the most recent location fix.
        request.sendDeviceInfo.currentPoint = SendDeviceInfoRequest.Point()
        request.sendDeviceInfo.currentPoint?.location = currentLocation!!
        // modelName joins brand and model with a comma, with no spaces.
        request.sendDeviceInfo.modelName = Build.BRAND + "," + Build.MODEL

        val preference2 = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val sendDeviceInfoManager =
            SendDeviceInfoManager(this, preference2, request) { sendDeviceInfoCallback(it) }
        sendDeviceInfoManager.startProcess()

    }

    /**
     * On success, compares the installed versionName with requiredMinAppVersion segment by
     * segment, split on dots, and passes the outcome to checkNewVersion. Failures show exit/retry
     * dialogs that call sendDeviceInfo again.
     */
    private fun sendDeviceInfoCallback(result: ConnectionHelper.Companion.Result<SendDeviceInfoResult>) {
        var errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (result.data!!.success) {
                    // 取得に成功した場合
                    LogUtils().d("API処理成功:")
                    // 必須バージョンのチェック
                    val appVersion = packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_META_DATA
                    ).versionName.split(".")
                    // With no requiredMinAppVersion in the response, the loop is skipped and
                    // checkNewVersion(false) runs.
                    var requiredMinAppVersion: List<String>? = null
                    if (result.data?.response?.requiredMinAppVersion != null) {
                        requiredMinAppVersion =
                            result.data?.response?.requiredMinAppVersion!!.split(".")
                        // The loop covers the longer of the two lists, so missing trailing
                        // segments count as 0. For example, installed "2.1" against required
                        // "2.1.3" compares 2=2, 1=1, then 0<3, so the update is required.
                        val maxVersionRank = max(appVersion.size, requiredMinAppVersion.size)

                        LogUtils().d(
                            "appVersion： " + packageManager.getPackageInfo(
                                packageName,
                                PackageManager.GET_META_DATA
                            ).versionName + " < requiredMinAppVersion:" + result.data?.response?.requiredMinAppVersion
                        )
                        // 上位の桁から数値で比較し、足りない桁は0とみなす
                        for (i in 0 until maxVersionRank) {
                            // A segment that is not a plain integer also counts as 0. For example,
                            // "0-beta" compares as 0.
                            val current = appVersion.getOrNull(i)?.toIntOrNull() ?: 0
                            val required = requiredMinAppVersion.getOrNull(i)?.toIntOrNull() ?: 0
                            // The first higher segment decides the result. For example, installed
                            // "2.10" against required "2.9.5" gives 2=2, then 10>9, so the loop
                            // breaks and no update is required.
                            if (current > required) {
                                break
                            }
                            // The first lower segment makes the update required and returns, so
                            // the checkNewVersion(false) below does not run.
                            if (current < required) {
                                // バージョン上げて
                                checkNewVersion(true)
                                return
                            }
                        }
                    }

                    // Reached when the versions are equal, when the installed version is higher,
                    // or when no minimum was given.
                    checkNewVersion(false)
                } else {
                    // APIクエリエラー
                    LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)
                    // success=false from the device info call uses the app key error message
                    // format around the reported error text.
                    runOnUiThread {
                        Utils.dismissProgress()
                        val title = Utils.getErrorTitle(this, null, errorCode)
                        val msg = Utils.getErrorMessage(this, null, errorCode)
                        Utils.showErrorDialog(this,
                            title,
                            getString(R.string.common_dialog_message_getappkeyerror, msg),
                            getString(R.string.btn_exit),
                            { _, _ -> finish() },
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                sendDeviceInfo()
                            })
                    }
                }
            }
            // The HTTP failure dialog offers the same retry into sendDeviceInfo.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                runOnUiThread {
                    Utils.dismissProgress()
                    val title = Utils.getErrorTitle(this, null, errorCode)
                    val msg = Utils.getErrorMessage(this, null, errorCode)
                    Utils.showErrorDialog(this,
                        title,
                        getString(R.string.common_dialog_message_getappkeyerror, msg),
                        getString(R.string.btn_exit),
                        {
                            _, _ -> finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            sendDeviceInfo()
                        })
                }
            }
            // The timeout dialog has the same buttons as the other failures; only its title and
            // message differ.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(
                            R.string.common_dialog_message_getappkeyerror,
                            getString(R.string.common_dialog_message_timeout)
                        ),
                        getString(R.string.btn_exit),
                        {
                            _, _ -> finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            sendDeviceInfo()
                        })
                }
            }
        }


    }

    /**
     * Asks Google Play Core whether an immediate update is available. If it is, a dialog is shown:
     * with a forced update it has no way to continue, and with an optional one the user can skip.
     * If no update is available, startup continues.
     */
    private fun checkNewVersion(newVersionRequired: Boolean) {
        LogUtils().d()
        // Saved so that onActivityResult can tell, after the update flow, whether this was a
        // forced update.
        updateRequired = newVersionRequired
        // Google Play のアップデートを設定
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        // appUpdateInfo is a Play Core Task; its listeners run when the query finishes, so the
        // activity waits for the answer before doing anything else.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            // 最新版かチェック
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(
                    AppUpdateType.IMMEDIATE
                )
            ) {
                // Google Playにアップデートがあるとき
                LogUtils().d("UPDATE_AVAILABLE")
                // アップデートを実行するダイアログを表示
                runOnUiThread {
                    // Forced case: the negative button is null, so the dialog offers only the
                    // update action. The update flow is started with REQUEST_UPDATE_CODE, and its
                    // result lands in onActivityResult.
                    if (newVersionRequired) {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(this,
                            getString(R.string.common_dialog_title_forceupdate),
                            getString(R.string.dlg_msg_new_version),
                            null,
                            null,
                            getString(R.string.btn_reload),
                            { _, _ ->
                                appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    this,
                                    REQUEST_UPDATE_CODE
                                )
                            })
                    } else {
                        // Optional case: the pause button skips the update and continues with the
                        // user token check, and the reload button starts the same immediate update
                        // flow.
                        Utils.dismissProgress()
                        Utils.showErrorDialog(this,
                            getString(R.string.common_dialog_title_forceupdate),
                            getString(R.string.common_dialog_message_optionalupdate),
                            getString(R.string.btn_pause),
                            { _, _ ->
                                startStartUsingActivityWhenUserTokenNotExists()
                            },
                            getString(R.string.btn_reload),
                            { _, _ ->
                                appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    this,
                                    REQUEST_UPDATE_CODE
                                )
                            })
                    }
                }

            } else {
                // アップデートなし
                LogUtils().d("NOT_UPDATE_AVAILABLE")
                // With no immediate update available from Play, the chain continues to the user
                // token check.
                startStartUsingActivityWhenUserTokenNotExists()
            }
        }.addOnFailureListener {
            // NG
            LogUtils().d("Failure")
            // Runs when the update query itself fails. A forced update then shows a dialog that
            // opens the store page through ACTION_VIEW and finishes this activity; an optional one
            // just continues startup.
            runOnUiThread {
                if (newVersionRequired) {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        getString(R.string.dlg_title_new_version),
                        getString(R.string.dlg_msg_new_version),
                        null,
                        null,
                        getString(R.string.btn_reload),
                        { _, _ ->
                            val uri = "https://play.google.com/store/apps/details?id=jp.co.zalvetia.smart.Main&launch=true"
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(uri)
                            intent.setPackage(intent.getPackage())
                            startActivity(intent)
                            finish()
                        })
                } else {
                    // An optional update whose query failed is skipped without telling the user.
                    startStartUsingActivityWhenUserTokenNotExists()
                }
            }
        }
    }

    /**
     * Only the in-app update request code is handled. Request code 2, used by the location
     * settings shortcut, is ignored, because onStart repeats the location service check when the
     * activity comes back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils().d()
        when (requestCode) {
            REQUEST_UPDATE_CODE -> {
                when (resultCode) {
                    // After a completed update, the chain restarts from sendDeviceInfo, so the
                    // minimum version check runs again with the new versionName.
                    Activity.RESULT_OK -> {//アップデート完了
                        Utils.showProgress(this, layoutInflater)
                        sendDeviceInfo()
                    }
                    else -> {//それ以外の場合
                        Utils.showProgress(this, layoutInflater)
                        // A cancelled or failed update shows the forced update dialog again when
                        // the update is required, so the user cannot get past it; otherwise
                        // startup continues.
                        if (updateRequired) {
                            checkNewVersion(true)
                        } else {
                            startStartUsingActivityWhenUserTokenNotExists()
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits on whether a USER_TOKEN is stored. Without one, the StartUsing screen runs first, and
     * its launcher continues with the phone number check. With one, the phone number check runs at
     * once.
     */
    private fun startStartUsingActivityWhenUserTokenNotExists() {
        LogUtils().d()
        val userToken =
                getSharedPreferences("MKtaxi", Context.MODE_PRIVATE).getString(
                    Constans.PREFERENCES_CODE.USER_TOKEN.value, null
                )
        if (userToken == null) {
            LogUtils().d("startStartUsing")
            // The overlay is dismissed on the UI thread because the next screen takes over the
            // display.
            runOnUiThread {
                Utils.dismissProgress()
            }
            val intent = Intent(this, StartUsingActivity::class.java)
            startUsingActivityLauncher.launch(intent)
        } else {
            getUserInformationForPhoneNumber()
        }
    }

    /**
     * First of three GetUser calls in the chain. All three send the same request and differ only
     * in their callbacks. This one decides whether a phone number still has to be registered.
     */
    private fun getUserInformationForPhoneNumber() {
        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val getUserRequest = GetUserRequest()
        getUserRequest.getUser.appCompanyCode = "000001"
        getUserRequest.getUser.appKey = Utils.getAppKey(preference)

        val preference2 = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val getUserManager = GetUserManager(this, preference2, getUserRequest)
        { getUserInformationForPhoneNumberCallback(it) }
        getUserManager.start()
    }

    /**
     * A successful response with phoneNumberStatus null or true counts as registered and goes on
     * to the basic info check. Only an explicit false opens the phone number registration screen.
     */
    private fun getUserInformationForPhoneNumberCallback(result: ConnectionHelper.Companion.Result<GetUserResult>) {
        var errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (result.data!!.success) {
                    // 取得に成功した場合
                    val phoneNumberStatus = result.data!!.response?.phoneNumberStatus
                    // Treating null as registered means a response without the field never sends
                    // the user to registration.
                    if (phoneNumberStatus == null || phoneNumberStatus) {
                        // 電話番号が登録済み
                        getUserInformationForBasicInfo()
                    } else {
                        // 電話番号未登録
                        LogUtils().d("startInputBasicUserInfo:")
                        // 電話番号入力
                        startRegisterPhoneNumberActivity()
                    }
                } else {
                    LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)
                    // APIクエリエラー
                    runOnUiThread {
                        Utils.dismissProgress()
                        val title = Utils.getErrorTitle(this, null, errorCode)
                        val msg = Utils.getErrorMessage(this, null, errorCode)
                        Utils.showErrorDialog(this,
                            title,
                            msg,
                            getString(R.string.btn_exit),
                            { _, _ -> finish() },
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                getUserInformationForPhoneNumber()
                            })
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_exit),
                        { _, _ -> finish() },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getUserInformationForPhoneNumber()
                        })
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_exit),
                        { _, _ -> finish() },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getUserInformationForPhoneNumber()
                        })
                }
            }
        }
    }

    /**
     * Opens phone number registration with a prefilled number. A PHONE_NUMBER entry in preferences
     * wins whenever the key exists, even if its value is empty. The legacy user table is consulted
     * only when that key is absent, and its first row's tel is used.
     */
    private fun startRegisterPhoneNumberActivity() {
        Utils.dismissProgress()

        var args = RegisterPhoneNumberActivity.ActivityStartArgs()
        val pref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        if (pref.contains(Constans.PREFERENCES_CODE.PHONE_NUMBER.value)) {
            args.phoneNumber = pref.getString(Constans.PREFERENCES_CODE.PHONE_NUMBER.value, "")
        } else if (hasOldUserTable()) {
            val helper = SmatakuDBHelper(this)
            val userInfos = UserInfoDao(helper).selectUserInfos()
            if (userInfos != null && userInfos.isNotEmpty()) {
                args.phoneNumber = userInfos[0].tel
            }
        }

        // The result is handled by startRegisterPhoneNumberLauncher, which continues with
        // getUserInformationForBasicInfo.
        val intent = Intent(this, RegisterPhoneNumberActivity::class.java)
        intent.putExtra("RegisterPhoneNumberActivity.ActivityStartArgs", args)
        startRegisterPhoneNumberLauncher.launch(intent)
    }

    /**
     * Second GetUser call: the same request as the phone number check, with its response judged on
     * passengerName instead.
     */
    private fun getUserInformationForBasicInfo() {
        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val getUserRequest = GetUserRequest()
        getUserRequest.getUser.appCompanyCode = "000001"
        getUserRequest.getUser.appKey = Utils.getAppKey(preference)

        val preference2 = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val getUserManager = GetUserManager(this, preference2, getUserRequest)
        { getUserInformationForBasicInfoCallback(it) }
        getUserManager.start()
    }

    /**
     * A null passengerName means basic info was never entered, so the input screen opens. Any
     * non-null value, including an empty string, moves on to the terms check.
     */
    private fun getUserInformationForBasicInfoCallback(result: ConnectionHelper.Companion.Result<GetUserResult>) {
        var errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (result.data!!.success) {
                    // 取得に成功した場合
                    val passengerName = result.data!!.response?.passengerName
                    if (passengerName == null) {
                        LogUtils().d("startInputBasicUserInfo:")
                        // 基本情報入力
                        startInputBasicUserInfo()
                    } else {
                        // 基本情報が登録済み
                        checkLastTimeToAgreeTermOfService()
                    }
                } else {
                    LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)
                    // APIクエリエラー
                    runOnUiThread {
                        Utils.dismissProgress()
                        val title = Utils.getErrorTitle(this, null, errorCode)
                        val msg = Utils.getErrorMessage(this, null, errorCode)
                        Utils.showErrorDialog(this,
                            title,
                            msg,
                            getString(R.string.btn_exit),
                            { _, _ -> finish() },
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                getUserInformationForBasicInfo()
                            })
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_exit),
                        { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getUserInformationForBasicInfo()
                        })
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_exit),
                        { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            getUserInformationForBasicInfo()
                        })
                }
            }
        }
    }

    private fun hasOldUserTable(): Boolean {
        // 旧DBをチェックする
        val result = FavoriteDao(SmatakuDBHelper(this)).selectAlltables()
        // Lists the table names through FavoriteDao and looks for an exact match on MTR_USER_INFO.
        // A null list, or a list without that name, returns false. Each call opens a new
        // SmatakuDBHelper, and it is called before every read of the legacy user rows.
        if (result != null) {
            for (table in result) {
                if (table == "MTR_USER_INFO") {
                    return true
                }
            }
        }
        return false
    }

    private fun startInputBasicUserInfo() {
        LogUtils().d()
        Utils.dismissProgress()

        var args = InputBasicUserInfoActivity.BasicUserInfoArgs()

        // 旧DBチェック
        if (hasOldUserTable()) {
            // Prefills the basic info form from the first legacy user row, if there is one: name,
            // normalName and enName go into passengerName, kanjiName and englishName.
            val helper = SmatakuDBHelper(this)
            val userInfos = UserInfoDao(helper).selectUserInfos()
            if (userInfos != null && userInfos.isNotEmpty()) {
                args.registerUserRequest.registerUser.passengerName = userInfos[0].name
                args.registerUserRequest.registerUser.kanjiName = userInfos[0].normalName
                args.registerUserRequest.registerUser.englishName = userInfos[0].enName
            }
        }

        // The result is handled by startInputBasicUserInfoActivityLauncher, which continues with
        // the terms of service check.
        val intent = Intent(this, InputBasicUserInfoActivity::class.java)
        intent.putExtra("InputBasicUserInfoActivity.SendData", args)
        startInputBasicUserInfoActivityLauncher.launch(intent)
    }

    /**
     * Reads the SERVICE_AGREED_DATE remote preference, the stored date of the user's last
     * agreement; the callback compares it with the terms update date from the master data.
     */
    private fun checkLastTimeToAgreeTermOfService() {
        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val getUserPreferenceRequest = GetUserPreferenceRequest()
        getUserPreferenceRequest.getUserPreference.appCompanyCode = "000001"
        getUserPreferenceRequest.getUserPreference.appKey = Utils.getAppKey(preference)
        // updateLastTimeToAgreeTermOfService writes this same key, which is how the two methods
        // are linked.
        getUserPreferenceRequest.getUserPreference.key =
            Constans.REMOTE_PREFERENCES_KEY.SERVICE_AGREED_DATE.value


        val preference2 = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val getUserPreferenceManager =
            GetUserPreferenceManager(this, preference2, getUserPreferenceRequest) { checkLastTimeToAgreeTermOfServiceCallBack(it) }
        getUserPreferenceManager.startProcess(Constans.PROCESS_NAME.GET_USER_PREFERENCES, null)
    }

    /**
     * Compares the agreed date with termsUpdatedDate from the master that
     * getApplicationMasterCallback stored. An unsuccessful response with error code G00010 opens
     * the terms screen instead of an error dialog. Any other unsuccessful response, and any HTTP
     * failure or timeout, shows the exit/retry dialog.
     */
    private fun checkLastTimeToAgreeTermOfServiceCallBack(result: ConnectionHelper.Companion.Result<GetUserPreferenceResult>) {
        var errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (result.data!!.success) {
                    // 取得に成功した場合
                    val userLastTimeToAgreeTermOfService =
                        Utils.toDate(Utils.isoToDateTimeString(result.data!!.response?.value.toString()))
                    // ActivityList.getMaster returns the master saved earlier in this same chain,
                    // so its response is present on this path.
                    val termsUpdatedDate = ActivityList.getMaster(this)
                        .response!!.termsUpdatedDate
                    val lastTimeToAgreeTermOfService = Utils.toDate(Utils.isoToDateTimeString(termsUpdatedDate))
                    // Strictly before: an agreed date equal to the terms date counts as current.
                    // After an agreement, the saved value is termsUpdatedDate itself, so the two
                    // dates match and the screen is not shown again until the master reports a
                    // newer terms date.
                    if (userLastTimeToAgreeTermOfService!!.before(lastTimeToAgreeTermOfService)) {

                        // 最終同意日が、利用規約の最終更新日より前→利用規約を表示させる。
                        startTermOfServiceActivity()
                    } else {
                        // お気に入りDBの移行へ
                        transferFavoriteDBIfExisted()
                    }
                } else if (!result.data!!.success && result.data!!.errorCode == "G00010") {
                    // 利用規約を表示させる。
                    startTermOfServiceActivity()
                } else {
                    LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)
                    // APIクエリエラー
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_exit),
                            { _, _ ->
                                finish()
                            },
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                checkLastTimeToAgreeTermOfService()
                            })
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_exit),
                        { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            checkLastTimeToAgreeTermOfService()
                        })
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_exit),
                        { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            checkLastTimeToAgreeTermOfService()
                        })
                }
            }
        }
    }

    /**
     * Opens the terms screen as a first-time agreement, with agreement preset to false.
     * agreementLauncher reads the same extra key back and continues only if the screen returns
     * agreement == true.
     */
    private fun startTermOfServiceActivity() {
        LogUtils().d()
        runOnUiThread {
            Utils.dismissProgress()
        }
        // The constructor argument and firstFlag are passed through unchanged;
        // TermsOfServiceActivity interprets them.
        val termsArgs = TermsOfServiceActivity.TermsOfServiceArgs(0)
        termsArgs.firstFlag = true
        termsArgs.agreement = false

        val intent = Intent(this, TermsOfServiceActivity::class.java)
        intent.putExtra("TermsOfServiceActivity.SendData", termsArgs)
        agreementLauncher.launch(intent)
    }

    /**
     * Saves the agreement remotely under SERVICE_AGREED_DATE and then moves on to the favorite
     * data transfer.
     */
    private fun updateLastTimeToAgreeTermOfService() {
        val preference = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val termsUpdatedDate: String = ActivityList.getMaster(this).response!!.termsUpdatedDate
        val request = SetUserPreferenceRequest()
        request.setUserPreference.appCompanyCode = "000001"
        request.setUserPreference.appKey = Utils.getAppKey(preference)
        request.setUserPreference.key = Constans.REMOTE_PREFERENCES_KEY.SERVICE_AGREED_DATE.value
        // The value saved is the master's termsUpdatedDate, not the current time, so the next
        // comparison in checkLastTimeToAgreeTermOfServiceCallBack finds the two dates equal.
        request.setUserPreference.value = termsUpdatedDate

        val preference2 = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val setUserPreferenceManager =
            SetUserPreferenceManager(this, preference2, request) { updateLastTimeToAgreeTermOfServiceCallback(it) }
        setUserPreferenceManager.startProcess(Constans.PROCESS_NAME.SET_USER_PREFERENCES, null)
    }

    /**
     * Only a successful save continues to the favorite transfer. Otherwise the dialog's retry
     * sends the same termsUpdatedDate again.
     */
    private fun updateLastTimeToAgreeTermOfServiceCallback(result: ConnectionHelper.Companion.Result<SetUserPreferenceResult>) {
        var errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (result.data!!.success) {
                    // 更新に成功した場合
                    transferFavoriteDBIfExisted()
                } else {
                    LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)
                    // APIクエリエラー
                    runOnUiThread{
                        Utils.dismissProgress()
                        Utils.showErrorDialog(this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_exit),
                            { _, _ ->
                                finish()
                            },
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                updateLastTimeToAgreeTermOfService()
                            })
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_exit),
                        { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            updateLastTimeToAgreeTermOfService()
                        })
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_exit),
                        { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            updateLastTimeToAgreeTermOfService()
                        })
                }
            }
        }
    }

    /**
     * Hands favorite data transfer to DBDataTransferManager, which reports back through
     * transferFavoriteDBCallback.
     */
    private fun transferFavoriteDBIfExisted() {
        DBDataTransferManager().transferFavoriteData(this) // コールバックを渡す
        {
            transferFavoriteDBCallback(it)
        }
    }

    private fun transferFavoriteDBCallback(result: DBDataTransferManager.TransferFavoriteDataResult) {
        // Whatever the transfer reports, the chain moves on to fetching and storing the user data.
        storeUserInfo()
    }

    /**
     * Third GetUser call; its response is saved locally before the top page opens.
     */
    private fun storeUserInfo() {
        val preferencesFile = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val getUserRequest = GetUserRequest()
        getUserRequest.getUser.appCompanyCode = "000001"
        getUserRequest.getUser.appKey = Utils.getAppKey(preferencesFile)

        val preference2 = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val getUserManager = GetUserManager(this, preference2, getUserRequest)
        { storeUserInfoCallback(it) }
        getUserManager.start()
    }

    /**
     * Only a successful body is saved, and its response is dereferenced with !!. Every failure
     * shows the exit/retry dialog that calls storeUserInfo again.
     */
    private fun storeUserInfoCallback(result: ConnectionHelper.Companion.Result<GetUserResult>) {
        var errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                if (result.data!!.success) {
                    // 取得に成功した場合
                    UserDataStore(this).storeUserDataToPreferences(result.data!!.response!!)
                    // This is the last step of the chain: the user data has been written to
                    // preferences by UserDataStore before the top page starts.
                    startMenuActivity()
                } else {
                    LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)
                    // APIクエリエラー
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_exit),
                            { _, _ ->
                                finish()
                            },
                            getString(R.string.btn_retry),
                            { _, _ ->
                                Utils.showProgress(this, layoutInflater)
                                storeUserInfo()
                            })
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_exit),
                        { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            storeUserInfo()
                        })
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_exit),
                        { _, _ ->
                            finish()
                        },
                        getString(R.string.btn_retry),
                        { _, _ ->
                            Utils.showProgress(this, layoutInflater)
                            storeUserInfo()
                        })
                }
            }
        }
    }

    /**
     * Leaves the splash screen for the top page.
     */
    private fun startMenuActivity() {
        LogUtils().d()
        runOnUiThread{
            Utils.dismissProgress()
        }
        val intent = Intent(this, ApTopPageActivity::class.java)
        // FLAG_ACTIVITY_SINGLE_TOP reuses a top page instance that is already at the top of the
        // task instead of stacking a second one.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
        startActivity(intent)
        // Finishing the splash screen removes it from the back stack, so Back from the top page
        // does not return here and start the chain again.
        finish()
    }

    /**
     * Returns the larger of two ints, with ties returning b; used only to size the version segment
     * loop.
     */
    private fun max(a: Int, b: Int): Int {
        return if (a <= b) b else a
    }
}
