/*
 * Renders a home-screen fishing widget in one of three modes chosen from the stored game-state
 * payload and per-widget preferences. The modes are a hooked screen with an animated GIF, a paged
 * backpack grid drawn into one bitmap, or an ocean scene. The ocean scene has a day or night map
 * strip and boat, actor, rod and pet sprites repeated across sway frames, each frame shifted by a
 * sine offset. onUpdate reads the payload string "fish_widget_payload" plus the keys
 * "fish_status_widget_show_backpack_<id>" and "fish_status_widget_backpack_page_<id>", builds
 * RemoteViews and pushes them for each id. Taps on the backpack, its back button and its page
 * buttons broadcast custom actions back to this provider. onReceive turns those actions into
 * preference edits and re-runs onUpdate for that one widget, and a resize also re-runs onUpdate.
 */
package com.lantalix.room

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.cache.BitmapLruCache
import app.gameutil.CommonUtils
import app.util.Rounding
import app.views.ViewIds
import app.widget.WidgetImages
import app.widget.WidgetIosParallaxLayout
import es.antonborri.home_widget.HomeWidgetProvider
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Home screen widget: static map strip plus baked sway frames.
 */
class FishStatusWidgetProvider : HomeWidgetProvider() {
    /**
     * Each widget id gets its own RemoteViews and ends in exactly one updateAppWidget call: either
     * the hooked branch's early continue or the call at the end of the loop. Nothing is carried
     * from one id to the next.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences,
    ) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_fish_status)
            // Worked numbers with the constants below: 20 fps gives 1000/20 = 50 ms per frame,
            // above the 16 ms floor. The 3200 ms cycle is above the two-frame minimum of 100 ms,
            // so frameCount = 3200/50 = 64, the top of the 2..64 clamp.
            val fps = CommonUtils.coerceInInt(SPRITE_SWAP_FPS, 1, 60)
            var frameMs = (1000f / fps).toInt()
            if (frameMs < 16) frameMs = 16
            var cycleDurationMs =
                SPRITE_CYCLE_MS
            // The cycle must hold at least two frames, so frameCount can never fall below 2 before
            // the clamp.
            val minCycle = frameMs * 2
            if (cycleDurationMs < minCycle) cycleDurationMs = minCycle
            var frameCount = cycleDurationMs / frameMs
            frameCount = CommonUtils.coerceInInt(frameCount, 2, 64)
            // The flip interval matches the frame length, so one full pass through the frames
            // lasts about frameCount * frameMs milliseconds.
            views.setInt(R.id.widget_actor_sway_flipper, "setFlipInterval", frameMs)
            // The person, rod, boat and pet id arrays are all asked for frameCount ids. The sway
            // loop below indexes them by the same frame index.
            val personIds = ViewIds.byPrefix(context, "widget_person_s", frameCount)
            val rodIds = ViewIds.byPrefix(context, "widget_rod_s", frameCount)
            val boatIds = ViewIds.byPrefix(context, "widget_boat_s", frameCount)
            val petIds = ViewIds.byPrefix(context, "widget_pet_s", frameCount)
            // A missing or unparsable payload leaves payload null. Every field below then falls
            // back: the scene becomes "ocean", the boat level and backpack counts become 0, and no
            // pet is drawn.
            val payload = CommonUtils.parseGameState(widgetData.getString("fish_widget_payload", null))
            val widthPx = WidgetImages.widgetWidthPx(context, appWidgetManager, appWidgetId)
            val heightPx = WidgetImages.widgetHeightPx(context, appWidgetManager, appWidgetId)
            // The scene is trimmed and lowercased, so " Hooked " also selects the hooked mode.
            val scene = payload?.scene?.trim()?.lowercase() ?: "ocean"
            val hooked = scene == "hooked"
            // boatLv is clamped to 0..3. This matches the four boat drawables picked later and the
            // boatLv < 1 checks in the layout maths.
            val boatLv = CommonUtils.coerceInInt(payload?.boatLv ?: 0, 0, 3)
            val bpCount = payload?.backpackCount ?: 0
            val bpMax = payload?.maxBackpackSize ?: 0
            // With bpMax 0 the backpack never counts as full, whatever bpCount holds.
            val isBackpackFull = bpMax > 0 && bpCount >= bpMax
            // The backpack flag is read per widget id, and it is ignored while hooked, so the
            // hooked panel always wins over the backpack panel.
            val showBackpackPanel =
                !hooked && widgetData.getBoolean("fish_status_widget_show_backpack_$appWidgetId", false)
            views.setViewVisibility(
                R.id.widget_hooked_panel,
                if (hooked) View.VISIBLE else View.GONE,
            )
            views.setViewVisibility(
                R.id.widget_backpack_panel,
                if (showBackpackPanel) View.VISIBLE else View.GONE,
            )
            val showOceanScene = !hooked && !showBackpackPanel
            // Hide the ocean scene while another panel covers it.
            views.setViewVisibility(
                R.id.widget_parallax_layers,
                if (showOceanScene) View.VISIBLE else View.GONE,
            )
            views.setViewVisibility(
                R.id.widget_actor_sway_flipper,
                if (showOceanScene) View.VISIBLE else View.GONE,
            )
            views.setViewVisibility(
                R.id.widget_backpack,
                if (showOceanScene) View.VISIBLE else View.GONE,
            )

            // The backpack panel is drawn into one bitmap the size of the widget, so it is rebuilt
            // on every update and on every page change.
            if (showBackpackPanel) {
                // The stored page may exceed the real page count, because PAGE_DOWN in onReceive
                // increments it without an upper bound. It is clamped here and written back so
                // later presses start from a valid page.
                val widgetPage = widgetData.getInt("fish_status_widget_backpack_page_$appWidgetId", 0)
                val wBp = widthPx.coerceAtLeast(1)
                val hBp = heightPx.coerceAtLeast(1)
                val cellMaxDp = 40f
                val cellGapDp = 6f
                val panelPadDp = 4f
                val outerGapDp = 6f
                val padH = WidgetImages.dpToPx(context, panelPadDp).toFloat()
                val btnGapPx = WidgetImages.dpToPx(context, outerGapDp).toFloat()
                // innerSize is the panel minus its inset on both sides. contentSize also takes away
                // the 44dp page-button column with its gap, and 5dp of vertical padding top and
                // bottom.
                val innerSize = floatArrayOf(
                    max(0f, wBp.toFloat() - 2f * padH),
                    max(0f, hBp.toFloat() - 2f * padH),
                )
                val pgBtnW = WidgetImages.dpToPx(context, 44f).toFloat()
                val contentSize = floatArrayOf(
                    max(0f, innerSize[0] - pgBtnW - btnGapPx),
                    max(0f, innerSize[1] - WidgetImages.dpToPx(context, 5f) * 2f),
                )
                val cMax = WidgetImages.dpToPx(context, cellMaxDp).toFloat()
                val cGap = WidgetImages.dpToPx(context, cellGapDp).toFloat()
                // Columns and rows are the counts Rounding.fitCount returns for cells of at most
                // 40dp with 6dp gaps in that space. Their product, at least 1, is the page size.
                val cols = Rounding.fitCount(contentSize[0], cMax, cGap)
                val rows = Rounding.fitCount(contentSize[1], cMax, cGap)
                val cellsPerPage = max(1, cols * rows)
                val bpTotal = max(0, bpMax)
                // Ceiling division, with at least one page. For example, a capacity of 25 with 12
                // cells per page gives (25 + 11) / 12 = 3 pages.
                val maxPage = max(
                    1,
                    (bpTotal + cellsPerPage - 1) / cellsPerPage,
                )
                // coerceInInt with 0 and maxPage - 1 is always given a valid range, because
                // maxPage is at least 1.
                val clampedPage = CommonUtils.coerceInInt(widgetPage, 0, maxPage - 1)
                if (clampedPage != widgetPage) {
                    widgetData.edit()
                        .putInt("fish_status_widget_backpack_page_$appWidgetId", clampedPage)
                        .apply()
                }
                val backpackEntries = payload?.backpack
                // The reference width defaults to 320 when the payload omits it. It is later
                // clamped to at least 1 before it is used as a divisor.
                val rawTf = payload?.tankFishLayoutRefWidth ?: 320.0
                val bitmap = Bitmap.createBitmap(wBp, hBp, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.rgb(51, 51, 51))
                val panelCellMax = WidgetImages.dpToPx(context, 40f).toFloat()
                val panelCellGap = WidgetImages.dpToPx(context, 6f).toFloat()
                val panelInset = WidgetImages.dpToPx(context, 4f).toFloat()
                val panelBtnW = WidgetImages.dpToPx(context, 44f).toFloat()
                val panelInnerGap = WidgetImages.dpToPx(context, 6f).toFloat()
                val panelCorner = WidgetImages.dpToPx(context, 8f).toFloat()
                val panelW = wBp.toFloat()
                val panelH = hBp.toFloat()
                val innerW = max(0f, panelW - 2f * panelInset)
                val innerH = max(0f, panelH - 2f * panelInset)
                val contentW = max(0f, innerW - panelBtnW - panelInnerGap)
                val padV = WidgetImages.dpToPx(context, 5f).toFloat()
                val contentH = max(0f, innerH - 2f * padV)
                // The grid is sized again here with the same dp constants and content box as
                // above, and the page is clamped once more against this count.
                val pcols = Rounding.fitCount(contentW, panelCellMax, panelCellGap)
                val prows = Rounding.fitCount(contentH, panelCellMax, panelCellGap)
                val pageCells = max(1, pcols * prows)
                val pgTotal = max(0, bpMax)
                // Only the capacity bpMax sets the page count. Pages past the stored entries still
                // show their slot positions as blank background.
                val pageCount = max(1, (pgTotal + pageCells - 1) / pageCells)
                val lastPage = pageCount - 1
                val page = CommonUtils.coerceInInt(clampedPage, 0, lastPage)
                // firstIndex is the inventory index of this page's first cell, so page 2 with 12
                // cells per page starts at entry 24.
                val firstIndex = page * pageCells
                // The cell side is the smaller of the per-column width and the per-row height, so
                // cells stay square. It is floored at 1 px, so a very small widget still gets
                // drawable rects.
                val cellPx = max(
                    1f,
                    min(
                        if (pcols > 0) (contentW - (pcols - 1) * panelCellGap) / pcols else contentW,
                        if (prows > 0) (contentH - (prows - 1) * panelCellGap) / prows else contentH,
                    ),
                )
                // The grid starts 10dp in from the inset, not 4dp. Its vertical position is
                // centred in the content height by startY below.
                val startX = panelInset + WidgetImages.dpToPx(context, 10f)
                val contentTop = panelInset + padV
                val gridH = (prows - 1) * panelCellGap + prows * cellPx
                // If the square cells leave spare height, startY splits that space evenly above
                // and below the grid.
                val startY = (contentH - gridH) / 2f + contentTop
                val inv = backpackEntries ?: emptyList()
                val referenceW = (rawTf.toFloat()).coerceAtLeast(1f)
                val fillPaint =
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        style = Paint.Style.FILL
                        color = Color.rgb(0xBA, 0xDE, 0xFC)
                    }
                val paintLabel =
                    Paint(
                        Paint.ANTI_ALIAS_FLAG,
                    ).apply {
                        color = Color.rgb(0x42, 0x42, 0x42)
                        textSize = 8f * context.resources.displayMetrics.scaledDensity.coerceAtLeast(1f)
                        isFakeBoldText = true
                    }
                // Cells fill row by row, so index k = firstIndex + r * pcols + c. With pcols 4, the
                // cell in row 1, column 2 on page 0 is entry 6.
                for (r in 0 until prows) {
                    for (c in 0 until pcols) {
                        val k = firstIndex + r * pcols + c
                        // Cells past the backpack capacity are skipped entirely.
                        if (k >= pgTotal) continue
                        val cx = startX + c * (cellPx + panelCellGap)
                        val cy = startY + r * (cellPx + panelCellGap)
                        val slot = RectF(cx, cy, cx + cellPx, cy + cellPx)
                        // Empty slots inside the capacity draw nothing, so the dark background
                        // shows through.
                        if (k >= inv.size) continue
                        val fish = inv[k]
                        val paint =
                            Paint(
                                Paint.ANTI_ALIAS_FLAG,
                            ).apply { style = Paint.Style.FILL }
                        // Albino takes priority over shiny. Both use a diagonal gradient from the
                        // top-right corner to the bottom-left corner, and plain fish use the flat
                        // light-blue fill colour.
                        val isAlbino = fish.isAlbino == true
                        val isShiny = fish.isShiny == true
                        if (isAlbino) {
                            paint.shader = LinearGradient(
                                slot.right,
                                slot.top,
                                slot.left,
                                slot.bottom,
                                intArrayOf(
                                    Color.rgb(204, 204, 204),
                                    Color.rgb(245, 245, 245),
                                ),
                                null,
                                Shader.TileMode.CLAMP,
                            )
                        } else if (isShiny) {
                            paint.shader = LinearGradient(
                                slot.right,
                                slot.top,
                                slot.left,
                                slot.bottom,
                                intArrayOf(
                                    Color.rgb(255, 230, 140),
                                    Color.rgb(245, 245, 245),
                                ),
                                null,
                                Shader.TileMode.CLAMP,
                            )
                        } else {
                            paint.color = fillPaint.color
                        }
                        val clip = Path().apply {
                            addRoundRect(slot, panelCorner, panelCorner, Path.Direction.CW)
                        }
                        // The rounded-rect clip keeps the rarity mark, the fish sprite and the
                        // weight text inside the cell corners. restoreToCount at the end of the
                        // cell removes the clip before the next cell.
                        val clipCount = canvas.save()
                        canvas.clipPath(clip)
                        canvas.drawRoundRect(slot, panelCorner, panelCorner, paint)
                        val rarityRaw = fish.rarity?.trim()?.lowercase()
                        // Rarity is trimmed and lowercased before matching. Null or any unlisted
                        // value shows "N".
                        val rarityLabel =
                            when (rarityRaw) {
                                "uncommon" -> "R"
                                "rare" -> "SR"
                                "unique" -> "UR"
                                "legendary" -> "SSR"
                                else -> "N"
                            }
                        // The mark size is 40% of the cell, kept between 10dp and 26dp. For a 100
                        // px cell that is 40 px, provided 40 px lies within those dp bounds.
                        val markPx = min(
                            WidgetImages.dpToPx(context, 26f).toFloat(),
                            max(WidgetImages.dpToPx(context, 10f).toFloat(), cellPx * 0.4f),
                        )
                        val rarityPaint =
                            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                color =
                                    when (rarityRaw) {
                                        "uncommon" -> Color.rgb(0x33, 0x8c, 0x47)
                                        "rare" -> Color.rgb(0x6b, 0x33, 0x94)
                                        "unique" -> Color.rgb(0x66, 0x33, 0x80)
                                        "legendary" -> Color.rgb(0x99, 0x61, 0x0d)
                                        else -> Color.rgb(0x66, 0x66, 0x66)
                                    }
                                // An alpha of 25 out of 255 makes the rarity letters a faint
                                // watermark behind the fish.
                                alpha = 25
                                textSize = markPx
                                isFakeBoldText = true
                                textSkewX = -0.25f
                            }
                        val rarityFm = rarityPaint.fontMetrics
                        // Subtracting the font ascent, which is negative, places the text's top at
                        // the slot's top edge, then 1dp lower.
                        canvas.drawText(
                            rarityLabel,
                            slot.left + WidgetImages.dpToPx(context, 2f),
                            slot.top - rarityFm.ascent + WidgetImages.dpToPx(context, 1f),
                            rarityPaint,
                        )
                        // The fish size scales with the cell relative to the reference width, then
                        // is clamped between 12dp and 96% of the cell. For example, size 36, a 100
                        // px cell and reference 320 give 36 * 100 / 320 * 1.5 = 16.875 before the
                        // clamp.
                        val fishPx =
                            CommonUtils.coerceInFloat(
                                (fish.fishDisplaySize ?: 36.0).toFloat() * cellPx / referenceW * 1.5f,
                                WidgetImages.dpToPx(context, 12f).toFloat(),
                                cellPx * 0.96f,
                            ).toInt().coerceAtLeast(1)
                        // imageKey names a preferences entry whose value is the image file path. A
                        // missing or blank path leaves the cell without a sprite.
                        val path = widgetData.getString(fish.imageKey, null)
                        if (!path.isNullOrBlank()) {
                            // The bitmap is centred on the slot by its real width and height.
                            // Filtering is turned off, so scaling keeps hard pixel edges.
                            val fishBmp = WidgetImages.loadFileScaled(fishPx, fishPx, path)
                            if (fishBmp != null) {
                                val dx = slot.centerX() - fishBmp.width / 2f
                                val dy = slot.centerY() - fishBmp.height / 2f
                                canvas.drawBitmap(
                                    fishBmp,
                                    dx,
                                    dy,
                                    Paint().apply { isFilterBitmap = false },
                                )
                            }
                        }
                        // The weight label is right-aligned at the bottom-right corner, with its
                        // descent kept 2dp above the slot's bottom edge.
                        val wLabel = fish.weightLabel
                        if (!wLabel.isNullOrBlank()) {
                            val inset = WidgetImages.dpToPx(context, 2f).toFloat()
                            val tw = paintLabel.measureText(wLabel)
                            val fm = paintLabel.fontMetrics
                            canvas.drawText(
                                wLabel,
                                slot.right - inset - tw,
                                slot.bottom - inset - fm.descent,
                                paintLabel,
                            )
                        }
                        canvas.restoreToCount(clipCount)
                    }
                }
                val nav = WidgetImages.dpToPx(context, 20f).coerceAtLeast(1)
                // midCol is the horizontal centre of the button column to the right of the grid.
                // Every navigation icon and the page label are centred on it.
                val midCol = panelInset + contentW + panelInnerGap + panelBtnW / 2f
                val navTop = panelInset + WidgetImages.dpToPx(context, 10f)
                val midRow = nav / 2f + navTop
                Rounding.drawIcon(
                    context,
                    nav,
                    canvas,
                    R.drawable.arrow_left,
                    midCol,
                    midRow,
                    false,
                )
                // The last argument to drawIcon is true when that arrow cannot be used. On page 0
                // the up arrow gets true, and on the last page the down arrow does.
                val canUp = page > 0
                val canDown = page < lastPage
                // The label is 1-based. For example, internal page 0 of 3 reads "1/3".
                val pageLabel = "${page + 1}/$pageCount"
                val pagePaint =
                    Paint(
                        Paint.ANTI_ALIAS_FLAG,
                    ).apply {
                        color = Color.WHITE
                        textSize = WidgetImages.dpToPx(context, 10f).toFloat()
                    }
                val pageLabelW = pagePaint.measureText(pageLabel)
                val pageFm = pagePaint.fontMetrics
                val pageLabelH = pageFm.descent - pageFm.ascent
                val pageGap = WidgetImages.dpToPx(context, 4f).toFloat()
                // midY is the point halfway between the bottom of the inner box and 28dp below the
                // navigation top. The up arrow, the label and the down arrow are spread around it.
                val midY = (panelInset + innerH + (navTop + WidgetImages.dpToPx(context, 28f))) / 2f
                // groupHalf is half the stack of arrow, gap, text height, gap and arrow. yUp and
                // yDown put the two arrows' reference points that far above and below midY.
                val groupHalf = (nav + pageGap + pageLabelH + pageGap + nav) / 2f
                val yUp = midY - groupHalf
                // Subtracting the average of ascent and descent moves the baseline so the text's
                // visual middle sits on midY.
                val yCap = midY - (pageFm.ascent + pageFm.descent) / 2f
                val yDown = midY + groupHalf
                Rounding.drawIcon(
                    context,
                    nav,
                    canvas,
                    R.drawable.arrow_up,
                    midCol,
                    yUp,
                    !canUp,
                )
                canvas.drawText(
                    pageLabel,
                    midCol -
                        pageLabelW / 2f,
                    yCap,
                    pagePaint,
                )
                Rounding.drawIcon(
                    context,
                    nav,
                    canvas,
                    R.drawable.arrow_down,
                    midCol,
                    yDown,
                    !canDown,
                )
                // The backpack panel does not end the iteration. Execution goes on to the
                // ocean-scene setup, which also attaches the button handlers.
                views.setImageViewBitmap(R.id.widget_backpack_panel_bitmap, bitmap)
            }
            // In hooked mode the whole widget opens the app. The branch ends with its own update
            // and a continue, so no ocean sprites or backpack buttons are set up for it.
            if (hooked) {
                val openPi = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                views.setOnClickPendingIntent(R.id.widget_root, openPi)
                // The jerking flipper changes frame every 100 ms, the same spacing as the snapshot
                // times taken from the GIF below.
                views.setInt(R.id.widget_hooked_jerking_flipper, "setFlipInterval", 100)
                val wHk = widthPx.coerceAtLeast(1).toFloat()
                val density = context.resources.displayMetrics.scaledDensity.coerceAtLeast(1f)
                // The text size is 10% of the widget width in sp, clamped to 24..50. For example,
                // 1080 px at density 3 gives 1080 / 3 * 0.1 = 36 sp.
                val spText = CommonUtils.coerceInFloat(wHk / density * 0.1f, 24f, 50f)
                for (tid in hookedTextIds) {
                    views.setTextViewTextSize(
                        tid,
                        TypedValue.COMPLEX_UNIT_SP,
                        spText,
                    )
                }
                // 22% of the width, clamped to 40..96 px. A 1080 px widget gives 237.6, which is
                // clamped to 96. The frame bitmaps are then limited to 24..128 px.
                val edgePx =
                    CommonUtils.coerceInFloat(
                        wHk * 0.22f,
                        40f,
                        96f,
                    ).toInt()
                val bitmapSize = CommonUtils.coerceInInt(edgePx, 24, 128)
                // The cache is shared by every widget and every update, so access is synchronized.
                // The hit is copied into a fresh list so the caller does not hold the cached list
                // itself.
                val cachedFrames = synchronized(bitmapCache) {
                    (bitmapCache.get(bitmapSize) as? List<Bitmap>)?.let { ArrayList(it) }
                }
                val frames: MutableList<Bitmap>? = if (cachedFrames != null) {
                    cachedFrames
                } else {
                    // The first candidate asset path that opens and yields non-empty bytes wins.
                    // Any failure to open or read gives null for that candidate.
                    val bytes: ByteArray? =
                        Rounding.assetCandidates(
                            "flutter_assets/assets/sprites/images/button_jerking.gif",
                        ).firstNotNullOfOrNull { path ->
                            val ins: InputStream? = try {
                                context.assets.open(path)
                            } catch (_: Throwable) {
                                null
                            }
                            if (ins == null) {
                                null
                            } else {
                                val b = try {
                                    val buf = ByteArray(16 * 1024)
                                    val out = ByteArrayOutputStream()
                                    // The asset is read in 16 KB chunks. A read error ends the
                                    // loop and keeps the bytes read so far.
                                    while (true) {
                                        val n = try {
                                            ins.read(buf)
                                        } catch (_: Throwable) {
                                            break
                                        }
                                        if (n <= 0) break
                                        out.write(buf, 0, n)
                                    }
                                    out.toByteArray()
                                } catch (_: Throwable) {
                                    null
                                }
                                // The stream is closed whether or not reading succeeded, and
                                // errors from close are ignored.
                                try {
                                    ins.close()
                                } catch (_: Throwable) {
                                }
                                if (b == null || b.isEmpty()) null else b
                            }
                        }
                    // With no bytes, or a GIF that Movie cannot decode, frames stays null and the
                    // fallback image is used below.
                    if (bytes == null || bytes.isEmpty()) {
                        null
                    } else {
                        val movie =
                            try {
                                Movie.decodeByteArray(bytes, 0, bytes.size)
                            } catch (_: Throwable) {
                                null
                            }
                        if (movie == null) {
                            null
                        } else {
                            // A zero duration is treated as a 500 ms loop, so the modulo below
                            // never divides by zero.
                            val loop = (movie.duration().takeIf { it > 0 } ?: 500)
                                .coerceAtLeast(1)
                            val snapshots = ArrayList<Bitmap>(5)
                            val scaleX =
                                bitmapSize.toFloat() /
                                    movie.width().coerceAtLeast(1)
                            val scaleY =
                                bitmapSize.toFloat() /
                                    movie.height().coerceAtLeast(1)
                            for (i in 0 until 5) {
                                // Five snapshots are taken at 0, 100, 200, 300 and 400 ms, wrapped
                                // by the loop length. With a 250 ms GIF they fall at 0, 100, 200,
                                // 50 and 150 ms.
                                val timeMs = (i * 100 % loop)
                                movie.setTime(timeMs)
                                val bmp = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
                                val c = Canvas(bmp)
                                // The scale is set separately for each axis, so the GIF is
                                // stretched to fill the square frame even if its aspect ratio
                                // differs.
                                c.scale(scaleX, scaleY)
                                movie.draw(c, 0f, 0f)
                                snapshots.add(bmp)
                            }
                            // Snapshots are cached under their edge size. Later updates at the
                            // same size skip the asset read and the decode.
                            synchronized(bitmapCache) { bitmapCache.put(bitmapSize, snapshots) }
                            snapshots
                        }
                    }
                }
                if (frames != null && frames.isNotEmpty()) {
                    // Only as many frames are bound as there are both snapshots and frame views,
                    // which is five in each case here.
                    val n = min(frames.size, jerkingFrameIds.size)
                    for (i in 0 until n) {
                        views.setImageViewBitmap(jerkingFrameIds[i], frames[i])
                    }
                    views.setViewVisibility(R.id.widget_hooked_jerking_flipper, View.VISIBLE)
                } else {
                    // If the GIF is unavailable, the static rod drawable fills the first frame
                    // only. If that fails too, the whole flipper is hidden.
                    val fallback = WidgetImages.loadResourceFit(context, R.drawable.rod_cast, edgePx)
                    if (fallback != null) {
                        views.setImageViewBitmap(jerkingFrameIds[0], fallback)
                        views.setViewVisibility(R.id.widget_hooked_jerking_flipper, View.VISIBLE)
                    } else {
                        views.setViewVisibility(R.id.widget_hooked_jerking_flipper, View.GONE)
                    }
                }
                appWidgetManager.updateAppWidget(appWidgetId, views)
                continue
            }
            val ww = widthPx.toFloat()
            val wh = heightPx.toFloat()
            val minBase = WidgetImages.dpToPx(context, 72f).toFloat()
            var petLeadDp = 30f
            // bl is the base length that every sprite size and offset below is derived from. For a
            // 1000 px wide widget it is (700 - 100) * 0.5 = 300 px, unless 72dp is larger.
            val bl = max((0.7f * ww - ww / 30f * 3f) * 0.5f, minBase)
            // scaleUnit is bl / 100, so the dp-like numbers multiplied by it (16, 28, 30, 43, 80)
            // scale with the widget, not with the screen density.
            val scaleUnit = bl / 100f
            val unitLen = scaleUnit * 100f
            // unitLen equals bl, so stripH = max(3 * bl, 3.4 * bl) = 3.4 * bl. stripPadHOff below
            // is then 0.2 * bl.
            val stripH = max(unitLen * 2f + bl, 2.2f * bl * 2f - bl)
            val stripPadHOff = max(0f, (stripH - bl) / 2f - unitLen)
            // Boats from level 1 up are drawn 2.5 times larger, shifted 80 units sideways and
            // lifted 28 units. The level-0 boat sits 16 units lower. A full backpack raises either
            // by a further 7 units.
            val boatShift = if (boatLv < 1) 0f else 80f
            val boatLiftDy = (if (boatLv < 1) 16f else -28f) + (if (isBackpackFull) -7f else 0f)
            val boatScale = if (boatLv < 1) 1f else 2.5f
            val personSize = Rounding.roundToPx(0.9f * bl).coerceAtLeast(1)
            val boatSize = Rounding.roundToPx(bl * boatScale).coerceAtLeast(1)
            val petBaseSize = Rounding.roundToPx(scaleUnit * 50f * 0.6f).coerceAtLeast(1)
            val petBoardWidth = max(2, Rounding.roundToPx(scaleUnit * 40f))
            val petBoardHeight = max(1, Rounding.roundToPx(scaleUnit * 5f))
            val petBoardBorder = max(1, Rounding.roundToPx(scaleUnit))
            val padBelowPetBoard = max(0, Rounding.roundToPx(19f * scaleUnit))
            // The waterline sits 30dp below the widget's vertical centre for the level-0 boat and
            // 40dp below it for larger boats.
            val waterDp = WidgetImages.dpToPx(context, if (boatLv == 0) 30f else 40f).toFloat()
            val halfH = wh * 0.5f
            val waterY = waterDp + halfH
            val actorSpan = max(bl * 1.8f, bl)
            val halfSpan = actorSpan * 0.5f
            // With actorSpan = 1.8 * bl the clip band runs from halfH - 1.35 * bl to halfH + 0.45
            // * bl. For bl 300 and height 400 that is -205 to 335.
            val clipTop = halfH - (actorSpan - 0.45f * bl) + halfSpan - halfSpan
            val clipBottom = actorSpan + clipTop
            // The waterline is kept inside the actor band, so clipping never starts above or below
            // the sprites it applies to.
            val clipY = CommonUtils.coerceInFloat(waterY, clipTop, clipBottom)
            if (boatLv != 0) {
                petLeadDp = 43f
            }
            // For bl 300, height 400 and no boat: 30 * 3 + (335 - 150) - 200 = 75 px below the
            // centre.
            val petShiftY = petLeadDp * scaleUnit + (clipBottom - bl * 0.5f) - halfH
            // With the strip sizes above this is 0.5 * bl + 0.2 * bl - 1.7 * bl = -bl, which puts
            // the pet one base length to the left of centre.
            val petShiftX = unitLen * 0.5f + stripPadHOff - stripH * 0.5f
            // The sway amplitude is 3% of bl, at least 1 px. For bl 300 it is 9 px.
            val swayAmp = max(1f, bl * 3f / 100f)
            val slotCount = CommonUtils.coerceInInt(frameCount, 2, 256)
            // One full sine period is spread over the frames, so frame 0 has no offset and frame
            // slotCount / 4 reaches +swayAmp. Because frameCount is already 2..64, slotCount
            // equals frameCount and matches the id arrays.
            val swayOffsets =
                FloatArray(slotCount) { i ->
                    sin(i.toFloat() / slotCount * 6.2831855f) * swayAmp
                }
            val boatOffsetY = boatLiftDy * scaleUnit
            val spriteLayout =
                WidgetIosParallaxLayout(
                    ww,
                    wh,
                    bl,
                    boatShift * scaleUnit,
                    boatOffsetY,
                    boatScale,
                    personSize,
                    personSize,
                    boatSize,
                    unitLen,
                    petBaseSize,
                    petShiftX,
                    petShiftY,
                    waterY,
                    clipY,
                    petBoardWidth,
                    petBoardHeight,
                    petBoardBorder,
                    padBelowPetBoard,
                    swayOffsets,
                )
            // The ocean top is moved down by half the height and the map strip up by the same
            // amount, so they meet at the widget's vertical centre.
            views.setFloat(
                R.id.widget_ocean_top,
                "setTranslationX",
                0f,
            )
            views.setFloat(
                R.id.widget_ocean_top,
                "setTranslationY",
                halfH,
            )
            views.setFloat(
                R.id.widget_map_strip,
                "setTranslationX",
                0f,
            )
            views.setFloat(
                R.id.widget_map_strip,
                "setTranslationY",
                -halfH,
            )
            // Hours 6 through 17 count as day, that is 06:00 to 17:59 in the device's time zone.
            val hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val isDay = hourNow in 6..17
            val oceanTopRes =
                if (isDay) R.drawable.ocean_top_day else R.drawable.ocean_top_night
            val oceanBmp =
                WidgetImages.loadResourceWidth(
                    context,
                    oceanTopRes,
                    widthPx,
                    Int.MAX_VALUE,
                )
            if (oceanBmp != null) {
                views.setImageViewBitmap(R.id.widget_ocean_top, oceanBmp)
            } else {
                views.setImageViewResource(R.id.widget_ocean_top, oceanTopRes)
            }

            // At night the night strip key is preferred, then the day key, then the default night
            // key. The value stored under the chosen key is a file path.
            val mapPrefKey =
                if (isDay) {
                    payload?.mapStripKey ?: "fw_map_strip"
                } else {
                    payload?.mapStripNightKey
                        ?: payload?.mapStripKey
                        ?: "fw_map_strip_night"
                }
            val mapStripPath = widgetData.getString(mapPrefKey, null)
            var usedPatternMapStrip = false
            if (!mapStripPath.isNullOrBlank()) {
                val wMap = widthPx.coerceAtLeast(1)
                val hMap = heightPx.coerceAtLeast(1)
                // The key joins the path, WidgetImages.fileStamp of that path and the target size.
                // A different stamp or widget size misses the cache and decodes the file again.
                val mapPatternCacheKey =
                    "fpw|" +
                        mapStripPath +
                        "|" +
                        WidgetImages.fileStamp(mapStripPath) +
                        "|" +
                        wMap +
                        "|" +
                        hMap
                val patternMap =
                    WidgetImages.getCached(mapPatternCacheKey)
                        ?: run {
                            // inScaled = false keeps the file's own pixel size, so the aspect
                            // ratio below comes from its real dimensions.
                            val options = BitmapFactory.Options().apply { inScaled = false }
                            BitmapFactory.decodeFile(mapStripPath, options)
                                ?.let { src ->
                                    val ar = src.height.toFloat() / src.width.coerceAtLeast(1)
                                    val destW = wMap
                                    // The strip is scaled to the full widget width, keeping its
                                    // aspect ratio. For example, a 400x800 source at width 1000
                                    // becomes 1000x2000 before keepBottomRows adjusts it to the
                                    // widget height.
                                    val destH = Rounding.roundToPx(destW * ar).coerceAtLeast(1)
                                    val scaled = WidgetImages.scaleTo(src, destW, destH)
                                    val strip = WidgetImages.keepBottomRows(scaled, heightPx)
                                    WidgetImages.putCached(mapPatternCacheKey, strip)
                                    strip
                                }
                        }
                if (patternMap != null) {
                    views.setImageViewBitmap(R.id.widget_map_strip, patternMap)
                    usedPatternMapStrip = true
                }
            }
            // The bundled pond drawable is used only when no stored strip path exists or the file
            // could not be decoded.
            if (!usedPatternMapStrip) {
                val mapFrameRes =
                    if (isDay) R.drawable.xiaochitang else R.drawable.xiaochitang_night
                val frameMap =
                    WidgetImages.loadResourceWidth(
                        context,
                        mapFrameRes,
                        widthPx,
                        heightPx,
                    )
                if (frameMap != null) {
                    views.setImageViewBitmap(R.id.widget_map_strip, frameMap)
                } else {
                    views.setImageViewResource(R.id.widget_map_strip, mapFrameRes)
                }
            }

            // The backpack icon edge is the larger of 32dp and 22% of bl, at least 24 px. For bl
            // 300 that is 66 px, unless 32dp is larger.
            var backpackEdge = WidgetImages.dpToPx(context, 32f)
            val backpackVisualFloor = (bl * 0.22f).toInt().coerceAtLeast(24)
            backpackEdge = backpackEdge.coerceAtLeast(backpackVisualFloor)
            val backpackBmp = WidgetImages.loadResourceFit(context, R.drawable.backpack, backpackEdge)
            if (backpackBmp != null) {
                views.setImageViewBitmap(R.id.widget_backpack, backpackBmp)
            } else {
                views.setImageViewResource(R.id.widget_backpack, R.drawable.backpack)
            }
            // A full backpack swaps the fishing pose for the sleeping pose and also hides the rod
            // below.
            val actorRes =
                if (isBackpackFull) R.drawable.fishing_sleeping else R.drawable.fishing_fishing
            val boatRes =
                when (boatLv) {
                    0 -> R.drawable.boat
                    1 -> R.drawable.boat2
                    2 -> R.drawable.boat3
                    else -> R.drawable.boat4
                }
            // A copy of the loaded boat is passed to trimBottom, with its vertical centre in
            // the scene given as anchorY, so the part below clipY can be cut.
            val boatBmp =
                WidgetImages.loadResourceFit(context, boatRes, boatSize).let { b ->
                    if (b == null) null
                    else {
                        val cfg = b.config ?: Bitmap.Config.ARGB_8888
                        val copy = b.copy(cfg, false)
                        // The anchor adds the boat's half size to the slot centre plus the boat's
                        // vertical offset. This is the same offset later applied as translationY.
                        val anchorY = boatSize / 2f + (halfH + boatOffsetY)
                        WidgetImages.trimBottom(
                            copy,
                            anchorY,
                            clipY,
                            boatSize,
                        )
                    }
                }
            val rodBmpUnclipped =
                if (isBackpackFull) {
                    null
                } else {
                    WidgetImages.loadResourceFit(context, R.drawable.rod_cast, personSize)
                }
            val actorBmp =
                WidgetImages.loadResourceFit(context, actorRes, personSize).let { a ->
                    if (a == null) null
                    else {
                        val cfg = a.config ?: Bitmap.Config.ARGB_8888
                        val copy = a.copy(cfg, false)
                        val anchorY = personSize / 2f + halfH
                        WidgetImages.trimBottom(
                            copy,
                            anchorY,
                            clipY,
                            personSize,
                        )
                    }
                }
            // bindBitmapToViews does nothing for a null bitmap. The resource fallbacks below fill
            // those views instead.
            bindBitmapToViews(boatIds, views, boatBmp)
            bindBitmapToViews(personIds, views, actorBmp)
            // Rod visibility is set on every update, so a rod hidden while the backpack was full
            // comes back once it is no longer full.
            if (isBackpackFull) {
                for (rid in rodIds) {
                    views.setViewVisibility(rid, View.GONE)
                }
            } else {
                for (rid in rodIds) {
                    views.setViewVisibility(rid, View.VISIBLE)
                }
                bindBitmapToViews(rodIds, views, rodBmpUnclipped)
                if (rodBmpUnclipped == null) {
                    for (rid in rodIds) views.setImageViewResource(rid, R.drawable.rod_cast)
                }
            }
            if (boatBmp == null) {
                for (bid in boatIds) views.setImageViewResource(bid, boatRes)
            }
            if (actorBmp == null) {
                for (aid in personIds) views.setImageViewResource(aid, actorRes)
            }

            val petSize = spriteLayout.petViewSizePx
            val petRes = petDrawableFor(payload?.equippedPetId)
            // The pet view size starts as the layout's pet size and is replaced by the decorated
            // bitmap's real size when one is produced. applySpriteScales sizes the pet views from
            // these values.
            var petWidthPx = petSize
            var petHeightPx = petSize
            if (petRes != null) {
                val rawPet = WidgetImages.loadResourceFit(context, petRes, spriteLayout.petViewSizePx)
                val petBmp: Bitmap? =
                    if (rawPet == null) null
                    else {
                        val petClip = WidgetImages.frameBitmap(
                            rawPet,
                            spriteLayout.petBoardWidthPx,
                            spriteLayout.petBoardHeightPx,
                            spriteLayout.petBoardBorderPx,
                            spriteLayout.padBelowPetBoardPx,
                        )
                        // The pet is clipped at the same waterline as the boat and actor, using
                        // its vertical centre after the layout's pet offset.
                        val petTop = halfH + spriteLayout.petTranslationYPx
                        val cy = petClip.height / 2f + petTop
                        WidgetImages.trimBottom(
                            petClip,
                            cy,
                            spriteLayout.maskClipBottomWidgetPx,
                            petClip.height,
                        )
                    }
                petWidthPx = petBmp?.width ?: spriteLayout.petViewSizePx
                petHeightPx = petBmp?.height ?: spriteLayout.petViewSizePx
                bindBitmapToViews(petIds, views, petBmp)
                if (petBmp == null) {
                    for (id in petIds) views.setImageViewResource(id, petRes)
                }
                for (id in petIds) views.setViewVisibility(id, View.VISIBLE)
            } else {
                for (id in petIds) views.setViewVisibility(id, View.GONE)
            }

            // Sizes and scales must be applied before the bitmaps are shown. applySpriteScales
            // either sets exact pixel sizes or falls back to scale factors.
            applySpriteScales(
                context,
                views,
                spriteLayout,
                petWidthPx,
                petHeightPx,
                backpackEdge,
                personIds,
                rodIds,
                boatIds,
                petIds,
            )
            // Every frame gets the same bitmaps but its own sideways offset. As the flipper
            // advances, the person, rod, boat and pet move together along the sine curve. Boat and
            // pet also keep their fixed layout offsets.
            for (i in spriteLayout.swayFramesXPx.indices) {
                val sway = spriteLayout.swayFramesXPx[i]
                views.setFloat(personIds[i], "setTranslationX", sway)
                views.setFloat(personIds[i], "setTranslationY", 0f)
                views.setFloat(rodIds[i], "setTranslationX", sway)
                views.setFloat(rodIds[i], "setTranslationY", 0f)
                views.setFloat(
                    boatIds[i],
                    "setTranslationX",
                    spriteLayout.boatOffsetXPx + sway,
                )
                views.setFloat(
                    boatIds[i],
                    "setTranslationY",
                    spriteLayout.boatOffsetYPx,
                )
                views.setFloat(
                    petIds[i],
                    "setTranslationX",
                    sway + spriteLayout.petTranslationXPx,
                )
                views.setFloat(
                    petIds[i],
                    "setTranslationY",
                    spriteLayout.petTranslationYPx,
                )
            }
            // The request code is the widget id. Intent matching ignores extras, so a separate
            // code keeps one PendingIntent per widget.
            val openPi = PendingIntent.getActivity(
                context,
                appWidgetId,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_root, openPi)
            val toggleBp =
                Intent(context, FishStatusWidgetProvider::class.java).apply {
                    action = "com.lantalix.room.action.FISH_STATUS_WIDGET_TOGGLE_BACKPACK"
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
            // Each button action adds its own offset (20000 to 23000) to the widget id. With
            // FLAG_UPDATE_CURRENT, one widget's PendingIntent then does not replace the extras of
            // another widget's.
            views.setOnClickPendingIntent(
                R.id.widget_backpack,
                PendingIntent.getBroadcast(
                    context,
                    appWidgetId + 20_000,
                    toggleBp,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            val dismissBp =
                Intent(context, FishStatusWidgetProvider::class.java).apply {
                    action = "com.lantalix.room.action.FISH_STATUS_WIDGET_DISMISS_BACKPACK"
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
            views.setOnClickPendingIntent(
                R.id.widget_backpack_btn_back,
                PendingIntent.getBroadcast(
                    context,
                    appWidgetId + 21_000,
                    dismissBp,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            val pageUpBp =
                Intent(context, FishStatusWidgetProvider::class.java).apply {
                    action = "com.lantalix.room.action.FISH_STATUS_WIDGET_BACKPACK_PAGE_UP"
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
            views.setOnClickPendingIntent(
                R.id.widget_backpack_btn_page_up,
                PendingIntent.getBroadcast(
                    context,
                    appWidgetId + 22_000,
                    pageUpBp,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            val pageDownBp =
                Intent(context, FishStatusWidgetProvider::class.java).apply {
                    action = "com.lantalix.room.action.FISH_STATUS_WIDGET_BACKPACK_PAGE_DOWN"
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
            views.setOnClickPendingIntent(
                R.id.widget_backpack_btn_page_down,
                PendingIntent.getBroadcast(
                    context,
                    appWidgetId + 23_000,
                    pageDownBp,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * The four backpack actions are handled here and do not reach the base class when a valid
     * widget id is present. Any other action goes to super.onReceive.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.lantalix.room.action.FISH_STATUS_WIDGET_TOGGLE_BACKPACK",
            "com.lantalix.room.action.FISH_STATUS_WIDGET_DISMISS_BACKPACK",
            "com.lantalix.room.action.FISH_STATUS_WIDGET_BACKPACK_PAGE_UP",
            "com.lantalix.room.action.FISH_STATUS_WIDGET_BACKPACK_PAGE_DOWN",
            -> {
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                // All edits are collected in one editor and applied once. onUpdate then gets the
                // same prefs object, which already reflects the apply.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                    val key = "fish_status_widget_show_backpack_$appWidgetId"
                    val pageKey = "fish_status_widget_backpack_page_$appWidgetId"
                    val ed = prefs.edit()
                    when (intent.action) {
                        "com.lantalix.room.action.FISH_STATUS_WIDGET_TOGGLE_BACKPACK" -> {
                            val next = !prefs.getBoolean(key, false)
                            ed.putBoolean(key, next)
                            // The page is reset only when the panel opens and no page is stored
                            // yet, so reopening keeps the page last viewed.
                            if (
                                next && !prefs.contains(pageKey)
                            ) {
                                ed.putInt(pageKey, 0)
                            }
                        }
                        "com.lantalix.room.action.FISH_STATUS_WIDGET_DISMISS_BACKPACK" ->
                            ed.putBoolean(key, false)
                        "com.lantalix.room.action.FISH_STATUS_WIDGET_BACKPACK_PAGE_UP" -> {
                            // Page up stops at 0.
                            val p = prefs.getInt(pageKey, 0) - 1
                            ed.putInt(pageKey, if (p >= 0) p else 0)
                        }
                        "com.lantalix.room.action.FISH_STATUS_WIDGET_BACKPACK_PAGE_DOWN" -> {
                            // Page down has no upper bound here. onUpdate clamps the value against
                            // the page count and writes the clamped value back.
                            val p = prefs.getInt(pageKey, 0) + 1
                            ed.putInt(pageKey, p)
                        }
                    }
                    ed.apply()
                    val mgr = AppWidgetManager.getInstance(context)
                    onUpdate(context, mgr, intArrayOf(appWidgetId), prefs)
                    return
                }
                // Without a valid id, one of these actions refreshes every instance of this
                // provider, and goes to super only when none exist.
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val mgr = AppWidgetManager.getInstance(context)
                val ids = mgr.getAppWidgetIds(
                    ComponentName(context, FishStatusWidgetProvider::class.java),
                )
                if (ids.isNotEmpty()) {
                    onUpdate(context, mgr, ids, prefs)
                    return
                }
            }
        }
        super.onReceive(context, intent)
    }

    /**
     * A resize changes the widget's pixel size. Every size-dependent bitmap and offset is
     * recomputed by running onUpdate for that id alone.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId), widgetData)
    }

    companion object {
        // 4 MB budget for cached jerking GIF frames.
        @JvmField
        val bitmapCache = BitmapLruCache(4 * 1024 * 1024, 0)

        /**
         * onUpdate clamps this to 1..60 and never uses a frame shorter than 16 ms.
         */
        const val SPRITE_SWAP_FPS = 20

