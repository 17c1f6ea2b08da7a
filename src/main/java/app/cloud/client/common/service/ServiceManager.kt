/*
 * Exposes the app's ServiceLocator registry to this package as ServiceManager.
 */
package app.cloud.client.common.service

typealias ServiceManager = app.core.ServiceLocator
