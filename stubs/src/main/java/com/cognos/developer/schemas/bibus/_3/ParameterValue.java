/*
 * Stand-in for the Cognos SDK, which no registry serves: the value given to a named parameter.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class ParameterValue implements java.io.Serializable {
    private String name;
    private ParmValueItem[] value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParmValueItem[] getValue() {
        return value;
    }

    public void setValue(ParmValueItem[] value) {
        this.value = value;
    }
}
