// Stand-in for Project Wonder's ERXApplication: development mode is read from the system property
// er.extensions.ERXApplication.developmentMode.
package er.extensions.appserver;

import java.io.File;

import com.webobjects.appserver.WOApplication;

public class ERXApplication extends WOApplication {
    public ERXApplication(File resourcesFolder) {
        super(resourcesFolder);
    }

    public static boolean isDevelopmentModeSafe() {
        return Boolean.getBoolean("er.extensions.ERXApplication.developmentMode");
    }

    public boolean isDevelopmentMode() {
        return isDevelopmentModeSafe();
    }
}
