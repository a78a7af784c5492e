package com.selvivia.forcesmodels.warhammer40k10e

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class W40k10eForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammer40k10thEdition)
