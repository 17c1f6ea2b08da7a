/*
 * Aliases that give quick-view code the core mini upgrade checker and event.
 */
package app.mini.quickview

typealias UpgradeHelper = cloud.gaming.client.core.mini.UpgradeChecker

typealias UpgradeEvent = cloud.gaming.client.core.mini.UpgradeEvent
