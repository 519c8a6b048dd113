/*
 * Stand-in for the Cognos SDK, which no registry serves: the base of every content-store object.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public abstract class BaseClass implements java.io.Serializable {
    private StringProp defaultName;
    private StringProp searchPath;

    public StringProp getDefaultName() {
        return defaultName;
    }

    public void setDefaultName(StringProp defaultName) {
        this.defaultName = defaultName;
    }

    public StringProp getSearchPath() {
        return searchPath;
    }

    public void setSearchPath(StringProp searchPath) {
        this.searchPath = searchPath;
    }
}
