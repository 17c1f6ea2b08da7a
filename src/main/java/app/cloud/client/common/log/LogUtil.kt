/*
 * Gives this package the app's LogUtil under its own path.
 */
package app.cloud.client.common.log

typealias LogUtil = app.log.LogUtil
