// Stand-in for WebObjects' WOResourceManager: finds files in one resources folder.
package com.webobjects.appserver;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class WOResourceManager {
    private final File folder;

    WOResourceManager(File folder) {
        this.folder = folder;
    }

    // The framework and the languages are not used: there is one folder.
    public URL pathURLForResourceNamed(String name, String frameworkName, List<String> languages) {
        File file = new File(folder, name);
        try {
            return file.isFile() ? file.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
