/*
 * Stand-in for the Cognos SDK, which no registry serves: a search path that may select several objects.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class SearchPathMultipleObject implements java.io.Serializable {
    private String _value;

    public SearchPathMultipleObject(String _value) {
        this._value = _value;
    }

    public String get_value() {
        return _value;
    }
}
