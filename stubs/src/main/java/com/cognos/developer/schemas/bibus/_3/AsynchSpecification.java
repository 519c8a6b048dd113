/*
 * Stand-in for the Cognos SDK, which no registry serves: the base of the specifications that runSpecification takes.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public abstract class AsynchSpecification implements java.io.Serializable {
    private Specification value;

    public Specification getValue() {
        return value;
    }

    public void setValue(Specification value) {
        this.value = value;
    }
}
