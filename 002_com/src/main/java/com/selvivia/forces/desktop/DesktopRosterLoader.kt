package com.selvivia.forces.desktop

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericForce
import com.selvivia.forcesmodels.adeptustitanicus.ATForce
import com.selvivia.forcesmodels.aeronauticaimperialis.AIForce
import com.selvivia.forcesmodels.battlefleetgothic.BFGForce
import com.selvivia.forcesmodels.bloodbowl.BBForce
import com.selvivia.forcesmodels.killteam2e.KT2eForce
import com.selvivia.forcesmodels.killteam3e.KT3eForce
import com.selvivia.forcesmodels.middleearth.MEForce
import com.selvivia.forcesmodels.warcry.WCForce
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eForce
import com.selvivia.forcesmodels.warhammer40k9e.W40k9eForce
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSForce
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eForce
import com.selvivia.forcesmodels.warhammerarmiesproject.WAPForce
import com.selvivia.forcesmodels.warhammerlegionsimperialis.HHLIForce
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eForce
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eForce
import com.selvivia.forcesmodels.warhammertheoldworld.WTOWForce
import com.selvivia.forcesmodels.waroftheroihirrim.WRForce

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object DesktopRosterLoader {

    /**
     * Parses a .ros/.rosz/.zip/.json file and returns a fully enhanced force instance
     * (e.g. WHH3eForce, W40k10eForce).
     */
    fun load(filePath: String): ForceInterface {
        val file = File(filePath)
        val roster = parseRosterFromFile(file)

        // Names are matched by exact string, and several map to one type: both Middle-Earth
        // spellings give MEForce, 8th and 9th edition give W40k9eForce, and "wh40k-10e_main" and
        // the 10th Edition name give W40k10eForce. Any other name throws.
        return when(roster.gameSystemName) {
            "Warhammer Armies Project" -> WAPForce(roster)
            "Adeptus Titanicus 2018" -> ATForce(roster)
            "Warhammer Age of Sigmar: Warcry" -> WCForce(roster)
            "Age of Sigmar" -> WAOSForce(roster)
            "Horus Heresy: Legions Imperialis" -> HHLIForce(roster)
            "Horus Heresy 3rd Edition" -> WHH3eForce(roster)
            "Warhammer 40,000: Aeronautica Imperialis" -> AIForce(roster)
            "Warhammer 40,000 9th Edition" -> W40k9eForce(roster)
            "Age of Sigmar 4.0" -> WAOS4eForce(roster)
            "wh40k-10e_main" -> W40k10eForce(roster)
            "Horus Heresy (2022)" -> WHH2eForce(roster)
            "Middle-Earth Strategy Battle Game" -> MEForce(roster)
            "Middle-Earth Strategy Battle Game v2 - War of the Rohirrim" -> WRForce(roster)
            "Blood Bowl" -> BBForce(roster)
            "Middle Earth Strategy Battle Game" -> MEForce(roster)
            "Warhammer 40,000 10th Edition" -> W40k10eForce(roster)
            "Warhammer The Old World" -> WTOWForce(roster)
            "Warhammer 40,000 8th Edition" -> W40k9eForce(roster)
            "(HH V2) Horus Heresy (2022)" -> WHH2eForce(roster)
            "Warhammer 40,000: Kill Team (2021)" -> KT2eForce(roster)
            "Warhammer 40,000: Kill Team (2024)" -> KT3eForce(roster)
            "Battlefleet Gothic" -> BFGForce(roster)

            else -> {
                throw Exception("Game system not yet supported: ${roster.gameSystemName}")
            }
        }
    }

    /** Like [load] but falls back to [GenericForce] instead of throwing for unsupported systems. */
    fun loadAny(filePath: String): ForceInterface {
        val file = File(filePath)
        val roster = parseRosterFromFile(file)

        // This table must match the one in load, or the two methods will build different force
        // types for the same roster.
        return when(roster.gameSystemName) {
            "Warhammer Armies Project" -> WAPForce(roster)
            "Adeptus Titanicus 2018" -> ATForce(roster)
            "Warhammer Age of Sigmar: Warcry" -> WCForce(roster)
            "Age of Sigmar" -> WAOSForce(roster)
            "Horus Heresy: Legions Imperialis" -> HHLIForce(roster)
            "Horus Heresy 3rd Edition" -> WHH3eForce(roster)
            "Warhammer 40,000: Aeronautica Imperialis" -> AIForce(roster)
            "Warhammer 40,000 9th Edition" -> W40k9eForce(roster)
            "Age of Sigmar 4.0" -> WAOS4eForce(roster)
            "wh40k-10e_main" -> W40k10eForce(roster)
            "Horus Heresy (2022)" -> WHH2eForce(roster)
            "Middle-Earth Strategy Battle Game" -> MEForce(roster)
            "Middle-Earth Strategy Battle Game v2 - War of the Rohirrim" -> WRForce(roster)
            "Blood Bowl" -> BBForce(roster)
            "Middle Earth Strategy Battle Game" -> MEForce(roster)
            "Warhammer 40,000 10th Edition" -> W40k10eForce(roster)
            "Warhammer The Old World" -> WTOWForce(roster)
            "Warhammer 40,000 8th Edition" -> W40k9eForce(roster)
            "(HH V2) Horus Heresy (2022)" -> WHH2eForce(roster)
            "Warhammer 40,000: Kill Team (2021)" -> KT2eForce(roster)
            "Warhammer 40,000: Kill Team (2024)" -> KT3eForce(roster)
            "Battlefleet Gothic" -> BFGForce(roster)

            else -> GenericForce(roster)
        }
    }

    /**
     * Saves a roster to [filePath].
     */
    fun save(roster: RosterVO, filePath: String) {
        val file = File(filePath)
        val ext = file.extension.lowercase()
        // The extension check comes first so that only one encoder runs; any extension other than
        // json, rosz or zip is written as plain XML.
        if (ext == "json") {
            val json = BSParseK().encodeJson(roster)
            FileWriter(file).use { it.write(json) }
            return
        }
        val xml = BSParseK().encode(roster)
        when (ext) {
            "rosz", "zip" -> {
                // The temp file has a fixed name beside the target, so an existing "_temp.ros"
                // there is overwritten, and finally deletes it whether zipping succeeds or fails.
                val tempFile = File(file.parentFile, "_temp.ros")
                try {
                    FileWriter(tempFile).use { it.write(xml) }
                    zipFile(tempFile, file)
                } finally {
                    tempFile.delete()
                }
            }
            else -> FileWriter(file).use { it.write(xml) }
        }
    }

    private fun zipFile(source: File, target: File) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(target))).use { out ->
            FileInputStream(source).use { fi ->
                BufferedInputStream(fi).use { origin ->
                    val entry = ZipEntry("${target.nameWithoutExtension}.ros")
                    // The one entry is named after the target, so "army.rosz" holds "army.ros",
                    // which readFromZip finds again by its ".ros" suffix.
                    out.putNextEntry(entry)
                    origin.copyTo(out, 1024)
                }
            }
        }
    }

    private fun parseRosterFromFile(file: File): RosterVO {
        // The extension is lowercased before matching, so "ARMY.ROSZ" is accepted, while the error
        // message keeps the original case.
        return when (file.extension.lowercase()) {
            "ros" -> { BSParseK().decode(file.readText()) }
            "zip", "rosz" -> { BSParseK().decode(readFromZip(file)) }
            "json" -> { BSParseK().decodeJson(file.readText()) }
            else -> { throw Exception("Unsupported file type: ${file.extension}") }
        }
    }

    private fun readFromZip(zipFile: File): String {
        // Only the first non-directory ".ros" entry is read and any others are ignored; the
        // archive is closed even on the early return.
        ZipFile(zipFile).use { zip ->
            val entry = zip.entries().asSequence()
                .firstOrNull { !it.isDirectory && it.name.endsWith(".ros") }
                ?: throw Exception("No .ros file found inside archive")
            return zip.getInputStream(entry).bufferedReader().readText()
        }
    }
}
