package com.elredex.core.parsers.xmltv

/**
 * One decoded unit from an XMLTV document stream.
 */
sealed interface XmltvItem
