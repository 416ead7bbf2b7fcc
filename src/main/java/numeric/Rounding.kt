/*
 * Rounds a float to the nearest Int, halves away from zero as Math.round does for positives.
 */
package numeric

import kotlin.math.roundToInt

object Rounding {
    fun roundToInt(value: Float): Int = value.roundToInt()
}
