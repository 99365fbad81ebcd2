package jp.quatenex.android.common.container;

/**
 * Holds one shared object per type, or per id.
 */
public interface BeanContainer {
    <T> void registerBean(Class<T> type, T bean);

    void registerBean(String id, Object bean);

    /** The bean registered for the type; throws IllegalStateException when there is none. */
    <T> T getBean(Class<T> type);

    /** The bean registered under the id, as the type; throws IllegalStateException when there is none. */
    <T> T getBean(String id, Class<T> type);

    /** The bean registered for the type, or null. */
    <T> T getNullableBean(Class<T> type);

    void clearBean(Class<?> type);
}
