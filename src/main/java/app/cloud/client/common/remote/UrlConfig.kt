/*
 * Exposes app.net.ApiUrl to this package as UrlConfig.
 */
package app.cloud.client.common.remote

typealias UrlConfig = app.net.ApiUrl
