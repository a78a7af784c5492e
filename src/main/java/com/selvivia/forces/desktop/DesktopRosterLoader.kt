/*
 * Reads roster files into ForceInterface objects and writes RosterVO values back to disk, choosing
 * the format from the file extension. Both load paths share parseRosterFromFile and differ only in
 * the factory call. Saving writes JSON, a zipped .ros or a plain .ros file. Archives are written
 * through a temporary file beside the target, and on reading, the first .ros entry is used.
 */
package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.RosterForceFactory
import com.selvivia.forcesmodels.RosterParser
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.sequences.asSequence

object DesktopRosterLoader {

    /**
     * Loads a roster file and returns a fully formed ForceInterface.
     * Use loadAny() to get a force for any game system.
     */
    fun load(filePath: String): ForceInterface {
        val file = File(filePath)
        val roster = parseRosterFromFile(file)
        return RosterForceFactory.create(roster)
    }

    /**
     * Loads a roster file and returns a ForceInterface for any game system.
     */
    fun loadAny(filePath: String): ForceInterface {
        val file = File(filePath)
        val roster = parseRosterFromFile(file)
        return RosterForceFactory.createOrGeneric(roster)
    }

    /**
     * Saves a RosterVO to a .json file, a .rosz/.zip archive, or a plain .ros file.
     */
    fun save(roster: RosterVO, filePath: String) {
        val file = File(filePath)
        // The extension is lowercased, so "ROSZ" takes the same branch as "rosz". Any extension
        // other than json, rosz or zip is written as plain .ros.
        val ext = file.extension.lowercase()

        if (ext == "json") {
            val jsonData = RosterParser.encodeRoster(roster, true)
            FileWriter(file, Charsets.UTF_8).use { it.write(jsonData) }
            return
        }

        // This call is made without the JSON flag, unlike the json branch, so both remaining
        // branches write this same encoding.
        val rosData = RosterParser.encodeRoster(roster)

        if (ext == "rosz" || ext == "zip") {
            // Save as ZIP containing a .ros XML file
            val tempFile = File(file.parentFile, "_temp.ros")
            // The fixed name "_temp.ros" means an existing file of that name in the target's
            // directory is overwritten and then deleted.
            try {
                FileWriter(tempFile, Charsets.UTF_8).use { it.write(rosData) }
                zipFile(tempFile, file)
            } finally {
                // This runs even when zipping throws.
                tempFile.delete()
            }
        } else {
            // Save as plain .ros XML
            FileWriter(file, Charsets.UTF_8).use { it.write(rosData) }
        }
    }

    // --------------------------------------------------------------------------------
    // INTERNALS
    // --------------------------------------------------------------------------------

    private fun zipFile(source: File, target: File) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(target))).use { zos ->
            FileInputStream(source).use { fis ->
                BufferedInputStream(fis).use { origin ->
                    val entry = ZipEntry("${target.nameWithoutExtension}.ros")
                    // The entry is named after the archive, so saving to army.rosz stores army.ros
                    // inside it.
                    zos.putNextEntry(entry)
                    origin.copyTo(zos, bufferSize = 1024)
                }
            }
        }
    }

    private fun parseRosterFromFile(file: File): RosterVO {
        // An unknown extension throws rather than falling back to a format. The rosz and zip
        // extensions share the archive reader.
        return when (file.extension.lowercase()) {
            "ros" -> RosterParser.parseRoster(file.readText())
            "zip" -> RosterParser.parseRoster(readFromZip(file))
            "json" -> RosterParser.parseRoster(file.readText(), true)
            "rosz" -> RosterParser.parseRoster(readFromZip(file))
            else -> throw Exception("Unsupported file type: ${file.extension}")
        }
    }

    internal fun readFromZip(zipFile: File): String {
        ZipFile(zipFile).use { zip ->
            val rosEntry = zip.entries().asSequence()
                .firstOrNull { !it.isDirectory && it.name.endsWith(".ros") }
                ?: throw Exception("No .ros file found inside archive")
            // Only the first non-directory entry whose name ends in ".ros" is read. The check is
            // case-sensitive, so an entry ending in ".ROS" is skipped.
            return zip.getInputStream(rosEntry).reader().buffered().readText()
        }
    }
}
