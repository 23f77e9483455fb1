/*
 * These Robolectric tests drive the widget the way a launcher and the JavaScript app would.
 * storeCurrent writes JSON into AsyncStorage's table, placeWidget adds or resizes a widget, and
 * widgetView, texts and icon read back what was drawn. sendBroadcastModule builds the module
 * through MainApplication's package list, as the bridge would. All helpers share the Robolectric
 * application and its main looper. Reading a view needs the looper run first, so that queued
 * widget updates have been applied.
 */
package pmd.gov.pakistanweather

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pmd.gov.pakistanweather.modules.SendBroadcastModule
import pmd.gov.pakistanweather.widget.PmdWeatherWidget
import pmd.gov.pakistanweather.widget.getWeatherIcon

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    /**
     * This is MainApplication, as the cast in sendBroadcastModule relies on.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are CURRENT's texts as the widget shows them, in texts()'s order. For example,
     * temperature 31 becomes "31 °C" and wind speed 12 becomes "Wind: 12 km/h→".
     */
    private val all = listOf("Sunny", "31 °C", "Islamabad", "Wind: 12 km/h→", "Humidity: 40 %", "09:00")

    /**
     * This gives the bitmap getWeatherIcon yields for a symbol's string resource, for comparing
     * with the icon drawn in the widget.
     */
    private fun drawn(symbol: Int) = getWeatherIcon(app.getString(symbol), app)

    @Test
    fun placedWidgetShowsTheStoredWeatherForItsSizeAndOpensTheApp() {
        // The weather is stored before placing, so the very first draw already has data.
        storeCurrent(CURRENT)
        val id = placeWidget(40, 40)
        // Each resize redraws; the widths end 1, 2 and 3 cells, as getCellsForSize's comment says.
        for ((size, expected, shown) in listOf(Triple(40 to 40, R.layout.view_widget_1column, 2),
                Triple(110 to 40, R.layout.view_widget_2column, 2), Triple(180 to 40, R.layout.view_widget_3column, 3),
                Triple(181 to 40, R.layout.view_widget_4x1column, 3), Triple(250 to 110, R.layout.view_widget_4column, 6))) {
            // Resizing the same id redraws it. For example, 110x40 picks the 2-column layout,
            // which shows description and temperature. The four other views are absent and read as
            // null.
            val view = widgetView(placeWidget(size.first, size.second, id))
            // The tag under widget_frame holds the layout resource the drawn view came from.
            assertEquals("$size", expected, view.getTag(android.R.id.widget_frame))
            assertEquals("$size", all.take(shown) + List(6 - shown) { null }, texts(view))
        }
        assertTrue(icon(widgetView(id))!!.sameAs(drawn(R.string.weather_sunny)))
        // The widget's click intent should start MainActivity.
        widgetView(id).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun nothingStoredLeavesTheWidgetAsItIsAndAnUnknownSymbolGetsTheRainyIcon() {
        // With nothing stored, the update is skipped, so the widget keeps the 1-column layout
        // createWidget gave it, even at 250x110. That layout has two empty texts and four absent
        // views.
        val id = placeWidget(250, 110)
        assertEquals(listOf("", "", null, null, null, null), texts(widgetView(id)))
        // weather_hail matches no known symbol.
        storeCurrent(CURRENT.replace("weather_sunny", "weather_hail"))
        // A resize triggers a redraw that reads the new JSON.
        val icon = icon(widgetView(placeWidget(40, 40, id)))!!
        assertTrue(icon.sameAs(drawn(R.string.weather_rainy)))
        assertFalse(icon.sameAs(drawn(R.string.weather_sunny)))
    }

    @Test
    fun sendBroadcastGivesItsActionAndReachesReceiversWithItsExtrasAsStrings() {
        val module = sendBroadcastModule()
        // constants exposes the widget action to JavaScript under UPDATE_WIDGET.
        val action = module.constants["UPDATE_WIDGET"] as String
        assertEquals(ActionUpdateWidgetContent, action)
        val received = mutableListOf<Intent>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent
            }
        }, IntentFilter(action))
        // Each map entry arrives as a String extra on the intent.
        module.sendBroadcast(action, JavaOnlyMap.of("city", "Lahore", "days", "3"))
        // A null map still sends the intent, with no extras.
        module.sendBroadcast(action, null)
        // Running the looper delivers the queued broadcasts to the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Lahore", "3", null), listOf(received[0].getStringExtra("city"), received[0].getStringExtra("days"), received[1].extras))
    }

    @Test
    fun updateWidgetRedrawsEveryPlacedWidget() {
        sendBroadcastModule().updateWidget()
        // With no widget placed, the broadcast carries an empty array of widget ids.
        assertEquals(0, shadowOf(app).broadcastIntents[0].getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.size)
        // Placed before the weather is stored, so that only updateWidget can show it.
        val placed = listOf(placeWidget(40, 40), placeWidget(250, 110))
        storeCurrent(CURRENT)
        sendBroadcastModule().updateWidget()
        // Both widgets now show the description from CURRENT.
        assertEquals(listOf("Sunny", "Sunny"), placed.map { texts(widgetView(it))[0] })
    }
}

