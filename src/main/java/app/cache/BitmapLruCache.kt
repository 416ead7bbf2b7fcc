/*
 * Least-recently-used cache of decoded images, bounded by their bytes. Kind 1 holds single
 * bitmaps, kind 0 lists of bitmaps (animation frames), each list counted as the sum of its frames.
 */
package app.cache

import android.graphics.Bitmap
import android.util.LruCache

class BitmapLruCache(maxBytes: Int, private val kind: Int) {
    private val lru =
        object : LruCache<Any, Any>(maxBytes) {
            override fun sizeOf(key: Any, value: Any): Int =
                if (kind == 0) (value as List<*>).sumOf { (it as Bitmap).byteCount } else (value as Bitmap).byteCount
        }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: Any): T? = lru.get(key) as T?

    fun put(key: Any, value: Any) {
        lru.put(key, value)
    }
}
