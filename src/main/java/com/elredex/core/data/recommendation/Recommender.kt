package com.elredex.core.data.recommendation

import com.elredex.core.model.VodItem

/**
 * Kural tabanlı (içerik tabanlı) öneri motoru.
 *
 * Mantık: izlenen VOD'ların "tür" (genre) ve "kategori" (categoryId)
 * sayımlarına göre adayları puanla, puanı sıfırdan büyük olanları en
 * yüksekten başlayarak en fazla [limit] kadar döndür.
 *
 * Yapay zeka API'si gerektirmez; tamamen yerel çalışır.
 */
object Recommender {
    const val MIN_RESULTS = 3

    /** Varsayılan en fazla öneri sayısı. */
    const val DEFAULT_LIMIT = 20

    private val genreSeparators = Regex("[,/;|]")

    /** Türleri ayırıcılara göre böler, kırpar, küçük harfe çevirir; boşları ve tekrarları atar. */
    fun genresOf(item: VodItem): List<String> =
        (item.genre ?: "")
            .split(genreSeparators)
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .distinct()

    /** Kullanıcının en çok izlediği ilk [count] kategori (en çoktan aza). */
    fun topCategories(watched: List<VodItem>, count: Int = 3): List<Long> =
        watched.mapNotNull { it.categoryId }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<Long, Int>> { it.value }.thenBy { it.key })
            .take(count)
            .map { it.key }

    /**
     * @param watched İzlenen VOD'lar.
     * @param candidates Öneri havuzu.
     * @param hiddenCategoryIds Havuzdan çıkarılacak kategoriler.
     * @param limit Döndürülecek en fazla öge.
     */
    fun recommend(
        watched: List<VodItem>,
        candidates: List<VodItem>,
        hiddenCategoryIds: Set<Long> = emptySet(),
        limit: Int = DEFAULT_LIMIT,
    ): List<VodItem> {
        // With nothing watched there is no basis for scoring, so the result is empty.
        if (watched.isEmpty() || limit <= 0) return emptyList()

        // Tür ve kategori sayımları.
        val genreCount = HashMap<String, Int>()
        val categoryCount = HashMap<Long, Int>()
        for (item in watched) {
            // genresOf drops repeats, so one item counts each genre at most once.
            for (g in genresOf(item)) genreCount.merge(g, 1, Int::plus)
            item.categoryId?.let { categoryCount.merge(it, 1, Int::plus) }
        }
        val watchedIds = watched.mapTo(HashSet()) { it.id }

        // distinctBy keeps the first item for a repeated id. A candidate with no categoryId is
        // never removed by hiddenCategoryIds.
        return candidates
            .asSequence()
            .distinctBy { it.id }
            .filter { it.id !in watchedIds && it.categoryId !in hiddenCategoryIds }
            .map { it to score(it, genreCount, categoryCount) }
            .filter { it.second > 0.0 }
            .sortedWith(
                compareByDescending<Pair<VodItem, Double>> { it.second }
                    .thenByDescending { it.first.rating ?: 0.0 }
                    .thenByDescending { it.first.addedAt }
                    .thenBy { it.first.id },
            )
            .take(limit)
            .map { it.first }
            .toList()
    }

    private const val CATEGORY_WEIGHT = 1.0

    /**
     * Each genre adds its watch count and the category adds its count times CATEGORY_WEIGHT. With
     * drama seen 2 times, comedy 1 and category 5 seen 3 times, "Drama, Comedy" in category 5
     * scores 2 + 1 + 3 = 6.0.
     */
    private fun score(item: VodItem, genres: Map<String, Int>, categories: Map<Long, Int>): Double {
        var g = 0.0
        for (genre in genresOf(item)) g += genres[genre] ?: 0
        val c = (item.categoryId?.let { categories[it] } ?: 0) * CATEGORY_WEIGHT
        return g + c
    }
}
