package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.util.Objects
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * 電話番号登録APIのレスポンスデータ送受信クラス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class UpdatePhoneNumberResult : CommonArgs.ResponseArgs() {

    /** リクエスト成功時の応答内容 **/
    var response : Objects? = null

}
