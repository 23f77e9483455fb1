/*
 * Starts the React Native app by naming the JavaScript root component it renders.
 */
package pmd.gov.pakistanweather

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

    /**
     * The component that the JavaScript bundle registers with AppRegistry.
     */
    override fun getMainComponentName(): String {
        return "Weather"
    }
}
