/*
 * Stand-in for the Cognos SDK, which no registry serves: the parameters of a report.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class AsynchDetailParameters extends AsynchDetail {
    private BaseParameter[] parameters;

    public BaseParameter[] getParameters() {
        return parameters;
    }

    public void setParameters(BaseParameter[] parameters) {
        this.parameters = parameters;
    }
}
