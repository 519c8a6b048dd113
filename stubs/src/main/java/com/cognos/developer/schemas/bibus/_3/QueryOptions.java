/*
 * Stand-in for the Cognos SDK, which no registry serves: the options of a query.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class QueryOptions implements java.io.Serializable {
}
