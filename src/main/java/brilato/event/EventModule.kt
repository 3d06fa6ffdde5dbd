package brilato.event

/**
 * Base of the modules. A module is registered with the event system when it is created, and from
 * then on its @ReactToEvent handlers get the events sent.
 */
abstract class EventModule {
    init {
        EventSystem.register(this)
    }

    /** Starts what the module runs beside its handlers; nothing by default. */
    open fun init() {}
}
