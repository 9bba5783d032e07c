package com.elredex.core.parsers.xmltv

/** An XMLTV `<channel>` element. */
data class XmltvChannel(
    val id: String,
    val displayNames: List<String>,
    val iconUrl: String?,
) : XmltvItem
