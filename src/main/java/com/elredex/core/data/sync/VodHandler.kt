/*
 * Maps each Xtream VOD stream to a movie entity tagged with the sync token and queues it on the
 * VOD batch writer. Streams the mapper returns null for are not written and only raise
 * vodUnmapped.
 */
package com.elredex.core.data.sync

import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.database.entity.asEntity
import com.elredex.core.database.util.BatchWriter
import com.elredex.core.model.SourceConfig
import com.elredex.core.network.xtream.XtreamCredentials
import com.elredex.core.network.xtream.XtreamMapper
import com.elredex.core.network.xtream.XtreamVodStream
import java.util.concurrent.atomic.AtomicInteger

/** Per-item handler for Xtream vod. */
internal class VodHandler(
    private val source: SourceConfig,
    private val creds: XtreamCredentials,
    private val vodUnmapped: AtomicInteger,
    private val vodWriter: BatchWriter<VodItemEntity>,
    private val token: Long,
) {
    suspend fun handle(dto: XtreamVodStream) {
        // Credentials go to the mapper here, unlike series mapping, but movies get no order
        // position, unlike live channels.
        val mapped = XtreamMapper.toMovie(dto, source.id, creds)
        if (mapped == null) {
            vodUnmapped.incrementAndGet()
        } else {
            vodWriter.add(mapped.asEntity(token))
        }
    }
}
