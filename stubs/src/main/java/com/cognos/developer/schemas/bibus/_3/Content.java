/*
 * Stand-in for the Cognos SDK, which no registry serves: the content root, the Public Folders.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class Content extends BaseClass {
}
