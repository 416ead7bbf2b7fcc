/*
 * The home screen's part, under Robolectric: it writes "HomeWidgetPreferences" as the game does,
 * binds widgets through AppWidgetManager, sends the system's broadcasts to the registered
 * receivers, and draws what a widget shows.
 */
package com.lantalix.room

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import java.io.File

/**
 * The system hands a widget's views to the home screen through a parcel, so a provider may recycle
 * its bitmaps once updateAppWidget returns; this host copies them the same way.
 */
@Implements(AppWidgetManager::class)
class ParcelingAppWidgetManager : ShadowAppWidgetManager() {
    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        super.updateAppWidget(appWidgetId, views.clone())
    }
}

object WidgetHost {
    private var lastId = 0

    val context: Context
        get() = RuntimeEnvironment.getApplication()

    val manager: AppWidgetManager
        get() = AppWidgetManager.getInstance(context)

    val prefs
        get() = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

    /** Stores the payload and, under each image key, the absolute path of its file. */
    fun writePreferences(payload: String?, images: Map<String, String>) {
        val editor = prefs.edit().putString("fish_widget_payload", payload)
        for ((key, path) in images) editor.putString(key, File(path).absolutePath)
        editor.commit()
    }

    fun sizeOptions(widthDp: Int, heightDp: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
    }

    /** Binds a new widget of the provider and sends it the system's first update. */
    fun bind(provider: Class<*>, widthDp: Int, heightDp: Int): Int {
        // Robolectric's host hands out a fixed id, 0 unless set, which the system keeps for "no widget".
        val host = AppWidgetHost(context, 1)
        shadowOf(host).setAppWidgetIdToAllocate(++lastId)
        val id = host.allocateAppWidgetId()
        manager.bindAppWidgetIdIfAllowed(id, ComponentName(context, provider), sizeOptions(widthDp, heightDp))
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, provider))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /** Resizes the widget as a launcher does: new options, then the options-changed broadcast. */
    fun resize(id: Int, provider: Class<*>, widthDp: Int, heightDp: Int) {
        val options = sizeOptions(widthDp, heightDp)
        manager.updateAppWidgetOptions(id, options)
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(ComponentName(context, provider))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
    }

    /**
     * Robolectric hands an explicit broadcast to every receiver whose filter matches its action;
     * the system makes the named receiver alone, filter or not, and hands it the intent, as here.
     */
    fun broadcast(intent: Intent) {
        val component = intent.component
        if (component == null) context.sendBroadcast(intent)
        else (Class.forName(component.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(context, intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    fun <T : View> find(id: Int, name: String): T =
        view(id).findViewById<T>(context.resources.getIdentifier(name, "id", context.packageName))!!

    /** The opaque colours of an image view's bitmap, sampled on a grid. */
    fun colors(id: Int, name: String): Set<Int> {
        val bitmap = (find<android.widget.ImageView>(id, name).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        return (0 until 16).flatMap { x -> (0 until 16).map { y -> bitmap.getPixel(x * bitmap.width / 16, y * bitmap.height / 16) } }
            .filter { it ushr 24 == 0xff }.map { it and 0xffffff }.toSet()
    }

    /** Lays the widget's views out at its size and draws them. */
    fun render(id: Int): Bitmap {
        val options = manager.getAppWidgetOptions(id)
        val density = context.resources.displayMetrics.density
        val w = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * density).toInt()
        val h = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) * density).toInt()
        val view = view(id)
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}
