/*
 * Holds one user's logon settings and, after logon, the Content Manager wrapper that later lookups
 * use. When anonymous, logon probes access with a "~" query; otherwise it sends credential XML
 * built from the namespace, user ID and password. Failures become CognosException codes chosen
 * from the cause. The folder getters query lazily and cache the user's personal folder and the
 * root's /content object, then derive search paths and short names from them. logon must run
 * first, because every lookup uses the wrapper it stores.
 */
package com.obvezo.cognos.servicewrapper;

import com.cognos.developer.schemas.bibus._3.Account;
import com.obvezo.cognos.common.CognosException;
import com.obvezo.cognos.common.CognosPropEnum;
import com.obvezo.cognos.common.CognosUtil;
import com.obvezo.cognos.common.TracerManager;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Logon {
    ///////////////////////////////// Instance variables //////////////////////////
    private String userID = "";
    private String password = "";
    private String nameSpace = "";
    /**
     * When true, logon skips the credential request and only runs the access probe.
     */
    private boolean anonymous = true;

    /**
     * Null until logon stores it; logoff and every lookup use it without a null check.
     */
    private ContentManagerServiceWrapper cmServiceWrapper = null;
    /**
     * The caches stay null until a lookup succeeds, so a failed lookup is retried on the next
     * call.
     */
    private BaseClassWrapper bcwMyFolders = null;
    private BaseClassWrapper bcwPublicFolders = null;
    private Account loginAccount = null;
    private String myFolderSimplePath = null; // cached value of my folder path minus folder id
    ///////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////// Constructor //////////////////////////////
	public Logon(boolean anonymous, String namespace, String userID, String password) {
		this.anonymous = anonymous;
		this.nameSpace = namespace;
        this.userID = userID;
        this.password = password;
	}
    ///////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////// Public Methods //////////////////////////////
	public int logon(ContentManagerServiceWrapper cmService) throws CognosException {
        // Returns 0 after a credential logon succeeds, or the probe result when anonymous is set.
        // A RemoteException maps to code 8 when its cause is UnknownHostException, 9 for
        // ConnectException and 1 otherwise; any other exception also maps to 1. The wrapper is
        // stored first so that lookups work on the anonymous path too.
        TracerManager.traceInfo("Logon", "logon", "Begin");
        this.cmServiceWrapper = cmService;

		if (anonymous) return doTestForAnonymous();

        String req = getLogonRequest();    // get credential request
        if (req == null) return 11;

        try {
		    cmService.logon(req);       // send credential request to the service
        }
        catch (RemoteException e) {
            TracerManager.traceError("Logon", "logon", e);
            if (e.detail instanceof UnknownHostException) throw new CognosException(8);
            if (e.detail instanceof ConnectException) throw new CognosException(9);
            throw new CognosException(1);
        }
        catch (Exception e) {
            TracerManager.traceError("Logon", "logon", e);
            throw new CognosException(1);
        }
        finally {
            TracerManager.traceInfo("Logon", "logon", "End");
        }
		return 0;
	}

    /**
     * The credentials are cleared before the remote call, so they are gone even if it fails; a
     * RemoteException is only traced. The cached folders and account are kept.
     */
    public void logoff() {
        TracerManager.traceInfo("Logon", "logoff", "Begin");
        this.nameSpace = "";
        this.userID = "";
        this.password = "";
        try {
            cmServiceWrapper.logoff();
        } catch (RemoteException e) {
            TracerManager.traceError("Logon", "logoff", e);
        }
        finally {
            TracerManager.traceInfo("Logon", "logoff", "End");
        }
    }

    /**
     * Queries the logon account's search path plus /folder and caches the result only when exactly
     * one object comes back; zero or several results leave the cache null.
     */
    public BaseClassWrapper getMyFolder() {
        if (bcwMyFolders == null) {
            Account a = getLogonAccount();
            if (a != null) {
                String path = a.getSearchPath().getValue();
                String searchPath = path+"/folder";
                try {
                    List<BaseClassWrapper> ls = cmServiceWrapper.runQuery(searchPath, new ArrayList<CognosPropEnum>());
                    if (ls.size() == 1)
                        bcwMyFolders = ls.get(0);
                    else
                        TracerManager.traceDebug("Logon", "getMyFolder", "Get Search Path Failed");
                } catch (RemoteException e) {
                    TracerManager.traceError("Logon", "getMyFolder", e);
                }
            }
        }
        return bcwMyFolders;
    }

    public String getMyFolderSearchPath() {
        if (bcwMyFolders == null)
            getMyFolder();
        if (bcwMyFolders != null)
            return bcwMyFolders.getSearchPath();
        return null;
    }

    public String getMyFolderSimplePath() {
        if (myFolderSimplePath != null) return myFolderSimplePath;
        if (bcwMyFolders == null) getMyFolder();
        if (bcwMyFolders != null) {
            String searchPath = getMyFolderSearchPath();
            String mfp = searchPath.substring(0, searchPath.length()-1);
            String divider = mfp.substring(mfp.length()-1, mfp.length());
            String p = mfp.substring(0, mfp.length()-1);
            String myFolder = p.substring(p.lastIndexOf(divider)+1);
            myFolderSimplePath = "/" + myFolder;
        }
        return myFolderSimplePath;
    }

    /**
     * For example, "/Docs" gives "Docs"; the result is null when the folder cannot be found.
     */
    public String getMyFolderName() {
        if (this.myFolderSimplePath == null) getMyFolderSimplePath();
        if (this.myFolderSimplePath != null)
            return this.myFolderSimplePath.substring(1);
        return null;
    }
    /**
     * Lists the root's children and caches the first one whose search path equals /content,
     * ignoring case; if none matches, the query is repeated on the next call.
     */
    public BaseClassWrapper getPublicFolder() {
        if (bcwPublicFolders == null) {
            List<CognosPropEnum> props = new ArrayList<CognosPropEnum>();
            props.add(CognosPropEnum.defaultName);
            props.add(CognosPropEnum.searchPath);
            props.add(CognosPropEnum.objectClass);
            props.add(CognosPropEnum.hasChildren);
            try {
                List<BaseClassWrapper> ls = cmServiceWrapper.runQuery("/*", props);
                for (BaseClassWrapper bcw : ls) {
                    if (bcw.getSearchPath().equalsIgnoreCase("/content")) {
                        bcwPublicFolders = bcw;
                        break;
                    }
                }
            } catch (RemoteException e) {
                TracerManager.traceError("Logon", "getPublicFolder", e);
            }
        }
        return bcwPublicFolders;
    }

    public String getPublicFolderSearchPath() {
        if (bcwPublicFolders == null) getPublicFolder();
        if (bcwPublicFolders != null) return bcwPublicFolders.getSearchPath();
        return null;
    }

    public String getPublicFolderSimplePath() {
        if (bcwPublicFolders == null) getPublicFolder();
        if (bcwPublicFolders != null) return "/"+bcwPublicFolders.getDefaultName();
        return null;
    }
    ///////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////// Private Methods //////////////////////////////

	private int doTestForAnonymous() throws CognosException {
        // An empty "~" result returns 6 and any result returns 0. Host and connection causes map
        // to 8 and 9, then an AxisFault maps to 1, and any other exception maps to 7. Because the
        // cause checks run first, a fault that wraps an unknown host still gives 8.
        int result = 0;
        try {
            TracerManager.traceInfo("Logon", "doTestForAnonymous", "Begin");
            List<BaseClassWrapper> list = cmServiceWrapper.runQuery("~", new ArrayList<CognosPropEnum>());
            if (list.size() == 0) result = 6;
        }
        catch (RemoteException e) {
            TracerManager.traceError("Logon", "doTestForAnonymous", e);
            if (e.detail instanceof UnknownHostException) throw new CognosException(8);
            if (e.detail instanceof ConnectException) throw new CognosException(9);
            if (e instanceof AxisFault) throw new CognosException(1);
            throw new CognosException(7);
        }
        catch (Exception e) {
            TracerManager.traceError("Logon", "doTestForAnonymous", e);
            throw new CognosException(7);
        }
        finally {
            TracerManager.traceInfo("Logon", "doTestForAnonymous", "End");
        }

		return result;
	}

    /**
     * Every result is cast to Account and assigned in turn, so the last one is kept and a result
     * of another class throws ClassCastException. An empty result or a RemoteException leaves the
     * cache null.
     */
    private Account getLogonAccount() {
    	TracerManager.traceInfo("Logon", "getLogonAccount", "Begin");
        if (loginAccount == null) {
            List<BaseClassWrapper> list = null;
            try {
                list = cmServiceWrapper.runQuery("~", new ArrayList<CognosPropEnum>());
                if (list.size() > 0)
                    for (BaseClassWrapper bcw : list)
                        loginAccount = (Account) bcw.getBaseClass();

            } catch (RemoteException e) {
                TracerManager.traceError("Logon", "getLogonAccount", e);
            }
        }
    	TracerManager.traceInfo("Logon", "getLogonAccount", "End");
        return loginAccount;
    }

	/**
	 * Builds <credential> with namespace, username and password children, in that order, as DOM
	 * element text and then serializes it. On any exception the error is traced and the empty
	 * initial string is returned.
	 */
	private String getLogonRequest() {
    	TracerManager.traceInfo("Logon", "getLogonRequest", "Begin");
        String request = "";
        try {
        
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	factory.setNamespaceAware(true);
        	factory.setIgnoringElementContentWhitespace(true);
        	factory.setIgnoringComments(true);
        	Document doc = factory.newDocumentBuilder().newDocument();
        	Element credential = doc.createElement("credential");
        	Element namespace = doc.createElement("namespace");
        	namespace.setTextContent(nameSpace);
        	Element username = doc.createElement("username");
        	username.setTextContent(userID);
        	Element pword = doc.createElement("password");
	        pword.setTextContent(password);
	        credential.appendChild(namespace);
	        credential.appendChild(username);
	        credential.appendChild(pword);
	        doc.appendChild(credential);
        	
	        request = CognosUtil.w3cDocument2XML(doc);

	        // Cuts off anything the serializer put before <credential>; an index of 0 or -1 leaves
	        // the string unchanged.
	        int i = request.indexOf("<credential>");
            if (i > 0) {
                request = request.substring(i);
            }
            // the request holds the password, so only its length is traced
            TracerManager.traceDebug("Logon", "getLogonRequest", "request length = " + request.length());
            
        }
        catch (Exception pce) {
        	TracerManager.traceError("Logon", "getLogonRequest", pce);
        }
    	finally {
    		TracerManager.traceInfo("Logon", "getLogonRequest", "End");
    	}
        return request;
    }
    ///////////////////////////////////////////////////////////////////////////////
}
