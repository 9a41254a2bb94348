/*
 * Stand-in for the host web client that loads this module; it does the host's part and no more.
 * It runs the web application (src/main/webapp with the module's classes) in embedded Tomcat on
 * localhost, starts recording for one client session, acts as that session's browser on the
 * /codecapture websocket, passes a few VMOMI calls and one vAPI call to the module as the host's
 * vmomi client and vAPI layer would, prints the recording and its translations, then stops
 * recording and Tomcat.
 *
 * Arguments: the translation languages (default power-cli). Properties: port (default 0, any free
 * port).
 */
package com.vmware.vise.vim.interceptors.host;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.secret;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vise.vim.interceptors.ApiRecordingInterceptorProvider;
import com.vmware.vise.vim.interceptors.CodeCaptureService;
import com.vmware.vise.vim.interceptors.VapiRecordingApiProvider;
import com.vmware.vise.vim.interceptors.record.ServiceInfo;
import com.vmware.vise.vim.interceptors.translation.ApiTranslationOptions;
import com.vmware.vise.vim.interceptors.translation.SupportedTranslationLanguages;
import com.vmware.vise.vim.interceptors.vapi.VapiInvocationContext;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class CodeCaptureHost {

   /** Methods of the Folder managed object. */
   public interface Folder {
      ManagedObjectReference createFolder(String name);
   }

   /** Methods of the Datacenter managed object. */
   public interface Datacenter {
      ManagedObjectReference powerOnMultiVM_Task(ManagedObjectReference[] vm,
            @optional OptionValue[] option);
   }

   /** Methods of the HostLocalAccountManager managed object. */
   public interface HostLocalAccountManager {
      void changePassword(String user, @secret String oldPassword, @secret String newPassword);
   }

   public static void main(String[] args) throws Exception {
      List<String> languages = args.length > 0 ? Arrays.asList(args)
            : Collections.singletonList(SupportedTranslationLanguages.POWER_CLI.getLanguage());

      Tomcat tomcat = new Tomcat();
      WebApplicationContext beans = startWebapp(tomcat, Integer.getInteger("port", 0));
      try {
         run(beans, tomcat.getConnector().getLocalPort(), languages);
      } finally {
         tomcat.stop();
         tomcat.destroy();
      }
   }

   /**
    * Runs the web application in the given Tomcat on localhost, as the host's container does.
    * @param tomcat the Tomcat to run it in; the caller stops it
    * @param port the port, or 0 for any free port
    * @return the beans of the web application's Spring context
    */
   public static WebApplicationContext startWebapp(Tomcat tomcat, int port) throws Exception {
      tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
      tomcat.setPort(port);
      tomcat.getConnector().setProperty("address", "localhost");
      tomcat.setAddDefaultWebXmlToWebapp(false);
      Context webapp = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
      webapp.setParentClassLoader(CodeCaptureHost.class.getClassLoader());
      // the container's default servlet, without which no request reaches the websocket filter
      Tomcat.addServlet(webapp, "default", new DefaultServlet());
      webapp.addServletMappingDecoded("/", "default");
      tomcat.start();
      return WebApplicationContextUtils.getRequiredWebApplicationContext(
            webapp.getServletContext());
   }

   /**
    * Connects to /codecapture as the browser of a client session and sends it the session id.
    * @param port the port of the web application
    * @param clientSessionId the client session id
    * @param onPush receives each batch of recorded calls pushed to the browser
    * @return the browser's socket
    */
   public static Session connectBrowser(int port, String clientSessionId,
         MessageHandler.Whole<String> onPush) throws Exception {
      // Tomcat's client takes 8 KiB messages unless told more
      WebSocketContainer browser = ContainerProvider.getWebSocketContainer();
      browser.setDefaultMaxTextMessageBufferSize(1 << 20);
      Session socket = browser.connectToServer(new Endpoint() {
         @Override
         public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(String.class, onPush);
         }
      }, ClientEndpointConfig.Builder.create().build(),
            URI.create("ws://localhost:" + port + "/codecapture"));
      socket.getBasicRemote().sendText(clientSessionId);
      return socket;
   }

   private static void run(WebApplicationContext beans, int port, List<String> languages)
         throws Exception {
      CodeCaptureService codeCapture = beans.getBean(CodeCaptureService.class);
      InvocationInterceptor vmomiInterceptor =
            beans.getBean(ApiRecordingInterceptorProvider.class).getVmomiRecordingInterceptor();
      VapiRecordingApiProvider vapiProvider = beans.getBean(VapiRecordingApiProvider.class);

      String clientSessionId = UUID.randomUUID().toString();
      ServiceInfo service = new ServiceInfo();
      service.serviceSessionCookie = UUID.randomUUID().toString();
      service.serviceGuid = UUID.randomUUID().toString();
      service.serviceName = "https://localhost/api";
      System.out.println("Recording started: "
            + codeCapture.start(clientSessionId, Collections.singletonList(service)));
      Session socket = connectBrowser(port, clientSessionId,
            recordedCalls -> System.out.println("Pushed to the browser: " + recordedCalls));

      // the host's vmomi client
      ProtocolBinding binding = new ProtocolBinding(
            new com.vmware.vim.vmomi.client.common.Session(service.serviceSessionCookie));
      String guid = service.serviceGuid;
      invoke(vmomiInterceptor, binding, new ManagedObjectReference("Folder", "group-v3", guid),
            Folder.class.getMethod("createFolder", String.class), "Capture demo");
      invoke(vmomiInterceptor, binding,
            new ManagedObjectReference("Datacenter", "datacenter-2", guid),
            Datacenter.class.getMethod("powerOnMultiVM_Task", ManagedObjectReference[].class,
                  OptionValue[].class),
            new ManagedObjectReference[] {new ManagedObjectReference("VirtualMachine", "vm-42", guid),
                  new ManagedObjectReference("VirtualMachine", "vm-43", guid)},
            new OptionValue[] {new OptionValue("OverrideAutomationLevel", "true")});
      invoke(vmomiInterceptor, binding,
            new ManagedObjectReference("HostLocalAccountManager", "ha-localacctmgr", guid),
            HostLocalAccountManager.class.getMethod("changePassword", String.class, String.class,
                  String.class),
            "root", "old-secret", "new-secret");

      // the host's vAPI layer
      VapiInvocationContext vapiCall = new VapiInvocationContext();
      vapiCall.sessionId = clientSessionId;
      vapiCall.nodeUuid = service.serviceGuid;
      vapiCall.serviceId = "com.vmware.cis.tagging.tag_association";
      vapiCall.operationId = "attach";
      Map<String, DataValue> objectId = new LinkedHashMap<>();
      objectId.put("type", new StringValue("VirtualMachine"));
      objectId.put("id", new StringValue("vm-42"));
      Map<String, DataValue> input = new LinkedHashMap<>();
      input.put("object_id", new StructValue("com.vmware.vapi.std.dynamic_id", objectId));
      input.put("tag_id", new StringValue("urn:vmomi:InventoryServiceTag:1:GLOBAL"));
      vapiCall.input = new StructValue("operation-input", input);
      vapiProvider.invoke(vapiCall);

      String recordedCalls = codeCapture.retrieveRecordedData(clientSessionId);
      System.out.println("Recorded calls:\n" + recordedCalls);
      for (String language : languages) {
         ApiTranslationOptions options = new ApiTranslationOptions();
         options.language = language;
         System.out.println("\nTranslation to " + language + ":\n"
               + codeCapture.translateRecordedApiCalls(clientSessionId, recordedCalls, options));
      }

      System.out.println("\nRecording stopped: " + codeCapture.stop(clientSessionId));
      socket.close();
   }

   private static void invoke(InvocationInterceptor interceptor, ProtocolBinding binding,
         ManagedObjectReference moRef, Method method, Object... args) {
      InvocationContext call = new InvocationContext(binding, moRef, new ManagedMethod(method), args);
      interceptor.beginInvocation(call);
      interceptor.completeInvocation(call, true);
   }
}
