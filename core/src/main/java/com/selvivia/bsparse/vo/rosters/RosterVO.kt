package com.selvivia.bsparse.vo.rosters

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.XmlChild
import com.selvivia.bsparse.vo.CostLimitVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.File

/** A roster (`.ros`): its forces for the game system [gameSystemId], total [costs] and [costLimits]. */
@Serializable
@SerialName("roster")
class RosterVO {
    var id: String = ""
    var name: String = ""
    var battleScribeVersion: String? = null
    var generatedBy: String? = null
    var gameSystemId: String = ""
    @get:JvmName("gameSystemNameValue")
    var gameSystemName: String = ""
    var gameSystemRevision: String? = null
    var costs: MutableList<CostVO> = mutableListOf()
    var costLimits: MutableList<CostLimitVO> = mutableListOf()
    @get:JvmName("forcesList")
    var forces: MutableList<ForceVO> = mutableListOf()
    @XmlChild
    var customNotes: String? = null

    /** Older callers use the getter forms. */
    fun getForces(): MutableList<ForceVO> = forces
    fun getGameSystemName(): String = gameSystemName

    /** Writes this roster to [path] in the format its extension names (see [BSParseK.writeRoster]). */
    fun save(path: String) = BSParseK().writeRoster(this, File(path))
}
