/*
 * Pairs a TankFishEntry with an integer orig and two doubles, display and previewDepthZ.
 */
package app.widget

data class DepthSortedItem(
    @JvmField val orig: Int,
    val item: TankFishEntry,
    val display: Double,
    val previewDepthZ: Double,
)
