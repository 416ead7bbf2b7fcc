/*
 * Loads, scales, crops and frames widget bitmaps, and converts launcher-reported widget sizes to
 * pixels. The loaders share one synchronized cache. Each loader builds a key from a prefix, the
 * source, the target size and either the screen density or the file stamp, then returns a hit
 * directly. On a miss it decodes without density scaling, resizes through scaleTo and stores the
 * result. scaleTo, trimBottom and keepBottomRows recycle their input whenever they return a
 * different bitmap, so callers must drop the bitmap they passed in.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.TypedValue
import app.cache.BitmapLruCache
import java.io.File
import kotlin.math.ceil
import kotlin.math.roundToInt

object WidgetImages {
    private val cache = BitmapLruCache(20 * 1024 * 1024, 1)

    /**
     * Both cache helpers lock on this object, so calls from different threads never interleave on
     * the cache.
     */
    @Synchronized
    fun getCached(key: String): Bitmap? = cache.get(key)

    @Synchronized
    fun putCached(key: String, bmp: Bitmap) {
        cache.put(key, bmp)
    }

    /**
     * Putting modification time and length into cache keys makes a rewritten file at the same path
     * miss its old entry; a missing file gives "0_0".
     */
    fun fileStamp(path: String): String {
        val f = File(path)
        return if (f.isFile) "${f.lastModified()}_${f.length()}" else "0_0"
    }

    /** inScaled=false でデコードし、指定サイズにリサイズしてキャッシュする。 */
    fun loadFileScaled(widthPx: Int, heightPx: Int, path: String): Bitmap? {
        val w = widthPx.coerceAtLeast(1)
        val h = heightPx.coerceAtLeast(1)
        val key = "fnn|$path|${fileStamp(path)}|$w|$h"
        getCached(key)?.let { return it }
        val opts = BitmapFactory.Options().apply { inScaled = false }
        // An unreadable path returns null and caches nothing.
        val bmp = BitmapFactory.decodeFile(path, opts) ?: return null
        return scaleTo(bmp, w, h).also { putCached(key, it) }
    }

    fun loadResourceFit(ctx: Context, resId: Int, target: Int): Bitmap? {
        val t = target.coerceAtLeast(1)
        // Density is part of the key, so entries decoded under different screen densities stay
        // apart.
        val density = ctx.resources.configuration.densityDpi.coerceAtLeast(1)
        val key = "rfi|$resId|$t|$density"
        getCached(key)?.let { return it }
        val opts = BitmapFactory.Options().apply { inScaled = false }
        val bmp = BitmapFactory.decodeResource(ctx.resources, resId, opts) ?: return null
        // This fits the image inside a t×t square and keeps its aspect ratio: a 400×200 image with
        // t=100 gives scale 0.25 and a size of 100×50.
        val scale = minOf(t.toFloat() / bmp.width, t.toFloat() / bmp.height)
        val dw = (bmp.width * scale).roundToInt().coerceAtLeast(1)
        val dh = (bmp.height * scale).roundToInt().coerceAtLeast(1)
        return scaleTo(bmp, dw, dh).also { putCached(key, it) }
    }

    /**
     * Draws a fw×fh brown rectangle with a darker outline, then stacks src above it. The result is
     * as wide as the wider of the two, and a transparent band of padBelow rows is left at the
     * bottom. Example: src 100×40 with w=120, h=30 and padBelow=10 gives 120×80, with
     * src drawn at x=10.
     */
    fun frameBitmap(src: Bitmap, w: Int, h: Int, frameWidth: Int, padBelow: Int): Bitmap {
        val fw = w.coerceAtLeast(2)
        val fh = h.coerceAtLeast(1)

        // 茶色の枠を描く
        // ストロークが収まるよう、枠の太さの半分だけ内側にずらす
        val frameOffset = frameWidth * 0.5f
        // The stroke is centred on the rectangle edge, so insetting by half its width keeps it
        // inside the bitmap. This temporary bitmap is recycled once it has been copied into the
        // result.
        val frameBmp = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888).also { Canvas(it).apply {
            val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = Color.rgb(139, 105, 20) // #8B6914
            }
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = frameWidth.coerceAtLeast(1).toFloat()
                color = Color.rgb(101, 67, 33) // #654321
            }
            drawRect(frameOffset, frameOffset, fw - frameOffset, fh - frameOffset, fillPaint)
            drawRect(frameOffset, frameOffset, fw - frameOffset, fh - frameOffset, strokePaint)
        } }
        // 元画像と枠を一枚の画像にまとめる
        return Bitmap.createBitmap(
            // 横幅は元画像と枠の幅の大きい方にする
            maxOf(src.width, frameBmp.width),
            // 縦幅は元画像の縦幅+枠の縦幅+padBelow
            src.height + frameBmp.height + padBelow,
            Bitmap.Config.ARGB_8888
        ).also { combined ->
            val canvas = Canvas(combined)
            // 元画像は上端に横幅を中央にして配置する
            canvas.drawBitmap(src, (combined.width - src.width) / 2f, 0f, null)
            // 枠の画像は元画像の直下に横幅を中央にして配置する
            canvas.drawBitmap(frameBmp, (combined.width - frameBmp.width) / 2f, src.height.toFloat(), null)
        }.also { frameBmp.recycle() }
    }

    /**
     * Scales to width t and keeps the source aspect ratio, then keeps only the bottom rows. A
     * 200×300 resource with t=100 becomes 100×150, and fromBottom=40 then leaves 100×40.
     */
    fun loadResourceWidth(ctx: Context, resId: Int, target: Int, fromBottom: Int): Bitmap? {
        val t = target.coerceAtLeast(1)
        val keep = fromBottom.coerceAtLeast(1)
        val density = ctx.resources.configuration.densityDpi.coerceAtLeast(1)
        val key = "rpw|$resId|$t|$keep|$density"
        getCached(key)?.let { return it }
        val raw = BitmapFactory.decodeResource(ctx.resources, resId, BitmapFactory.Options().apply { inScaled = false }) ?: return null
        val dh = (t.toFloat() * (raw.height.toFloat() / raw.width.coerceAtLeast(1))).roundToInt().coerceAtLeast(1)
        return keepBottomRows(scaleTo(raw, t, dh), fromBottom).also { putCached(key, it) }
    }

    /**
     * When anchorY exceeds clipY, the difference is converted from units of height into bitmap
     * rows and cut from the bottom. Example: a bitmap 200 rows tall, height=100, anchorY=60 and
     * clipY=50 removes 20 rows, leaving 180.
     */
    fun trimBottom(bmp: Bitmap, anchorY: Float, clipY: Float, height: Int): Bitmap {
        if (anchorY <= clipY) return bmp
        // The upper bound keeps at least one row.
        val trimPx = ((anchorY - clipY) * (bmp.height.toFloat() / height.coerceAtLeast(1))).roundToInt().coerceIn(0, bmp.height - 1)
        if (trimPx <= 0) return bmp
        val h = (bmp.height - trimPx).coerceAtLeast(1)
        if (h >= bmp.height) return bmp
        val cropped = Bitmap.createBitmap(bmp, 0, 0, bmp.width, h)
        if (cropped != bmp) bmp.recycle()
        return cropped
    }

    /**
     * Returns the bottom max(fromBottom, 1) rows, and a bitmap no taller than that comes back
     * unchanged.
     */
    fun keepBottomRows(bmp: Bitmap, fromBottom: Int): Bitmap {
        val rows = fromBottom.coerceAtLeast(1)
        if (bmp.height <= rows) return bmp
        val cropped = Bitmap.createBitmap(bmp, 0, bmp.height - rows, bmp.width, rows)
        if (cropped != bmp) bmp.recycle()
        return cropped
    }

    /** 指定サイズと異なる場合のみ拡大縮小し、元の画像は解放する。 */
    fun scaleTo(bmp: Bitmap, w: Int, h: Int): Bitmap {
        // createScaledBitmap can return the source itself, so the source is recycled only when a
        // new bitmap comes back.
        if (bmp.width == w && bmp.height == h) return bmp
        return Bitmap.createScaledBitmap(bmp, w, h, false).also {
            if (it != bmp) bmp.recycle()
        }
    }

    /**
     * On API 31 and later this takes the larger of the min and max height options, reading the max
     * only when the min is positive; earlier versions use the min alone. The dp value is rounded
     * up to pixels, so 110 dp at density 2.625 gives ceil(288.75) = 289 px.
     */
    fun widgetHeightPx(ctx: Context, manager: AppWidgetManager, widgetId: Int): Int {
        val opts = manager.getAppWidgetOptions(widgetId)
        val minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
        val height =
            if (minH > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
                    if (maxH > 0) maxOf(minH, maxH) else minH
                } else {
                    minH
                }
            } else {
                0
            }
        return if (height > 0) {
            ceil(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    height.toFloat(),
                    ctx.resources.displayMetrics,
                ),
            ).toInt()
        } else {
            // ランチャーがオプションに縦を渡さない場合: 80dp を既定とする
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                80f,
                ctx.resources.displayMetrics,
            ).roundToInt()
        }
    }

    /**
     * Uses the same option logic as widgetHeightPx, but with no usable options it falls back to
     * the full display width in pixels.
     */
    fun widgetWidthPx(ctx: Context, manager: AppWidgetManager, widgetId: Int): Int {
        val opts = manager.getAppWidgetOptions(widgetId)
        val minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        val widthDp =
            if (minW > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val maxW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
                    if (maxW > 0) maxOf(minW, maxW) else minW
                } else {
                    minW
                }
            } else {
                0
            }
        if (widthDp > 0) {
            return ceil(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    widthDp.toFloat(),
                    ctx.resources.displayMetrics,
                ),
            ).toInt()
        }
        return ctx.resources.displayMetrics.widthPixels
    }

    /**
     * Rounds to the nearest pixel, unlike the option-based widget sizes, which round up: 10 dp at
     * density 2.625 gives 26 px.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.resources.displayMetrics,
            ).roundToInt()
    }

}
