/*
 * Maps each Xtream live stream to a channel import stamped with the sync token and queues it on
 * the channel batch writer, counting streams the mapper rejects in liveUnmapped. The shared order
 * counter gives each stream its position and also triggers progress reports to the repository
 * during the channels phase.
 */
package com.elredex.core.data.sync

import com.elredex.core.database.entity.ChannelImport
import com.elredex.core.database.entity.asImport
import com.elredex.core.database.util.BatchWriter
import com.elredex.core.model.SourceConfig
import com.elredex.core.network.xtream.XtreamCredentials
import com.elredex.core.network.xtream.XtreamLiveStream
import com.elredex.core.network.xtream.XtreamMapper
import java.util.concurrent.atomic.AtomicInteger

/** Per-item handler for Xtream live streams. */
internal class LiveStreamHandler(
    private val source: SourceConfig,
    private val creds: XtreamCredentials,
    private val order: AtomicInteger,
    private val liveUnmapped: AtomicInteger,
    private val channelWriter: BatchWriter<ChannelImport>,
    private val token: Long,
    private val repository: SourceSyncRepository,
) {
    suspend fun handle(dto: XtreamLiveStream) {
        // getAndIncrement runs before mapping, so a rejected stream still uses up a position:
        // positions stay unique but can have gaps, and the progress count includes unmapped
        // streams.
        val mapped = XtreamMapper.toChannel(dto, source.id, creds, order.getAndIncrement())
        if (mapped == null) liveUnmapped.incrementAndGet() else channelWriter.add(mapped.asImport(token))
        // Report progress every 5000 channels.
        if (order.get() % 5000 == 0) repository.running(source, SyncPhase.CHANNELS, order.get())
    }
}
