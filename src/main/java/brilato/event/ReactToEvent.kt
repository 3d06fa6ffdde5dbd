package brilato.event

/**
 * Marks a handler of an EventModule. Its one parameter's type selects the events it gets: every
 * event that is an instance of that type. Any visibility will do.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactToEvent
