/*
 * Stand-in for the Cognos SDK's SOAP binding, which no registry serves. Instead of SOAP, each call
 * POSTs one Java-serialized request to the endpoint: {operation name, arguments, request
 * biBusHeader}. The stand-in server answers one serialized reply: {result, response biBusHeader,
 * attachment bytes or null, fault {severity, errorCode, messageString} or null}.
 */
package com.cognos.developer.schemas.bibus._3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.attachments.ManagedMemoryDataSource;
import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class StandInBindingStub extends Stub {
    public static final String HEADER_NAMESPACE = "http://developer.cognos.com/schemas/bibus/3/";
    public static final String HEADER_NAME = "biBusHeader";
    /** Outputs past this many bytes are kept in a file, as Axis does past its memory limit. */
    private static final int MEMORY_LIMIT = 1024;

    private final URL endpoint;
    private volatile BiBusHeader responseHeader;

    protected StandInBindingStub(URL endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Only the biBusHeader of the last reply is given back; any other namespace or part name gives
     * null in this stub, unlike Axis, which returns any matching header of the last response.
     */
    @Override
    public SOAPHeaderElement getResponseHeader(String namespace, String partName) {
        BiBusHeader header = responseHeader;
        if (header == null || !HEADER_NAMESPACE.equals(namespace) || !HEADER_NAME.equals(partName))
            return null;
        return new SOAPHeaderElement(namespace, partName, header);
    }

    protected Object invoke(String operation, Object... args) throws AxisFault {
        Object[] reply;
        clearAttachments();
        try {
            // A timeout set on the stub is not applied to this connection, and attachments added
            // before the call are cleared rather than sent with the request as Axis does.
            HttpURLConnection http = (HttpURLConnection) endpoint.openConnection();
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            try (ObjectOutputStream out = new ObjectOutputStream(http.getOutputStream())) {
                out.writeObject(new Object[] { operation, args, requestHeader() });
            }
            try (ObjectInputStream in = new ObjectInputStream(http.getInputStream())) {
                reply = (Object[]) in.readObject();
            }
            if (reply[2] != null)
                addAttachment(new AttachmentPart(new DataHandler(new ManagedMemoryDataSource(
                        new ByteArrayInputStream((byte[]) reply[2]), MEMORY_LIMIT, "application/octet-stream", true))));
        } catch (IOException e) {
            throw AxisFault.makeFault(e);
        } catch (ClassNotFoundException e) {
            throw AxisFault.makeFault(e);
        }
        responseHeader = (BiBusHeader) reply[1];
        if (reply[3] != null)
            throw fault((String[]) reply[3]);
        return reply[0];
    }

    /** The last biBusHeader set on this stub, or null. */
    private BiBusHeader requestHeader() throws AxisFault {
        BiBusHeader header = null;
        try {
            for (SOAPHeaderElement element : getHeaders())
                if (HEADER_NAME.equals(element.getName()))
                    header = (BiBusHeader) element.getObjectValue(BiBusHeader.class);
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
        return header;
    }

    private static AxisFault fault(String[] fields) throws AxisFault {
        AxisFault fault = new AxisFault(fields[2]);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element exception = doc.createElement("exception");
            doc.appendChild(exception);
            String[] names = { "severity", "errorCode", "messageString" };
            for (int i = 0; i < names.length; i++) {
                Element child = doc.createElement(names[i]);
                child.setTextContent(fields[i]);
                exception.appendChild(child);
            }
            fault.setFaultDetail(new Element[] { exception });
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
        return fault;
    }
}
