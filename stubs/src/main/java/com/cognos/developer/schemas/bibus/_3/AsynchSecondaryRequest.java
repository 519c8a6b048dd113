/*
 * Stand-in for the Cognos SDK, which no registry serves: a request that the conversation allows next.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class AsynchSecondaryRequest implements java.io.Serializable {
    private String name;

    public AsynchSecondaryRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
