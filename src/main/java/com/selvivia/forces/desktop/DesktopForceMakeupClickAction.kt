package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.ForceVO

/** The remove button of a [DesktopForceRow]: takes its force out of the roster being made. */
class DesktopForceMakeupClickAction(
    private val viewModel: DesktopForceMakeupViewModel,
    private val force: ForceVO,
) : () -> Unit {
    override fun invoke() = viewModel.removeForce(force)
}
