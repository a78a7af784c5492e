/*
 * Wraps a parsed roster as an Adeptus Titanicus force, passing no unit constructor of its own.
 */
package com.selvivia.forcesmodels.adeptustitanicus

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class ATForce(roster: RosterVO) : RosterForce(roster, GameSystem.adeptusTitanicus)
