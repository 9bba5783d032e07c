package com.elredex.core.common

/** Why a request was refused by the redirect policy. */
enum class NetworkReason { INSECURE_REDIRECT, TOO_MANY_REDIRECTS }
