package com.selvivia.forces.desktop

// Decompiled Compose output (explicit Composer, $dirty flags, trace calls): it cannot compile as
// source. Its job, one available row, is done by AvailableSystemItemContent. Kept as text, out of the build.
/*
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.GameSystemRepository
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

/**
 * Row content for one lazy-list entry; every entry in items must be a GameSystemRepository.
 */
class DesktopRepositoriesItemContent(
    private val items: List<Any?>,
    private val installedSystems: SnapshotStateList<RepositoryGameSystem>,
    private val isDownloading: State<Boolean>,
    private val enableAlternateRepositoryForks: State<Boolean>,
    private val addViewModel: AddGameSystemViewModel,
    private val downloadingSystem: State<*>,
    private val downloadProgress: State<Float>,
    private val reinstallConfirmation: MutableState<*>,
    private val forkPickerSystem: MutableState<GameSystemRepository?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // When the low two bits of $changed are 0, the caller did not say whether scope changed,
        // so the composer is asked: 4 means changed, 2 means unchanged.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(scope)) 4 else 2
        }
        // The same check for index in bits 4 and 5: 32 means changed, 16 means unchanged.
        if (`$changed` and 48 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(index)) 32 else 16
        }
        // The body is skipped only when the masked flags equal exactly 146; any other mix
        // recomposes.
        if (`$composer`.shouldExecute(`$dirty` and 147 != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // This throws ClassCastException if the entry is any other type.
            val gameSystem: GameSystemRepository = items[index] as GameSystemRepository
            val `$dirty1` = 0xe and `$dirty`
            `$composer`.startReplaceGroup(2076871919)
            sourceInformation(
                `$composer`,
                "CN(gameSystem)*273@14440L1488,268@14030L1928:DesktopRepositoriesScreen.kt#qu4maq"
            )
            // An entry counts as installed by exact display name, or by mapping its gameSystemName
            // (or displayName when that is null) through GameSystemUtils.
            var alreadyInstalled: Boolean = installedSystems.any {
                it.gameSystemName == gameSystem.gameSystem.displayName ||
                        GameSystemUtils.gameSystemFromAssociatedRepo(
                            it.gameSystemName ?: it.displayName
                        ) == gameSystem.gameSystem
            }
            val downloading: Boolean =
                isDownloading.value && downloadingSystem.value == gameSystem.id
            // Progress needs only the id match, so the last value can still show after
            // isDownloading turns false.
            val progress: Float = if (downloadingSystem.value == gameSystem.id) downloadProgress.value else 0.0f
            val action: Function0<Unit> = run {
                sourceInformationMarkerStart(
                    `$composer`,
                    -210074708,
                    "CC(remember):DesktopRepositoriesScreen.kt#9igjgp"
                )
                // The action is rebuilt when any of these change; reinstallConfirmation and
                // forkPickerSystem are not checked.
                val invalid = `$composer`.changed(isDownloading) or `$composer`.changed(alreadyInstalled) or
                        ((`$dirty1` and 0x70 xor 0x30 > 32 && `$composer`.changedInstance(gameSystem)) ||
                                `$dirty1` and 0x30 == 32) or
                        `$composer`.changed(enableAlternateRepositoryForks) or
                        `$composer`.changedInstance(addViewModel)
                val remembered: Any? = `$composer`.rememberedValue()
                // Composer.Empty marks a slot with no stored value yet, as on first composition.
                val value: Any? = if (!invalid && remembered !== Composer.Empty) {
                    remembered
                } else {
                    val newAction: Any = DesktopRepositoriesScreenRowAction(
                        isInstalled = alreadyInstalled,
                        gameSystem = gameSystem,
                        addViewModel = addViewModel,
                        isDownloading = isDownloading,
                        reinstallConfirmation = reinstallConfirmation,
                        enableAlternateRepositoryForks = enableAlternateRepositoryForks,
                        forkPickerSystem = forkPickerSystem
                    )
                    `$composer`.updateRememberedValue(newAction)
                    newAction
                }
                @Suppress("UNCHECKED_CAST")
                val action2 = value as Function0<Unit>
                sourceInformationMarkerEnd(`$composer`)
                action2
            }
            AvailableGameSystemRow(
                gameSystem = gameSystem,
                isDownloading = downloading,
                downloadProgress = progress,
                isInstalled = alreadyInstalled,
                onInstallClick = action,
                `$composer`,
                GameSystemRepository.`$stable` or (0xe and (`$dirty1` shr 3))
            )
            // This must pair with startReplaceGroup above, or the group structure is left
            // unbalanced.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        `$composer`.skipToGroupEnd()
    }
}
*/
