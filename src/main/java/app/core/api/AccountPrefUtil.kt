/*
 * Exposes the prefs-backed AccountPrefUtil to the api package.
 */
package app.core.api

typealias AccountPrefUtil = app.core.common.AccountPrefUtil
