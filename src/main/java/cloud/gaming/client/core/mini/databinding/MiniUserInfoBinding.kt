/*
 * Core mini databinding name for the shared user-info view binding.
 */
package cloud.gaming.client.core.mini.databinding

typealias MiniUserInfoBinding = app.ui.binding.UserInfoBinding
