/*
 * Core plugin name for the app service registry that CGApp fills.
 */
package cloud.gaming.client.core.plugin

typealias ServiceLocator = app.core.ServiceLocator