        /**
         * At 20 fps this gives 3200 / 50 = 64 frames, exactly the 64-frame cap in onUpdate.
         */
        const val SPRITE_CYCLE_MS = 3200

        /**
         * These five views match the five GIF snapshots taken in the hooked branch. The fallback
         * rod image goes only into the first one.
         */
        @JvmField
        val jerkingFrameIds =
            intArrayOf(
                R.id.widget_hooked_jerking_f0,
                R.id.widget_hooked_jerking_f1,
                R.id.widget_hooked_jerking_f2,
                R.id.widget_hooked_jerking_f3,
                R.id.widget_hooked_jerking_f4,
            )

        /**
         * Every one of these text views gets the same sp size in the hooked branch.
         */
        @JvmField
        val hookedTextIds =
            intArrayOf(
                R.id.widget_hooked_text_s0,
                R.id.widget_hooked_text_s1,
                R.id.widget_hooked_text_s2,
                R.id.widget_hooked_text_s3,
                R.id.widget_hooked_text_s4,
                R.id.widget_hooked_text_s5,
                R.id.widget_hooked_text_s6,
                R.id.widget_hooked_text_s7,
                R.id.widget_hooked_text_fill,
            )

        /**
         * Matching is case-sensitive after trimming. Null or an unknown id returns null, and
         * onUpdate then hides the pet views.
         */
        @JvmStatic
        fun petDrawableFor(equippedPetId: String?): Int? = when (equippedPetId?.trim()) {
            "cat" -> R.drawable.pet_2
            "bird" -> R.drawable.pet_1
            "dog" -> R.drawable.pet_3
            "fox" -> R.drawable.pet_5
            "firecat" -> R.drawable.pet_4
            else -> null
        }

