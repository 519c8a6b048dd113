/*
 * Stand-in for the Cognos SDK's Content Manager binding stub, which no registry serves: each
 * operation goes to the stand-in server through StandInBindingStub.
 */
package com.cognos.developer.schemas.bibus._3;

import java.net.URL;
import java.rmi.RemoteException;

public class ContentManagerService_BindingStub extends StandInBindingStub implements ContentManagerService_PortType {
    public ContentManagerService_BindingStub(URL endpoint) {
        super(endpoint);
    }

    public void logon(XmlEncodedXML credentials, SearchPathSingleObject[] roleSearchPaths) throws RemoteException {
        invoke("logon", credentials, roleSearchPaths);
    }

    public void logoff() throws RemoteException {
        invoke("logoff");
    }

    public BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options)
            throws RemoteException {
        return (BaseClass[]) invoke("query", search, properties, sortBy, options);
    }

    public String determineRouting(SearchPathSingleObject[] objects) throws RemoteException {
        return (String) invoke("determineRouting", (Object) objects);
    }
}
