/*
 * Registers a Koin module that builds MainViewModel, taking a start-extras map as a definition
 * parameter and resolving every other collaborator from the container.
 */
package com.cytero.buddy

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.error.DefinitionParameterException
import org.koin.dsl.module
import org.koin.ext.getFullName

val appModule = module {
    // Entries with null values are dropped, so {a=1, b=null} becomes {a=1}; if no map parameter is
    // passed, a DefinitionParameterException is thrown instead.
    viewModel { params ->
        MainViewModel(
            appStartExtras = params.getOrNull<Map<String, String?>>()
                ?.mapNotNull { (key, value) -> value?.let { key to it } }?.toMap()
                ?: throw DefinitionParameterException("No value found for type '${Map::class.getFullName()}'"),
            installReferrerHolder = get(),
            billingManager = get(),
            fcmTokenHolder = get(),
            clipboardManager = get(),
            permissionManager = get(),
            appUpdateManager = get(),
        )
    }
}
