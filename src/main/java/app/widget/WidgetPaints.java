/*
 * Builds two shared anti-aliased Paint objects once, in the static initializer, so every caller
 * reuses the same instances: an opaque solid fill and a mask paint for alpha compositing.
 */
package app.widget;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Shared paint objects for widget rendering.
 */
public abstract class WidgetPaints {
    /** Warm sand fill paint. */
    public static final Paint fillPaint;

    /** Paint using DST_IN for mask clipping. */
    public static final Paint maskPaint;

    static {
        int c = Color.rgb(219, 191, 143);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(c);
        p.setStyle(Paint.Style.FILL);
        fillPaint = p;

        Paint m = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the existing pixels only where this paint draws, scaled by its alpha.
        m.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        maskPaint = m;
    }
}
