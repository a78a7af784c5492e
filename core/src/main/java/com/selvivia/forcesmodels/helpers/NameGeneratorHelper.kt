/*
 * Builds random two-part names from fixed word lists. generate picks the fantasy or grimdark theme
 * by game system. It then picks two lists by category, using gender for characters, and joins one
 * random word from each. The injected Random drives both picks, so a seeded Random gives
 * repeatable names. Each theme stores its lists as space-separated strings, split into words when
 * the enum is built.
 */
package com.selvivia.forcesmodels.helpers

import com.selvivia.forcesmodels.GameSystem
import kotlin.random.Random

/** Random names for characters, squads, vehicles and ships, themed by game system. */
class NameGeneratorHelper(private val random: Random = Random.Default) {
    enum class Gender { male, female }

    /**
     * The getter is renamed for the JVM because the isGendered property getter and the
     * isGendered() function would otherwise share one JVM signature.
     */
    enum class NameCategory(val displayName: String, @get:JvmName("isGenderedValue") val isGendered: Boolean) {
        character("Character", true),
        squad("Squad", false),
        vehicle("Vehicle", false),
        ship("Ship", false),
        ;

        /** Older callers use the function form. */
        fun isGendered(): Boolean = isGendered
    }

    /** A name, or "" when [gameSystem]'s theme has none of [category] (e.g. ships in fantasy games). */
    fun generate(category: NameCategory, gender: Gender, gameSystem: GameSystem): String {
        // Every system outside FANTASY, including any new one, uses grimdark.
        val theme = if (gameSystem in FANTASY) Theme.fantasy else Theme.grimdark
        val (first, second) = when (category) {
            NameCategory.character -> (if (gender == Gender.male) theme.male else theme.female) to theme.surnames
            NameCategory.squad -> theme.squadWords to theme.squadNouns
            NameCategory.vehicle -> theme.vehicleNouns to theme.places
            NameCategory.ship -> theme.shipWords to theme.shipNouns
        }
        // Fantasy leaves the vehicle and ship lists at their empty defaults, so those categories
        // give "" for fantasy systems.
        if (first.isEmpty() || second.isEmpty()) return ""
        // Vehicles read like "Wrath of Kardan"; the other categories read like "Iron Talons".
        val joiner = if (category == NameCategory.vehicle) " of " else " "
        return first.random(random) + joiner + second.random(random)
    }

    private enum class Theme(
        male: String,
        female: String,
        surnames: String,
        squadWords: String,
        squadNouns: String,
        vehicleNouns: String = "",
        places: String = "",
        shipWords: String = "",
        shipNouns: String = "",
    ) {
        grimdark(
            male = "Castor Varro Tarkus Severus Lucan Draven Orrin Caddoc",
            female = "Aurelia Seraphine Ysolde Octavia Lyra Vesna Isolde Corva",
            surnames = "Vane Korr Thane Ashfall Kessler Morrow Halden Voss",
            squadWords = "Iron Ashen Crimson Silent Grim Ember Hollow Storm",
            squadNouns = "Talons Wardens Blades Lances Sentinels Hounds Spears Reapers",
            vehicleNouns = "Wrath Hammer Vigil Fury Bastion Judgement",
            places = "Kardan Solace Vheros Tessar Orlun Macharia",
            shipWords = "Unyielding Eternal Righteous Dauntless Sombre Relentless",
            shipNouns = "Vigil Lamentation Resolve Sanction Covenant Bulwark",
        ),
        fantasy(
            male = "Aldric Bran Gorvan Hrodi Ulfric Taren Corwin Edric",
            female = "Elowen Brynja Maela Sigrun Rowena Ilse Nessa Wenna",
            surnames = "Stormborn Ironhand Ashvale Blackthorn Oakheart Greymantle Ravensworn Goldleaf",
            squadWords = "Silver Oaken Thorn Raven Gilded Wild Grey Ember",
            squadNouns = "Guard Riders Shields Wolves Hunters Blades Company Spears",
        ),
        ;

        val male = male.words()
        val female = female.words()
        val surnames = surnames.words()
        val squadWords = squadWords.words()
        val squadNouns = squadNouns.words()
        val vehicleNouns = vehicleNouns.words()
        val places = places.words()
        val shipWords = shipWords.words()
        val shipNouns = shipNouns.words()
    }

    companion object {
        /**
         * One instance on Random.Default for callers that need no seed.
         */
        val shared = NameGeneratorHelper()

        private val FANTASY = setOf(
            GameSystem.warhammerAgeOfSigmar, GameSystem.warhammerAgeOfSigmar4thEdition, GameSystem.warcry,
            GameSystem.warhammerTheOldWorld, GameSystem.warhammerArmiesProject, GameSystem.bloodBowl,
            GameSystem.middleEarth, GameSystem.middleEarthWarOfTheRohirrim,
        )

        /**
         * "".split(' ') gives [""], so dropping empty pieces makes an empty default give an empty
         * list.
         */
        private fun String.words() = split(' ').filter { it.isNotEmpty() }
    }
}
