package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class W40k11eForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammer40k11thEdition)
