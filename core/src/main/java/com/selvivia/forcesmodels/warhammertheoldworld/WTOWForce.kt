/*
 * Models an Old World roster by passing RosterForce only the roster and game system.
 */
package com.selvivia.forcesmodels.warhammertheoldworld

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class WTOWForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammerTheOldWorld)
