/*
 * Stand-in for the Cognos SDK, which no registry serves: the names of content-object properties.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public enum PropEnum {
    defaultName, user, credentials, searchPath, version, consumers, connectionString, credentialNamespaces, permissions, policies, connections, specification, base, hidden, objectClass, hasChildren, userName, userInterface, userCapabilityPolicies, metadataModel, metadataModelPackage, parameters, advancedSettings;
}
