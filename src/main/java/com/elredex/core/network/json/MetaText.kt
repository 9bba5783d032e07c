package com.elredex.core.network.json

/** Extraktion von Metadaten (Jahr, Laufzeit) aus Freitext-Feldern. */
object MetaText {
    /**
     * Lookarounds reject years inside longer digit runs, so "12019" yields nothing.
     */
    private val yearRegex = Regex("""(?<!\d)(18|19|20)\d{2}(?!\d)""")

    /** Erstes vierstelliges Jahr (1800–2099) im Text, z. B. aus "02-24-2019". */
    fun year(text: String?): Int? = text?.let { yearRegex.find(it)?.value }?.toIntOrNull()

    /**
     * Laufzeit in Sekunden z. B. aus "01:27:54", "h:m:s"-Mixen
     * ("11h: 19m: 21s"), Minutenangaben ("151", "45 min") oder ISO-8601 ("PT1H31M").
     * Bei reinen Zahlen ohne Einheit wird Minuten angenommen.
     */
    fun runtimeSeconds(text: String?): Long? {
        if (text.isNullOrBlank()) return null
        val t = text.trim()

        // Stunden:Minuten:Sekunden (und auch 2-teilige "m:s")
        val parts = t.split(':')
        // Every part must be numeric; otherwise parsing falls through to unit matching.
        if (parts.size in 2..3 && parts.all { it.trim().toLongOrNull() != null }) {
            // "01:27:54" gives (1*60+27)*60+54 = 5274; two parts read as m:s.
            return parts.fold(0L) { acc, p -> acc * 60 + p.trim().toLong() }
        }

        val s = text.lowercase()
        val h = Regex("""(\d+)\s*h""").find(s)?.groupValues?.get(1)?.toLongOrNull()
        val m = Regex("""(\d+)\s*m""").find(s)?.groupValues?.get(1)?.toLongOrNull()
        // Lowercased "pt1h31m" gives 3600+1860 = 5460; any "s" value is not added.
        if (h != null || m != null) return ((h ?: 0L) * 3600) + ((m ?: 0L) * 60)

        // reine Zahl ohne Einheit → Minuten
        digits.find(s)?.value?.toLongOrNull()?.let { return it * 60 }
        return null
    }

    private val digits = Regex("""\d+""")
}
