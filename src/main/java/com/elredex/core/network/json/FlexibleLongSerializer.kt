package com.elredex.core.network.json

/** A Long field that decodes JSON numbers or numeric strings. */
object FlexibleLongSerializer : FlexibleSerializer<Long>("c0re.FlexibleLong", { it.flexLong() })
