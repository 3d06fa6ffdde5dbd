package brilato.modules.tts;

/**
 * Provides a way for the synthesizer to signal whether
 * something fails during voice initialization.
 *
 */
public class FailedToLoadVoicesException extends Exception {
    /**
     * A checked exception, so code that loads voices must handle or declare it.
     */
    public FailedToLoadVoicesException() {}
    public FailedToLoadVoicesException(String message) {super(message); }
    public FailedToLoadVoicesException(Throwable e) { super(e); }
}
