// Stand-in for the app's backend: notifications per user (read flags), the top page's opening notice and banner per taxi company, and push contents queued per device.
package stubserver

import com.fasterxml.jackson.databind.JsonNode
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64

/** A notification in a user's list. */
class Notice(val index: Int, val userId: Int, val title: String, val detail: String, val type: Int,
             val relativeUrl: String?, val targetOrderId: String?, val updatedAt: String) {
    var read = false
}

/** A push waiting for a device: the app fetches it with GetPushContents when a message arrives. */
class PushContent(val pushLogIndex: Int, val appKey: String, val pushType: String, val sentAt: String, val notice: Notice?,
                  val targetOrderId: String?) {
    var executed = false
}

/**
 * The top page's opening notice (kind "notice") or banner (kind "banner") of a taxi company, as the seed gives it.
 * frequencyType: 1 always, 2 once a day, 3 once.
 */
class NoticeSetting(val kind: String, val id: Int, val taxiCompanyCode: String) {
    var enabled = false
    var title = ""
    var message: String? = null
    var frequencyType = 1
    var fromPeriod = ""
    var toPeriod = ""
    var optionalButtonVisible = false
    var optionalButtonTitle: String? = null
    var optionalButtonURL: String? = null
    var optionalButtonAction: Int? = null
    var isUrgencyMessage = false
    var weight = 0
    var updatedAt = ""
}

class NoticeState(seed: JsonNode, private val state: BackendState) {
    val notices = mutableListOf<Notice>()
    val pushes = mutableListOf<PushContent>()
    /** Opening notices and banners. */
    val settings = mutableListOf<NoticeSetting>()

    init {
        seed.path("notifications").forEach { n ->
            add(n.path("userId").asInt(), n.path("title").asText(), n.path("detail").asText(), n.path("notificationType").asInt(1),
                n.path("relativeUrl").textOrNull(), n.path("targetOrderId").textOrNull(), n.path("updatedAt").textOrNull())
                .read = n.path("read").asBoolean(false)
        }
        for (kind in listOf("notice", "banner")) seed.path(if (kind == "notice") "openingNotifications" else "banners").forEach { n ->
            settings += NoticeSetting(kind, n.path("id").asInt(), n.path("taxiCompanyCode").asText()).apply {
                enabled = n.path("enabled").asBoolean(false)
                title = n.path("title").asText()
                message = n.path("message").textOrNull()
                frequencyType = n.path("frequencyType").asInt(1)
                fromPeriod = n.path("fromPeriod").asText()
                toPeriod = n.path("toPeriod").asText()
                optionalButtonVisible = n.path("optionalButtonVisible").asBoolean(false)
                optionalButtonTitle = n.path("optionalButtonTitle").textOrNull()
                optionalButtonURL = n.path("optionalButtonURL").textOrNull()
                optionalButtonAction = n.path("optionalButtonAction").takeIf { it.isNumber }?.asInt()
                isUrgencyMessage = n.path("isUrgencyMessage").asBoolean(false)
                weight = n.path("weight").asInt(0)
                updatedAt = n.path("updatedAt").asText()
            }
        }
    }

    private fun add(userId: Int, title: String, detail: String, type: Int, relativeUrl: String?, targetOrderId: String?, at: String?) =
        Notice((notices.maxOfOrNull { it.index } ?: 0) + 1, userId, title, detail, type, relativeUrl, targetOrderId, at ?: now())
            .also { notices += it }

    /** A new notification for [userId], with a push queued for each of the user's devices (as the backend sends one). */
    fun post(userId: Int, title: String, detail: String, type: Int = 1, targetOrderId: String? = null): Notice {
        val notice = add(userId, title, detail, type, null, targetOrderId, null)
        state.devices.values.filter { it.userId == userId }.forEach { queuePush(it.appKey, "Notification", notice, targetOrderId) }
        return notice
    }

    /** A push for one device (e.g. "CarStatusChanged" for an order), with or without a notification. */
    fun queuePush(appKey: String, pushType: String, notice: Notice? = null, targetOrderId: String? = null): PushContent =
        PushContent((pushes.maxOfOrNull { it.pushLogIndex } ?: 0) + 1, appKey, pushType, now(), notice, targetOrderId).also { pushes += it }

    fun setting(kind: String, id: Int): NoticeSetting? = settings.firstOrNull { it.kind == kind && it.id == id }

    /** The enabled setting of [kind] for the company whose period holds now, the heaviest (then the newest) first. */
    fun current(kind: String, companyCode: String): NoticeSetting? {
        val now = LocalDateTime.now(JST)
        return settings.filter { it.kind == kind && it.taxiCompanyCode == companyCode && it.enabled }
            .filter { !now.isBefore(parse(it.fromPeriod)) && !now.isAfter(parse(it.toPeriod)) }
            .maxWithOrNull(compareBy<NoticeSetting> { it.weight }.thenBy { it.id })
    }

    companion object {
        val JST: ZoneId = ZoneId.of("Asia/Tokyo")
        private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")

        fun now(): String = LocalDateTime.now(JST).format(FORMAT) + "+09:00"

        private fun parse(text: String): LocalDateTime = LocalDateTime.parse(text.take(23), FORMAT)
    }
}

class NoticeApi(private val server: BackendServer) {
    private val state get() = server.state
    private val notices get() = state.notices
    private val images = StaticApi(server)

    val routes = listOf(
        Route("GetnotificationList", Auth.USER, handler = ::getNotificationList),
        Route("SetNotificationAsRead", Auth.USER, handler = ::setNotificationAsRead),
        Route("CheckUnreadNotification", Auth.USER, handler = ::checkUnreadNotification),
        Route("GetOpeningNotification", Auth.USER, handler = ::getOpeningNotification),
        Route("GetBanner", Auth.USER, handler = ::getBanner),
        Route("GetBannerImage", Auth.USER, handler = ::getBannerImage),
        Route("GetPushContents", Auth.USER, handler = ::getPushContents),
        Route("SetPushAsExecuted", Auth.USER, handler = ::setPushAsExecuted),
    )

