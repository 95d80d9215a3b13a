/*
 * Closed hierarchy of billing failures; each subtype fixes or formats the message it reports.
 */
package com.cytero.features.billing

sealed class BillingException(override val message: String) : Exception() {
    class ConnectionException : BillingException("Connection exception")
    class UnknownException(override val message: String) : BillingException(message)
    /**
     * Missing values print as null in the message.
     */
    class GoogleException(
        internalCode: Int? = null,
        debugMessage: String? = null
    ) :
        BillingException("internal code = $internalCode, debug message = $debugMessage")
}
