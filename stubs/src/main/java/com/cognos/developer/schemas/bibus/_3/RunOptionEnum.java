/*
 * Stand-in for the Cognos SDK, which no registry serves: the names of the run options.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public enum RunOptionEnum {
    prompt, outputFormat, outputEncapsulation, data, attachmentEncoding, outputLocale;
}
