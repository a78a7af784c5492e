import com.selvivia.forcesmodels.ThemeOption
import com.selvivia.forcesmodels.ThemeSwatch
import com.selvivia.forcesmodels.ThemeSwatchColors
import com.selvivia.forcesmodels.ThemeSwatches
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ThemeResourcesTest {
    private fun theme(key: String): JsonObject {
        val text = assertNotNull(javaClass.classLoader.getResource("themes/$key.json"), key).readText()
        return Json.parseToJsonElement(text).jsonObject
    }

    private fun JsonObject.str(name: String) = getValue(name).jsonPrimitive.content

    private val requiredColors = listOf(
        "primary", "onPrimary", "primaryContainer", "onPrimaryContainer", "secondary", "onSecondary",
        "secondaryContainer", "onSecondaryContainer", "background", "onBackground", "surface",
        "onSurface", "surfaceVariant", "onSurfaceVariant", "outline",
    )

    @Test
    fun everyPickerThemeHasItsJsonAndEveryCountryIsAWorldCupSwatch() {
        val (countries, themes) = ThemeOption.entries.partition { it.isCountry }
        for (option in themes) {
            val json = theme(option.key)
            assertEquals(option.key, json.str("id"))
            listOf("name", "version").forEach { json.str(it) }
            listOfNotNull(json["colors"], json["colorsDark"]).forEach { colors ->
                requiredColors.forEach { assertTrue(colors.jsonObject.str(it).matches(Regex("#[0-9A-F]{6}")), "${option.key} $it") }
            }
            json.getValue("typography").jsonObject.str("fontDesign")
            json.getValue("appearance").jsonObject.str("userInterfaceStyle")
            json.getValue("layout").jsonObject.str("type")
            // Pro is required for every theme the JSON does not mark free.
            assertEquals(option.free, json["free"]?.jsonPrimitive?.boolean ?: false, option.key)
        }
        assertEquals(listOf(ThemeOption.DEFAULT), themes.filter { it.free })
        val swatchIds = theme(ThemeOption.WORLD_CUP.key).getValue("swatches").jsonArray.map { it.jsonObject.str("id") }
        assertEquals(countries.map { it.key }, swatchIds)
        assertEquals(swatchIds.map { ThemeOption.fromKey(it) }, countries)
        assertNull(ThemeOption.fromKey("nope"))
    }

    @Test
    fun aChosenSwatchGivesItsLightAndDarkColours() {
        val raw = theme(ThemeOption.WORLD_CUP.key).getValue("swatches").jsonArray.map { it.jsonObject }
        val swatches = raw.map { s ->
            fun colors(mode: String) = s.getValue(mode).jsonObject.mapValues { it.value.jsonPrimitive.content }
                .let { ThemeSwatchColors(it["primary"].orEmpty(), it["secondary"].orEmpty(), it["tertiary"].orEmpty(), it) }
            ThemeSwatch(s.str("id"), s.str("name"), "", colors("light"), colors("dark"), null)
        }
        val japan = raw.first { it.str("id") == ThemeOption.JAPAN.key }
        val chosen = assertNotNull(ThemeSwatches.resolve(swatches, ThemeOption.JAPAN.key, swatchesOnly = true))
        assertEquals(japan.getValue("light").jsonObject.str("primary"), chosen.colors(isDark = false).primary)
        assertEquals(japan.getValue("dark").jsonObject.str("secondary"), chosen.colors(isDark = true).palette["secondary"])
        // A swatch that fixes its mode ignores the system's.
        assertEquals(chosen.dark, chosen.copy(userInterfaceStyle = "dark").colors(isDark = false))
        // No saved swatch: a swatches-only theme takes the first, any other theme none.
        assertEquals(swatches.first(), ThemeSwatches.resolve(swatches, null, swatchesOnly = true))
        assertNull(ThemeSwatches.resolve(swatches, "nope"))
    }
}
