/*
 * Stand-in for the Cognos SDK, which no registry serves: report output carried in the reply itself.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class AsynchDetailReportOutput extends AsynchDetail {
    private String[] outputPages;

    public String[] getOutputPages() {
        return outputPages;
    }
}
