/*
 * Immutable response that carries an application definition's id and name, set once through the
 * constructor or the equivalent create factory and read through getters.
 */
package com.synefen.responses;

import com.synefen.web.commons.responses.ResponseAbstract;

public class AppDefinitionResponse extends ResponseAbstract {

    private final String id;
    private final String name;

    public AppDefinitionResponse(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static AppDefinitionResponse create(String id, String name) {
        return new AppDefinitionResponse(id, name);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
