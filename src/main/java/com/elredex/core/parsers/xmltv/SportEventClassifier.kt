/*
 * Scores an XMLTV programme for sports content and derives sport and live flags from that score.
 * Title and subtitle are folded once and searched for whole-word keywords, categories are checked
 * by substring, and the raw title is tested for a matchup pattern. Each evidence source adds its
 * weight at most once, a live bonus only adds to existing evidence, and negative words are
 * subtracted last. A final score of 3 or more means sport.
 */
package com.elredex.core.parsers.xmltv

import com.elredex.core.common.text.TextNormalizer
import javax.inject.Inject

/**
 * Best-effort sports classification for XMLTV programs. Scores evidence from XMLTV categories,
 * sports leagues, tournaments, sports-like matchups, and live markers.
 */
class SportEventClassifier @Inject constructor() {

    /**
     * score is kept beside the flags so callers can see how close a borderline programme came to
     * the threshold of 3.
     */
    data class Classification(
        val isSport: Boolean,
        val isLive: Boolean,
        val score: Int,
    )

    /**
     * Unpacks the programme fields and delegates, so both overloads score identically.
     */
    fun classify(programme: XmltvProgramme): Classification =
        classify(
            title = programme.title,
            subtitle = programme.subtitle,
            categories = programme.categories,
            liveFlag = programme.isLiveFlag,
        )

    fun classify(
        title: String,
        subtitle: String?,
        categories: List<String>,
        liveFlag: Boolean,
    ): Classification {
        val foldedTitle = TextNormalizer.fold(title)
        /**
         * Subtitle words join the title search text, separated by a space so a word at the title's
         * end cannot merge with the subtitle's first word.
         */
        val foldedAll = buildString {
            append(foldedTitle)
            if (subtitle != null) {
                append(' ').append(TextNormalizer.fold(subtitle))
            }
        }
        val foldedCategories = categories.map(TextNormalizer::fold)

        var score = 0
        /**
         * Substring test, not whole-word, so any category containing a listed term counts;
         * matching several categories still adds only 3.
         */
        if (foldedCategories.any { category -> SPORT_CATEGORIES.any(category::contains) }) {
            score += 3
        }
        /**
         * any stops at the first hit, so a title naming two leagues still scores 2.
         */
        if (SPORT_KEYWORDS.any { keyword -> foldedAll.containsWord(keyword) }) {
            score += 2
        }
        val matchup = MATCHUP.containsMatchIn(title)
        if (matchup) {
            score += 2
        }
        /**
         * A live marker alone is no evidence of sport; it adds only when score is already
         * positive, e.g. keyword 2 + live 1 = 3 makes sport.
         */
        val liveMarker = liveFlag || LIVE_MARKERS.any { marker -> foldedAll.containsWord(marker) }
        if (liveMarker && score > 0) {
            score += 1
        }
        /**
         * Applied after the bonuses: category 3 + keyword 2 + live 1 = 6, minus 3 for "highlights"
         * leaves 3, still sport.
         */
        if (NEGATIVE_KEYWORDS.any { keyword -> foldedAll.containsWord(keyword) }) {
            score -= 3
        }

        val isSport = score >= 3
        return Classification(
            isSport = isSport,
            isLive = isSport && (liveMarker || matchup),
            score = score,
        )
    }

    /**
     * A hit counts only if the characters on both sides are absent or not letters/digits, so "nba"
     * is not found inside "snba".
     */
    private fun String.containsWord(keyword: String): Boolean {
        var index = indexOf(keyword)
        while (index >= 0) {
            val beforeOk = index == 0 || !this[index - 1].isLetterOrDigit()
            val afterIndex = index + keyword.length
            val afterOk = afterIndex >= length || !this[afterIndex].isLetterOrDigit()
            if (beforeOk && afterOk) return true
            // Restarting one past the last hit finds later occurrences when an earlier one was
            // embedded in a longer word.
            index = indexOf(keyword, startIndex = index + 1)
        }
        return false
    }

    private companion object {
        val SPORT_CATEGORIES = listOf(
            "sport",
            "football",
            "fussball",
            "soccer",
            "basketball",
            "tennis",
            "motorsport",
            "boxing",
            "boxen",
        )

        /**
         * Entries are whole-word phrases; "2. bundesliga" adds nothing beyond "bundesliga", since
         * each would match.
         */
        val SPORT_KEYWORDS = listOf(
            "bundesliga",
            "2. bundesliga",
            "champions league",
            "europa league",
            "conference league",
            "premier league",
            "la liga",
            "serie a",
            "ligue 1",
            "dfb-pokal",
            "dfb pokal",
            "fa cup",
            "world cup",
            "weltmeisterschaft",
            "em-qualifikation",
            "nba",
            "nfl",
            "nhl",
            "mlb",
            "ufc",
            "wwe",
            "formel 1",
            "formula 1",
            "f1",
            "motogp",
            "grand prix",
            "atp",
            "wta",
            "wimbledon",
            "us open",
            "french open",
            "australian open",
            "darts",
            "snooker",
            "handball",
            "eishockey",
            "ice hockey",
            "biathlon",
            "ski alpin",
            "skispringen",
            "radsport",
            "tour de france",
            "boxkampf",
            "fussball",
            "football",
            "soccer",
            "basketball",
            "tennis",
            "golf",
            "rugby",
            "cricket",
            "volleyball",
        )

        val LIVE_MARKERS = listOf("live", "livestream", "direkt", "en vivo", "en direct", "in diretta")

        /**
         * Any one of these words subtracts 3, which cancels a category match or a
         * keyword-plus-live total.
         */
        val NEGATIVE_KEYWORDS = listOf(
            "highlights",
            "zusammenfassung",
            "wiederholung",
            "replay",
            "magazin",
            "magazine",
            "news",
            "nachrichten",
            "dokumentation",
            "documentary",
            "talk",
            "classics",
            "klassiker",
            "rewind",
            "recap",
        )

        // Matched against the raw, unfolded title, so case is ignored here.
        val MATCHUP = Regex("""\p{L}[\p{L}\d.'\s]{1,40}\s(?:vs\.?|v\.?|-|–|@)\s\p{L}[\p{L}\d.'\s]{1,40}""", RegexOption.IGNORE_CASE)
    }
}
