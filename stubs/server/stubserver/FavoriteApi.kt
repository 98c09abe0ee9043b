// Stand-in for the app's backend: each user's favourite places — a list with ids and an order (index 1, 2, …), added to, edited, reordered and deleted.
package stubserver

import com.fasterxml.jackson.databind.JsonNode

/** A favourite place; [pickupLocation] is the note for the driver about where to wait. */
class FavoritePlace(val locationId: Int, var index: Int, var name: String, var address: String, var pickupLocation: String?,
                    var at: LatLng)

class FavoriteApi(private val server: BackendServer) {
    private val state get() = server.state

    /** Per user, in their order. */
    val favorites = mutableMapOf<Int, MutableList<FavoritePlace>>()
    private var nextId = 1

    init {
        state.seed.path("favorites").forEach { user ->
            user.path("locations").forEach {
                add(user.path("userId").asInt(), it.path("name").asText(), it.path("address").asText(),
                    it.path("pickupLocation").textOrNull(), LatLng(it.path("lat").asDouble(), it.path("lng").asDouble()))
            }
        }
    }

    val routes = listOf(
        Route("GetFavoriteLocation", Auth.USER, handler = ::getFavoriteLocation),
        Route("AddFavoriteLocation", Auth.USER, handler = ::addFavoriteLocation),
        Route("UpdateFavoriteLocation", Auth.USER, handler = ::updateFavoriteLocation),
        Route("DeleteFavoriteLocation", Auth.USER, handler = ::deleteFavoriteLocation),
    )

    fun of(userId: Int): MutableList<FavoritePlace> = favorites.getOrPut(userId) { mutableListOf() }

    private fun add(userId: Int, name: String, address: String, pickupLocation: String?, at: LatLng): FavoritePlace {
        val mine = of(userId)
        return FavoritePlace(nextId++, mine.size + 1, name, address, pickupLocation, at).also { mine += it }
    }

    /** G00010 when the user has none. */
    private fun getFavoriteLocation(c: ApiCall): Any {
        val mine = of(c.user.userId)
        if (mine.isEmpty()) throw ApiError(ErrorCode.NO_DATA)
        return mapOf("locations" to mine.map {
            linkedMapOf("index" to it.index, "locationId" to it.locationId, "pickupLocation" to it.pickupLocation, "name" to it.name,
                "address" to it.address, "favoritePoint" to mapOf("location" to TaxiApi.location(it.at)))
        })
    }

    /** A name and an address are needed (F00092 without); the new place goes last. */
    private fun addFavoriteLocation(c: ApiCall): Any {
        val place = add(c.user.userId, c.text("name"), c.text("address"), c.optText("pickupLocation"), point(c.req))
        return mapOf("locationId" to place.locationId)
    }

    /**
     * Each given place (one of the user's, else G00010) takes the fields sent: a new index moves it, the others keep
     * their order; the indexes are 1, 2, … again afterwards. An empty name or address is F00092, and nothing changes.
     */
    private fun updateFavoriteLocation(c: ApiCall): Any? {
        val mine = of(c.user.userId)
        val given = c.req.path("locations").map { n -> (mine.firstOrNull { it.locationId == n.path("locationId").asInt() } ?: throw ApiError(ErrorCode.NO_DATA)) to n }
        if (given.isEmpty()) throw ApiError(ErrorCode.ITEM)
        given.forEach { (_, n) -> listOf("name", "address").forEach { if (n.has(it) && n.path(it).asText().isBlank()) throw ApiError(ErrorCode.ITEM) } }
        for ((place, n) in given) {
            n.path("name").textOrNull()?.let { place.name = it }
            n.path("address").textOrNull()?.let { place.address = it }
            if (n.has("pickupLocation")) place.pickupLocation = n.path("pickupLocation").textOrNull()
            if (n.path("favoritePoint").has("location")) place.at = point(n)
            n.path("index").takeIf { it.isNumber }?.let { place.index = it.asInt() }
        }
        // A moved place goes before an unmoved one that held its index.
        val moved = given.map { it.first }.toSet()
        mine.sortWith(compareBy<FavoritePlace> { it.index }.thenBy { if (it in moved) 0 else 1 })
        renumber(mine)
        return null
    }

    /** Deletes the listed places (G00010 if one is not the user's, and none is deleted). */
    private fun deleteFavoriteLocation(c: ApiCall): Any? {
        val mine = of(c.user.userId)
        val ids = c.req.path("locations").map { it.asInt() }
        if (ids.isEmpty()) throw ApiError(ErrorCode.ITEM)
        if (ids.any { id -> mine.none { it.locationId == id } }) throw ApiError(ErrorCode.NO_DATA)
        mine.removeIf { it.locationId in ids }
        renumber(mine)
        return null
    }

    private fun renumber(mine: List<FavoritePlace>) = mine.forEachIndexed { i, place -> place.index = i + 1 }

    private fun point(n: JsonNode): LatLng {
        val location = n.path("favoritePoint").path("location")
        if (!location.path("lat").isNumber || !location.path("lon").isNumber) throw ApiError(ErrorCode.ITEM)
        return TaxiApi.latLng(location)
    }
}
