/*
 * Stand-in for the Cognos SDK, which no registry serves: one sort key of a query.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class Sort implements java.io.Serializable {
    private PropEnum propName;
    private OrderEnum order;

    public PropEnum getPropName() {
        return propName;
    }

    public void setPropName(PropEnum propName) {
        this.propName = propName;
    }

    public OrderEnum getOrder() {
        return order;
    }

    public void setOrder(OrderEnum order) {
        this.order = order;
    }
}
