/*
 * Holds the desktop Mathhammer screen's inputs and results in one StateFlow and reruns the dice
 * engine whenever an input changes. setUnits picks the game system, keeps only that system's unit
 * type and resets some target defaults; selectUnit and the preset and setter methods each copy the
 * state with one change and then call recalculate. recalculate marks the state busy and launches a
 * background coroutine, where computeResults dispatches on the selected unit's runtime type to a
 * per-system builder. Each builder parses weapon stats, runs the engine for totalRuns games and
 * turns the raw counts into chart rows and fact strings. Weapons whose stats do not parse, or
 * whose engine call throws, are left out rather than failing the run, and only the most recently
 * started run writes its results back.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.helpers.MathhammerChartHelper
import com.selvivia.forcescore.helpers.WeaponMetadataHelper
import com.selvivia.forcescore.mathhammer.AoSMathhammerPreset
import com.selvivia.forcescore.mathhammer.BFGMathhammerPreset
import com.selvivia.forcescore.mathhammer.GetMathhammerPresetsUseCase
import com.selvivia.forcescore.mathhammer.W40k10ePreset
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.aeronauticaimperialis.AIUnit
import com.selvivia.forcesmodels.battlefleetgothic.BFGArmament
import com.selvivia.forcesmodels.battlefleetgothic.BFGArmamentKind
import com.selvivia.forcesmodels.battlefleetgothic.BFGFireArc
import com.selvivia.forcesmodels.battlefleetgothic.BFGShipStats
import com.selvivia.forcesmodels.battlefleetgothic.BFGUnit
import com.selvivia.forcesmodels.killteam2e.KT2eUnit
import com.selvivia.forcesmodels.warcry.WCUnit
import com.selvivia.forcesmodels.warhammer40k.W40kUnit
import com.selvivia.forcesmodels.warhammer40k.W40kWeapon
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eUnit
import com.selvivia.forcesmodels.warhammer40k11e.W40k11eUnit
import com.selvivia.forcesmodels.warhammer40k9e.W40k9eUnit
import com.selvivia.forcesmodels.warhammer40k9e.W40k9eWeaponType
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSUnit
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eWeaponType
import com.selvivia.mathhammer.types.HitRuleType
import com.selvivia.mathhammer.types.WoundRuleType
import com.selvivia.mathhammerk.AeronauticaImperialisFlowParams
import com.selvivia.mathhammerk.BFGArmamentParams
import com.selvivia.mathhammerk.BFGHullState
import com.selvivia.mathhammerk.BFGShooterParams
import com.selvivia.mathhammerk.BFGTargetAspect
import com.selvivia.mathhammerk.BFGTargetClass
import com.selvivia.mathhammerk.BFGTargetParams
import com.selvivia.mathhammerk.BattlefleetGothicFlowParams
import com.selvivia.mathhammerk.HorusHeresyFlowParams
import com.selvivia.mathhammerk.KillteamMeleeFlowParams
import com.selvivia.mathhammerk.KillteamRangedFlowParams
import com.selvivia.mathhammerk.Mathhammer
import com.selvivia.mathhammerk.WarcryFlowParams
import com.selvivia.mathhammerk.Warhammer40KFlowParams
import com.selvivia.mathhammerk.Warhammer40KKeywordDetector
import com.selvivia.mathhammerk.WarhammerAgeOfSigmar4eFlowParams
import com.selvivia.mathhammerk.WarhammerAgeOfSigmarFlowParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * Desktop Mathhammer view model. Recalculates on any input change; calculations
 * call the Mathhammer core directly over GenericUnit.
 */
