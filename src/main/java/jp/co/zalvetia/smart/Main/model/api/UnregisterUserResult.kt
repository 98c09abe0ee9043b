package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.util.Objects
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * 会員退会API(UnregisterUser)のレスポンスデータ送受信クラス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class UnregisterUserResult : CommonArgs.ResponseArgs() {

    /** 成功時の詳細 **/
    var response : Objects? = null

}
