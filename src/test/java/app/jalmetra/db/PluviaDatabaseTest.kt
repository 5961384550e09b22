package app.jalmetra.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.util.TableInfo
import androidx.room.util.toSQLiteConnection
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.di.DatabaseModule
import app.jalmetra.di.DatabaseModule_ProvideDatabaseFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluviaDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun open(): PluviaDatabase =
        DatabaseModule_ProvideDatabaseFactory.provideDatabase(DatabaseModule(), context)

    @Test
    fun upgradedFilePassesSchemaValidation() {
        // A fresh file is never validated, so build a version 30 file (no store_games) and let the
        // provider's database migrate it: Room then checks all twenty tables and throws on a mismatch.
        open().apply { runBlocking { storeGameDao().getBySource("EA") } }.close()
        val path = context.getDatabasePath(DatabaseModule.DATABASE_NAME).path
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("DROP TABLE store_games")
            it.version = 30
        }
        val db = open()
        val games = runBlocking { db.storeGameDao().getBySource("EA") }
        assertTrue(games.isEmpty())
        assertEquals(31, db.openHelper.readableDatabase.version)
        db.close()
    }

    @Test
    fun autoMigrationsBuildTheValidatedTables() {
        val db = open()
        val sql = db.openHelper.writableDatabase
        val connection = toSQLiteConnection(sql)
        val migrations = db.createAutoMigrations(emptyMap()).associateBy { it.startVersion }
        fun rebuilt(table: String, from: Int, undo: String): Pair<TableInfo, TableInfo> {
            val expected = TableInfo.read(connection, table)
            sql.execSQL(undo)
            migrations.getValue(from).migrate(connection)
            return expected to TableInfo.read(connection, table)
        }
        // 9->10 creates library_play_history, 12->13 amazon_games with its product_id index,
        // 22->23 adds steam_app.eulas: each must leave the table exactly as the schema expects.
        listOf(
            rebuilt("library_play_history", 9, "DROP TABLE library_play_history"),
            rebuilt("amazon_games", 12, "DROP TABLE amazon_games"),
            rebuilt("steam_app", 22, "ALTER TABLE steam_app DROP COLUMN eulas"),
        ).forEach { (expected, found) -> assertEquals(expected, found) }
        db.close()
    }
}
