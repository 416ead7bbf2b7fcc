/*
 * Carries the widget's render state: scene, day flag, backpack contents and limits, and per-key
 * lists of tank fish; most fields are nullable.
 */
package app.widget

data class FishWidgetPayload(
    val v: Int,
    val scene: String,
    val isDay: Boolean,
    val backpackCount: Int?,
    val maxBackpackSize: Int?,
    val tankFishLayoutRefWidth: Double?,
    val backpack: ArrayList<BackpackEntry>?,
    val hookedFishName: String?,
    val equippedPetId: String?,
    val boatLv: Int?,
    val mapStripKey: String?,
    val mapStripNightKey: String?,
    val tanks: HashMap<String, ArrayList<TankFishEntry>>?,
)
