/*
 * Core-package name for the app's static log helper, LogUtil.
 */
package cloud.gaming.client.core.log

typealias Logger = app.log.LogUtil
