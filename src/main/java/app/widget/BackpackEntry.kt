/*
 * Describes one backpack item: an image key plus optional name, size, flags, rarity and weight
 * label.
 */
package app.widget

data class BackpackEntry(
    val imageKey: String,
    val name: String?,
    val fishDisplaySize: Double?,
    val isShiny: Boolean?,
    val isAlbino: Boolean?,
    val locked: Boolean?,
    val rarity: String?,
    val weightLabel: String?,
)
