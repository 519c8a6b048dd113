package com.obvezo.cognos.servicewrapper;

import com.cognos.developer.schemas.bibus._3.BiBusHeader;
import com.obvezo.cognos.common.TracerManager;

import org.apache.axis.message.SOAPHeaderElement;

/**
 * The base of the service wrappers: carries the biBusHeader of one response on to the next request.
 */
public abstract class ServiceWrapper {

    /**
     * The BiBusHeader that a response header element holds, or null when there is none. A new
     * conversation drops the routing of the previous request; a continuing one keeps the header whole.
     */
    protected BiBusHeader getHeaderObject(Object hdr, boolean newConversation) {
        if (hdr == null) return null;
        try {
            BiBusHeader header = (BiBusHeader) ((SOAPHeaderElement) hdr).getObjectValue(BiBusHeader.class);
            if (newConversation) header.setRouting(null);
            return header;
        } catch (Exception e) {
            TracerManager.traceError("ServiceWrapper", "getHeaderObject", e);
            return null;
        }
    }
}
