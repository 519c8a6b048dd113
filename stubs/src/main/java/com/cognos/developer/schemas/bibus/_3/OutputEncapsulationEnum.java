/*
 * Stand-in for the Cognos SDK, which no registry serves: how the output is wrapped.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public enum OutputEncapsulationEnum {
    none;
}
