package com.obvezo.cognos.servicewrapper;

import com.cognos.developer.schemas.bibus._3.BaseParameter;

/**
 * Wraps one report parameter.
 */
public class BaseParameterWrapper {
    private BaseParameter baseParameter;

    public BaseParameterWrapper(BaseParameter baseParameter) {
        this.baseParameter = baseParameter;
    }

    public BaseParameter getBaseParameter() {
        return baseParameter;
    }

    public String getName() {
        return baseParameter.getName();
    }

    /**
     * The name of the parameter's type, such as xsdInt or memberUniqueName.
     */
    public String getType() {
        return baseParameter.getType().getValue();
    }
}
