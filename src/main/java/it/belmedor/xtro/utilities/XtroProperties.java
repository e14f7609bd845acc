package it.belmedor.xtro.utilities;

/**
 * The application's properties, which WebObjects puts in the system properties.
 */
public class XtroProperties {

    public static String stringForKeyWithDefault(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    // True when the application is deployed as a WAR in a servlet container.
    public static boolean warDeployment() {
        // Only "true", in any case, counts; an unset property gives false.
        return Boolean.getBoolean("XT.WAR_DEPLOYMENT");
    }
}
