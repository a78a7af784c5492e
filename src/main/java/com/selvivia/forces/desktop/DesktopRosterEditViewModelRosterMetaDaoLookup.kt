/*
 * Wraps a Koin lookup of the roster meta DAO in a function object, deferring resolution until
 * invocation and forwarding the stored qualifier and parameters.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.appdatabase.RosterMetaDAO

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** Resolves [RosterMetaDAO] from the component's own scope, or from Koin's root scope otherwise. */
class DesktopRosterEditViewModelRosterMetaDaoLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> RosterMetaDAO {
    /**
     * Scope components resolve through their own scope; any other component falls back to the root
     * scope. Nothing is cached, so every invocation queries Koin.
     */
    override fun invoke(): RosterMetaDAO = if (component is KoinScopeComponent) component.scope.get(RosterMetaDAO::class, qualifier, parameters)
    else component.getKoin().scopeRegistry.rootScope.get(RosterMetaDAO::class, qualifier, parameters)
}
