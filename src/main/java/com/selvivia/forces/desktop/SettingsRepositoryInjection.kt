/*
 * Supplies a SettingsRepository as a zero-argument function, so the Koin lookup runs only when
 * invoked and repeats on every invocation. The qualifier and parameters given at construction are
 * forwarded unchanged to whichever scope is chosen.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.settings.SettingsRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves SettingsRepository from the component's own scope, or from the root scope otherwise.
 */
class SettingsRepositoryInjection(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> SettingsRepository) {
    override operator fun invoke(): SettingsRepository = if (component is KoinScopeComponent) {
        component.scope.get<SettingsRepository>(qualifier, parameters)
    } else {
        component.getKoin().scopeRegistry.rootScope.get<SettingsRepository>(qualifier, parameters)
    }
}
