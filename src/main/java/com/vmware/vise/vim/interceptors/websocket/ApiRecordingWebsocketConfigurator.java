package com.vmware.vise.vim.interceptors.websocket;

import javax.websocket.server.ServerEndpointConfig;

import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.ContextLoader;

/**
 * Supplies the endpoint instance registered as a bean in the current
 * Spring web application context instead of creating a new one.
 */
public class ApiRecordingWebsocketConfigurator extends ServerEndpointConfig.Configurator {

   @Override
   @SuppressWarnings("unchecked")
   public <T> T getEndpointInstance(Class<T> endpointClass)
         throws InstantiationException {
      ApplicationContext wac = ContextLoader.getCurrentWebApplicationContext();
      if (wac != null) {
         String beanName = ClassUtils.getShortNameAsProperty(ApiRecordingWebsocketEndpoint.class);
         if (wac.containsBean(beanName)) {
            return (T) wac.getBean(beanName);
         }
      }
      throw new InstantiationException("[Vim-interceptors] Cannot instantiate websocket endpoint.");
   }

}
