package com.vmware.vise.vim.interceptors.record;

import com.vmware.vise.vim.interceptors.cache.ApiInterceptedContext;

import java.util.Collection;
import java.util.List;

import javax.websocket.Session;

/**
 * Calls are keyed by client session id, except record, which finds the client from the intercepted
 * context.
 */
public interface ApiRecordingService {

   /**
    * Begins to collect VMOMI and VAPI method invocations that are coming from client with
    * clientSessionId.
    * @param clientSessionId user session id
    * @param serviceInfo service info list to associate with the client id
    */
   void start(String clientSessionId, List<ServiceInfo> serviceInfo);

   /**
    * Stops to collect VMOMI and VAPI method invocations and also clears the recorded data.
    * @param sessionId client session id
    */
   void stop(String sessionId);

   /**
    * @param sessionId
    * @return true if recording is in progress, else false
    */
   boolean isInProgress(String sessionId);

   /**
    * Records intercepted stuff
    * @param context VMOMI or VAPI context
    */
   void record(Object context);

   /**
    * @param sessionId
    * @return the list of intercepted VMOMI and VAPI method invocations.
    */
   Collection<ApiInterceptedContext> getRecordedObjects(String sessionId);

   /**
    * Removes all records from cache
    * @param sessionId
    */
   void removeRecordedObjects(String sessionId);

   /**
    * Recorded calls for clientId are sent to this session as JSON text once its cache limit is
    * exceeded.
    */
   void associateWebsocketSession(String clientId, Session session);
}
