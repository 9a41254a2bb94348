/*
 * Stand-in for the vmomi client library: the connection a call goes through. Written from its
 * callers in this module.
 */
package com.vmware.vim.vmomi.client.common;

/**
 * Binds the client to a server session.
 */
public class ProtocolBinding {

   private final Session _session;

   public ProtocolBinding(Session session) {
      _session = session;
   }

   /**
    * @return the server session of this binding, or null if none is logged in
    */
   public Session getSession() {
      return _session;
   }
}
