/*
 * Immutable record of precomputed sizes, offsets, scales and a per-frame horizontal sway table for
 * laying out a widget scene with a boat, person, rod, pet, mask and pet board. The constructor
 * stores every argument as given, with no checks, and the class adds value-style equals, hashCode
 * and toString over them. A person image scale of 0.9 is not a field: it is a fixed constant that
 * appears in the comparison, the hash and the printed form.
 */
package app.widget;

import java.util.Arrays;

public final class WidgetIosParallaxLayout {
    public final float widgetWidthPx;
    public final float widgetHeightPx;
    public final float boatSizePx;
    public final float boatOffsetXPx;
    public final float boatOffsetYPx;
    public final float boatImageScale;
    /**
     * The view sizes are int, while the measurements they sit beside, such as boatSizePx and
     * petWidthPx, are float.
     */
    public final int personViewSizePx;
    public final int rodViewSizePx;
    public final int boatViewSizePx;
    public final float petWidthPx;
    public final int petViewSizePx;
    public final float petTranslationXPx;
    public final float petTranslationYPx;
    public final float maskStartYWidgetPx;
    public final float maskClipBottomWidgetPx;
    public final int petBoardWidthPx;
    public final int petBoardHeightPx;
    public final int petBoardBorderPx;
    public final int padBelowPetBoardPx;
    /**
     * Held by reference: the constructor stores the caller's array without copying, so later
     * writes to that array change this layout's sway frames and its hash.
     */
    public final float[] swayFramesXPx;

    /**
     * All twenty values are positional; swapping two adjacent float arguments still compiles, so
     * callers must follow the declared order.
     */
    public WidgetIosParallaxLayout(float widgetWidthPx, float widgetHeightPx, float boatSizePx, float boatOffsetXPx, float boatOffsetYPx, float boatImageScale, int personViewSizePx, int rodViewSizePx, int boatViewSizePx, float petWidthPx, int petViewSizePx, float petTranslationXPx, float petTranslationYPx, float maskStartYWidgetPx, float maskClipBottomWidgetPx, int petBoardWidthPx, int petBoardHeightPx, int petBoardBorderPx, int padBelowPetBoardPx, float[] swayFramesXPx) {
        this.widgetWidthPx = widgetWidthPx;
        this.widgetHeightPx = widgetHeightPx;
        this.boatSizePx = boatSizePx;
        this.boatOffsetXPx = boatOffsetXPx;
        this.boatOffsetYPx = boatOffsetYPx;
        this.boatImageScale = boatImageScale;
        this.personViewSizePx = personViewSizePx;
        this.rodViewSizePx = rodViewSizePx;
        this.boatViewSizePx = boatViewSizePx;
        this.petWidthPx = petWidthPx;
        this.petViewSizePx = petViewSizePx;
        this.petTranslationXPx = petTranslationXPx;
        this.petTranslationYPx = petTranslationYPx;
        this.maskStartYWidgetPx = maskStartYWidgetPx;
        this.maskClipBottomWidgetPx = maskClipBottomWidgetPx;
        this.petBoardWidthPx = petBoardWidthPx;
        this.petBoardHeightPx = petBoardHeightPx;
        this.petBoardBorderPx = petBoardBorderPx;
        this.padBelowPetBoardPx = padBelowPetBoardPx;
        this.swayFramesXPx = swayFramesXPx;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        else if (other instanceof WidgetIosParallaxLayout) {
            WidgetIosParallaxLayout q = (WidgetIosParallaxLayout) other;
            // Float fields use Float.compare, so NaN equals NaN and 0.0f differs from -0.0f; the
            // constant 0.9f comparison always holds and never rejects an instance.
            if (Float.compare(widgetWidthPx, q.widgetWidthPx) == 0 && Float.compare(widgetHeightPx, q.widgetHeightPx) == 0 && Float.compare(boatSizePx, q.boatSizePx) == 0 && Float.compare(boatOffsetXPx, q.boatOffsetXPx) == 0 && Float.compare(boatOffsetYPx, q.boatOffsetYPx) == 0 && Float.compare(boatImageScale, q.boatImageScale) == 0 && Float.compare(0.9f, 0.9f) == 0 && personViewSizePx == q.personViewSizePx && rodViewSizePx == q.rodViewSizePx && boatViewSizePx == q.boatViewSizePx && Float.compare(petWidthPx, q.petWidthPx) == 0 && petViewSizePx == q.petViewSizePx && Float.compare(petTranslationXPx, q.petTranslationXPx) == 0 && Float.compare(petTranslationYPx, q.petTranslationYPx) == 0 && Float.compare(maskStartYWidgetPx, q.maskStartYWidgetPx) == 0 && Float.compare(maskClipBottomWidgetPx, q.maskClipBottomWidgetPx) == 0 && petBoardWidthPx == q.petBoardWidthPx && petBoardHeightPx == q.petBoardHeightPx && petBoardBorderPx == q.petBoardBorderPx && padBelowPetBoardPx == q.padBelowPetBoardPx) {
                return Arrays.equals(swayFramesXPx, q.swayFramesXPx);
            } else return false;
        } else {
            return false;
        }
    }

