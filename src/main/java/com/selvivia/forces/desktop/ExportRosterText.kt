/*
 * Produces the roster's plain-text export at the granularity held by the option, leaving the
 * formatting to RosterTextExporter.
 */
package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.export.ExportGranularityOption
import com.selvivia.forcescore.export.RosterTextExporter

internal fun exportRosterText(roster: RosterVO, option: ExportGranularityOption): String {
    return RosterTextExporter.export(roster, option.granularity)
}
