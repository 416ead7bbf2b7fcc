/*
 * Pairs a TankFishEntry with an integer orig and two doubles, display and depthKey.
 */
package app.widget

data class B(
    val orig: Int,
    val item: TankFishEntry,
    val display: Double,
    val depthKey: Double,
)
