/*
 * Exposes the cut-out height helper CutOutUtil here as ScreenUtils.
 */
package app.cloud.client.common.ui

typealias ScreenUtils = app.display.CutOutUtil
