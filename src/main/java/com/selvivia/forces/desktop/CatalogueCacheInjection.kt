/*
 * Supplies a CatalogueCache as a zero-argument function, so the Koin lookup runs only when the
 * function is invoked. The qualifier and parameters given at construction are passed unchanged to
 * whichever scope answers.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.cache.CatalogueCache
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves CatalogueCache from the component's own scope, or from the root scope otherwise.
 */
class CatalogueCacheInjection(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> CatalogueCache) {
    /**
     * The type test runs on every call, so each invocation performs a fresh lookup.
     */
    override operator fun invoke(): CatalogueCache = if (component is KoinScopeComponent) {
        component.scope.get<CatalogueCache>(qualifier, parameters)
    } else {
        component.getKoin().scopeRegistry.rootScope.get<CatalogueCache>(qualifier, parameters)
    }
}
