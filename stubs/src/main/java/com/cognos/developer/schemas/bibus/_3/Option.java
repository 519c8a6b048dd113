/*
 * Stand-in for the Cognos SDK, which no registry serves: the base of a run option.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public abstract class Option implements java.io.Serializable {
}
