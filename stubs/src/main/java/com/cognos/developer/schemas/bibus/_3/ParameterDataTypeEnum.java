/*
 * Stand-in for the Cognos SDK, which no registry serves: the data type of a report parameter.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public enum ParameterDataTypeEnum {
    xsdString, xsdInt, xsdDouble, xsdDate, xsdTime, xsdDateTime, memberUniqueName;

    public String getValue() {
        return name();
    }
}
