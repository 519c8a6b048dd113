/*
 * Stand-in for the Cognos SDK, which no registry serves: the data run option.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class RunOptionData extends RunOption {
    private DataEnum value;

    public DataEnum getValue() {
        return value;
    }

    public void setValue(DataEnum value) {
        this.value = value;
    }
}
