/*
 * Decodes true/false, 1/0 or yes/no in any case; anything else gives null.
 */
package com.elredex.core.network.json

object FlexibleBooleanSerializer : FlexibleSerializer<Boolean>("c0re.FlexibleBoolean", { it.flexBoolean() })
