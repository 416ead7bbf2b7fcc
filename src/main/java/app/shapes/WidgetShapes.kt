/*
 * Outline of the shaped tank (type 1), used to cut sand and decoration to the glass.
 */
package app.shapes

import android.graphics.Path
import app.gameutil.NumberUtils

object WidgetShapes {
    fun maskPath(w: Int, h: Int): Path = NumberUtils.buildTankPath(w, h.toFloat())
}
