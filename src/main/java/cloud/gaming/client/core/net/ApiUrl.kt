/*
 * Core-package name for the app's server URL builder.
 */
package cloud.gaming.client.core.net

typealias ApiUrl = app.net.ApiUrl
