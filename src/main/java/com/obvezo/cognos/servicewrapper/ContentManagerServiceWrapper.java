/*
 * Wraps a Content Manager SOAP port, resolved from a dispatch URL, and offers logon, logoff,
 * sorted object queries, a list of data-source names, a routing lookup and parsing of advanced
 * settings. Every remote call first goes through getCMService(true). That method copies the
 * biBusHeader from the previous response onto the next request, so session state from logon
 * carries into later calls. Depending on the method, a remote failure is rethrown, turned into a
 * CognosException, or traced and answered with an empty result.
 */
package com.obvezo.cognos.servicewrapper;

import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BiBusHeader;
import com.cognos.developer.schemas.bibus._3.Configuration;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.cognos.developer.schemas.bibus._3.DataSource;
import com.cognos.developer.schemas.bibus._3.OrderEnum;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.Sort;
import com.cognos.developer.schemas.bibus._3.XmlEncodedXML;
import com.obvezo.cognos.common.CognosException;
import com.obvezo.cognos.common.CognosPropEnum;
import com.obvezo.cognos.common.CognosUtil;
import com.obvezo.cognos.common.TracerManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One port is held for the life of the instance, and getCMService changes that port's headers, so
 * all calls on one instance share header state; nothing here synchronizes them.
 */
public class ContentManagerServiceWrapper extends ServiceWrapper {
    ////////////////////////////// Instance variables /////////////////////////////
    private ContentManagerService_PortType cmService;
    ///////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////// Constructor ////////////////////////////////
    public static ContentManagerServiceWrapper createServiceWrapper(String dispatchURL) throws ServiceException, MalformedURLException {
        // The port is resolved during construction, so a malformed dispatch URL fails here with
        // MalformedURLException rather than on a later call.
        return new ContentManagerServiceWrapper(dispatchURL);
    }

    private ContentManagerServiceWrapper(String dispatchURL) throws ServiceException, MalformedURLException{
        ContentManagerService_ServiceLocator locator = new ContentManagerService_ServiceLocator();
        this.cmService = locator.getcontentManagerService(new URL(dispatchURL));
    }
    ///////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////// Public Methods //////////////////////////////
    public void logon(String credentialRequest) throws RemoteException {
        // Goes through getCMService(true) so that any biBusHeader from an earlier response is
        // attached; the response header this call gets back is what later calls carry forward.
        TracerManager.traceInfo("ContentManagerServiceWrapper", "logon", "Begin");

        SearchPathSingleObject[] spso = {};
        XmlEncodedXML exml = new XmlEncodedXML(credentialRequest);

        getCMService(true).logon(exml, spso);

        TracerManager.traceInfo("ContentManagerServiceWrapper", "logon", "End");
    }

    /**
     * A RemoteException propagates to the caller; Logon.logoff traces it and swallows it.
     */
    public void logoff() throws RemoteException {
        TracerManager.traceInfo("ContentManagerServiceWrapper", "logoff", "Begin");

        getCMService(true).logoff();

        TracerManager.traceInfo("ContentManagerServiceWrapper", "logoff", "End");
    }

    /**
     * Never returns null: a null searchPath, a null port or an empty query result all give an
     * empty list. The Sort array lists objectClass first and then defaultName, both ascending. A
     * RemoteException propagates after the End trace in finally.
     */
    public List<BaseClassWrapper> runQuery(String searchPath, List<CognosPropEnum> props) throws RemoteException {
        TracerManager.traceInfo("ContentManagerServiceWrapper", "runQuery", "Begin");

        List<BaseClassWrapper> selections = new ArrayList<BaseClassWrapper>();

        try {
            if (searchPath == null) return selections;
            SearchPathMultipleObject href = null;
            if (this.cmService != null) {
                Sort s1 = new Sort();
                Sort s2 = new Sort();
                s1.setOrder(OrderEnum.ascending);
                s1.setPropName(PropEnum.objectClass);

                s2.setOrder(OrderEnum.ascending);
                s2.setPropName(PropEnum.defaultName);

                Sort[] so = {s1, s2};
                QueryOptions qo = new QueryOptions();
                href = new SearchPathMultipleObject(searchPath);

                // getPropEnums maps the caller's props; an empty list yields an empty PropEnum
                // array.
                BaseClass[] bci = getCMService(true).query(href, getPropEnums(props), so, qo);
                if (bci != null && bci.length > 0) {
                    for (BaseClass bc : bci)
                        selections.add(new BaseClassWrapper(bc));
                }
            }

        }
        finally {
            TracerManager.traceInfo("ContentManagerServiceWrapper", "runQuery", "End");
        }
        return selections;
    }

