/*
 * Stand-in for the Cognos SDK, which no registry serves: an XML text carried as a value.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class XmlEncodedXML implements java.io.Serializable {
    private String value;

    public XmlEncodedXML(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