        /**
         * Each id array is indexed from 0 up to the number of sway offsets, so every array must be
         * at least that long.
         */
        @JvmStatic
        fun applySpriteScales(
            context: Context,
            views: RemoteViews,
            layout: WidgetIosParallaxLayout,
            petWidthPx: Int,
            petHeightPx: Int,
            backpackTargetPx: Int,
            personIds: IntArray,
            rodIds: IntArray,
            boatIds: IntArray,
            petIds: IntArray,
        ) {
            // The reference sizes in dp are the sizes that the scale factors in the fallback below
            // divide by. Each is floored at 1 px so no division by zero is possible.
            var actorRef = WidgetImages.dpToPx(context, 96f).toFloat()
            if (actorRef < 1f) actorRef = 1f
            var rodRef = WidgetImages.dpToPx(context, 96f).toFloat()
            if (rodRef < 1f) rodRef = 1f
            var boatRef = WidgetImages.dpToPx(context, 140f).toFloat()
            if (boatRef < 1f) boatRef = 1f
            var petRef = WidgetImages.dpToPx(context, 72f).toFloat()
            if (petRef < 1f) petRef = 1f
            var bpRef = WidgetImages.dpToPx(context, 32f).toFloat()
            if (bpRef < 1f) bpRef = 1f
            val petW = max(1, petWidthPx)
            val petH = max(1, petHeightPx)
            val backpackPx = max(1, backpackTargetPx)
            val personTargetPx = layout.personViewSizePx
            val rodTargetPx = layout.rodViewSizePx
            val boatTargetPx = layout.boatViewSizePx
            val offsetCount = layout.swayFramesXPx.size
            // Fallback used before API 31 or when the reflective call fails. Scale factors map
            // each view's reference size to the target size. For example, a 150 px person against
            // a 96dp reference that converts to 192 px gives 0.78.
            fun fallbackWithScales() {
                val personScale = personTargetPx / actorRef
                val rodScale = rodTargetPx / rodRef
                val boatScale = boatTargetPx / boatRef
                // The pet gets one uniform scale from the smaller of its width and height ratios,
                // so it keeps its aspect ratio.
                val petScale = min(petW / petRef, petH / petRef)
                val backpackScale = backpackPx / bpRef
                for (i in 0 until offsetCount) {
                    views.setFloat(personIds[i], "setScaleX", personScale)
                    views.setFloat(personIds[i], "setScaleY", personScale)
                    views.setFloat(rodIds[i], "setScaleX", rodScale)
                    views.setFloat(rodIds[i], "setScaleY", rodScale)
                    views.setFloat(boatIds[i], "setScaleX", boatScale)
                    views.setFloat(boatIds[i], "setScaleY", boatScale)
                    views.setFloat(petIds[i], "setScaleX", petScale)
                    views.setFloat(petIds[i], "setScaleY", petScale)
                }
                views.setFloat(R.id.widget_backpack, "setScaleX", backpackScale)
                views.setFloat(R.id.widget_backpack, "setScaleY", backpackScale)
            }
            // setViewLayoutWidthAndHeight only exists on RemoteViews from API 31, so older devices
            // go straight to scaling.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                fallbackWithScales()
                return
            }
            // The method is looked up by reflection and invoked with pixel units. Any error,
            // including one part-way through, drops to the scale fallback.
            try {
                val m =
                    RemoteViews::class.java.getMethod(
                        "setViewLayoutWidthAndHeight",
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                    )
                for (i in 0 until offsetCount) {
                    m.invoke(views, personIds[i], personTargetPx, personTargetPx, TypedValue.COMPLEX_UNIT_PX)
                    m.invoke(views, rodIds[i], rodTargetPx, rodTargetPx, TypedValue.COMPLEX_UNIT_PX)
                    m.invoke(views, boatIds[i], boatTargetPx, boatTargetPx, TypedValue.COMPLEX_UNIT_PX)
                    m.invoke(views, petIds[i], petW, petH, TypedValue.COMPLEX_UNIT_PX)
                }
                m.invoke(views, R.id.widget_backpack, backpackPx, backpackPx, TypedValue.COMPLEX_UNIT_PX)
                // Once the exact sizes are set, the scales are reset to 1. This clears scale
                // factors that may have been applied in the same RemoteViews or an earlier update.
                for (i in 0 until offsetCount) {
                    views.setFloat(personIds[i], "setScaleX", 1f)
                    views.setFloat(personIds[i], "setScaleY", 1f)
                    views.setFloat(rodIds[i], "setScaleX", 1f)
                    views.setFloat(rodIds[i], "setScaleY", 1f)
                    views.setFloat(boatIds[i], "setScaleX", 1f)
                    views.setFloat(boatIds[i], "setScaleY", 1f)
                    views.setFloat(petIds[i], "setScaleX", 1f)
                    views.setFloat(petIds[i], "setScaleY", 1f)
                }
                views.setFloat(R.id.widget_backpack, "setScaleX", 1f)
                views.setFloat(R.id.widget_backpack, "setScaleY", 1f)
            } catch (_: Throwable) {
                fallbackWithScales()
            }
        }

        /**
         * A null bitmap leaves the views untouched, so callers must set a drawable resource
         * themselves.
         */
        @JvmStatic
        fun bindBitmapToViews(viewIds: IntArray, views: RemoteViews, bitmap: Bitmap?) {
            if (bitmap == null) return
            for (id in viewIds) {
                views.setImageViewBitmap(id, bitmap)
            }
        }
    }
}
