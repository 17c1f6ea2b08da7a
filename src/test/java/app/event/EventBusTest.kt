/*
 * Checks the shared EventBus singleton in four ways: how it delivers an event and wraps each
 * handler's return value, how it refuses malformed subscribers, how it rejects calls from other
 * threads, and how it handles a handler that throws. Each nested class is a subscriber, and each
 * @Subscribe method takes the event type as its only parameter, so posting a Ping reaches the
 * registered methods that accept Ping. Tests run on the Robolectric main thread, which is where
 * post and register succeed.
 */
package app.event

import com.netease.android.cloudgame.event.EventRegisterException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EventBusTest {

    /**
     * Event payload; n is echoed into Handler.seen and doubled in the result.
     */
    class Ping(val n: Int)

    /**
     * Records each Ping it receives, so the test can check delivery and that nothing arrives after
     * unregister.
     */
    class Handler {
        val seen = mutableListOf<Int>()

        /**
         * The key is expected back on each result wrapper from post, so a caller can tell which
         * subscription produced which value.
         */
        @Subscribe("ping", key = "k")
        fun on(p: Ping): Int {
            seen.add(p.n)
            return p.n * 2
        }
    }

    class TwoArgs {
        /**
         * Two parameters make this subscriber unacceptable; register is expected to throw
         * EventRegisterException.
         */
        @Subscribe("bad")
        fun on(p: Ping, x: Int) {}
    }

    open class Base {
        @Subscribe("base")
        open fun on(p: Ping) {}
    }

    /**
     * Overrides a subscribed method and annotates it again; register is expected to refuse this.
     */
    class Sub : Base() {
        @Subscribe("sub")
        override fun on(p: Ping) {}
    }

    /**
     * Every delivery fails, which shows that one failing handler does not stop the rest.
     */
    class Thrower {
        @Subscribe("boom")
        fun on(p: Ping): Unit = throw IllegalStateException("boom")
    }

    /**
     * One shared instance, so registrations outlive a test unless they are removed.
     */
    private val bus = EventBus.instance

    @Test
    fun postReachesHandlerAndWrapsItsResultUntilUnregistered() {
        val h = Handler()
        bus.register(h)
        // post returns one wrapper for each handler that received the event.
        val results = bus.post(Ping(3))
        assertEquals(listOf(3), h.seen)
        assertEquals(1, results.size)
        assertEquals("k", results[0].key)
        assertEquals(6, results[0].result)
        // Identity check: the wrapper's delegate is the registered object itself.
        assertTrue(results[0].delegate === h)

        bus.unregister(h)
        // After unregister the same event finds no handler, so the result list is empty and seen
        // is unchanged.
        assertTrue(bus.post(Ping(4)).isEmpty())
        assertEquals(listOf(3), h.seen)
    }

    @Test
    fun badHandlersAreRefused() {
        assertThrows<EventRegisterException> { bus.register(TwoArgs()) }
        assertThrows<EventRegisterException> { bus.register(Sub()) }
        // A refused register must leave no entry in delegates.
        assertTrue(bus.delegates.isEmpty())
    }

    @Test
    fun callsFromAnotherThreadThrow() {
        var error: Throwable? = null
        // runCatching captures what post throws on the worker thread; join comes before reading
        // error, so the worker's write has finished.
        val t = Thread { error = runCatching { bus.post(Ping(1)) }.exceptionOrNull() }
        t.start()
        t.join()
        // Calls from a thread other than the test's throw IllegalThreadStateException, for post
        // and for register alike.
        assertTrue(error is IllegalThreadStateException)
        t.run { }
        val r = Thread { error = runCatching { bus.register(Handler()) }.exceptionOrNull() }
        r.start()
        r.join()
        assertTrue(error is IllegalThreadStateException)
    }

    @Test
    fun throwingHandlerIsLoggedAndOthersStillRun() {
        val h = Handler()
        bus.register(Thrower())
        bus.register(h)
        // Thrower fails on delivery; the bus must carry on and still reach h.
        val results = bus.post(Ping(5))
        assertEquals(listOf(5), h.seen)
        // Only h contributes a result; the failed call produces no wrapper.
        assertEquals(1, results.size)
        // The handler's IllegalStateException is found as the cause of the logged throwable under
        // tag "main", so the bus logs a wrapper around it rather than rethrowing it.
        assertTrue(ShadowLog.getLogsForTag("main").any { it.throwable?.cause?.message == "boom" })
    }

    /**
     * Runs the block, captures any throwable and passes only when it is an E; the reified E makes
     * the runtime is-check possible. A block that throws nothing fails with "got null".
     */
    private inline fun <reified E : Throwable> assertThrows(block: () -> Unit) {
        val e = runCatching(block).exceptionOrNull()
        assertTrue("expected ${E::class.simpleName}, got $e", e is E)
    }
}
