/*
 * Models a Horus Heresy 3rd edition roster by passing RosterForce only the roster and game system.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class WHH3eForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammerTheHorusHeresy3rdEdition)
