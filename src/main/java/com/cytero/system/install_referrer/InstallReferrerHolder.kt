/*
 * Suspending contract that returns install referrer parameters as a string map.
 */
package com.cytero.system.install_referrer

interface InstallReferrerHolder {
    suspend fun getReferrerParams(): Map<String, String>
}