/** The start (see the README). Its name keeps it out of the plain test run: it asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class WeatherExample {

    @Test
    fun start() {
        // The system property weather overrides the stored JSON, and size gives WIDTHxHEIGHT. For
        // example, "110x40" gives [110, 40].
        storeCurrent(System.getProperty("weather") ?: CURRENT)
        val size = (System.getProperty("size") ?: "250x110").split("x").map { it.toInt() }
        val id = placeWidget(size[0], size[1])
        sendBroadcastModule().updateWidget()
        val view = widgetView(id)
        // Only the texts the chosen layout has are printed.
        texts(view).filterNotNull().forEach(::println)
        view.performClick()
        // The safe calls print null rather than fail when the tap starts nothing.
        println("tap opens: " + shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className)
    }
}

const val CURRENT = """{"weather":"Sunny","weather_symbol":"weather_sunny","temperature":"31","name":"Islamabad","wind_speed":"12","humidity":"40","last_updated":"09:00"}"""

/** As the JavaScript app: the JSON under `current`, in AsyncStorage's own database. */
fun storeCurrent(json: String) {
    val path = RuntimeEnvironment.getApplication().getDatabasePath("RKStorage")
    // This creates the file at the path AsyncStorage.fetchCurrent opens, with the same table.
    SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
        db.execSQL("CREATE TABLE IF NOT EXISTS catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        // Version 1 makes SQLiteOpenHelper treat the file as already created, so it skips
        // onCreate.
        db.version = 1
        // INSERT OR REPLACE lets a later call overwrite current.
        db.execSQL("INSERT OR REPLACE INTO catalystLocalStorage VALUES (?, ?)", arrayOf("current", json))
    }
}

/** As a launcher: places a widget, unless one is given, and resizes it. */
fun placeWidget(width: Int, height: Int, placed: Int? = null): Int {
    val manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())
    // A new widget starts with the 1-column layout; a given id is only resized.
    val id = placed ?: shadowOf(manager).createWidget(PmdWeatherWidget::class.java, R.layout.view_widget_1column)
    // Changing these options is what makes the provider redraw for the new size in dp.
    manager.updateAppWidgetOptions(id, Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
    })
    return id
}

fun widgetView(id: Int): View {
    shadowOf(Looper.getMainLooper()).idle()
    // This returns the view inflated from the widget's latest RemoteViews.
    return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id)
}

/**
 * An entry is null where the current layout has no such view.
 */
fun texts(view: View) = listOf(R.id.widgetDescription, R.id.widgetTemperature, R.id.widgetCity, R.id.widgetWind,
    R.id.widgetHumidity, R.id.widgetLastUpdate).map { view.findViewById<TextView>(it)?.text?.toString() }

/**
 * The result is null when the layout has no icon view.
 */
fun icon(view: View) = (view.findViewById<ImageView>(R.id.widgetIcon)?.drawable as BitmapDrawable?)?.bitmap

/** As React Native's bridge: MainApplication's packages (protected), then the module by name. */
@Suppress("UNCHECKED_CAST")
fun sendBroadcastModule(): SendBroadcastModule {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    // getPackages is protected, so it is opened by reflection.
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    // Turbo packages, such as MainReactPackage, make their modules lazily.
    return (packages.invoke(app.reactNativeHost) as List<ReactPackage>).filter { it !is TurboReactPackage }
        .flatMap { it.createNativeModules(ReactApplicationContext(app)) }
        .single { it.name == "SendBroadcast" } as SendBroadcastModule
}
