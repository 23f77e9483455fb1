/*
 * Exposes two broadcast calls to React Native JavaScript, registered under the module name
 * "SendBroadcast", and sends both from the React application context. sendBroadcast builds an
 * intent with whatever action the caller gives and copies each map entry onto it as a string
 * extra. updateWidget addresses the widget provider directly with the standard update action and
 * the ids of all its placed widgets, so the provider's onUpdate redraws each one. getConstants
 * publishes UPDATE_WIDGET, mapped to the shared action string, so JavaScript can pass that string
 * back as an action.
 */
package pmd.gov.pakistanweather.modules

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.util.HashMap
import pmd.gov.pakistanweather.ActionUpdateWidgetContent
import pmd.gov.pakistanweather.widget.PmdWeatherWidget

class SendBroadcastModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "SendBroadcast"
    }

    override fun getConstants(): Map<String, Any> {
        val map = HashMap<String, Any>()
        map.put(ACTION_UPDATE_WIDGET, ActionUpdateWidgetContent)
        return map
    }

    @ReactMethod
    fun sendBroadcast(action: String?, extras: ReadableMap?) {
        val intent = Intent()
        // A null action leaves the intent with no action set.
        intent.action = action
        if (extras != null) {
            val iterator = extras.keySetIterator()
            if (iterator != null)
                while (iterator.hasNextKey()) {
                    val key = iterator.nextKey()
                    // Every value is read with getString, so receivers see all extras as String
                    // extras.
                    intent.putExtra(key, extras.getString(key))
                }
        }
        reactContext.sendBroadcast(intent)
    }

    @ReactMethod
    fun updateWidget() {
        val intent = Intent(reactContext, PmdWeatherWidget::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        // Use an array and EXTRA_APPWIDGET_IDS instead of AppWidgetManager.EXTRA_APPWIDGET_ID
        val ids = AppWidgetManager.getInstance(reactContext.applicationContext)
            .getAppWidgetIds(ComponentName(reactContext.applicationContext, PmdWeatherWidget::class.java))
        // Sending the ids array makes AppWidgetProvider route the broadcast to onUpdate with those
        // ids.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        reactContext.sendBroadcast(intent)
    }

    companion object {
        /* sendBroadcast constants */
        const val ACTION_UPDATE_WIDGET = "UPDATE_WIDGET"
    }

}
