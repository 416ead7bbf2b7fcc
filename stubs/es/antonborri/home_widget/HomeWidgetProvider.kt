/*
 * Stand-in for the home_widget Flutter plugin's provider base class, which no registry serves. The
 * system's three-argument onUpdate hands on the "HomeWidgetPreferences" file that the game writes.
 */
package es.antonborri.home_widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences

abstract class HomeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        onUpdate(context, appWidgetManager, appWidgetIds, context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE))
    }

    abstract fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences,
    )
}
