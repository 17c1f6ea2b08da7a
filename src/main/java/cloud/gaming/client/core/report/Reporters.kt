/*
 * Core report name for the app's EnhanceModule.
 */
package cloud.gaming.client.core.report

typealias Reporters = app.enhance.EnhanceModule
