/*
 * Stand-in for the Cognos SDK, which no registry serves: a user account.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class Account extends BaseClass {
}
