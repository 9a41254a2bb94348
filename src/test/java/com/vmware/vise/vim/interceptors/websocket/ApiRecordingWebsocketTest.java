/*
 * Starts the web application in an embedded Tomcat on a free port. It starts recording for a new
 * client session and connects a browser WebSocket to /codecapture. Calls are fed through the vmomi
 * recording interceptor until a batch is pushed. The test checks that the pushed batch holds every
 * call of one round and leaves nothing recorded. It then closes the socket and waits for recording
 * to end.
 */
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
import com.vmware.vise.vim.interceptors.host.CodeCaptureHost;
import com.vmware.vise.vim.interceptors.record.ServiceInfo;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.Session;

import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * The /codecapture endpoint, in the web application as a servlet container runs it.
 */
public class ApiRecordingWebsocketTest {

   private final Tomcat _tomcat = new Tomcat();

   /**
    * Stopping and then destroying the server releases its connector and threads between tests.
    */
   @After
   public void stopTomcat() throws Exception {
      _tomcat.stop();
      _tomcat.destroy();
   }

   @Test
   public void pushesEachFullBatchToTheBrowserAndStopsRecordingWhenItCloses() throws Exception {
      // Port 0 makes the connector bind any free port; the real port is read back from the
      // connector when the browser connects.
      WebApplicationContext beans = CodeCaptureHost.startWebapp(_tomcat, 0);
      CodeCaptureService codeCapture = beans.getBean(CodeCaptureService.class);
      InvocationInterceptor interceptor =
            beans.getBean(ApiRecordingInterceptorProvider.class).getVmomiRecordingInterceptor();

      ServiceInfo server = server("guid-a");
      String clientSessionId = UUID.randomUUID().toString();
      // Recording must be started for the session before the browser connects with the same id.
      codeCapture.start(clientSessionId, Collections.singletonList(server));
      BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
      Session socket = CodeCaptureHost.connectBrowser(_tomcat.getConnector().getLocalPort(),
            clientSessionId, pushed::add);

      // the endpoint takes the id on a thread of its own: a batch recorded before is not sent
      String batch = null;
      // Each attempt records a fresh round of calls and waits up to one second for a push, for at
      // most twenty attempts.
      for (int attempt = 0; batch == null && attempt < 20; attempt++) {
         // The bounds are inclusive, so each round makes 101 calls, which is the batch size
         // asserted below.
         for (int call = 0; call <= 100; call++) {
            interceptor.beginInvocation(vmomiContext(server, "Folder", "group-v3", Folder.class,
                  "createFolder", "folder-" + call));
         }
         batch = pushed.poll(1, TimeUnit.SECONDS);
      }
      assertEquals(101, new ObjectMapper().readTree(batch).size());
      // After the push the session's recorded data is an empty JSON array, so pushing a batch
      // drains what was recorded.
      assertEquals("[]", codeCapture.retrieveRecordedData(clientSessionId));

      socket.close();
      // The close is handled asynchronously, so the loop polls every 100 ms for up to about 5
      // seconds until recording stops.
      for (int wait = 0; codeCapture.isInProgress(clientSessionId) && wait < 50; wait++) {
         Thread.sleep(100);
      }
      assertFalse(codeCapture.isInProgress(clientSessionId));
   }
}
