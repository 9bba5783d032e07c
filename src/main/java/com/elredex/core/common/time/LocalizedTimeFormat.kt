package com.elredex.core.common.time

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Lokalizált idő- és dátumformázás FormatStyle presetekkel.
 */
object LocalizedTimeFormat {

    /** Csak időpont, a megadott locale és zóna szerint. */
    fun time(locale: Locale, style: FormatStyle = FormatStyle.SHORT, zone: ZoneId = ZoneId.systemDefault()): DateTimeFormatter =
        DateTimeFormatter.ofLocalizedTime(style).withLocale(locale).withZone(zone)

    /** Dátum + idő, lásd FormatStyle presets. */
    fun dateTime(
        locale: Locale,
        dateStyle: FormatStyle = FormatStyle.MEDIUM,
        timeStyle: FormatStyle = FormatStyle.SHORT,
        zone: ZoneId = ZoneId.systemDefault(),
    ): DateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(dateStyle, timeStyle)
        .withLocale(locale).withZone(zone)

    /** Helyi szöveg az epoch-ms-ből, a megadott formatterrel. */
    fun format(formatter: DateTimeFormatter, epochMs: Long): String =
        formatter.format(Instant.ofEpochMilli(epochMs))
}
