/*
 * Pairs the required user info with server info, which may be absent.
 */
package com.elredex.core.network.xtream

data class XtreamAccount(
    val userInfo: XtreamUserInfo,
    val serverInfo: XtreamServerInfo?,
)
