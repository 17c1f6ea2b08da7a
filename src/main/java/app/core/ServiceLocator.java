package app.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The program's one service registry. CGApp registers each service under its interface, and
 * under a name where callers look it up by one.
 */
public final class ServiceLocator {

    private static final Map<String, Object> services = new HashMap<>();

    private ServiceLocator() {
    }

    public static <T> void register(Class<T> type, T service) {
        registerNamed("", type, service);
    }

    public static <T> void registerNamed(String name, Class<T> type, T service) {
        services.put(name + "/" + type.getName(), service);
    }

    public static <T> T get(Class<T> type) {
        return getNamedService("", type);
    }

    public static <T> T getService(Class<T> type) {
        return get(type);
    }

    public static <T> T getNamedService(String name, Class<T> type) {
        Object service = services.get(name + "/" + type.getName());
        if (service == null) {
            throw new IllegalStateException("no service " + name + "/" + type.getName());
        }
        return type.cast(service);
    }
}
