/*
 * Maps each Xtream series to a VOD item entity tagged with the sync token and queues it on the
 * series batch writer; a series the mapper returns null for is only counted in seriesUnmapped.
 */
package com.elredex.core.data.sync

import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.database.entity.asEntity
import com.elredex.core.database.util.BatchWriter
import com.elredex.core.model.SourceConfig
import com.elredex.core.network.xtream.XtreamMapper
import com.elredex.core.network.xtream.XtreamSeries
import java.util.concurrent.atomic.AtomicInteger

/** Per-item handler for Xtream series. */
internal class SeriesHandler(
    private val source: SourceConfig,
    private val seriesUnmapped: AtomicInteger,
    private val seriesWriter: BatchWriter<VodItemEntity>,
    private val token: Long,
) {
    suspend fun handle(dto: XtreamSeries) {
        // Unlike live and movie mapping, series mapping takes no credentials and assigns no order
        // position.
        val mapped = XtreamMapper.toSeries(dto, source.id)
        if (mapped == null) seriesUnmapped.incrementAndGet() else seriesWriter.add(mapped.asEntity(token))
    }
}
