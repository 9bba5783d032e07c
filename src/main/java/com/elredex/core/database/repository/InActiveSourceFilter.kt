package com.elredex.core.database.repository

import com.elredex.core.model.Channel

/** Source filter — only rows from [sid] are returned; a null [sid] keeps every row. */
internal class InActiveSourceFilter {
    /**
     * Row order is kept; a sid that matches no row gives an empty list.
     */
    suspend operator fun invoke(list: List<Channel>, sid: Long?): List<Channel> =
        if (sid == null) list else list.filter { it.sourceId == sid }
}
