/*
 * Closed set of three detail-pane states, each tied to a game system; the army state also carries
 * an army type.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.GameSystem

private sealed class MetaDetailPane {
  data class GameSystemDetail(val gameSystem: GameSystem) : MetaDetailPane()
  data class ArmyDetail(val gameSystem: GameSystem, val armyType: String) : MetaDetailPane()
  data class TopUnits(val gameSystem: GameSystem) : MetaDetailPane()
}
