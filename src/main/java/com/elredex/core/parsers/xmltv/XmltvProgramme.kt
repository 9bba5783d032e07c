/*
 * Holds one parsed XMLTV programme entry: its channel, start and end times, text fields,
 * categories and live or premiere flags.
 */
package com.elredex.core.parsers.xmltv

data class XmltvProgramme(
    val channelId: String,
    val startMs: Long,
    val endMs: Long,
    val title: String,
    val subtitle: String?,
    val description: String?,
    val categories: List<String>,
    val iconUrl: String?,
    val episodeNum: String?,
    val isLiveFlag: Boolean,
    val isPremiere: Boolean,
) : XmltvItem
