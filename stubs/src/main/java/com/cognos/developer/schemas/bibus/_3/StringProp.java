/*
 * Stand-in for the Cognos SDK, which no registry serves: a string-valued property of a content object.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class StringProp implements java.io.Serializable {
    private String value;

    public StringProp(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
