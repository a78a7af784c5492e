/*
 * Wraps a parsed roster as a Kill Team 3rd edition force, passing no unit constructor of its own.
 */
package com.selvivia.forcesmodels.killteam3e

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class KT3eForce(roster: RosterVO) : RosterForce(roster, GameSystem.killTeam3rdEdition)
