/*
 * Looks up numbered view ids by their resource names: prefix0, prefix1, ... prefix(count-1).
 */
package app.views

import android.content.Context

object ViewIds {
    fun byPrefix(context: Context, prefix: String, count: Int): IntArray =
        IntArray(count) { context.resources.getIdentifier("$prefix$it", "id", context.packageName) }
}
