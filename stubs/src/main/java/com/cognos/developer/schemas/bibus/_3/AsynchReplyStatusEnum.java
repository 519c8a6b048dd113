/*
 * Stand-in for the Cognos SDK, which no registry serves: the state of an asynchronous conversation.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public enum AsynchReplyStatusEnum {
    working, stillWorking, complete, conversationComplete;
}
