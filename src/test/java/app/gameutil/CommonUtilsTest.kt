/*
 * Checks the top-level helpers of app.gameutil one by one under Robolectric: game-state JSON
 * parsing, host canonicalisation, duration encoding, message formatting, uninterruptible future
 * reads, live-room event JSON, and range and argument checks. Each test calls a helper directly
 * and compares its result or the exception it throws. The only shared state touched is the JVM
 * default locale and the thread's interrupt flag, and the tests that change them put them back.
 */
package app.gameutil

import app.concurrent.ResultFuture
import app.live.LiveRoomEvent
import app.time.TimeScale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {
    @Test
    fun parsesFullPayload() {
        // The payload mixes strings, a boolean, an int, backpack objects with different fields
        // missing, and tanks keyed by string index.
        val payload = CommonUtils.parseGameState(
            """{"scene":"hooked","isDay":false,"boatLv":3,"hookedFishName":"Koi","equippedPetId":" ",
               "backpack":[{"imageKey":"a","name":"A","isShiny":true},{"imageKey":"b","weightLabel":"2kg"}],
               "tanks":{"0":[{"imageKey":"a","lane":1,"fishSizeCm":40}],"2":[{"imageKey":"b","lane":0},{"imageKey":"c","lane":2}]}}"""
        )!!
        // The JSON has no "v", yet the parsed payload is expected to report 1.
        assertEquals(1, payload.v)
        assertEquals("hooked", payload.scene)
        assertEquals(false, payload.isDay)
        assertEquals(3, payload.boatLv)
        // backpackCount is absent from the JSON and stays null. It is not derived from the two
        // backpack entries.
        assertNull(payload.backpackCount)
        assertEquals("Koi", payload.hookedFishName)
        // A blank equippedPetId (" ") is expected to come back as null, not as a space.
        assertNull(payload.equippedPetId)
        assertEquals(listOf("a", "b"), payload.backpack!!.map { it.imageKey })
        assertEquals(true, payload.backpack!![0].isShiny)
        // The keys are sorted first, so the assertion does not depend on the map's iteration
        // order.
        assertEquals(listOf("0", "2"), payload.tanks!!.keys.sorted())
        assertEquals(listOf("b", "c"), payload.tanks!!["2"]!!.map { it.imageKey })
        // fishSizeCm written as the integer 40 is read as 40.0. A delta of 0.0 demands exact
        // equality.
        assertEquals(40.0, payload.tanks!!["0"]!![0].fishSizeCm!!, 0.0)
    }

    @Test
    fun badPayloadsGiveNull() {
        // Null, empty, whitespace-only, unterminated and array-rooted inputs must all give null
        // rather than throw. Each raw input doubles as the failure message.
        for (raw in listOf(null, "", "  ", "{broken", "[1,2]")) assertNull(raw, CommonUtils.parseGameState(raw))
    }

    @Test
    fun canonicalHosts() {
        // The address is lower-cased and leading zeros are dropped. Of its two equal runs of two
        // zero groups, only the first becomes "::".
        assertEquals("2001:db8::1:0:0:1", "2001:DB8:0:0:1:0:0:1".toCanonicalHost())
        // Brackets are stripped and the all-zero-but-last address collapses to "::1".
        assertEquals("::1", "[0:0:0:0:0:0:0:1]".toCanonicalHost())
        assertEquals("1::", "1:0:0:0:0:0:0:0".toCanonicalHost())
        // An IPv4-mapped IPv6 address comes back as the plain dotted IPv4 form.
        assertEquals("1.2.3.4", "::ffff:1.2.3.4".toCanonicalHost())
        // A non-ASCII label is converted to its punycode "xn--" form and the whole host is
        // lower-cased.
        assertEquals("xn--bcher-kva.example", "Bücher.Example".toCanonicalHost())
        // A triple colon, a space and an empty string are each rejected with null.
        assertNull("1:::2".toCanonicalHost())
        assertNull("a b".toCanonicalHost())
        assertNull("".toCanonicalHost())
    }

    @Test
    fun durationsKeepNanosOrFallBackToMillis() {
        // 5 ms is 5,000,000 ns, stored doubled with a clear low bit as 10,000,000.
        assertEquals(10_000_000L, durationOf(5, TimeScale.MILLISECONDS))
        // Long.MAX_VALUE µs does not fit in nanoseconds, so the duration falls back to whole
        // milliseconds, Long.MAX_VALUE / 1000.
        assertEquals(encodeDuration(Long.MAX_VALUE / 1000), durationOf(Long.MAX_VALUE, TimeScale.MICROSECONDS))
        // Long.MIN_VALUE ms is expected to clamp to the millisecond bound written here before
        // encoding.
        assertEquals(encodeDuration(-4611686018427387903L), durationOf(Long.MIN_VALUE, TimeScale.MILLISECONDS))
        // The millisecond form doubles the value and sets the low bit: 5 gives 5 × 2 + 1 = 11.
        assertEquals(11L, encodeDuration(5))
    }

    @Test
    fun formatsMessages() {
        // Arguments beyond the placeholders are appended in square brackets, with null printed as
        // "null".
        assertEquals("x 1 [2, null]", formatMessage("x %s", 1, 2, null))
        // A placeholder with no argument left stays as a literal %s.
        assertEquals("a 1 b %s", formatMessage("a %s b %s", 1))
        val throwing = object { override fun toString(): String = throw IllegalStateException() }
        // A toString that throws does not escape. The output instead ends with a marker naming the
        // exception class.
        assertEquals(true, formatMessage("%s", throwing).endsWith("threw java.lang.IllegalStateException>"))
    }

    @Test
    fun futuresMustBeDone() {
        // An uncompleted future makes getUninterruptibly throw IllegalStateException instead of
        // blocking.
        assertThrows(IllegalStateException::class.java) { ResultFuture().getUninterruptibly() }
        assertEquals("v", ResultFuture().apply { complete("v") }.getUninterruptibly())
        Thread.currentThread().interrupt()
        // With the interrupt flag already set, a completed value is still returned.
        assertEquals("v", ResultFuture().apply { complete("v") }.getUninterruptibly())
        // Thread.interrupted() proves the flag survived the call and also clears it, so later
        // tests run on an uninterrupted thread.
        assertEquals(true, Thread.interrupted())
        val failed = ResultFuture().apply { completeExceptionally(RuntimeException()) }
        // Exceptional completion surfaces as ExecutionException.
        assertThrows(ExecutionException::class.java) { failed.getUninterruptibly() }
    }

    @Test
    fun buildsEventJsonForClickAndDraw() {
        // actionType 2 is expected to appear as "draw" in the JSON.
        val event = LiveRoomEvent(7, "anchor", LiveRoomEvent.EnterFromMerge.FEED, LiveRoomEvent.EnterMethod.LIVE_CELL, 2, "r", 30)
        // params already holds a stale room_id and an unrelated key. This shows event fields
        // overwrite existing entries and other entries pass through.
        val params = mutableMapOf<String, Any?>("room_id" to "old", "extra" to 1)
        val json = event.buildEventJson(params)
        assertEquals("7", json.getString("room_id"))
        assertEquals("live_feed", json.getString("enter_from_merge"))
        assertEquals("live_cell", json.getString("enter_method"))
        assertEquals("draw", json.getString("action_type"))
        assertEquals(1, json.getInt("extra"))
        // The map passed in is itself updated, not only the returned JSON.
        assertEquals("7", params["room_id"])
        // actionType 3 has no name, and building the JSON then throws NullPointerException.
        assertThrows(NullPointerException::class.java) { event.copy(actionType = 3).buildEventJson(mutableMapOf()) }
        val deviceLocale = Locale.getDefault()
        // Under a Turkish default locale, a locale-sensitive lower-casing would turn "I" into a
        // dotless i. The expected "live_cell" shows the enum names are lower-cased independently
        // of locale.
        Locale.setDefault(Locale("tr", "TR"))
        try {
            val turkish = event.copy(actionType = 1).buildEventJson(mutableMapOf())
            assertEquals("click", turkish.getString("action_type"))
            assertEquals("live_cell", turkish.getString("enter_method"))
        } finally {
            Locale.setDefault(deviceLocale)
        }
    }

    @Test
    fun rangesAndChecks() {
        // Values above the upper bound clamp to it, while NaN passes through because every
        // comparison with NaN is false.
        assertEquals(3.0, 5.0.coerceIn(0.0, 3.0), 0.0)
        assertEquals(true, Double.NaN.coerceIn(0.0, 3.0).isNaN())
        // Reversed bounds (minimum 3, maximum 0) are rejected rather than silently swapped.
        assertThrows(IllegalArgumentException::class.java) { 1.coerceIn(3, 0) }
        // An exclusive end below the start gives the empty range rather than wrapping.
        assertEquals(IntRange.EMPTY, 0 until Int.MIN_VALUE)
        assertThrows(IllegalArgumentException::class.java) { requireNonNegative("timeout", -1) }
        // An index equal to the size is a valid end index. One past it throws.
        checkToIndex(3, 3)
        assertThrows(IndexOutOfBoundsException::class.java) { checkToIndex(4, 3) }
        assertEquals("b", firstNonNull(null, "b"))
        // With both arguments null, firstNonNull throws instead of returning null.
        assertThrows(NullPointerException::class.java) { firstNonNull<String>(null, null) }
        assertEquals(Integer::class.java, Int::class.javaObjectType)
        // javaObjectType gives the boxed Integer class, while toJavaClass gives the primitive int
        // type.
        assertEquals(Integer.TYPE, Int::class.toJavaClass())
        val error = RuntimeException()
        // Suppressing an exception into itself is skipped without throwing, so only the
        // IllegalStateException ends up recorded.
        addSuppressedException(error, error)
        addSuppressedException(error, IllegalStateException())
        assertEquals(1, error.suppressed.size)
    }
}
