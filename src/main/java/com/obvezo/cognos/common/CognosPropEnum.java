package com.obvezo.cognos.common;

/**
 * The content-object properties that the library asks for in a query.
 */
public enum CognosPropEnum {
	defaultName, searchPath, specification, base, user, credentials, version, consumers, connectionString,
	credentialNamespaces, permissions, policies, connections, hidden, objectClass, hasChildren, userName,
	userInterface, userCapabilityPolicies, metadataModel, metadataModelPackage, parameters
}
