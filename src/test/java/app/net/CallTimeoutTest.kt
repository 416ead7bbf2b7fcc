/*
 * Checks that CallTimeout cancels its CancelableCall only when the call is still running at its
 * deadline, and that ListCursor.hasMore follows its public index.
 */
package app.net

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class CallTimeoutTest {
    @Test
    fun watchdogCancelsTheCallOnlyAfterTimingOut() {
        val finished = CancelableCall()
        // enter then exit well inside 5 s must leave the call uncancelled.
        CallTimeout(finished).apply { timeout(5, TimeUnit.SECONDS); enter(); exit() }
        assertFalse(finished.isCanceled)

        val slow = CancelableCall()
        val timeout = CallTimeout(slow).apply { timeout(20, TimeUnit.MILLISECONDS); enter() }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        // The watchdog fires on its own schedule, so the test polls every 5 ms for up to 5 s
        // instead of sleeping a fixed time.
        while (!slow.isCanceled && System.nanoTime() < deadline) Thread.sleep(5)
        assertTrue(slow.isCanceled)
        // exit reports true because the deadline had already passed.
        assertTrue(timeout.exit())
    }

    @Test
    fun cursorWalksTheList() {
        val cursor = ListCursor(arrayListOf("a"))
        assertTrue(cursor.hasMore())
        cursor.index++
        assertFalse(cursor.hasMore())
    }
}
