/*
 * Models geocoding and route JSON as nested classes whose snake_case property names match the JSON
 * keys, so fields map without renaming. The outer object holds waypoint entries and routes; each
 * Route breaks into Legs, each Leg into Steps, and distances, durations, locations and polylines
 * hang off those. JSONDataLatLng and JSONDataAddress are standalone result shapes that share
 * Result, and only JSONDataLatLng carries a top-level plus_code. Every class ignores unknown keys
 * and implements java.io.Serializable. Fields start from empty or zero defaults, so absent keys
 * leave readable values; only bounds, plus_code and maneuver can be null.
 */
package jp.co.zalvetia.smart.Main.model.geocoding

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import kotlinx.serialization.Serializable as JsonSerializable
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerializable
class GeoCodingJSONResult :Serializable {
    /**
     * Each instance gets its own empty list, so a reply without these keys yields empty
     * collections, not null.
     */
    var geocoded_waypoints: List<WayPoint> = ArrayList()
    var routes: List<Route> = ArrayList()
    var status :String = ""

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class AddressData :Serializable {
        val long_name :String = ""
        val short_name :String = ""
        val types: List<String> = ArrayList()
    }

    /**
     * An absent location leaves both values at 0.0, which looks the same as a real 0,0 point.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class Location :Serializable {
        /**
         * Private setters leave the coordinates read-only to other Kotlin code once the object is
         * built.
         */
        var lat = 0.0
            private set
        var lng = 0.0
            private set
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class Bounds :Serializable {
        val northeast = Location()
        val southwest = Location()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class Viewport :Serializable {
        val northeast = Location()
        val southwest = Location()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class Geometry :Serializable {
        /**
         * Unlike Route.bounds, this is nullable, so a missing key stays null and callers must
         * check before reading northeast or southwest.
         */
        var bounds :Bounds? = null
            private set
        val location = Location()
        val location_type :String = ""
        val viewport = Viewport()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class PlusCode :Serializable {
        val compound_code :String = ""
        val global_code :String = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class Result :Serializable {
        /**
         * Nullable here, while JSONDataLatLng.plus_code defaults to an empty PlusCode, so code
         * reading both shapes must treat them differently.
         */
        var plus_code: PlusCode? = null
            private set
        val address_components: List<AddressData> = ArrayList()
        val formatted_address :String = ""
        val geometry = Geometry()
        val place_id :String = ""
        val types: List<String> = ArrayList()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class JSONDataLatLng :Serializable {
        val plus_code = PlusCode()
        val results: List<Result> = ArrayList()
        val status :String = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class JSONDataAddress :Serializable {
        val results: List<Result> = ArrayList()
        val status :String = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class WayPoint :Serializable {
        val geocoder_status :String = ""
        val place_id :String = ""
        val types: List<String> = ArrayList()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class Points :Serializable {
        /**
         * Kept as the raw string; nothing in this class decodes it.
         */
        val points :String = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class Distance :Serializable {
        /**
         * Stays 0 when the key is absent, which cannot be told apart from a real zero value.
         */
        var value = 0
            private set
        val text :String = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class Duration :Serializable {
        var value = 0
            private set
        val text :String = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class Steps :Serializable {
        /**
         * Null whenever the JSON has no maneuver key, so callers must handle its absence.
         */
        var maneuver: String? = null
            private set
        val distance = Distance()
        val duration = Duration()
        val end_location = Location()
        val html_instructions :String = ""
        val polyline = Points()
        val start_location = Location()
        val travel_mode :String = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class Legs :Serializable {
        val distance = Distance()
        val duration = Duration()
        /**
         * Defaults to a zero Duration, so a missing duration_in_traffic reads as value 0 rather
         * than null.
         */
        val duration_in_traffic = Duration()
        val end_address :String = ""
        val end_location = Location()
        val start_address :String = ""
        val start_location = Location()
        val steps: List<Steps> = ArrayList()
        val traffic_speed_entry: List<String> = ArrayList()
        val via_waypoint: List<String> = ArrayList()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerializable
    class Route :Serializable {
        val bounds = Bounds()
        val copyrights :String = ""
        val legs: List<Legs> = ArrayList()
        val overview_polyline = Points()
        val summary :String = ""
        val warnings: List<String> = ArrayList()
        val waypoint_order: List<String> = ArrayList()
    }

}
