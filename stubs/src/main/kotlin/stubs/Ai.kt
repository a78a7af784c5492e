// Stands in for the AI server (`/api/ai/…`): notes, summaries, unit analyses and game plans in
// Markdown, each built from what the request holds (the roster, the unit, the prompt's lines).
package stubs

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.RosterForceFactory
import com.selvivia.forcesmodels.selectionTree
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable

class AiStandIn {
    /** The fields of every AI request; each endpoint reads its own. */
    @Serializable
    class Fields(
        val selection: String? = null,
        val factionName: String? = null,
        val rosterSummary: String? = null,
        val rosterXml: String? = null,
        val unitData: String? = null,
        val gameSystem: String? = null,
        val customPrompt: String? = null,
        val kind: String? = null,
        val userPrompt: String? = null,
    )

    @Serializable
    class Job(val status: String, val content: String? = null, val error: String? = null)

    private val jobs = ConcurrentHashMap<String, Job>()

    fun routes(router: Router) {
        fun reply(call: Call, write: (Fields) -> String) = ok(mapOf("content" to write(call.body<Fields>())))
        router.post("/api/ai/unit-notes") { call -> reply(call) { unitNotes(it.selection.orEmpty(), it.factionName) } }
        router.post("/api/ai/force-notes") { call ->
            reply(call) { f -> f.rosterSummary.orEmpty().trim().lines().let { markdown("Notes: ${it.first()}", outline(it.drop(1), "Army")) } }
        }
        router.post("/api/ai/roster-summary") { call -> reply(call) { rosterSummary(it.rosterXml.orEmpty()) } }
        router.post("/api/ai/unit-analysis") { call ->
            reply(call) { f ->
                val lines = f.unitData.orEmpty().trim().lines()
                val focus = listOfNotNull(f.customPrompt?.let { "Asked about: $it" }, f.gameSystem?.let { "Game system: $it" })
                markdown(lines.first().removePrefix("Unit: ") + " analysis", listOf("Focus" to focus) + outline(lines.drop(1), "Overview"))
            }
        }
        // Jobs are written at once; a reply that can't be written makes a failed job, as a slow model's would.
        router.post("/api/ai/jobs") { call ->
            val f = call.body<Fields>()
            val prompt = f.userPrompt.orEmpty()
            val write: () -> String = when (f.kind) {
                "roster-summary" -> { -> rosterSummary(prompt.substring(prompt.indexOfFirst { it == '<' || it == '{' }.coerceAtLeast(0))) }
                "game-plan" -> { -> gamePlan(prompt) }
                else -> throw HttpError(400, "Unknown job kind ${f.kind}")
            }
            val id = UUID.randomUUID().toString()
            jobs[id] = try {
                Job("done", content = write())
            } catch (e: HttpError) {
                Job("failed", error = e.message)
            }
            ok(mapOf("jobId" to id))
        }
        router.get("/api/ai/jobs/{}") { call -> ok(jobs[call.params[0]] ?: throw HttpError(404, "No such job")) }
    }

    /** The roster's units with their points and share of the army, biggest first. */
    private fun rosterSummary(rosterText: String): String {
        val force = try {
            RosterForceFactory.createOrGeneric(BSParseK().readRoster(rosterText.toByteArray()))
        } catch (e: IllegalArgumentException) {
            throw HttpError(400, "The roster could not be read: ${e.message}")
        }
        val roster = force.roster
        val costName = roster.costs.firstOrNull()?.name ?: "pts"
        val total = force.units.sumOf { it.cost }.coerceAtLeast(1.0)
        val units = force.units.sortedByDescending { it.cost }.map { u ->
            "${u.customName ?: u.name} (${u.cost.roundToInt()} $costName, ${(u.cost * 100 / total).roundToInt()} % of the army)"
        }
        val overview = listOf(
            "Game system: ${roster.gameSystemName}",
            "Total: ${force.primaryCost} $costName in ${force.units.size} units",
        ) + force.subdivisions.map { "${it.effectiveName}: ${it.type}" + (it.subfactionDisplayName()?.let { d -> " ($d)" } ?: "") }
        return markdown(roster.name.ifBlank { "Roster" }, listOf("Overview" to overview, "Units by points" to units))
    }

    private fun unitNotes(selectionJson: String, faction: String?): String {
        val selection = runCatching { stubJson.decodeFromString(SelectionVO.serializer(), selectionJson) }.getOrNull()
            ?: return selectionJson.trim().lines().let { markdown(it.first(), outline(it.drop(1), "Unit")) }
        val tree = selection.selectionTree().toList()
        val costs = tree.flatMap { it.costs }.groupBy { it.name }.map { (name, c) -> "${c.sumOf { it.value }.roundToInt()} $name" }
        val models = tree.filter { it.type == "model" }.sumOf { it.number.toIntOrNull() ?: 1 }
        val wargear = tree.drop(1).filter { it.type == "upgrade" }.map { "${it.number}× ${it.name}" }
        return markdown(
            (selection.customName ?: selection.name) + (faction?.let { " ($it)" } ?: ""),
            listOf(
                "Unit" to listOfNotNull(costs.joinToString().ifEmpty { null }?.let { "Cost: $it" }, "Models: $models".takeIf { models > 0 }),
                "Wargear" to wargear,
                "Keywords" to selection.categories.map { it.name },
            ),
        )
    }

    /** "# My army vs Opponent", the prompt's choices, then the roster's units by force. */
    private fun gamePlan(prompt: String): String {
        val lines = prompt.trim().lines()
        fun value(label: String) = lines.firstOrNull { it.startsWith("$label: ") }?.substringAfter(": ")
        val sections = outline(lines, "Match-up")
        if (sections.none { it.first != "Match-up" && it.second.isNotEmpty() }) throw HttpError(400, "The prompt held no roster")
        return markdown("${value("My army") ?: "My army"} vs ${value("Opponent") ?: "the opponent"}", sections)
    }

    /**
     * Sections of prompt-like text: "Heading:" or a plain line opens a section, "- item" and
     * "Label: value" lines are its bullets, indented lines add to the bullet above.
     */
    private fun outline(lines: List<String>, first: String): List<Pair<String, MutableList<String>>> {
        val sections = mutableListOf(first to mutableListOf<String>())
        for (line in lines.filter { it.isNotBlank() }) {
            val bullets = sections.last().second
            when {
                line.startsWith(" ") && bullets.isNotEmpty() -> bullets[bullets.lastIndex] += " — ${line.trim()}"
                line.startsWith("- ") -> bullets += line.drop(2).trim()
                line.endsWith(":") -> sections += line.dropLast(1).trim() to mutableListOf()
                ": " in line -> bullets += line.trim()
                else -> sections += line.trim() to mutableListOf()
            }
        }
        return sections
    }

    private fun markdown(title: String, sections: List<Pair<String, List<String>>>): String = buildString {
        append("# ").append(title).append('\n')
        sections.filter { it.second.isNotEmpty() }.forEach { (heading, bullets) ->
            append("\n## ").append(heading).append('\n')
            bullets.forEach { append("- ").append(it).append('\n') }
        }
    }
}
