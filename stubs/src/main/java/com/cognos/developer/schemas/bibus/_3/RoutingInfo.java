/*
 * Stand-in for the Cognos SDK, which no registry serves: the routing of a request to a server group.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class RoutingInfo implements java.io.Serializable {
    private String routingServerGroup;

    public void setRoutingServerGroup(String routingServerGroup) {
        this.routingServerGroup = routingServerGroup;
    }
}
