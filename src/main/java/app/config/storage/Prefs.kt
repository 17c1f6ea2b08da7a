/*
 * Exposes app.storage.Prefs to this package under the same name.
 */
package app.config.storage

typealias Prefs = app.storage.Prefs
