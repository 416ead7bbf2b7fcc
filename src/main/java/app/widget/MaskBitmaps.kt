/*
 * Builds alpha masks from the WidgetShapes path. createMaskBitmap fills that path in opaque white
 * on a transparent bitmap, and maskPaint's DST_IN mode keeps existing content only where a mask
 * drawn over it is opaque.
 */
package app.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import app.shapes.WidgetShapes

object MaskBitmaps {

    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    /** Paint用: ビットマップ合成用 (Xfermode設定済) */
    val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    fun createMaskBitmap(w: Int, h: Int): Bitmap? {
        // Non-positive sizes return null, because Bitmap.createBitmap throws on zero or negative
        // dimensions.
        if (w <= 0 || h <= 0) return null
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawPath(WidgetShapes.maskPath(w, h), fillPaint)
        return bmp
    }

}
