/*
 * Stand-in for the Cognos SDK, which no registry serves: a report parameter with the model item that its values filter.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class Parameter extends BaseParameter {
    private String modelFilterItem;

    public String getModelFilterItem() {
        return modelFilterItem;
    }

    public void setModelFilterItem(String modelFilterItem) {
        this.modelFilterItem = modelFilterItem;
    }
}
