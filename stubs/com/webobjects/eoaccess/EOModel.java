// Stand-in for WebObjects' EOModel: a name, the entities it maps and its connection dictionary.
// It reads no .eomodeld file; whoever starts the application builds it.
package com.webobjects.eoaccess;

import java.util.List;

import com.webobjects.foundation.NSDictionary;

public class EOModel {
    private final String name;
    private final List<String> entityNames;
    private NSDictionary<String, Object> connectionDictionary;

    public EOModel(String name, NSDictionary<String, Object> connectionDictionary, String... entityNames) {
        this.name = name;
        this.connectionDictionary = connectionDictionary;
        this.entityNames = List.of(entityNames);
    }

    public String name() {
        return name;
    }

    public List<String> entityNames() {
        return entityNames;
    }

    public NSDictionary<String, Object> connectionDictionary() {
        return connectionDictionary;
    }

    public void setConnectionDictionary(NSDictionary<String, Object> connectionDictionary) {
        this.connectionDictionary = connectionDictionary;
    }
}
