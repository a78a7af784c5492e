package com.selvivia.forcesmodels.battlefleetgothic

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class BFGForce(roster: RosterVO) : RosterForce(roster, GameSystem.battlefleetGothic)
