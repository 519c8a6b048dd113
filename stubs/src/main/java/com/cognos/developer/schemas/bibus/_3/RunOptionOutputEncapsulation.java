/*
 * Stand-in for the Cognos SDK, which no registry serves: the output-encapsulation run option.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class RunOptionOutputEncapsulation extends RunOption {
    private OutputEncapsulationEnum value;

    public void setValue(OutputEncapsulationEnum value) {
        this.value = value;
    }
}
