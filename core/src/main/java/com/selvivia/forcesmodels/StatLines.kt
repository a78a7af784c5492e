package com.selvivia.forcesmodels

/** A model's characteristics in the shape of 40k 8th/9th edition and the Horus Heresy (M WS BS S T W I A Ld Sv). */
data class StatProfile(
    val name: String,
    val movement: String?,
    val weaponSkill: String?,
    val ballisticSkill: String?,
    val strength: String?,
    val toughness: String?,
    val wounds: String?,
    val initiative: String?,
    val attacks: String?,
    val leadership: String?,
    val save: String?,
) {
    companion object {
        /** A profile with a BS and no Range is a model's (weapons have a range). */
        fun from(p: GenericProfile): StatProfile? = if (p["BS"] == null || p["Range"] != null) null else StatProfile(
            name = p.name,
            movement = p["M", "Move"],
            weaponSkill = p["WS"],
            ballisticSkill = p["BS"],
            strength = p["S"],
            toughness = p["T"],
            wounds = p["W"],
            initiative = p["I"],
            attacks = p["A"],
            leadership = p["Ld"],
            save = p["Save", "Sv"],
        )
    }
}

/** [count] models of one kind, with their characteristics when the roster has them. */
data class StatModel(val name: String, val count: Int, val modelProfile: StatProfile?)

/** A weapon whose "Type" gives its [classification] and shots, e.g. "Rapid Fire 1", "Heavy D6" or "Melee". */
data class TypedWeapon<T : Enum<T>>(
    val name: String,
    val range: String,
    val classification: T,
    /** The shots ("2", "D6", Dakka "4/2"); null for melee weapons, which use the model's attacks. */
    val numberOfAttacks: String?,
    val strength: String,
    val armourPenetration: String,
    val damage: String,
    val abilities: String,
)

/** The unit's model selections, each with its own stat profile, else the unit's profile of its name or its only one. */
fun GenericUnit.baseModels(): List<StatModel> {
    val stats = profiles.mapNotNull(StatProfile::from)
    return selection.selectionTree().filter { it.type == "model" }.map { s ->
        val own = s.profiles.asSequence().toProfiles().firstNotNullOfOrNull(StatProfile::from)
        StatModel(s.name, s.number.toIntOrNull() ?: 1, own ?: stats.firstOrNull { it.name == s.name } ?: stats.singleOrNull())
    }.toList()
}

/** The stat profiles no base model uses, one model each. */
fun GenericUnit.extraModels(base: List<StatModel>): List<StatModel> = profiles.mapNotNull(StatProfile::from)
    .filter { p -> base.none { it.modelProfile == p } }
    .map { StatModel(it.name, 1, it) }

private val SHOTS = Regex("""\d*D?\d+([+-]\d+)?(/\d+)?""", RegexOption.IGNORE_CASE)

/** Weapons with a Range and a Type; a type matching no entry of [T] (ignoring spaces and case) is [other]. */
inline fun <reified T : Enum<T>> GenericUnit.typedWeapons(other: T): List<TypedWeapon<T>> =
    profiles.mapNotNull { p -> p["Type"]?.let { type -> p["Range"]?.let { range -> typedWeapon(p, type, range, enumValues<T>().toList(), other) } } }

fun <T : Enum<T>> typedWeapon(p: GenericProfile, type: String, range: String, kinds: List<T>, other: T): TypedWeapon<T> {
    val lead = type.substringBefore(',').trim()
    val shots = lead.substringAfterLast(' ', "").takeIf { SHOTS.matches(it) }
    val kind = (if (shots != null) lead.substringBeforeLast(' ') else lead).replace(" ", "").replace("-", "")
    val melee = kinds.firstOrNull { it.name == "Melee" }?.takeIf { range.equals("Melee", ignoreCase = true) }
    val classification = melee ?: kinds.firstOrNull { kind.startsWith(it.name, ignoreCase = true) } ?: other
    return TypedWeapon(
        name = p.name,
        range = range,
        classification = classification,
        numberOfAttacks = shots ?: "1".takeIf { classification.name != "Melee" },
        strength = p["S", "Strength"] ?: "",
        armourPenetration = p["AP"] ?: "0",
        damage = p["D", "Damage"] ?: "1",
        abilities = p["Abilities", "Special Rules"]?.takeUnless { it == "-" } ?: "",
    )
}
