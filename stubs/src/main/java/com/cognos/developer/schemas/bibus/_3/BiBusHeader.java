/*
 * Stand-in for the Cognos SDK, which no registry serves: the SOAP header of a request and of its response: the session passport and the routing.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class BiBusHeader implements java.io.Serializable {
    private String passport;
    private RoutingInfo routing;

    public String getPassport() {
        return passport;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public void setRouting(RoutingInfo routing) {
        this.routing = routing;
    }
}
