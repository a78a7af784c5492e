package com.selvivia.forcesmodels.warcry

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class WCForce(roster: RosterVO) : RosterForce(roster, GameSystem.warcry)
