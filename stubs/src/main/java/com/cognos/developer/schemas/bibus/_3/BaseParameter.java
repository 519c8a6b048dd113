/*
 * Stand-in for the Cognos SDK, which no registry serves: a report parameter: name, type, default value and the values it may take.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class BaseParameter implements java.io.Serializable {
    private String name;
    private ParameterDataTypeEnum type;
    private ParmValueItem[] defaultValue;
    private ParmValueItem[] values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParameterDataTypeEnum getType() {
        return type;
    }

    public void setType(ParameterDataTypeEnum type) {
        this.type = type;
    }

    public ParmValueItem[] getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(ParmValueItem[] defaultValue) {
        this.defaultValue = defaultValue;
    }

    public ParmValueItem[] getValues() {
        return values;
    }

    public void setValues(ParmValueItem[] values) {
        this.values = values;
    }
}
