/*
 * Holds the intent action string that the bridge module publishes to JavaScript.
 */
package pmd.gov.pakistanweather

const val ActionUpdateWidgetContent = "pmd.gov.pakistanweather.ActionUpdateWidgetContent"
