/*
 * A fun interface, so Kotlin lambdas convert to it; no result value is passed.
 */
package cloud.gaming.client.core.util

fun interface SimpleCallback {
    fun onResult()
}
