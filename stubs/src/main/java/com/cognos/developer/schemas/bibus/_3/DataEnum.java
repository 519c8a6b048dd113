/*
 * Stand-in for the Cognos SDK, which no registry serves: how much data a run uses.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public enum DataEnum {
    runWithAllData, previewWithNoData;
}
