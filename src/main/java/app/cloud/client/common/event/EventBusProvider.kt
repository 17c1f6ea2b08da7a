/*
 * Lets this package use the core bus provider under its own name.
 */
package app.cloud.client.common.event

typealias EventBusProvider = cloud.gaming.client.core.bus.EventBusProvider