    public final int hashCode() {
        // Running hash: each step multiplies by 31 and then adds the next value, in the same order
        // as the constructor parameters, with the 0.9f constant slotted in after boatImageScale.
        int h = Float.hashCode(widgetWidthPx);
        h *= 31;
        h += Float.hashCode(widgetHeightPx);
        h *= 31;
        h += Float.hashCode(boatSizePx);
        h *= 31;
        h += Float.hashCode(boatOffsetXPx);
        h *= 31;
        h += Float.hashCode(boatOffsetYPx);
        h *= 31;
        h += Float.hashCode(boatImageScale);
        h *= 31;
        // This term is identical for every instance, so it shifts all hashes equally and never
        // separates two layouts.
        h += Float.hashCode(0.9f);
        h *= 31;
        // int fields are added directly, since an int is its own hash.
        h += personViewSizePx;
        h *= 31;
        h += rodViewSizePx;
        h *= 31;
        h += boatViewSizePx;
        h *= 31;
        h += Float.hashCode(petWidthPx);
        h *= 31;
        h += petViewSizePx;
        h *= 31;
        h += Float.hashCode(petTranslationXPx);
        h *= 31;
        h += Float.hashCode(petTranslationYPx);
        h *= 31;
        h += Float.hashCode(maskStartYWidgetPx);
        h *= 31;
        h += Float.hashCode(maskClipBottomWidgetPx);
        h *= 31;
        h += petBoardWidthPx;
        h *= 31;
        h += petBoardHeightPx;
        h *= 31;
        h += petBoardBorderPx;
        h *= 31;
        h += padBelowPetBoardPx;
        h *= 31;
        // Arrays.hashCode hashes the array's contents element by element, and returns 0 for a null
        // array.
        h += Arrays.hashCode(swayFramesXPx);
        return h;
    }

    public final String toString() {
        // Prints personImageScale=0.9 from the constant and the sway table via Arrays.toString,
        // for example [1.0, -1.0] rather than an array identity string.
        return "WidgetIosParallaxLayout(widgetWidthPx=" + widgetWidthPx + ", widgetHeightPx=" + widgetHeightPx + ", boatSizePx=" + boatSizePx + ", boatOffsetXPx=" + boatOffsetXPx + ", boatOffsetYPx=" + boatOffsetYPx + ", boatImageScale=" + boatImageScale + ", personImageScale=" + 0.9f + ", personViewSizePx=" + personViewSizePx + ", rodViewSizePx=" + rodViewSizePx + ", boatViewSizePx=" + boatViewSizePx + ", petWidthPx=" + petWidthPx + ", petViewSizePx=" + petViewSizePx + ", petTranslationXPx=" + petTranslationXPx + ", petTranslationYPx=" + petTranslationYPx + ", maskStartYWidgetPx=" + maskStartYWidgetPx + ", maskClipBottomWidgetPx=" + maskClipBottomWidgetPx + ", petBoardWidthPx=" + petBoardWidthPx + ", petBoardHeightPx=" + petBoardHeightPx + ", petBoardBorderPx=" + petBoardBorderPx + ", padBelowPetBoardPx=" + padBelowPetBoardPx + ", swayFramesXPx=" + Arrays.toString(swayFramesXPx) + ')';
    }
}
