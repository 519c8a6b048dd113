/*
 * Stand-in for the Cognos SDK, which no registry serves: the encoding of an attachment.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public enum EncodingEnum {
    MIMECompressed;
}
