/*
 * Stand-in for the vmomi client library: the hook that the client calls around each
 * invocation. Written from its callers in this module.
 */
package com.vmware.vim.vmomi.client.ext;

/**
 * Receives every vmomi invocation that the client makes.
 */
public interface InvocationInterceptor {

   /**
    * Called before the invocation is sent.
    * @param invocationContext the invocation
    */
   void beginInvocation(InvocationContext invocationContext);

   /**
    * Called after the invocation completed.
    * @param invocationContext the invocation
    * @param completionStatus true if the invocation succeeded
    */
   void completeInvocation(InvocationContext invocationContext, boolean completionStatus);
}
