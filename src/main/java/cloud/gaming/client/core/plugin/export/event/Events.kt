package cloud.gaming.client.core.plugin.export.event

/** A top toast to show (or, with show = false, to hide). */
class TopToastEvent(val msg: String, val duration: Int = 3000, val show: Boolean = true)

class LiteVideoSaveEvent(val saving: Boolean, val progress: Int)

class RestartGameEvent
