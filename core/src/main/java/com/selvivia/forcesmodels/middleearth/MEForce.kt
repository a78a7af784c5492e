/*
 * Wraps a parsed roster as a Middle-earth force, passing no unit constructor of its own.
 */
package com.selvivia.forcesmodels.middleearth

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class MEForce(roster: RosterVO) : RosterForce(roster, GameSystem.middleEarth)
