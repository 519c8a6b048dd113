/*
 * Stand-in for the Cognos SDK, which no registry serves: the base of a parameter value item.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public abstract class ParmValueItem implements java.io.Serializable {
}