    /**
     * Returns the defaultName of every object under the fixed data-source search path, in the
     * order the query returns them, since no sort keys are given. Each result is cast to
     * DataSource, so an object of any other class there would throw ClassCastException. A
     * RemoteException is traced and rethrown as CognosException 905.
     */
    public List<String> getDataSources() throws CognosException {
        TracerManager.traceInfo("ContentManagerServiceWrapper", "getDataSources", "Begin");
        List<String> ls = new ArrayList<String>();

        PropEnum[] props = {PropEnum.defaultName, PropEnum.user, PropEnum.credentials, PropEnum.searchPath,
                            PropEnum.version, PropEnum.consumers, PropEnum.connectionString,
                            PropEnum.credentialNamespaces, PropEnum.permissions,
                            PropEnum.policies, PropEnum.connections};
        SearchPathMultipleObject searchPath = new SearchPathMultipleObject("CAMID(\":\")/dataSource");
        try {
            BaseClass[] bcs = getCMService(true).query(searchPath, props, new Sort[]{}, new QueryOptions());
            if (bcs != null && bcs.length > 0) {
                for (BaseClass bc : bcs) {
                    DataSource ds = (DataSource) bc;
                    ls.add(ds.getDefaultName().getValue());
                }
            }
            return ls;
        } catch (RemoteException e) {
            TracerManager.traceError("ContentManagerServiceWrapper", "getDataSources", e);
            throw new CognosException(905);
        }
        finally {
            TracerManager.traceInfo("ContentManagerServiceWrapper", "getDataSources", "End");
        }
    }

    /**
     * Sends the one path as a one-element array and returns the service's routing string. A
     * RemoteException is traced and swallowed, which leaves the initial empty string as the
     * result, so a failure looks the same as an empty answer.
     */
    public String determineRouting(SearchPathSingleObject obj) {
        String routing = "";
        try {
            TracerManager.traceInfo("ContentManagerServiceWrapper", "determineRouting", "Begin");
            TracerManager.traceDebug("ContentManagerServiceWrapper", "determineRouting", "Path = "+obj.get_value());
            routing = getCMService(true).determineRouting(new SearchPathSingleObject[]{obj});
            TracerManager.traceDebug("ContentManagerServiceWrapper", "determineRouting", "routing = "+routing);
        } catch (RemoteException e) {
            TracerManager.traceError("ContentManagerServiceWrapper", "determineRouting", e);
        }
        return routing;
    }


    /**
     * Collects name-to-text pairs from the setting elements in the advancedSettings XML of each
     * object under /configuration. For example, a value of <settings><setting
     * name="a">1</setting></settings> adds a=1. A later element or object with the same name
     * overwrites the earlier entry. Remote and parse errors are only traced, and the map gathered
     * so far is returned.
     */
    public Map<String, String> getAdvancedSettings() {
        TracerManager.traceInfo("ContentManagerServiceWrapper", "getAdvancedSettings", "Begin");
        Map<String, String> settings = new HashMap<String, String>();

        PropEnum[] props = {PropEnum.defaultName, PropEnum.searchPath, PropEnum.advancedSettings};
        SearchPathMultipleObject searchPath = new SearchPathMultipleObject("/configuration");
        try {
            BaseClass[] bcs = getCMService(true).query(searchPath, props, new Sort[]{}, new QueryOptions());
            if (bcs != null && bcs.length > 0) {
                for (BaseClass bc : bcs) {
                    Configuration config = (Configuration) bc;
                    String setting = config.getAdvancedSettings().getValue();
                    TracerManager.traceDebug("ContentManagerServiceWrapper", "getAdvancedSettings", "Advanced Setting = "+setting);
                    // Null or empty XML is skipped without parsing; if one object's XML fails to
                    // parse, the error is traced and the loop moves on to the next object.
                    if (setting != null && setting.length() > 0) {
                        // build DOM out of XML
                        Document doc = null;
                        try {
                            doc = CognosUtil.buildDOM(setting);
                            // getElementsByTagName searches the whole tree in document order, so
                            // setting elements at any depth are included, not only children of the
                            // root.
                            NodeList snl = doc.getElementsByTagName("setting");
                            for (int i=0; i<snl.getLength(); i++) {
                                Element se = (Element) snl.item(i);
                                settings.put(se.getAttribute("name"), se.getTextContent());
                            }
                        } catch (ParserConfigurationException e) {
                            TracerManager.traceError("ContentManagerServiceWrapper", "getAdvancedSettings", e);
                        } catch (SAXException e) {
                            TracerManager.traceError("ContentManagerServiceWrapper", "getAdvancedSettings", e);
                        } catch (IOException e) {
                            TracerManager.traceError("ContentManagerServiceWrapper", "getAdvancedSettings", e);
                        }
                    }
                }
            }
            return settings;
        } catch (RemoteException e) {
            TracerManager.traceError("ContentManagerServiceWrapper", "getAdvancedSettings", e);
            // Only the query can throw this, and it fails before anything is added, so the map
            // returned here is empty.
            return settings;
        }
        finally {
            TracerManager.traceInfo("ContentManagerServiceWrapper", "getAdvancedSettings", "End");
        }
    }

