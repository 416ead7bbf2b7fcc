/*
 * Describes one tank fish: an image key, a lane, and optional inputs to FishSizing.getTankFishDisplaySize.
 */
package app.widget

data class TankFishEntry(
    val imageKey: String,
    val lane: Int,
    val fishDisplaySize: Double?,
    val fishSizeCm: Double?,
    val weightPercent: Double?,
)
