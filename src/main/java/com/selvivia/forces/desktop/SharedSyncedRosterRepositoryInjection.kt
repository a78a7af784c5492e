/*
 * Supplies a SharedSyncedRosterRepository as a zero-argument function, so the Koin lookup is
 * deferred until invoked and repeated on every call. The stored qualifier and parameters are
 * forwarded unchanged to the chosen scope.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves SharedSyncedRosterRepository from the component's own scope, or from the root scope otherwise.
 */
class SharedSyncedRosterRepositoryInjection(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> SharedSyncedRosterRepository) {
    override operator fun invoke(): SharedSyncedRosterRepository = if (component is KoinScopeComponent) {
        component.scope.get<SharedSyncedRosterRepository>(qualifier, parameters)
    } else {
        // This branch is reached for any KoinComponent that is not a KoinScopeComponent, going
        // through the Koin instance's scope registry.
        component.getKoin().scopeRegistry.rootScope.get<SharedSyncedRosterRepository>(qualifier, parameters)
    }
}
