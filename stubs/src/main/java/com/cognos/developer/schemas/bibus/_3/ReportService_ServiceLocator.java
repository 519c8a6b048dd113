/*
 * Stand-in for the Cognos SDK's ReportService locator, which no registry serves: it hands out the
 * stand-in binding stub for a dispatch URL.
 */
package com.cognos.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class ReportService_ServiceLocator {
    public ReportService_PortType getreportService(URL endpoint) throws ServiceException {
        return new ReportService_BindingStub(endpoint);
    }
}
