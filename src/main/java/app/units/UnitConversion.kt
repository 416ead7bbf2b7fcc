/*
 * Converts a count of one time unit into another; results that overflow saturate at Long.MIN_VALUE
 * or Long.MAX_VALUE.
 */
package app.units

import app.time.TimeScale

object UnitConversion {
    @JvmStatic
    fun convert(value: Long, sourceUnit: TimeScale, targetUnit: TimeScale): Long =
        targetUnit.timeUnit.convert(value, sourceUnit.timeUnit)
}
