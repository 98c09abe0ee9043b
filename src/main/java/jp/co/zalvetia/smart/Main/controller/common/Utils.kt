/*
 * Collects stateless helpers shared by the app's screens: date and time text conversion between an
 * ISO-like pattern and a "yyyy/MM/dd HH:mm" display pattern, OAuth request strings and URL
 * encoding, dialogs and a progress dialog, error text lookup from downloaded JSON files, order
 * status and order type mapping, map zoom and distance math, Shift_JIS character filtering, and
 * Taiwan detection by reverse geocoding. Most date conversions pass through isoToDateTimeString
 * and the String.toDate extension, so they parse and format in the device default time zone and
 * drop seconds. The one piece of shared state is the progress dialog held in the companion, so
 * showProgress has to run before dismissProgress or isShowProgress. Several helpers read resource
 * arrays or files and depend on their sizes and layout.
 */
package jp.co.zalvetia.smart.Main.controller.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.SharedPreferences
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans.API_ITEM_ID
import jp.co.zalvetia.smart.Main.common.Constans.API_RESPONSE_DISPLAY_ORDER_STATUS
import jp.co.zalvetia.smart.Main.common.Constans.APP_DISPLAY_ORDER_STATUS
import jp.co.zalvetia.smart.Main.common.Constans.ERROR_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.TAXI_COMPANY_CODE
import jp.co.zalvetia.smart.Main.common.Constans.TAXI_MODE
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.common.AccessTokenRequest
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest
import jp.co.zalvetia.smart.Main.model.common.UserTokenRequest
import jp.co.zalvetia.smart.Main.model.downloadimage.ErrorMessagesJson
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Every helper sits in the companion object, so callers use them as Utils.name(...) without
 * creating an instance.
 */
class Utils {
    /**
     * mapper is a getter, not a stored value, so each read builds a new ObjectMapper with
     * KotlinModule registered, and settings changed on one read are not seen by the next. The only
     * stored member is progressDialog further down.
     */
    companion object {
        //シリアライズ
        val mapper: ObjectMapper
            get() = ObjectMapper()
                .registerModule(KotlinModule())

        //LatLng変換
        fun convertLatLngList(src: CommonArgs.LatLngData): LatLng {
            // Maps one point field by field, lat to latitude and lon to longitude.
            LogUtils().d("convertLatLngList: ")
            return LatLng(src.lat, src.lon)
        }
        //LatLngList変換
        fun convertLatLngList(src: ArrayList<CommonArgs.LatLngData>): ArrayList<LatLng> {
            LogUtils().d("convertLatLngList: ")
            // Builds a new list with the same size and order as src; an empty src gives an empty
            // list.
            var dest: ArrayList<LatLng> = arrayListOf()
            for (i in src.indices) {
                dest.add(LatLng(src[i].lat, src[i].lon))
            }

            return dest
        }

        //日付文字列取得
        fun getDaysString(y: Int, m: Int, d: Int): String{
            // Zero-pads the year to four digits and the month and day to two, so month 3 becomes
            // "03" and the text matches the date part of toDate's default pattern.
            var str = StringBuilder()
            str.append(String.format("%04d", y))
            str.append("/")
            str.append(String.format("%02d", m))
            str.append("/")
            str.append(String.format("%02d", d))
            LogUtils().d("getDaysString: $str")
            return str.toString()
        }

        //日付文字列取得
        fun getSimpleDaysString(y: Int, m: Int, d: Int): String{
            // Uses the same padding as getDaysString without separators; %04d only sets a minimum
            // width, so a year above 9999 makes the text longer than eight characters.
            var str = StringBuilder()
            str.append(String.format("%04d", y))
            str.append(String.format("%02d", m))
            str.append(String.format("%02d", d))
            LogUtils().d("getSimpleDaysString: $str")
            return str.toString()
        }

        //時刻文字列取得
        fun getTimesString(h: Int, m: Int): String{
            var str = StringBuilder()
            // %2d pads the hour with a space, not a zero, so hour 9 and minute 5 give " 9:05",
            // while the minutes use %02d.
            str.append(String.format("%2d", h))
            str.append(":")
            str.append(String.format("%02d", m))
            LogUtils().d("getTimesString: $str")
            return str.toString()
        }

        //日時文字列取得
        fun getDayTimesString(orderTime: CommonArgs.OrderTime): String{
            // Zero-pads every field, so the output fits the "yyyy/MM/dd HH:mm" pattern that toDate
            // uses by default; orderTimeToIso(OrderTime) parses this text back.
            var str = StringBuilder()
            str.append(String.format("%04d", orderTime.year))
            str.append("/")
            str.append(String.format("%02d", orderTime.month))
            str.append("/")
            str.append(String.format("%02d", orderTime.day))
            str.append(" ")
            str.append(String.format("%02d", orderTime.hour))
            str.append(":")
            str.append(String.format("%02d", orderTime.minutes))
            LogUtils().d("getDayTimesString: $str")
            return str.toString()
        }
        //日時文字列取得(00:00まで)
        fun getDayTimesStringZero(orderTime: CommonArgs.OrderTime): String{
            // Builds exactly the same text as getDayTimesString, field for field.
            var str = StringBuilder()
            str.append(String.format("%04d", orderTime.year))
            str.append("/")
            str.append(String.format("%02d", orderTime.month))
            str.append("/")
            str.append(String.format("%02d", orderTime.day))
            str.append(" ")
            str.append(String.format("%02d", orderTime.hour))
            str.append(":")
            str.append(String.format("%02d", orderTime.minutes))
            LogUtils().d("getDayTimesStringZero: $str")
            return str.toString()
        }

        //ISO日時文字列をCommonArgs.OrderTimeに変換
        fun isoToOrderTime(isoDateString: String): CommonArgs.OrderTime{
            // Goes from ISO text to display text to Date, so seconds and milliseconds are lost: a
            // time part of T14:07:59.999 gives hour 14 and minutes 7. Calendar.MONTH counts from
            // zero, hence the +1. Text that doesn't match the ISO pattern makes
            // isoToDateTimeString throw ParseException.
            var t: CommonArgs.OrderTime = CommonArgs.OrderTime()
            val d = isoToDateTimeString(isoDateString).toDate()!!

            val cal = Calendar.getInstance(Locale.JAPAN)
            cal.time = d
            t.year = cal.get(Calendar.YEAR)
            t.month = cal.get(Calendar.MONTH)+1
            t.day = cal.get(Calendar.DAY_OF_MONTH)
            t.hour = cal.get(Calendar.HOUR_OF_DAY)
            t.minutes = cal.get(Calendar.MINUTE)

            return t
        }

        //ISO文字列の差分時間算出
        fun diffTimeIso(isoDateString1: String, isoDateString2: String, mode: Int = 0): Long {
            //開始日時
            var t1: Calendar?
            val d1 = isoToDateTimeString(isoDateString1).toDate()!!
            // Both ends are cut to the minute by the display-string round trip before subtracting,
            // so the difference is a whole number of minutes in every mode, and it is negative
            // when isoDateString2 is earlier than isoDateString1.
            t1 = Calendar.getInstance(Locale.JAPAN)
            t1.time = d1

            //終了日時
            var t2: Calendar?
            val d2 = isoToDateTimeString(isoDateString2).toDate()!!
            t2 = Calendar.getInstance(Locale.JAPAN)
            t2.time = d2

            //ミリ秒単位の差分
            val diffMillis = t2.timeInMillis - t1.timeInMillis
            //秒単位変換
            val diffSecond = diffMillis/1000

            //0:ミリセカンド単位
            if(mode == 0){
                return diffMillis
            }
            //1:セカンド単位
            if(mode == 1){
                return diffSecond
            }
            //2:分単位
            val diffMinute = diffSecond/60
            // Each coarser unit comes from the previous one by integer division, which truncates
            // toward zero: from 14:00 to 15:30 the modes give 5400000 ms, 5400 s, 90 min and 1 h.
            if(mode == 2){
                return diffMinute
            }
            //3:時間単位
            val diffHour = diffMinute/60
            // Any mode other than 0 to 3 falls through to milliseconds, the same as mode 0.
            if(mode == 3){
                return diffHour
            }

            //デフォルトはミリセカンド単位
            return diffMillis
        }

        //CommonArgs.OrderTimeをISO日時文字列に変換
        fun orderTimeToIso(orderTime: CommonArgs.OrderTime): String{
            // Round trip through the display text, so seconds and milliseconds always come out as
            // :00.000, e.g. hour 9 and minutes 5 give a time part of T09:05:00.000. The text is
            // parsed and formatted in the device default zone with no zone suffix, so the
            // wall-clock fields come out as given.
            val d = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.JAPAN)
            return d.format(getDayTimesString(orderTime).toDate()!!)
        }

