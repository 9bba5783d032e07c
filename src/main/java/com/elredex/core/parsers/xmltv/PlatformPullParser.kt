package com.elredex.core.parsers.xmltv

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The platform pull parser, with DOCTYPE declaration processing disabled so that a
 * DOCTYPE is accepted but its declarations and entities are not expanded.
 */
internal fun platformPullParser(): XmlPullParser {
    val parser = XmlPullParserFactory.newInstance().newPullParser()
    try {
        // The feature is set here, before any caller calls setInput, because pull parsers
        // generally accept feature changes only before input is set.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false)
    } catch (_: XmlPullParserException) {
        // Best-effort: parsers that do not support the feature keep their defaults.
    }
    return parser
}
