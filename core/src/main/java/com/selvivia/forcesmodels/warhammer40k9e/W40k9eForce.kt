package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class W40k9eForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammer40k9thEdition)
