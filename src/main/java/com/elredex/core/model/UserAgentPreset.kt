/*
 * Pairs an id and a label with the user-agent string it supplies.
 */
package com.elredex.core.model

data class UserAgentPreset(val id: String, val label: String, val userAgent: String)
