/*
 * Names the core micro-config response MiniGameInfo in this package.
 */
package app.core.api.data

typealias MiniGameInfo = cloud.gaming.client.core.plugin.export.data.MicroConfigResponse
