/*
 * Stand-in for the Cognos SDK, which no registry serves: an integer asynchronous option.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class AsynchOptionInt extends Option {
    private AsynchOptionEnum name;
    private int value;

    public void setName(AsynchOptionEnum name) {
        this.name = name;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
