package com.elredex.core.network.http

import com.elredex.core.common.NetworkReason
import java.io.IOException

/** Eine Weiterleitung wurde als unsicher abgewiesen; [reason] nennt den Grund und ist zugleich die Nachricht. */
internal class InsecureRedirectException(
    val reason: NetworkReason = NetworkReason.INSECURE_REDIRECT,
) : IOException(reason.name) {
    /**
     * The exception message comes from reason.name; MESSAGE is a separate constant.
     */
    companion object {
        const val MESSAGE = "Insecure redirect blocked"
    }
}
