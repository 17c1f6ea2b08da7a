/*
 * Core plugin export name for app.core.common.AccountPrefUtil.
 */
package cloud.gaming.client.core.plugin.export

typealias AccountPrefUtil = app.core.common.AccountPrefUtil
