/*
 * Static access to the shared EventBus instance, read afresh on each call.
 */
package cloud.gaming.client.core.bus

import app.event.EventBus

object EventBusProvider {

    @JvmStatic
    val bus: EventBus
        get() = EventBus.instance
}
