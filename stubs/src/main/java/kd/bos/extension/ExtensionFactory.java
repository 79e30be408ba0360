// Stand-in for the platform's extension factory: type names map to classes in META-INF/kd-extensions/<interface>.properties.
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each resource line reads type=implementation class. The first resource on the class path that
 * names a type wins; the instance is made with the no-argument constructor and kept per type.
 */
public final class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

    private final Class<T> extensionType;

    private final Map<String, T> extensions = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> extensionType) {
        this.extensionType = extensionType;
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> extensionType) {
        return (ExtensionFactory<T>) factories.computeIfAbsent(extensionType, ExtensionFactory::new);
    }

    public T getExtension(String type) {
        return extensions.computeIfAbsent(type, this::load);
    }

    private T load(String type) {
        String resource = "META-INF/kd-extensions/" + extensionType.getName() + ".properties";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ExtensionFactory.class.getClassLoader();
        }
        try {
            Enumeration<URL> urls = loader.getResources(resource);
            while (urls.hasMoreElements()) {
                Properties props = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    props.load(in);
                }
                String className = props.getProperty(type);
                if (className != null) {
                    Class<?> cls = Class.forName(className.trim(), true, loader);
                    return extensionType.cast(cls.getDeclaredConstructor().newInstance());
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create extension '" + type + "' of " + extensionType.getName(), e);
        }
        throw new IllegalStateException("No extension '" + type + "' of " + extensionType.getName() + " in " + resource);
    }
}
