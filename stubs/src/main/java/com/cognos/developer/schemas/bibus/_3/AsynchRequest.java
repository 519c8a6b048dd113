/*
 * Stand-in for the Cognos SDK, which no registry serves: the request that continues a conversation.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class AsynchRequest implements java.io.Serializable {
    private String conversationContext;

    public AsynchRequest(String conversationContext) {
        this.conversationContext = conversationContext;
    }

    public String getConversationContext() {
        return conversationContext;
    }
}
