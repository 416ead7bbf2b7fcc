/*
 * Binds FishStatusWidgetProvider through WidgetHost after writing a payload to preferences, then
 * inspects views by resource name: their visibility and the colours drawn into their images. Day
 * or night follows the device's local hour, so tests shift the default time zone with localHour,
 * and restoreZone puts the original back. Taps are simulated as broadcasts carrying the widget id,
 * and the backpack page is read back from shared preferences.
 */
package com.lantalix.room

import android.view.View
import app.widget.WidgetIosParallaxLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FishStatusWidgetTest {
    private val defaultZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    /** Moves the clock's zone so that the device's hour is the given one. */
    private fun localHour(hour: Int) {
        // The offset is the wanted hour minus the current UTC hour, in milliseconds. For example,
        // UTC 15 and a wanted hour of 12 give -3 × 3,600,000.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(SimpleTimeZone((hour - utcHour) * 3_600_000, "test"))
    }

    /**
     * Writes the payload with no image paths and binds a fresh widget at 320 × 160.
     */
    private fun bind(payload: String?): Int {
        WidgetHost.writePreferences(payload, emptyMap())
        return WidgetHost.bind(FishStatusWidgetProvider::class.java, 320, 160)
    }

    /** What the panel's buttons send when tapped. */
    private fun send(id: Int, action: String) = WidgetHost.broadcast(
        android.content.Intent("com.lantalix.room.action.FISH_STATUS_WIDGET_$action")
            .setClass(WidgetHost.context, FishStatusWidgetProvider::class.java)
            .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, id),
    )

    /**
     * Looks the view up by its resource name inside the widget with this id.
     */
    private fun visibility(id: Int, name: String) = WidgetHost.find<View>(id, name).visibility

    @Test
    fun oceanSceneByDayWithBoatAndPet() {
        localHour(12)
        // Ocean by day with a level-3 boat, a known pet and a backpack that is not full.
        val id = bind("""{"scene":"ocean","boatLv":3,"equippedPetId":"cat","backpackCount":2,"maxBackpackSize":30}""")
        assertEquals(View.VISIBLE, visibility(id, "widget_parallax_layers"))
        assertEquals(View.GONE, visibility(id, "widget_hooked_panel"))
        assertTrue(0x40a4df in WidgetHost.colors(id, "widget_ocean_top"))
        assertTrue(0x96cd78 in WidgetHost.colors(id, "widget_map_strip"))
        assertTrue(0xffc107 in WidgetHost.colors(id, "widget_boat_s0"))
        assertTrue(0xd32f2f in WidgetHost.colors(id, "widget_person_s0"))
        assertEquals(View.VISIBLE, visibility(id, "widget_rod_s0"))
        // Pet views run at least to slot s63, and that slot is visible as well.
        assertEquals(View.VISIBLE, visibility(id, "widget_pet_s63"))
        assertTrue(0xff9800 in WidgetHost.colors(id, "widget_pet_s0"))
    }

    @Test
    fun nightFullBackpackWithoutPet() {
        localHour(0)
        // No scene is given, and the pet id is one the widget does not use. With a level-0 boat
        // and a full backpack, the rod and pet are expected hidden.
        val id = bind("""{"boatLv":0,"equippedPetId":"unknown","backpackCount":30,"maxBackpackSize":30}""")
        assertTrue(0x102a54 in WidgetHost.colors(id, "widget_ocean_top"))
        assertTrue(0x284632 in WidgetHost.colors(id, "widget_map_strip"))
        assertTrue(0x8d6e63 in WidgetHost.colors(id, "widget_boat_s0"))
        assertTrue(0x7b1fa2 in WidgetHost.colors(id, "widget_person_s0"))
        assertEquals(View.GONE, visibility(id, "widget_rod_s0"))
        assertEquals(View.GONE, visibility(id, "widget_pet_s0"))
    }

    @Test
    fun brokenOrEmptyPayloadDrawsTheDefaultScene() {
        // Null and unparseable payloads both give the default scene. Its boat colour matches the
        // level-0 boat above, and its person colour matches the day test.
        for (payload in listOf(null, "{broken")) {
            val id = bind(payload)
            assertEquals(View.VISIBLE, visibility(id, "widget_parallax_layers"))
            assertTrue(0x8d6e63 in WidgetHost.colors(id, "widget_boat_s0"))
            assertTrue(0xd32f2f in WidgetHost.colors(id, "widget_person_s0"))
        }
    }

    @Test
    fun hookedSceneShowsJerkingFramesAndText() {
        // The scene value " Hooked " is padded and capitalised but still selects the hooked panel.
        val id = bind("""{"scene":" Hooked ","hookedFishName":"Koi"}""")
        assertEquals(View.VISIBLE, visibility(id, "widget_hooked_panel"))
        assertEquals(View.GONE, visibility(id, "widget_parallax_layers"))
        assertEquals(View.VISIBLE, visibility(id, "widget_hooked_jerking_flipper"))
        assertTrue(WidgetHost.colors(id, "widget_hooked_jerking_f0").isNotEmpty())
        assertTrue(WidgetHost.find<android.widget.TextView>(id, "widget_hooked_text_fill").text.isNotEmpty())
    }

    @Test
    fun backpackPanelOpensPagesAndCloses() {
        // 12 fish against a capacity of 40, so the list spans several pages.
        val fish = (0 until 12).joinToString(",") { """{"imageKey":"f$it","name":"F$it"}""" }
        val id = bind("""{"backpackCount":12,"maxBackpackSize":40,"backpack":[$fish]}""")
        val pageKey = "fish_status_widget_backpack_page_$id"
        send(id, "TOGGLE_BACKPACK")
        assertEquals(View.VISIBLE, visibility(id, "widget_backpack_panel"))
        assertEquals(View.GONE, visibility(id, "widget_parallax_layers"))
        // Opening the backpack starts on page 0.
        assertEquals(0, WidgetHost.prefs.getInt(pageKey, -1))
        send(id, "BACKPACK_PAGE_DOWN")
        assertEquals(1, WidgetHost.prefs.getInt(pageKey, -1))
        repeat(10) { send(id, "BACKPACK_PAGE_DOWN") }
        val lastPage = WidgetHost.prefs.getInt(pageKey, -1)
        // Ten more page-downs must stop at a last page. Any page from 1 to 9 is accepted instead
        // of an exact count.
        assertTrue("clamped to the page count: $lastPage", lastPage in 1..9)
        // Two more page-ups than needed leave the page at 0 rather than below it.
        repeat(lastPage + 2) { send(id, "BACKPACK_PAGE_UP") }
        assertEquals(0, WidgetHost.prefs.getInt(pageKey, -1))
        send(id, "DISMISS_BACKPACK")
        assertEquals(View.GONE, visibility(id, "widget_backpack_panel"))
        assertEquals(View.VISIBLE, visibility(id, "widget_parallax_layers"))
        // After a dismiss, the toggle opens the panel again rather than closing it.
        send(id, "TOGGLE_BACKPACK")
        assertEquals(View.VISIBLE, visibility(id, "widget_backpack_panel"))
    }

    @Test
    fun resizeRedrawsAtTheNewSize() {
        val id = bind("{}")
        val density = WidgetHost.context.resources.displayMetrics.density
        WidgetHost.resize(id, FishStatusWidgetProvider::class.java, 200, 100)
        val ocean = WidgetHost.find<android.widget.ImageView>(id, "widget_ocean_top").drawable
        // The ocean bitmap is redrawn at the new width in pixels: 200 dp times density, truncated.
        assertEquals((200 * density).toInt(), ocean.intrinsicWidth)
    }

    @Test
    fun layoutsWithEqualSwayTablesAreEqual() {
        // Every scalar argument is distinct and only the sway table varies between layouts.
        fun layout(sway: FloatArray?) = WidgetIosParallaxLayout(1f, 2f, 3f, 4f, 5f, 6f, 7, 8, 9, 10f, 11, 12f, 13f, 14f, 15f, 16, 17, 18, 19, sway)
        // Sway tables are compared by content, so separate arrays with equal values make equal
        // layouts with equal hash codes.
        assertEquals(layout(floatArrayOf(1f, -1f)), layout(floatArrayOf(1f, -1f)))
        assertEquals(layout(floatArrayOf(1f, -1f)).hashCode(), layout(floatArrayOf(1f, -1f)).hashCode())
        // Two layouts without a sway table are also equal.
        assertEquals(layout(null), layout(null))
    }
}