class DesktopMathhammerViewModel(
    private val settingsRepository: SettingsRepository
) {
    /**
     * Every recalculate call launches its own coroutine on this scope, and nothing in this class
     * cancels one. Only the newest run, counted by [calculations], writes its results.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Run counter. incrementAndGet is atomic, so two quick edits get distinct numbers even from
     * different threads. Example: edits launch runs 5 and 6; if run 5 finishes last, the counter
     * already reads 6, so run 5's update leaves the state as it is.
     */
    private val calculations = AtomicInteger()

    /**
     * The initial state carries only the 40k presets; the AoS and BFG preset lists are filled in
     * by setUnits when one of those systems is chosen.
     */
    private val _state = MutableStateFlow(
        DesktopMathhammerState(
            w40k10ePresets = GetMathhammerPresetsUseCase().w40k10ePresets,
        )
    )
    /**
     * Read-only view for the UI; every write in this class goes through _state.
     */
    val state: StateFlow<DesktopMathhammerState> = _state.asStateFlow()

    /**
     * A getter, not a stored value, so it reads the setting on each access and a change applies to
     * the next recalculation. The same count is both the engine's gameRuns and the total handed to
     * mapResults when turning counts into chart rows.
     */
    private val totalRuns: Int
        get() = if (settingsRepository.mathhammerHighComplexity.value) 15000 else 1000

    /**
     * Every branch replaces units and selects the first unit of the kept type. It also overwrites
     * gameSystem and some target fields, while every other field, including the last results, is
     * carried over by copy. Units of other types in the list are dropped silently.
     */
    fun setUnits(units: List<GenericUnit>, gameSystem: GameSystem) {
        // Filter the units for the system, select the first one and apply the
        // system's target defaults in one update.
        _state.value = when (gameSystem) {
            // Age of Sigmar 3rd edition resets the target to save 4, health 2 and no ward, and
            // reloads the AoS presets.
            GameSystem.warhammerAgeOfSigmar -> {
                val aos3e = units.filterIsInstance<WAOSUnit>()
                _state.value.copy(
                    gameSystem = gameSystem,
                    units = aos3e,
                    selectedUnit = aos3e.firstOrNull(),
                    save = 4,
                    defenderHealth = 2,
                    ward = null,
                    aoSPresets = GetMathhammerPresetsUseCase().aoSPresets,
                )
            }
            // The 4th edition branch applies the same target defaults and the same AoS preset list
            // as the 3rd edition branch above; only the kept unit type differs.
            GameSystem.warhammerAgeOfSigmar4thEdition -> {
                val aos4e = units.filterIsInstance<WAOS4eUnit>()
                _state.value.copy(
                    gameSystem = gameSystem,
                    units = aos4e,
                    selectedUnit = aos4e.firstOrNull(),
                    save = 4,
                    defenderHealth = 2,
                    ward = null,
                    aoSPresets = GetMathhammerPresetsUseCase().aoSPresets,
                )
            }
            // Unlike the AoS branches, the 9th edition branch leaves save, toughness and health
            // exactly as they were.
            GameSystem.warhammer40k9thEdition -> {
                val w40k9e = units.filterIsInstance<W40k9eUnit>()
                _state.value.copy(
                    gameSystem = GameSystem.warhammer40k9thEdition,
                    units = w40k9e,
                    selectedUnit = w40k9e.firstOrNull(),
                    w40k10ePresets = GetMathhammerPresetsUseCase().w40k10ePresets,
                )
            }
            // Horus Heresy sets save 3 and toughness 4 and reloads the 40k presets, which it
            // shares with the 40k branches.
            GameSystem.warhammerTheHorusHeresy2ndEdition -> {
                val hh2e = units.filterIsInstance<WHH2eUnit>()
                _state.value.copy(
                    gameSystem = GameSystem.warhammerTheHorusHeresy2ndEdition,
                    units = hh2e,
                    selectedUnit = hh2e.firstOrNull(),
                    save = 3,
                    toughness = 4,
                    w40k10ePresets = GetMathhammerPresetsUseCase().w40k10ePresets,
                )
            }
            // Warcry only resets toughness to 4, the single defender stat computeWarcryResults
            // reads from the shared fields.
            GameSystem.warcry -> {
                val warcry = units.filterIsInstance<WCUnit>()
                _state.value.copy(
                    gameSystem = GameSystem.warcry,
                    units = warcry,
                    selectedUnit = warcry.firstOrNull(),
                    toughness = 4,
                )
            }
            // Kill Team resets the shared save to 3. The separate kt defender stats keep whatever
            // values they held before.
            GameSystem.killTeam2ndEdition -> {
                val kt2e = units.filterIsInstance<KT2eUnit>()
                _state.value.copy(
                    gameSystem = GameSystem.killTeam2ndEdition,
                    units = kt2e,
                    selectedUnit = kt2e.firstOrNull(),
                    save = 3,
                )
            }
            // Battlefleet Gothic loads its own preset list; the bfg target fields are kept from
            // the previous state.
            GameSystem.battlefleetGothic -> {
                val bfg = units.filterIsInstance<BFGUnit>()
                _state.value.copy(
                    gameSystem = gameSystem,
                    units = bfg,
                    selectedUnit = bfg.firstOrNull(),
                    bfgPresets = GetMathhammerPresetsUseCase().bfgPresets,
                )
            }
            // Aeronautica Imperialis returns the range band to "short", which computeAIResults
            // maps to the first firepower value.
            GameSystem.aeronauticaImperialis -> {
                val ai = units.filterIsInstance<AIUnit>()
                _state.value.copy(
                    gameSystem = GameSystem.aeronauticaImperialis,
                    units = ai,
                    selectedUnit = ai.firstOrNull(),
                    aiRange = "short",
                )
            }
            else ->
                // 10th and 11th edition units
                run {
                    // Two runtime types are kept here, so filter with is-checks is used instead of
                    // filterIsInstance, and the list stays typed as GenericUnit.
                    val w40k = units.filter { it is W40k10eUnit || it is W40k11eUnit }
                    _state.value.copy(
                        gameSystem = gameSystem,
                        units = w40k,
                        selectedUnit = w40k.firstOrNull(),
                        w40k10ePresets = GetMathhammerPresetsUseCase().w40k10ePresets,
                    )
                }
        }
        // With no matching unit, selectedUnit becomes null and no run is launched, so the
        // recalculating flag is not set either.
        if (_state.value.selectedUnit != null) recalculate()
    }

    /**
     * The unit is not checked against the current units list or game system; computeResults later
     * picks the builder from the unit's own runtime type.
     */
    fun selectUnit(unit: GenericUnit) {
        // Target stats and presets are left unchanged, so the new unit is measured against the
        // same defender.
        _state.value = _state.value.copy(selectedUnit = unit)
        recalculate()
    }

    // ── Preset application (sets defence stats, then recalculates) ──

    fun applyW40kPreset(preset: W40k10ePreset) {
        // Presets set four defence stats at once and store the preset itself, so the UI can show
        // which one is active until a setter below clears it.
        val s = _state.value
        _state.value = s.copy(
            toughness = preset.toughness,
            save = preset.save,
            invulnerableSave = preset.invulnerableSave,
            defenderHealth = preset.health,
            w40kPreset = preset,
        )
        recalculate()
    }

    /**
     * Sets save, ward and health from the preset; toughness and invulnerable save keep their
     * previous values.
     */
    fun applyAosPreset(preset: AoSMathhammerPreset) {
        val s = _state.value
        _state.value = s.copy(
            save = preset.save,
            ward = preset.ward,
            defenderHealth = preset.health,
            aosPreset = preset,
        )
        recalculate()
    }

    // ── Simple overrides (set + recalculate); editing a preset stat clears the applied preset ──

    fun setNumberOfModels(value: Int) { _state.value = _state.value.copy(numberOfModels = value.coerceAtLeast(1), w40kPreset = null, aosPreset = null); recalculate() }
    /**
     * Toughness is clamped to 1..20, so a typed 25 is stored as 20 and 0 as 1. Only the 40k preset
     * is cleared, since the AoS preset does not set toughness.
     */
    fun setToughness(value: Int) { _state.value = _state.value.copy(toughness = value.coerceIn(1, 20), w40kPreset = null); recalculate() }
    /**
     * Save is clamped to 2..7, so 1 becomes 2 and 9 becomes 7. Both presets are cleared because
     * both set a save.
     */
    fun setSave(value: Int) { _state.value = _state.value.copy(save = value.coerceIn(2, 7), w40kPreset = null, aosPreset = null); recalculate() }
    /**
     * A null value means no invulnerable save; values are stored as given, without clamping.
     */
    fun setInvulnerableSave(value: Int?) { _state.value = _state.value.copy(invulnerableSave = value, w40kPreset = null); recalculate() }
    /**
     * Ward is only part of the AoS preset, so only that preset is cleared; null means no ward.
     */
    fun setWard(value: Int?) { _state.value = _state.value.copy(ward = value, aosPreset = null); recalculate() }
    /**
     * Health is at least 1, so 0 or a negative entry is stored as 1. Both presets set health, so
     * both are cleared.
     */
    fun setDefenderHealth(value: Int) { _state.value = _state.value.copy(defenderHealth = value.coerceAtLeast(1), w40kPreset = null, aosPreset = null); recalculate() }
    /**
     * Neither AP reduction nor the damage reduction below is set by applyW40kPreset, yet each
     * change still clears the 40k preset; null means no reduction.
     */
    fun setDefenderReducesAPBy(value: Int?) { _state.value = _state.value.copy(defenderReducesAPBy = value, w40kPreset = null); recalculate() }
    fun setDefenderReducesDamageBy(value: Int?) { _state.value = _state.value.copy(defenderReducesDamageBy = value, w40kPreset = null); recalculate() }
    /**
     * Cover is stored as 0 or 1 only: 3 becomes 1 and −2 becomes 0. Melee and ranged cover are
     * kept apart, and each builder picks one by the weapon's type.
     */
    fun setMeleeCover(value: Int) { _state.value = _state.value.copy(meleeCover = value.coerceIn(0, 1)); recalculate() }
    /**
     * Clamped to 0..1 like melee cover. The AoS builders read melee cover for every attack, so
     * this value only reaches the 40k and Horus Heresy results.
     */
    fun setRangedCover(value: Int) { _state.value = _state.value.copy(rangedCover = value.coerceIn(0, 1)); recalculate() }
    /**
     * The rule type feeds both the hit reroll value and the separate rerollHits1 flag, which the
     * builders set only for AUTO_HIT.
     */
    fun setHitRollRuleType(value: HitRuleType) { _state.value = _state.value.copy(hitRollRuleType = value); recalculate() }
    fun setWoundRollRuleType(value: WoundRuleType) { _state.value = _state.value.copy(woundRollRuleType = value); recalculate() }
    /**
     * Read by the 9th edition and Horus Heresy attack adjustments and copied into 40k params by
     * withWeaponKeywords.
     */
    fun setTargetWithinHalfDistance(value: Boolean) { _state.value = _state.value.copy(targetWithinHalfDistance = value); recalculate() }
    /**
     * The fields from here down are copied into the 40k params only by withWeaponKeywords, so they
     * do not reach the other systems' calculations.
     */
    fun setDefenderFeelNoPain(value: Int?) { _state.value = _state.value.copy(defenderFeelNoPain = value); recalculate() }
    /**
     * Stored as given, with no lower bound, unlike the attacker's model count.
     */
    fun setDefenderModelCount(value: Int) { _state.value = _state.value.copy(defenderModelCount = value); recalculate() }
    fun setAttackerStationary(value: Boolean) { _state.value = _state.value.copy(attackerStationary = value); recalculate() }

    /**
     * Copies the defender and situational options into the flow params, drops
     * cover for 11th edition melee, then applies the weapon's parsed keywords.
     */
    private fun withWeaponKeywords(
        flowParams: Warhammer40KFlowParams,
        s: DesktopMathhammerState,
        weapon: W40kWeapon?,
    ): Warhammer40KFlowParams {
        // 11th edition is taken from the state's game system rather than the unit's, so it follows
        // the last setUnits call.
        val is11e = s.gameSystem == GameSystem.warhammer40k11thEdition
        // A null weapon counts as ranged, so its cover is kept even in 11th edition.
        val isMelee = weapon?.isMelee() ?: false
        // Only these situational fields and the 11e flag are replaced; the weapon and defender
        // stats built by the caller are kept. Example: an 11e melee weapon with melee cover 1 goes
        // to the engine with cover 0.
        val base = flowParams.copy(
            defenderCover = if (is11e && isMelee) 0 else flowParams.defenderCover,
            defenderFeelNoPain = s.defenderFeelNoPain,
            targetWithinHalfDistance = s.targetWithinHalfDistance,
            defenderModelCount = s.defenderModelCount,
            attackerStationary = s.attackerStationary,
            is11e = is11e
        )
        // Keywords are applied last, to the already filled params; with a null weapon the detector
        // is given null keywords.
        return Warhammer40KKeywordDetector.applyTo(
            base, Warhammer40KKeywordDetector.parse(weapon?.keywords)
        )
    }

    // Killteam defender stats
    fun setKtDefenderAttacks(value: Int) { _state.value = _state.value.copy(ktDefenderAttacks = value.coerceIn(1, 8)); recalculate() }
    /**
     * Weapon skill is clamped to 2..6, so 1 is stored as 2 and 7 as 6.
     */
    fun setKtDefenderWeaponSkill(value: Int) { _state.value = _state.value.copy(ktDefenderWeaponSkill = value.coerceIn(2, 6)); recalculate() }
    /**
     * Defence is clamped to 1..6 and used only by the ranged Kill Team params; the defender's save
     * comes from the shared save field.
     */
    fun setKtDefenderDefence(value: Int) { _state.value = _state.value.copy(ktDefenderDefence = value.coerceIn(1, 6)); recalculate() }

    // Aeronautica Imperialis
    fun setAiRange(value: String) { _state.value = _state.value.copy(aiRange = value); recalculate() }

    // Battlefleet Gothic
    private fun updateBfg(block: (DesktopMathhammerState) -> DesktopMathhammerState) {
        // The block gets the current state and its whole result replaces it, so one block can
        // change several bfg fields under a single recalculation.
        _state.value = block(_state.value)
        // Every BFG change reruns the engine, including the preset below.
        recalculate()
    }
    /**
     * None of the BFG setters clamp their values, and none clear a preset, because no preset is
     * stored for BFG.
     */
    fun setBfgAspect(value: BFGTargetAspect) = updateBfg { it.copy(bfgAspect = value) }
    fun setBfgFiringArc(value: BFGFireArc) = updateBfg { it.copy(bfgFiringArc = value) }
    /**
     * Range decides which armaments fire at all: bfgArmamentParams drops any armament whose reach
     * is shorter than this value.
     */
    fun setBfgRangeCm(value: Int) = updateBfg { it.copy(bfgRangeCm = value) }
    fun setBfgProwArmour(value: Int) = updateBfg { it.copy(bfgProwArmour = value) }
    fun setBfgFlankArmour(value: Int) = updateBfg { it.copy(bfgFlankArmour = value) }
    fun setBfgShields(value: Int) = updateBfg { it.copy(bfgShields = value) }
    fun setBfgTurrets(value: Int) = updateBfg { it.copy(bfgTurrets = value) }
    fun setBfgHits(value: Int) = updateBfg { it.copy(bfgHits = value) }
    fun setBfgIsEscort(value: Boolean) = updateBfg { it.copy(bfgIsEscort = value) }
    fun setBfgBraced(value: Boolean) = updateBfg { it.copy(bfgBraced = value) }
    fun setBfgCrippled(value: Boolean) = updateBfg { it.copy(bfgCrippled = value) }
    fun setBfgShieldsDown(value: Boolean) = updateBfg { it.copy(bfgShieldsDown = value) }
    fun setBfgLockOn(value: Boolean) = updateBfg { it.copy(bfgLockOn = value) }
    fun setBfgHalfEffect(value: Boolean) = updateBfg { it.copy(bfgHalfEffect = value) }
    fun setBfgThroughBlastMarkers(value: Boolean) = updateBfg { it.copy(bfgThroughBlastMarkers = value) }

    /** Applies a [BFGMathhammerPreset]'s defence values. */
    fun applyBfgPreset(preset: BFGMathhammerPreset) = updateBfg {
        // Only the defence values change; aspect, arc, range and the situational toggles keep
        // their values.
        it.copy(
            bfgIsEscort = preset.isEscort,
            bfgProwArmour = preset.prowArmour,
            bfgFlankArmour = preset.flankArmour,
            bfgShields = preset.shields,
            bfgTurrets = preset.turrets,
            bfgHits = preset.hits,
        )
    }

    /**
     * The defensive profile of the selected BFG ship, taken from its first
     * model, or null when the selected unit isn't a BFG unit or has no usable stats.
     */
    fun bfgOwnShipPreset(): BFGMathhammerPreset? {
        // Returning null from here lets the UI hide the option for units that are not BFG ships.
        val unit = _state.value.selectedUnit as? BFGUnit ?: return null
        // Only the first model is read, so a unit with several ship models offers just that one's
        // profile.
        val model = unit.models.firstOrNull() ?: return null
        // A model whose stats fromModel cannot read gives no preset instead of a partial one.
        val stats = BFGShipStats.fromModel(model) ?: return null
        // The escort flag is taken from the unit, not the model, so it matches how
        // computeBFGResults classifies targets.
        return BFGMathhammerPreset.fromShip(
            label = "Same as this ship",
            stats = stats,
            isEscort = unit.isEscort,
        )
    }

    // ── Calculation ──

    private fun recalculate() {
        // The snapshot is used for the busy flag and for the logged game system; the coroutine
        // below reads state again when it starts.
        val s = _state.value
        // Without a selected unit nothing is launched and the counter is not advanced.
        val unit = s.selectedUnit ?: return

        // The flag is set before launching so the UI can show progress. It is cleared only by the
        // newest run's final update.
        val calculation = calculations.incrementAndGet()
        // Written with a copy of the snapshot, so any result fields already shown stay visible
        // while the new run works.
        _state.value = s.copy(recalculating = true)

        // Runs on the Default dispatcher, so the engine work stays off the UI thread; calls here
        // do not wait for it.
        scope.launch {
            // State is read when the coroutine starts, which may already include edits made after
            // this call, so the run may use newer inputs than s.
            val results = computeResults(unit, _state.value)
            // The copy is built from the state at completion time, so edits made while the engine
            // ran are kept and only results and the flag are replaced; a run overtaken by a newer
            // one leaves both to it.
            _state.update { if (calculation == calculations.get()) it.copy(results = results, recalculating = false) else it }
            // The event is logged for every finished run, including ones overtaken by a newer run,
            // and names the system from the snapshot taken before launch.
            desktopLogEvent(
                "mathhammer_calculated",
                mapOf("game_system" to s.gameSystem.name)
            )
        }
    }

    /**
     * Dispatch goes by the unit's runtime type and the first matching branch wins, so branch order
     * matters if one type matches several. Any other type gives an empty list, which clears the
     * shown results.
     */
    private fun computeResults(
        unit: GenericUnit,
        s: DesktopMathhammerState
    ): List<MathhammerWeaponResult> {
        return when (unit) {
            is WAOSUnit -> computeAoS3eResults(unit, s)
            is WAOS4eUnit -> computeAoS4eResults(unit, s)
            is W40kUnit -> computeW40kResults(unit, s)
            is W40k9eUnit -> computeW40k9eResults(unit, s)
            is WHH2eUnit -> computeHH2eResults(unit, s)
            is WCUnit -> computeWarcryResults(unit, s)
            is KT2eUnit -> computeKT2eResults(unit, s)
            is AIUnit -> computeAIResults(unit, s)
            is BFGUnit -> computeBFGResults(unit, s)
            else -> emptyList()
        }
    }

    /**
     * Each weapon gives at most one entry; weapons are skipped, not reported, when to-hit,
     * strength or attacks do not parse or the engine throws.
     */
    private fun computeW40kResults(
        unit: W40kUnit,
        s: DesktopMathhammerState
    ): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()

        for (weapon in unit.allWeapons) {
            val isMelee = weapon.isMelee()

            // Melee to-hit comes from weapon skill through parseToHit. Ranged strips "+" and
            // rejects "*", so "3+" gives 3 while "*" gives null and the weapon is skipped.
            val toHitValue: Int? = if (isMelee) {
                MathhammerChartHelper.Companion.StatParser.parseToHit(weapon.weaponSkill)
            } else {
                weapon.ballisticsSkill?.replace("+", "")?.takeIf { it != "*" }?.toIntOrNull()
            }
            // Strength must be a plain integer; "2D6" or "*" gives null and the weapon is skipped.
            val strengthValue = weapon.strength.toIntOrNull()

            if (toHitValue == null || strengthValue == null) continue

            // AP that does not parse counts as 0, so "-2" gives −2 but "-" gives 0.
            val armourPenetration = weapon.armourPenetration.toIntOrNull() ?: 0
            // The formula call rejects attack strings it cannot read before the engine runs; the
            // engine is then given the formula's string form.
            val attacksFormula = try { Mathhammer.formula(weapon.attacks) } catch (_: Exception) { continue }
            // The cover matching the weapon type is picked here; withWeaponKeywords may still
            // replace it with 0 for 11th edition melee.
            val defenderCover = if (isMelee) s.meleeCover else s.rangedCover

            // The engine call is wrapped, so a throw for this weapon's stats drops just this
            // weapon.
            val detailedResults = try {
                Mathhammer().averageSuccessesDetailed40K(
                    gameRuns = totalRuns,
                    args = withWeaponKeywords(Warhammer40KFlowParams(
                        attackerAttacksFormula = attacksFormula.toString(),
                        attackerModelCount = s.numberOfModels,
                        attackerToHit = toHitValue,
                        rerollHitsType = s.hitRollRuleType.rerollValue(),
                        rerollHits1 = s.hitRollRuleType == HitRuleType.AUTO_HIT,
                        rerollWoundsType = s.woundRollRuleType.rerollValue(),
                        attackerStrength = strengthValue,
                        attackerArmourPenetration = armourPenetration,
                        attackerWeaponDamage = weapon.damage,
                        defenderToughness = s.toughness,
                        defenderSave = s.save,
                        defenderCover = defenderCover,
                        defenderReducesAPBy = s.defenderReducesAPBy,
                        defenderReducesDamageBy = s.defenderReducesDamageBy,
                        defenderInvulnerableSave = s.invulnerableSave,
                        defenderModelMaxWounds = s.defenderHealth
                    ), s, weapon)
                )
            } catch (_: Exception) { continue }

            // Every count set is turned into chart rows using the same run total the engine used.
            val sortedCriticalResults = MathhammerChartHelper.mapResults(
                totalRuns, detailedResults.criticalHitsResults
            )
            // Whether critical hits appear in the facts depends on the unit's own game system.
            val showCriticalHits = MathhammerChartHelper.shouldShowCriticalHits(unit.gameSystem)
            // Wasted damage is the mean of the unallocated damage counts; it is only reported, not
            // charted.
            val avgWasted = MathhammerChartHelper.meanValue(
                MathhammerChartHelper.mapResults(totalRuns, detailedResults.unallocatedDamageResults)
            )

            val sortedDamageResults = MathhammerChartHelper.mapResults(
                totalRuns, detailedResults.damageResults
            )
            val damageFacts = MathhammerChartHelper.generateFacts(
                results = sortedDamageResults,
                statLabel = "damage",
                criticalHitsResults = sortedCriticalResults,
                showCriticalHits = showCriticalHits
            ).toMutableList()
            // The 0.01 cut-off hides values that are effectively zero. A mean of 0.26 is shown as
            // "0.3"; "%.1f" uses the default locale, so the decimal mark may be a comma.
            if (avgWasted > 0.01) damageFacts.add("Average wasted damage: **${"%.1f".format(avgWasted)}**")

            // Models killed gets its own chart rows but uses the same critical hit rows as damage.
            val sortedModelsKilledResults = MathhammerChartHelper.mapResults(
                totalRuns, detailedResults.modelsKilledResults
            )
            val modelsKilledFacts = MathhammerChartHelper.generateFacts(
                results = sortedModelsKilledResults,
                statLabel = "models killed",
                criticalHitsResults = sortedCriticalResults,
                showCriticalHits = showCriticalHits
            ).toMutableList()
            // The same wasted damage line is added to both fact lists, so it shows on either
            // chart.
            if (avgWasted > 0.01) modelsKilledFacts.add("Average wasted damage: **${"%.1f".format(avgWasted)}**")

            results.add(
                MathhammerWeaponResult(
                    weaponName = weapon.name,
                    isMelee = isMelee,
                    damageResults = sortedDamageResults,
                    damageFacts = damageFacts,
                    modelsKilledResults = sortedModelsKilledResults,
                    modelsKilledFacts = modelsKilledFacts,
                    metadata = WeaponMetadataHelper.extractMetadata(weapon),
                )
            )
        }
        // Order of results follows the unit's weapon order, minus skipped weapons.
        return results
    }

    /**
     * In 9th edition the model supplies skills, and for melee also attacks and strength, so one
     * representative model stands in for the whole unit.
     */
    private fun computeW40k9eResults(
        unit: W40k9eUnit,
        s: DesktopMathhammerState
    ): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()
        // Base models are tried first, then extra models; with neither, every weapon below is
        // skipped.
        val representativeModel = unit.baseModels.firstOrNull() ?: unit.extraModels.firstOrNull()

        for (weapon in unit.allWeapons) {
            // Any classification other than Melee, including Rapidfire and Dakka, takes the ranged
            // path.
            val isMelee = weapon.classification == W40k9eWeaponType.Melee

            // Declared without values; both branches below assign all three or skip the weapon
            // with continue.
            var toHitValue: Int
            var strengthValue: Int
            var attacksFormulaString: String

            // Melee attacks come from the model profile, not the weapon, and are checked through
            // Mathhammer.formula before use.
            if (isMelee) {
                if (representativeModel == null) continue
                val modelProfile = representativeModel.modelProfile ?: continue
                val attacks = modelProfile.attacks ?: continue
                val attacksFormula = try { Mathhammer.formula(attacks) } catch (_: Exception) { continue }
                attacksFormulaString = attacksFormula.toString()
                val modelStrengthValue = modelProfile.strength?.toIntOrNull() ?: continue
                // Weapon skill strips "+", so "3+" gives 3; a null or non-numeric skill skips the
                // weapon.
                toHitValue = modelProfile.weaponSkill?.replace("+", "")?.toIntOrNull() ?: continue
                // The weapon's strength entry is combined with the model's numeric strength by
                // parseMeleeStrength.
                strengthValue = MathhammerChartHelper.Companion.WeaponModifier.parseMeleeStrength(
                    weapon.strength, modelStrengthValue
                )
            } else {
                // Ballistic skill is read from the representative model; "*" or a missing model
                // skips the weapon.
                val toHit = representativeModel?.modelProfile?.ballisticSkill
                    ?.replace("+", "")?.takeIf { it != "*" } ?: continue
                toHitValue = toHit.toIntOrNull() ?: continue
                strengthValue = weapon.strength.toIntOrNull() ?: continue
                var attacks = weapon.numberOfAttacks ?: continue
                // The rapid fire adjustment applies only to Rapidfire weapons and takes the
                // half-distance toggle from state.
                attacks = MathhammerChartHelper.Companion.WeaponModifier.adjustAttacksForRapidFire(
                    attacks,
                    weapon.classification == W40k9eWeaponType.Rapidfire,
                    s.targetWithinHalfDistance
                )
                // Dakka runs after rapid fire on the already adjusted string; a weapon has one
                // classification, so at most one of the two flags is true.
                attacks = MathhammerChartHelper.Companion.WeaponModifier.adjustAttacksForDakka(
                    attacks,
                    weapon.classification == W40k9eWeaponType.Dakka,
                    s.targetWithinHalfDistance
                )
                // Ranged attack strings are passed to the engine as adjusted, without the formula
                // check melee attacks go through.
                attacksFormulaString = attacks
            }

            val armourPenetration = weapon.armourPenetration.toIntOrNull() ?: 0
            val defenderCover = if (isMelee) s.meleeCover else s.rangedCover

            // The 9e weapon is passed to withWeaponKeywords only if it is also a W40kWeapon;
            // otherwise no keywords are applied.
            val detailedResults = try {
                Mathhammer().averageSuccessesDetailed40K(
                    gameRuns = totalRuns,
                    args = withWeaponKeywords(Warhammer40KFlowParams(
                        attackerAttacksFormula = attacksFormulaString,
                        attackerModelCount = s.numberOfModels,
                        attackerToHit = toHitValue,
                        rerollHitsType = s.hitRollRuleType.rerollValue(),
                        rerollHits1 = s.hitRollRuleType == HitRuleType.AUTO_HIT,
                        rerollWoundsType = s.woundRollRuleType.rerollValue(),
                        attackerStrength = strengthValue,
                        attackerArmourPenetration = armourPenetration,
                        attackerWeaponDamage = weapon.damage,
                        defenderToughness = s.toughness,
                        defenderSave = s.save,
                        defenderCover = defenderCover,
                        defenderReducesAPBy = s.defenderReducesAPBy,
                        defenderReducesDamageBy = s.defenderReducesDamageBy,
                        defenderInvulnerableSave = s.invulnerableSave,
                        defenderModelMaxWounds = s.defenderHealth
                    ), s, weapon as? W40kWeapon)
                )
            } catch (_: Exception) { continue }

            val sortedCriticalResults = MathhammerChartHelper.mapResults(
                totalRuns, detailedResults.criticalHitsResults
            )
            val showCriticalHits = MathhammerChartHelper.shouldShowCriticalHits(unit.gameSystem)
            val avgWasted = MathhammerChartHelper.meanValue(
                MathhammerChartHelper.mapResults(totalRuns, detailedResults.unallocatedDamageResults)
            )

            val sortedDamageResults = MathhammerChartHelper.mapResults(
                totalRuns, detailedResults.damageResults
            )
            val damageFacts = MathhammerChartHelper.generateFacts(
                results = sortedDamageResults,
                statLabel = "damage",
                criticalHitsResults = sortedCriticalResults,
                showCriticalHits = showCriticalHits
            ).toMutableList()
            if (avgWasted > 0.01) damageFacts.add("Average wasted damage: **${"%.1f".format(avgWasted)}**")

            val sortedModelsKilledResults = MathhammerChartHelper.mapResults(
                totalRuns, detailedResults.modelsKilledResults
            )
            val modelsKilledFacts = MathhammerChartHelper.generateFacts(
                results = sortedModelsKilledResults,
                statLabel = "models killed",
                criticalHitsResults = sortedCriticalResults,
                showCriticalHits = showCriticalHits
            ).toMutableList()
            if (avgWasted > 0.01) modelsKilledFacts.add("Average wasted damage: **${"%.1f".format(avgWasted)}**")

            results.add(
                MathhammerWeaponResult(
                    weaponName = weapon.name,
                    isMelee = isMelee,
                    damageResults = sortedDamageResults,
                    damageFacts = damageFacts,
                    modelsKilledResults = sortedModelsKilledResults,
                    modelsKilledFacts = modelsKilledFacts,
                    metadata = WeaponMetadataHelper.extractMetadata(weapon),
                )
            )
        }
        // The 9th edition entries carry the same fact lines and metadata as the 10th and 11th
        // edition ones.
        return results
    }

    /**
     * A damage of "*" skips the attack, a blank damage becomes "1", and unparsable hit or wound
     * values skip it. All attacks use melee cover and are listed as non-melee.
     */
    private fun computeAoS3eResults(
        unit: WAOSUnit,
        s: DesktopMathhammerState
    ): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()

        for (attack in unit.allAttacks) {
            if (attack.damage == "*") continue
            // parseToHit and parseToWound return null for values they cannot read, which skips the
            // attack.
            val toHitValue = MathhammerChartHelper.Companion.StatParser.parseToHit(attack.toHit) ?: continue
            val toWoundValue = MathhammerChartHelper.Companion.StatParser.parseToWound(attack.toWound) ?: continue
            // abs makes rend non-negative whatever sign parseRend returns, and a null rend counts
            // as 0.
            val rendValue = abs(MathhammerChartHelper.Companion.StatParser.parseRend(attack.rend) ?: 0)
            // Blank attack strings are skipped before reaching the engine; other unreadable
            // strings are caught by the try below.
            if (attack.attacks.isBlank()) continue

            val detailedResults = try {
                Mathhammer().averageSuccessesDetailedAoS(
                    gameRuns = totalRuns,
                    args = WarhammerAgeOfSigmarFlowParams(
                        attackerModelCount = s.numberOfModels,
                        attackerAttacksFormula = attack.attacks,
                        attackerToHit = toHitValue,
                        rerollHitsType = s.hitRollRuleType.rerollValue(),
                        rerollHits1 = s.hitRollRuleType == HitRuleType.AUTO_HIT,
                        attackerToWound = toWoundValue,
                        attackerRend = rendValue,
                        attackerDamage = attack.damage.ifBlank { "1" },
                        defenderSave = s.save,
                        defenderCover = s.meleeCover,
                        defenderWard = s.ward,
                        defenderModelMaxWounds = s.defenderHealth
                    )
                )
            } catch (_: Exception) { continue }

            // Unlike the 40k builders, no wasted damage line is added here.
            val showCriticalHits = MathhammerChartHelper.shouldShowCriticalHits(unit.gameSystem)
            val sortedCriticalResults = MathhammerChartHelper.mapResults(
                totalRuns, detailedResults.criticalHitsResults
            )
            val sortedDamageResults = MathhammerChartHelper.mapResults(
                totalRuns, detailedResults.damageResults
            )
            val damageFacts = MathhammerChartHelper.generateFacts(
                results = sortedDamageResults,
                statLabel = "damage",
                criticalHitsResults = sortedCriticalResults,
                showCriticalHits = showCriticalHits
            )
            val sortedModelsKilledResults = MathhammerChartHelper.mapResults(
                totalRuns, detailedResults.modelsKilledResults
            )
            val modelsKilledFacts = MathhammerChartHelper.generateFacts(
                results = sortedModelsKilledResults,
                statLabel = "models killed",
                criticalHitsResults = sortedCriticalResults,
                showCriticalHits = showCriticalHits
            )

            results.add(
                MathhammerWeaponResult(
                    weaponName = attack.name,
                    isMelee = false,
                    damageResults = sortedDamageResults,
                    damageFacts = damageFacts,
                    modelsKilledResults = sortedModelsKilledResults,
                    modelsKilledFacts = modelsKilledFacts
                )
            )
        }
        return results
    }

    /**
     * Same steps as the 3rd edition builder with the 4th edition params type, except that damage
     * "*" is not filtered out first.
     */
    private fun computeAoS4eResults(
        unit: WAOS4eUnit,
        s: DesktopMathhammerState
    ): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()

        for (attack in unit.allAttacks) {
            val toHitValue = MathhammerChartHelper.Companion.StatParser.parseToHit(attack.toHit) ?: continue
            val toWoundValue = MathhammerChartHelper.Companion.StatParser.parseToWound(attack.toWound) ?: continue
            // abs gives a non-negative rend from parseRend's result, with null treated as 0.
            val rendValue = abs(MathhammerChartHelper.Companion.StatParser.parseRend(attack.rend) ?: 0)
            if (attack.attacks.isBlank()) continue

            val detailedResults = try {
                Mathhammer().averageSuccessesDetailedAoS(
                    gameRuns = totalRuns,
                    args = WarhammerAgeOfSigmar4eFlowParams(
                        attackerModelCount = s.numberOfModels,
                        attackerAttacksFormula = attack.attacks,
                        attackerToHit = toHitValue,
                        rerollHitsType = s.hitRollRuleType.rerollValue(),
                        rerollHits1 = s.hitRollRuleType == HitRuleType.AUTO_HIT,
                        attackerToWound = toWoundValue,
                        attackerRend = rendValue,
                        attackerDamage = attack.damage.ifBlank { "1" },
                        defenderSave = s.save,
                        defenderCover = s.meleeCover,
                        defenderWard = s.ward,
                        defenderModelMaxWounds = s.defenderHealth
                    )
                )
            } catch (_: Exception) { continue }

            // Facts come from generateFacts alone, with no extra lines appended.
            val showCriticalHits = MathhammerChartHelper.shouldShowCriticalHits(unit.gameSystem)
            val sortedCriticalResults = MathhammerChartHelper.mapResults(
                totalRuns, detailedResults.criticalHitsResults
            )
            val sortedDamageResults = MathhammerChartHelper.mapResults(
                totalRuns, detailedResults.damageResults
            )
            val damageFacts = MathhammerChartHelper.generateFacts(
                results = sortedDamageResults,
                statLabel = "damage",
                criticalHitsResults = sortedCriticalResults,
                showCriticalHits = showCriticalHits
            )
            val sortedModelsKilledResults = MathhammerChartHelper.mapResults(
                totalRuns, detailedResults.modelsKilledResults
            )
            val modelsKilledFacts = MathhammerChartHelper.generateFacts(
                results = sortedModelsKilledResults,
                statLabel = "models killed",
                criticalHitsResults = sortedCriticalResults,
                showCriticalHits = showCriticalHits
            )

            results.add(
                MathhammerWeaponResult(
                    weaponName = attack.name,
                    isMelee = false,
                    damageResults = sortedDamageResults,
                    damageFacts = damageFacts,
                    modelsKilledResults = sortedModelsKilledResults,
                    modelsKilledFacts = modelsKilledFacts
                )
            )
        }
        return results
    }

    /**
     * Only ranged weapons are calculated; melee weapons are skipped, and models killed stays empty
     * for every entry.
     */
    private fun computeHH2eResults(
        unit: WHH2eUnit,
        s: DesktopMathhammerState
    ): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()
        // Base models first, then extra models, as in the 9th edition builder; the chosen model
        // gives every weapon's ballistic skill.
        val representativeModel = unit.baseModels.firstOrNull() ?: unit.extraModels.firstOrNull()

        for (weapon in unit.allWeapons) {
            if (weapon.classification == WHH2eWeaponType.Melee) continue
            // Without a representative model the check fails for every weapon, so the result list
            // stays empty.
            val modelProfile = representativeModel?.modelProfile ?: continue
            // "3+" becomes 3 and "*" or a non-numeric value skips the weapon.
            val toHitValue = modelProfile.ballisticSkill?.replace("+", "")
                ?.takeIf { it != "*" }?.toIntOrNull() ?: continue
            var attacks = weapon.numberOfAttacks ?: continue
            val strengthValue = weapon.strength.toIntOrNull() ?: continue
            // AP that does not parse counts as 0.
            val armourPenetration = weapon.armourPenetration.toIntOrNull() ?: 0

            // Only Rapidfire weapons are adjusted here; there is no Dakka step in this system.
            attacks = MathhammerChartHelper.Companion.WeaponModifier.adjustAttacksForRapidFire(
                attacks,
                weapon.classification == WHH2eWeaponType.Rapidfire,
                s.targetWithinHalfDistance
            )

            // This uses the plain averageSuccesses call, so only one set of counts comes back and
            // no critical hit or models killed rows exist. Damage is fixed at "1" and to-hit is
            // passed as a string.
            val averageResults = try {
                Mathhammer().averageSuccesses(
                    gameRuns = totalRuns,
                    args = HorusHeresyFlowParams(
                        attackerAttacksFormula = attacks,
                        attackerModelCount = s.numberOfModels,
                        attackerToHit = toHitValue.toString(),
                        rerollHitsType = s.hitRollRuleType.rerollValue(),
                        attackerStrength = strengthValue,
                        attackerArmourPenetration = armourPenetration,
                        attackerWeaponDamage = "1",
                        defenderToughness = s.toughness,
                        defenderSave = s.save,
                        defenderCover = s.rangedCover
                    )
                )
            } catch (_: Exception) { continue }

            // The counts are charted as damage rows, with default fact generation.
            val sortedResults = MathhammerChartHelper.mapResults(totalRuns, averageResults)
            val damageFacts = MathhammerChartHelper.generateFacts(sortedResults)

            MathhammerChartHelper.shouldShowCriticalHits(unit.gameSystem)
            results.add(
                MathhammerWeaponResult(
                    weaponName = weapon.name,
                    isMelee = false,
                    damageResults = sortedResults,
                    damageFacts = damageFacts,
                    modelsKilledResults = emptyList(),
                    modelsKilledFacts = emptyList()
                )
            )
        }
        return results
    }

    /**
     * Kill Team uses only the unit's weapon list; attacks must be a plain integer, and damage "*"
     * skips the weapon.
     */
    private fun computeKT2eResults(
        unit: KT2eUnit,
        s: DesktopMathhammerState
    ): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()

        for (weapon in unit.weapons) {
            val attacks = weapon.attacks.toIntOrNull() ?: continue
            // One skill field serves both paths: it is weapon skill for melee and ballistic skill
            // for ranged.
            val bsws = MathhammerChartHelper.Companion.StatParser.parseToHit(weapon.ballisticSlashWeaponSkill) ?: continue
            if (weapon.damage == "*") continue

            val averageResults = try {
                // Melee is set against the defender's attacks and weapon skill, ranged against the
                // defender's defence and the shared save.
                if (weapon.melee) {
                    Mathhammer().averageSuccesses(
                        gameRuns = totalRuns,
                        args = KillteamMeleeFlowParams(
                            attackerAttacks = attacks,
                            attackerWeaponSkill = bsws,
                            attackerWeaponDamage = weapon.damage,
                            attackerSpecialAction = weapon.specialRules,
                            defenderAttacks = s.ktDefenderAttacks,
                            defenderWeaponSkill = s.ktDefenderWeaponSkill
                        )
                    )
                } else {
                    Mathhammer().averageSuccesses(
                        gameRuns = totalRuns,
                        args = KillteamRangedFlowParams(
                            attackerAttacks = attacks,
                            attackerBallisticSkill = bsws,
                            attackerDamage = weapon.damage,
                            attackerSpecialAction = weapon.specialRules,
                            defenderDefence = s.ktDefenderDefence,
                            defenderSave = s.save
                        )
                    )
                }
            } catch (_: Exception) { continue }

            // Both paths give one count set, charted as damage with empty models killed lists.
            val sortedResults = MathhammerChartHelper.mapResults(totalRuns, averageResults)
            val damageFacts = MathhammerChartHelper.generateFacts(sortedResults)

            results.add(
                MathhammerWeaponResult(
                    weaponName = weapon.name,
                    isMelee = weapon.melee,
                    damageResults = sortedResults,
                    damageFacts = damageFacts,
                    modelsKilledResults = emptyList(),
                    modelsKilledFacts = emptyList()
                )
            )
        }
        return results
    }

    /**
     * Warcry needs integer attacks and strength; the defender is described only by the shared
     * toughness value.
     */
    private fun computeWarcryResults(
        unit: WCUnit,
        s: DesktopMathhammerState
    ): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()

        for (weapon in unit.allWeapons) {
            // Non-integer attacks or strength skip the weapon.
            val attacks = weapon.attacks.toIntOrNull() ?: continue
            val attackerStrength = weapon.strength.toIntOrNull() ?: continue

            val averageResults = try {
                // No special action is passed, so any special rules on the weapon are not part of
                // the result.
                Mathhammer().averageSuccesses(
                    gameRuns = totalRuns,
                    args = WarcryFlowParams(
                        attackerAttacks = attacks,
                        attackerStrength = attackerStrength,
                        defenderToughness = s.toughness,
                        attackerWeaponDamage = weapon.damage,
                        attackerSpecialAction = ""
                    )
                )
            } catch (_: Exception) { continue }

            val sortedResults = MathhammerChartHelper.mapResults(totalRuns, averageResults)
            val damageFacts = MathhammerChartHelper.generateFacts(sortedResults)

            results.add(
                MathhammerWeaponResult(
                    weaponName = weapon.name,
                    isMelee = false,
                    damageResults = sortedResults,
                    damageFacts = damageFacts,
                    modelsKilledResults = emptyList(),
                    modelsKilledFacts = emptyList()
                )
            )
        }
        return results
    }

    /**
     * Turns one BFG armament into engine params, or null when it is out of
     * range, cannot bear on the firing arc, or is a nova cannon or of unknown
     * kind. Armaments without arcs always bear.
     */
    private fun bfgArmamentParams(
        armament: BFGArmament,
        multiplier: Int,
        s: DesktopMathhammerState
    ): BFGArmamentParams? {
        // Armaments without a numeric strength give no params and are left out.
        val strength = armament.strengthValue ?: return null
        // A null reach means no range limit. Example: reach 45 with bfgRangeCm 60 is dropped,
        // while reach 60 at range 60 still fires.
        val rangeReach = armament.rangeCm
        // Out of range: the armament cannot engage at all.
        if (rangeReach != null && rangeReach < s.bfgRangeCm) return null
        // Torpedoes and launch bays ignore the firing arc.
        val arcOk = armament.kind == BFGArmamentKind.LAUNCH_BAY ||
            armament.kind == BFGArmamentKind.TORPEDOES ||
            armament.arcs.isEmpty() ||
            armament.bearsOn(s.bfgFiringArc)
        // Once an armament fails the arc check its kind is not considered.
        if (!arcOk) return null

        // Strength is scaled by how many ships carry the armament, so strength 4 with a multiplier
        // of 3 fires as 12.
        val count = strength * multiplier
        // The when covers every armament kind, so adding a kind requires a branch here.
        return when (armament.kind) {
            BFGArmamentKind.BATTERY -> BFGArmamentParams.Battery(count)
            // Bombardment cannons go to the engine as a battery with the extra flag set to true.
            BFGArmamentKind.BOMBARDMENT_CANNON -> BFGArmamentParams.Battery(count, true)
            BFGArmamentKind.LANCE -> BFGArmamentParams.Lance(count)
            BFGArmamentKind.TORPEDOES -> BFGArmamentParams.Torpedoes(count)
            BFGArmamentKind.LAUNCH_BAY -> BFGArmamentParams.Bombers(count)
            BFGArmamentKind.NOVA_CANNON, BFGArmamentKind.UNKNOWN -> null
        }
    }

    /**
     * Battlefleet Gothic: a combined "Full broadside" result when more than one
     * armament can fire, followed by one result per armament that is in range
     * and bears on [DesktopMathhammerState.bfgFiringArc].
     */
    private fun computeBFGResults(
        unit: BFGUnit,
        s: DesktopMathhammerState
    ): List<MathhammerWeaponResult> {
        // Target aspect picks the armour facing: CLOSING uses prow armour, any other aspect uses
        // flank armour. Escorts always get 1 hull point whatever bfgHits holds.
        val target = BFGTargetParams(
            targetClass = if (s.bfgIsEscort) BFGTargetClass.ESCORT else BFGTargetClass.CAPITAL_SHIP,
            aspect = s.bfgAspect,
            frontArmour = if (s.bfgAspect == BFGTargetAspect.CLOSING) s.bfgProwArmour else s.bfgFlankArmour,
            shields = s.bfgShields,
            hullPoints = if (s.bfgIsEscort) 1 else s.bfgHits,
            turrets = s.bfgTurrets,
            rearArmour = minOf(s.bfgProwArmour, s.bfgFlankArmour),
            isBraced = s.bfgBraced,
            isCrippled = s.bfgCrippled,
            shieldsDown = s.bfgShieldsDown
        )
        // One shooter setup is shared by the broadside and every single armament entry.
        val shooter = BFGShooterParams(
            rangeCm = s.bfgRangeCm,
            throughBlastMarkers = s.bfgThroughBlastMarkers,
            lockOn = s.bfgLockOn,
            halfEffect = s.bfgHalfEffect
        )

        // Each armament is multiplied by the count of the model that carries it (at least 1).
        val usable = mutableListOf<Pair<BFGArmament, BFGArmamentParams>>()
        // Armaments are kept in the unit's order, and only those that pass range, arc and kind
        // checks are collected.
        unit.allArmaments.forEach { armament ->
            val multiplier = armament.ownerName?.let { owner ->
                unit.models.firstOrNull { it.name == owner }
                    ?.count?.toIntOrNull()?.coerceAtLeast(1)
            } ?: 1
            bfgArmamentParams(armament, multiplier, s)?.let { usable.add(armament to it) }
        }

        val results = mutableListOf<MathhammerWeaponResult>()
        // Full broadside is added only with two or more usable armaments, because with one it
        // would repeat that armament's own result. When present it is always the first entry.
        // An engine failure drops that entry and leaves the rest of the results intact.
        if (usable.size > 1) {
            // The broadside sums every usable armament's params in one engine call, so its odds
            // are not the sum of the single results.
            try { results.add(resultFor(shooter, target, "Full broadside", usable.map { it.second })) } catch (_: Exception) {}
        }
        // Each usable armament also gets its own entry; a throw drops only that entry.
        usable.forEach { (armament, params) ->
            try { results.add(resultFor(shooter, target, armament.name, listOf(params))) } catch (_: Exception) {}
        }
        // With no usable armament the list is empty; with exactly one, it holds just that
        // armament's entry.
        return results
    }

    /** Aeronautica Imperialis: each weapon's firepower at the selected range band. */
    private fun computeAIResults(
        unit: AIUnit,
        s: DesktopMathhammerState
    ): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()
        // Any value other than "medium" or "long", including "short", selects the first firepower
        // value.
        val rangeIndex = when (s.aiRange) {
            "medium" -> 1
            "long" -> 2
            else -> 0
        }

        // Weapons with unreadable damage or no firepower value for the chosen band are skipped.
        for (weapon in unit.allWeapons) {
            // The "+" is stripped, so "4+" gives 4, which the engine gets as the roll to pass.
            val toPassValue = weapon.damage.replace("+", "").toIntOrNull() ?: continue
            // Firepower is split on "-" and indexed by band: "3-2-1" at medium gives 2. A value
            // with fewer parts, such as "4" at long, has no entry and skips the weapon.
            val fprRanges = weapon.FPR.split("-")
            val attacks = fprRanges.getOrNull(rangeIndex)
                ?.toIntOrNull() ?: continue
            // Defence is fixed at 5 here; no field of the state feeds it.
            val averageResults = try {
                Mathhammer().averageSuccesses(
                    gameRuns = totalRuns,
                    args = AeronauticaImperialisFlowParams(
                        attackerAttacks = attacks,
                        defenderDefence = 5,
                        attackerToPass = toPassValue,
                        weaponSpecial = weapon.special
                    )
                )
            } catch (_: Exception) { continue }

            // Only damage rows are produced; models killed stays empty.
            val sortedResults = MathhammerChartHelper.mapResults(totalRuns, averageResults)
            results.add(
                MathhammerWeaponResult(
                    weaponName = weapon.name,
                    isMelee = false,
                    damageResults = sortedResults,
                    damageFacts = MathhammerChartHelper.generateFacts(sortedResults),
                    modelsKilledResults = emptyList(),
                    modelsKilledFacts = emptyList()
                )
            )
        }
        return results
    }

    private fun resultFor(
        shooter: BFGShooterParams,
        target: BFGTargetParams,
        name: String,
        params: List<BFGArmamentParams>
    ): MathhammerWeaponResult {
        // Exceptions from the engine are not caught here; computeBFGResults catches them and drops
        // just this entry.
        val detailed = Mathhammer().averageSuccessesDetailedBFG(
            gameRuns = totalRuns,
            args = BattlefleetGothicFlowParams(
                armaments = params,
                shooter = shooter,
                target = target
            )
        )
        // Critical hit rows are always shown for BFG, unlike the systems that ask
        // shouldShowCriticalHits.
        val sortedCriticalResults = MathhammerChartHelper.mapResults(
            totalRuns, detailed.criticalHitsResults
        )
        val sortedDamageResults = MathhammerChartHelper.mapResults(
            totalRuns, detailed.damageResults
        )
        // Share of runs, in percent, that ended in the given hull state.
        fun pct(state: BFGHullState): Double =
            (detailed.hullStateResults[state.ordinal] ?: 0) * 100.0 / totalRuns
        // getValue needs a label here for every BFGHullState entry; an entry without one throws,
        // and the caller then drops the result.
        val hullSummary = mapOf(
            BFGHullState.UNHARMED to "Unharmed",
            BFGHullState.CRIPPLED to "Crippled",
            BFGHullState.DESTROYED to "Destroyed"
        )
        // The models killed slots hold hull state percentages instead, and outcomeLabel renames
        // them. Example: 300 crippled and 150 destroyed out of 1000 runs gives 30% and 15%, so
        // "Crippled or worse" reads 45%. "%.0f" rounds to whole percent.
        return MathhammerWeaponResult(
            weaponName = name,
            isMelee = false,
            damageResults = sortedDamageResults,
            damageFacts = MathhammerChartHelper.generateFacts(
                results = sortedDamageResults,
                statLabel = "damage",
                criticalHitsResults = sortedCriticalResults,
                showCriticalHits = true
            ),
            modelsKilledResults = BFGHullState.entries.map { state ->
                hullSummary.getValue(state) to pct(state)
            },
            modelsKilledFacts = listOf(
                "**Crippled** or worse: ${"%.0f".format(pct(BFGHullState.CRIPPLED) + pct(BFGHullState.DESTROYED))}%",
                "**Destroyed**: ${"%.0f".format(pct(BFGHullState.DESTROYED))}%"
            ),
            outcomeLabel = "Hull state"
        )
    }
}
