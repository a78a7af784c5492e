/*
 * Registers the desktop build's dependency bindings in a Koin module. Each single is created
 * lazily on its first lookup and then shared for the rest of the Koin context. Each get() resolves
 * a constructor argument by its type from this module or another loaded one. Bindings that read
 * AppDatabaseHolder.database need that database to be ready before any of them is first requested.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.RosterMetaDAO
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanHistoryRepository
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.scoring.GameScoringRepository
import com.selvivia.forcescore.cache.CatalogueCache
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.selvivia.forcescore.meta.repository.MetaRepositoryImpl
import com.selvivia.forcescore.reporting.ReportingIdentityProvider
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.repository.PlatformFileOperations
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import org.koin.dsl.module

/** Koin module for desktop-specific dependencies */
val desktopModule =
    module {
        // ── Platform/shared abstractions ──────────────────────────────
        single<ProSubscription> { DesktopProSubscription() }
        single { SettingsRepository() }
        single { CatalogueCache() }

        single<RepositoryHelper> { JvmRepositoryHelper() }
        // The get() argument is resolved by its parameter type, so a binding for that type must
        // exist when this singleton is first requested.
        single<PlatformFileOperations> { DesktopPlatformFileOperations(get()) }

        single<UnitThumbnailRepository> { UnitThumbnailRepositoryImpl() }

        // ── Database-backed repositories ──────────────────────────────
        single<RosterMetaDAO> { AppDatabaseHolder.database.rosterMetaDAO() }
        single { RosterMetaRepository(get()) }
        single { GamePlanHistoryRepository(AppDatabaseHolder.database.gamePlanRecordDAO()) }
        single {
            // The holder is read once and its value reused, so every DAO passed below comes from
            // the same database object.
            val db = AppDatabaseHolder.database
            GamesRepository(
                db.gameDAO(),
                db.gamePlanRecordDAO(),
                db.gamePhotoDAO(),
                reportingIdentityProvider = DesktopReportingIdentityProvider(),
                scoringSessionDAO = db.scoringSessionDAO(),
                rosterMetaDAO = db.rosterMetaDAO(),
            )
        }
        single {
            // Like GamesRepository, this reads the database at first resolution, not when the
            // module is declared.
            val db = AppDatabaseHolder.database
            GameScoringRepository(
                db.scoringSessionDAO(),
                db.gameDAO(),
            )
        }

        // ── Meta repository ───────────────────────────────────────────
        single<MetaRepository> { MetaRepositoryImpl() }

        // ── Reporting identity ────────────────────────────────────────
        single<ReportingIdentityProvider> { DesktopReportingIdentityProvider() }

        // ── UselessKnowledge ──────────────────────────────────────────
        single {
            // The class loader can be null, and getResourceAsStream returns null for a missing
            // resource; both cases leave stream null.
            val stream =
                UselessKnowledgeHelper::class.java.classLoader
                    ?.getResourceAsStream("uselessKnowledge.json")
            // use closes the reader, and with it the stream, after reading; a null stream falls
            // back to an empty JSON object.
            val json = stream?.reader()?.buffered()?.use { it.readText() } ?: "{}"
            UselessKnowledgeHelper(json, get())
        }

        // ── Desktop-specific ──────────────────────────────────────────
        single { DesktopKeywordDetector(get(), get()) }
        single<SharedSyncedRosterRepository> { DesktopSyncedRosterRepository(get(), get()) }

        // All three arguments are resolved by type, so each needs a matching binding in a loaded
        // module.
        single { DesktopGoogleSignIn(get(), get(), get()) }
    }
