/*
 * Stand-in for the Cognos SDK's Report Service binding stub, which no registry serves: each
 * operation goes to the stand-in server through StandInBindingStub.
 */
package com.cognos.developer.schemas.bibus._3;

import java.net.URL;
import java.rmi.RemoteException;

public class ReportService_BindingStub extends StandInBindingStub implements ReportService_PortType {
    public ReportService_BindingStub(URL endpoint) {
        super(endpoint);
    }

    public AsynchReply run(SearchPathSingleObject report, ParameterValue[] parameters, Option[] options) throws RemoteException {
        return (AsynchReply) invoke("run", report, parameters, options);
    }

    public AsynchReply runSpecification(AsynchSpecification specification, ParameterValue[] parameters, Option[] options)
            throws RemoteException {
        return (AsynchReply) invoke("runSpecification", specification, parameters, options);
    }

    public AsynchReply getParameters(SearchPathSingleObject report, ParameterValue[] parameters, Option[] options)
            throws RemoteException {
        return (AsynchReply) invoke("getParameters", report, parameters, options);
    }

    public AsynchReply getParametersSpecification(ReportServiceReportSpecification specification,
            ParameterValue[] parameters, Option[] options) throws RemoteException {
        return (AsynchReply) invoke("getParametersSpecification", specification, parameters, options);
    }

    public AsynchReply wait(AsynchRequest request, ParameterValue[] parameters, Option[] options) throws RemoteException {
        return (AsynchReply) invoke("wait", request, parameters, options);
    }

    public AsynchReply getOutput(AsynchRequest request, ParameterValue[] parameters, Option[] options)
            throws RemoteException {
        return (AsynchReply) invoke("getOutput", request, parameters, options);
    }

    public void cancel(AsynchRequest request) throws RemoteException {
        invoke("cancel", request);
    }
}
