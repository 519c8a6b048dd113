/*
 * Stand-in for the Cognos SDK, which no registry serves: a boolean run option.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class RunOptionBoolean extends RunOption {
    private boolean value;

    public void setValue(boolean value) {
        this.value = value;
    }
}
