/*
 * Defines the Room database for sources, categories, channels, EPG programs, VOD items, episodes,
 * watch progress, reminders, downloads, profiles and favorites, and hands out one DAO per area.
 * Callers get an instance from open, which is file-backed and uses write-ahead logging, or from
 * inMemory. Both builders pass through configure, which registers the 6→7 migration, the bundled
 * SQLite driver, Dispatchers.IO as the query context, and the shared callback. That callback runs
 * prepare when the database is created and again each time it is opened, so the statements in
 * prepare execute many times over the database's life.
 */
package com.elredex.core.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import com.elredex.core.database.dao.BackupDao
import com.elredex.core.database.dao.CategoryDao
import com.elredex.core.database.dao.ChannelDao
import com.elredex.core.database.dao.DownloadDao
import com.elredex.core.database.dao.EpgDao
import com.elredex.core.database.dao.FavoriteDao
import com.elredex.core.database.dao.ProfileDao
import com.elredex.core.database.dao.ReminderDao
import com.elredex.core.database.dao.SearchDao
import com.elredex.core.database.dao.SourceDao
import com.elredex.core.database.dao.VodDao
import com.elredex.core.database.dao.WatchProgressDao
import com.elredex.core.database.entity.CategoryEntity
import com.elredex.core.database.entity.ChannelEntity
import com.elredex.core.database.entity.DownloadEntity
import com.elredex.core.database.entity.EpgProgramEntity
import com.elredex.core.database.entity.EpisodeEntity
import com.elredex.core.database.entity.FavoriteEntity
import com.elredex.core.database.entity.ProfileEntity
import com.elredex.core.database.entity.ReminderEntity
import com.elredex.core.database.entity.SourceEntity
import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.database.entity.WatchProgressEntity
import com.elredex.core.database.fts.FtsSchema
import com.elredex.core.database.fts.install
import kotlinx.coroutines.Dispatchers
import java.io.File

/**
 * Schema version 7 must match the highest migration target, so raising it needs a new Migration
 * added in configure next to MIGRATION_6_7; exportSchema = false means Room writes no schema JSON.
 */
@Database(
    entities = [
        SourceEntity::class,
        CategoryEntity::class,
        ChannelEntity::class,
        EpgProgramEntity::class,
        VodItemEntity::class,
        EpisodeEntity::class,
        WatchProgressEntity::class,
        ReminderEntity::class,
        DownloadEntity::class,
        ProfileEntity::class,
        FavoriteEntity::class,
    ],
    version = 7,
    exportSchema = false,
)
abstract class C0reDatabase : RoomDatabase() {
    abstract fun sourceDao(): SourceDao
    abstract fun categoryDao(): CategoryDao
    abstract fun channelDao(): ChannelDao
    abstract fun epgDao(): EpgDao
    abstract fun vodDao(): VodDao
    abstract fun watchProgressDao(): WatchProgressDao
    abstract fun reminderDao(): ReminderDao
    abstract fun downloadDao(): DownloadDao
    abstract fun searchDao(): SearchDao
    abstract fun profileDao(): ProfileDao
    abstract fun backupDao(): BackupDao
    abstract fun favoriteDao(): FavoriteDao

    companion object {
        const val NAME = "c0re.db"

        /**
         * Takes a version 6 database to version 7 in place, without discarding rows.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            // Per-stream User-Agent / Referer overrides.
            override fun migrate(connection: SQLiteConnection) {
                // SQLite's ALTER TABLE adds one column per statement, so each of the two tables
                // gets two statements, four in all; DEFAULT NULL leaves every existing row with no
                // override.
                listOf("channels", "vod_items").forEach { table ->
                    connection.execSQL("ALTER TABLE `$table` ADD COLUMN `userAgent` TEXT DEFAULT NULL")
                    connection.execSQL("ALTER TABLE `$table` ADD COLUMN `referrer` TEXT DEFAULT NULL")
                }
            }
        }

        /**
         * On a fresh database Room calls onCreate and then onOpen, so prepare runs twice on first
         * launch; the profile insert copes with that because INSERT OR IGNORE skips the row when
         * id 1 already exists.
         */
        private val CALLBACK = object : RoomDatabase.Callback() {
            override fun onCreate(connection: SQLiteConnection) = prepare(connection)
            override fun onOpen(connection: SQLiteConnection) = prepare(connection)
        }

        /** Installs the FTS schema and makes sure the default profile exists. */
        private fun prepare(connection: SQLiteConnection) {
            FtsSchema.install(connection)
            // Make sure there is a default profile to point at.
            connection.execSQL(
                "INSERT OR IGNORE INTO profiles (id, name, isKids) VALUES (1, 'Default', 0)",
            )
        }

        /**
         * The absolute path becomes the database name. Parent directories are created first
         * because SQLite cannot create a file inside a missing directory. WAL journal mode is set
         * only here, so the in-memory instance keeps Room's default.
         */
        fun open(file: File): C0reDatabase {
            file.parentFile?.mkdirs()
            return configure(
                Room.databaseBuilder<C0reDatabase>(name = file.absolutePath, factory = { C0reDatabase_Impl() }),
            )
                .setJournalMode(JournalMode.WRITE_AHEAD_LOGGING)
                .build()
        }

        /** Transient in-memory instance. */
        fun inMemory(): C0reDatabase =
            configure(Room.inMemoryDatabaseBuilder<C0reDatabase>(factory = { C0reDatabase_Impl() })).build()

        /** Applies migrations, the bundled SQLite driver, the IO query context and the callback. */
        private fun configure(builder: RoomDatabase.Builder<C0reDatabase>): RoomDatabase.Builder<C0reDatabase> =
            builder
                .addMigrations(MIGRATION_6_7)
                .setDriver(BundledSQLiteDriver())
                .setQueryCoroutineContext(Dispatchers.IO)
                .addCallback(CALLBACK)
    }
}
