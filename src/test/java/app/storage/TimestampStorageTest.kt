/*
 * Runs the crash and ANR timestamp tasks against the real SQLite helpers under Robolectric and
 * reads the tables back with rows. New crash rows take their pending_sdks from the shared static
 * CrashTimestampDbHelper.pendingSdks. Each crash test therefore fills that set first, and
 * clearPending empties it after every test so one test's SDKs cannot leak into the next. The
 * removal tests also check when a recorder's log file is deleted.
 */
package app.storage

import android.database.sqlite.SQLiteDatabase
import app.util.RecorderHolder
import com.varbto.utils.anr.LoggingAnrRecorder
import com.varbto.utils.crash.LoggingCrashRecorder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TimestampStorageTest {
    private val context = RuntimeEnvironment.getApplication()
    private val crashHelper = CrashTimestampDbHelper(context)
    private val anrHelper = TimestampDbHelper(context)

    @After
    fun clearPending() = CrashTimestampDbHelper.pendingSdks.clear()

    /**
     * Every column is read as a string, so integers come back as "100" and SQL NULL as null. use
     * closes the cursor after the last row.
     */
    private fun rows(db: SQLiteDatabase, sql: String): List<List<String?>> = db.rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
    }

    /**
     * The file gets content so the tests can later check whether a recorder deleted it.
     */
    private fun logFile(name: String) = File(context.filesDir, name).apply { writeText("log") }

    @Test
    fun crashRowsAreStoredAndUpdated() {
        CrashTimestampDbHelper.pendingSdks.add("ads")
        CrashTimestampTask(crashHelper, 100L, "java").run()
        // This overload, with the network id before the time, writes a crash_network_attributions
        // row rather than a crash row.
        CrashTimestampTask(crashHelper, "net-1", 100L).run()
        CrashTimestampTask(crashHelper, 200L, "native").run()
        // Only the row with timestamp 100 gets status 2 and server id "srv-9". The row at 200
        // keeps status 0 and a null id.
        CrashStatusUpdateTask(crashHelper, 2, "srv-9", 100L).run()
        val db = crashHelper.readableDatabase
        assertEquals(
            listOf(listOf("100", "ads", "java", "2", "srv-9"), listOf("200", "ads", "native", "0", null)),
            rows(db, "SELECT timestamp, pending_sdks, category, server_status, server_id FROM crash_timestamps ORDER BY timestamp"),
        )
        assertEquals(listOf(listOf("net-1", "100")), rows(db, "SELECT network_id, timestamp FROM crash_network_attributions"))
    }

    @Test
    fun anrSdksAreRemovedUntilTheRecorderDeletesItsFile() {
        val file = logFile("anr_300.log")
        val holder = RecorderHolder(LoggingAnrRecorder(context.filesDir))
        // The list "a,b,a" holds "a" twice. Removing "a" once is expected to drop both copies,
        // leaving "b".
        AnrTimestampTask(anrHelper, 300L, "a,b,a").run()
        TimestampRemovalTask(anrHelper, 300L, "a", holder, 0).run()
        assertEquals(listOf(listOf("b")), rows(anrHelper.readableDatabase, "SELECT pending_sdks FROM anr_timestamps"))
        // The log file stays while an SDK is still pending.
        assertTrue(file.exists())
        TimestampRemovalTask(anrHelper, 300L, "b", holder, 0).run()
        // Once the last SDK is removed, the row keeps an empty string and the recorder deletes
        // anr_300.log, named after the row's timestamp.
        assertEquals(listOf(listOf("")), rows(anrHelper.readableDatabase, "SELECT pending_sdks FROM anr_timestamps"))
        assertFalse(file.exists())
        // A timestamp with no row changes nothing and inserts nothing.
        TimestampRemovalTask(anrHelper, 999L, "b", holder, 0).run()
        assertEquals(listOf(listOf("300", "")), rows(anrHelper.readableDatabase, "SELECT * FROM anr_timestamps"))
    }

    @Test
    fun crashSdksAreRemovedAndANullCallbackSkipsTheDelete() {
        CrashTimestampDbHelper.pendingSdks.add("ads")
        CrashTimestampTask(crashHelper, 400L, "java").run()
        CrashTimestampTask(crashHelper, 500L, "java").run()
        val kept = logFile("crash_400.log")
        val deleted = logFile("crash_500.log")
        // The final argument 1 selects the crash table, where 0 above selected the ANR table. A
        // null holder clears the row but leaves crash_400.log on disk.
        TimestampRemovalTask(crashHelper, 400L, "ads", null, 1).run()
        TimestampRemovalTask(crashHelper, 500L, "ads", RecorderHolder(LoggingCrashRecorder(context.filesDir)), 1).run()
        // Timestamp 600 has no row, so no row is added for it.
        TimestampRemovalTask(crashHelper, 600L, "ads", RecorderHolder(LoggingCrashRecorder(context.filesDir)), 1).run()
        assertEquals(listOf(listOf("400", ""), listOf("500", "")), rows(crashHelper.readableDatabase, "SELECT timestamp, pending_sdks FROM crash_timestamps ORDER BY timestamp"))
        assertTrue(kept.exists())
        assertFalse(deleted.exists())
    }
}
