/*
 * Records intercepted vmomi (InvocationContext) and vapi (VapiInvocationContext) calls per client
 * session, and pushes them to the client over a websocket. start links each service session cookie
 * to a client id and a service guid. record looks up the client for a call, drops calls on the
 * forbidden lists, caches the rest, and flushes a converted JSON batch once the cache limit for
 * that client is exceeded. stop removes a client's links, its websocket and its cached records.
 * Every lookup map is static, so all instances share one state.
 */
package com.vmware.vise.vim.interceptors.record;

import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vise.vim.interceptors.cache.ApiInterceptedContext;
import com.vmware.vise.vim.interceptors.cache.InterceptedContextCache;
import com.vmware.vise.vim.interceptors.converter.ApiConverterService;
import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.vapi.VapiInvocationContext;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApiRecordingServiceImpl implements ApiRecordingService {

   private final static Log _logger = LogFactory.getLog(ApiRecordingServiceImpl.class);

   /**
    * A forbidden list that contains this entry blocks every method of its type or service.
    */
   private final static String ALL_METHODS_FORBIDDEN = "*";
   private final InterceptedContextCache _cache;
   private final ApiConverterService _convertService;
   /**
    * Both forbidden maps are static but are assigned in the constructor, so the most recently
    * built instance sets the lists that every instance uses.
    */
   private static Map<String, List<String>> _forbiddenMethodsPerMoRefTypes;
   private static Map<String, List<String>> _forbiddenOperationsPerService;
   //to lookup service per service session id
   private final static Map<String, String> _serviceIdPerServiceSessionId =  new ConcurrentHashMap<>();
   /**
    * Filled with putIfAbsent in start and never cleared by stop. record uses it to turn a vapi
    * nodeUuid into a service name.
    */
   private final static Map<String, String> _serviceNamePerServiceGuid =  new ConcurrentHashMap<>();
   //to lookup client id per service session id
   private final static Map<String, String> _clientIdPerServiceSessionId = new ConcurrentHashMap<>();
   //to lookup websocket session per client id
   private final static Map<String, Session> _websocketSessionPerClientId = new ConcurrentHashMap<>();

   public ApiRecordingServiceImpl(ApiConverterService convertService,
                                  InterceptedContextCache cache,
                                  Map<String, List<String>> forbiddenMethodsPerMoRefTypes,
                                  Map<String, List<String>> forbiddenOperationsPerService) {
      Validate.notNull(forbiddenMethodsPerMoRefTypes);
      Validate.notNull(cache);
      Validate.notNull(convertService);

      _cache = cache;
      _convertService = convertService;
      _forbiddenMethodsPerMoRefTypes = forbiddenMethodsPerMoRefTypes;
      _forbiddenOperationsPerService = forbiddenOperationsPerService;
   }

   @Override
   public void start(String clientSessionId, List<ServiceInfo> serviceInfo) {
      // A cookie that is already mapped is rebound to the new client. For a given guid, the name
      // from the first start is kept.
      for (ServiceInfo info : serviceInfo) {
         if (info != null) {
            final String serviceSessionId = info.serviceSessionCookie;

            _clientIdPerServiceSessionId.put(serviceSessionId, clientSessionId);
            _serviceIdPerServiceSessionId.put(serviceSessionId, info.serviceGuid);
            _serviceNamePerServiceGuid.putIfAbsent(info.serviceGuid, info.serviceName);
         }
      }
   }

   @Override
   public void stop(String clientSessionId) {
      //remove the association
      _websocketSessionPerClientId.remove(clientSessionId);

      // The iterator of a ConcurrentHashMap is weakly consistent, so removing entries while
      // looping does not throw ConcurrentModificationException.
      for (Map.Entry<String, String> entry : _clientIdPerServiceSessionId.entrySet()) {
         String value = entry.getValue();
         if(clientSessionId.equals(value)) {
            String serviceSessionId = entry.getKey();
            _clientIdPerServiceSessionId.remove(serviceSessionId);
            _serviceIdPerServiceSessionId.remove(serviceSessionId);
         }
      }

      // Cached records are discarded unsent.
      removeRecordedObjects(clientSessionId);
   }

   @Override
   public boolean isInProgress(String clientSessionId) {
      Collection<String> clientSessionIds = _clientIdPerServiceSessionId.values();

      // The null check is needed because contains(null) on a ConcurrentHashMap values view throws
      // NullPointerException. Otherwise this is a linear scan for any service session that maps to
      // the client.
      return clientSessionId != null && clientSessionIds.contains(clientSessionId);
   }

   @Override
   public void record(Object context) {
      // A context of neither type passes the filter. However, no item is built for it, so the
      // check at the end drops it.
      if (context == null || !allowApiCallToBeCached(context)) {
         return;
      }

      ApiInterceptedContext item = null;
      String clientSessionId = null;

      if (isVmomiApiCall(context)) {
         String serviceSessionId = getServiceSessionIdFromInterceptedApiContext(context);

         // A vmomi call is recorded only if start registered the session id taken from its
         // binding.
         if (isInProgressFor(serviceSessionId)) {
            clientSessionId = getClientSessionIdPerServiceSessionId(serviceSessionId);

            // A vmomi item is keyed by service guid, while a vapi item is keyed by client session
            // id.
            item = new ApiInterceptedContext(_serviceIdPerServiceSessionId.get(
                  serviceSessionId), context);
         }
      } else if (isVapiApiCall(context)) {
         VapiInvocationContext vapiContext = (VapiInvocationContext) context;

         String nodeUuid = vapiContext.nodeUuid;
         if (nodeUuid != null) {
            // The context is changed here even when no recording is running. If the guid is
            // unknown, serviceUrl becomes null.
            vapiContext.serviceUrl = _serviceNamePerServiceGuid.get(nodeUuid);
         }

         clientSessionId = vapiContext.sessionId;

         if (isInProgress(clientSessionId)) {
            item = new ApiInterceptedContext(clientSessionId, context);
         }
      }

      if (clientSessionId == null || item == null) {
         return;
      }

      _cache.add(clientSessionId, item);

      // Exceeding the limit triggers an immediate flush of this client's batch.
      if (_cache.upperCacheLimitExceeded(clientSessionId)) {
         sendRecordedApiCallsToClient(clientSessionId);
      }
   }

   @Override
   public Collection<ApiInterceptedContext> getRecordedObjects(String sessionId) {
      return _cache.get(sessionId);
   }

   @Override
   public void removeRecordedObjects(String sessionId) {
      _cache.remove(sessionId);
   }

   @Override
   public void associateWebsocketSession(String clientId, Session session) {
      _websocketSessionPerClientId.put(clientId, session);
   }

   private void sendTextToClient(final String clientSessionId, String translatedCode) {
      // ConcurrentHashMap.get(null) would throw NullPointerException, so a null id returns early.
      if (clientSessionId == null) {
         return;
      }

      Session session = _websocketSessionPerClientId.get(clientSessionId);

      if (session == null) {
         _logger.error("[Vim-interceptors] Cannot send recorded data to client id: " + clientSessionId
               + " because no websocket connection is opened.");
         return;
      }

      // The send is asynchronous. If it fails, the client is stopped, which drops its mappings and
      // all cached records.
      session.getAsyncRemote().sendText(translatedCode, new SendHandler() {

         @Override
         public void onResult(SendResult result) {
            if (result.isOK() == false) {
               stop(clientSessionId);
               _logger.error("[Vim-interceptors] Error sending a message to websocket session: " +
                     session.getId() + " for client id: " + clientSessionId + "error: "
                     + result.getException());
            }
         }
      });
   }

   /**
    * For vmomi, the id comes from the binding's session, and it is null when there is no binding
    * or session. For vapi, the nodeUuid is returned.
    */
   private String getServiceSessionIdFromInterceptedApiContext(Object context) {
      if (isVmomiApiCall(context)) {
         InvocationContext vmomiContext = (InvocationContext) context;
         ProtocolBinding binding = vmomiContext.getBinding();

         if (binding != null) {
            com.vmware.vim.vmomi.client.common.Session session = binding.getSession();

            return session != null ? session.getId() : null;
         }
      } else if (isVapiApiCall(context)) {
         VapiInvocationContext vapiContext = (VapiInvocationContext) context;

         return vapiContext.nodeUuid;
      }

      return null;
   }

   private boolean allowApiCallToBeCached(Object context) {
      if (isVmomiApiCall(context)) {
         return allowApiCallToBeCached((InvocationContext) context);
      } else if (isVapiApiCall(context)) {
         return allowApiCallToBeCached((VapiInvocationContext) context);
      }
      return true;
   }

   private boolean allowApiCallToBeCached(InvocationContext vmomiContext) {
      if (_forbiddenMethodsPerMoRefTypes.isEmpty()) {
         return true;
      }

      // A type with no entry in the map yields a null list, so all of its methods are allowed.
      String moRefType = vmomiContext.getMoRef().getType();
      String methodName = vmomiContext.getMethod().getName();
      List<String> forbiddenMethods = _forbiddenMethodsPerMoRefTypes.get(moRefType);
      return isAllowedMethod(forbiddenMethods, methodName);
   }

   private boolean allowApiCallToBeCached(VapiInvocationContext vapiContext) {
      if (_forbiddenOperationsPerService.isEmpty()) {
         return true;
      }

      String serviceId = vapiContext.serviceId;
      String methodName = vapiContext.operationId;
      List<String> forbiddenMethods = _forbiddenOperationsPerService.get(serviceId);
      // When there is no exact match, the first key that prefixes the service id on a dot boundary
      // is used. For example, for id "a.b.c" and key "a.b", split gives ["", ".c"], and parts[1]
      // starts with "." so the list for "a.b" applies. For id "a.bc" the split gives ["", "c"],
      // which does not match.
      if (forbiddenMethods == null) {
         forbiddenMethods = Collections.emptyList();
         for (String forbiddenService : _forbiddenOperationsPerService.keySet()) {
            if (serviceId.startsWith(forbiddenService)) {
               String[] parts = serviceId.split(forbiddenService);
               if (parts.length > 1 && parts[1].startsWith(".")) {
                  forbiddenMethods = _forbiddenOperationsPerService.get(forbiddenService);
                  break;
               }
            }
         }
      }
      return isAllowedMethod(forbiddenMethods, methodName);
   }

   private boolean isAllowedMethod(List<String> forbiddenMethods, String methodName) {
      // A null or empty list allows everything. Otherwise a method is blocked by "*" or by its
      // exact name.
      return CollectionUtils.isEmpty(forbiddenMethods) ||
       (!forbiddenMethods.contains(ALL_METHODS_FORBIDDEN) && !forbiddenMethods.contains(methodName));
   }

   private void sendRecordedApiCallsToClient(String clientSessionId) {
      // The batch is taken out before it is sent, even when no websocket session exists, so an
      // unconnected client loses it. Calls recorded meanwhile stay for the next batch.
      Collection<Invocation> invocationContexts =
            _convertService.convert(_cache.take(clientSessionId));
      String recordedApiCallsAsString = _convertService.convertToJson(invocationContexts);

      sendTextToClient(clientSessionId, recordedApiCallsAsString);
   }

   private boolean isInProgressFor(String serviceSessionId) {
      // The null check avoids the NullPointerException that ConcurrentHashMap.containsKey(null)
      // would throw.
      return serviceSessionId != null && _clientIdPerServiceSessionId.containsKey(serviceSessionId);
   }

   private String getClientSessionIdPerServiceSessionId(String serviceSessionId) {
      return _clientIdPerServiceSessionId.get(serviceSessionId);
   }

   private boolean isVapiApiCall(Object context) {
      return context instanceof VapiInvocationContext;
   }

   private boolean isVmomiApiCall(Object context) {
      return context instanceof InvocationContext;
   }
}
