package com.obvezo.cognos.servicewrapper;

import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.Report;

/**
 * Wraps one content-store object returned by a query.
 */
public class BaseClassWrapper {
    private BaseClass baseClass;

    public BaseClassWrapper(BaseClass baseClass) {
        this.baseClass = baseClass;
    }

    public BaseClass getBaseClass() {
        return baseClass;
    }

    public String getSearchPath() {
        return baseClass.getSearchPath().getValue();
    }

    public String getDefaultName() {
        return baseClass.getDefaultName().getValue();
    }

    /**
     * The specification of a report, else null.
     */
    public String getSpecification() {
        if (baseClass instanceof Report)
            return ((Report) baseClass).getSpecification().getValue();
        return null;
    }

    /**
     * The search path of a report's package, else null.
     */
    public String getMetadataModelPackage() {
        if (baseClass instanceof Report)
            return ((Report) baseClass).getMetadataModelPackage().getValue()[0].getSearchPath().getValue();
        return null;
    }
}
