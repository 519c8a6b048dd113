/*
 * Stand-in for the Cognos SDK, which no registry serves: a property that refers to other content objects.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class BaseClassArrayProp implements java.io.Serializable {
    private BaseClass[] value;

    public BaseClassArrayProp(BaseClass[] value) {
        this.value = value;
    }

    public BaseClass[] getValue() {
        return value;
    }
}
