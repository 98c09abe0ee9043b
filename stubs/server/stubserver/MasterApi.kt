// Stand-in for the app's backend: the app master (GetAppMaster), put together from the seed's companies, car types, banners and settings.
package stubserver

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

class MasterApi(private val server: BackendServer) {
    private val state get() = server.state
    private val seed get() = state.seed

    val routes = listOf(Route("GetAppMaster", Auth.ANY, handler = ::getAppMaster))

    /** Keys of the seed's company entries that are the stand-in's own (areas, car type lists), not the master's. */
    private val ownKeys = listOf("serviceArea", "enabledServices", "taxiOrderingCarTypes", "airportTransferCarTypes", "hireCarTypes")

    /** The whole master each time (lastUpdatedAt is not used to leave parts out). */
    private fun getAppMaster(c: ApiCall): Any {
        val updatedAt = seed.path("settings").path("masterUpdatedAt").asText()
        val taxi = seed.path("taxiCompanies").toList()
        val hire = seed.path("hireCompanies").toList()
        val companyCodes = (taxi.map { it.path("taxiCompanyCode").asText() } + hire.map { it.path("companyCode").asText() }).distinct()
        return linkedMapOf(
            "errorMessages" to companyCodes.map {
                mapOf("taxiCompanyCode" to it, "lastUpdatedAt" to updatedAt, "errorMessages" to seed.path("errorMessages"))
            },
            "taxiCompanies" to taxi.map { company ->
                val enabled = company.path("enabledServices").map { it.asInt() }.toSet()
                strip(company).set<ObjectNode>("services", Json.mapper.valueToTree((1..32).map { mapOf("serviceId" to it, "enabled" to (it in enabled)) }))
            },
            "taxiOrderingCarTypes" to taxi.map { carTypes(it.path("taxiCompanyCode").asText(), "taxi", "taxiOrderingCarTypeId", it.path("taxiOrderingCarTypes"), updatedAt) },
            "airportTransferCarTypes" to taxi.map { carTypes(it.path("taxiCompanyCode").asText(), "airport", "airportTransferCarTypeId", it.path("airportTransferCarTypes"), updatedAt) },
            "hireCarTypes" to hire.map { carTypes(it.path("companyCode").asText(), "hire", "hireCarTypeId", it.path("hireCarTypes"), updatedAt) },
            "hireCompanies" to hire.map(::strip),
            "serviceBanners" to seed.path("serviceBanners"),
            "otherServices" to seed.path("otherServices"),
            "keyConfigs" to seed.path("keyConfigs"),
            "cardSystemSettings" to seed.path("cardSystemSettings"),
            "termsUpdatedDate" to state.termsUpdatedDate,
        )
    }

    /** A company's car types of one kind ("taxi", "airport", "hire"), as the seed's carTypes list them. */
    private fun carTypes(companyCode: String, kind: String, idKey: String, ids: JsonNode, updatedAt: String): Map<String, Any> {
        val wanted = ids.map { it.asInt() }
        return mapOf(
            "taxiCompanyCode" to companyCode,
            "lastUpdatedAt" to updatedAt,
            "carTypes" to seed.path("carTypes").path(kind).filter { it.path(idKey).asInt() in wanted },
        )
    }

    private fun strip(company: JsonNode): ObjectNode = (company.deepCopy<JsonNode>() as ObjectNode).apply { remove(ownKeys) }
}
