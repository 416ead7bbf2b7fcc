/*
 * One tank fish ready to draw: its entry, the square sprite bitmap, the view size, the sprite edge
 * and the random horizontal base offset of its slot.
 */
package fish

import android.graphics.Bitmap
import app.widget.TankFishEntry

data class FishSprite(
    val entry: TankFishEntry,
    val bitmap: Bitmap,
    val width: Int,
    val height: Int,
    val spriteSize: Int,
    val baseOffsetX: Float,
)
