/*
 * Binds each of the three tank providers through WidgetHost with the example payload and image
 * paths, then checks which layers and fish tiers show. The tiers are the flippers t0 to t3, and a
 * flipper is visible only when fish reach its tier. images maps image keys to file paths taken
 * from WidgetHostExample.DEFAULT_IMAGES, and taps are checked through the activity Robolectric
 * records as started.
 */
package com.lantalix.room

import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FishTankWidgetTest {
    private val providers = listOf(FishTankWidgetProvider0::class.java, FishTankWidgetProvider1::class.java, FishTankWidgetProvider2::class.java)

    /**
     * Each comma-separated entry splits at its first '='. Anything after that '=' stays part of
     * the path.
     */
    private val images = WidgetHostExample.DEFAULT_IMAGES.split(',').associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun visibility(id: Int, name: String) = WidgetHost.find<View>(id, name).visibility

    /**
     * Visibility of the four tier flippers, from t0 to t3.
     */
    private fun flippers(id: Int) = (0..3).map { visibility(id, "widget_tank_fish_flipper_t$it") }

    @Test
    fun eachTankTypeDrawsWaterSandDecorationAndFishInTiers() {
        WidgetHost.writePreferences(File("examples/payload.json").readText(), images)
        // Fish per tank in the payload: 3, 2 and 4; tiers hold 2, 3, 4 and 4 of them.
        val tiers = listOf(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE),
            listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE))
        // Each tank type is bound as its own widget, reading the same preferences.
        for (type in 0..2) {
            val id = WidgetHost.bind(providers[type], 240, 180)
            assertEquals(View.VISIBLE, visibility(id, "widget_tank_water"))
            // Only type 2 has no sand layer.
            assertEquals(if (type == 2) View.GONE else View.VISIBLE, visibility(id, "widget_tank_sand"))
            assertEquals(View.VISIBLE, visibility(id, "widget_tank_deco"))
            // Tier sizes 2, 3, 4, 4 give 3 fish → t0 full with 2 and 1 in t1, 2 fish → t0 only,
            // and 4 fish → 2 in t0 and 2 in t1.
            assertEquals("type $type", tiers[type], flippers(id))
            assertNotNull(WidgetHost.find<ImageView>(id, "widget_tank_fish_t0_f0_s1").drawable)
            // Tier 1 holds at most one fish of the first tank, so its slot s2 stays hidden.
            assertEquals(View.GONE, visibility(id, "widget_tank_fish_t1_f0_s2"))
        }
    }

    @Test
    fun noFishOrMissingImageFilesShowTheEmptyTank() {
        val fish = """[{"imageKey":"fish_koi","lane":0},{"imageKey":"fish_unknown","lane":1}]"""
        val missing = File(WidgetHost.context.cacheDir, "missing.png").path
        // Three cases: an empty tank list, a key whose file is not on disk, and no paths at all.
        // All three must show only the empty tank.
        for ((tank, paths) in listOf("[]" to images, fish to mapOf("fish_koi" to missing), fish to emptyMap())) {
            WidgetHost.writePreferences("""{"tanks":{"0":$tank}}""", paths)
            val id = WidgetHost.bind(FishTankWidgetProvider0::class.java, 240, 180)
            assertEquals(List(4) { View.GONE }, flippers(id))
            assertEquals(View.VISIBLE, visibility(id, "widget_tank_water"))
        }
    }

    @Test
    fun aTapOpensTheTankInTheGame() {
        WidgetHost.writePreferences(File("examples/payload.json").readText(), images)
        // Ids follow one another, so id plus tank type is the same for all three widgets.
        val ids = (2 downTo 0).associateWith { WidgetHost.bind(providers[it], 240, 180) }
        for ((type, id) in ids) {
            WidgetHost.find<View>(id, "widget_tank_root").performClick()
            // nextStartedActivity removes the recorded start it returns, so each pass sees only
            // its own tap.
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component?.className)
            // The started activity carries the tank type as openTankIndex.
            assertEquals(type, started.getIntExtra("openTankIndex", -1))
        }
    }

    @Test
    fun resizeRedrawsAtTheNewSize() {
        WidgetHost.writePreferences("{}", emptyMap())
        val id = WidgetHost.bind(FishTankWidgetProvider1::class.java, 240, 180)
        WidgetHost.resize(id, FishTankWidgetProvider1::class.java, 300, 100)
        val density = WidgetHost.context.resources.displayMetrics.density
        // Type 1's water is redrawn at the new width: 300 dp times density, truncated.
        assertEquals((300 * density).toInt(), WidgetHost.find<ImageView>(id, "widget_tank_water").drawable.intrinsicWidth)
    }
}
