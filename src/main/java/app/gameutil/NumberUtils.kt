/*
 * Helpers for the tank widgets: the bowl outline of the shaped tank, seeded random sources, and a
 * null-safe comparison.
 */
package app.gameutil

import android.graphics.Path
import java.util.Random

object NumberUtils {
    /**
     * A bowl as wide as the widget: straight sides down to half the height, then curving in to a
     * floor that spans the middle 70 % of the width.
     */
    @JvmStatic
    fun buildTankPath(width: Int, height: Float): Path {
        val w = width.toFloat()
        return Path().apply {
            moveTo(0f, 0f)
            lineTo(w, 0f)
            lineTo(w, height * 0.5f)
            quadTo(w, height, w * 0.85f, height)
            lineTo(w * 0.15f, height)
            quadTo(0f, height, 0f, height * 0.5f)
            close()
        }
    }

    @JvmStatic
    fun seededRandom(seed: Long): Random = Random(seed)

    @JvmStatic
    fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int = kotlin.comparisons.compareValues(a, b)
}
