/*
 * Reads the install referrer once per call and parses it into query-style parameters. A fresh
 * client connects, and its callback completes a deferred with the referrer details or null. The
 * suspending caller awaits that deferred, then splits the referrer string on & and =.
 */
package com.cytero.system.install_referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.completeWith

class InstallReferrerHolderImpl(private val context: Context) : InstallReferrerHolder {
    override suspend fun getReferrerParams(): Map<String, String> {
        val deferred = CompletableDeferred<ReferrerDetails?>()

        // A new client on each call; its connection is ended inside the setup callback.
        val installReferrerClient = InstallReferrerClient.newBuilder(context).build()

        installReferrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // A setup error means no referrer. If reading the referrer fails, the deferred
                // completes exceptionally, so await rethrows.
                val isOk = responseCode == InstallReferrerClient.InstallReferrerResponse.OK
                deferred.completeWith(runCatching { if (isOk) installReferrerClient.installReferrer else null })
                installReferrerClient.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {
                // A disconnect after setup has completed the deferred is ignored; before that, it
                // means no referrer.
                if (!deferred.isCompleted) {
                    deferred.complete(null)
                }
            }
        })

        // Example: "utm_source=a&utm_medium=b" gives {utm_source=a, utm_medium=b}, and "k=b=c"
        // keeps "b=c" as the value. A null referrer becomes an empty string and yields an empty
        // map, and a repeated key keeps its last value.
        return deferred.await()?.installReferrer.orEmpty().split("&")
            // Skip parts that are not key=value pairs (e.g. an empty referrer)
            .filter { it.contains("=") }
            .associate { paramString ->
                paramString.split("=", limit = 2).let { it[0] to it[1] }
            }
    }
}
