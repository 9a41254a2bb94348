/*
 * Stand-in for the vmomi client library: a server session. Written from its callers in this
 * module.
 */
package com.vmware.vim.vmomi.client.common;

/**
 * A server session, known by its session cookie.
 */
public class Session {

   private final String _id;

   public Session(String id) {
      _id = id;
   }

   /**
    * @return the session cookie
    */
   public String getId() {
      return _id;
   }
}
