package com.vmware.vise.vim.interceptors.vapi;

import com.vmware.vapi.data.DataValue;

/**
 * This class encapsulate the required data which should be provided over
 * method invocation.
 */
public class VapiInvocationContext {

   /**
    * Set if the invocation is related to particular session.
    */
   public String sessionId;

   /**
    * The uuid of the node on which the invocation is performed.
    */
   public String nodeUuid;

   /**
    * The SSO uuid related to the invocation.
    */
   public String ssoUuid;

   /**
    * The id of the service on which the invocation is performed.
    */
   public String serviceId;

   /**
    * The id of the operation which is called.
    */
   public String operationId;

   /**
    * The url on which vAPI invokes the request
    */
   public String serviceUrl;

   /**
    * The input for the operation execution.
    */
   public DataValue input;

}
