/*
 * Gives React Native one host for the whole process. The host is created once with this
 * Application and returned on every getReactNativeHost call. Its package list is what the bridge
 * turns into native modules, so SendBroadcastPackage must stay in it for JavaScript to reach
 * SendBroadcastModule.
 */
package pmd.gov.pakistanweather

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import pmd.gov.pakistanweather.modules.SendBroadcastPackage

class MainApplication : Application(), ReactApplication {

    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean {
            // With developer support off, the host runs the JavaScript bundled in the app rather
            // than loading it from a development server.
            return false
        }

        // React Native's bridge builds its native modules from these packages.
        override fun getPackages(): List<ReactPackage> {
            return listOf(MainReactPackage(), SendBroadcastPackage())
        }
    }

    override fun getReactNativeHost(): ReactNativeHost {
        return reactNativeHost
    }
}
