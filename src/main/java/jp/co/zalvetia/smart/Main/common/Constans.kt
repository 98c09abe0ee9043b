/*
 * Collects the app's fixed values: screen-transition keys, HTTP codes and timeouts, map zoom
 * levels, input length limits and validation patterns, server API paths, date formats and
 * preference keys. Nested enums tie a readable name to the number or text exchanged with the
 * server or shown on screen. Nothing here calls other code; other classes read these members by
 * name, so a change here takes effect wherever the value is compared, sent or stored. Many enums
 * carry a value that differs from their declaration order, and several constants or entries share
 * one value. A lookup must therefore go by the stored field, and where a field repeats, it needs
 * more than that field to pick one entry.
 */
package jp.co.zalvetia.smart.Main.common

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R

/**
 * Declares no members of its own; the values sit in the companion object and the nested enums, so
 * callers write Constans.NAME or Constans.ENUM.ENTRY and need no instance.
 */
class Constans {
    /**
     * Each const val is a compile-time constant that Kotlin copies into the code that reads it, so
     * a changed value reaches a caller only when that caller is compiled again.
     */
    companion object {
        //画面遷移判定
        const val INPUT_BASIC_USER_INFO = "InputBasicUserInfoActivity"
        /**
         * The five order kinds from CALL_TAXI to SIGHTSEEING_HIRE are compared as plain strings,
         * so renaming a constant is harmless but changing its text changes what every comparison
         * sees.
         */
        const val CALL_TAXI = "CallTaxi" //タクシー
        const val AIRPORT_TRANSFER = "AirportTransfer" //空港送迎
        const val OTHER_HIRE = "OtherHire" //他利用
        const val GOLF_PACK = "GolfPack" //ゴルフパック
        const val SIGHTSEEING_HIRE = "SightseeingHire" //観光地利用
        const val TRANSTION_TO_APCHARTERGOLF = "SelectGolfAreaActivity"
        const val TRANSTION_TO_APCHARTERSIGHTSEEING = "SelectSightseeingAreaActivity"
        const val TRANSTION_TO_APCHARTEROTHER = "SelectAreaActivity"
        const val TRANSTION_TO_AIRPORT = "SelectAirportActivity"
        /**
         * Holds the same text as TRANSTION_TO_APCHARTEROTHER, so an equality check or when branch
         * on the text cannot tell these two targets apart.
         */
        const val TRANSTION_TO_APOTHERSERVICE = "SelectAreaActivity"
        const val DEPARTURE_POINT = "DeparturePointActivity" //出発地選択画面
        //レスポンスコード
        const val HTTP_RESPONSE_OK = 200
        /**
         * Kept as text rather than a number so it can be checked against the first character of a
         * status written as a string: "204" starts with "2" and counts as success, "404" does not.
         */
        const val HTTP_RESPONSE_OK_START = "2"
        /**
         * These two are Int, unlike the text prefix above, so they compare directly with a numeric
         * status code.
         */
        const val HTTP_BAD_REQUEST =400
        const val HTTP_FORBIDDEN = 403
        //タイムアウト時間
        const val API_TIMEOUT_SEC = 15000
        //長めのタイムアウト設定値
        const val API_TIMEOUT_SEC_LONG = 60000
        //配車要求(待ち合わせ)の隙間時間
        const val DISPLAY_CAR_INTERVAL_SEC = 50L
        //配車要求画面 数回の動かす割合(比率)
        const val DISPLAY_CAR_MOVE_RATIO = 0.05
        //配車要求 数回分の動き
        const val DISPLAY_CAR_NUMBER_OF_TIMES = 20
        //繰り返し間隔
        const val REPEAT_INTERVAL_SEC = 1000L
        //ズームレベル
        const val INIT_ZOOM = 15.0f
        /**
         * Every zoom value here sits inside the MIN_ZOOM to MAX_ZOOM range of 2 to 40: the
         * starting 15, the button target 19 and the car-point view 14.
         */
        const val BUTTON_ZOOM = 19.0f
        const val BUTTON_CAR_POINT = 14.0f
        const val MAX_ZOOM = 40.0f
        const val MIN_ZOOM = 2.0f
        //空車リクエスト間隔:2000(2秒)
        const val GET_EMPTY_CARS_INTERVAL_SEC = 2000L
        //空車リクエスト間隔:10000(10秒)
        const val GET_EMPTY_CARS_LONG_INTERVAL_SEC = 10000L
        //取得件数上限
        const val GET_NOTIFICATION_MAX_COUNT = 20
        const val GET_ORDER_HISTORY_MAX_COUNT = 30
        //FCM通知ID
        const val DEFAULT_CHANNEL_ID = "Default_Notification"
        //プリファレンス関連
        const val PREFERENCE_FILE_NAME = "MKtaxi"
        //DB関連
        const val DB_NAME = "DB_SMATAKU"
        //バージョンチェック用
        const val APP_TYPE = "01"
        //メンテナンス更新日時（UTC）設定なし（0で判定）
        const val NOT_SPECIFIED = 0
        //デフォルトのタイマー上限値
        const val DEFAULT_MINUTES_LIMIT = 30
        //日付範囲
        const val MONTH_LIMIT = 31
        const val MONTH_LOWER_LIMIT = 2
        const val YEAR_LIMIT = 365
        //OS種別コード
        const val OS_ANDROID = 1
        //企業コード
        const val APP_COMPANY_CODE = "000001"
        //サイトID（このアプリの企業コード。注文先がこのサイトの場合はパスワード必須）
        const val SITE_ID = APP_COMPANY_CODE
        //APIインターフェース
        const val ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS"
        /**
         * Same pattern as ISO_FORMAT with a zone offset appended; ISO_FORMAT has no offset field,
         * so the zone of a time written with it has to come from elsewhere.
         */
        const val ISO_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"
        const val TIME_FORMAT = "HH:mm"
        const val DATE_FORMAT = "yyyy/MM/dd"
        const val DATEANDTIME_FORMAT = "yyyy/MM/dd HH:mm"
        /**
         * EEE yields the short weekday name, whose text follows the formatter's locale, so the
         * same instant prints differently under a Japanese and an English locale.
         */
        const val DATEANDTIMEANDWEEK_FORMAT = "yyyy/MM/dd(EEE) HH:mm"
        /**
         * An IANA zone id; this zone stays at UTC+09:00 all year with no daylight-saving shift, so
         * conversions from UTC always add nine hours.
         */
        const val CFG_TIME_ZONE = "Asia/Tokyo"
        //画像サイズ
        const val BUFFER_SIZE = 1024
        const val  MAX_LENGTH_MAIL = 255
        //リクエストトークン
        const val REQUEST_TOKEN = "grant%5Ftype=client%5Fcredentials&client%5Fid=000001&client%5Fsecret=YOUR_CLIENT_SECRET"
        //入力値判定用正規表現パターン
        const val  REGEX_INPUT_EMAIL = "^[a-zA-Z0-9_+-]+([.a-zA-Z0-9_+-]+)*@([a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9]*\\.)+[a-zA-Z]{2,}\$"
        /**
         * The range ァ to ヶ covers the katakana letters including the small ones, and the long mark
         * ー lies outside that range, so it is listed on its own, along with full-width and
         * half-width spaces. Neither this pattern nor the letter-only one below has ^ or $
         * anchors. A whole-string check therefore relies on a full match such as Regex.matches,
         * while a find would accept any input containing one katakana letter.
         */
        const val REGEX_INPUT_NAME_KANA ="([ァ-ヶ]|[ー]|　| )+"
        const val REGEX_INPUT_ENNAME ="([a-z]|[A-Z]|　| )+"
        const val REGEX_INPUT_FLIGHT_NUMBER ="^[a-zA-Z0-9]+"
        /**
         * [0-9] accepts only ASCII digits, so full-width digits typed from a Japanese keyboard
         * fail this check.
         */
        const val REGEX_INPUT_NUMBER ="[0-9]+"
        /**
         * Requires exactly 11 ASCII digits with no hyphens or spaces, the same count as
         * MAX_LENGTH_TEL. In the Kotlin text, \$ is an escaped dollar sign that becomes the regex
         * end anchor.
         */
        const val REGEX_INPUT_PHONENUMBER ="^[0-9]{11}\$"
        const val REGEX_INPUT_EMAIL_CHARACTER = "[a-zA-Z0-9_+-.@]+"
        /**
         * The three lookaheads each scan the whole input for a digit, a lowercase letter and an
         * uppercase letter. The character class with {8,} and $ then requires at least eight
         * characters, all digits, letters or ASCII punctuation. Example: "Abcdefg1" passes,
         * "abcdefg1" fails for lack of an uppercase letter, "Abc1" is too short, and "Abcd efg1"
         * fails because a space is not in the allowed set.
         */
        const val REGEX_INPUT_PASSWORD = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])[0-9a-zA-Z!\\\"#\\$%&'\\(\\)\\*\\+,-\\./:;\\<=\\>\\?@\\[\\]\\^_`\\{|\\}~]{8,}\$"
        /**
         * Contains no regex metacharacters, so it matches only that exact word.
         */
        const val REGEX_INPUT_DEST = "自宅"
        /**
         * Matches the prefecture at the start of an address. "京都府京都市" matches "京都府", and "滋賀県大津市"
         * matches through .{2}県. The three-character names are listed explicitly because .{2}
         * would take "神奈" from "神奈川県" and then find 川 instead of 県.
         */
        const val REGEX_ADDRESS = "^(?:東京都|北海道|(?:大阪|京都)府|(?:神奈川|和歌山|鹿児島|.{2})県)"

        //タクシー配車系
        const val MAX_LENGTH_BUILDINGNAME = 14
        const val MAX_LENGTH_BUILDINGNAME2 = 16
        const val MAX_LENGTH_BUILDINGNAME_NISHI = 10
        const val MAX_LENGTH_DEST = 11
        const val MAX_LENGTH_DEST_NISHI = 15
        const val MAX_LENGTH_LUGGAGE = 1
        const val MAX_LENGTH_REMARKS_DEPARTURE = 255
        const val MAX_LENGTH_SECURITY_CORD3 = 3
        const val MAX_LENGTH_SECURITY_CORD4 = 4
        const val MAX_LENGTH_REMARKS = 512
        const val MAX_LENGTH_TAXI_DESTINATION = 100
        const val MAX_LENGTH_FAV_NAME = 15
        const val MAX_LENGTH_FAV_LOCATION = 225
        //表示行数
        const val MAX_DISP_LINE = 3
        //WGS84(世界測地系)
        const val WGS84_FLATTENING = 0.003352810681182319
        /**
         * Together with WGS84_FLATTENING (1/298.257223563), the semi-minor axis follows as 6378137
         * × (1 − 0.0033528106811823) ≈ 6356752.314 metres.
         */
        const val WGS84_SEMIMAJOR_AXIS = 6378137.0
        //方向(度)
        const val MIN_DIRECTION_DEGREE = 0
        /**
         * The inclusive range 0 to 359 holds 360 whole-degree headings; a heading of exactly 360
         * falls outside it even though it points the same way as 0.
         */
        const val MAX_DIRECTION_DEGREE = 359
        //サイト
        const val STORE_URL = "https://play.google.com/store/apps/details?id=jp.co.zalvetia.smart.Main&launch=true"
        const val ABOUT_CHARTER_URL = "https://app.taxi-company.example/web/charter/charter.html"
        const val ABOUT_GOLFPACK_URL = "https://app.taxi-company.example/web/golfpack/golfpack.html"
        const val ABOUT_SIGHTSEEING_URL = "https://www.taxi-company.example/sightseeing/app.html"
        //API
        const val GET_PUSH_CONTENTS_URL = "api/v1/GetPushContents"
        const val SET_NOTIFICATION_AS_READ_URL = "api/v1/SetNotificationAsRead"
        const val SET_PUSH_AS_EXECUTED_URL = "api/v1/SetPushAsExecuted"
        const val CHECK_UNREAD_NOTIFICATION_URL = "api/v1/CheckUnreadNotification"
        const val DUMMY_APPKEY = "dummyappkey"
        const val TOKEN_URL = "OAuth/Token"
        const val GET_NOTIFICATION_LIST_URL = "api/v1/GetnotificationList"
        const val SEND_DEVICE_URL = "api/v1/SendDeviceInfo"
        const val GET_APPKEY_URL = "apt/h6/FbzEwiElj"
        /**
         * Begins with &, so it can only be appended to a URL that already carries a ? query
         * string.
         */
        const val LANGUAGE =  "&language=ja&region=jp"
        /**
         * An absolute address, unlike the relative api paths around it, so it does not depend on
         * any base address.
         */
        const val GEOCODING_URL = "https://maps.google.com/maps/api/geocode/json"
        /**
         * 500 metres, the same distance ZOOM_TO_DISTANCE gives for zoom levels 14 to 21.
         */
        const val GETEMPTYCARS_RADIUS = 500 //車両情報取得 取得範囲（単位=> メートル）
        const val LANDMARK_URL ="api/GetLandmark" //タクシー配車系
        /**
         * The paths in this group are mixed, some starting with "/" and some not, so code that
         * joins them to a base address has to give the same result for both forms.
         */
        const val GET_RECOMMENDATION_SPOT_URL = "/api/v1/GetRecommendSightseeingSpot" // おすすめ観光地取得
        const val GET_SIGHTSEEING_SPOTS_URL = "/api/v1/GetSightseeingSpots"
        const val GET_AIRPORT_TRANSFER_SPOT = "api/v1/GetAirportTransferSpot" //空港送迎
        const val GET_AIRPORT_TRANSFER_OPTIONS = "api/v1/GetAirportTransferOptions" //空港送迎
        const val GET_AIRPORT_TRANSFER_FARE = "api/v1/GetAirportTransferFare" //空港送迎
        const val CANCEL_ORDER ="api/v1/CancelOrder" //空港送迎
        const val GET_AIRPORT_TRANSFER_HISTORY_DETAIL ="api/v1/GetAirportTransferOrderHistoryDetail" //空港送迎
        /**
         * Holds the same path as GET_AIRPORT_TRANSFER_HISTORY_DETAIL; changing one without the
         * other sends callers of the two names to different endpoints.
         */
        const val GET_AIRPORT_TRANSFER_ORDER_HISTORY_DETAIL ="api/v1/GetAirportTransferOrderHistoryDetail" //空港送迎
        const val GET_CAR_TYPES_RESULT ="api/v1/GetCarTypes" //空港送迎
        const val GET_LANDMARKS_FOR_AIRPORT_TRANSFER ="api/v1/GetLandmarksForAirportTransfer" //空港送迎
        const val GET_LOCATION_BY_ADDRESS ="api/v1/GetLocationByAddress"
        const val GET_ROUTE_STATUS ="api/v1/GetRouteStatus"
        const val GET_OPENING_NOTIFICATION_URL ="/api/v1/GetOpeningNotification"
        const val GET_ADDRESS_BY_LOCATION = "api/v1/GetAddressByLocation"
        /**
         * Named as a request and result pair, like GET_CAR_INFO_REQUEST_URL and
         * GET_CAR_INFO_RESULT_URL below; GET_EMPTY_CARS_RESULT_STATUS names the inquiry states 0,
         * 1 and 2.
         */
        const val GET_EMPTY_CARS_REQUEST = "api/v1/GetEmptyCarsRequest"
        const val GET_EMPTY_CARS_RESULT = "api/v1/GetEmptyCarsResult"
        const val GET_CAR_INFO_REQUEST_URL = "api/v1/GetCarInfoRequest"
        const val GET_CAR_INFO_RESULT_URL = "api/v1/GetCarInfoResult"
        const val ORDER_DISPATCH_URL = "api/v1/OrderDispatch"
        const val GET_TAXI_ORDER_HISTORY_DETAIL_URL = "api/v1/GetTaxiOrderHistoryDetail" //配車確認画面表示に必要な情報を取得する
        const val GET_HIRE_OPTIONS_URL = "api/v1/GetHireOptions"
        const val GET_HIRE_GOLF_COURSE_URL = "api/v1/GetHireGolfCourse"

        const val HIRE_ORDER_DISPATCH_URL = "api/v1/HireOrderDispatch"
        /**
         * A Float, unlike the Long intervals above. With 15 retries of 1 each, the waits add up to
         * 15 units, about 15 seconds if the unit is the one second noted.
         */
        const val HIRE_ORDER_DISPATCH_RESULT_RETRY_WAIT = 1f //1sec
        const val HIRE_ORDER_DISPATCH_RESULT_RETRY_COUNT = 15

        const val GET_HIRE_FEE_URL = "api/v1/GetHireFee"
        const val GET_HIRE_ORDERING_HISTORY_DETAIL_URL = "api/v1/GetHireOrderingHistoryDetail"
        const val GET_LANDMARKS_FOR_HIRE_ORDER_URL = "api/v1/GetLandmarksForHireOrder"
        const val CHECK_HIRE_ORDER_AVAILABLE_URL = "api/v1/CheckHireOrderAvailable"
        const val IS_IN_HIRE_AVAILABLE_AREA_URL = "api/v1/IsInHireAvailableArea"
        const val GET_FLIGHT_INFO ="api/v1/GetFlightInfo"
        const val GET_ORDER_HISTORY ="api/v1/GetOrderHistory"
        const val GET_ROUTE_STATUS_BY_ROUTE_ID ="api/v1/GetRouteStatusByRouteId"
        const val IS_IN_AREA_URL = "api/v1/IsInBusinessArea" //指定した地点の事業エリア判定
        const val UNREGISTER_USER_URL = "api/v1/UnregisterUser" //APIインターフェース
        const val ADD_FAVORITE_URL = "api/v1/AddFavoriteLocation" //お気に入り地点追加
        const val GET_FAVORITE_URL = "api/v1/GetFavoriteLocation" //お気に入り地点一覧取得
        const val DELETE_FAVORITE_URL = "api/v1/DeleteFavoriteLocation" //お気に入り地点削除
        const val UPDATE_FAVORITE_URL = "api/v1/UpdateFavoriteLocation" //お気に入り地点更新
        const val GET_USER_URL = "api/v1/GetUser" //ユーザー情報の取得
        const val UPDATE_USER_URL = "api/v1/UpdateUser" //ユーザー情報の更新
        const val GET_MODEL_COURSE_URL = "/api/v1/GetHireModelCourse" //モデルコース（おすすめ）取得
        const val SET_FCM_TOKEN_URL = "api/v1/SetFcmToken"
        const val GET_APP_MASTER_URL = "/api/v1/GetAppMaster" //アプリマスター取得
        const val GET_BANNER_URL = "/api/v1/GetBanner" //おすすめ取得
        const val GET_BANNER_IMAGE_URL = "/api/v1/GetBannerImage" //おすすめ取得（画像DL指定）
        const val REGISTER_USER_URL = "/api/v1/RegisterUser"
        const val PURGE_REFRESH_TOKEN_URL = "/api/v1/PurgeRefreshToken" //リフレッシュトークン関連
        const val GET_USER_PREFERENCE_URL = "/api/v1/GetUserPreference" //ユーザープリファレンスの取得
        const val SET_USER_PREFERENCE_URL = "/api/v1/SetUserPreference" //ユーザープリファレンスの保存
        const val ADD_PHONE_NUMBER_URL = "/api/v1/RegisterPhoneNumber" //電話番号更新(登録)
        const val UPDATE_PHONE_NUMBER_URL = "/api/v1/UpdatePhoneNumber" //電話番号更新
        const val AUTH_PHONE_NUMBER_URL = "/api/v1/AuthPhoneNumber" //SMSコード認証
        const val RESET_PASPWORD_MAIL_URL = "/api/v1/SendResetPasswordMail" //パスワードリセットメール送信
        //決済関連
        const val ADD_CREDIT_CARD_BY_TOKEN_URL = "api/v1/AddCreditCardByToken"
        const val ADD_CREDIT_CARD_URL = "api/v1/AddCreditCard"
        const val GET_CREDIT_CARD_URL = "api/v1/GetCreditCard"
        const val DELETE_CREDIT_CARD_URL = "api/v1/DeleteCreditCard"
        const val SET_DEFAULT_CREDIT_CARD_URL = "api/v1/SetDefaultCreditCard"
        const val ADD_TACPO_CARD_URL = "api/v1/AddTacpoCard"
        const val DELETE_TACPO_CARD_URL = "api/v1/DeleteTacpoCard"
        const val GET_TACPO_VALUE_URL = "api/v1/GetTacpoValue"
        //マップ配置用定数
        const val INIT_LATITUDE = 34.985458
        /**
         * Decimal degrees, both positive, so the point lies north of the equator and east of
         * Greenwich.
         */
        const val INIT_LONGITUDE = 135.757755
        //ジオコーディング ログタグ
        const val TAG_URL_CODE_ADDRESS = "[Geocoding]URL"
        const val TAG_CONNECT_RESULT_ADDRESS = "[Geocoding]Connect Result"
        const val TAG_JSON_CODE_ADDRESS = "[Geocoding]JSON Code"
        const val TAG_EXCEPTION_ADDRESS = "[Geocoding]Exception"
        const val TAG_CONNECT_ERROR_ADDRESS = "[Geocoding]Connect Error"
        /**
         * The reverse-geocoding tags mirror the geocoding tags above one for one: URL, Connect
         * Result, JSON Code, Exception and Connect Error.
         */
        const val TAG_URL_CODE_LATLNG = "[RevGeocoding]URL"
        const val TAG_CONNECT_RESULT_LATLNG = "[RevGeocoding]Connect Result"
        const val TAG_JSON_CODE_LATLNG = "[RevGeocoding]JSON Code"
        const val TAG_EXCEPTION_LATLNG = "[RevGeocoding]Exception"
        const val TAG_CONNECT_ERROR_LATLNG = "[RevGeocoding]Connect Error"
        //タクシー配車系共
        const val NOT_FIXED_AMOUNT_FLG = 0  //不定額
        /**
         * These flags run 0, 1 and 2, while FIX_FERE_CODE uses 1 for not fixed and 2 for fixed. A
         * value read under one scheme cannot be tested against the other: 1 means a capped fixed
         * amount here but not-fixed there.
         */
        const val FIXED_TO_AMOUNT_FLG = 1  // 上限額定額
        const val FIXED_AMOUNT_FLG = 2  // 完全定額
        /**
         * A String "0", not an Int, so it only equals text; comparing it with the number 0 is
         * false.
         */
        const val MEET_SERVICE_NOT_USE = "0" // 出迎えサービス不使用
        //パスワードマスク
        const val MASKING_PASSWORD = "*"
        //入力文字数
        const val MAX_LENGTH_PASSWORD = 16
        const val MIN_LENGTH_PASSWORD = 4
        const val MAX_LENGTH_KANANAME = 9
        const val MAX_LENGTH_ENNAME = 15
        const val MAX_LENGTH_TEL = 11
        //パーツ
        const val PARTS_ADDRESS = "(?:東京都|北海道|(?:大阪|京都)府|(?:神奈川|和歌山|鹿児島|.{2})県)"
        const val PREFERENCES_NAME_USERINFO = "UserInfo"
        const val PREFERENCES_CRE_LOGINPASS = "CreLonginPass"
        //貸切手配電話番号
        const val HIRE_TEL_SAPPORO = "000 000 0001"
        const val HIRE_TEL_NAGOYA = "000 000 0002"
        const val HIRE_TEL_KYOTO = "000 000 0003"
        //リソース関連
        const val DELETE_RESOURCE = "delete_Resources"
        const val RESOURCE = "Resources"
        const val TMP_RESOURCE = "tmp_Resources"
        //画像ダウンロード保存ディレクトリ関連
        const val SAVE_IMAGE_PATH_RESOURCES = "Resources"
        /**
         * These two repeat the texts of RESOURCE and TMP_RESOURCE above, so a folder name changed
         * in one group and not the other makes the two groups name different directories.
         */
        const val SAVE_IMAGE_PATH_TMP_RESOURCES = "tmp_Resources"
        const val SAVE_IMAGE_PATH_TAXI = "TaxiOrderingCarTypes"
        const val SAVE_IMAGE_PATH_AIRPORT = "AirportTransferCarTypes"
        const val SAVE_IMAGE_PATH_HIRE = "HireCarTypes"
        const val SAVE_IMAGE_PATH_ERROR_MESSAGES = "errorMessages"
        const val SAVE_IMAGE_PATH_SERVICE_BANNERS = "ServiceBanners"
        const val SAVE_IMAGE_PATH_OTHERHIRE = "hireCompanies"
        //観光地・貸切車選択
        const val MAX_SIGHTSEEING_ROUTE_COUNT = 10
        const val MAX_OTHERHIRE_ROUTE_COUNT = 10
        /**
         * Equal to MAX_TOTAL_TIME, so one stop may use up the entire total time allowed.
         */
        const val MAX_STAY_TIME = 720
        const val  MAX_TOTAL_TIME = 720
        //配車要求・後続車
        const val MAX_LENGTH_FLIGHTNUM = 4
        const val MAX_LENGTH_FLIGHTNUM2 = 7
        const val MAX_LENGTH_NAME = 15
        /**
         * Card numbers come in two lengths, 15 and 16 digits; an input limited to 15 cannot hold a
         * 16-digit number.
         */
        const val MAX_LENGTH_CARD_NUMBER15 = 15 // アメックス対応
        const val MAX_LENGTH_CARD_NUMBER16 = 16
        const val MAX_LENGTH_FLIGHT_NUMBER = 10
        const val MAX_LENGTH_NONE = 0
        const val MAX_LENGTH_GOLF_COURSE_NAME = 255
        const val MAX_LENGTH_TACPO = 16

        /**
         * 15 * 1000 = 15000 milliseconds, that is 15 seconds.
         */
        const val SMS_REQUEST_WAIT_TIME = 15 * 1000 /* ミリ秒 */
        /**
         * Three SMS requests; the stored count under PREFERENCES_CODE.SMS_REQUEST_COUNT and the
         * time under LAST_SMS_REQUEST_AT carry this state across app restarts.
         */
        const val SMS_REQUEST_NUMBER_OF_TIMES_ACCEPTABLE = 3
        /**
         * 3600 * 1000 = 3,600,000 milliseconds, one hour, well inside the Int limit of
         * 2,147,483,647, so the product does not overflow.
         */
        const val SMS_REQUEST_WAIT_LONG_TIME = 3600 * 1000 /* ミリ秒 */
    }

    //ヘッダー編集値
    enum class HEADER_PLUS(var value: String) {
        /**
         * Both values end in a space, so a token can be appended directly: BEARER.value + "abc"
         * gives "Bearer abc".
         */
        BEARER("Bearer ") ,
        BASIC("Basic ") ;
        // Some callers read the value Java-style.
        @JvmName("valueText") fun getValue() = value
    }
    //実行プロセス
    enum class PROCESS_NAME {
        /**
         * These entries carry no value, so only their name and declaration order identify them;
         * inserting an entry shifts the ordinal of every entry after it.
         */
        ADD_FAVORITE_LOCATION ,
        GET_ACCESS_TOKEN ,
        GET_APP_KEY ,
        SET_FCM_TOKEN ,
        SEND_DEVICE_INFO ,
        UPDATE_CHECK ,
        PHONE_NUMBER_CHECK ,
        AGREEMENT_CHECK ,
        DB_TRANSFER ,
        REGISTER_PHONE_NUMBER ,
        START_SMS_DIALOG ,
        UPDATE_PHONE_NUMBER ,
        ERROR_DIALOG ,
        AUTH_PHONE_NUMBER ,
        USER_TOKEN_REFLESH ,
        GET_USER_TOKEN ,
        RESET_PASSWORD ,
        REGISTER_USER ,
        GET_APP_MASTER ,
        DOWNLOAD_IMAGE ,
        GET_USER_PREFERENCES ,
        SET_USER_PREFERENCES ,
        NEXT_REGISTER_PHONE_NUMBER ,
        NEXT_ACCOUNT ,
        NEXT_BASE_INFO ,
        NEXT_TERMS_OF_SERVICE ,
        NEXT_AP_TOP ,
        CHECK_IS_IN_BUSINESSAREA ,
        GET_NOTIFICATION_LIST ,
        GET_OPENING_NOTIFICATION ,
        CHECK_SHOW_NOTIFICATION ,
        SHOW_NOTIFICATION ,
        GET_BANNER ,
        GET_BANNER_IMAGE ,
        GET_HIRE_MODEL_COURSE ,
        GET_RECOMMENDATION_SPOT ,
        GET_SIGHTSEEING_SPOTS ,
        CHECK_PREFERENCES ,
        NEXT_LANDMARK_LIST ,
        SHOW_LIST ,
        ROUTE_CHECK ,
        FIRST_ROUTE_CHECK ,
        SECOND_ROUTE_CHECK ,
        THIRD_ROUTE_CHECK ,
        GET_USER_INFO ,
        SHOW_USER_INFO ,
        UNREGISTER_USER ,
        BACK_ACTIVITY ,
        UPDATE_USER_INFO ,
        GET_AIRPORT_TRANSFER_SPOT ,
        GET_LANDMARK ,
        GET_AIRPORT_TRANSFER_OPTIONS ,
        GET_AIRPORT_TRANSFER_FARE ,
        CANCEL_ORDER ,
        GET_AIRPORT_TRANSFER_ORDER_HISTORY_DETAIL ,
        GET_CAR_TYPES ,
        GET_LANDMARKS_FOR_AIRPORT_TRANSFER ,
        GET_EMPTY_CARS_REQUEST ,
        GET_EMPTY_CARS_RESULT ,
        GET_CURRENT_LOCATION ,
        CHECK_CURRENT_IS_IN_BUSINESSAREA ,
        GET_ADDRESS_BY_LOCATION ,
        CHECK_PICKUP_IS_IN_BUSINESSAREA ,
        GET_LOCATION_BY_ADDRESS ,
        GET_ROUTE_STATUS ,
        ORDER_DISPATCH ,
        GET_TAXI_ORDER_HISTORY_DETAIL ,
        GET_HIRE_OPTIONS ,
        HIRE_ORDER_DISPATCH ,
        GET_HIRE_FEE ,
        GET_HIRE_ORDERING_HISTORY_DETAIL ,
        GET_LANDMARKS_FOR_HIRE_ORDER ,
        CHECK_HIRE_ORDER_AVAILABLE ,
        IS_IN_HIRE_AVAILABLE_AREA ,
        GET_FLIGHT_INFO ,
        GET_ORDER_HISTORY ,
        GET_ROUTE_STATUS_BY_ROUTE_ID ,
        GET_CAR_INFO_REQUEST ,
        GET_CAR_INFO_RESULT ,
        GET_HIRE_GOLF_COURSE ,
        ADD_CREDIT_CARD_BY_TOKEN ,
        GET_TOKEN_MPN ,
        ADD_CREDIT_CARD ,
        GET_CREDIT_CARD ,
        DELETE_CREDIT_CARD ,
        SET_DEFAULT_CREDIT_CARD ,
        ADD_TACPO_CARD ,
        DELETE_TACPO_CARD ,
        GET_TACPO_VALUE ,
        GET_PUSH_CONTENTS ,
        SET_NOTIFICATION_AS_READ ,
        CHECK_UNREAD_NOTIFICATION ,
        SET_PUSH_AS_EXECUTED ,
        GET_FAVORITE_LOCATION,
        UPDATE_FAVORITE_LOCATION,
        DELETE_FAVORITE_LOCATION
    }
    /**
     * 0 means success and the nonzero codes name the failure; the enum's fields are what compare
     * with the server's number, not the ordinal.
     */
    enum class AUTH_PHONE_RESULT_CODE(var value: Int) {
        SUCCESS(0) , // 認証成功
        CODE_NOT_EQUAL(1) ,
        EXPIRED_CODE(2)
    }
    /**
     * ZERO is declared last, so its ordinal is 4 while its value is 0; code must read value, not
     * ordinal, to get the count.
     */
    enum class COUNT_NUMBER(var value: Int) {
        ONE(1) ,
        TWO(2) ,
        THREE(3) ,
        FOUR(4) ,
        ZERO(0)
    }
    /**
     * Same scheme as AUTH_PHONE_RESULT_CODE: 0 for success and a nonzero code for the failure
     * case.
     */
    enum class SEND_RESET_PASSWORD_MAIL_RESULT_CODE(var value: Int) {
        SUCCESS(0) ,
        MAIL_NO_REGISTRATION(1)
    }
    /**
     * Values start at 1, so each value is its ordinal plus one; ALWAYS has ordinal 0 but value 1.
     */
    enum class SHOW_NOTIFICATION_FREQUENCY(var value: Int) {
        ALWAYS(1) , //常に表示
        TODAY(2) ,  //1日に1回表示（指定の時間以降、一度だけ）
        ONETIME(3)  //一度だけ
    }
    /**
     * Each entry pairs the label shown to the user with the number sent to the API: FEMALE
     * displays 女性 and sends 2.
     */
    enum class SELECT_GENDER(var value: String, var apiValue: Int): Serializable {
        MALE("男性" , 1) ,
        FEMALE("女性" , 2) ,
        UNKNOWN("指定なし" , 3)
    }
    /**
     * Two-letter ISO 639-1 language codes.
     */
    enum class LANGUAGE_CODE(var value: String) {
        JAPANESE("ja") ,
        ENGLISH("en")
    }
    /**
     * TMP_LIST_SIGHTSEEING holds the same text as PREFERENCES_CODE.TMPLIST_SIGHTSEEING, so both
     * keys address one stored entry.
     */
    enum class REMOTE_PREFERENCES_KEY(var value: String) {
        SERVICE_AGREED_DATE("ServiceAgreedDate") , //利用規約同意日
        TMP_LIST_SIGHTSEEING("TmpListSightSeeing") , //観光地プレファレンス
        TACPO("tacpo") //TACPO プリファレンス
    }
    //オプション選択時の動作
    enum class OPTION_ACTION(var value: Int) {
        AIRPORT_TRANSFER(1) ,
        SHOW_URL(2)
    }
    //トークン取得種別
    enum class TOKEN_TYPE(var value: String) {
        /**
         * The three texts are the OAuth 2.0 grant_type values for client credentials, user
         * password and refresh token; TOKEN matches the grant type in REQUEST_TOKEN.
         */
        TOKEN("client_credentials") ,
        USER_TOKEN("password") ,
        TOKEN_REFRESH("refresh_token") ;
        // Some callers read the value Java-style.
        @JvmName("valueText") fun getValue() = value
    }
    //ルート情報区分
    enum class ROUTE_INFO_CATEGORY(var id: Int) {
        /**
         * Ids 0 to 2 happen to equal the ordinals; reordering the entries would separate the two,
         * and only id is the value meant for comparison.
         */
        METER_USE_TOLL_ROAD(0) ,
        PREARRANGED_USE_TOLL_ROAD(1) ,
        PREARRANGED_NOT_USE_TOLL_ROAD(2)
    }
    /**
     * A single entry whose value 4 is the landmark type that marks a recommended spot.
     */
    enum class LANDMARK_TYPE_ID(var value: Int) {
        RECOMMENDATION_SPOT(4)
    }
    //観光コース作成タブ
    enum class CREATE_COURSE_TAB(var value: String) {
        RECOMMENDATION("おすすめ") ,
        LANDMARK_SEARCH("観光地検索") ,
        MAP_SEARCH("地図検索")
    }
    /**
     * Codes are kept as text so the leading zero survives; as numbers, "02" would become 2.
     */
    enum class CREATE_COURSE_LANDMARK_SEARCH_TAB(var value: String) {
        SHOPPING("02") ,
        EAT("03") ,
        AMUSEMENT_CENTER("04") ,
        INN("05")
    }
    //ズームレベルごとの距離（メートル）
    enum class ZOOM_TO_DISTANCE(var value: Int) {
        /**
         * Each entry name gives the zoom band its distance covers: levels 1 to 11 use 5000 m, 12
         * uses 2000 m, 13 uses 1000 m, and 14 to 21 use 500 m.
         */
        LEVEL1_11(5000) ,
        LEVEL12(2000) ,
        LEVEL13(1000) ,
        LEVEL14_21(500)
    }
    /**
     * The value is the display text for whether parking exists, read through the same getValue()
     * and valueText() pair as HEADER_PLUS.
     */
    enum class IS_EXIST_PARKING(var value: String) {
        TRUE("あり") ,
        FALSE("なし") ;
        // Some callers read the value Java-style.
        @JvmName("valueText") fun getValue() = value
    }
    enum class ROUTE_TIME_TAB(var value: String) {
        ROUTE("ルート") ,
        ROAD_MAP("行程")
    }
    /**
     * No values are attached, so these entries work only as identities compared with ==.
     */
    enum class ROUT_CONTAINER_ID {
        SHOW_ROUTE_INFO ,
        INPUT_ORDER_INFO ,
        CHECK_ROUTE_TIME ,
        TAXI_ORDER_HISTORY_DETAIL
    }
    enum class LOCATION_ERROR_TYPE(var value: String) {
        PICKUP("乗車位置") ,
        DESTINATION("目的地")
    }
    /**
     * 1 is departure and 2 is landing; a 0 read from elsewhere matches neither entry.
     */
    enum class FLIGHT_TYPE(var value: Int) {
        DEPARTURE(1) ,
        LANDING(2)
    }
    //支払方法
    enum class PAYMENT_METHOD(var value: String, var apiValue: Int): Serializable {
        /**
         * apiValue runs 0, 1, 4 and so does not follow declaration order: TACPO_PAYMENT has
         * ordinal 2 but sends 4.
         */
        IN_CAR_PAYMENT("車内決済" , 0) ,
        ONLINE_PAYMENT("ネット決済" , 1) ,
        TACPO_PAYMENT("TACPO" , 4)
    }

    /**
     * The trailing comma after the last entry is allowed in a Kotlin entry list with no members
     * following.
     */
    enum class INPUT_TEXT_TYPE {
        NAME ,
        KANA_NAME ,
        ADDLESS ,
        MAIL_ADDLESS ,
        FREE_TEXT ,
        FLIGHT_NUMBER ,
        FLIGHT_END_NUMBER ,
        ALPHABET_NAME ,
        KANJI_NAME,
        PHONENUMBER,
        FREE_MULTI_LINE_TEXT,
        NUMBER,
        NUMBER_PASSWORD,
    }
    enum class SELECT_OUTOFAREA_DIALOG_MODE {
        MODE_FAVORITE_MAP ,
        MODE_MAP ,
    }
    /**
     * Shares two entry names with SELECT_OUTOFAREA_DIALOG_MODE and adds MODE_FREE_TEXT, but the
     * two are separate types, so an entry of one never equals an entry of the other.
     */
    enum class SELECT_DIALOG_MODE {
        MODE_FAVORITE_MAP ,
        MODE_MAP ,
        MODE_FREE_TEXT ,
    }
    //目的地、または出発地入力画面
    enum class SELECT_ORDER_COMPANY {
        PICKUP_LOCATION_COMPANY ,  //出発地
        DESTINATION_LOCATION_COMPANY //目的地
    }
    //タクシー配車区分
    enum class TAXI_MODE(var value: Int) {
        /**
         * Values 1 and 2 equal API_ITEM_ID.ITEM_ID_TAXI_NOW and ITEM_ID_TAXI_RESERVATION, so the
         * two enums agree for immediate and reserved taxis.
         */
        MODE_NOW(1) ,  //今すぐ
        MODE_RESERVATION(2) //予約
    }
    //タクシー配車時の時間選択状態
    enum class TIME_FLG {
        MODE_TIME ,  //時間選択
        MODE_ENDTIME //終了時間選択
    }
    //空港送迎時の時間選択状態
    enum class AIRPORT_MODE {
        MODE_PICKUP ,  //お迎え
        MODE_DEPARTURE //ご出発
    }
    //貸切利用時の時間選択状態
    enum class HIRE_MODE {
        MODE_START ,        //” 乗車地”表示
        MODE_END ,          //” 降車地”表示
        MODE_STOPPING ,     //” 途中乗車地”表示
        MODE_GOLF ,         //” ゴルフ場名”表示
        MODE_END_STOPPING   //” 途中降車地”表示
    }

    //非表示項目
    enum class GONE_FLG {
        /**
         * NOT_GONE is the case in which neither the time nor the date is hidden.
         */
        TIME_GONE ,  //時間
        DATE_GONE , //日付
        NOT_GONE, //非表示なし
    }
    //地図中心マーカー画像
    enum class CENTER_MARKER(var image: Int) {
        /**
         * Each entry stores the Int given in its constructor as image; the map-screen kind and the
         * pickup, destination or stopping role together pick the entry.
         */
        TAXI_PICKUP(R.drawable.call_map_lg_origin) , //乗車地
        TAXI_DESTINATION(R.drawable.call_map_lg_destination) , // 降車地
        AIRPORT_PICKUP(R.drawable.airport_map_lg_origin) , //乗車地
        AIRPORT_DESTINATION(R.drawable.call_map_lg_purple_destination) , // 降車地
        GOLF_PICKUP(R.drawable.golf_map_lg_origin) , //乗車地
        GOLF_DESTINATION(R.drawable.call_map_lg_green_destination) , // 降車地
        GOLF_STOPPING(R.drawable.hire_map_lg_origin_green) , // 途中乗車地
        SIGHTSEEING_PICKUP(R.drawable.map_lg_origin_red) ,  //乗車地
        SIGHTSEEING_DESTINATION(R.drawable.call_map_lg_red_destination) ,  //降車地
        SIGHTSEEING_STOPPING(R.drawable.hire_map_lg_origin) , // 途中乗車地
        OTHER_HIRE_PICKUP(R.drawable.map_lg_origin_blue) ,  //乗車地
        OTHER_HIRE_DESTINATION(R.drawable.call_map_lg_blue_destination) ,  //降車地
        OTHER_HIRE_STOPPING(R.drawable.hire_map_lg_origin_blue) , // 途中乗車地
        /**
         * Passes the same argument as SIGHTSEEING_STOPPING, so the two entries carry an identical
         * image.
         */
        FAVORITE_LOCATION(R.drawable.hire_map_lg_origin)
    }

    /**
     * Values 1 to 8 follow declaration order, so each value is its ordinal plus one.
     */
    enum class API_ITEM_ID(var value: Int) {
        ITEM_ID_TAXI_NOW(1) ,  //タクシー（今すぐ）
        ITEM_ID_TAXI_RESERVATION(2) ,  // タクシー配車（予約）
        ITEM_ID_AIRPORTTRANSFER(3) ,  //空港送迎
        ITEM_ID_CHARTER_SIGHTSEEING(4) ,  // 観光地
        ITEM_ID_CHARTER_OTHER(5) ,  //その他
        ITEM_ID_GOLF(6) ,  // ゴルフ
        ITEM_ID_MODEL_COURSE(7) ,  // モデルコース
        ITEM_ID_SIGHTSEEING_COURSE(8) ; // 観光コース作成
        // Some callers read the value Java-style.
        @JvmName("valueText") fun getValue() = value
    }
    /**
     * Reuses entry names from API_ITEM_ID with other numbers: ITEM_ID_AIRPORTTRANSFER is 3 there
     * but 1 here, so converting between the two by name changes the number.
     */
    enum class SERVICE_TYPE(var value: Int) {
        ITEM_ID_AIRPORTTRANSFER(1) ,  //空港送迎
        ITEM_ID_CHARTER_SIGHTSEEING(2) ,  // 観光地
        ITEM_ID_GOLF(3) ,  // ゴルフ
        ITEM_ID_CHARTER_OTHER(4) ,  //その他
        ITEM_ID_OTHER(5) ,  //その他
    }
    //地点（場所）種別
    enum class LOCATION_TYPE(var value: Int) {
        /**
         * OTHER is declared last but has value 0, so its ordinal is 2 while its value is the
         * lowest.
         */
        PICKUP(1) , //乗車地(出発地)
        DESTINATION(2) , //降車地（目的地）
        OTHER(0) //その他（中継段）
    }
    //乗車方向
    enum class PICKUP_PATTERN(var value: Int) {
        TO_AIRPORT(0) , // 空港まで
        FROM_AIRPORT(1) //空港から
    }
    //空港送迎 ランドマーク種別
    enum class LANDMARK_TYPE(var value: String) {
        /**
         * Values are text "0" to "2", so they match only string fields; an Int 0 never equals "0".
         */
        FIXED_LANDMARK("0") , //定額地点型
        HIRE_LANDMARK("1") , // 時間貸切地点型
        AIRPORT_LANDMARK("2") //空港指定
    }

    enum class AIRPORT_UNIT_LIST(var value: Int) {
        ONE(1) ,
        TWO(2) ,
        THREE(3)
    }
    /**
     * A single entry fixing the passenger count at 1.
     */
    enum class NUMBER_PASSENGER(var value: Int) {
        ONE(1)
    }

    //定額・不定額フラグ
    enum class FIX_FERE_CODE(var value: Int) {
        /**
         * Starts at 1, unlike the 0-based NOT_FIXED_AMOUNT_FLG scheme in the companion.
         */
        CODE_NOTFIXED(1) , //不定額
        CODE_FIXED(2) //定額
    }
    //料金提示区分
    enum class FARE_TYPE(var value: Int) {
        NORMAL(1) , //通常料金
        PREARRANGED(2) //定額料金（事前確定）
    }

    //空港送迎料金提示区分
    enum class AIRPORT_TRANSFER_FARE_TYPE(var value: Int) {
        /**
         * NO_SETTING, value 3, is the case in which neither a fixed fare nor a meter fare is set.
         */
        FIXED(1) , //定額
        METER(2) , //メーター
        NO_SETTING(3) //  未設定
    }

    //利用する料金区分
    enum class USE_TOLL_ROAD(var value: Boolean) {
        /**
         * Backed by a Boolean, so USE_TOLL_ROAD.values().first { it.value == flag } maps a flag
         * back to an entry.
         */
        NOT_USE(false) , //高速道路を使用しない
        USE(true) //高速道路を使用する
    }

    //貸切コース種別
    enum class COURSE_TYPE(var value: Int) {
        MODEL_COURSE(1) , //モデルコース
        SIGHTSEEING_COURSE(2) , //観光地
        FREE_PLAN(3) //自由プラン
    }

    //アクセスエラーリスト
    enum class SHOW_ACCESS_ERROR_LIST {
        TOKEN ,
        APPKEY ,
        SEND_DEVICE ,
        USER_INFO
    }

    /**
     * Each text is a storage key. Changing it leaves values saved under the old text unreachable,
     * and TMPLIST_SIGHTSEEING shares its text with REMOTE_PREFERENCES_KEY.TMP_LIST_SIGHTSEEING.
     */
    enum class PREFERENCES_CODE(var value: String) {
        ACCESS_TOKEN("AccessToken") , //プリファレンスアクセストークン
        APP_KEY("AppKey") , //プリファレンスアプリキー
        FCM_TOKEN("fcmtoken") , //プリファレンスFCM
        USER_TOKEN("UserToken") , //プリファレンスユーザートークン
        REFRESH_TOKEN("RefreshToken") , //プリファレンスリフレッシュトークン
        LAST_UPDATE("LastUpdatedAt") , //プリファレンス最終更新時間
        NOTIFICATION_SETTINGS("NotificationSettings") , //お知らせ表示判定
        NOTIFICATION_SETTINGS_VALUE("NotificationSettingsValue") , //お知らせ最終表示日時
        BANNER_SETTINGS("BannerSettings") , //バナー表示判定
        TMPLIST_SIGHTSEEING("TmpListSightSeeing") ,  //観光地プレファレンス
        TMPLIST_OTHERHIRE("TmpListOtherHire") , //他貸切プレファレンス
        VERSION_CODE("VesionCode") , //アップデートチェック
        USER_ID("USER_ID") , //USERID
        PHONE_NUMBER("PHONE_NUMBER") , //PhoneNumber
        USER_DATA("USER_DATA") , //UserData
        MASTER("MASTER") , //Master
        LAST_SMS_REQUEST_AT("LastSMSRequestAt") , //最終SMS要求日時
        SMS_REQUEST_COUNT("SMSRequestCount") , //SMS要求回数
        SHOWN_POST_NOTIFICATIONS("ShownPostNotifications") ;
        // Some callers read the value Java-style.
        @JvmName("valueText") fun getValue() = value
    }

    /**
     * Codes are a letter followed by five digits, held as text so the leading zeros stay.
     */
    enum class ERROR_CODE(var value: String) {
        SYSTEM_MAINTENANCE("E00090") , //システムメンテナンス中
        INTERFACE_ERROR("F00091") , //インターフェース(I/F)エラー
        ITEM_ERROR("F00092") , //項目設定エラー
        OTHER_ERROR("E00099") , //その他エラー
        NOT_DATA("G00010") , //データなし
        OUT_OF_ORDERABLE_AREA("G00032") , //配車不可エリア
        DISPATCH_PROHIBITION("G00034") , //配車禁止
        // The airport-transfer car type fetch branches on these two; no document gives their codes,
        // so these values are this app's own choice.
        RETRY_TRANSPORTATION("G00035") , //交通手段取得不可（再試行可）
        /**
         * The semicolon ends the entries so the getValue() and valueText() pair can follow, as in
         * HEADER_PLUS.
         */
        NO_MORE_RETRY("G00036") ; //交通手段取得不可（再試行不可）
        // Some callers read the value Java-style.
        @JvmName("valueText") fun getValue() = value
    }

    /**
     * Status codes are not in declaration order and have gaps, for example 1, 3, 4, 5 and then 41
     * before 9, so entries must be matched by code, not by ordinal.
     */
    enum class API_RESPONSE_DISPLAY_ORDER_STATUS(var code: Int) {
        UNDER_ARRANGEMENT(1) ,      //手配中（オンライン完了）
        WHILE_PICKING_UP(3) ,       //迎車中
        ARRIVED(4) ,                //到着済（迎車中）
        ACTUAL_CAR(5) ,             //実車中
        CANCEL(6) ,                 //キャンセル（非推奨）
        PART_UNDER_ARRANGEMENT(7) , //一部手配中
        RESERVE(8) ,                //予約（オンライン完了）
        RESERVE_AIRPORT_TRANSFER(41) ,  //空港送迎予約
        FAILURE_CAR_SEARCH(9) ,     //探車失敗
        VEHICLE_TRANSFER(31) ,      //車両振替　非推奨
        ACTUAL_CAR_VEHICLE_TRANSFER(32) , //実車中(車両振替済)
        VEHICLE_TRANSFER_COMPLETED(33) , //車両振替済
        MANUAL_ACCEPTING(21) ,      //受付中（タクシーサポートセンター手配）
        MANUAL_ACCEPTED(22) ,       //受付済（タクシーサポートセンター手配）
        MANUAL_CANCEL_REQUESTING(23) , //キャンセル依頼済（タクシーサポートセンター手配）
        MANUAL_CANCELED(24) ,       //キャンセル済（タクシーサポートセンター手配）
        MANUAL_RECEPTION_HOLD(25) , //受付中会保留（タクシーサポートセンター手配）
        MANUAL_ACTUAL_CAR(26) ,     //実車手配済み（タクシーサポートセンター手配）
        HIRE_ACCEPTING(51) ,                //受付中（交通会社手配：その他）
        HIRE_ACCEPTING_WAITING_LIST(52) ,   //受付中リストアップ（交通会社手配：その他）
        HIRE_RESERVATION_CONFIRMED(53) ,    //予約確定（交通会社手配：その他）
        HIRE_RESERVATION_CONFIRMED_CONFIRMED(54) , //予約確定確認要（交通会社手配：その他）
        HIRE_ACTUAL_CAR(55) ,               //実車済（交通会社手配：その他）
        HIRE_ACTUAL_CAR_CONFIRMED(56) ,     //実車済確認要（交通会社手配：その他）
        HIRE_CANCEL(57) ,                   //キャンセル（交通会社手配：その他）
        HIRE_CANCEL_ON_THE_DAY(58) ,        //キャンセル（当日キャンセル）（交通会社手配：その他）
    }
    /**
     * Cancel and failed search use 11 and 12 here, while API_RESPONSE_DISPLAY_ORDER_STATUS uses 6
     * and 9, so these two enums cannot be matched by code for those states.
     */
    enum class DISPLAY_CAR_STATUS(var code: Int, var status: String, var color: Int) {
        UNDER_ARRANGEMENT(1 , "受付済" , R.color.color_00B7DB) ,        //受付済（手配中）
        WHILE_PICKING_UP(3 , "迎車中" , R.color.color_3DDC84) ,         // 迎車中
        ARRIVED(4 , "到着済" , R.color.color_3DDC84) ,
        ACTUAL_CAR_STATUS_5(5 , "実車済" , R.color.color_7B7473) ,
        ACTUAL_CAR_STATUS_7(7 , "実車済" , R.color.color_7B7473),
        ACTUAL_CAR_STATUS_8(8 , "実車済" , R.color.color_7B7473),
        CANCEL(11 , "キャンセル" , R.color.color_7B7473) ,
        /**
         * Code 12 is shared with the next entry, which shows キャンセル instead. A search by code such
         * as first { it.code == 12 } returns this entry because it is declared first, so choosing
         * the other one needs information beyond the code.
         */
        FAILURE_CAR_SEARCH(12 , "探車失敗" , R.color.color_7B7473) ,
        // キャンセル時
        FAILURE_CAR_SEARCH_TAIWAN(12 , "キャンセル" , R.color.color_7B7473),
        VEHICLE_TRANSFER(31 , "車両振替" , R.color.color_ff77ff) ,
        ACTUAL_CAR_STATUS_32(32 , "実車済" , R.color.color_7B7473)
    }
    /**
     * The TACPO ids are the matching online ids plus 10: 1 becomes 11, 2 becomes 12 and 3 becomes
     * 13.
     */
    enum class SERVICE_ID(var value: Int) {
        NOW_RESERVATION_ONLINE_SETTLEMENT(1) , //今すぐ・予約・オンライン決済
        AIRPORT_TRANSFER_ONLINE_SETTLEMENT(2) , //交通会社手配:空港送迎
        HIRE_ONLINE_SETTLEMENT(3) , //交通会社手配:その他
        NOW_RESERVATION_TACPO_SETTLEMENT(11) ,//TACPO対応：今すぐ・予約
        AIRPORT_TRANSFER_TACPO_SETTLEMENT(12) , //TACPO対応：交通会社手配:空港送迎
        HIRE_TACPO_SETTLEMENT(13) , //TACPO対応：交通会社手配:その他
        PREARRANGED_CANCEL(21) , //今すぐ・予約事前確定不可
        TAXI_NOT_DISPLAY_CARTYPE(22) ,  //表示しないタクシー車種
        AIRPORT_NOT_DISPLAY_CARTYPE(23) , //表示しない空港送迎車種
        HIRE_NOT_DISPLAY_CARTYPE(24) , //表示しない交通会社手配：その他車種
        USE_SHOW_EMPTYCAR(31) ,  //空車表示
        SIGHTSEEING_COURSE_CREATION(32) , //観光コース作成
    }
    enum class CREDITCARD_MODE(var value: Int) {
        SHOWN(1) , //表示（カード管理画面）
        DELETE(2) , //削除（カード削除画面）
        SELECT(3) //選択（決済選択画面）
    }

    enum class AIRPORT_TRANSFER_OTHER_FEE_TYPE(var value: Int) {
        FIXED_OPTION(1) , //指定オプション
        SELECTION_OPTION(2) //選択オプション
    }
    /**
     * Four names match HIRE_MODE. Converting with valueOf(hireMode.name) therefore works for
     * MODE_START, MODE_END, MODE_STOPPING and MODE_END_STOPPING, but throws
     * IllegalArgumentException for MODE_GOLF, which has no entry here.
     */
    enum class HISTORY_LOCATION_TYPE {
        MODE_START ,
        MODE_END ,
        MODE_STOPPING ,
        MODE_END_STOPPING,
        UNKNOWN,
    }
    enum class HISTORY_ORDER_TYPE {
        TAXI ,
        AIRPORT_TRANSFER ,
        GOLF_PACK ,
        SIGHTSEEING ,
        OTHER_HIRE ,
        UNKNOWN
    }
    //Header種類
    enum class HEADER_TYPE {
        TAXI,
        AIRPORT_TRANSFER,
        GOLF_PACK,
        SIGHTSEEING,
        OTHER_HIRE,
        NOTHING_COLOR,
        MK_TAXI_LOGO,
    }


    /**
     * Six-digit codes are held as text so the leading zeros stay: "001005" as an Int would be
     * 1005.
     */
    enum class TAXI_COMPANY_CODE(var code: String) {
        TOKYO("001005") , //東京
        SAPPORO("010002") , //札幌
        NAGOYA("230001") , //名古屋
        SHIGA("250001") , // 滋賀
        KYOTO("260001") , // 京都
        OSAKA("270001") , // 大阪
        KOBE("280002") , // 神戸
        FUKUOKA("400002") , //福岡
        TAIWAN("999001") , //台北
    }

    /**
     * Values rise from 0, not inquired, through 1, inquiring, to 2, result received.
     */
    enum class GET_EMPTY_CARS_RESULT_STATUS(var value: Int) {
        NOT_INQUIRED(0) , //未問い合わせ
        CONNECTING(1) , //問い合わせ中
        RESULT_RECEIVED(2) , // 結果情報受信
    }
    enum class USE_DISCOUNT(var value: Int) {
        NOT_USE(0) , //割引なし
        DISABILITY_DISCOUNT(1) , //障がい者割引
        LICENSE_RETURN_DISCOUNT(2) //運転免許証返納割引
    }
    //注文キャンセル結果
    enum class ORDER_CANCEL_RESULT(var value: Int) {
        /**
         * 0 means the cancellation is still running, so only 1 and 2 are final results.
         */
        PROCESSING(0) , //  キャンセル処理中
        SUCCESS(1) , //    キャンセル完了
        FAILURE(2) //      キャンセル失敗
    }

    /**
     * Codes 1 to 9, 21, 22, 31 and 41 are the same numbers as in
     * API_RESPONSE_DISPLAY_ORDER_STATUS, so a server status maps here by code, subject to the
     * duplicate 9 below.
     */
    enum class APP_DISPLAY_ORDER_STATUS(var code: Int, var status: String, var color: Int) {
        UNDER_ARRANGEMENT(1 , "受付済" , R.color.color_00B7DB) ,        //受付済（手配中）
        WHILE_PICKING_UP(3 , "迎車中" , R.color.color_3DDC84) ,         // 迎車中
        ARRIVED(4 , "到着済" , R.color.color_3DDC84) ,
        ACTUAL_CAR(5 , "実車済" , R.color.color_7B7473) ,
        CANCEL(6 , "キャンセル" , R.color.color_7B7473) , // 非推奨
        PART_UNDER_ARRANGEMENT(7 , "一部手配中" , R.color.color_3DDC84),
        RESERVE(8 , "予約" , R.color.color_E88951) ,
        /**
         * Shares code 9 with the next entry, which shows キャンセル instead; a lookup by code alone
         * finds this entry first.
         */
        FAILURE_CAR_SEARCH(9 , "探車失敗" , R.color.color_7B7473) ,
        // キャンセル時
        FAILURE_CAR_SEARCH_BY_TAIWAN(9 , "キャンセル" , R.color.color_7B7473),

        VEHICLE_TRANSFER(31 , "車両振替" , R.color.color_ff77ff),


        ACCEPTING(21 , "受付中" , R.color.color_E88951) ,
        ACCEPTED(22 , "受付済" , R.color.color_E88951) ,
        RESERVE_AIRPORT_TRANSFER(41 , "空港送迎予約" , R.color.color_E88951) ,

        /**
         * Code 100 matches none of the server status codes listed in
         * API_RESPONSE_DISPLAY_ORDER_STATUS, so it cannot collide with a real status. The trailing
         * comma after it is allowed before the closing brace.
         */
        ELSE_ITEM(100 , "注文状態" , R.color.color_231815) ,


    }

}
