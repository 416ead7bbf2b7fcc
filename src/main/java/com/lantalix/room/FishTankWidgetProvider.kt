/*
 * Draws a home-screen fish tank widget for one tank style, chosen by tankType, and redraws it
 * whenever the widget is updated or resized. For each widget id it works out a content area, then
 * paints water, sand and an optional decoration image as bitmaps into a fresh RemoteViews. It
 * reads the saved game payload to choose up to 13 fish, shuffles them with a seed (type 2 keeps
 * them in depth order), and loads, scales and squares their sprites through the shared
 * WidgetImages cache. It then spreads the sprites over four tiers of flipper slots, with one view
 * per animation frame, and precomputes each frame's translation and mirroring. The flipper steps
 * through these frames to play the swim. Finally it attaches a click intent, pushes the views and
 * recycles the bitmaps it drew for that update.
 */
package com.lantalix.room

import fish.FishSprite
import numeric.Rounding
import app.gameutil.CommonUtils
import app.gameutil.NumberUtils
import app.util.BaseComparator
import app.widget.DepthSortedItem
import app.widget.FishSizing
import app.widget.MaskBitmaps
import app.widget.TierComparator
import app.widget.WidgetImages
import app.widget.WidgetPaints
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import slots.FishSlots
import es.antonborri.home_widget.HomeWidgetProvider
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

/**
 * Subclasses fix tankType. Type 1 gets a square-cornered background, a path-clipped water shape, a
 * masked sand floor, a narrower fish lane (0.78 of the width) and a masked decoration. Type 2 gets
 * no sand and has its fish depth-sorted. Types 0 and 1 get the 4:3 content crop; any other value
 * takes the else branches.
 */
