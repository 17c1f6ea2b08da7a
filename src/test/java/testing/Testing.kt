package testing

import android.os.Looper
import app.env.EnvConfig
import app.stub.ApiServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Starts the API stand-in on a free port and points the program at it. */
fun startServer(): ApiServer = ApiServer(0).also { EnvConfig.current.baseUrl = it.baseUrl() }

/** How many requests the server has had on [path], read under the log's lock. */
fun ApiServer.hits(path: String) = synchronized(log) { log.count { it.startsWith("$path?") } }

/** Runs the main looper until [done] holds, as network answers arrive from other threads. */
fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("condition not met in $timeoutMs ms")
}
