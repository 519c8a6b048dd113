/*
 * Stand-in for the Cognos SDK, which no registry serves: the attachment-encoding run option.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class RunOptionEncoding extends RunOption {
    private EncodingEnum value;

    public void setValue(EncodingEnum value) {
        this.value = value;
    }
}
