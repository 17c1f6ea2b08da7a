package app.net

import app.env.EnvConfig

/**
 * Builds server URLs on [EnvConfig.current]'s base URL; the other URL helpers are aliases of it.
 */
object ApiUrl {

    @JvmStatic
    fun build(path: String): String = EnvConfig.current.baseUrl.trimEnd('/') + path

    @JvmStatic
    fun format(format: String, vararg args: Any?): String = build(String.format(format, *args))

    @JvmStatic
    fun url(path: String): String = build(path)

    @JvmStatic
    fun formatUrl(format: String, vararg args: Any?): String = format(format, *args)
}
