// Stand-in for Google Directions and Geocoding (reached through LocalUrls): straight-line routes and addresses from the seed's places.
package stubserver

import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Answers Directions and Geocoding from the seed's places, not map data: each route leg is one
 * straight great-circle step timed at the state's fixed speed, where Google follows roads, and
 * geocoding finds only seed places, so other addresses give ZERO_RESULTS.
 */
data class LatLng(val lat: Double, val lng: Double)

class Place(val name: String, val district: String, val city: String, val prefecture: String, val at: LatLng)

/** Only keys that the app's GeoCodingJSONResult has: its kotlinx decoding refuses unknown keys. */
class MapsApi(private val server: BackendServer) {
    private val state get() = server.state

    val places: List<Place> by lazy {
        state.seed.path("places").map {
            Place(it.path("name").asText(), it.path("district").asText(), it.path("city").asText(),
                it.path("prefecture").asText(), LatLng(it.path("lat").asDouble(), it.path("lng").asDouble()))
        }
    }

    // ---- GET maps/api/directions/json?origin=lat,lng&destination=lat,lng[&waypoints=a|b…] ----

    fun directions(q: Map<String, String>): Map<String, Any> {
        // Waypoints keep the order they were sent in and the optimize: flag is dropped, whereas
        // Google reorders them when it is true; so waypoint_order is always 0, 1, 2… and is sent
        // as strings, where Google sends integers.
        val waypoints = q["waypoints"]?.split('|')?.filter { it.isNotBlank() && !it.startsWith("optimize:") }
            ?.map { parseLatLng(it.removePrefix("via:")) } ?: emptyList()
        val points = listOf(parseLatLng(q["origin"])) + waypoints + listOf(parseLatLng(q["destination"]))
        if (points.any { it == null }) return mapOf("geocoded_waypoints" to emptyList<Any>(), "routes" to emptyList<Any>(), "status" to "INVALID_REQUEST")
        val pts = points.filterNotNull()
        val route = linkedMapOf(
            "bounds" to bounds(pts),
            "copyrights" to "Map data: backend stand-in",
            "legs" to pts.zipWithNext { a, b -> leg(a, b) },
            "overview_polyline" to mapOf("points" to encodePolyline(pts)),
            "summary" to "Straight line",
            "warnings" to emptyList<String>(),
            "waypoint_order" to waypoints.indices.map { it.toString() },
        )
        return linkedMapOf(
            "geocoded_waypoints" to pts.mapNotNull { p ->
                nearest(p)?.let { mapOf("geocoder_status" to "OK", "place_id" to placeId(it), "types" to listOf("street_address")) }
            },
            "routes" to listOf(route),
            "status" to "OK",
        )
    }

    private fun leg(a: LatLng, b: LatLng): Map<String, Any> {
        val metres = distanceMetres(a, b).roundToInt()
        val seconds = (metres / (state.speedKmh / 3.6)).roundToInt()
        val step = linkedMapOf(
            "distance" to distance(metres), "duration" to duration(seconds), "end_location" to location(b),
            "html_instructions" to "Drive to <b>${nearest(b)?.name ?: "the destination"}</b>",
            "polyline" to mapOf("points" to encodePolyline(listOf(a, b))), "start_location" to location(a), "travel_mode" to "DRIVING",
        )
        // duration_in_traffic is always present and equal to duration, whereas Google gives it
        // only for requests with a departure time and bases it on traffic.
        return linkedMapOf(
            "distance" to distance(metres), "duration" to duration(seconds), "duration_in_traffic" to duration(seconds),
            "end_address" to (nearest(b)?.let(::formattedAddress) ?: ""), "end_location" to location(b),
            "start_address" to (nearest(a)?.let(::formattedAddress) ?: ""), "start_location" to location(a),
            "steps" to listOf(step), "traffic_speed_entry" to emptyList<String>(), "via_waypoint" to emptyList<String>(),
        )
    }

    // ---- GET maps/api/geocode/json?latlng=lat,lng | ?address=text ----

    /** Reverse: the nearest place, then its district (the app reads the address from results[1]). Forward: places whose names match. */
    fun geocode(q: Map<String, String>): Map<String, Any> {
        val results = when {
            q.containsKey("latlng") -> {
                val at = parseLatLng(q["latlng"]) ?: return mapOf("results" to emptyList<Any>(), "status" to "INVALID_REQUEST")
                // Gives at most two results, the nearest seed place and its district, however far
                // away that place is.
                nearest(at)?.let { listOf(placeResult(it), districtResult(it)) } ?: emptyList()
            }
            q.containsKey("address") -> {
                val text = plain(q["address"]!!)
                if (text.isEmpty()) return mapOf("results" to emptyList<Any>(), "status" to "INVALID_REQUEST")
                fun named(p: Place) = plain(p.name).let { it.contains(text) || text.contains(it) }
                places.filter { p -> named(p) || plain(p.district).contains(text) || plain(p.city).contains(text) }
                    .sortedBy { if (named(it)) 0 else 1 }.map(::placeResult)
            }
            else -> return mapOf("results" to emptyList<Any>(), "status" to "INVALID_REQUEST")
        }
        return mapOf("results" to results, "status" to if (results.isEmpty()) "ZERO_RESULTS" else "OK")
    }

