package com.elredex.core.network.http

import com.elredex.core.common.AppError

/** Trägt einen [AppError] als Ausnahme; die Nachricht ist die des Fehlers. */
class AppErrorException(val error: AppError) : RuntimeException(error.message)
