/*
 * Goes through the Long rule, so 3.9 becomes 3; out-of-range values give null.
 */
package com.elredex.core.network.json

object FlexibleIntSerializer : FlexibleSerializer<Int>("c0re.FlexibleInt", { it.flexInt() })
