/*
 * Holds one immutable snapshot of the desktop import screen: repository and catalogue choices,
 * pasted text, whether an import is running, and any error or outcome.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.viewmodels.RepositoryData

data class DesktopImportUiState(
    val repositories: List<RepositoryData> = emptyList(),
    val selectedRepository: RepositoryData? = null,
    val catalogueOptions: List<DesktopImportCatalogueOption> = emptyList(),
    val selectedCatalogueFileName: String? = null,
    val pastedText: String = "",
    val isImporting: Boolean = false,
    val errorMessage: String? = null,
    val outcome: DesktopImportOutcome? = null,
)
