/*
 * Names the tank widget's fish slot views, one per tier, animation frame and slot, and shows the
 * empty tank when no fish load.
 */
package slots

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.lantalix.room.FishTankWidgetProvider

object FishSlots {
    fun viewId(context: Context, tierIndex: Int, frame: Int, slot: Int): Int =
        context.resources.getIdentifier("widget_tank_fish_t${tierIndex}_f${frame}_s$slot", "id", context.packageName)

    /** Hides every tier of fish, so the tank shows only water, sand and decoration. */
    fun showEmptyState(context: Context, views: RemoteViews) {
        for (id in FishTankWidgetProvider.flipperIds) views.setViewVisibility(id, View.GONE)
    }
}
