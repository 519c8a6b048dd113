package com.obvezo.cognos.helper;

import com.obvezo.cognos.common.CognosPropEnum;
import com.obvezo.cognos.common.TracerManager;
import com.obvezo.cognos.servicewrapper.BaseClassWrapper;
import com.obvezo.cognos.servicewrapper.Logon;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * An object of the content store named by a simple path under the Public Folders or My Folders,
 * such as "/Public Folders/Sales/Revenue", or by a search path.
 */
public class CognosObject {
	private CognosConnection connection;
	private String path;
	private BaseClassWrapper object;

	public CognosObject(CognosConnection connection, String path) {
		this.connection = connection;
		this.path = path;
	}

	/**
	 * The search path of the object: a simple path becomes its folder's search path followed by
	 * one step per name; a search path is taken as it is.
	 */
	public String getObjSearchpath() {
		Logon logon = connection.getLogon();
		String searchPath = toSearchPath(logon.getPublicFolderSimplePath(), logon.getPublicFolderSearchPath());
		if (searchPath == null)
			searchPath = toSearchPath(logon.getMyFolderSimplePath(), logon.getMyFolderSearchPath());
		TracerManager.traceDebug("CognosObject", "getObjSearchpath", path + " = " + searchPath);
		return searchPath != null ? searchPath : path;
	}

	private String toSearchPath(String simplePath, String folderSearchPath) {
		if (simplePath == null || !(path.equals(simplePath) || path.startsWith(simplePath + "/")))
			return null;
		StringBuilder sb = new StringBuilder(folderSearchPath);
		for (String name : path.substring(simplePath.length()).split("/")) {
			if (name.length() > 0)
				sb.append("/*[@name='").append(name).append("']");
		}
		return sb.toString();
	}

	/**
	 * @return true when the path names exactly one object
	 */
	public boolean isObjectExist() {
		TracerManager.traceInfo("CognosObject", "isObjectExist", "Begin");
		List<CognosPropEnum> properties = new ArrayList<CognosPropEnum>();
		properties.add(CognosPropEnum.defaultName);
		properties.add(CognosPropEnum.searchPath);
		properties.add(CognosPropEnum.objectClass);
		properties.add(CognosPropEnum.specification);
		properties.add(CognosPropEnum.metadataModelPackage);
		try {
			List<BaseClassWrapper> result = connection.getCMServiceWrapper().runQuery(getObjSearchpath(), properties);
			object = result.size() == 1 ? result.get(0) : null;
		} catch (RemoteException e) {
			TracerManager.traceError("CognosObject", "isObjectExist", e);
			object = null;
		} finally {
			TracerManager.traceInfo("CognosObject", "isObjectExist", "End");
		}
		return object != null;
	}

	public BaseClassWrapper getObjectBaseClassWrapper() {
		if (object == null)
			isObjectExist();
		return object;
	}
}
