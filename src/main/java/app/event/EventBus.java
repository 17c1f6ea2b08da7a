/*
 * Dispatches events by reflection to methods marked Subscribe on registered delegates, and binds
 * each bus to one thread id that register, post and unregister all check. register scans a
 * delegate's class and its superclasses once, keeps one subscriber per exact parameter type in
 * shared static caches, then adds the delegate. post calls each delegate's subscriber for the
 * event's exact runtime class and returns the results wrapped with the annotation key.
 */
package app.event;

import com.netease.android.cloudgame.event.EventRegisterException;

import app.log.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EventBus implements EventBusInterface {

    /**
     * Shared by all EventBus instances. Each class is scanned once, on the first register of that
     * class. Concurrent maps, since buses confined to different threads share them.
     */
    public static final Map<Class, Map<Class, Method>> classMethodCache = new ConcurrentHashMap<>();
    public static final Map<Method, Subscribe> methodAnnotationCache = new ConcurrentHashMap<>();

    /** The program's one main-thread bus, set by CGApp. */
    public static EventBus instance;

    public final List<Object> delegates = new ArrayList<>();
    public final String tag;
    public final long threadId;

    public EventBus(String tag, long threadId) {
        this.tag = tag;
        this.threadId = threadId;
    }

    @Override
    public void register(Object delegate) {
        // Every public method throws IllegalThreadStateException off the bus's thread; delegates
        // is an unsynchronized list.
        if (Thread.currentThread().getId() != threadId) {
            throw new IllegalThreadStateException("setDelegate was called in wrong thread");
        }
        // Uses equals, so registering an equal delegate twice leaves one entry and runs no scan.
        if (this.delegates.contains(delegate)) {
            return;
        }

        Class delegateClass = delegate.getClass();
        if (!classMethodCache.containsKey(delegateClass)) {
            Class clazz = delegateClass;
            Map<Class, Method> eventMap = new HashMap<>();
            // Walks up the superclass chain and stops at Object, whose methods are never scanned;
            // the map is cached only when finished, so a throw below leaves the class uncached and
            // the delegate unregistered.
            while (true) {
                // Check abort condition
                if (clazz == Object.class) {
                    classMethodCache.put(delegateClass, eventMap);
                    break;
                }

                // Try get declared methods
                if (clazz != null) {
                    Method[] methods = clazz.getDeclaredMethods();
                    for (Method method : methods) {
                        if (method.isAnnotationPresent(Subscribe.class)) {
                            Class<?>[] parameterClass = method.getParameterTypes();
                            if (parameterClass.length != 1) {
                                throw new EventRegisterException("Observer function should contain one argument");
                            }
                            // Keyed by exact parameter type across the hierarchy, so two annotated
                            // subscribers for one type, even an override and the method it
                            // overrides, throw.
                            if (!eventMap.containsKey(parameterClass[0])) {
                                eventMap.put(parameterClass[0], method);
                                methodAnnotationCache.put(method, method.getAnnotation(Subscribe.class));
                            } else {
                                throw new EventRegisterException("Event type " + parameterClass[0].getSimpleName() + " has already been setDelegate!");
                            }
                        }
                    }

                    // Set to superclass
                    clazz = clazz.getSuperclass();
                } else {
                    break;
                }
            }
        }

        this.delegates.add(delegate);
    }

    @Override
    public <T> List<EventWrapper<T>> post(T event) {
        if (Thread.currentThread().getId() != threadId) {
            throw new IllegalThreadStateException("post was called in wrong thread");
        }

        // Lookup uses the exact runtime class, so a subscriber taking Object is not called for a
        // String event.
        final Class eventClass = event.getClass();
        // Shallow first
        final List<Object> delegatesVisiting = new ArrayList<>(delegates);
        // Collect delegate result
        List<EventWrapper<T>> result = new ArrayList<>();
        // Iterates a snapshot, so a delegate that registers or unregisters inside a callback
        // affects only later posts.
        for (Object delegate : delegatesVisiting) {
            Map<Class, Method> methodMap = classMethodCache.get(delegate.getClass());
            if (methodMap != null && methodMap.containsKey(eventClass)) {
                Method method = methodMap.get(eventClass);
                if (method == null) {
                    continue;
                }
                try {
                    Subscribe annotation = methodAnnotationCache.get(method);
                    method.setAccessible(true);

                    // A void subscriber yields a wrapper with a null value; a subscriber's
                    // exception is logged, adds no wrapper, and does not stop delivery to the
                    // other delegates.
                    if (annotation != null) {
                        result.add(new EventWrapper<>(
                                event, delegate, annotation.key(), method.invoke(delegate, event)));
                    }
                } catch (Throwable e) {
                    LogUtil.logThrowable(tag, e);
                }
            }
        }

        return result;
    }

    @Override
    public void unregister(Object delegate) {
        if (Thread.currentThread().getId() != threadId) {
            throw new IllegalThreadStateException("unregister was called in wrong thread");
        }
        // Removes the first equal entry and ignores an unknown delegate; the class caches stay
        // filled.
        this.delegates.remove(delegate);
    }
}
