/*
 * Registers one eagerly created BillingManager singleton, built from the Koin-provided Context.
 */
package com.cytero.features.billing

import android.content.Context
import org.koin.dsl.module

val billingModule = module(createdAtStart = true) {
    single<BillingManager> { BillingManagerImpl(get<Context>()) }
}
