/*
 * Registers the recording websocket endpoint at /codecapture when the servlet context starts. It
 * reads the ServerContainer that the server stores under the standard context attribute. It then
 * adds an endpoint config whose configurator takes the endpoint from the Spring context. A
 * DeploymentException is logged, not rethrown, so the web application still starts without the
 * endpoint. Shutting down the context only logs.
 */
package com.vmware.vise.vim.interceptors.websocket;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApiRecordingWebsocketInitializer implements ServletContextListener {

   private final Log _logger = LogFactory.getLog(ApiRecordingWebsocketInitializer.class);

   // std java feature to access the websocket server container added by the server on startup
   private static final String SERVER_CONTAINER_ATTRIBUTE = "javax.websocket.server.ServerContainer";

   private static final String CODECAPTURE_ENDPOINT = "/codecapture";

   @Override
   public void contextInitialized(ServletContextEvent servletContextEvent) {
      ServletContext servletContext = servletContextEvent.getServletContext();
      ServerContainer serverContainer = (ServerContainer) servletContext.getAttribute(SERVER_CONTAINER_ATTRIBUTE);
      try {
         // The custom configurator is needed because the endpoint has no no-argument constructor.
         // It must receive its ApiRecordingService, which the Spring bean already has.
         serverContainer.addEndpoint(ServerEndpointConfig.Builder.create(ApiRecordingWebsocketEndpoint.class, CODECAPTURE_ENDPOINT).configurator(
               new ApiRecordingWebsocketConfigurator()).build());
         _logger.info("Vim interceptors websocket endpoint is registered.");
      } catch (DeploymentException e) {
         _logger.error("Failed to initialize the websocket endpoint for vim interceptors.", e);
      }
   }

   @Override
   public void contextDestroyed(ServletContextEvent servletContextEvent) {
      _logger.info("Vim interceptors websocket endpoint was destroyed.");
   }

}
