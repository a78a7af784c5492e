package com.selvivia.forcesmodels.killteam2e

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class KT2eForce(roster: RosterVO) : RosterForce(roster, GameSystem.killTeam2ndEdition)