abstract class FishTankWidgetProvider(
    @JvmField val tankType: Int
) : HomeWidgetProvider() {

    /**
     * Each widget id is handled on its own. Every step writes into a new RemoteViews that is
     * pushed only at the end. After the push, the water bitmap, the sand bitmap and the masked
     * decoration created for that id are recycled.
     */
    final override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        for (appWidgetId in appWidgetIds) {
            // A new RemoteViews is built for each id, so every attribute the widget shows has to
            // be set again below.
            val views = RemoteViews(context.packageName, R.layout.widget_fish_tank)
            views.setInt(
                R.id.widget_tank_root,
                "setBackgroundResource",
                if (tankType == 1) R.drawable.widget_rect_no_corner else R.drawable.widget_rounded_12dp
            )

            // These are pixel sizes for this widget instance. A width or height of 0 or less turns
            // off all the bitmap drawing below, and the code falls back to resources or hidden
            // views instead.
            val widthPx = WidgetImages.widgetWidthPx(context, appWidgetManager, appWidgetId)
            val heightPx = WidgetImages.widgetHeightPx(context, appWidgetManager, appWidgetId)
            
            // For types 0 and 1, a widget taller than 4:3 is shortened to 4:3, but only if the
            // result is still at least 120dp and actually smaller. Example: 400x400 px at density
            // 2 gives an ideal height of 300, which is at least 240, so 300 is used. At density 3
            // the minimum is 360, so the full 400 stays.
            val contentHeightPx = if (tankType == 0 || tankType == 1) {
                if (heightPx > 0 && widthPx > 0) {
                    val targetRatio = 4f / 3f
                    val currentRatio = widthPx.toFloat() / heightPx
                    if (currentRatio >= targetRatio) heightPx else {
                        val idealHeight = widthPx * 3f / 4f
                        val roundedHeight = Math.max(1, Rounding.roundToInt(idealHeight))
                        val minHeightPx = WidgetImages.dpToPx(context, 120f)
                        val h = Math.min(heightPx, roundedHeight)
                        if (h >= minHeightPx && h < heightPx) h else heightPx
                    }
                } else heightPx
            } else heightPx
            
            // contentHeightPx never exceeds heightPx, so this offset is zero or positive. Applied
            // as top padding, it pushes the tank content to the bottom of the widget.
            val contentOffsetY = heightPx - contentHeightPx
            views.setViewPadding(
                R.id.widget_tank_root,
                0,
                CommonUtils.coerceInInt(value = contentOffsetY, minValue = 0, maxValue = heightPx),
                0,
                0
            )
            
            // The water view is always shown, either as a drawn bitmap or as the gradient
            // resource.
            views.setViewVisibility(R.id.widget_tank_water, View.VISIBLE)

            // Water
            val waterBmp: Bitmap? = if (tankType == 1) {
                if (widthPx > 0 && contentHeightPx > 0) {
                    val bmp = Bitmap.createBitmap(widthPx, contentHeightPx, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bmp)
                    val path = NumberUtils.buildTankPath(widthPx, contentHeightPx.toFloat())
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        shader = LinearGradient(
                            0f, 0f, 0f, contentHeightPx.toFloat(),
                            0xA038C6FF.toInt(), 0xFF38C6FF.toInt(),
                            Shader.TileMode.CLAMP
                        )
                        style = Paint.Style.FILL
                    }
                    canvas.drawPath(path, paint)
                    bmp
                } else null
            } else {
                if (widthPx > 0 && contentHeightPx > 0) {
                    val bmp = Bitmap.createBitmap(widthPx, contentHeightPx, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bmp)
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        shader = LinearGradient(
                            0f, 0f, 0f, contentHeightPx.toFloat(),
                            0xA038C6FF.toInt(), 0xFF38C6FF.toInt(),
                            Shader.TileMode.CLAMP
                        )
                        style = Paint.Style.FILL
                    }
                    canvas.drawRect(0f, 0f, widthPx.toFloat(), contentHeightPx.toFloat(), paint)
                    bmp
                } else null
            }
            // With no bitmap, which happens when either size is 0 or less, the static drawable
            // stands in.
            if (waterBmp != null) {
                views.setImageViewBitmap(R.id.widget_tank_water, waterBmp)
            } else {
                views.setImageViewResource(R.id.widget_tank_water, R.drawable.widget_tank_water_gradient)
            }

            // Sand
            val sandBmp: Bitmap? = if (tankType == 2) {
                null
            } else {
                if (widthPx > 0 && contentHeightPx > 0) {
                    // The sand strip is 5% of the width, clamped to between 1 px and the content
                    // height, and sits at the bottom. Example: a 400 px wide widget gets a 20 px
                    // strip.
                    val sandHeight = CommonUtils.coerceInInt(value = Rounding.roundToInt(widthPx * 0.05f), minValue = 1, maxValue = contentHeightPx)
                    val sBmp = Bitmap.createBitmap(widthPx, contentHeightPx, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(sBmp)
                    canvas.drawRect(0f, (contentHeightPx - sandHeight).toFloat(), widthPx.toFloat(), contentHeightPx.toFloat(), WidgetPaints.fillPaint)
                    
                    // For type 1, the strip is cut with the tank mask through WidgetPaints.maskPaint. If
                    // the mask cannot be made, the sand bitmap is dropped and the sand view is
                    // hidden.
                    if (tankType == 1) {
                        val maskBmp = MaskBitmaps.createMaskBitmap(widthPx, contentHeightPx)
                        if (maskBmp != null) {
                            canvas.drawBitmap(maskBmp, 0f, 0f, WidgetPaints.maskPaint)
                            maskBmp.recycle()
                            sBmp
                        } else {
                            sBmp.recycle()
                            null
                        }
                    } else {
                        sBmp
                    }
                } else null
            }
            if (sandBmp != null) {
                views.setImageViewBitmap(R.id.widget_tank_sand, sandBmp)
                views.setViewVisibility(R.id.widget_tank_sand, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.widget_tank_sand, View.GONE)
            }

            // Parse state and deco
            val stateJson = widgetData.getString("fish_widget_payload", null)
            val payload = CommonUtils.parseGameState(stateJson)

            val tankFishLayoutRefWidth = payload?.tankFishLayoutRefWidth ?: 320.0
            // This is the horizontal space fish size against and swim in. It is 78% of the width
            // for type 1.
            var fishLaneWidth = widthPx.toFloat()
            if (tankType == 1) fishLaneWidth *= 0.78f

            // Tanks in the payload are keyed by the tank type as a string.
            val fishList = payload?.tanks?.get(tankType.toString()) ?: emptyList()
            
            // Each tank type has its own decoration file path. A blank or missing value counts as
            // no decoration.
            val decoPath = widgetData.getString("fw_tank_deco_$tankType", null)
            val hasDeco = !decoPath.isNullOrBlank()

            // For type 1, the decoration width is derived from the widget width. Example: 400 px
            // gives count 40 and span 10*(40-2) = 380, minus 0.1*400*2 = 80, giving 300. The
            // fraction is 0.75 (kept within 0.05..1), so the size is 300 px. Other types use the
            // full width.
            val decoSize = if (tankType == 1) {
                val widthFraction = if (widthPx <= 0) {
                    1.0f
                } else {
                    val count = Math.max(1, floor(widthPx / 10.0).toInt())
                    var span = CommonUtils.coerceInDouble(10.0 * (count - 2 * 1.0), 0.0, widthPx.toDouble())
                    span = CommonUtils.coerceInDouble(span - 0.1 * widthPx * 2, 0.0, widthPx.toDouble())
                    val fraction = span / widthPx
                    CommonUtils.coerceInFloat(fraction.toFloat(), 0.05f, 1.0f)
                }
                Math.max(1, Rounding.roundToInt(widthFraction * widthPx))
            } else {
                widthPx
            }

            // Upper bound for the decoration bitmap in bytes (ARGB_8888)
            val maxDecoBytes = 14_000_000L
            val decoW: Int
            val decoH: Int
            if (!hasDeco) {
                decoW = decoSize
                decoH = contentHeightPx
            } else {
                val safeW = Math.max(decoSize, 1)
                val safeH = Math.max(contentHeightPx, 1)
                // The bitmap's byte size is computed in Long so large widgets cannot overflow Int.
                // Example: 2000x2000 is 16,000,000 bytes, over the cap. The square-root ratio of
                // about 0.935 shrinks both sides evenly to 1871, which brings it to about
                // 14,000,000 bytes with the aspect ratio kept.
                val bytes = safeH * (safeW * 4L)
                if (bytes <= maxDecoBytes) {
                    decoW = safeW
                    decoH = safeH
                } else {
                    val ratio = Math.sqrt(maxDecoBytes.toDouble() / bytes).toFloat()
                    decoW = Math.max(1, Rounding.roundToInt(safeW * ratio))
                    decoH = Math.max(1, Rounding.roundToInt(safeH * ratio))
                }
            }

            var decoRecyclableWithMask: Bitmap? = null
            if (hasDeco && decoPath != null) {
                val scaledW = Math.max(decoW, 1)
                val scaledH = Math.max(decoH, 1)
                // The key includes the file stamp and target size, so an edited file or a resized
                // widget misses the cache and decodes again.
                val key = "fcc|$decoPath|${WidgetImages.fileStamp(decoPath)}|$scaledW|$scaledH|2"
                var decoBmp = WidgetImages.getCached(key)
                if (decoBmp == null) {
                    // inScaled = false decodes at the file's own pixel size, with no density
                    // scaling.
                    val opts = BitmapFactory.Options().apply { inScaled = false }
                    val original = BitmapFactory.decodeFile(decoPath, opts)
                    if (original != null) {
                        val origW = Math.max(original.width, 1)
                        val origH = Math.max(original.height, 1)
                        // The max of the two ratios makes the image cover the target in both
                        // directions. Example: 1000x500 into 300x400 uses a scale of 0.8 and gives
                        // 800x400. The crop then takes x from 250 and y from 0.
                        val scale = Math.max(scaledW.toFloat() / origW, scaledH.toFloat() / origH)
                        val drawW = Math.max(1, Rounding.roundToInt(origW * scale))
                        val drawH = Math.max(1, Rounding.roundToInt(origH * scale))

                        val scaled = WidgetImages.scaleTo(original, drawW, drawH)
                        // The crop is centred horizontally but keeps the bottom rows, so the
                        // decoration rests on the tank floor.
                        val left = (scaled.width - scaledW) / 2
                        val top = Math.max(0, scaled.height - scaledH)
                        // createBitmap can return the source itself when the crop covers all of
                        // it. That is why scaled is recycled only when a distinct bitmap came
                        // back.
                        val cropped = Bitmap.createBitmap(scaled, left, top, scaledW, scaledH)

                        decoBmp = cropped
                        if (cropped != scaled) scaled.recycle()
                        // The cached bitmap is shared across updates, so it must not be recycled
                        // here. Only bitmaps derived from it are.
                        WidgetImages.putCached(key, cropped)
                    } else {
                        decoBmp = null
                    }
                }

                if (decoBmp != null) {
                    var finalDecoBmp = decoBmp
                    // For type 1, the decoration is placed on a full content-size canvas so that
                    // the floor mask lines up with the whole widget.
                    if (tankType == 1) {
                        val outW = if (widthPx < 1) 1 else widthPx
                        val outH = if (contentHeightPx < 1) 1 else contentHeightPx
                        val prepared = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
                        val prepCanvas = Canvas(prepared)
                        prepCanvas.drawColor(0x00000000)
                        
                        // The decoration is centred and bottom-aligned. Negative offsets are
                        // clamped to 0 when it is larger than the canvas.
                        val left = (outW - decoBmp.width) / 2f
                        val top = outH - decoBmp.height
                        prepCanvas.drawBitmap(decoBmp, left.coerceAtLeast(0f), top.coerceAtLeast(0).toFloat(), null)

                        // Fill the output bounds bottom-aligned, then cut it with the tank floor mask
                        val masked: Bitmap? = if (outW > 0 && outH > 0) {
                            val maskedBmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
                            val maskCanvas = Canvas(maskedBmp)
                            maskCanvas.drawColor(0x00000000)
                            val srcW = prepared.width.coerceAtLeast(1)
                            val srcH = prepared.height.coerceAtLeast(1)
                            // prepared is already outW x outH, so fillScale works out to 1 and the
                            // translation to 0. The draw copies prepared as it is.
                            val fillScale = Math.max(outW.toFloat() / srcW, outH.toFloat() / srcH)
                            val drawnW = prepared.width * fillScale
                            val drawnH = prepared.height * fillScale
                            val matrix = Matrix()
                            matrix.postScale(fillScale, fillScale)
                            matrix.postTranslate((outW - drawnW) / 2f, outH - drawnH)
                            maskCanvas.drawBitmap(prepared, matrix, null)
                            // The mask is drawn with MaskBitmaps.maskPaint to cut the decoration
                            // to the tank shape. If no mask is available, the unmasked prepared
                            // bitmap is used instead.
                            val maskBmp = MaskBitmaps.createMaskBitmap(outW, outH)
                            if (maskBmp != null) {
                                maskCanvas.drawBitmap(maskBmp, 0f, 0f, MaskBitmaps.maskPaint)
                                maskBmp.recycle()
                                maskedBmp
                            } else {
                                maskedBmp.recycle()
                                null
                            }
                        } else null

                        if (masked != null) {
                            prepared.recycle()
                            finalDecoBmp = masked
                        } else {
                            finalDecoBmp = prepared
                        }
                    }
                    // Only a bitmap made in this update is recorded for recycling after the push.
                    // The cached decoBmp is left alone.
                    if (tankType == 1 && finalDecoBmp !== decoBmp) decoRecyclableWithMask = finalDecoBmp
                    views.setImageViewBitmap(R.id.widget_tank_deco, finalDecoBmp)
                    views.setViewVisibility(R.id.widget_tank_deco, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.widget_tank_deco, View.GONE)
                }
            } else {
                views.setViewVisibility(R.id.widget_tank_deco, View.GONE)
            }

            // The list is capped at 13, the total slot count enforced by the require below. For
            // type 2, fish are sorted by z = -size + jitter*140, with jitter in [0,1). Example: a
            // size-100 fish with jitter 0.5 gives -30, and a size-60 fish with jitter 0.1 gives
            // -46. The smaller fish sorts first here.
            val displayItems = fishList.take(13).let { items ->
                if (tankType == 2 && items.size > 1) {
                    items.mapIndexed { index, item ->
                        val displaySize = FishSizing.getTankFishDisplaySize(item, tankType).toDouble()
                        // FNV-1a style hash of the entry gives a stable depth jitter
                        var hash = 1463338101107000159L
                        for (b in "${item.imageKey}|${item.lane}|$index".toByteArray()) {
                            hash = (hash xor b.toLong()) * 1099511628211L
                        }
                        // Reading the hash as unsigned keeps the remainder non-negative, so the
                        // jitter lies in [0,1).
                        val previewDepthT = (hash.toULong() % 1_000_000uL).toDouble() / 1E6
                        DepthSortedItem(index, item, displaySize, -displaySize + previewDepthT * 140.0)
                    }.sortedWith(TierComparator(BaseComparator())).map { it.item }
                } else {
                    items
                }
            }

            val n = displayItems.size
            if (n > 0) {
                // The seed mixes the tank type, the widget id and every image key, with Long
                // overflow wrapping. The same data gives the same order on each update, while two
                // widgets of the same tank get different orders.
                var shuffleSeedLong = tankType.toLong() * 2654435769L + appWidgetId.toLong() * 1000003L
                displayItems.forEach { e -> shuffleSeedLong = shuffleSeedLong * 31 + e.imageKey.hashCode() }
                val shuffleRandom = NumberUtils.seededRandom(shuffleSeedLong)
                val shuffledList = displayItems.toMutableList()
                // This is a Fisher–Yates shuffle: j is drawn from 0..i, so every permutation can
                // occur. Type 2 keeps its depth-sorted order.
                if (tankType != 2) for (i in shuffledList.lastIndex downTo 1) {
                    val j = shuffleRandom.nextInt(i + 1)
                    val temp = shuffledList[i]
                    shuffledList[i] = shuffledList[j]
                    shuffledList[j] = temp
                }

                // Clamped to at least 1 so the size conversion below never divides by zero.
                val refWidth = Math.max(tankFishLayoutRefWidth.toFloat(), 1f)

                val fishSlots = ArrayList<FishSprite>(n)
                
                for (idx in 0 until n) {
                    val entry = shuffledList[idx]
                    val displaySizeDp = FishSizing.getTankFishDisplaySize(entry, tankType)
                    
                    // The display size is converted from layout units to pixels. Example: size 40,
                    // lane 312 (type 1 at 400 px) and reference width 320 give 39 px, which lies
                    // within [14, 171.6].
                    val logicSize = displaySizeDp.toFloat() * fishLaneWidth / refWidth
                    val minSize = 14f
                    val maxSize = fishLaneWidth * 0.55f
                    var baseSizePx = Rounding.roundToInt(CommonUtils.coerceInFloat(logicSize, minSize, maxSize))
                    if (baseSizePx < 14) baseSizePx = 14

                    val imageKey = entry.imageKey
                    // The image key is itself a preference key whose value is the sprite file
                    // path. Fish without a path are skipped and take no slot, so slots fill only
                    // with fish that load.
                    val path = widgetData.getString(imageKey, null)
                    if (path.isNullOrBlank()) continue

                    val key = "fsq|$path|${WidgetImages.fileStamp(path)}|$baseSizePx"
                    var bmp = WidgetImages.getCached(key)
                    if (bmp == null) {
                        val opts = BitmapFactory.Options().apply { inScaled = false }
                        val original = BitmapFactory.decodeFile(path, opts)
                        val scaled = original?.let {
                            if (baseSizePx < 1) baseSizePx = 1
                            // The image is fitted inside a baseSizePx square with its aspect ratio
                            // kept. Example: 200x100 at 40 scales by 0.2 to 40x20, and is then
                            // centred on a transparent 40x40 square.
                            val scale = Math.min(baseSizePx.toFloat() / it.width, baseSizePx.toFloat() / it.height)
                            val sw = Math.max(1, Rounding.roundToInt(it.width * scale))
                            val sh = Math.max(1, Rounding.roundToInt(it.height * scale))
                            WidgetImages.scaleTo(it, sw, sh)
                        }
                        
                        if (scaled != null) {
                            val squareSize = Math.max(scaled.width, scaled.height).let { s -> if (s < 1) 1 else s }
                            val squared = if (scaled.width != scaled.height) {
                                val square = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888)
                                val c = Canvas(square)
                                c.drawColor(0x00000000)
                                c.drawBitmap(scaled, (squareSize - scaled.width) / 2f, (squareSize - scaled.height) / 2f, null)
                                // Once the square copy exists, the scaled bitmap is recycled. Only
                                // the square bitmap is cached.
                                scaled.recycle()
                                square
                            } else {
                                scaled
                            }
                            WidgetImages.putCached(key, squared)
                            bmp = squared
                        }
                    }
                    
                    if (bmp != null) {
                        // Sprites are square after the step above, so their width stands for both
                        // sides here, with a floor of 14 px.
                        val finalSpriteSize = Math.max(bmp.width, bmp.height).let { if (it < 14) 14 else it }
                        val w = if (bmp.width < 14) 14 else bmp.width

                        // Tier of the slot this sprite will occupy
                        val slotIndex = fishSlots.size
                        require(slotIndex >= 0 && slotIndex < 13)
                        val (tierIdx, _) = when {
                            slotIndex < 2 -> Pair(0, slotIndex)
                            slotIndex < 5 -> Pair(1, slotIndex - 2)
                            slotIndex < 9 -> Pair(2, slotIndex - 5)
                            else -> Pair(3, slotIndex - 9)
                        }
                        val tier = FishSizing.tiers[tierIdx]
                        val offsetSeed = (slotIndex * 10000000001L) xor shuffleSeedLong xor (imageKey.hashCode() * 486187739L)

                        // Random horizontal base offset that keeps the swimming sprite inside the tank
                        val spriteSizeF = finalSpriteSize.toFloat().coerceAtLeast(14f)
                        // The base offset is limited so that base offset plus swim amplitude keeps
                        // the sprite centre inside half the width. Example: width 400 with a 40 px
                        // sprite gives a range of 360. With a horizontal factor of 0.5, the limit
                        // is 200-20-90 = 90, and 90 + 90 = 180 = 200-20. Vertical-only tiers
                        // reserve no swim range.
                        val rangePx = Math.max(1f, fishLaneWidth - spriteSizeF)
                        val maxOffsetX = (widthPx * 0.5f - spriteSizeF * 0.5f -
                                (if (tier.verticalOnly) 0f else rangePx * 0.5f * tier.horizontalRangeFactor)).coerceAtLeast(0f)
                        // nextDouble is in [0,1), so the offset falls in [-maxOffsetX,
                        // maxOffsetX).
                        val baseOffsetX = if (maxOffsetX <= 0f) {
                            0f
                        } else {
                            val offsetRandom = NumberUtils.seededRandom(offsetSeed)
                            ((offsetRandom.nextDouble() * 2.0 - 1.0) * maxOffsetX).toFloat()
                        }
                        fishSlots.add(FishSprite(entry, bmp, w, w, finalSpriteSize, baseOffsetX))
                    }
                }

                // This can be lower than n when paths or decodes are missing.
                val actualCount = fishSlots.size
                if (actualCount > 0) {
                    val slotSizesW = IntArray(actualCount) { fishSlots[it].width }
                    val slotSizesH = IntArray(actualCount) { fishSlots[it].height }

                    var hasSetViewLayout = false
                    // setViewLayoutWidthAndHeight exists from API 31 and is looked up by
                    // reflection. Any failure drops into the scale-based fallback. The last
                    // argument, 0, selects pixel units (TypedValue.COMPLEX_UNIT_PX).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        try {
                            val setter = RemoteViews::class.java.getMethod(
                                "setViewLayoutWidthAndHeight",
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                            // getTierCapacity is used as the index of the tier's first sprite.
                            // Every frame view of a slot gets the same size.
                            FishSizing.tiers.forEach { tier ->
                                val tierOffset = FishSizing.getTierCapacity(tier.tierIndex)
                                for (slotLocal in 0 until tier.slotsInTier) {
                                    val spriteIndex = tierOffset + slotLocal
                                    if (spriteIndex >= actualCount) continue
                                    val wRaw = slotSizesW[spriteIndex].coerceAtLeast(14)
                                    val hRaw = slotSizesH[spriteIndex].coerceAtLeast(14)
                                    for (frame in 0 until tier.frameCount) {
                                        val viewId = FishSlots.viewId(context, tier.tierIndex, frame, slotLocal)
                                        // Scale is reset to 1 so that the per-frame pass later
                                        // only needs to flip its sign for mirroring.
                                        setter.invoke(views, viewId, wRaw, hRaw, 0)
                                        views.setFloat(viewId, "setScaleX", 1f)
                                        views.setFloat(viewId, "setScaleY", 1f)
                                    }
                                }
                            }
                            // This flag tells the per-frame pass to apply mirroring alone, not
                            // mirroring multiplied by a size factor.
                            hasSetViewLayout = true
                        } catch (ignored: Throwable) {
                            // Fallback: scale the slot views to the sprite size
                            val slotRefPx = WidgetImages.dpToPx(context, 48f).toFloat().coerceAtLeast(1f)
                            FishSizing.tiers.forEach { tier ->
                                val tierOffset = FishSizing.getTierCapacity(tier.tierIndex)
                                for (slotLocal in 0 until tier.slotsInTier) {
                                    val spriteIndex = tierOffset + slotLocal
                                    if (spriteIndex >= actualCount) continue
                                    val wRaw = slotSizesW[spriteIndex].coerceAtLeast(14)
                                    val hRaw = slotSizesH[spriteIndex].coerceAtLeast(14)
                                    val slotScale = minOf(wRaw / slotRefPx, hRaw / slotRefPx)
                                    for (frame in 0 until tier.frameCount) {
                                        val viewId = FishSlots.viewId(context, tier.tierIndex, frame, slotLocal)
                                        views.setFloat(viewId, "setScaleX", slotScale)
                                        views.setFloat(viewId, "setScaleY", slotScale)
                                    }
                                }
                            }
                        }
                    } else {
                        // Fallback: scale the slot views to the sprite size
                        val slotRefPx = WidgetImages.dpToPx(context, 48f).toFloat().coerceAtLeast(1f)
                        FishSizing.tiers.forEach { tier ->
                            val tierOffset = FishSizing.getTierCapacity(tier.tierIndex)
                            for (slotLocal in 0 until tier.slotsInTier) {
                                val spriteIndex = tierOffset + slotLocal
                                if (spriteIndex >= actualCount) continue
                                val wRaw = slotSizesW[spriteIndex].coerceAtLeast(14)
                                val hRaw = slotSizesH[spriteIndex].coerceAtLeast(14)
                                val slotScale = minOf(wRaw / slotRefPx, hRaw / slotRefPx)
                                for (frame in 0 until tier.frameCount) {
                                    val viewId = FishSlots.viewId(context, tier.tierIndex, frame, slotLocal)
                                    views.setFloat(viewId, "setScaleX", slotScale)
                                    views.setFloat(viewId, "setScaleY", slotScale)
                                }
                            }
                        }
                    }

                    // Tiers that start beyond the last sprite are hidden, and every frame bitmap
                    // in them is cleared. This means nothing from an earlier update remains in
                    // those views.
                    val slotRefPx = WidgetImages.dpToPx(context, 48f).toFloat().coerceAtLeast(1f)
                    FishSizing.tiers.forEach { tier ->
                        val tierOffset = FishSizing.getTierCapacity(tier.tierIndex)
                        val rootId = flipperIds[tier.tierIndex]
                        val slotsInTier = tier.slotsInTier
                        val frameCount = tier.frameCount
                        if (actualCount <= tierOffset) {
                            views.setViewVisibility(rootId, View.GONE)
                            for (slotLocal in 0 until slotsInTier) {
                                for (frame in 0 until frameCount) {
                                    val viewId = FishSlots.viewId(context, tier.tierIndex, frame, slotLocal)
                                    views.setViewVisibility(viewId, View.GONE)
                                    views.setImageViewBitmap(viewId, null)
                                }
                            }
                            return@forEach
                        }
                        views.setViewVisibility(rootId, View.VISIBLE)
                        // The flip interval is 18000 ms divided by the frame count, with a floor
                        // of 16 ms, so one pass through all frames takes about 18 s. Example: 12
                        // frames gives 1500 ms per frame.
                        val interval = Math.max(18000 / frameCount, 16)
                        views.setInt(rootId, "setFlipInterval", interval)
                        for (slotLocal in 0 until slotsInTier) {
                            val fishIndex = tierOffset + slotLocal
                            for (frame in 0 until frameCount) {
                                val viewId = FishSlots.viewId(context, tier.tierIndex, frame, slotLocal)
                                if (fishIndex >= actualCount) {
                                    views.setViewVisibility(viewId, View.GONE)
                                    views.setImageViewBitmap(viewId, null)
                                } else {
                                    views.setViewVisibility(viewId, View.VISIBLE)
                                    val sprite = fishSlots[fishIndex]
                                    views.setImageViewBitmap(viewId, sprite.bitmap)

                                    val e = sprite.entry
                                    val height = contentHeightPx.toFloat().coerceAtLeast(1f)
                                    val spriteSizePx = sprite.spriteSize.toFloat().coerceAtLeast(14f)

                                    // Fish are spread evenly over the tank height
                                    val targetY = if (actualCount <= 0) {
                                        height * 0.5f
                                    } else {
                                        (fishIndex + 1f) / (actualCount + 1f) * height
                                    }
                                    val centerY = height * 0.5f
                                    
                                    val positionRangePx = Math.max(1f, fishLaneWidth - spriteSizePx)
                                    // This compares the sprite to 36 layout units scaled to the
                                    // lane. Ratios up to 1 are compressed by the 0.12 power;
                                    // example: 0.5 gives about 18.4. Larger ratios grow linearly.
                                    val sizeRatio = spriteSizePx / Math.max(fishLaneWidth * 36f / refWidth, 1f)
                                    val bodyFactor = if (sizeRatio <= 1f) sizeRatio.pow(0.12f) * 20f else sizeRatio * 20f

                                    // Lane contributes 0, 1.7 or 3.4 to the separation for
                                    // non-negative lanes.
                                    val laneMod = 3
                                    // The separation is kept within [8,36], so 36/sep rounds to
                                    // between 1 and 4 swim cycles per full flip. Example: lane 1
                                    // with a bodyFactor of 18.4 gives 20.1, then 1.79, which
                                    // rounds to 2 cycles.
                                    val separation = CommonUtils.coerceInFloat(e.lane % laneMod * 1.7f + bodyFactor, 8f, 36f)
                                    val swimCycles = CommonUtils.coerceInInt(Rounding.roundToInt(36f / separation), 1, 4)

                                    val seedVal = e.imageKey.hashCode() * 0.01f + e.lane * 0.73f
                                    val twoPi = 6.2831855f
                                    // The double modulo wraps negative seeds into [0, twoPi),
                                    // since hashCode can be negative.
                                    val phase = ((seedVal % twoPi) + twoPi) % twoPi

                                    // Swim cycles completed over one full flip of the frames
                                    val phaseAngle = swimCycles * twoPi * frame / frameCount + phase
                                    
                                    val swimMultiplier = positionRangePx * 0.5f * tier.horizontalRangeFactor
                                    // Vertical-only tiers stay at their base offset. The others
                                    // sway by up to half the free range, scaled by the tier
                                    // factor.
                                    val swimX = if (tier.verticalOnly) 0f else sin(phaseAngle) * swimMultiplier
                                    
                                    // The bob amplitude is 20% of the sprite size, held within 8
                                    // to 12 px and then scaled per tier. Its frequency is five
                                    // times the swim angle, which is also an integer multiple, so
                                    // the bob loops with the frames too.
                                    val bobAmp = Math.min(12f, Math.max(8f, 0.2f * spriteSizePx))
                                    val vScale = tier.verticalBobAmplitudeScale
                                    val bobY = if (vScale <= 0f) 0f else sin(5f * phaseAngle + 1.1f) * bobAmp * vScale
                                    
                                    val tx = sprite.baseOffsetX + swimX
                                    val ty = targetY - centerY + bobY
                                    
                                    // cos is the direction in which swimX changes, so the sprite
                                    // is mirrored on frames where it moves toward negative x.
                                    val facingMirror = if (cos(phaseAngle) < 0f) -1f else 1f
                                    
                                    views.setFloat(viewId, "setTranslationX", tx)
                                    views.setFloat(viewId, "setTranslationY", ty)
                                    if (hasSetViewLayout) {
                                        views.setFloat(viewId, "setScaleX", facingMirror)
                                        views.setFloat(viewId, "setScaleY", 1f)
                                    } else {
                                        // Fallback when view layout scaling is unavailable
                                        val wRaw = sprite.width.coerceAtLeast(14)
                                        val hRaw = sprite.height.coerceAtLeast(14)
                                        val slotScale = minOf(wRaw / slotRefPx, hRaw / slotRefPx)
                                        views.setFloat(viewId, "setScaleX", facingMirror * slotScale)
                                        views.setFloat(viewId, "setScaleY", slotScale)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Fish were listed but none loaded a bitmap, so the empty state is shown, the
                    // same as for an empty list.
                    FishSlots.showEmptyState(context, views)
                }
            } else {
                FishSlots.showEmptyState(context, views)
            }

            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("openTankIndex", tankType)
            // The request code is the widget id, which no other widget shares. With
            // FLAG_UPDATE_CURRENT, this stops one widget's intent extras from replacing another's.
            val pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_tank_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            
            // These bitmaps are recycled only after updateAppWidget has received the views.
            waterBmp?.recycle()
            sandBmp?.recycle()
            decoRecyclableWithMask?.recycle()
        }
    }

    /**
     * A resize or other options change redraws just this widget, using the preferences file named
     * "HomeWidgetPreferences" as its data.
     */
    final override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId), context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE))
    }

    companion object {
        /**
         * The array is indexed by tier.tierIndex, one flipper per tier, so it needs an entry for
         * every tier in FishSizing.tiers.
         */
        @JvmField
        val flipperIds = intArrayOf(
            R.id.widget_tank_fish_flipper_t0,
            R.id.widget_tank_fish_flipper_t1,
            R.id.widget_tank_fish_flipper_t2,
            R.id.widget_tank_fish_flipper_t3,
        )
    }
}
