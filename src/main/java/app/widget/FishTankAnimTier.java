/*
 * Immutable value holder for one animation tier's settings, with value-based equals, hashCode and
 * toString over all six fields; the constructor stores its arguments without checks.
 */
package app.widget;

public final class FishTankAnimTier
{
    public final int tierIndex;
    public final int frameCount;
    public final int slotsInTier;
    public final float horizontalRangeFactor;
    public final boolean verticalOnly;
    public final float verticalBobAmplitudeScale;

    public FishTankAnimTier(int tierIndex, int frameCount, int slotsInTier,
                     float horizontalRangeFactor, boolean verticalOnly,
                     float verticalBobAmplitudeScale) {
        this.tierIndex = tierIndex;
        this.frameCount = frameCount;
        this.slotsInTier = slotsInTier;
        this.horizontalRangeFactor = horizontalRangeFactor;
        this.verticalOnly = verticalOnly;
        this.verticalBobAmplitudeScale = verticalBobAmplitudeScale;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof FishTankAnimTier) {
            FishTankAnimTier f = (FishTankAnimTier) other;
            // Float fields go through Float.compare, so two NaN values count as equal while 0.0f
            // and -0.0f do not; the same six fields feed hashCode.
            if (tierIndex == f.tierIndex && frameCount == f.frameCount && slotsInTier == f.slotsInTier && Float.compare(horizontalRangeFactor, f.horizontalRangeFactor) == 0 && verticalOnly == f.verticalOnly) {
                return Float.compare(verticalBobAmplitudeScale, f.verticalBobAmplitudeScale) == 0;
            }
            return false;
        }
        return false;
    }

    public final int hashCode() {
        // Standard 31-multiplier chain in field order: tierIndex, frameCount, slotsInTier,
        // horizontalRangeFactor, verticalOnly, then verticalBobAmplitudeScale is added last
        // without a further multiply.
        int h = (Integer.hashCode(tierIndex) * 31 + frameCount) * 31;
        return Float.hashCode(verticalBobAmplitudeScale) + ((Boolean.hashCode(verticalOnly) + (((h + slotsInTier) * 31 + Float.hashCode(horizontalRangeFactor)) * 31)) * 31);
    }

    public final String toString() {
        // Lists every field by name in declaration order, for example
        // FishTankAnimTier(tierIndex=0, frameCount=4, ...).
        return "FishTankAnimTier(tierIndex=" + tierIndex + ", frameCount=" + frameCount + ", slotsInTier=" + slotsInTier + ", horizontalRangeFactor=" + horizontalRangeFactor + ", verticalOnly=" + verticalOnly + ", verticalBobAmplitudeScale=" + verticalBobAmplitudeScale + ')';
    }
}
