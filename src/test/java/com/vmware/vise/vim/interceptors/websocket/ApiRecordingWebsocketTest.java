package com.vmware.vise.vim.interceptors.websocket;

import static com.vmware.vise.vim.interceptors.ModuleCalls.server;
import static com.vmware.vise.vim.interceptors.ModuleCalls.vmomiContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vise.vim.interceptors.ApiRecordingInterceptorProvider;
import com.vmware.vise.vim.interceptors.CodeCaptureService;
import com.vmware.vise.vim.interceptors.ModuleCalls.Folder;
import com.vmware.vise.vim.interceptors.record.ServiceInfo;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The /codecapture endpoint, in the web application as a servlet container runs it.
 */
public class ApiRecordingWebsocketTest {

   private final Tomcat _tomcat = new Tomcat();

   @After
   public void stopTomcat() throws Exception {
      _tomcat.stop();
      _tomcat.destroy();
   }

   @Test
   public void pushesEachFullBatchToTheBrowserAndStopsRecordingWhenItCloses() throws Exception {
      _tomcat.setBaseDir(new File("target/tomcat-test").getAbsolutePath());
      _tomcat.setPort(0);
      _tomcat.getConnector().setProperty("address", "localhost");
      _tomcat.setAddDefaultWebXmlToWebapp(false);
      Context webapp = _tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
      webapp.setParentClassLoader(getClass().getClassLoader());
      Tomcat.addServlet(webapp, "default", new DefaultServlet());
      webapp.addServletMappingDecoded("/", "default");
      _tomcat.start();
      WebApplicationContext beans =
            WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
      CodeCaptureService codeCapture = beans.getBean(CodeCaptureService.class);
      InvocationInterceptor interceptor =
            beans.getBean(ApiRecordingInterceptorProvider.class).getVmomiRecordingInterceptor();

      ServiceInfo server = server("guid-a");
      String clientSessionId = UUID.randomUUID().toString();
      codeCapture.start(clientSessionId, Collections.singletonList(server));
      final BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
      WebSocketContainer browser = ContainerProvider.getWebSocketContainer();
      browser.setDefaultMaxTextMessageBufferSize(1 << 20);
      Session socket = browser.connectToServer(new Endpoint() {
         @Override
         public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(new MessageHandler.Whole<String>() {
               @Override
               public void onMessage(String message) {
                  pushed.add(message);
               }
            });
         }
      }, ClientEndpointConfig.Builder.create().build(),
            URI.create("ws://localhost:" + _tomcat.getConnector().getLocalPort() + "/codecapture"));
      socket.getBasicRemote().sendText(clientSessionId);

      // the endpoint takes the id on a thread of its own: a batch recorded before is not sent
      String batch = null;
      for (int attempt = 0; batch == null && attempt < 20; attempt++) {
         for (int call = 0; call <= 100; call++) {
            interceptor.beginInvocation(vmomiContext(server, "Folder", "group-v3", Folder.class,
                  "createFolder", "folder-" + call));
         }
         batch = pushed.poll(1, TimeUnit.SECONDS);
      }
      assertEquals(101, new ObjectMapper().readTree(batch).size());
      assertEquals("[]", codeCapture.retrieveRecordedData(clientSessionId));

      socket.close();
      for (int wait = 0; codeCapture.isInProgress(clientSessionId) && wait < 50; wait++) {
         Thread.sleep(100);
      }
      assertFalse(codeCapture.isInProgress(clientSessionId));
   }
}
