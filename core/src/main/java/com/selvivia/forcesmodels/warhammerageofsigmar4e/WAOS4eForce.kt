package com.selvivia.forcesmodels.warhammerageofsigmar4e

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce

class WAOS4eForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammerAgeOfSigmar4thEdition)
