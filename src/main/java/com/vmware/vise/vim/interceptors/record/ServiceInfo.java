/*
 * Holds one service's session cookie, guid and name, as passed to start.
 */
package com.vmware.vise.vim.interceptors.record;

public class ServiceInfo {

   public String serviceSessionCookie;
   public String serviceGuid;
   public String serviceName;

}
