package com.elredex.core.network.json

/** A string field that decodes any JSON scalar, including numbers. */
object FlexibleStringSerializer : FlexibleSerializer<String>("c0re.FlexibleString", { it.flexString() })
