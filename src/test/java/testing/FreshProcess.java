package testing;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test starts the program as a new process would. Robolectric builds a new Application for each
 * test but keeps the classes that earlier tests loaded, and with them the app's process-wide singletons
 * (the static {@code instance} fields) and the crash reporter that the last QuietApplication installed.
 * Before the next Application is created, this clears those singletons in the classes already initialized
 * (a class loaded but not yet initialized still holds null, and setting its field would run its static
 * initializer, maybe before Robolectric has made the main looper) and puts back the runtime's own default
 * handler (see HostRuntime).
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    private static List<String> singletonClasses;

    @Override
    public void onSetupApplicationState() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Method findLoaded = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
            findLoaded.setAccessible(true);
            Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Method shouldBeInitialized = theUnsafe.getType().getMethod("shouldBeInitialized", Class.class);
            for (String name : singletonClasses(loader)) {
                Class<?> type = (Class<?>) findLoaded.invoke(loader, name);
                if (type == null || (Boolean) shouldBeInitialized.invoke(theUnsafe.get(null), type)) continue;
                Field field;
                try {
                    field = type.getDeclaredField("instance");
                } catch (NoSuchFieldException e) {
                    continue;
                }
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())
                        || field.getType().isPrimitive()) continue;
                field.setAccessible(true);
                field.set(null, null);
            }
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            while (handler != null && handler.getClass().getName().equals("app.ui.CrashReporter")) {
                handler = (Thread.UncaughtExceptionHandler) handler.getClass().getField("previousHandler").get(handler);
            }
            Thread.setDefaultUncaughtExceptionHandler(handler);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's classes (main code and stand-ins) that declare a field named instance. */
    private static synchronized List<String> singletonClasses(ClassLoader loader) {
        if (singletonClasses != null) return singletonClasses;
        List<String> names = new ArrayList<>();
        URL marker = loader.getResource("home/quiet/tv/QuietApplication.class");
        try {
            Path root = Paths.get(marker.toURI()).getParent().getParent().getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    byte[] bytes = Files.readAllBytes(file);
                    if (!new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1).contains("instance")) continue;
                    String relative = root.relativize(file).toString();
                    names.add(relative.substring(0, relative.length() - 6).replace('/', '.').replace('\\', '.'));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        singletonClasses = names;
        return names;
    }
}
