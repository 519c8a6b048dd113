/*
 * Stand-in for the Cognos SDK's ContentManagerService locator, which no registry serves: it hands out the
 * stand-in binding stub for a dispatch URL.
 */
package com.cognos.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class ContentManagerService_ServiceLocator {
    public ContentManagerService_PortType getcontentManagerService(URL endpoint) throws ServiceException {
        return new ContentManagerService_BindingStub(endpoint);
    }
}
