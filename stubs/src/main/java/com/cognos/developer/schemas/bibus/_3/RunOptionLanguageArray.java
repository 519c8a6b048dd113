/*
 * Stand-in for the Cognos SDK, which no registry serves: a run option holding languages.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class RunOptionLanguageArray extends RunOption {
    private String[] value;

    public void setValue(String[] value) {
        this.value = value;
    }
}
