/*
 * Registers SendBroadcastModule with React Native. The bridge calls createNativeModules once per
 * application context, so a new module is built each time.
 */
package pmd.gov.pakistanweather.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands SendBroadcastModule to React Native, through MainApplication's package list. */
class SendBroadcastPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(SendBroadcastModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        // This package contributes no native views, only the module.
        return emptyList()
    }
}
