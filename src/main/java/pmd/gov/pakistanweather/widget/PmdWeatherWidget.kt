/*
 * Renders the home-screen weather widget from a JSON weather record and adapts the content to the
 * widget's size. onUpdate and onAppWidgetOptionsChanged both call updateAppWidget for each
 * affected id. updateAppWidget converts the minimum width and height into cell counts with
 * getCellsForSize, and getRemoteViews picks a layout from those counts. It then fills text fields,
 * draws the condition glyph with getWeatherIcon, and attaches a tap action that opens
 * MainActivity. More fields are filled as the widget gets larger.
 */
package pmd.gov.pakistanweather.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import org.json.JSONException
import pmd.gov.pakistanweather.MainActivity
import pmd.gov.pakistanweather.R

/**
 * Implementation of App Widget functionality.
 */
class PmdWeatherWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {}

    override fun onDisabled(context: Context) {}

    /**
     * A resize changes the minimum width and height, so the widget is rebuilt to pick a layout
     * that matches the new size.
     */
    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        if (context != null && appWidgetManager != null) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }
}

internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager,
                             appWidgetId: Int) {
    // Construct the RemoteViews object
    try {
        // This record supplies every field read below.
        val jsonObject = AsyncStorage.fetchCurrent(context)

        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        // Sizes are in dp. A missing option reads as 0, which maps to one cell.
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

        val cellSizeHorizontal = getCellsForSize(minWidth)
        val cellSizeVertical = getCellsForSize(minHeight)


        val views = getRemoteViews(context, cellSizeHorizontal, cellSizeVertical)

        Log.d("PmdWeatherWidget", jsonObject.toString())

        views.setTextViewText(R.id.widgetDescription, jsonObject.getString("weather"))

        val symbol = jsonObject.getString("weather_symbol")

        // Any symbol not listed, including an unexpected spelling, falls back to the rainy glyph.
        val iconId = when (symbol) {
            "weather_sunny" -> {
                R.string.weather_sunny
            }
            "weather_clear_night" -> {
                R.string.weather_clear_night
            }
            "weather_drizzle" -> {
                R.string.weather_drizzle
            }
            "weather_foggy" -> {
                R.string.weather_foggy
            }
            "weather_thunder" -> {
                R.string.weather_thunder
            }
            "weather_cloudy" -> {
                R.string.weather_cloudy
            }
            "weather_snowy" -> {
                R.string.weather_snowy
            }
            else -> {
                R.string.weather_rainy
            }
        }

        // The resource string is the text that the weather font renders as the matching glyph.
        val symbolString = context.getString(iconId)
        val icon = getWeatherIcon(symbolString, context)

        views.setImageViewBitmap(R.id.widgetIcon, icon)

        views.setTextViewText(R.id.widgetTemperature, jsonObject.getString("temperature") + " °C")
        // The city is shown only from three columns up.
        if (cellSizeHorizontal >= 3) {
            views.setTextViewText(R.id.widgetCity, jsonObject.getString("name"))
        }

        // Wind, humidity and update time need at least four columns and more than one row. This
        // excludes the 4x1 layout that getRemoteViews picks for a single row.
        if (cellSizeHorizontal >= 4 && cellSizeVertical > 1) {
            views.setTextViewText(R.id.widgetWind, "Wind: " + jsonObject.getString("wind_speed") + " km/h" + "→")
            views.setTextViewText(R.id.widgetHumidity, "Humidity: " + jsonObject.getString("humidity") + " %")
            views.setTextViewText(R.id.widgetLastUpdate, jsonObject.getString("last_updated"))
        }

        // Make opening app on click possible
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Request code 0 and flags 0 mean that every widget shares one PendingIntent for
        // MainActivity.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
        views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent)

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    } catch (e: JSONException) {
        // A missing or malformed JSON field aborts the whole update, so the widget keeps whatever
        // it last showed.
        e.printStackTrace()
        Log.e("PmdWeatherWidget", e.message ?: "Unknown Error")
    }
}

/**
 * Any width of four or more cells uses a four-column layout, chosen by row count. A computed width
 * of 0 cannot occur, because getCellsForSize returns at least 1.
 */
private fun getRemoteViews(context: Context, cellSizeHorizontal: Int, cellSizeVertical: Int): RemoteViews {
    return when (cellSizeHorizontal) {
        1 -> RemoteViews(context.packageName, R.layout.view_widget_1column)
        2 -> RemoteViews(context.packageName, R.layout.view_widget_2column)
        3 -> RemoteViews(context.packageName, R.layout.view_widget_3column)
        else -> {
            if (cellSizeVertical == 1) {
                RemoteViews(context.packageName, R.layout.view_widget_4x1column)
            } else {
                RemoteViews(context.packageName, R.layout.view_widget_4column)
            }
        }
    }
}

/**
 * Draws text in the bundled weather font as white glyphs on a transparent 256x256 bitmap, for use
 * in an ImageView.
 */
fun getWeatherIcon(text: String, context: Context): Bitmap {
    val width = 256
    val height = 256
    val config = Bitmap.Config.ARGB_4444

    val bitmap = Bitmap.createBitmap(width, height, config)
    val canvas = Canvas(bitmap)

    val paint = Paint()
    val face = Typeface.createFromAsset(context.assets, "fonts/weather.ttf")
    paint.isAntiAlias = true
    paint.isSubpixelText = true
    paint.typeface = face
    paint.style = Paint.Style.FILL
    paint.color = Color.WHITE
    // Text size is 150 px. With center alignment, the glyph is centered at x 128 on a baseline at
    // y 180.
    paint.textSize = (height - 106).toFloat()
    paint.textAlign = Paint.Align.CENTER

    canvas.drawText(text, (width / 2).toFloat(), (height - 76).toFloat(), paint)

    return bitmap
}

/**
 * Returns the smallest k of at least 1 for which 70k−30 is at least size. For example, size 110:
 * n=2 gives 40<110, n=3 gives 110, which is not less than 110, so the result is 2. Size 250 gives
 * 4, and size 0 gives 1.
 */
private fun getCellsForSize(size: Int): Int {
    var n = 2
    while (70 * (n - 1) - 30 < size) {
        ++n
    }
    return n - 1
}
