package app.event

typealias EventBusImpl = EventBus
