package com.selvivia.forcesmodels.aeronauticaimperialis

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class AIForce(roster: RosterVO) : RosterForce(roster, GameSystem.aeronauticaImperialis)
