/*
 * Wraps a Koin lookup of the repository helper in a function object, so the helper is fetched only
 * when invoked, with the stored qualifier and parameters passed through unchanged.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.repository.RepositoryHelper

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** Resolves [RepositoryHelper] from the component's own scope, or from Koin's root scope otherwise. */
class DesktopRosterEditViewModelRepositoryHelperLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> RepositoryHelper {
    /**
     * The component's own scope wins when it has one, so scope-bound definitions are only
     * reachable that way. Each call asks Koin again; nothing is cached here.
     */
    override fun invoke(): RepositoryHelper = if (component is KoinScopeComponent) component.scope.get(RepositoryHelper::class, qualifier, parameters)
    else component.getKoin().scopeRegistry.rootScope.get(RepositoryHelper::class, qualifier, parameters)
}
