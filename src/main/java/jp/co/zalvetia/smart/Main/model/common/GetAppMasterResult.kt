/*
 * Models, as nested Kotlin classes, the JSON body of the app master lookup API, so that one
 * Jackson read yields the whole tree under response. Every class ignores unknown properties, so
 * fields the server adds are dropped instead of failing the read. Missing fields keep their
 * constructor defaults: -1 for IDs and limits, 0.0 for coordinates, empty strings or null for
 * text, and null or empty lists for collections. Because every parameter has a default, Kotlin
 * also emits a no-argument constructor, which Jackson can use before setting the vars. The four
 * classes marked Serializable can also go through kotlinx.serialization.
 */
package jp.co.zalvetia.smart.Main.model.common

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import kotlinx.serialization.Serializable

/********************************************************************
 * アプリマスタ情報取得API結果
 *******************************************************************/
 
@JsonIgnoreProperties(ignoreUnknown = true)
class GetAppMasterResult: CommonArgs.ResponseArgs() {
    
    /**
     * Stays null when the body has no response object, so every reader needs a null check. Inside
     * ResultAppMaster, nullability is mixed. errorMessages, hireCarTypes, otherServices,
     * serviceBanners, taxiCompanies and taxiOrderingCarTypes start as null. hireCompanies,
     * keyConfigs and cardSystemSettings start as empty lists. airportTransferCarTypes is nullable
     * but starts empty.
     */
    var response: ResultAppMaster? = null

    /********************************************************************
     * ResultAppMaster
     * タクシー配車
     * ハイヤー配車
     * 空港送迎配車
     * 各種サービス
     * エラーメッセージ
     * 利用規約更新日時
     * キー項目一覧
     *******************************************************************/
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResultAppMaster(
        var errorMessages: ArrayList<ErrorMessagesObject>? = null,          //エラーメッセージ
        var hireCarTypes: ArrayList<HireCarType>? = null,              //ハイヤー車両リスト
        var otherServices: ArrayList<OtherService>? = null,              //その他のサービスリスト
        var serviceBanners: ArrayList<ServiceBanners>? = null,              //サービスバナーリスト
        var taxiCompanies: ArrayList<TaxiCompanies>? = null,               //タクシー配車一覧
        var taxiOrderingCarTypes: ArrayList<TaxiCarType>? = null,               //タクシー車両一覧
        var termsUpdatedDate: String = "",                     //最終利用規約更新日時
        var hireCompanies: ArrayList<HireCompanies> = arrayListOf(),               //ハイヤー配車一覧
        var airportTransferCarTypes: ArrayList<AirportCarType>? = arrayListOf(),    //空港送迎車両一覧
        var keyConfigs: ArrayList<KeyConfigs> = arrayListOf(),                     //キーコンフィグ情報一覧
        var cardSystemSettings: ArrayList<CardSystemSetting> = arrayListOf()       //カードシステム設定一覧
    )
    
    /********************************************************************
     * タクシー配車
     * 会社ID
     * 利用可能配車種別
     * 初期表示位置（緯度・経度）
     *******************************************************************/
    @JsonIgnoreProperties(ignoreUnknown = true)
    class TaxiCompanies(
        var bottomMessageForTaxiOrdering: String? = null,               //配車下部メッセージ
        var callcenterPhoneNumber: String? = null,                      //コールセンタ電話番号
        var cancelPolicyURL: String? = null,                            //キャンセルポリシー
        var defaultLatitude: Double = 0.0,                              //初期表示位置（緯度）
        var defaultLongitude: Double = 0.0,                             //初期表示位置（経度）
        var services: ArrayList<Services>? = null,                      //配車サービス一覧
        var showEmptyVehicleOnMap: Boolean = false,                     //空車表示フラグ
        var showPaymentMethod: Boolean = false,                         //支払い方法表示フラグ
        var topMessageForTaxiOrdering: String? = null,                  //配車上部メッセージ
        var taxiCompanyCode: String = "",                               //タクシー会社コード
        var taxiCompanyName: String = "",                               //タクシー会社名
        var numberMaxCar: Int = -1,                                     //配車時可能最大台数
        var minimumIntervalMinutesToReservation: Int = -1,              //最短配車分数
        var maxDepartureMemoLengthForTaxiOrdering: Int = -1,            //配車メモ最大文字数
        var maxDepartureMemoLengthForAirportTransfer: Int = -1          //送迎メモ最大文字数
    )
    
    /********************************************************************
     * 配車サービス（サービスIDと利用可否）
     *******************************************************************/
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Services(
        var enabled: Boolean = false,
        var serviceId: Int = -1,
    )

    /********************************************************************
     * タクシー配車車両
     *******************************************************************/
    @JsonIgnoreProperties(ignoreUnknown = true)
    class TaxiCarType (
        var carTypes: ArrayList<TaxiCarTypes>? = null,
        var taxiCompanyCode: String = "",
        var lastUpdatedAt: String = ""
    )

