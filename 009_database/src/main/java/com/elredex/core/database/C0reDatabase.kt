package com.elredex.core.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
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
import java.io.File
import kotlinx.coroutines.Dispatchers

/**
 * The single database. Instances are created by the generated
 * `C0reDatabase_Impl`.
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
    version = 6,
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
         * Opens the file-backed database in WAL mode, so readers are not blocked while a write is
         * in progress.
         */
        fun open(file: File): C0reDatabase {
            // Makes sure the parent folder exists, since SQLite cannot create a database file in a
            // missing directory. The return value is ignored because mkdirs returns false when the
            // folder already exists.
            file.parentFile?.mkdirs()
            return configure(Room.databaseBuilder<C0reDatabase>(file.absolutePath) { C0reDatabase_Impl() })
                .setJournalMode(JournalMode.WRITE_AHEAD_LOGGING)
                .build()
        }

        /** Fresh, empty database in RAM. */
        fun inMemory(): C0reDatabase =
            configure(Room.inMemoryDatabaseBuilder<C0reDatabase> { C0reDatabase_Impl() }).build()

        /**
         * Settings shared by file and in-memory databases. SQLite comes from the bundled driver
         * rather than the platform, and queries run on Dispatchers.IO.
         */
        private fun configure(builder: RoomDatabase.Builder<C0reDatabase>) =
            builder
                .setDriver(BundledSQLiteDriver())
                .setQueryCoroutineContext(Dispatchers.IO)
                .addCallback(CALLBACK)

        // Installs the FTS schema and the default profile when the database
        // is created and every time it is opened.
        private val CALLBACK = object : RoomDatabase.Callback() {
            // Room also calls onOpen after onCreate, so on a fresh database prepare runs twice. It
            // must be safe to repeat.
            override fun onCreate(connection: SQLiteConnection) = prepare(connection)
            override fun onOpen(connection: SQLiteConnection) = prepare(connection)
        }

        private fun prepare(connection: SQLiteConnection) {
            FtsSchema.install(connection)
            // OR IGNORE keeps an existing profile 1 with its edited name and isKids unchanged. If
            // that profile has been deleted, it is added again on the next open.
            connection.execSQL(
                "INSERT OR IGNORE INTO profiles (id, name, isKids) VALUES (1, 'Default', 0)",
            )
        }
    }
}
