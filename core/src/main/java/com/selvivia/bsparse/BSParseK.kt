package com.selvivia.bsparse

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

private val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}
private val prettyJson = Json(json) { prettyPrint = true }

/** Writes every value, defaults included, for the XML side: a roster's `number="1"` must stand in the file. */
private val treeJson = Json { encodeDefaults = true }

/**
 * Reads and writes BattleScribe data: rosters as XML (`.ros`, zipped `.rosz`) or JSON, game systems
 * (`.gst`) and catalogues (`.cat`). Malformed input throws an [IllegalArgumentException] whose
 * message can be shown to the user.
 */
class BSParseK {

    fun decode(xml: String): RosterVO = decodeXml(xml, RosterVO.serializer())

    fun encode(roster: RosterVO): String = encodeXml(roster, RosterVO.serializer())

    fun decodeJson(text: String): RosterVO = json.decodeFromString(RosterVO.serializer(), text)

    /** The JSON form of a roster: the XML's tree with its element and attribute names. */
    fun encodeJson(roster: RosterVO, prettyPrint: Boolean = false): String =
        (if (prettyPrint) prettyJson else json).encodeToString(RosterVO.serializer(), roster)

    /** One selection and everything under it, as the AI's unit text. */
    fun encodeSelectionJson(selection: SelectionVO): String = json.encodeToString(SelectionVO.serializer(), selection)

    fun decodeGameSystem(xml: String): GameSystemVO = decodeXml(xml, GameSystemVO.serializer())

    fun decodeCatalogue(xml: String): CatalogueVO = decodeXml(xml, CatalogueVO.serializer())

    /** The text of a data file; a zipped one (`.rosz`, `.catz`, `.gstz`) gives its first file. */
    fun readText(bytes: ByteArray): String {
        if (bytes.size < 2 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte()) return bytes.decodeToString().removePrefix("\uFEFF")
        ZipInputStream(bytes.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.firstOrNull { !it.isDirectory && !it.name.startsWith("__MACOSX") }
                ?: throw IllegalArgumentException("The archive holds no file")
            return zip.readBytes().decodeToString()
        }
    }

    fun readText(file: File): String = readText(file.readBytes())

    /** A roster from `.ros`, `.rosz` or JSON bytes, told apart by their content. */
    fun readRoster(bytes: ByteArray): RosterVO = readText(bytes).let { if (it.trimStart().startsWith("{")) decodeJson(it) else decode(it) }

    fun readRoster(file: File): RosterVO = readRoster(file.readBytes())

    /** Writes JSON to a `.json` file, a zip holding `<name>.ros` to `.rosz`/`.zip`, and roster XML to any other name. */
    fun writeRoster(roster: RosterVO, file: File) {
        when (file.extension.lowercase()) {
            "json" -> file.writeText(encodeJson(roster, prettyPrint = true))
            "rosz", "zip" -> ZipOutputStream(file.outputStream()).use {
                it.putNextEntry(ZipEntry("${file.nameWithoutExtension}.ros"))
                it.write(encode(roster).toByteArray())
            }
            else -> file.writeText(encode(roster))
        }
    }

    private fun <T> decodeXml(xml: String, serializer: KSerializer<T>): T {
        val root = serializer.descriptor.serialName
        val document = try {
            DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                // A data file from someone else must not make the parser read local files.
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }.newDocumentBuilder().apply { setErrorHandler(null) }.parse(InputSource(StringReader(xml.removePrefix("\uFEFF"))))
        } catch (e: SAXException) {
            throw IllegalArgumentException("Not a readable $root file: ${e.message}", e)
        }
        val element = document.documentElement
        require(element.localName == root) { "Not a $root file: it holds a <${element.localName}>" }
        return json.decodeFromJsonElement(serializer, element.toJson(serializer.descriptor))
    }

    private fun <T> encodeXml(value: T, serializer: KSerializer<T>): String {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val root = document.toElement(treeJson.encodeToJsonElement(serializer, value).jsonObject, serializer.descriptor)
        root.setAttribute("xmlns", "http://www.battlescribe.net/schema/${serializer.descriptor.serialName}Schema")
        document.appendChild(root)
        val out = StringWriter().append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n")
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
            setOutputProperty(OutputKeys.INDENT, "yes")
            setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
        }.transform(DOMSource(document), StreamResult(out))
        return out.toString()
    }
}
