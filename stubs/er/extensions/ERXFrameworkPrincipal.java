// Stand-in for Project Wonder's ERXFrameworkPrincipal: one instance per principal class, which the
// host asks to finish its initialization.
package er.extensions;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class ERXFrameworkPrincipal {
    private static final Map<Class<?>, ERXFrameworkPrincipal> instances = new HashMap<>();

    protected final Logger log = Logger.getLogger(getClass());

    public static void setUpFrameworkPrincipalClass(Class<? extends ERXFrameworkPrincipal> c) {
        sharedInstance(c);
    }

    public static synchronized ERXFrameworkPrincipal sharedInstance(Class<? extends ERXFrameworkPrincipal> c) {
        return instances.computeIfAbsent(c, k -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Empty here, and nothing in this stub calls it, so hosts call it by hand; Project Wonder
     * calls it during application startup.
     */
    public void finishInitialization() {
    }
}
