/*
 * Fetches tournament statistics from the backend for one game system and edition, optionally
 * narrowed to one country. Every public call goes through the private get, which builds the URL
 * from baseUrl at call time and decodes the JSON body into the requested list type. The factions
 * and countries lists are then re-sorted here, while trends and podiums keep the order the server
 * sent. Failures, including non-2xx answers, surface as exceptions from the shared backend client,
 * which sets expectSuccess.
 */
package com.selvivia.forcescore.tournaments.repository

import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.tournaments.models.BCPCountryStatDTO
import com.selvivia.forcescore.tournaments.models.BCPFactionStatDTO
import com.selvivia.forcescore.tournaments.models.TournamentMonthDTO
import com.selvivia.forcescore.tournaments.models.TournamentPodiumDTO
import com.selvivia.forcescore.utils.backendClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

/** Tournament results of one system ([apiKey], [apiEdition]), all countries or one. Every call may throw. */
interface TournamentResultsRepository {
    /** Best win rate first. */
    suspend fun getFactions(apiKey: String, apiEdition: String, countryCode: String?): List<BCPFactionStatDTO>

    /** Most players first. */
    suspend fun getCountries(apiKey: String, apiEdition: String): List<BCPCountryStatDTO>

    suspend fun getMonthlyResults(apiKey: String, apiEdition: String, countryCode: String?): List<TournamentMonthDTO>

    suspend fun getPodiums(apiKey: String, apiEdition: String, countryCode: String?): List<TournamentPodiumDTO>
}

/** The backend's `/api/tournaments` endpoints. */
class TournamentResultsRepositoryImpl(private val baseUrl: () -> String = { ServerConfig.baseUrl }) : TournamentResultsRepository {
    // baseUrl is a function, read on every request, so a changed server setting applies to the
    // next call without building a new repository. The reified T lets body() pick the deserializer
    // for the declared list type.
    private suspend inline fun <reified T> get(path: String, apiKey: String, apiEdition: String, countryCode: String? = null): T =
        backendClient.get("${baseUrl()}/api/tournaments/$path") {
            parameter("system", apiKey)
            parameter("edition", apiEdition)
            // Ktor's parameter ignores a null value, so a query for all countries simply has no
            // country key.
            parameter("country", countryCode)
        }.body()

    // Sorts on the computed winRate, where a draw counts half. For example, 5 wins and 2 draws in
    // 10 games gives 0.6, which ranks above 6 wins and no draws in 11 games (about 0.545).
    override suspend fun getFactions(apiKey: String, apiEdition: String, countryCode: String?): List<BCPFactionStatDTO> =
        get<List<BCPFactionStatDTO>>("factions", apiKey, apiEdition, countryCode).sortedByDescending { it.winRate }

    // No country is sent here, because this call lists the countries themselves.
    override suspend fun getCountries(apiKey: String, apiEdition: String): List<BCPCountryStatDTO> =
        get<List<BCPCountryStatDTO>>("countries", apiKey, apiEdition).sortedByDescending { it.players }

    override suspend fun getMonthlyResults(apiKey: String, apiEdition: String, countryCode: String?): List<TournamentMonthDTO> =
        get("trends", apiKey, apiEdition, countryCode)

    override suspend fun getPodiums(apiKey: String, apiEdition: String, countryCode: String?): List<TournamentPodiumDTO> =
        get("podiums", apiKey, apiEdition, countryCode)
}
