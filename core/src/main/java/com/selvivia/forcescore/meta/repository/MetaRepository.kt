/*
 * Fetches the meta statistics of reported armies from the backend. MetaRepository names the
 * queries, and MetaRepositoryImpl turns each one into a GET under `/api/meta/` on the server's
 * base URL, decoding the JSON body into the declared return type. Ktor's `parameter` adds nothing
 * for a null value, so a null country or faction is simply left out of the query string.
 */
package com.selvivia.forcescore.meta.repository

import com.selvivia.forcescore.meta.models.BasicGameSystemReportDTO
import com.selvivia.forcescore.meta.models.CountryMetaDTO
import com.selvivia.forcescore.meta.models.DetachmentCountsDTO
import com.selvivia.forcescore.meta.models.FactionUnitCountsDTO
import com.selvivia.forcescore.meta.models.UnitMetaStatDTO
import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.utils.backendClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

/** The meta statistics of reported armies; [gameSystem] is a system's reported name. Every call may throw. */
interface MetaRepository {
    /** Reports of the period [fromDate]…[toDate] (yyyy-MM-dd), one per month, newest first. */
    suspend fun getMetaReports(gameSystem: String, countryCode: String?, fromDate: String, toDate: String): List<BasicGameSystemReportDTO>

    /** The units of [faction]'s armies, or with a null [faction] the most used units of every faction. */
    suspend fun getUnitStats(gameSystem: String, faction: String?, countryCode: String?): List<UnitMetaStatDTO>

    /**
     * One faction's army count, with how many of its armies hold each unit and each pair of units.
     */
    suspend fun getUnitCounts(gameSystem: String, faction: String): FactionUnitCountsDTO

    /**
     * The faction's detachments, each with its army count and how many of those armies hold each
     * unit.
     */
    suspend fun getDetachments(gameSystem: String, faction: String): List<DetachmentCountsDTO>

    /**
     * Armies per country, split by faction.
     */
    suspend fun getCountries(gameSystem: String): List<CountryMetaDTO>
}

/** The backend's `/api/meta` endpoints. */
class MetaRepositoryImpl(private val baseUrl: () -> String = { ServerConfig.baseUrl }) : MetaRepository {
    // Reads `baseUrl()` on every request, so a changed server setting applies to the next call.
    // The reified `T` lets `body()` decode into whatever type the calling override returns.
    private suspend inline fun <reified T> get(path: String, vararg query: Pair<String, String?>): T =
        backendClient.get("${baseUrl()}/api/meta/$path") { query.forEach { (k, v) -> parameter(k, v) } }.body()

    override suspend fun getMetaReports(gameSystem: String, countryCode: String?, fromDate: String, toDate: String): List<BasicGameSystemReportDTO> =
        get("reports", "gameSystem" to gameSystem, "country" to countryCode, "from" to fromDate, "to" to toDate)

    // With a null faction the `faction` parameter is dropped, which asks the endpoint for the
    // cross-faction list.
    override suspend fun getUnitStats(gameSystem: String, faction: String?, countryCode: String?): List<UnitMetaStatDTO> =
        get("units", "gameSystem" to gameSystem, "faction" to faction, "country" to countryCode)

    // The unit and pair counts come from the `pairs` endpoint.
    override suspend fun getUnitCounts(gameSystem: String, faction: String): FactionUnitCountsDTO =
        get("pairs", "gameSystem" to gameSystem, "faction" to faction)

    override suspend fun getDetachments(gameSystem: String, faction: String): List<DetachmentCountsDTO> =
        get("detachments", "gameSystem" to gameSystem, "faction" to faction)

    override suspend fun getCountries(gameSystem: String): List<CountryMetaDTO> = get("countries", "gameSystem" to gameSystem)
}
