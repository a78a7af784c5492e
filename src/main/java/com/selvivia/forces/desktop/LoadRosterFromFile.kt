package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.rosters.RosterVO
import java.io.File

/**
 * Loads a roster from [exportFile] and returns its [RosterVO].
 */
internal fun loadRosterFromFile(exportFile: File): RosterVO =
    DesktopRosterLoader.loadAny(exportFile.absolutePath).roster
