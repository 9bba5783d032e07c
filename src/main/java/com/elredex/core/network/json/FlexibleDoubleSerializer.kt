/*
 * Decodes numbers or numeric strings, comma decimals included; NaN and infinities give null.
 */
package com.elredex.core.network.json

object FlexibleDoubleSerializer : FlexibleSerializer<Double>("c0re.FlexibleDouble", { it.flexDouble() })
