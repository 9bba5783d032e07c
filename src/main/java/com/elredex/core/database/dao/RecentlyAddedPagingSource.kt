/*
 * Reads one page of VOD rows at a time for Room's paging. LimitOffsetPagingSource runs the source
 * query with a limit and offset for each page and hands that query to convertRows, which maps
 * every returned row to a VodItemEntity. The tables passed to the constructor go to the base
 * class, which uses them to invalidate the source when those tables change. convertRows prepares
 * the page query on a connection, binds its arguments, resolves each column index by name once,
 * then steps through the rows and closes the statement when done.
 */
package com.elredex.core.database.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending

import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.model.ContentKind

internal class RecentlyAddedPagingSource(
  private val `dao`: VodDao_Impl,
  sourceQuery: RoomRawQuery,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<VodItemEntity>(sourceQuery, db, *tables) {
  /**
   * Runs on a read-only connection outside a transaction; the returned list is the whole page, in
   * the order the query yields its rows.
   */
  protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
      List<VodItemEntity> = performSuspending(db, true,
      false) { _connection ->
    val _stmt = _connection.prepare(limitOffsetQuery.sql)
    // Arguments must be bound before the first step, or the query's placeholders would run without
    // their values.
    limitOffsetQuery.getBindingFunction().invoke(_stmt)
    // The finally block closes the statement even when a column lookup or a row mapping throws.
    try {
      // Indexes are resolved once per page rather than once per row; a missing column throws, so
      // the source query must return every column named here.
      val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSourceId = getColumnIndexOrThrow(_stmt, "sourceId")
      val _columnIndexOfCategoryId = getColumnIndexOrThrow(_stmt, "categoryId")
      val _columnIndexOfRemoteId = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfKind = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfPlot = getColumnIndexOrThrow(_stmt, "plot")
      val _columnIndexOfPosterUrl = getColumnIndexOrThrow(_stmt, "posterUrl")
      val _columnIndexOfBackdropUrl = getColumnIndexOrThrow(_stmt, "backdropUrl")
      val _columnIndexOfYear = getColumnIndexOrThrow(_stmt, "year")
      val _columnIndexOfRating = getColumnIndexOrThrow(_stmt, "rating")
      val _columnIndexOfGenre = getColumnIndexOrThrow(_stmt, "genre")
      val _columnIndexOfDurationSec = getColumnIndexOrThrow(_stmt, "durationSec")
      val _columnIndexOfStreamUrl = getColumnIndexOrThrow(_stmt, "streamUrl")
      val _columnIndexOfContainerExtension = getColumnIndexOrThrow(_stmt, "containerExtension")
      val _columnIndexOfAddedAt = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfSyncToken = getColumnIndexOrThrow(_stmt, "syncToken")
      val _columnIndexOfImdbId = getColumnIndexOrThrow(_stmt, "imdbId")
      val _columnIndexOfTmdbId = getColumnIndexOrThrow(_stmt, "tmdbId")
      val _result = ArrayList<VodItemEntity>()
      // step returns false once the rows run out, so an empty page yields an empty list.
      while (_stmt.step()) {
        val _item: VodItemEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpSourceId: Long
        _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
        // Nullable columns are checked with isNull first, so a SQL NULL becomes Kotlin null rather
        // than a default value such as 0.
        val _tmpCategoryId: Long?
        if (_stmt.isNull(_columnIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _stmt.getLong(_columnIndexOfCategoryId)
        }
        // remoteId, title, kind, addedAt and syncToken are read without a null check, matching
        // their non-null properties.
        val _tmpRemoteId: String
        _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        // valueOf throws IllegalArgumentException if the stored text matches no ContentKind
        // constant, which fails the whole page load.
        val _tmpKind: ContentKind
        // Kind is stored as text and mapped back to the enum by its name.
        _tmpKind = ContentKind.valueOf(_stmt.getText(_columnIndexOfKind))
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpPlot: String?
        if (_stmt.isNull(_columnIndexOfPlot)) {
          _tmpPlot = null
        } else {
          _tmpPlot = _stmt.getText(_columnIndexOfPlot)
        }
        val _tmpPosterUrl: String?
        if (_stmt.isNull(_columnIndexOfPosterUrl)) {
          _tmpPosterUrl = null
        } else {
          _tmpPosterUrl = _stmt.getText(_columnIndexOfPosterUrl)
        }
        val _tmpBackdropUrl: String?
        if (_stmt.isNull(_columnIndexOfBackdropUrl)) {
          _tmpBackdropUrl = null
        } else {
          _tmpBackdropUrl = _stmt.getText(_columnIndexOfBackdropUrl)
        }
        val _tmpYear: Int?
        if (_stmt.isNull(_columnIndexOfYear)) {
          _tmpYear = null
        } else {
          // Year is read as a 64-bit integer and narrowed to Int, so a stored 1999 becomes the Int
          // 1999.
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
        }
        val _tmpRating: Double?
        if (_stmt.isNull(_columnIndexOfRating)) {
          _tmpRating = null
        } else {
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
        }
        val _tmpGenre: String?
        if (_stmt.isNull(_columnIndexOfGenre)) {
          _tmpGenre = null
        } else {
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
        }
        val _tmpDurationSec: Long?
        if (_stmt.isNull(_columnIndexOfDurationSec)) {
          _tmpDurationSec = null
        } else {
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
        }
        val _tmpStreamUrl: String?
        if (_stmt.isNull(_columnIndexOfStreamUrl)) {
          _tmpStreamUrl = null
        } else {
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
        }
        val _tmpContainerExtension: String?
        if (_stmt.isNull(_columnIndexOfContainerExtension)) {
          _tmpContainerExtension = null
        } else {
          _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension)
        }
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpSyncToken: Long
        _tmpSyncToken = _stmt.getLong(_columnIndexOfSyncToken)
        val _tmpImdbId: String?
        if (_stmt.isNull(_columnIndexOfImdbId)) {
          _tmpImdbId = null
        } else {
          _tmpImdbId = _stmt.getText(_columnIndexOfImdbId)
        }
        val _tmpTmdbId: Long?
        if (_stmt.isNull(_columnIndexOfTmdbId)) {
          _tmpTmdbId = null
        } else {
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId)
        }
        // Named arguments tie each read value to its entity property, so reordering the
        // temporaries cannot swap fields.
        _item =
            VodItemEntity(id=_tmpId,sourceId=_tmpSourceId,categoryId=_tmpCategoryId,remoteId=_tmpRemoteId,kind=_tmpKind,title=_tmpTitle,plot=_tmpPlot,posterUrl=_tmpPosterUrl,backdropUrl=_tmpBackdropUrl,year=_tmpYear,rating=_tmpRating,genre=_tmpGenre,durationSec=_tmpDurationSec,streamUrl=_tmpStreamUrl,containerExtension=_tmpContainerExtension,addedAt=_tmpAddedAt,syncToken=_tmpSyncToken,imdbId=_tmpImdbId,tmdbId=_tmpTmdbId)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }
}
