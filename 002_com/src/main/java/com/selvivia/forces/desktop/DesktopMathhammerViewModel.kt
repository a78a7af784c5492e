package com.selvivia.forces.desktop

import com.selvivia.forcescore.helpers.MathhammerChartHelper
import com.selvivia.forcescore.mathhammer.AoSMathhammerPreset
import com.selvivia.forcescore.mathhammer.GetMathhammerPresetsUseCase
import com.selvivia.forcescore.mathhammer.W40k10ePreset
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.aeronauticaimperialis.AIUnit
import com.selvivia.forcesmodels.killteam2e.KT2eUnit
import com.selvivia.forcesmodels.warcry.WCUnit
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eUnit
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eWeaponType
import com.selvivia.forcesmodels.warhammer40k9e.W40k9eUnit
import com.selvivia.forcesmodels.warhammer40k9e.W40k9eWeaponType
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSUnit
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eWeaponType
import com.selvivia.mathhammer.types.HitRuleType
import com.selvivia.mathhammer.types.WoundRuleType
import com.selvivia.mathhammerk.AeronauticaImperialisFlowParams
import com.selvivia.mathhammerk.HorusHeresyFlowParams
import com.selvivia.mathhammerk.KillteamMeleeFlowParams
import com.selvivia.mathhammerk.KillteamRangedFlowParams
import com.selvivia.mathhammerk.Mathhammer
import com.selvivia.mathhammerk.WarcryFlowParams
import com.selvivia.mathhammerk.Warhammer40KFlowParams
import com.selvivia.mathhammerk.WarhammerAgeOfSigmar4eFlowParams
import com.selvivia.mathhammerk.WarhammerAgeOfSigmarFlowParams
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Desktop-specific ViewModel for Mathhammer calculations.
 *
 * Calculations run on Dispatchers.Default (thread pool).
 */
