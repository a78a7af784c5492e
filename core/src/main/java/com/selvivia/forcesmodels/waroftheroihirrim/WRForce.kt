/*
 * Models a War of the Rohirrim roster by passing RosterForce only the roster and game system.
 */
package com.selvivia.forcesmodels.waroftheroihirrim

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class WRForce(roster: RosterVO) : RosterForce(roster, GameSystem.middleEarthWarOfTheRohirrim)
