/*
 * Pairs a posted event with the handler object, its Subscribe key and the value it returned.
 */
package app.event;

/**
 * One handler's answer to a posted event.
 */
public final class EventWrapper<T> {

    public final T event;
    public final Object delegate;
    public final String key;
    public final Object result;

    public EventWrapper(T event, Object delegate, String key, Object result) {
        this.event = event;
        this.delegate = delegate;
        this.key = key;
        this.result = result;
    }
}
