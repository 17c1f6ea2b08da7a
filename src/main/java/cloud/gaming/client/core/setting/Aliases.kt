/*
 * Core setting names; AppPrefs and MiniPrefs are both the one Prefs store.
 */
package cloud.gaming.client.core.setting

typealias AppPrefs = app.storage.Prefs

typealias MiniPrefs = app.storage.Prefs

typealias MicroConfigRequest = app.config.MicroConfigRequest

typealias MicroConfigFailureCallback = app.config.MicroConfigFailCallback

typealias RemoteConfigLoader = app.config.RemoteConfig
