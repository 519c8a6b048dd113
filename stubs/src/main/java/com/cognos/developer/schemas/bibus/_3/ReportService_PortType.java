/*
 * Stand-in for the Cognos SDK, which no registry serves: the Report Service port.
 * Only the operations that the project's code calls.
 */
package com.cognos.developer.schemas.bibus._3;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ReportService_PortType extends Remote {
    AsynchReply run(SearchPathSingleObject report, ParameterValue[] parameters, Option[] options) throws RemoteException;

    AsynchReply runSpecification(AsynchSpecification specification, ParameterValue[] parameters, Option[] options)
            throws RemoteException;

    AsynchReply getParameters(SearchPathSingleObject report, ParameterValue[] parameters, Option[] options)
            throws RemoteException;

    AsynchReply getParametersSpecification(ReportServiceReportSpecification specification, ParameterValue[] parameters,
            Option[] options) throws RemoteException;

    AsynchReply wait(AsynchRequest request, ParameterValue[] parameters, Option[] options) throws RemoteException;

    AsynchReply getOutput(AsynchRequest request, ParameterValue[] parameters, Option[] options) throws RemoteException;

    void cancel(AsynchRequest request) throws RemoteException;
}