        //日時をISO日時文字列に変換
        fun orderTimeToIso(d: Date): String{
            // Formats d in the device default zone with the same pattern, keeping its seconds and
            // milliseconds.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.JAPAN)
            return simpleDateFormat.format(d)
        }

        //日付、日時指定文字列をISO日時文字列に変換
        fun orderTimeToIso(date: CommonArgs.OrderTime, time: CommonArgs.OrderTime): String{
            // Year, month and day come only from date, and hour and minutes only from time; the
            // other fields of each argument are ignored. The text then follows the same
            // parse-and-format path as the single-argument version.
            val str = getDaysString(date.year, date.month, date.day)+" "+ getTimesString(time.hour, time.minutes)

            val d = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.JAPAN)
            return d.format(str.toDate()!!)
        }

        //ISO日時文字列を表示用文字列に変換
        @SuppressLint("SimpleDateFormat")
        fun isoToDateTimeString(isoDateTimeString: String): String{
            //通常日時文字列
            val isoSimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.JAPAN)
            // parse throws ParseException when the text doesn't start with the full
            // yyyy-MM-dd'T'HH:mm:ss.SSS layout; DateFormat.parse(String) doesn't have to use the
            // whole text, so anything after the milliseconds is ignored and the time is read in
            // the device default zone.
            val date = isoSimpleDateFormat.parse(isoDateTimeString)
            //表示用日時文字列
            val displaySimpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN)

            // The output stops at minutes, which lets isoToOrderTime and diffTimeIso read it back
            // with toDate's default pattern.
            return displaySimpleDateFormat.format(date)
        }

        //ISO日時文字列を表示用日時文字列に変換
        fun isoToDateTimeWeekString(isoDateTimeString: String): String{
            //通常日時文字列
            val isoSimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
            // Unlike isoToDateTimeString, this method and the two below use Locale.getDefault(),
            // which changes localized names: the EEE weekday shows as 月 under a Japanese locale
            // and as Mon under an English one.
            val date = isoSimpleDateFormat.parse(isoDateTimeString)
            //表示用日時文字列
            @SuppressLint("SimpleDateFormat")
            val displaySimpleDateFormat = SimpleDateFormat("yyyy/MM/dd(EEE) HH:mm", Locale.getDefault())

            return displaySimpleDateFormat.format(date)
        }

        //ISO日時文字列を表示用日付文字列に変換
        fun isoToDateString(isoDateTimeString: String): String{
            //通常日時文字列
            val isoSimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
            // Keeps only the date; the time of day parsed from the input is discarded.
            val date = isoSimpleDateFormat.parse(isoDateTimeString)
            //表示用日付文字列
            @SuppressLint("SimpleDateFormat")
            val displaySimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

            return displaySimpleDateFormat.format(date)
        }

        //ISO日時文字列を表示用時間文字列に変換
        fun isoToTimeString(isoDateTimeString: String): String{
            //通常日時文字列
            val isoSimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
            // HH gives a zero-padded 24-hour clock, so 9:05 becomes "09:05", unlike the space
            // padding in getTimesString.
            val date = isoSimpleDateFormat.parse(isoDateTimeString)
            //表示用時間文字列
            @SuppressLint("SimpleDateFormat")
            val displaySimpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

            return displaySimpleDateFormat.format(date)
        }

        //文字列を日付に変換
        fun String.toDate(pattern: String = "yyyy/MM/dd HH:mm"): Date? {
            // Both failure paths return null instead of throwing: an invalid pattern makes the
            // SimpleDateFormat constructor throw IllegalArgumentException, and text that can't be
            // parsed makes parse throw. Callers in this class apply !! to the result, turning null
            // into a NullPointerException. The format uses the device default locale and time
            // zone.
            var date: Date?
            val df = try {
                SimpleDateFormat(pattern)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                null
            }
            date = try {
                df?.parse(this)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            LogUtils().d("toDate: $date")
            return date
        }

        // The same conversion called as Utils.toDate(text) from outside this class.
        @JvmName("toDateOf") fun toDate(text: String, pattern: String = "yyyy/MM/dd HH:mm"): Date? = text.toDate(pattern)

        //各APIヘッダー生成
        //OAuthトークン取得
        fun createHeader(accessTokenRequest: AccessTokenRequest): String{
            // Builds key=value pairs joined by &, with grant_type taken from TOKEN_TYPE; the
            // request values are put in as they are, with no encoding at this step.
            return "grant_type=" + TOKEN_TYPE.TOKEN.value + "&client_id=" + accessTokenRequest.client_id + "&client_secret=" + accessTokenRequest.client_secret
        }

        //会員ログインIDによるユーザートークン取得
        fun createHeader(userTokenRequest: UserTokenRequest): String{
            // Same key=value&key=value layout for the username and password grant.
            return "grant_type=" + TOKEN_TYPE.USER_TOKEN.value + "&username=" + userTokenRequest.username + "&password=" + userTokenRequest.password
        }

        //トークンリフレッシュ
        fun createHeader(refreshTokenRequest: RefreshTokenRequest): String{
            // The refresh grant pairs client_id with refresh_token and sends no client secret.
            return "grant_type=" + TOKEN_TYPE.TOKEN_REFRESH.value + "&client_id=" + refreshTokenRequest.client_id + "&refresh_token=" + refreshTokenRequest.refresh_token
        }

        //文字列URLエンコード
        fun encodeOfString(code: String): String {
            LogUtils().d("Input = $code")
            var ret = ""
            try {
                // URLEncoder uses form encoding: a space becomes +, and letters, digits, '.', '-',
                // '*' and '_' stay unchanged.
                var enc: String = URLEncoder.encode(code, StandardCharsets.UTF_8.name())
                // After the replacements, "a_b=c&d e" comes out as "a%5Fb=c&d+e": the underscore
                // is escaped by hand, and the %26 and %3D made by URLEncoder turn back into & and
                // =, so a prebuilt key=value&key=value string keeps its separators.
                enc = enc.replace("_", "%5F")
                enc = enc.replace("%26", "&")
                enc = enc.replace("%3D", "=")
                ret = enc
            } catch (e: Exception) {
                // On any exception ret stays empty, so an empty result can mean either a failure
                // or an empty input.
                e.printStackTrace()
            }
            LogUtils().d("Output = $ret")
            return ret
        }

        //分、秒から表示文字列作成
        @SuppressLint("DefaultLocale")
        fun minuteToText(minute: Int): String{
            var str = ""
            // Exactly 60 stays in minutes as "60分"; from 61 an hours part appears, so 61 gives
            // "1時間1分" and 120 gives "2時間0分", keeping the zero minutes. Negative input goes to the
            // first branch unchanged.
            if(minute <= 60){
                str += "${minute}分"
            }else{
                str += (minute / 60).toString() + "時間" + (minute % 60).toString() + "分"
            }

            return str
        }

        //同一企業番号取得
        fun getAppKey(preferences: SharedPreferences): String{
            // Returns an empty string when the key is absent, because that is the default passed
            // to getString.
            return preferences.getString(PREFERENCES_CODE.APP_KEY.value, "").toString()
        }

        //スマートフォンから一意な値を取得
        @SuppressLint("ObsoleteSdkInt", "HardwareIds")
        fun getAndroidID(context: Context): String{
            // Both branches read ANDROID_ID in the same way; the SDK check only changes the log
            // line.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                LogUtils().d("Build.VERSION.SDK_INT < Build.VERSION_CODES.R")
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } else {
                LogUtils().d("Build.VERSION.SDK_INT >= Build.VERSION_CODES.R")
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }

        }

        //urlからファイル名の取得
        fun getFileNameOfUrl(url: String): String {
            // Returns the text after the last '/', so "dir/sub/a.png" gives "a.png". With no '/'
            // at all, lastIndexOf gives -1 and the whole string is returned, and a query string
            // after the name is kept.
            return url.substring(url.lastIndexOf('/') + 1, url.length)
        }

        /**
         * Shared by showProgress, dismissProgress and isShowProgress, and holds only the most
         * recent dialog. Reading it before the first showProgress throws
         * UninitializedPropertyAccessException, and each showProgress replaces the reference, so
         * dismissProgress reaches only the latest dialog.
         */
        private lateinit var progressDialog: AlertDialog
        //プログレスダイアログ表示
        @SuppressLint("InflateParams")
        fun showProgress(context: Context, inflater: LayoutInflater, title: String? = null) {
            LogUtils().d("showProgress: ")
            // With a null root, the layout's own root layout parameters are not applied, which is
            // what the InflateParams suppression refers to.
            val layout: View = inflater.inflate(R.layout.net_access_dialog, null)
            val dialog = AlertDialog.Builder(context)
            if (title != null) {
                dialog.setTitle(title)
            } else {
                dialog.setTitle("読み込み中")
            }
            dialog.setView(layout)
            // Not cancelable, so the back key and outside taps don't close it; dismissProgress
            // does.
            dialog.setCancelable(false)
            // The dialog is created and stored even when it isn't shown below, and isShowProgress
            // then reports false.
            progressDialog = dialog.create()
            try {
                // A Context that isn't an Activity throws ClassCastException here; the catch
                // swallows it, leaving the dialog created but not shown. A finishing Activity also
                // gets no dialog.
                if (!(context as Activity).isFinishing) {
                    progressDialog.show()
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
        //プログレスダイアログ非表示
        fun dismissProgress(){
            LogUtils().d(progressDialog.isShowing.toString())
            // Checking isShowing first means a second call, or a call for a dialog that was never
            // shown, does nothing.
            if(progressDialog.isShowing){
                progressDialog.dismiss()
            }
        }
        //プログレスダイアログ表示中取得
        fun isShowProgress(): Boolean{
            LogUtils().d(progressDialog.isShowing.toString())
            return progressDialog.isShowing
        }

        //ダイアログ表示
        fun showDialog(
            context: Context,
            title: String,
            message: String,
            cancelTitle: String? = null,
            cancelCallback: DialogInterface.OnClickListener? = null,
            doTitle: String? = null,
            doCallback: DialogInterface.OnClickListener? = null
        ) {
            LogUtils().d("showDialog: ")
            val dialog = AlertDialog.Builder(context)

            dialog.setTitle(title)
            dialog.setMessage(message)
            // Not cancelable, so only a button closes it; with no cancelTitle, no cancelCallback
            // and no complete positive pair, the dialog has no button at all.
            dialog.setCancelable(false)

            // With a callback, cancelTitle is passed through as given. Without one, a negative
            // button that only dismisses is added, and only when cancelTitle is set.
            if(cancelCallback != null){
                dialog.setNegativeButton(cancelTitle, cancelCallback)
            }else {
                if (cancelTitle != null) {
                    dialog.setNegativeButton(cancelTitle) { dialogInterface, _ -> dialogInterface.dismiss() }
                }
            }
            //ポジティブボタンはリスナがある場合のみ表示
            if (doTitle != null) {
                // Both doTitle and doCallback are required; either one alone adds no positive
                // button.
                if (doCallback != null) {
                    dialog.setPositiveButton(doTitle, doCallback)
                }
            }

            dialog.show()
        }

        //ダイアログ表示
        fun showErrorDialog(
            context: Context,
            title: String,
            message: String,
            cancelTitle: String? = null,
            cancelCallback: DialogInterface.OnClickListener? = null,
            doTitle: String? = null,
            doCallback: DialogInterface.OnClickListener? = null
        ) {
            LogUtils().d("showErrorDialog: ")
            // Builds the same dialog as showDialog, with the same button rules; only the log text
            // differs.
            val dialog = AlertDialog.Builder(context)

            dialog.setTitle(title)
            dialog.setMessage(message)
            dialog.setCancelable(false)

            if(cancelCallback != null){
                dialog.setNegativeButton(cancelTitle, cancelCallback)
            }else {
                if (cancelTitle != null) {
                    dialog.setNegativeButton(cancelTitle) { dialogInterface, _ -> dialogInterface.dismiss() }
                }
            }
            //ポジティブボタンはリスナがある場合のみ表示
            if (doTitle != null) {
                if (doCallback != null) {
                    dialog.setPositiveButton(doTitle, doCallback)
                }
            }

            dialog.show()
        }

        //タイムアウト時エラーダイアログ表示
        fun showTimeOutErrorDialog(
            context: Context,
            title: String,
            message: String,
            negativeText: String,
            callback: () -> Unit
        ) {
            LogUtils().d()
            // With cancelCallback null, the negative button only dismisses; the positive button,
            // labelled with the btn_retry string, calls callback and ignores the dialog arguments.
            showErrorDialog(
                context, title, message, negativeText, null,
                context.getString(R.string.btn_retry),
                { _, _ -> callback() }
            )
        }

        //エラーコードからエラータイトルを取得
        fun getErrorTitle(context: Context, companyCode: String?, errorCode: String): String {
            LogUtils().d()
            // The JSON file is read and parsed again on every call; nothing is cached.
            val rootJsonData = getErrorMessageJsonData(context, companyCode)
            // Lookup order is the exact code, then the OTHER_ERROR entry, then the built-in
            // string. A missing file also falls through to the built-in string, so the result is
            // never null.
            return rootJsonData?.errorMessages?.find { item ->
                item.errorCode == errorCode
            }?.errorTitle
                ?: rootJsonData?.errorMessages?.find { item ->
                    item.errorCode == ERROR_CODE.OTHER_ERROR.value
                }?.errorTitle
                ?: context.getString(R.string.other_error_title)
        }

        //エラーコードからエラーメッセージを取得
        fun getErrorMessage(context: Context, companyCode: String?, errorCode: String): String {
            LogUtils().d()
            val rootJsonData = getErrorMessageJsonData(context, companyCode)
            // Uses the same three-step fallback as getErrorTitle, reading errorMessage instead of
            // errorTitle from its own fresh read of the file.
            return rootJsonData?.errorMessages?.find { item ->
                item.errorCode == errorCode
            }?.errorMessage
                ?: rootJsonData?.errorMessages?.find { item ->
                    item.errorCode == ERROR_CODE.OTHER_ERROR.value
                }?.errorMessage
                ?: context.getString(R.string.other_error_message)
        }

        //エラータイトル、エラーメッセージ取得用ファイル
        private fun getErrorMessageJsonData(context: Context, companyCode: String?): ErrorMessagesJson? {
            LogUtils().d()
            var errorData: ErrorMessagesJson? = null
            // Files sit under the app's private files directory as
            // <filesDir>/Resources/errorMessages/<companyCode>/errorMessages.json.
            val filePrefix =
                ContextWrapper(context).filesDir.toString() + "/Resources"
            //エラーメッセージフォルダパス
            val folderPath = "$filePrefix/errorMessages"
            //エラーメッセージファイルパス
            var filePath = folderPath
            // A null or empty companyCode falls back to the folder of the KYOTO company code.
            filePath += if (companyCode != null && companyCode != "") {
                "/$companyCode/errorMessages.json"
            } else {
                "/${TAXI_COMPANY_CODE.KYOTO.code}/errorMessages.json"
            }
            //エラーコードファイルある場合のみ実行
            if (File(filePath).exists()) {
                // use on the BufferedReader closes the reader chain, and with it this stream,
                // after the text is read. A Gson exception from malformed JSON is not caught here
                // and reaches the caller.
                val inputStream = FileInputStream(filePath)
                //ファイル読み込み
                val jsonString =
                    BufferedReader(InputStreamReader(inputStream)).use { it.readText() }
                //文字列をクラスにマッピング
                errorData = Gson().fromJson(jsonString, ErrorMessagesJson::class.java)
            }
            // null when the file doesn't exist; the callers turn that into their built-in resource
            // strings.
            return errorData
        }

        //カード表示用テキスト取得
        fun getShownCreditCard(creditCard: GetCreditCardResult.CreditCard): String {
            // A cardExp of exactly four characters is split into two halves that swap places, so
            // "1225" shows as "2512". Any other length leaves the parentheses empty, as in "1234
            // ()".
            var expTmName = ""
            //4桁の場合のみ前後2桁を入れ替えて表示
            if (creditCard.cardExp.length == 4) {
                expTmName =
                    creditCard.cardExp.substring(2, 4) + creditCard.cardExp.substring(0,2)
            }
            return "${creditCard.cardNoLast4Digits} ($expTmName)"
        }

        //APIレスポンス用の表示用状態をアプリ用の状態に置き換え
        fun replaceToDisplayOrderStatusForApp(
            apiResponseValue: Int,
            taxiCompanyCode: String = "",
            orderType: Int = -1
        ): APP_DISPLAY_ORDER_STATUS{
            LogUtils().d()
            // True only for the TAIWAN company code together with the MODE_NOW order type. The
            // defaults "" and -1 keep it false for callers that leave them out, and it only
            // affects the FAILURE_CAR_SEARCH branch.
            val isTaiwanModeNow =
                taxiCompanyCode == TAXI_COMPANY_CODE.TAIWAN.code
                        && orderType == TAXI_MODE.MODE_NOW.value

            // Branches are tried from top to bottom and the first equal code wins. Several API
            // codes map to one app status, e.g. any of the five codes in the ACTUAL_CAR branch
            // gives ACTUAL_CAR, and a value that matches nothing becomes ELSE_ITEM instead of
            // raising an error.
            return when{
                //アプリ表示用状態：手配中状態
                apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.UNDER_ARRANGEMENT.code ->
                    APP_DISPLAY_ORDER_STATUS.UNDER_ARRANGEMENT
                //アプリ表示用状態：お迎え中状態
                apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.WHILE_PICKING_UP.code ->
                    APP_DISPLAY_ORDER_STATUS.WHILE_PICKING_UP
                //アプリ表示用状態：到着状態
                apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.ARRIVED.code ->
                    APP_DISPLAY_ORDER_STATUS.ARRIVED

                //アプリ表示用状態：乗車状態
                apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.ACTUAL_CAR.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.ACTUAL_CAR_VEHICLE_TRANSFER.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_ACTUAL_CAR.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.HIRE_ACTUAL_CAR.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.HIRE_ACTUAL_CAR_CONFIRMED.code
                -> APP_DISPLAY_ORDER_STATUS.ACTUAL_CAR

                //アプリ表示用状態：キャンセル状態
                apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.CANCEL.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_CANCEL_REQUESTING.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_CANCELED.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.HIRE_CANCEL.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.HIRE_CANCEL_ON_THE_DAY.code
                -> APP_DISPLAY_ORDER_STATUS.CANCEL

                //アプリ表示用状態：一部手配状態
                apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.PART_UNDER_ARRANGEMENT.code ->
                    APP_DISPLAY_ORDER_STATUS.PART_UNDER_ARRANGEMENT
                //アプリ表示用状態：予約状態
                apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.RESERVE.code ->
                    APP_DISPLAY_ORDER_STATUS.RESERVE
                //アプリ表示用状態：配車失敗状態(台湾かつ即時の場合は専用問い合わせ)
                apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.FAILURE_CAR_SEARCH.code ->
                    if (isTaiwanModeNow) APP_DISPLAY_ORDER_STATUS.FAILURE_CAR_SEARCH_BY_TAIWAN
                    else APP_DISPLAY_ORDER_STATUS.FAILURE_CAR_SEARCH

                //アプリ表示用状態：受付中状態
                apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_ACCEPTING.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_RECEPTION_HOLD.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.HIRE_ACCEPTING.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.HIRE_ACCEPTING_WAITING_LIST.code
                -> APP_DISPLAY_ORDER_STATUS.ACCEPTING
                //アプリ表示用状態：受付済み状態
                apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.MANUAL_ACCEPTED.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.HIRE_RESERVATION_CONFIRMED.code
                        || apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.HIRE_RESERVATION_CONFIRMED_CONFIRMED.code
                -> APP_DISPLAY_ORDER_STATUS.ACCEPTED
                //回送中状態
                apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.VEHICLE_TRANSFER.code ->
                    APP_DISPLAY_ORDER_STATUS.VEHICLE_TRANSFER
                //予約状態(空港送迎)
                apiResponseValue == API_RESPONSE_DISPLAY_ORDER_STATUS.RESERVE_AIRPORT_TRANSFER.code ->
                    APP_DISPLAY_ORDER_STATUS.RESERVE_AIRPORT_TRANSFER

                //その他の場合
                else -> {
                    APP_DISPLAY_ORDER_STATUS.ELSE_ITEM
                }
            }
        }

        //番号から注文種別へ変換
        fun replaceToOrderTypeForApp(context: Context, orderType: Int): String {
            LogUtils().d()
            // orderType is compared with API_ITEM_ID values, and each label is a string resource
            // plus a fixed Japanese suffix. menu_sightseeing is shared by three ids, which differ
            // only by suffix, and an unknown id gives an empty string.
            return when (orderType) {
                //アプリID：即時配車
                API_ITEM_ID.ITEM_ID_TAXI_NOW.value -> {
                    context.getString(R.string.menu_taxi) + "（即時）"
                }
                //アプリID：予約タクシー
                API_ITEM_ID.ITEM_ID_TAXI_RESERVATION.value -> {
                    context.getString(R.string.menu_taxi) + "（予約）"
                }
                //アプリID：空港送迎
                API_ITEM_ID.ITEM_ID_AIRPORTTRANSFER.value -> {
                    context.getString(R.string.menu_airporttransfer)
                }
                //アプリID：観光ハイヤー
                API_ITEM_ID.ITEM_ID_CHARTER_SIGHTSEEING.value -> {
                    context.getString(R.string.menu_sightseeing) + "（フリープラン）"
                }
                //アプリID：その他貸切
                API_ITEM_ID.ITEM_ID_CHARTER_OTHER.value -> {
                    context.getString(R.string.menu_otherhire)
                }
                //アプリID：ゴルフパック
                API_ITEM_ID.ITEM_ID_GOLF.value -> {
                    context.getString(R.string.menu_golfpack)
                }
                //アプリID：モデルコース
                API_ITEM_ID.ITEM_ID_MODEL_COURSE.value -> {
                    context.getString(R.string.menu_sightseeing) + "（モデルコース）"
                }
                //アプリID：観光コース
                API_ITEM_ID.ITEM_ID_SIGHTSEEING_COURSE.value -> {
                    context.getString(R.string.menu_sightseeing) + "（観光コース）"
                }
                //その他の場合（なし）
                else -> {
                    ""
                }
            }
        }

        //半径算出
        fun getCircleRange(zoomLevel: Float): Int {
            LogUtils().d()
            // Steps down as zoom rises: below 12 gives 5000, 12 up to 13 gives 2000, 13 up to 14
            // gives 1000, and 14 or more gives 500, so 12.5 gives 2000. A NaN fails every
            // comparison and gives 500.
            val radius: Int = when{
                zoomLevel < 12F -> {
                    5000
                }
                zoomLevel >= 12F && zoomLevel < 13F -> {
                    2000
                }
                zoomLevel >= 13F && zoomLevel < 14F -> {
                    1000
                }
                else -> {
                    500
                }
            }
            return radius
        }

        //半径算出（倍率）
        fun getCircleRangeBai(context: Context, zoomLevel: Float): Int {
            LogUtils().d()
            var radius = 0
            try {
                // zoomLevel*10 % 10 keeps the fractional part scaled by ten: 14.3 gives about 3.0,
                // and 14.35 gives about 3.5, which the ceil below raises to 4.
                val dec = zoomLevel*(10)%10
                val decCeil = Math.ceil(dec.toDouble()).toFloat().toInt()
                // A smaller fraction gives a larger decInt: 14.3 gives 7 and 14.9 gives 1.
                var decInt = 10-decCeil

                // The base distance is read for the ceiling level, so 14.3 uses the entry for
                // level 15.
                val dist = getStandardDistanceForZoomLvl(context, zoomLevel)
                val lvlStr = Math.floor(zoomLevel.toDouble()).toFloat().toInt()
                val lvlEnd = Math.ceil(zoomLevel.toDouble()).toFloat().toInt()

                // Only fractional zooms get the addition, computed in integers: with a base of
                // 1000 and decInt 7 the radius is 1000 + 7000 / 10 = 1700. A whole zoom such as
                // 14.0 keeps the level-14 entry as it is, because floor and ceil are equal.
                val distAdd = if(lvlStr != lvlEnd){
                    dist + dist * decInt / 10
                }else{
                    dist
                }
                radius = distAdd
                LogUtils().d("ズーム=$zoomLevel, 半径=${radius}m  ,$decInt")
            } catch (e: Exception) {
                // Any exception, such as a resource array too short for the index, leaves radius
                // at 0.
                LogUtils().d("Exception: $e")
            }

            return radius
        }

        //標準衛星距離算出
        fun getDistance(latLngStart: LatLng, latLngEnd: LatLng): Double {
            // Works in radians; swapping the two points gives the same result, because both
            // differences are squared below.
            val latStart = latLngStart.latitude * PI / 180.0      //度→ラジアン変換
            val lonStart = latLngStart.longitude * PI / 180.0     //度→ラジアン変換
            val latEnd = latLngEnd.latitude * PI / 180.0         //度→ラジアン変換
            val lonEnd = latLngEnd.longitude * PI / 180.0        //度→ラジアン変換

            // The radii of curvature are taken at the mean latitude of the two points, and the
            // north-south and east-west arc lengths are combined by Pythagoras, giving metres as
            // an approximation over short spans.
            val lat = (latStart + latEnd) / 2.0
            val eRadius = 6378137.0
            //扁平率の逆数
            val invFlat = 298.257222101

            //離心率
            val e = sqrt(2 * invFlat - 1) / invFlat
            // e is the eccentricity from the inverse flattening f, with e² = (2f − 1)/f². w gives
            // the meridian radius m = a(1 − e²)/w³ and the prime-vertical radius n = a/w, where a
            // is eRadius.
            val w = sqrt(1 - e.pow(2.0) * (sin(lat)).pow(2.0))
            val m = (1 - e.pow(2.0)) * eRadius / w.pow(3.0)
            val n = eRadius / w

            // φ 子午線
            val distanceLat = m * (latStart - latEnd)
            // φ 座等線
            val distanceLon = n * cos(lat) * (lonStart - lonEnd)
            // 距離
            val distance = sqrt((distanceLat).pow(2.0) + (distanceLon).pow(2.0))
            return distance
        }

        //マップズーム変換(表示範囲に対するズーム率)
        fun getZoomLvlFromDist(context: Context, dist: Double): Int {
            // dist is rounded up to whole metres before any comparison.
            val distMetres: Int = Math.ceil(dist).toInt()
            val lvlStr = context.resources.getIntArray(R.array.lst_zoomLvl)
            val distStr = context.resources.getIntArray(R.array.lst_standDist)
            // If no distance entry is large enough, the first level in the array is returned.
            var lvl = lvlStr[0]

            // Scans from the last index down and stops at the first entry whose distance is at
            // least distMetres; if the distances shrink as the index grows, that is the highest
            // level that still covers dist. Both arrays are read with the same index, so
            // lst_standDist has to be at least as long as lst_zoomLvl.
            for(i in lvlStr.indices.reversed()){
                if(distMetres > distStr[i]){
                    continue
                }
                lvl = lvlStr[i]
                break
            }

            LogUtils().d("Distance=$dist , ZoomLevel=$lvl")
            return lvl
        }

        //マップズーム変換
        fun getStandardDistanceForZoomLvl(context: Context, level: Float): Int {
            // Rounds the level up and caps it at 19, then uses level − 1 as the index with a floor
            // of 0: 14.2 reads index 14, anything at or below 1 reads index 0, and anything above
            // 19 reads index 18.
            var i: Int = Math.ceil(level.toDouble()).toFloat().toInt()
            if(i > 19){
                i = 19
            }
            var index = i -1
            if(index < 0){
                index = 0
            }

            // lst_standDist needs at least 19 entries for the top levels to be read without an
            // exception.
            val distStr = context.resources.getIntArray(R.array.lst_standDist)
            val dist = distStr[index]

            LogUtils().d("ZoomLevel=$level($i), Distance=${dist}m")

            return dist
        }

        //京都グループかどうか
        fun isGroupKyoto(code: String?): Boolean{
            // Plain equality tests against fixed TAXI_COMPANY_CODE values; a code in none of the
            // lists gives false from this method and the two below.
            return (code == TAXI_COMPANY_CODE.KYOTO.code
                    || code == TAXI_COMPANY_CODE.SHIGA.code
                    || code == TAXI_COMPANY_CODE.SAPPORO.code
                    || code == TAXI_COMPANY_CODE.NAGOYA.code)
        }

        //大阪グループかどうか
        fun isGroupOsaka(code: String?): Boolean{
            return (code == TAXI_COMPANY_CODE.OSAKA.code
                    || code == TAXI_COMPANY_CODE.KOBE.code
                    || code == TAXI_COMPANY_CODE.FUKUOKA.code)
        }

        //台湾かどうか
        fun isTaiwan(code: String?): Boolean{
            if (code == TAXI_COMPANY_CODE.TAIWAN.code) {
                return true
            }
            return false
        }

        //リストビューの高さ調整
        fun setListViewHeight(listView: ListView) {
            // Without an adapter, the list's height is left unchanged.
            val adapter = listView.adapter ?: return
            val count = adapter.count

            var height = 0
            for (i in 0 until count) {
                // Each row is inflated fresh with no convertView and measured without constraints,
                // so it is sized to its content, not to the list's width.
                val view: View = adapter.getView(i, null, listView)
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                height += view.measuredHeight
            }

            // Adds one divider between each pair of rows: three rows of 40 px with a 2 px divider
            // give 120 + 4 = 124.
            val totalHeight = height + (listView.dividerHeight * (adapter.count - 1))
            LogUtils().d(listView.layoutParams.height.toString() + " -> " + totalHeight)
            // The height is written into the existing LayoutParams object.
            listView.layoutParams.height = totalHeight
        }

        //指定文字SJIS変換チェック
        fun isConvertSjis(data: String): Boolean{
            // toByteArray replaces characters it can't map instead of throwing, which is why
            // canEncode is computed on its own. The byte checks below can only force false, never
            // true.
            val canEncode = Charset.forName("Shift_JIS").newEncoder().canEncode(data)
            val bt: ByteArray = data.toByteArray(charset = Charset.forName("Shift_JIS"))
            var num = 0
            //範囲外の文字はfalse、それ以外はnull（エンコード可否を結果とする）
            var rangeFlag: Boolean? = false
            // false means rejected by range; null means no objection, leaving the answer to
            // canEncode through the elvis below.
            when(bt.size){
                //1バイトの場合
                1 -> {
                    // One byte: printable ASCII, the half-width katakana range, CR and LF pass on
                    // to canEncode, and any other byte, such as a tab (0x09), is rejected.
                    num = bt[0].toUByte().toInt()
                    //半角英数字・半角特殊記号、半角カナ（例：?,!,0-9,ｱ-ﾝ など）
                    if ((num in 0x20..0x7E) || (num in 0xA1..0xDF) || (num == 0x0D) || (num == 0x0A)){
                        rangeFlag = null
                    }
                }
                //2バイトの場合
                2 -> {
                    // Two bytes are read as one big-endian code; a code inside any of the three
                    // listed ranges is rejected, and every other code goes to canEncode.
                    num = bt[0].toUByte().toInt()*256 + bt[1].toUByte().toInt()
                    //EMoji絵文字、欧文小文字、未定義等
                    if (
                        !((num in 0x8540..0x889E) || (num in 0xEB40..0xEFFC) || (num in 0xF040..0xF9FC))
                    ) {
                        rangeFlag = null
                    }
                }
                //その他のバイト数の場合
                else -> {
                    // Any other byte count skips the range check, including 0 for an empty string,
                    // which then returns canEncode's answer; removeEmoji calls this one character
                    // at a time.
                    rangeFlag = null
                }
            }
            val validFlag = rangeFlag ?: canEncode
            val tmpStr = num.toString(16).uppercase()
            LogUtils().d("data = $data ( 0x$tmpStr ), result = $validFlag ($canEncode -> $rangeFlag)")
            return validFlag
        }

        //指定EMoji絵文字等SJIS変換チェック
        fun removeEmoji(source: CharSequence, isReturnNull: Boolean = true): String?{
            // Works in two passes: surrogate characters are dropped first, then each remaining
            // character is kept only if isConvertSjis accepts it on its own.
            var ret: String? = ""
            var tmpStr = ""

            //サロゲート文字は次の1文字と合わせて除外
            var i = 0
            while (i < source.length) {
                // On any surrogate, high or low, i moves on by two, dropping that character and
                // the one after it, so a surrogate pair such as most emoji is removed whole.
                val isHigh = Character.isHighSurrogate(source[i])
                val isLow = Character.isLowSurrogate(source[i])
                if (isHigh || isLow) {
                    i += 2
                    continue
                }
                tmpStr += source.subSequence(i, i + 1)
                i++
            }

            //SJIS変換処理
            tmpStr.indices.map{
                // map is called only for its side effect, and the list it returns is discarded.
                val str = tmpStr[it].toString()
                if(isConvertSjis(str)){
                    ret += str
                }
            }

            //変更前後の値が同じ場合
            if(source.toString() == ret){
                // Comparing with the original shows whether anything was removed. When nothing
                // was, isReturnNull decides between null and the original text, so "ab" gives null
                // by default, while "a" followed by an emoji gives "a".
                ret = if(isReturnNull){
                    //nullを返却
                    null
                }else{
                    source.toString()
                }
            }
            LogUtils().d("$source = $ret")

            return ret
        }

        //台湾社かどうか（位置情報から）
        fun getTaiwanCompanyCode(context: Context, latitude: Double?, longitude: Double?): String? {
            // Returns the TAIWAN company code only when the first geocoder match has the country
            // code "TW"; any other outcome, including no match, a geocoder error or an exception,
            // gives null.
            var companyCode: String? = null
            var countryCode = ""
            try {
                // Missing coordinates become 0.0, and the lookup still runs.
                val lat = latitude ?: 0.0
                val lon = longitude ?: 0.0
                //台湾会社取得
                val geocoder = Geocoder(context, Locale.getDefault())
                // From API 33 the listener form of getFromLocation is used. runBlocking waits on
                // the job, and the job stays suspended until onGeocode or onError resumes it, so
                // the calling thread is blocked until the geocoder answers either way.
                if (Build.VERSION.SDK_INT >= 33) {
                    runBlocking {
                        var job = CoroutineScope(Dispatchers.Default).launch {
                            // companyCode and countryCode are captured locals written from the
                            // listener; the value passed to resume is not read, since the job is
                            // only joined.
                            suspendCoroutine<String?> { continuation ->
                                geocoder.getFromLocation(
                                    lat,
                                    lon,
                                    1,
                                    object : Geocoder.GeocodeListener {
                                        override fun onGeocode(lstAddrs: MutableList<Address>) {
                                            if (lstAddrs.isNotEmpty()) {
                                                // 取得したAddressクラスは返却結果のインデックスに保持される
                                                val address = lstAddrs.get(0)
                                                countryCode = address.countryCode ?: ""
                                                //台湾
                                                if (countryCode == "TW") {
                                                    companyCode = TAXI_COMPANY_CODE.TAIWAN.code
                                                }
                                            }
                                            continuation.resume(companyCode)
                                        }

                                        override fun onError(errorMessage: String?) {
                                            continuation.resume(companyCode)
                                        }
                                    }
                                )
                            }
                        }
                        job.join()
                    }
                } else {
                    // Older devices use the synchronous deprecated call, which runs the lookup on
                    // the calling thread; an IOException from it goes to the catch below and
                    // leaves companyCode null.
                    @Suppress("DEPRECATION")
                    val lstAddrs = geocoder.getFromLocation(
                        lat,
                        lon,
                        1
                    )
                    if (lstAddrs != null && lstAddrs.isNotEmpty()) {
                        // 取得したAddressクラスは返却結果のインデックスに保持される
                        val address = lstAddrs[0]
                        countryCode = address.countryCode
                        //台湾
                        if (countryCode == "TW") {
                            companyCode = TAXI_COMPANY_CODE.TAIWAN.code
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            LogUtils().d("会社コード=${companyCode} ${latitude},${longitude} [$countryCode]")
            return companyCode
        }

        //現在の日本時間
        fun getJapanNow(): Date {
            // The returned Date is not the real current instant. It is shifted so that formatting
            // it in the device default zone shows Tokyo wall-clock time: +9 h on a UTC device, 0
            // on a Tokyo device. The default zone's current offset is used, including daylight saving.
            val cal = Calendar.getInstance()
            try {
                // デフォルトTimeZoneから、指定のTimeZoneに切り替え
                cal.timeInMillis = cal.timeInMillis +
                        TimeZone.getTimeZone("Asia/Tokyo").getOffset(cal.timeInMillis) -
                        TimeZone.getDefault().getOffset(cal.timeInMillis)
            } catch (e: Exception) {
                // If the offset arithmetic throws, the unshifted current time is returned.
                e.printStackTrace()
            }
            return cal.time
        }

        //日本時間
        fun getJapanDate(isoDateTimeString: String): Date {
            val cal = Calendar.getInstance()
            try {
                // Reverses the shift in getJapanNow: the text is parsed in the device zone, then
                // moved by the default offset minus the Tokyo offset, giving the instant at which
                // that wall-clock time occurs in Tokyo. On a UTC device, T09:00:00.000 is parsed
                // as 09:00 UTC and becomes 00:00 UTC.
                val time = isoDateTimeString.toDate("yyyy-MM-dd'T'HH:mm:ss.SSS")!!.time
                cal.timeInMillis = time -
                        TimeZone.getTimeZone("Asia/Tokyo").getOffset(time) +
                        TimeZone.getDefault().getOffset(time)
            } catch (e: Exception) {
                // Unparseable text makes toDate return null and !! throw; the exception is caught
                // here, so the method returns the current time from Calendar.getInstance()
                // instead.
                e.printStackTrace()
            }
            return cal.time
        }
    }
}
