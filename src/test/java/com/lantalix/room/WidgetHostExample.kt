/*
 * The start (see README): writes "HomeWidgetPreferences" from the payload file and the images named
 * on the command line, binds the status widget and the three tank widgets so that the system
 * updates each, and writes what each shows as a PNG into the output folder.
 *   -Dpayload=FILE   -Dimages=KEY=FILE,KEY=FILE,...   -Dout=FOLDER
 * Without them it shows the files in examples/.
 */
package com.lantalix.room

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetHostExample {
    @Test
    fun showWidgets() {
        val payload = File(System.getProperty("payload") ?: "examples/payload.json").readText()
        val images = (System.getProperty("images") ?: DEFAULT_IMAGES).split(',').filter { it.isNotBlank() }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        val out = File(System.getProperty("out") ?: "target/widgets").apply { mkdirs() }
        WidgetHost.writePreferences(payload, images)
        val widgets = listOf(
            Triple("status", FishStatusWidgetProvider::class.java, intArrayOf(320, 160)),
            Triple("tank0", FishTankWidgetProvider0::class.java, intArrayOf(240, 180)),
            Triple("tank1", FishTankWidgetProvider1::class.java, intArrayOf(240, 180)),
            Triple("tank2", FishTankWidgetProvider2::class.java, intArrayOf(240, 180)),
        )
        for ((name, provider, size) in widgets) {
            val id = WidgetHost.bind(provider, size[0], size[1])
            val file = File(out, "$name.png")
            file.outputStream().use { WidgetHost.render(id).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            println("$name: ${file.path}")
        }
    }

    companion object {
        const val DEFAULT_IMAGES =
            "fish_koi=examples/fish_koi.png,fish_tuna=examples/fish_tuna.png,fish_puffer=examples/fish_puffer.png," +
                "fish_ray=examples/fish_ray.png,fish_eel=examples/fish_eel.png,map_strip=examples/map_strip.png," +
                "fw_tank_deco_0=examples/deco_weeds.png,fw_tank_deco_1=examples/deco_weeds.png,fw_tank_deco_2=examples/deco_weeds.png"
    }
}
