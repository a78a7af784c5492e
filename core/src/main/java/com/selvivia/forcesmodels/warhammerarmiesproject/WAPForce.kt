/*
 * Models a Warhammer Armies Project roster by passing RosterForce only the roster and game system.
 */
package com.selvivia.forcesmodels.warhammerarmiesproject

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class WAPForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammerArmiesProject)
