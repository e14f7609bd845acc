// Stand-in for WebObjects' EOModelGroup: the models that whoever starts the application adds.
package com.webobjects.eoaccess;

import java.util.LinkedHashMap;
import java.util.Map;

public class EOModelGroup {
    private static final EOModelGroup defaultGroup = new EOModelGroup();
    private final Map<String, EOModel> models = new LinkedHashMap<>();

    public static EOModelGroup defaultGroup() {
        return defaultGroup;
    }

    // A model replaces the one of the same name.
    public void addModel(EOModel model) {
        models.put(model.name(), model);
    }

    public EOModel modelNamed(String name) {
        return models.get(name);
    }

    public EOModel modelForEntityNamed(String entityName) {
        for (EOModel model : models.values())
            if (model.entityNames().contains(entityName))
                return model;
        return null;
    }
}