    /**
     * Returns the shared port after carrying session state forward. It reads the biBusHeader from
     * the stub's last response, passes it with manageStateInfo to getHeaderObject and, if that
     * returns a header, makes it the only request header. Any Throwable, including a
     * ClassCastException if the port is not an Axis Stub, is traced and swallowed, so the port is
     * always returned, possibly with its headers unchanged.
     */
    public ContentManagerService_PortType getCMService(boolean manageStateInfo) {
        try {
            TracerManager.traceInfo("ContentManagerServiceWrapper", "getCMService", "Begin");
            TracerManager.traceDebug("ContentManagerServiceWrapper", "getCMService", "NewConversation = " + manageStateInfo);

            Object hdr = ((Stub) this.cmService).getResponseHeader("http://developer.cognos.com/schemas/bibus/3/",
                                                                   "biBusHeader");
            BiBusHeader biBusHdr = getHeaderObject(hdr, manageStateInfo);
            // Clearing first makes the new biBusHeader replace the one set for the previous call
            // instead of being added beside it.
            if (biBusHdr != null) {
                ((Stub)this.cmService).clearHeaders();
                ((Stub)this.cmService).setHeader("http://developer.cognos.com/schemas/bibus/3/",
                                                 "biBusHeader",
                                                 biBusHdr);
            }
        } catch (Throwable t) {
            TracerManager.traceError("ContentManagerServiceWrapper", "getCMService", t);
        }
        finally {
            TracerManager.traceInfo("ContentManagerServiceWrapper", "getCMService", "End");
        }
        return this.cmService;
    }
    ///////////////////////////////////////////////////////////////////////////////

    //////////////////////////////// Private Methods //////////////////////////////
    private PropEnum[] getPropEnums(List<CognosPropEnum> props) {
        // Maps each CognosPropEnum to the PropEnum of the same name and keeps input order and
        // duplicates. There is no default branch, so a constant without a case here is dropped
        // silently; a new CognosPropEnum needs its own case. A null list throws
        // NullPointerException in the loop.
        List<PropEnum> ls = new ArrayList<PropEnum>();
        for (CognosPropEnum prop : props) {
            switch(prop) {
                case defaultName:
                        ls.add(PropEnum.defaultName);
                        break;
                case searchPath:
                        ls.add(PropEnum.searchPath);
                        break;
                case specification:
                        ls.add(PropEnum.specification);
                        break;
                case base:
                        ls.add(PropEnum.base);
                        break;
                case user:
                        ls.add(PropEnum.user);
                        break;
                case credentials:
                        ls.add(PropEnum.credentials);
                        break;
                case version:
                        ls.add(PropEnum.version);
                        break;
                case consumers:
                        ls.add(PropEnum.consumers);
                        break;
                case connectionString:
                        ls.add(PropEnum.connectionString);
                        break;
                case credentialNamespaces:
                        ls.add(PropEnum.credentialNamespaces);
                        break;
                case permissions:
                        ls.add(PropEnum.permissions);
                        break;
                case policies:
                        ls.add(PropEnum.policies);
                        break;
                case connections:
                        ls.add(PropEnum.connections);
                        break;
                case hidden:
                        ls.add(PropEnum.hidden);
                        break;
                case objectClass:
                        ls.add(PropEnum.objectClass);
                        break;
                case hasChildren:
                        ls.add(PropEnum.hasChildren);
                        break;
                case userName:
                        ls.add(PropEnum.userName);
                        break;
                case userInterface:
                        ls.add(PropEnum.userInterface);
                        break;
                case userCapabilityPolicies:
                        ls.add(PropEnum.userCapabilityPolicies);
                        break;
                case metadataModel:
                        ls.add(PropEnum.metadataModel);
                        break;
                case metadataModelPackage:
                        ls.add(PropEnum.metadataModelPackage);
                        break;
                case parameters:
                        ls.add(PropEnum.parameters);
                        break;
            }
        }
        return ls.toArray(new PropEnum[]{});
    }
    ///////////////////////////////////////////////////////////////////////////////
}
