/*
 * Stand-in for the Cognos SDK, which no registry serves: a report: its specification and its package.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class Report extends BaseClass {
    private StringProp specification;
    private BaseClassArrayProp metadataModelPackage;

    public StringProp getSpecification() {
        return specification;
    }

    public void setSpecification(StringProp specification) {
        this.specification = specification;
    }

    public BaseClassArrayProp getMetadataModelPackage() {
        return metadataModelPackage;
    }

    public void setMetadataModelPackage(BaseClassArrayProp metadataModelPackage) {
        this.metadataModelPackage = metadataModelPackage;
    }
}
