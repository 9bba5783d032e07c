package com.elredex.core.network.http

import java.io.IOException

/** Ein Aufruf kam nicht als Erfolg (2xx) zurück; [code] ist der HTTP-Status. */
internal class HttpStatusException(
    val code: Int,
) : IOException("HTTP $code")
