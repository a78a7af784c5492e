/*
 * Wraps a parsed roster as a Blood Bowl force, passing no unit constructor of its own.
 */
package com.selvivia.forcesmodels.bloodbowl

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class BBForce(roster: RosterVO) : RosterForce(roster, GameSystem.bloodBowl)
