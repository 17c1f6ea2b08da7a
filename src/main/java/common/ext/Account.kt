/*
 * An AccountService extension that the same-named member always shadows.
 */
package common.ext

import app.core.api.service.AccountListener
import app.core.api.service.AccountService

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun AccountService.registerListener(listener: AccountListener) = registerListener(listener)
