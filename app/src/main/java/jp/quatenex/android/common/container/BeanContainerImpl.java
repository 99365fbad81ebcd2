/*
 * Keeps a process-wide registry, reached through instance(), with two separate maps: beans keyed
 * by class and beans keyed by string id. A bean registered under one kind of key can't be found
 * through the other. Every method locks the single instance, and getBean reuses getNullableBean
 * under the same reentrant lock.
 */
package jp.quatenex.android.common.container;

import java.util.HashMap;
import java.util.Map;

/**
 * The application's one bean container.
 */
public class BeanContainerImpl implements BeanContainer {
    private static final BeanContainerImpl INSTANCE = new BeanContainerImpl();

    private final Map<Class<?>, Object> beansByType = new HashMap<Class<?>, Object>();
    private final Map<String, Object> beansById = new HashMap<String, Object>();

    public static BeanContainer instance() {
        return INSTANCE;
    }

    @Override
    public synchronized <T> void registerBean(Class<T> type, T bean) {
        // A second registration for the same type replaces the first, and registering null makes
        // getBean throw for that type.
        beansByType.put(type, bean);
    }

    @Override
    public synchronized void registerBean(String id, Object bean) {
        beansById.put(id, bean);
    }

    @Override
    public synchronized <T> T getBean(Class<T> type) {
        T bean = getNullableBean(type);
        if (bean == null) {
            throw new IllegalStateException("no bean registered for " + type.getName());
        }
        return bean;
    }

    @Override
    public synchronized <T> T getBean(String id, Class<T> type) {
        Object bean = beansById.get(id);
        if (bean == null) {
            throw new IllegalStateException("no bean registered as " + id);
        }
        // Class.cast throws ClassCastException when the bean under this id isn't of the requested
        // type.
        return type.cast(bean);
    }

    @Override
    public synchronized <T> T getNullableBean(Class<T> type) {
        // Class.cast passes null through, so an unregistered type yields null here.
        return type.cast(beansByType.get(type));
    }

    @Override
    public synchronized void clearBean(Class<?> type) {
        // Clears only the type-keyed map, so beans registered under an id stay in place.
        beansByType.remove(type);
    }
}
