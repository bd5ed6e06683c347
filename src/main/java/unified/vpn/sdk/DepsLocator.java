package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide service locator: a type is registered once as a singleton or as a factory and then
 * provided by class.
 */
public class DepsLocator {

    /**
     * Builds an instance from the arguments given to {@link #provide(Class, Map)}; may return null
     * when the arguments do not suffice.
     */
    public interface DepsFactory<T> {
        @Nullable
        T create(@Nullable Map<String, Object> args);
    }

    @NonNull
    private static final DepsLocator INSTANCE = new DepsLocator();

    @NonNull
    private final Map<Class<?>, Object> singletons = new ConcurrentHashMap<>();
    @NonNull
    private final Map<Class<?>, DepsFactory<?>> factories = new ConcurrentHashMap<>();

    @NonNull
    public static DepsLocator instance() {
        return INSTANCE;
    }

    public <T> void registerSingleton(@NonNull Class<T> cls, @NonNull T instance) {
        factories.remove(cls);
        singletons.put(cls, instance);
    }

    /**
     * Registers instance, or fallback when instance is null, and returns the one registered.
     */
    @NonNull
    public <T> T registerSingletonOr(@NonNull Class<T> cls, @Nullable T instance, @NonNull T fallback) {
        T used = instance != null ? instance : fallback;
        registerSingleton(cls, used);
        return used;
    }

    public <T> void registerFactory(@NonNull Class<T> cls, @NonNull DepsFactory<? extends T> factory) {
        singletons.remove(cls);
        factories.put(cls, factory);
    }

    /**
     * Throws IllegalStateException when nothing is registered for cls; a factory gets null args.
     */
    public <T> T provide(@NonNull Class<T> cls) {
        return provide(cls, null);
    }

    /**
     * Throws IllegalStateException when nothing is registered for cls; a factory gets args.
     */
    public <T> T provide(@NonNull Class<T> cls, @Nullable Map<String, Object> args) {
        if (!singletons.containsKey(cls) && !factories.containsKey(cls)) {
            throw new IllegalStateException("Nothing registered for " + cls.getName());
        }
        return lookup(cls, args);
    }

    @Nullable
    public <T> T optional(@NonNull Class<T> cls) {
        return lookup(cls, null);
    }

    @Nullable
    private <T> T lookup(@NonNull Class<T> cls, @Nullable Map<String, Object> args) {
        Object singleton = singletons.get(cls);
        if (singleton != null) {
            return cls.cast(singleton);
        }
        DepsFactory<?> factory = factories.get(cls);
        return factory == null ? null : cls.cast(factory.create(args));
    }
}
