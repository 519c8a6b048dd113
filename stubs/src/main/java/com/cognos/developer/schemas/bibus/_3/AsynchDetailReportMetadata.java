/*
 * Stand-in for the Cognos SDK, which no registry serves: the answer to a metadata request.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class AsynchDetailReportMetadata extends AsynchDetail {
    private XmlEncodedXML metadata;

    public XmlEncodedXML getMetadata() {
        return metadata;
    }

    public void setMetadata(XmlEncodedXML metadata) {
        this.metadata = metadata;
    }
}
