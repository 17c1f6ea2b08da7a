/*
 * Event bus contract: post returns each handler's wrapped answer.
 */
package app.event;

import java.util.List;

public interface EventBusInterface {

    void register(Object delegate);

    <T> List<EventWrapper<T>> post(T event);

    void unregister(Object delegate);
}
