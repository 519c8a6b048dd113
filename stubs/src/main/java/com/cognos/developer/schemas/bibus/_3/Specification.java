/*
 * Stand-in for the Cognos SDK, which no registry serves: the text of a specification.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class Specification implements java.io.Serializable {
    private String value;

    public Specification(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
