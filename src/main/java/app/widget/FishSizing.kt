/*
 * Computes the drawn size of a tank fish and holds per-tier constants. getTierCapacity maps tiers 0
 * to 3 to counts, and tiers lists four FishTankAnimTier values.
 */
package app.widget

import kotlin.math.ln
import kotlin.math.pow

object FishSizing {

    /**
     * Any tier outside 0..3 throws.
     */
    fun getTierCapacity(tierIndex: Int): Int = when (tierIndex) {
        0 -> 0; 1 -> 2; 2 -> 5; 3 -> 9
        else -> throw IllegalArgumentException("tierIndex=$tierIndex")
    }

    /**
     * A set fishDisplaySize is returned unchanged, and a missing length or weight gives 36 in any
     * tank.
     */
    fun getTankFishDisplaySize(entry: TankFishEntry, tankType: Int): Double {
        entry.fishDisplaySize?.let { return it }
        val minSize: Double
        val maxSize: Double
        if (tankType == 2) { minSize = 36.0; maxSize = 800.0 } else { minSize = 10.0; maxSize = 100.0 }
        val lengthCm = entry.fishSizeCm ?: return 36.0
        val weightPercent = entry.weightPercent ?: return 36.0
        val weightRank = weightPercent.coerceIn(0.0, 1.0)
        if (lengthCm > 0.0) {
            val minTankCm = 4.0
            val maxTankCm = 220.0
            val lengthCmClamped = lengthCm.coerceIn(minTankCm, maxTankCm)
            // Log scale over 4 to 220 cm: 20 cm gives ln5/ln55 ≈ 0.40, so base ≈ 10 + 90·0.40 ≈ 46
            // outside tank 2.
            val lengthRank = (ln(lengthCmClamped) - ln(minTankCm)) / (ln(maxTankCm) - ln(minTankCm))
            val base = (minSize + (maxSize - minSize) * lengthRank).coerceIn(minSize, maxSize)
            // Weight multiplies the base by 0.88 up to 1.12; a weightRank of 0.5 gives 1.0.
            val weightBoost = 0.88 + 0.2400000000000001 * weightRank
            return (base * weightBoost).coerceIn(minSize, maxSize)
        }
        // With no positive length, the log round trip makes lengthRank equal weightRank, so the
        // result is minSize + (maxSize − minSize)·weightRank.
        val weightMin = 0.05
        val weightMax = 50.0
        val pseudoWeight = (weightMin * (weightMax / weightMin).pow(weightRank)).coerceIn(weightMin, weightMax)
        val lengthRank = (ln(pseudoWeight) - ln(weightMin)) / (ln(weightMax) - ln(weightMin))
        return (minSize + (maxSize - minSize) * lengthRank).coerceIn(minSize, maxSize)
    }

    val tiers: List<FishTankAnimTier> = listOf(
        FishTankAnimTier(0, 240, 2, 0.875f, false, 1f),
        FishTankAnimTier(1, 120, 3, 0.333_333_34f, false, 0f),
        FishTankAnimTier(2, 60, 4, 0.125f, false, 0f),
        FishTankAnimTier(3, 24, 4, 0f, true, 0.5f),
    )

}
