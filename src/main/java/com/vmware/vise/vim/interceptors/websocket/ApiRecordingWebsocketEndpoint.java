/*
 * Links each client's websocket session to the recording service, so recording follows the
 * socket's lifetime. On open, a text handler waits for the client to send its session id. It
 * stores the pair in a static map that all endpoint instances share and passes the pair to the
 * recording service. On close or error, the map entry for that socket is removed and the recording
 * service is told to stop for the client id it held.
 */
package com.vmware.vise.vim.interceptors.websocket;

import com.vmware.vise.vim.interceptors.record.ApiRecordingService;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * Strictly receives a string message which is the client session id.
 *
 */
public class ApiRecordingWebsocketEndpoint extends Endpoint {

   private final ApiRecordingService _recordingService;

   private static Map<String, Session> _websocketSessionPerClientId = new ConcurrentHashMap<String, Session>();

   public ApiRecordingWebsocketEndpoint(ApiRecordingService recordingService) {
      _recordingService = recordingService;
   }

   @Override
   public void onOpen(final Session session, EndpointConfig config) {
      session.addMessageHandler(new MessageHandler.Whole<String>() {
         @Override
         public void onMessage(String clientSessionId) {
            // If the same client id arrives again, the newer session replaces the older one.
            _websocketSessionPerClientId.put(clientSessionId, session);
            _recordingService.associateWebsocketSession(clientSessionId, session);
         }
      });
   }

   @Override
   public void onClose(Session session, CloseReason closeReason) {
      String clientSessionId = clean(session);
      _recordingService.stop(clientSessionId);
   }

   @Override
   public void onError(Session session, Throwable throwable) {
      String clientSessionId = clean(session);
      _recordingService.stop(clientSessionId);
   }

   /**
    * Matches by session id and removes only the first matching entry. Returns null if the socket
    * never sent a client id, and callers pass that null on to stop.
    */
   private String clean(Session session) {
      Iterator<Map.Entry<String, Session>> iterator = _websocketSessionPerClientId.entrySet().iterator();
      while (iterator.hasNext()) {
         Map.Entry<String, Session> entry = iterator.next();
         if (session.getId().equals(entry.getValue().getId())) {
            String clientSessionId = entry.getKey();
            iterator.remove();
            return clientSessionId;
         }
      }
      return null;
   }
}
