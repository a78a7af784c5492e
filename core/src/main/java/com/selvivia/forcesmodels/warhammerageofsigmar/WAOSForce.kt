package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class WAOSForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammerAgeOfSigmar)
