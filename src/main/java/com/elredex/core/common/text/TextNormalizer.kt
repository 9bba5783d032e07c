package com.elredex.core.common.text

import java.text.Normalizer

/**
 * Szöveg normalizálás keresési célokra.
 *
 * Szabály: NFD + combining-mark törlés + lowercase + "ß" → "ss".
 */
object TextNormalizer {

    /**
     * Matches the combining marks that NFD splits off, so fold must normalize before this replace.
     */
    private val diacritics = Regex("\\p{InCombiningDiacriticalMarks}+")
    private val ftsUnsafe = Regex("[^\\p{L}\\p{N}]+")

    /** Ékezetmentes, kisbetűs alak, pl. "Árvíztűrő" → "arvizturo". */
    fun fold(input: String): String =
        Normalizer.normalize(input, Normalizer.Form.NFD)
            .replace(diacritics, "")
            .lowercase()
            .replace("ß", "ss")

    /**
     * FTS lekérdezés: a betűn és számjegyen kívüli karakterek mentén darabol,
     * legfeljebb [maxTokens] tokent tart meg, és mindegyik prefix-wildcardot kap.
     * "ocsi" → "ocsi*". Üres eredménynél null.
     */
    fun toFtsQuery(raw: String, maxTokens: Int = 8): String? {
        // Tokens are lowercased but not folded. A leading separator yields an empty first piece,
        // which the filter drops before take counts it.
        val tokens = raw
            .split(ftsUnsafe)   // FTS szintaxis-karakterek kiesnek
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .take(maxTokens)
        if (tokens.isEmpty()) return null
        return tokens.joinToString(" ") { "$it*" }   // minden token prefix-wildcard
    }
}