    /** The user's notifications, newest first; with pagingIndex, those older than that one; at most maxCount. */
    private fun getNotificationList(c: ApiCall): Any {
        val paging = c.optInt("pagingIndex")
        val max = c.optInt("maxCount") ?: Int.MAX_VALUE
        val list = notices.notices.filter { it.userId == c.user.userId && (paging == null || it.index < paging) }
            .sortedByDescending { it.index }.take(max)
        return mapOf("notificationLists" to list.map {
            linkedMapOf("isReaded" to it.read, "relativeUrl" to it.relativeUrl, "targetOrderId" to it.targetOrderId,
                "notificationIndex" to it.index, "notificationMmessageTitle" to it.title,
                "notificationMmessageDetail" to it.detail, "notificationType" to it.type, "updatedAt" to it.updatedAt)
        })
    }

    /** isAllRead: every notification of the user; otherwise those in notificationIdList (another user's id: F00092). */
    private fun setNotificationAsRead(c: ApiCall): Any {
        val mine = notices.notices.filter { it.userId == c.user.userId }
        val all = c.req.path("isAllRead").asBoolean(false)
        val marked = if (all) mine else c.req.path("notificationIdList").map { id ->
            mine.firstOrNull { it.index == id.asInt() } ?: throw ApiError(ErrorCode.ITEM)
        }
        marked.forEach { it.read = true }
        return mapOf("notificationIdList" to marked.map { it.index })
    }

    private fun checkUnreadNotification(c: ApiCall): Any =
        mapOf("isUnread" to notices.notices.any { it.userId == c.user.userId && !it.read })

    /** G00010 when the company has no opening notice now. */
    private fun getOpeningNotification(c: ApiCall): Any {
        val n = notices.current("notice", c.text("taxiCompanyCode")) ?: throw ApiError(ErrorCode.NO_DATA)
        return linkedMapOf(
            "notificationSettingID" to n.id, "taxiCompanyCode" to n.taxiCompanyCode, "enabled" to n.enabled,
            "optionalButtonVisible" to n.optionalButtonVisible, "optionalButtonURL" to n.optionalButtonURL,
            "optionalButtonTitle" to n.optionalButtonTitle, "title" to n.title, "message" to n.message,
            "frequencyType" to n.frequencyType, "fromPeriod" to n.fromPeriod, "toPeriod" to n.toPeriod,
            "isUrgencyMessage" to n.isUrgencyMessage, "updatedAt" to n.updatedAt,
        )
    }

    /** G00010 when the company has no banner now. */
    private fun getBanner(c: ApiCall): Any {
        val b = notices.current("banner", c.text("taxiCompanyCode")) ?: throw ApiError(ErrorCode.NO_DATA)
        return linkedMapOf(
            "bannerSettingId" to b.id, "taxiCompanyCode" to b.taxiCompanyCode, "frequencyType" to b.frequencyType,
            "fromPeriod" to b.fromPeriod, "toPeriod" to b.toPeriod, "title" to b.title,
            "optionalButtonTitle" to b.optionalButtonTitle, "bannerURL" to "{base}images/banner/${b.id}.png",
            "optionalButtonURL" to b.optionalButtonURL, "optionalButtonVisible" to b.optionalButtonVisible,
            "optionalButtonAction" to b.optionalButtonAction, "weight" to b.weight, "updatedAt" to b.updatedAt, "enabled" to b.enabled,
        )
    }

    /** The banner's picture (a generated PNG) in Base64. */
    private fun getBannerImage(c: ApiCall): Any {
        val b = c.optInt("bannerSettingId")?.let { notices.setting("banner", it) } ?: throw ApiError(ErrorCode.ITEM)
        return mapOf("bannerImage" to Base64.getEncoder().encodeToString(images.image("images/banner/${b.id}.png").body))
    }

    /** This device's pushes, oldest first; unexecutedOnly leaves out those marked executed; pagingIndex: after that one. */
    private fun getPushContents(c: ApiCall): Any {
        val appKey = c.device.appKey
        val paging = c.optInt("pagingIndex")
        val unexecutedOnly = c.req.path("unexecutedOnly").asBoolean(false)
        val list = notices.pushes.filter {
            it.appKey == appKey && !(unexecutedOnly && it.executed) && (paging == null || it.pushLogIndex > paging)
        }.take(c.optInt("maxCount") ?: Int.MAX_VALUE)
        return mapOf("pushContents" to list.map { p ->
            linkedMapOf("pushLogIndex" to p.pushLogIndex, "pushType" to p.pushType, "sentAt" to p.sentAt,
                "targetDispatchOrderIndex" to null, "targetOrderId" to p.targetOrderId, "targetCarIndex" to null,
                "carStatusChangedFor" to null, "withNotification" to (p.notice != null),
                "notificationIndex" to p.notice?.index, "notificationMessageTitle" to p.notice?.title,
                "notificationMessageDetail" to p.notice?.detail)
        })
    }

    /** Marks this device's pushes executed (another device's index: F00092). */
    private fun setPushAsExecuted(c: ApiCall): Any? {
        val appKey = c.device.appKey
        c.req.path("pushLogIndexes").map { i ->
            notices.pushes.firstOrNull { it.pushLogIndex == i.asInt() && it.appKey == appKey } ?: throw ApiError(ErrorCode.ITEM)
        }.forEach { it.executed = true }
        return null
    }
}
