/*
 * Pixel helpers for the status widget: rounding to whole pixels, fitting a row of cells into a
 * space, drawing an icon centred on a point, and the asset paths to try for a Flutter asset.
 */
package app.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import app.widget.WidgetImages
import kotlin.math.ceil
import kotlin.math.roundToInt

object Rounding {
    fun roundToPx(value: Float): Int = value.roundToInt()

    /**
     * The fewest cells of at most cellMax, with gap between them, that fill space: 100 px with
     * cells of 40 and gaps of 6 gives 3. No space gives 0.
     */
    fun fitCount(space: Float, cellMax: Float, gap: Float): Int =
        if (space <= 0f) 0 else ceil((space + gap) / (cellMax + gap)).toInt()

    /** Draws the drawable fitted into a size×size square centred on (cx, cy), faded when disabled. */
    fun drawIcon(context: Context, size: Int, canvas: Canvas, resId: Int, cx: Float, cy: Float, disabled: Boolean) {
        val icon = WidgetImages.loadResourceFit(context, resId, size) ?: return
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = if (disabled) 80 else 255 }
        canvas.drawBitmap(icon, cx - icon.width / 2f, cy - icon.height / 2f, paint)
    }

    /** The path as given, then the same path without Flutter's asset folder. */
    fun assetCandidates(path: String): List<String> = listOf(path, path.removePrefix("flutter_assets/")).distinct()
}
