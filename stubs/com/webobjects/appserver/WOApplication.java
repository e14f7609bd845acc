// Stand-in for WebObjects' WOApplication: the application created last, and its resources folder.
package com.webobjects.appserver;

import java.io.File;

public class WOApplication {
    private static WOApplication application;
    private final WOResourceManager resourceManager;

    public WOApplication(File resourcesFolder) {
        resourceManager = new WOResourceManager(resourcesFolder);
        application = this;
    }

    public static WOApplication application() {
        return application;
    }

    public WOResourceManager resourceManager() {
        return resourceManager;
    }
}
