/*
 * Runs caller-built SQL against the Room database and turns each result row into a channel, EPG
 * program or VOD item entity. Each of the three raw query methods prepares the query's SQL on a
 * connection obtained through performSuspending, lets the RoomRawQuery bind its arguments, steps
 * through every row and hands the statement to the matching row converter. Converters find columns
 * by name, not position, so a query may select any subset or order of columns. Missing nullable
 * columns become null, missing numeric and boolean ones fall back to 0 or false, and missing
 * required text or enum columns raise an error. Stored enum names are mapped back by two
 * exact-match lookup helpers.
 */
package com.elredex.core.database.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.util.getColumnIndex
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.elredex.core.database.entity.ChannelEntity
import com.elredex.core.database.entity.EpgProgramEntity
import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.model.CatchupType
import com.elredex.core.model.ContentKind

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class SearchDao_Impl(
  __db: RoomDatabase,
) : SearchDao() {
  /**
   * Database handle used only to obtain connections in the three query methods; it is set once
   * from the constructor argument and never reassigned.
   */
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  /**
   * Returns every row of the given query as a ChannelEntity, in the order SQLite yields them; an
   * empty result gives an empty list, not null. The SQL must select the channel columns under
   * their own names, because the converter matches by name and fails when remoteId, name,
   * streamUrl or catchupType is absent.
   */
  protected override suspend fun rawChannels(query: RoomRawQuery): List<ChannelEntity> {
    val _sql: String = query.sql
    // The flags request a read-only connection and no surrounding transaction, so this path serves
    // queries only; the block's last expression, the filled list, becomes the method's return
    // value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments must be bound after prepare and before the first step, since stepping runs the
        // statement with whatever values are bound at that moment.
        query.getBindingFunction().invoke(_stmt)
        val _result: MutableList<ChannelEntity> = mutableListOf()
        // step returns true while a row is available and false once rows run out, so the loop
        // reads each row exactly once.
        while (_stmt.step()) {
          var _item: ChannelEntity
          // The converter reads the row that step just moved to, so it is only valid to call after
          // step returned true.
          _item = __entityStatementConverter_comElredexCoreDatabaseEntityChannelEntity(_stmt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same prepare, bind, step and close sequence as rawChannels, producing EpgProgramEntity rows;
   * the converter here requires the epgChannelId and title columns to be present.
   */
  protected override suspend fun rawPrograms(query: RoomRawQuery): List<EpgProgramEntity> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        query.getBindingFunction().invoke(_stmt)
        val _result: MutableList<EpgProgramEntity> = mutableListOf()
        while (_stmt.step()) {
          var _item: EpgProgramEntity
          _item = __entityStatementConverter_comElredexCoreDatabaseEntityEpgProgramEntity(_stmt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same sequence again for VOD rows; this converter demands remoteId, kind and title, while
   * streamUrl is optional, unlike for channels.
   */
  protected override suspend fun rawVod(query: RoomRawQuery): List<VodItemEntity> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        query.getBindingFunction().invoke(_stmt)
        val _result: MutableList<VodItemEntity> = mutableListOf()
        while (_stmt.step()) {
          var _item: VodItemEntity
          _item = __entityStatementConverter_comElredexCoreDatabaseEntityVodItemEntity(_stmt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps stored catchupType text back to the enum by exact, case-sensitive match on the constant
   * name: "XTREAM" yields CatchupType.XTREAM, while "xtream" or any other unlisted text throws
   * IllegalArgumentException, which aborts the whole rawChannels call.
   */
  private fun __CatchupType_stringToEnum(_value: String): CatchupType = when(_value) {
    "FLUSSONIC" -> CatchupType.FLUSSONIC
    "DEFAULT" -> CatchupType.DEFAULT
    "XTREAM" -> CatchupType.XTREAM
    "NONE" -> CatchupType.NONE
    "SHIFT" -> CatchupType.SHIFT
    "APPEND" -> CatchupType.APPEND
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Builds one ChannelEntity from the statement's current row. Column positions are looked up by
   * name on every call, so the mapping holds for whatever order or subset of columns the query
   * selects; getColumnIndex gives -1 for a name absent from the result, and each field then takes
   * its fallback or raises an error.
   */
  private
      fun __entityStatementConverter_comElredexCoreDatabaseEntityChannelEntity(_stmt: SQLiteStatement):
      ChannelEntity {
    val _entity: ChannelEntity
    val _columnIndexOfId: Int = getColumnIndex(_stmt, "id")
    val _columnIndexOfSourceId: Int = getColumnIndex(_stmt, "sourceId")
    val _columnIndexOfCategoryId: Int = getColumnIndex(_stmt, "categoryId")
    val _columnIndexOfRemoteId: Int = getColumnIndex(_stmt, "remoteId")
    val _columnIndexOfName: Int = getColumnIndex(_stmt, "name")
    val _columnIndexOfNumber: Int = getColumnIndex(_stmt, "number")
    val _columnIndexOfLogoUrl: Int = getColumnIndex(_stmt, "logoUrl")
    val _columnIndexOfStreamUrl: Int = getColumnIndex(_stmt, "streamUrl")
    val _columnIndexOfEpgChannelId: Int = getColumnIndex(_stmt, "epgChannelId")
    val _columnIndexOfGroupTitle: Int = getColumnIndex(_stmt, "groupTitle")
    val _columnIndexOfCatchupType: Int = getColumnIndex(_stmt, "catchupType")
    val _columnIndexOfCatchupDays: Int = getColumnIndex(_stmt, "catchupDays")
    val _columnIndexOfCatchupSource: Int = getColumnIndex(_stmt, "catchupSource")
    val _columnIndexOfSortOrder: Int = getColumnIndex(_stmt, "sortOrder")
    val _columnIndexOfSyncToken: Int = getColumnIndex(_stmt, "syncToken")
    val _columnIndexOfIsFavorite: Int = getColumnIndex(_stmt, "isFavorite")
    val _columnIndexOfFavoriteOrder: Int = getColumnIndex(_stmt, "favoriteOrder")
    val _columnIndexOfIsHidden: Int = getColumnIndex(_stmt, "isHidden")
    val _columnIndexOfUserAgent: Int = getColumnIndex(_stmt, "userAgent")
    val _columnIndexOfReferrer: Int = getColumnIndex(_stmt, "referrer")
    // Non-null numeric fields fall back to 0 when their column is absent, so a query that leaves
    // out id yields entities carrying id 0.
    val _tmpId: Long
    if (_columnIndexOfId == -1) {
      _tmpId = 0
    } else {
      _tmpId = _stmt.getLong(_columnIndexOfId)
    }
    val _tmpSourceId: Long
    if (_columnIndexOfSourceId == -1) {
      _tmpSourceId = 0
    } else {
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
    }
    // Nullable fields collapse two cases to null: the column was not selected at all, or it was
    // selected but holds SQL NULL.
    val _tmpCategoryId: Long?
    if (_columnIndexOfCategoryId == -1) {
      _tmpCategoryId = null
    } else if (_stmt.isNull(_columnIndexOfCategoryId)) {
      _tmpCategoryId = null
    } else {
      _tmpCategoryId = _stmt.getLong(_columnIndexOfCategoryId)
    }
    // Required text columns have no fallback: error throws IllegalStateException before any read,
    // so a query that omits remoteId cannot produce channels.
    val _tmpRemoteId: String
    if (_columnIndexOfRemoteId == -1) {
      error("Missing column 'remoteId' for a NON-NULL value, column not found in result.")
    }
    _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
    val _tmpName: String
    if (_columnIndexOfName == -1) {
      error("Missing column 'name' for a NON-NULL value, column not found in result.")
    }
    _tmpName = _stmt.getText(_columnIndexOfName)
    val _tmpNumber: Int?
    if (_columnIndexOfNumber == -1) {
      _tmpNumber = null
    } else if (_stmt.isNull(_columnIndexOfNumber)) {
      _tmpNumber = null
    } else {
      // The 64-bit value is narrowed with toInt, which keeps only the low 32 bits: a stored 42
      // gives 42, and 4294967338 (2^32 + 42) would also give 42.
      _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
    }
    val _tmpLogoUrl: String?
    if (_columnIndexOfLogoUrl == -1) {
      _tmpLogoUrl = null
    } else if (_stmt.isNull(_columnIndexOfLogoUrl)) {
      _tmpLogoUrl = null
    } else {
      _tmpLogoUrl = _stmt.getText(_columnIndexOfLogoUrl)
    }
    // streamUrl is required for channels and has no fallback, whereas the VOD converter treats the
    // same column as nullable.
    val _tmpStreamUrl: String
    if (_columnIndexOfStreamUrl == -1) {
      error("Missing column 'streamUrl' for a NON-NULL value, column not found in result.")
    }
    _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
    val _tmpEpgChannelId: String?
    if (_columnIndexOfEpgChannelId == -1) {
      _tmpEpgChannelId = null
    } else if (_stmt.isNull(_columnIndexOfEpgChannelId)) {
      _tmpEpgChannelId = null
    } else {
      _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
    }
    val _tmpGroupTitle: String?
    if (_columnIndexOfGroupTitle == -1) {
      _tmpGroupTitle = null
    } else if (_stmt.isNull(_columnIndexOfGroupTitle)) {
      _tmpGroupTitle = null
    } else {
      _tmpGroupTitle = _stmt.getText(_columnIndexOfGroupTitle)
    }
    val _tmpCatchupType: CatchupType
    if (_columnIndexOfCatchupType == -1) {
      error("Missing column 'catchupType' for a NON-NULL value, column not found in result.")
    }
    // The text is passed through __CatchupType_stringToEnum, so a value outside its six names
    // fails the row instead of taking a default.
    _tmpCatchupType = __CatchupType_stringToEnum(_stmt.getText(_columnIndexOfCatchupType))
    val _tmpCatchupDays: Int
    if (_columnIndexOfCatchupDays == -1) {
      _tmpCatchupDays = 0
    } else {
      _tmpCatchupDays = _stmt.getLong(_columnIndexOfCatchupDays).toInt()
    }
    val _tmpCatchupSource: String?
    if (_columnIndexOfCatchupSource == -1) {
      _tmpCatchupSource = null
    } else if (_stmt.isNull(_columnIndexOfCatchupSource)) {
      _tmpCatchupSource = null
    } else {
      _tmpCatchupSource = _stmt.getText(_columnIndexOfCatchupSource)
    }
    val _tmpSortOrder: Int
    if (_columnIndexOfSortOrder == -1) {
      _tmpSortOrder = 0
    } else {
      _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
    }
    val _tmpSyncToken: Long
    if (_columnIndexOfSyncToken == -1) {
      _tmpSyncToken = 0
    } else {
      _tmpSyncToken = _stmt.getLong(_columnIndexOfSyncToken)
    }
    // Booleans are stored as integers; any nonzero value reads as true, so 1 and 2 both give true,
    // only 0 gives false, and an absent column gives false.
    val _tmpIsFavorite: Boolean
    if (_columnIndexOfIsFavorite == -1) {
      _tmpIsFavorite = false
    } else {
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
      _tmpIsFavorite = _tmp != 0
    }
    val _tmpFavoriteOrder: Int
    if (_columnIndexOfFavoriteOrder == -1) {
      _tmpFavoriteOrder = 0
    } else {
      _tmpFavoriteOrder = _stmt.getLong(_columnIndexOfFavoriteOrder).toInt()
    }
    val _tmpIsHidden: Boolean
    if (_columnIndexOfIsHidden == -1) {
      _tmpIsHidden = false
    } else {
      val _tmpHiddenInt: Int
      _tmpHiddenInt = _stmt.getLong(_columnIndexOfIsHidden).toInt()
      _tmpIsHidden = _tmpHiddenInt != 0
    }
    val _tmpUserAgent: String?
    if (_columnIndexOfUserAgent == -1) {
      _tmpUserAgent = null
    } else if (_stmt.isNull(_columnIndexOfUserAgent)) {
      _tmpUserAgent = null
    } else {
      _tmpUserAgent = _stmt.getText(_columnIndexOfUserAgent)
    }
    val _tmpReferrer: String?
    if (_columnIndexOfReferrer == -1) {
      _tmpReferrer = null
    } else if (_stmt.isNull(_columnIndexOfReferrer)) {
      _tmpReferrer = null
    } else {
      _tmpReferrer = _stmt.getText(_columnIndexOfReferrer)
    }
    // Arguments are positional, so their order must match the ChannelEntity constructor exactly;
    // epgChannelId, groupTitle and the other String? fields share a type, so a misordering among
    // them would still compile and quietly swap values.
    _entity =
        ChannelEntity(_tmpId,_tmpSourceId,_tmpCategoryId,_tmpRemoteId,_tmpName,_tmpNumber,_tmpLogoUrl,_tmpStreamUrl,_tmpEpgChannelId,_tmpGroupTitle,_tmpCatchupType,_tmpCatchupDays,_tmpCatchupSource,_tmpSortOrder,_tmpSyncToken,_tmpIsFavorite,_tmpFavoriteOrder,_tmpIsHidden,_tmpUserAgent,_tmpReferrer)
    return _entity
  }

  /**
   * Builds one EpgProgramEntity from the current row with the same by-name lookup, -1 fallbacks
   * and required-column errors as the channel converter.
   */
  private
      fun __entityStatementConverter_comElredexCoreDatabaseEntityEpgProgramEntity(_stmt: SQLiteStatement):
      EpgProgramEntity {
    val _entity: EpgProgramEntity
    val _columnIndexOfId: Int = getColumnIndex(_stmt, "id")
    val _columnIndexOfSourceId: Int = getColumnIndex(_stmt, "sourceId")
    val _columnIndexOfEpgChannelId: Int = getColumnIndex(_stmt, "epgChannelId")
    val _columnIndexOfStartMs: Int = getColumnIndex(_stmt, "startMs")
    val _columnIndexOfEndMs: Int = getColumnIndex(_stmt, "endMs")
    val _columnIndexOfTitle: Int = getColumnIndex(_stmt, "title")
    val _columnIndexOfSubtitle: Int = getColumnIndex(_stmt, "subtitle")
    val _columnIndexOfDescription: Int = getColumnIndex(_stmt, "description")
    val _columnIndexOfCategory: Int = getColumnIndex(_stmt, "category")
    val _columnIndexOfIconUrl: Int = getColumnIndex(_stmt, "iconUrl")
    val _columnIndexOfEpisodeNum: Int = getColumnIndex(_stmt, "episodeNum")
    val _columnIndexOfIsSportEvent: Int = getColumnIndex(_stmt, "isSportEvent")
    val _columnIndexOfIsLive: Int = getColumnIndex(_stmt, "isLive")
    val _columnIndexOfSyncToken: Int = getColumnIndex(_stmt, "syncToken")
    val _tmpId: Long
    if (_columnIndexOfId == -1) {
      _tmpId = 0
    } else {
      _tmpId = _stmt.getLong(_columnIndexOfId)
    }
    val _tmpSourceId: Long
    if (_columnIndexOfSourceId == -1) {
      _tmpSourceId = 0
    } else {
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
    }
    val _tmpEpgChannelId: String
    if (_columnIndexOfEpgChannelId == -1) {
      error("Missing column 'epgChannelId' for a NON-NULL value, column not found in result.")
    }
    _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
    // An absent startMs or endMs becomes 0, so a query that selects neither yields programs whose
    // start and end are both 0.
    val _tmpStartMs: Long
    if (_columnIndexOfStartMs == -1) {
      _tmpStartMs = 0
    } else {
      _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
    }
    val _tmpEndMs: Long
    if (_columnIndexOfEndMs == -1) {
      _tmpEndMs = 0
    } else {
      _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
    }
    val _tmpTitle: String
    if (_columnIndexOfTitle == -1) {
      error("Missing column 'title' for a NON-NULL value, column not found in result.")
    }
    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
    val _tmpSubtitle: String?
    if (_columnIndexOfSubtitle == -1) {
      _tmpSubtitle = null
    } else if (_stmt.isNull(_columnIndexOfSubtitle)) {
      _tmpSubtitle = null
    } else {
      _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
    }
    val _tmpDescription: String?
    if (_columnIndexOfDescription == -1) {
      _tmpDescription = null
    } else if (_stmt.isNull(_columnIndexOfDescription)) {
      _tmpDescription = null
    } else {
      _tmpDescription = _stmt.getText(_columnIndexOfDescription)
    }
    val _tmpCategory: String?
    if (_columnIndexOfCategory == -1) {
      _tmpCategory = null
    } else if (_stmt.isNull(_columnIndexOfCategory)) {
      _tmpCategory = null
    } else {
      _tmpCategory = _stmt.getText(_columnIndexOfCategory)
    }
    val _tmpIconUrl: String?
    if (_columnIndexOfIconUrl == -1) {
      _tmpIconUrl = null
    } else if (_stmt.isNull(_columnIndexOfIconUrl)) {
      _tmpIconUrl = null
    } else {
      _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
    }
    val _tmpEpisodeNum: String?
    if (_columnIndexOfEpisodeNum == -1) {
      _tmpEpisodeNum = null
    } else if (_stmt.isNull(_columnIndexOfEpisodeNum)) {
      _tmpEpisodeNum = null
    } else {
      _tmpEpisodeNum = _stmt.getText(_columnIndexOfEpisodeNum)
    }
    // isSportEvent and isLive follow the same nonzero-is-true rule; a stored 0 or an unselected
    // column gives false.
    val _tmpIsSportEvent: Boolean
    if (_columnIndexOfIsSportEvent == -1) {
      _tmpIsSportEvent = false
    } else {
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfIsSportEvent).toInt()
      _tmpIsSportEvent = _tmp != 0
    }
    val _tmpIsLive: Boolean
    if (_columnIndexOfIsLive == -1) {
      _tmpIsLive = false
    } else {
      val _tmpLiveInt: Int
      _tmpLiveInt = _stmt.getLong(_columnIndexOfIsLive).toInt()
      _tmpIsLive = _tmpLiveInt != 0
    }
    val _tmpSyncToken: Long
    if (_columnIndexOfSyncToken == -1) {
      _tmpSyncToken = 0
    } else {
      _tmpSyncToken = _stmt.getLong(_columnIndexOfSyncToken)
    }
    // Positional order must follow EpgProgramEntity's constructor; subtitle, description,
    // category, iconUrl and episodeNum are all String?, so mixing them up would compile without
    // complaint.
    _entity =
        EpgProgramEntity(_tmpId,_tmpSourceId,_tmpEpgChannelId,_tmpStartMs,_tmpEndMs,_tmpTitle,_tmpSubtitle,_tmpDescription,_tmpCategory,_tmpIconUrl,_tmpEpisodeNum,_tmpIsSportEvent,_tmpIsLive,_tmpSyncToken)
    return _entity
  }

  /**
   * Exact-match lookup for the three ContentKind names; "MOVIE" yields ContentKind.MOVIE, while
   * any other stored text throws IllegalArgumentException and aborts the whole rawVod call.
   */
  private fun __ContentKind_stringToEnum(_value: String): ContentKind = when(_value) {
    "SERIES" -> ContentKind.SERIES
    "LIVE" -> ContentKind.LIVE
    "MOVIE" -> ContentKind.MOVIE
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Builds one VodItemEntity from the current row. Beyond the shared rules, kind goes through
   * __ContentKind_stringToEnum, rating is read as a double, and streamUrl is nullable, so a VOD
   * row may come back without a stream address.
   */
  private
      fun __entityStatementConverter_comElredexCoreDatabaseEntityVodItemEntity(_stmt: SQLiteStatement):
      VodItemEntity {
    val _entity: VodItemEntity
    val _columnIndexOfId: Int = getColumnIndex(_stmt, "id")
    val _columnIndexOfSourceId: Int = getColumnIndex(_stmt, "sourceId")
    val _columnIndexOfCategoryId: Int = getColumnIndex(_stmt, "categoryId")
    val _columnIndexOfRemoteId: Int = getColumnIndex(_stmt, "remoteId")
    val _columnIndexOfKind: Int = getColumnIndex(_stmt, "kind")
    val _columnIndexOfTitle: Int = getColumnIndex(_stmt, "title")
    val _columnIndexOfPlot: Int = getColumnIndex(_stmt, "plot")
    val _columnIndexOfPosterUrl: Int = getColumnIndex(_stmt, "posterUrl")
    val _columnIndexOfBackdropUrl: Int = getColumnIndex(_stmt, "backdropUrl")
    val _columnIndexOfYear: Int = getColumnIndex(_stmt, "year")
    val _columnIndexOfRating: Int = getColumnIndex(_stmt, "rating")
    val _columnIndexOfGenre: Int = getColumnIndex(_stmt, "genre")
    val _columnIndexOfDurationSec: Int = getColumnIndex(_stmt, "durationSec")
    val _columnIndexOfStreamUrl: Int = getColumnIndex(_stmt, "streamUrl")
    val _columnIndexOfContainerExtension: Int = getColumnIndex(_stmt, "containerExtension")
    val _columnIndexOfAddedAt: Int = getColumnIndex(_stmt, "addedAt")
    val _columnIndexOfSyncToken: Int = getColumnIndex(_stmt, "syncToken")
    val _columnIndexOfImdbId: Int = getColumnIndex(_stmt, "imdbId")
    val _columnIndexOfTmdbId: Int = getColumnIndex(_stmt, "tmdbId")
    val _columnIndexOfUserAgent: Int = getColumnIndex(_stmt, "userAgent")
    val _columnIndexOfReferrer: Int = getColumnIndex(_stmt, "referrer")
    val _tmpId: Long
    if (_columnIndexOfId == -1) {
      _tmpId = 0
    } else {
      _tmpId = _stmt.getLong(_columnIndexOfId)
    }
    val _tmpSourceId: Long
    if (_columnIndexOfSourceId == -1) {
      _tmpSourceId = 0
    } else {
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
    }
    val _tmpCategoryId: Long?
    if (_columnIndexOfCategoryId == -1) {
      _tmpCategoryId = null
    } else if (_stmt.isNull(_columnIndexOfCategoryId)) {
      _tmpCategoryId = null
    } else {
      _tmpCategoryId = _stmt.getLong(_columnIndexOfCategoryId)
    }
    val _tmpRemoteId: String
    if (_columnIndexOfRemoteId == -1) {
      error("Missing column 'remoteId' for a NON-NULL value, column not found in result.")
    }
    _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
    val _tmpKind: ContentKind
    if (_columnIndexOfKind == -1) {
      error("Missing column 'kind' for a NON-NULL value, column not found in result.")
    }
    _tmpKind = __ContentKind_stringToEnum(_stmt.getText(_columnIndexOfKind))
    val _tmpTitle: String
    if (_columnIndexOfTitle == -1) {
      error("Missing column 'title' for a NON-NULL value, column not found in result.")
    }
    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
    val _tmpPlot: String?
    if (_columnIndexOfPlot == -1) {
      _tmpPlot = null
    } else if (_stmt.isNull(_columnIndexOfPlot)) {
      _tmpPlot = null
    } else {
      _tmpPlot = _stmt.getText(_columnIndexOfPlot)
    }
    val _tmpPosterUrl: String?
    if (_columnIndexOfPosterUrl == -1) {
      _tmpPosterUrl = null
    } else if (_stmt.isNull(_columnIndexOfPosterUrl)) {
      _tmpPosterUrl = null
    } else {
      _tmpPosterUrl = _stmt.getText(_columnIndexOfPosterUrl)
    }
    val _tmpBackdropUrl: String?
    if (_columnIndexOfBackdropUrl == -1) {
      _tmpBackdropUrl = null
    } else if (_stmt.isNull(_columnIndexOfBackdropUrl)) {
      _tmpBackdropUrl = null
    } else {
      _tmpBackdropUrl = _stmt.getText(_columnIndexOfBackdropUrl)
    }
    // year is narrowed to Int like the other Int fields, while durationSec and tmdbId stay Long
    // and keep the full 64-bit range.
    val _tmpYear: Int?
    if (_columnIndexOfYear == -1) {
      _tmpYear = null
    } else if (_stmt.isNull(_columnIndexOfYear)) {
      _tmpYear = null
    } else {
      _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
    }
    // rating is read with getDouble; SQL NULL stays null instead of becoming 0.0, so an unrated
    // item stays distinct from one rated zero.
    val _tmpRating: Double?
    if (_columnIndexOfRating == -1) {
      _tmpRating = null
    } else if (_stmt.isNull(_columnIndexOfRating)) {
      _tmpRating = null
    } else {
      _tmpRating = _stmt.getDouble(_columnIndexOfRating)
    }
    val _tmpGenre: String?
    if (_columnIndexOfGenre == -1) {
      _tmpGenre = null
    } else if (_stmt.isNull(_columnIndexOfGenre)) {
      _tmpGenre = null
    } else {
      _tmpGenre = _stmt.getText(_columnIndexOfGenre)
    }
    val _tmpDurationSec: Long?
    if (_columnIndexOfDurationSec == -1) {
      _tmpDurationSec = null
    } else if (_stmt.isNull(_columnIndexOfDurationSec)) {
      _tmpDurationSec = null
    } else {
      _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
    }
    val _tmpStreamUrl: String?
    if (_columnIndexOfStreamUrl == -1) {
      _tmpStreamUrl = null
    } else if (_stmt.isNull(_columnIndexOfStreamUrl)) {
      _tmpStreamUrl = null
    } else {
      _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
    }
    val _tmpContainerExtension: String?
    if (_columnIndexOfContainerExtension == -1) {
      _tmpContainerExtension = null
    } else if (_stmt.isNull(_columnIndexOfContainerExtension)) {
      _tmpContainerExtension = null
    } else {
      _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension)
    }
    // addedAt and syncToken are non-null and fall back to 0 when the column is not selected.
    val _tmpAddedAt: Long
    if (_columnIndexOfAddedAt == -1) {
      _tmpAddedAt = 0
    } else {
      _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
    }
    val _tmpSyncToken: Long
    if (_columnIndexOfSyncToken == -1) {
      _tmpSyncToken = 0
    } else {
      _tmpSyncToken = _stmt.getLong(_columnIndexOfSyncToken)
    }
    val _tmpImdbId: String?
    if (_columnIndexOfImdbId == -1) {
      _tmpImdbId = null
    } else if (_stmt.isNull(_columnIndexOfImdbId)) {
      _tmpImdbId = null
    } else {
      _tmpImdbId = _stmt.getText(_columnIndexOfImdbId)
    }
    val _tmpTmdbId: Long?
    if (_columnIndexOfTmdbId == -1) {
      _tmpTmdbId = null
    } else if (_stmt.isNull(_columnIndexOfTmdbId)) {
      _tmpTmdbId = null
    } else {
      _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId)
    }
    val _tmpUserAgent: String?
    if (_columnIndexOfUserAgent == -1) {
      _tmpUserAgent = null
    } else if (_stmt.isNull(_columnIndexOfUserAgent)) {
      _tmpUserAgent = null
    } else {
      _tmpUserAgent = _stmt.getText(_columnIndexOfUserAgent)
    }
    val _tmpReferrer: String?
    if (_columnIndexOfReferrer == -1) {
      _tmpReferrer = null
    } else if (_stmt.isNull(_columnIndexOfReferrer)) {
      _tmpReferrer = null
    } else {
      _tmpReferrer = _stmt.getText(_columnIndexOfReferrer)
    }
    // Constructor arguments are positional and must follow VodItemEntity's parameter order; plot,
    // posterUrl, backdropUrl and the other String? fields could be swapped without a compile
    // error.
    _entity =
        VodItemEntity(_tmpId,_tmpSourceId,_tmpCategoryId,_tmpRemoteId,_tmpKind,_tmpTitle,_tmpPlot,_tmpPosterUrl,_tmpBackdropUrl,_tmpYear,_tmpRating,_tmpGenre,_tmpDurationSec,_tmpStreamUrl,_tmpContainerExtension,_tmpAddedAt,_tmpSyncToken,_tmpImdbId,_tmpTmdbId,_tmpUserAgent,_tmpReferrer)
    return _entity
  }

  /**
   * Reports that this DAO needs no registered type converters; the only non-primitive columns, the
   * two enums, are mapped by the private helpers in this class.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