    private fun placeResult(p: Place) = linkedMapOf(
        "address_components" to listOf(component(p.name, "point_of_interest", "establishment")) + areaComponents(p),
        "formatted_address" to formattedAddress(p),
        "geometry" to geometry(p.at, "APPROXIMATE"),
        "place_id" to placeId(p),
        "types" to listOf("point_of_interest", "establishment"),
    )

    private fun districtResult(p: Place) = linkedMapOf(
        "address_components" to areaComponents(p),
        "formatted_address" to "${p.district}, ${p.city}, ${p.prefecture}, Japan",
        "geometry" to geometry(p.at, "APPROXIMATE"),
        "place_id" to "district-" + slug("${p.city} ${p.district}"),
        "types" to listOf("sublocality", "political"),
    )

    private fun areaComponents(p: Place) = listOf(
        component(p.district, "sublocality", "sublocality_level_1", "political"),
        component(p.city, "locality", "political"),
        component(p.prefecture, "administrative_area_level_1", "political"),
        linkedMapOf("long_name" to "Japan", "short_name" to "JP", "types" to listOf("country", "political")),
    )

    private fun component(name: String, vararg types: String) = linkedMapOf("long_name" to name, "short_name" to name, "types" to types.toList())

    private fun geometry(at: LatLng, type: String) = linkedMapOf(
        "location" to location(at), "location_type" to type,
        "viewport" to mapOf("northeast" to location(LatLng(at.lat + 0.005, at.lng + 0.005)), "southwest" to location(LatLng(at.lat - 0.005, at.lng - 0.005))),
    )

    // ---- helpers ----

    fun nearest(at: LatLng): Place? = places.minByOrNull { distanceMetres(at, it.at) }

    private fun formattedAddress(p: Place) = "${p.name}, ${p.district}, ${p.city}, ${p.prefecture}, Japan"

    private fun placeId(p: Place) = "place-" + slug(p.name)

    /** Lower case, letters and digits only: "Kinkaku ji" finds "Kinkaku-ji". */
    private fun plain(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    private fun slug(s: String) = s.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    private fun location(p: LatLng) = linkedMapOf("lat" to p.lat, "lng" to p.lng)

    private fun bounds(pts: List<LatLng>) = mapOf(
        "northeast" to location(LatLng(pts.maxOf { it.lat }, pts.maxOf { it.lng })),
        "southwest" to location(LatLng(pts.minOf { it.lat }, pts.minOf { it.lng })),
    )

    private fun distance(m: Int) = linkedMapOf("text" to if (m < 1000) "$m m" else String.format(Locale.ROOT, "%.1f km", m / 1000.0), "value" to m)

    private fun duration(s: Int): Map<String, Any> {
        val minutes = (s + 59) / 60
        val text = when {
            minutes < 60 -> if (minutes == 1) "1 min" else "$minutes mins"
            else -> "${minutes / 60} hour${if (minutes / 60 > 1) "s" else ""} ${minutes % 60} mins"
        }
        return linkedMapOf("text" to text, "value" to s)
    }

    private fun parseLatLng(s: String?): LatLng? {
        val parts = s?.split(',')?.map { it.trim().toDoubleOrNull() } ?: return null
        if (parts.size != 2 || parts.any { it == null }) return null
        val (lat, lng) = parts.filterNotNull()
        return if (lat in -90.0..90.0 && lng in -180.0..180.0) LatLng(lat, lng) else null
    }

    companion object {
        fun distanceMetres(a: LatLng, b: LatLng): Double {
            val rad = Math.PI / 180
            val h = sin((b.lat - a.lat) * rad / 2).pow(2) + cos(a.lat * rad) * cos(b.lat * rad) * sin((b.lng - a.lng) * rad / 2).pow(2)
            return 2 * 6_371_000 * asin(sqrt(h))
        }

        /** Google's encoded polyline format (1e-5 degrees, zigzag, 5-bit chunks + 63). */
        fun encodePolyline(points: List<LatLng>): String {
            val out = StringBuilder()
            var lastLat = 0
            var lastLng = 0
            for (p in points) {
                val lat = (p.lat * 1e5).roundToInt()
                val lng = (p.lng * 1e5).roundToInt()
                encodeValue(lat - lastLat, out)
                encodeValue(lng - lastLng, out)
                lastLat = lat
                lastLng = lng
            }
            return out.toString()
        }

        private fun encodeValue(value: Int, out: StringBuilder) {
            var v = if (value < 0) (value shl 1).inv() else value shl 1
            while (v >= 0x20) {
                out.append(((0x20 or (v and 0x1f)) + 63).toChar())
                v = v shr 5
            }
            out.append((v + 63).toChar())
        }
    }
}
