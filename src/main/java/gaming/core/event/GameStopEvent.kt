package gaming.core.event

/** Posted on the bus when the game stops. */
class GameStopEvent
