/*
 * Re-exports the core plugin's top-toast event type in this package.
 */
package app.core.api.event

typealias TopToastEvent = cloud.gaming.client.core.plugin.export.event.TopToastEvent
