/*
 * Models a Legions Imperialis roster by passing RosterForce only the roster and game system.
 */
package com.selvivia.forcesmodels.warhammerlegionsimperialis

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class HHLIForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammerLegionsImperialis)