    /**
     * Entry of TaxiCarType.carTypes. The same shape repeats below for airport and hire cars, each
     * wrapped in a per-company class that holds taxiCompanyCode, lastUpdatedAt and the list.
     * taxiOrderingCarTypeId stays -1 and imageUrl stays null when the JSON omits them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class TaxiCarTypes (
        var imageUrl: String? = null,
        var taxiOrderingCarTypeId: Int = -1
    )
    
    /********************************************************************
     * 空港送迎配車車両
     *******************************************************************/
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AirportCarType (
        var carTypes: ArrayList<AirportCarTypes>? = null,
        var taxiCompanyCode: String = "",
        var lastUpdatedAt: String = ""
    )

    /**
     * Entry of AirportCarType.carTypes. Its wrapper is keyed by taxiCompanyCode, the field name
     * TaxiCompanies also uses, whereas HireCompanies calls its key companyCode, so code joining
     * these lists must pick the matching field.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AirportCarTypes (
        var imageUrl: String? = null,
        var airportTransferCarTypeId: Int = -1
    )

    /********************************************************************
     * ハイヤー配車車両
     *******************************************************************/
    @JsonIgnoreProperties(ignoreUnknown = true)
    class HireCarType (
        var carTypes: ArrayList<HireCarTypes>? = null,
        var taxiCompanyCode: String = "",
        var lastUpdatedAt: String = ""
    )

    /**
     * Entry of HireCarType.carTypes, with hireCarTypeId left at -1 when absent. HireCarType is
     * keyed by taxiCompanyCode, not by the companyCode field of HireCompanies.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class HireCarTypes (
        var imageUrl: String? = null,
        var hireCarTypeId: Int = -1
    )
    
   /********************************************************************
    * ハイヤー配車
    * 会社ID
    * 会社情報
    * 配車設定
    * 各種設定値
    * 初期表示位置（緯度・経度）
    *******************************************************************/
    @JsonIgnoreProperties(ignoreUnknown = true)
    class HireCompanies(
        var additionalInformation: String? = null,
        var carTypeInformation: String? = null,
        var defaultLatitude: Double = 0.0,
        var defaultLongitude: Double = 0.0,
        var golfPackMinMinutes: Int? = null,
        var hireSettings: List<HireSettings>? = null,                //ハイヤー配車設定一覧
        var landmarkInformation: String? = null,
        var companyCode: String = "",
        var primaryAreaName: String = "",
        var numberMaxCar: Int = -1,
        var displayName: String = "",
        var callcenterPhoneNumber: String = "",
        var cancelPolicyURL: String = "",
        var carTypeURL: String = "",
        var cancelLimitDays: Int = -1,
        var cancelLimitHour: String = ""
    )
    
    /**
     * One entry of HireCompanies.hireSettings, which is a List rather than an ArrayList and may be
     * null. maxHours stays null when absent, while orderType and acceptableLimitDays fall back to
     * -1, so a missing hour cap shows as null rather than as a sentinel. acceptableLimitHour is
     * kept as raw text and is not parsed here.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class HireSettings (
        var bottomMessageForSmpOrder: String? = null,
        var maxHours: Int? = null,
        var topMessageForSmpOrder: String? = null,
        var orderType: Int = -1,
        var acceptableLimitDays: Int = -1,
        var acceptableLimitHour: String = ""
    )

 /********************************************************************
  * サービス一覧（各種サービスID等）
  *******************************************************************/
    @JsonIgnoreProperties(ignoreUnknown = true)
    class OtherService(
        var otherServiceId: Int = -1,
        var otherServiceName: String = "",
        var url: String = ""
    )
    
  /********************************************************************
   * サービスバナー
   *******************************************************************/
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ServiceBanners(
        var linkUrl: String? = null,
        var title: String? = null,
        var serviceBannerId: Int = -1,
        var serviceType: Int = -1,
        var imageUrl: String = ""
    )

    /**
     * Groups error texts per taxiCompanyCode together with its lastUpdatedAt. The name
     * errorMessages appears at two levels: ResultAppMaster.errorMessages lists these groups, and
     * each group's errorMessages lists ErrorMessages entries; either list may be null.
     * kotlinx.serialization needs ErrorMessages to stay Serializable for this class to serialize.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Serializable
    class ErrorMessagesObject(
        var taxiCompanyCode: String = "",
        var lastUpdatedAt : String = "",
        var errorMessages:  ArrayList<ErrorMessages>? = null,
    )
    
     /********************************************************************
     *エラーコード
     *******************************************************************/
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Serializable
    class ErrorMessages(    
        var errorCode : String = "",
        var errorTitle : String = "",
        var errorMessage : String = "",
    )
    
    /**
     * Generic key-value entry from keyConfigs. value1 defaults to an empty string, while value2
     * and value3 stay null when absent, so a lookup by keyName must null-check the optional
     * values.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Serializable
    class KeyConfigs(
        var keyName: String = "",
        var value1: String = "",
        var value2: String? = null,
        var value3: String? = null
    )

    /**
     * Entry of cardSystemSettings, which defaults to an empty list, so iterating it needs no null
     * check. brandType stays -1 when the JSON omits it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Serializable
    class CardSystemSetting(
        var brandType: Int = -1,         //カードブランドタイプ
        var brandName: String = "",      //カードブランド名
        var cardSystem: String = ""      //カードシステム
    )
}
