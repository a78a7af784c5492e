/*
 * Builds the PDF document model for a roster by handing the option's granularity and two date
 * stamps, one from display() and one from fileStamp(), to the shared builder.
 */
package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.export.ExportGranularityOption
import com.selvivia.forcescore.export.pdf.ForcesPdfDocument
import com.selvivia.forcescore.export.pdf.PdfDateStamps
import com.selvivia.forcescore.export.pdf.RosterPdfDocumentBuilder

internal fun buildRosterPdfDocument(roster: RosterVO, option: ExportGranularityOption): ForcesPdfDocument {
    return RosterPdfDocumentBuilder.build(
        roster,
        option.granularity,
        PdfDateStamps.display(),
        PdfDateStamps.fileStamp()
    )
}