class DesktopMathhammerViewModel(
    private val settingsRepository: SettingsRepository
) {
    private val scope = CoroutineScope(Dispatchers.Default)
    private val _state = MutableStateFlow(DesktopMathhammerState(
        mathhammerWPresets = GetMathhammerPresetsUseCase().w40k10ePresets
    ))
    val state: StateFlow<DesktopMathhammerState> = _state.asStateFlow()

    /**
     * This is re-read on every access, so toggling the setting takes effect on the next
     * recalculation without rebuilding the view model. With high complexity on, each weapon runs
     * 15000 simulations instead of 1000.
     */
    private val totalRuns get() = if (settingsRepository.mathhammerHighComplexity.value) 15000 else 1000

    /** Sets the full unit list for dropdown selection. Auto-selects the first unit. */
    fun setUnits(units: List<GenericUnit>, gameSystem: GameSystem) {
        when (gameSystem) {
            GameSystem.warhammerAgeOfSigmar -> {
                val aosUnits = units.filterIsInstance<WAOSUnit>()
                // copy() leaves every field not named here as it was, so defender values set under
                // a previous system carry over.
                _state.value = _state.value.copy(
                    gameSystem = gameSystem,
                    units = aosUnits,
                    selectedUnit = aosUnits.firstOrNull(),
                    save = 4,
                    defenderHealth = 2,
                    ward = null,
                    mathhammerAoSPresets = GetMathhammerPresetsUseCase().aoSPresets
                )
            }
            GameSystem.warhammerAgeOfSigmar4thEdition -> {
                val aosUnits = units.filterIsInstance<WAOS4eUnit>()
                _state.value = _state.value.copy(
                    gameSystem = gameSystem,
                    units = aosUnits,
                    selectedUnit = aosUnits.firstOrNull(),
                    save = 4,
                    defenderHealth = 2,
                    ward = null,
                    mathhammerAoSPresets = GetMathhammerPresetsUseCase().aoSPresets
                )
            }
            // 9th edition reuses the 10th edition defender presets.
            GameSystem.warhammer40k9thEdition -> {
                val w40kUnits = units.filterIsInstance<W40k9eUnit>()
                _state.value = _state.value.copy(
                    gameSystem = gameSystem,
                    units = w40kUnits,
                    selectedUnit = w40kUnits.firstOrNull(),
                    mathhammerWPresets = GetMathhammerPresetsUseCase().w40k10ePresets
                )
            }
            GameSystem.warhammerTheHorusHeresy2ndEdition -> {
                val hh2eUnits = units.filterIsInstance<WHH2eUnit>()
                _state.value = _state.value.copy(
                    gameSystem = gameSystem,
                    units = hh2eUnits,
                    selectedUnit = hh2eUnits.firstOrNull(),
                    toughness = 4,
                    save = 3,
                    mathhammerWPresets = GetMathhammerPresetsUseCase().w40k10ePresets
                )
            }
            GameSystem.warcry -> {
                val wcUnits = units.filterIsInstance<WCUnit>()
                _state.value = _state.value.copy(
                    gameSystem = gameSystem,
                    units = wcUnits,
                    selectedUnit = wcUnits.firstOrNull(),
                    toughness = 4
                )
            }
            GameSystem.killTeam2ndEdition -> {
                val ktUnits = units.filterIsInstance<KT2eUnit>()
                _state.value = _state.value.copy(
                    gameSystem = gameSystem,
                    units = ktUnits,
                    selectedUnit = ktUnits.firstOrNull(),
                    save = 3
                )
            }
            GameSystem.aeronauticaImperialis -> {
                val aiUnits = units.filterIsInstance<AIUnit>()
                _state.value = _state.value.copy(
                    gameSystem = gameSystem,
                    units = aiUnits,
                    selectedUnit = aiUnits.firstOrNull(),
                    aiRange = "short"
                )
            }
            else -> {
                // Any system not listed above is treated as 40k 10th edition, and the stored
                // gameSystem is overwritten to match, not kept as passed.
                val w40kUnits = units.filterIsInstance<W40k10eUnit>()
                _state.value = _state.value.copy(
                    gameSystem = GameSystem.warhammer40k10thEdition,
                    units = w40kUnits,
                    selectedUnit = w40kUnits.firstOrNull(),
                    mathhammerWPresets = GetMathhammerPresetsUseCase().w40k10ePresets
                )
            }
        }
        // The recalculation is skipped when the filtered list is empty, so the previous results
        // stay in state.
        if (_state.value.selectedUnit != null) recalculate()
    }

    /**
     * No check is made against the current game system, and computeResults picks the calculation
     * from the unit's own type.
     */
    fun selectUnit(unit: GenericUnit) {
        _state.value = _state.value.copy(selectedUnit = unit)
        recalculate()
    }

    /**
     * The values are copied into the editable fields and the preset is recorded. Any manual edit
     * to one of these fields clears the selection again.
     */
    fun applyW40kPreset(preset: W40k10ePreset) {
        _state.value = _state.value.copy(
            toughness = preset.toughness,
            save = preset.save,
            invulnerableSave = preset.invulnerableSave,
            defenderHealth = preset.health,
            selectedW40kPreset = preset
        )
        recalculate()
    }

    /**
     * An AoS preset carries no toughness, so toughness keeps its current value.
     */
    fun applyAosPreset(preset: AoSMathhammerPreset) {
        _state.value = _state.value.copy(
            save = preset.save,
            ward = preset.ward,
            defenderHealth = preset.health,
            selectedAoSPreset = preset
        )
        recalculate()
    }

    /**
     * At least one model always attacks. Both preset selections are cleared because either may
     * have set the model-dependent health.
     */
    fun setNumberOfModels(value: Int) {
        _state.value = _state.value.copy(
            numberOfModels = value.coerceAtLeast(1),
            selectedW40kPreset = null,
            selectedAoSPreset = null
        )
        recalculate()
    }

    fun setToughness(value: Int) {
        // Only the 40k preset is cleared, since AoS presets do not set toughness.
        _state.value = _state.value.copy(toughness = value.coerceIn(1, 20), selectedW40kPreset = null)
        recalculate()
    }

    fun setSave(value: Int) {
        // Saves are kept between 2 and 7.
        _state.value = _state.value.copy(
            save = value.coerceIn(2, 7),
            selectedW40kPreset = null,
            selectedAoSPreset = null
        )
        recalculate()
    }

    fun setInvulnerableSave(value: Int?) {
        // Null means no invulnerable save. The value is stored without a range check.
        _state.value = _state.value.copy(invulnerableSave = value, selectedW40kPreset = null)
        recalculate()
    }

    fun setWard(value: Int?) {
        // Null means no ward, and the value is stored without a range check.
        _state.value = _state.value.copy(ward = value, selectedAoSPreset = null)
        recalculate()
    }

    fun setDefenderHealth(value: Int) {
        // Health never drops below 1.
        _state.value = _state.value.copy(
            defenderHealth = value.coerceAtLeast(1),
            selectedW40kPreset = null,
            selectedAoSPreset = null
        )
        recalculate()
    }

    fun setDefenderReducesAPBy(value: Int?) {
        _state.value = _state.value.copy(defenderReducesAPBy = value, selectedW40kPreset = null)
        recalculate()
    }

    fun setDefenderReducesDamageBy(value: Int?) {
        _state.value = _state.value.copy(defenderReducesDamageBy = value, selectedW40kPreset = null)
        recalculate()
    }

    fun setMeleeCover(value: Int) {
        // Cover is a 0/1 flag passed as an Int, and values outside that range are clamped.
        _state.value = _state.value.copy(meleeCover = value.coerceIn(0, 1))
        recalculate()
    }

    fun setRangedCover(value: Int) {
        _state.value = _state.value.copy(rangedCover = value.coerceIn(0, 1))
        recalculate()
    }

    fun setHitRollRuleType(value: HitRuleType) {
        _state.value = _state.value.copy(hitRollRuleType = value)
        recalculate()
    }

    fun setWoundRollRuleType(value: WoundRuleType) {
        _state.value = _state.value.copy(woundRollRuleType = value)
        recalculate()
    }

    fun setTargetWithinHalfDistance(value: Boolean) {
        _state.value = _state.value.copy(targetWithinHalfDistance = value)
        recalculate()
    }

    fun setKtDefenderAttacks(value: Int) {
        // Kill Team defender inputs are clamped: attacks 1–8, weapon skill 2–6, defence 1–6.
        _state.value = _state.value.copy(ktDefenderAttacks = value.coerceIn(1, 8))
        recalculate()
    }

    fun setKtDefenderWeaponSkill(value: Int) {
        _state.value = _state.value.copy(ktDefenderWeaponSkill = value.coerceIn(2, 6))
        recalculate()
    }

    fun setKtDefenderDefence(value: Int) {
        _state.value = _state.value.copy(ktDefenderDefence = value.coerceIn(1, 6))
        recalculate()
    }

    /**
     * Only "medium" and "long" are recognised when the results are computed, and any other string
     * reads as short range.
     */
    fun setAiRange(value: String) {
        _state.value = _state.value.copy(aiRange = value)
        recalculate()
    }

    private fun recalculate() {
        val s = _state.value
        // With no unit selected nothing is computed and isCalculating is left unchanged.
        val unit = s.selectedUnit ?: return
        // isCalculating is set before the job starts so the busy state is visible straight away.
        _state.value = s.copy(isCalculating = true)
        // Each call launches its own job and earlier jobs are not cancelled, so whichever job
        // finishes last writes the results and clears isCalculating. The state is read again
        // inside the job, so edits made between launch and start are included, but the unit is the
        // one captured above.
        scope.launch {
            // The simulation runs on Dispatchers.Default, so a 15000-run pass per weapon does not
            // block the caller's thread.
            val results = computeResults(unit, _state.value)
            _state.value = _state.value.copy(isCalculating = false, results = results)
        }
    }

    /**
     * Dispatch goes by the unit's runtime class, not by state.gameSystem. An unrecognised unit
     * type yields an empty result list.
     */
    private fun computeResults(unit: GenericUnit, s: DesktopMathhammerState): List<MathhammerWeaponResult> {
        return when (unit) {
            is WAOSUnit -> computeAoS3eResults(unit, s)
            is WAOS4eUnit -> computeAoS4eResults(unit, s)
            is W40k10eUnit -> computeW40kResults(unit, s)
            is W40k9eUnit -> computeW40k9eResults(unit, s)
            is WHH2eUnit -> computeHH2eResults(unit, s)
            is WCUnit -> computeWarcryResults(unit, s)
            is KT2eUnit -> computeKT2eResults(unit, s)
            is AIUnit -> computeAIResults(unit, s)
            else -> emptyList()
        }
    }

    // ─── Warhammer 40k 10th ───────────────────────────────────────────────────

    private fun computeW40kResults(unit: W40k10eUnit, s: DesktopMathhammerState): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()
        // REROLL_1S maps to 1 and REROLL_ALL to 6. Every other rule type, including AUTO_HIT, maps
        // to -1, and AUTO_HIT reaches the engine only through hitAutoSuccess.
        val hitRerollValue = when (s.hitRollRuleType) {
            HitRuleType.REROLL_1S -> 1
            HitRuleType.REROLL_ALL -> 6
            else -> -1
        }
        // Wound rules use the same mapping as hit rules, and there is no auto-wound flag.
        val woundRerollValue = when (s.woundRollRuleType) {
            WoundRuleType.REROLL_1S -> 1
            WoundRuleType.REROLL_ALL -> 6
            else -> -1
        }
        for (weapon in unit.allWeapons) {
            val isMelee = weapon.classification == W40k10eWeaponType.Melee
            val hitValue = if (isMelee) {
                // "3+" parses to 3. A weapon whose skill is "*" or unreadable is left out of the
                // results entirely, not shown with zeroes.
                weapon.weaponSkill.replace("+", "").toIntOrNull() ?: continue
            } else {
                weapon.ballisticsSkill?.replace("+", "")?.takeIf { it != "*" }?.toIntOrNull() ?: continue
            }
            val strengthValue = weapon.strength.toIntOrNull() ?: continue
            // An unreadable AP is simulated as 0 instead of dropping the weapon.
            val weaponAp = weapon.armourPenetration.toIntOrNull() ?: 0
            val weaponAttacks = try {
                // Attacks are normalised through Mathhammer.formula before the engine sees them. A
                // formula it cannot parse skips the weapon.
                Mathhammer.formula(weapon.attacks).toString()
            } catch (_: Exception) { continue }
            // Melee and ranged weapons read separate cover flags, so one unit can be in cover
            // against one profile and not the other.
            val cover = if (isMelee) s.meleeCover else s.rangedCover
            // A failure inside the simulation drops only this weapon, and the other weapons are
            // still computed.
            val detailedResults = try {
                Mathhammer().averageSuccessesDetailed40K(
                    numRuns = totalRuns,
                    params = Warhammer40KFlowParams(
                        numberOfAttacks = weaponAttacks,
                        numberOfModelsAttacking = s.numberOfModels,
                        toHit = hitValue,
                        hitRerollValue = hitRerollValue,
                        hitAutoSuccess = s.hitRollRuleType == HitRuleType.AUTO_HIT,
                        woundRerollValue = woundRerollValue,
                        strength = strengthValue,
                        armourPenetration = weaponAp,
                        damageValue = weapon.damage,
                        targetToughness = s.toughness,
                        targetSaveValue = s.save,
                        targetInCover = cover,
                        targetLeaderReducesAP = s.defenderReducesAPBy,
                        targetLeaderReducesDamage = s.defenderReducesDamageBy,
                        targetInvulnerableSave = s.invulnerableSave,
                        targetHealth = s.defenderHealth
                    )
                )
            } catch (_: Exception) { continue }

            val sortedCriticalHitsResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.criticalHitsResults)
            val shouldShowCriticalHits = MathhammerChartHelper.shouldShowCriticalHits(unit.gameSystem)

            val sortedWastedDamageResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.unallocatedDamageResults)
            var wastedDamage = 0.0
            // This is the expected wasted damage, with each bucket's percentage weighted by its
            // value. For example, 2 wasted in 25% of runs and 1 wasted in 50% gives 2×0.25 + 1×0.5
            // = 1.0.
            sortedWastedDamageResults.forEach { wastedDamage += it.first.toDouble() * (it.second.toDouble() / 100.0) }

            val sortedDamageResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.damageResults)
            val damageFacts = mutableListOf<String>()
            damageFacts.addAll(MathhammerChartHelper.generateFacts(sortedDamageResults, "damage", sortedCriticalHitsResults, shouldShowCriticalHits))
            // The 0.01 threshold keeps near-zero expectations out of the facts. The same line is
            // appended to both the damage and the models-killed lists.
            if (wastedDamage > 0.01) {
                val formatted = "%.1f".format(wastedDamage)
                damageFacts.add("Average wasted damage: **$formatted**")
            }

            val sortedModelsKilledResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.modelsKilledResults)
            val modelsKilledFacts = mutableListOf<String>()
            modelsKilledFacts.addAll(MathhammerChartHelper.generateFacts(sortedModelsKilledResults, "models killed", sortedCriticalHitsResults, shouldShowCriticalHits))
            if (wastedDamage > 0.01) {
                val formatted = "%.1f".format(wastedDamage)
                modelsKilledFacts.add("Average wasted damage: **$formatted**")
            }

            // Skipped weapons leave no entry, so the list can be shorter than the unit's weapon
            // list or empty.
            results += MathhammerWeaponResult(
                weaponName = weapon.name,
                isMelee = isMelee,
                damageResults = sortedDamageResults,
                damageFacts = damageFacts,
                modelsKilledResults = sortedModelsKilledResults,
                modelsKilledFacts = modelsKilledFacts
            )
        }
        return results
    }

    // ─── Warhammer 40k 9th ───────────────────────────────────────────────────

    private fun computeW40k9eResults(unit: W40k9eUnit, s: DesktopMathhammerState): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()
        val hitRerollValue = when (s.hitRollRuleType) {
            HitRuleType.REROLL_1S -> 1
            HitRuleType.REROLL_ALL -> 6
            else -> -1
        }
        val woundRerollValue = when (s.woundRollRuleType) {
            WoundRuleType.REROLL_1S -> 1
            WoundRuleType.REROLL_ALL -> 6
            else -> -1
        }
        // All 9th edition hit, strength and melee attack values come from a single model profile,
        // the first base model or else the first extra model. Without either, every weapon is
        // skipped.
        val model = unit.baseModels.firstOrNull() ?: unit.extraModels.firstOrNull()
        for (weapon in unit.allWeapons) {
            val isMelee = weapon.classification == W40k9eWeaponType.Melee
            val hitValue: Int
            val strengthValue: Int
            val weaponAttacks: String
            if (!isMelee) {
                val baseToHit = model?.modelProfile?.ballisticSkill?.replace("+", "")?.takeIf { it != "*" }?.toIntOrNull() ?: continue
                hitValue = baseToHit
                strengthValue = weapon.strength.toIntOrNull() ?: continue
                val rawAttacks = weapon.numberOfAttacks ?: continue
                // Only a plain numeric attack count is doubled at half range, so "2" becomes "4".
                // A dice expression such as "D6" is passed unchanged.
                weaponAttacks = if (weapon.classification == W40k9eWeaponType.Rapidfire && s.targetWithinHalfDistance) {
                    rawAttacks.toIntOrNull()?.times(2)?.toString() ?: rawAttacks
                } else if (weapon.classification == W40k9eWeaponType.Dakka) {
                    val parts = rawAttacks.split("/")
                    if (parts.size == 2) {
                        if (s.targetWithinHalfDistance) parts[0] else parts[1]
                    } else rawAttacks
                } else rawAttacks
            } else {
                // Melee attacks come from the model profile, not the weapon, and are normalised
                // through Mathhammer.formula. A formula that fails to parse skips the weapon.
                val modelForMelee = model ?: continue
                val attacks = modelForMelee.modelProfile?.attacks ?: continue
                weaponAttacks = try {
                    Mathhammer.formula(attacks).toString()
                } catch (_: Exception) { continue }
                val modelStr = modelForMelee.modelProfile?.strength?.toIntOrNull() ?: continue
                val modelWs = modelForMelee.modelProfile?.weaponSkill?.replace("+", "")?.toIntOrNull() ?: continue
                hitValue = modelWs
                // Strength is resolved against the first model's profile. "User" or "U", in any
                // case, takes the model's strength as is. A plain number replaces it. "x2" on a
                // strength 4 model gives 8, and an unreadable multiplier falls back to 1. Any
                // other form drops the weapon.
                strengthValue = when {
                    weapon.strength.lowercase() == "user" || weapon.strength.lowercase() == "u" -> modelStr
                    weapon.strength.toIntOrNull() != null -> weapon.strength.toInt()
                    weapon.strength.startsWith("+") -> modelStr + (weapon.strength.replace("+","").toIntOrNull() ?: 0)
                    weapon.strength.startsWith("x") -> modelStr * (weapon.strength.replace("x","").toIntOrNull() ?: 1)
                    weapon.strength.startsWith("-") -> modelStr - (weapon.strength.replace("-","").toIntOrNull() ?: 0)
                    else -> continue
                }
            }
            val weaponAp = weapon.armourPenetration.toIntOrNull() ?: 0
            val cover = if (isMelee) s.meleeCover else s.rangedCover
            val detailedResults = try {
                Mathhammer().averageSuccessesDetailed40K(
                    numRuns = totalRuns,
                    params = Warhammer40KFlowParams(
                        numberOfAttacks = weaponAttacks,
                        numberOfModelsAttacking = s.numberOfModels,
                        toHit = hitValue,
                        hitRerollValue = hitRerollValue,
                        hitAutoSuccess = s.hitRollRuleType == HitRuleType.AUTO_HIT,
                        woundRerollValue = woundRerollValue,
                        strength = strengthValue,
                        armourPenetration = weaponAp,
                        damageValue = weapon.damage,
                        targetToughness = s.toughness,
                        targetSaveValue = s.save,
                        targetInCover = cover,
                        targetLeaderReducesAP = s.defenderReducesAPBy,
                        targetLeaderReducesDamage = s.defenderReducesDamageBy,
                        targetInvulnerableSave = s.invulnerableSave,
                        targetHealth = s.defenderHealth
                    )
                )
            } catch (_: Exception) { continue }

            val sortedCriticalHitsResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.criticalHitsResults)
            val shouldShowCriticalHits = MathhammerChartHelper.shouldShowCriticalHits(unit.gameSystem)

            val sortedWastedDamageResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.unallocatedDamageResults)
            var wastedDamage = 0.0
            sortedWastedDamageResults.forEach { wastedDamage += it.first.toDouble() * (it.second.toDouble() / 100.0) }

            val sortedDamageResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.damageResults)
            val damageFacts = mutableListOf<String>()
            damageFacts.addAll(MathhammerChartHelper.generateFacts(sortedDamageResults, "damage", sortedCriticalHitsResults, shouldShowCriticalHits))
            if (wastedDamage > 0.01) {
                val formatted = "%.1f".format(wastedDamage)
                damageFacts.add("Average wasted damage: **$formatted**")
            }

            val sortedModelsKilledResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.modelsKilledResults)
            val modelsKilledFacts = mutableListOf<String>()
            modelsKilledFacts.addAll(MathhammerChartHelper.generateFacts(sortedModelsKilledResults, "models killed", sortedCriticalHitsResults, shouldShowCriticalHits))
            if (wastedDamage > 0.01) {
                val formatted = "%.1f".format(wastedDamage)
                modelsKilledFacts.add("Average wasted damage: **$formatted**")
            }

            results += MathhammerWeaponResult(
                weaponName = weapon.name,
                isMelee = isMelee,
                damageResults = sortedDamageResults,
                damageFacts = damageFacts,
                modelsKilledResults = sortedModelsKilledResults,
                modelsKilledFacts = modelsKilledFacts
            )
        }
        return results
    }

    // ─── Warhammer Age of Sigmar 3rd ─────────────────────────────────────────

    private fun computeAoS3eResults(unit: WAOSUnit, s: DesktopMathhammerState): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()
        val hitRerollValue = when (s.hitRollRuleType) {
            HitRuleType.REROLL_1S -> 1
            HitRuleType.REROLL_ALL -> 6
            else -> -1
        }
        for (attack in unit.allAttacks) {
            // A damage of "*" has no fixed value to simulate, so the attack is skipped.
            if (attack.damage == "*") continue
            val hitValue = attack.toHit.replace("+", "").toIntOrNull() ?: continue
            val woundValue = attack.toWound.replace("+", "").toIntOrNull() ?: continue
            // The 3rd edition rend maps "-" to 0 by turning it into "0". "-2" becomes "02", which
            // parses to 2, so rend is always passed as a non-negative number, and anything
            // unreadable counts as 0.
            val rendValue = attack.rend.replace("-", "0").toIntOrNull()?.let { abs(it) } ?: 0
            val weaponAttacks = attack.attacks
            // A blank attacks string would give the engine nothing to roll, so the attack is
            // skipped.
            if (weaponAttacks.isBlank()) continue

            // AoS attacks all use meleeCover and are all reported with isMelee false. A blank
            // damage value is simulated as "1".
            val detailedResults = try {
                Mathhammer().averageSuccessesDetailedAoS(
                    numRuns = totalRuns,
                    params = WarhammerAgeOfSigmarFlowParams(
                        numberOfModels = s.numberOfModels,
                        numberOfAttacks = weaponAttacks,
                        toHit = hitValue,
                        hitRerollValue = hitRerollValue,
                        hitAutoSuccess = s.hitRollRuleType == HitRuleType.AUTO_HIT,
                        toWound = woundValue,
                        weaponRend = rendValue,
                        attackDamage = attack.damage.ifBlank { "1" },
                        targetSave = s.save,
                        targetInCover = s.meleeCover,
                        targetWard = s.ward,
                        targetHealth = s.defenderHealth
                    )
                )
            } catch (_: Exception) { continue }

            val shouldShowCriticalHits = MathhammerChartHelper.shouldShowCriticalHits(GameSystem.warhammerAgeOfSigmar)
            val sortedCriticalHitsResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.criticalHitsResults)
            val sortedDamageResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.damageResults)
            val damageFacts = MathhammerChartHelper.generateFacts(sortedDamageResults, "damage", sortedCriticalHitsResults, shouldShowCriticalHits)
            val sortedModelsKilledResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.modelsKilledResults)
            val modelsKilledFacts = MathhammerChartHelper.generateFacts(sortedModelsKilledResults, "models killed", sortedCriticalHitsResults, shouldShowCriticalHits)

            results += MathhammerWeaponResult(
                weaponName = attack.name,
                isMelee = false,
                damageResults = sortedDamageResults,
                damageFacts = damageFacts,
                modelsKilledResults = sortedModelsKilledResults,
                modelsKilledFacts = modelsKilledFacts
            )
        }
        return results
    }

    // ─── Warhammer Age of Sigmar 4th ─────────────────────────────────────────

    private fun computeAoS4eResults(unit: WAOS4eUnit, s: DesktopMathhammerState): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()
        val hitRerollValue = when (s.hitRollRuleType) {
            HitRuleType.REROLL_1S -> 1
            HitRuleType.REROLL_ALL -> 6
            else -> -1
        }
        for (attack in unit.allAttacks) {
            val hitValue = attack.toHit.replace("+", "").toIntOrNull() ?: continue
            val woundValue = attack.toWound.replace("+", "").toIntOrNull() ?: continue
            // In 4th edition the minus sign is stripped instead, so "-1" gives 1 and a bare "-"
            // leaves an empty string, which falls back to 0.
            val rendValue = attack.rend.replace("-", "").toIntOrNull()?.let { abs(it) } ?: 0
            val weaponAttacks = attack.attacks
            if (weaponAttacks.isBlank()) continue

            val detailedResults = try {
                Mathhammer().averageSuccessesDetailedAoS(
                    numRuns = totalRuns,
                    params = WarhammerAgeOfSigmar4eFlowParams(
                        numberOfModels = s.numberOfModels,
                        numberOfAttacks = weaponAttacks,
                        toHit = hitValue,
                        hitRerollValue = hitRerollValue,
                        hitAutoSuccess = s.hitRollRuleType == HitRuleType.AUTO_HIT,
                        toWound = woundValue,
                        weaponRend = rendValue,
                        attackDamage = attack.damage.ifBlank { "1" },
                        targetSave = s.save,
                        targetInCover = s.meleeCover,
                        targetWard = s.ward,
                        targetHealth = s.defenderHealth
                    )
                )
            } catch (_: Exception) { continue }

            val shouldShowCriticalHits = MathhammerChartHelper.shouldShowCriticalHits(unit.gameSystem)
            val sortedCriticalHitsResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.criticalHitsResults)
            val sortedDamageResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.damageResults)
            val damageFacts = MathhammerChartHelper.generateFacts(sortedDamageResults, "damage", sortedCriticalHitsResults, shouldShowCriticalHits)
            val sortedModelsKilledResults = MathhammerChartHelper.mapResults(totalRuns, detailedResults.modelsKilledResults)
            val modelsKilledFacts = MathhammerChartHelper.generateFacts(sortedModelsKilledResults, "models killed", sortedCriticalHitsResults, shouldShowCriticalHits)

            results += MathhammerWeaponResult(
                weaponName = attack.name,
                isMelee = false,
                damageResults = sortedDamageResults,
                damageFacts = damageFacts,
                modelsKilledResults = sortedModelsKilledResults,
                modelsKilledFacts = modelsKilledFacts
            )
        }
        return results
    }

    // ─── Warhammer: The Horus Heresy 2nd ─────────────────────────────────────

    private fun computeHH2eResults(unit: WHH2eUnit, s: DesktopMathhammerState): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()
        val hitRerollValue = when (s.hitRollRuleType) {
            HitRuleType.REROLL_1S -> 1
            HitRuleType.REROLL_ALL -> 6
            else -> -1
        }
        val model = unit.baseModels.firstOrNull() ?: unit.extraModels.firstOrNull()
        for (weapon in unit.allWeapons) {
            // Only ranged weapons are simulated for Horus Heresy. Damage is fixed at "1" and only
            // the damage chart is filled.
            if (weapon.classification == WHH2eWeaponType.Melee) continue
            val hitValue = model?.modelProfile?.ballisticSkill?.replace("+", "")?.takeIf { it != "*" }?.toIntOrNull() ?: continue
            val weaponAttacks = weapon.numberOfAttacks ?: continue
            val strengthValue = weapon.strength.toIntOrNull() ?: continue
            val weaponAp = weapon.armourPenetration.toIntOrNull() ?: 0
            // Rapid fire doubles only numeric shot counts, the same as in 9th edition.
            val effectiveAttacks = if (weapon.classification == WHH2eWeaponType.Rapidfire && s.targetWithinHalfDistance) {
                weaponAttacks.toIntOrNull()?.times(2)?.toString() ?: weaponAttacks
            } else weaponAttacks

            val averageSuccesses = try {
                Mathhammer().averageSuccesses(totalRuns, HorusHeresyFlowParams(
                    numberOfShots = effectiveAttacks,
                    numberOfModelsAttacking = s.numberOfModels,
                    toHit = hitValue.toString(),
                    hitRerollValue = hitRerollValue,
                    strength = strengthValue,
                    armourPenetration = weaponAp,
                    damage = "1",
                    toughness = s.toughness,
                    save = s.save,
                    targetInCover = s.rangedCover
                ))
            } catch (_: Exception) { continue }

            val sortedResults = MathhammerChartHelper.mapResults(totalRuns, averageSuccesses)
            val facts = MathhammerChartHelper.generateFacts(sortedResults)
            val shouldShowCriticalHits = MathhammerChartHelper.shouldShowCriticalHits(GameSystem.warhammerTheHorusHeresy2ndEdition)
            results += MathhammerWeaponResult(
                weaponName = weapon.name,
                isMelee = false,
                damageResults = sortedResults,
                damageFacts = facts,
                modelsKilledResults = emptyList(),
                modelsKilledFacts = emptyList()
            )
        }
        return results
    }

    // ─── Warcry ───────────────────────────────────────────────────────────────

    private fun computeWarcryResults(unit: WCUnit, s: DesktopMathhammerState): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()
        for (weapon in unit.allWeapons) {
            // Warcry weapons need plain integer attacks and strength, and no conditions are
            // applied.
            val weaponAttacks = weapon.attacks.toIntOrNull() ?: continue
            val weaponStrength = weapon.strength.toIntOrNull() ?: continue
            val averageSuccesses = try {
                Mathhammer().averageSuccesses(totalRuns, WarcryFlowParams(
                    numberOfAttacks = weaponAttacks,
                    strength = weaponStrength,
                    toughness = s.toughness,
                    damage = weapon.damage,
                    conditions = ""
                ))
            } catch (_: Exception) { continue }
            val sortedResults = MathhammerChartHelper.mapResults(totalRuns, averageSuccesses)
            val facts = MathhammerChartHelper.generateFacts(sortedResults)
            results += MathhammerWeaponResult(
                weaponName = weapon.name,
                isMelee = false,
                damageResults = sortedResults,
                damageFacts = facts,
                modelsKilledResults = emptyList(),
                modelsKilledFacts = emptyList()
            )
        }
        return results
    }

    // ─── Kill Team 2nd ───────────────────────────────────────────────────────

    private fun computeKT2eResults(unit: KT2eUnit, s: DesktopMathhammerState): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()
        for (weapon in unit.weapons) {
            val weaponAttacks = weapon.attacks.toIntOrNull() ?: continue
            val bsws = weapon.ballisticSlashWeaponSkill.replace("+", "").toIntOrNull() ?: continue
            // A damage of "*" cannot be simulated, so the weapon is skipped.
            if (weapon.damage == "*") continue

            // The defender for melee is described by the ktDefender attack and weapon skill
            // fields. For ranged it is ktDefenderDefence plus save.
            val averageSuccesses = try {
                if (weapon.melee) {
                    Mathhammer().averageSuccesses(totalRuns, KillteamMeleeFlowParams(
                        numberOfAttacks = weaponAttacks,
                        weaponSkill = bsws,
                        strength = weapon.damage,
                        rules = weapon.specialRules,
                        defenderAttacks = s.ktDefenderAttacks,
                        defenderWeaponSkill = s.ktDefenderWeaponSkill
                    ))
                } else {
                    Mathhammer().averageSuccesses(totalRuns, KillteamRangedFlowParams(
                        numberOfAttacks = weaponAttacks,
                        ballisticSkill = bsws,
                        toughness = weapon.damage,
                        rules = weapon.specialRules,
                        defence = s.ktDefenderDefence,
                        armour = s.save
                    ))
                }
            } catch (_: Exception) { continue }

            val sortedResults = MathhammerChartHelper.mapResults(totalRuns, averageSuccesses)
            val facts = MathhammerChartHelper.generateFacts(sortedResults)
            results += MathhammerWeaponResult(
                weaponName = weapon.name,
                isMelee = weapon.melee,
                damageResults = sortedResults,
                damageFacts = facts,
                modelsKilledResults = emptyList(),
                modelsKilledFacts = emptyList()
            )
        }
        return results
    }

    // ─── Aeronautica Imperialis ───────────────────────────────────────────────

    private fun computeAIResults(unit: AIUnit, s: DesktopMathhammerState): List<MathhammerWeaponResult> {
        val results = mutableListOf<MathhammerWeaponResult>()
        // "short" and any unrecognised value both use the first band.
        val rangeIndex = when (s.aiRange) {
            "medium" -> 1
            "long" -> 2
            else -> 0
        }
        for (weapon in unit.allWeapons) {
            // A trailing "+" is stripped, so "4+" gives 4. The to-hit value is always 5 for every
            // weapon.
            val damageValue = weapon.damage.replace("+", "").toIntOrNull() ?: continue
            // FPR holds one firepower value per range band separated by dashes. With "4-2-1" at
            // medium range this gives 2. A profile lacking the chosen band skips the weapon.
            val fpr = weapon.FPR.split("-").getOrNull(rangeIndex) ?: continue
            val numberOfAttacks = fpr.toIntOrNull() ?: continue

            val averageSuccesses = try {
                Mathhammer().averageSuccesses(totalRuns, AeronauticaImperialisFlowParams(
                    numberOfAttacks = numberOfAttacks,
                    toHit = 5,
                    toDamage = damageValue,
                    rules = weapon.special
                ))
            } catch (_: Exception) { continue }

            val sortedResults = MathhammerChartHelper.mapResults(totalRuns, averageSuccesses)
            val facts = MathhammerChartHelper.generateFacts(sortedResults)
            results += MathhammerWeaponResult(
                weaponName = weapon.name,
                isMelee = false,
                damageResults = sortedResults,
                damageFacts = facts,
                modelsKilledResults = emptyList(),
                modelsKilledFacts = emptyList()
            )
        }
        return results
    }
}
