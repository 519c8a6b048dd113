/*
 * Stand-in for the Cognos SDK, which no registry serves: the Content Manager port.
 * Only the operations that the project's code calls.
 */
package com.cognos.developer.schemas.bibus._3;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ContentManagerService_PortType extends Remote {
    void logon(XmlEncodedXML credentials, SearchPathSingleObject[] roleSearchPaths) throws RemoteException;

    void logoff() throws RemoteException;

    BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options)
            throws RemoteException;

    String determineRouting(SearchPathSingleObject[] objects) throws RemoteException;
}
