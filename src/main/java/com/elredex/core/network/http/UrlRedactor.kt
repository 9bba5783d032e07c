package com.elredex.core.network.http

import com.elredex.core.common.crash.SensitiveDataRedactor

/**
 * Entfernt Credentials/Tokens aus URLs: Userinfo, Xtream-Pfadsegmente und
 * sensible Query-Parameter.
 */
object UrlRedactor {
    fun redact(text: String?): String = SensitiveDataRedactor.redact(text)
}
