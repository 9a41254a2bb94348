package com.vmware.vise.vim.interceptors;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.internal;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.secret;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vise.vim.interceptors.record.ServiceInfo;
import com.vmware.vise.vim.interceptors.translation.ApiTranslationOptions;
import com.vmware.vise.vim.interceptors.vapi.VapiInvocationContext;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Test helper: the module's own Spring context, and calls made the way the host makes them.
 */
public final class ModuleCalls {

   /** 12/17/2026 18:39:20 in the default time zone. */
   public static final Calendar WHEN = new GregorianCalendar(2026, Calendar.DECEMBER, 17, 18, 39, 20);

   private static ApplicationContext _beans;

   /** Methods of the Folder managed object. */
   public interface Folder {
      ManagedObjectReference createFolder(String name);
   }

   /** Methods of the VirtualMachine managed object. */
   public interface VirtualMachine {
      ManagedObjectReference reconfigVM_Task(ConfigSpec spec);

      ManagedObjectReference powerOnVM_Task(@optional ManagedObjectReference host);

      void powerOffVM_Task();

      void setScreenResolution(@secret String password, @optional Integer width);

      void scheduleTask(Calendar when, Binary data);

      @internal
      void reloadInternal();
   }

   /** Methods of the Datacenter managed object. */
   public interface Datacenter {
      ManagedObjectReference powerOnMultiVM_Task(ManagedObjectReference[] vm);
   }

   /** Methods of the PropertyCollector managed object. */
   public interface PropertyCollector {
      Object[] retrieveContents(String[] specSet);
   }

   /** An enumeration of the binding. */
   public enum PowerState {
      poweredOn, poweredOff
   }

   /** A data object of the binding. */
   public static class ConfigSpec {
      public String annotation = "for tests";

      public String getName() {
         return "vm-spec";
      }

      public PowerState getPowerState() {
         return PowerState.poweredOn;
      }

      public Binary getData() {
         return new Binary(new byte[] {1, -1});
      }

      @optional
      public Calendar getWhen() {
         return WHEN;
      }

      @secret
      public String getPassword() {
         return "p4ssw0rd";
      }

      @internal
      public String getInternalKey() {
         return "internal-key";
      }

      public String getChangeVersion() {
         return "42";
      }
   }

   private ModuleCalls() {
   }

   /**
    * @return the beans created and joined by the module's own Spring context
    */
   public static synchronized ApplicationContext beans() {
      if (_beans == null) {
         _beans = new FileSystemXmlApplicationContext(
               "file:src/main/webapp/WEB-INF/applicationContext.xml");
      }
      return _beans;
   }

   /**
    * @return the code capture service of the module's Spring context
    */
   public static CodeCaptureService codeCapture() {
      return beans().getBean(CodeCaptureService.class);
   }

   /**
    * @param serverGuid the guid of the server
    * @return a server session of the host on that server
    */
   public static ServiceInfo server(String serverGuid) {
      ServiceInfo server = new ServiceInfo();
      server.serviceSessionCookie = UUID.randomUUID().toString();
      server.serviceGuid = serverGuid;
      server.serviceName = "https://" + serverGuid + "/api";
      return server;
   }

   /**
    * Starts recording a new client session on the given servers.
    * @return the client session id
    */
   public static String startRecording(ServiceInfo... servers) {
      String clientSessionId = UUID.randomUUID().toString();
      codeCapture().start(clientSessionId, Arrays.asList(servers));
      return clientSessionId;
   }

   /**
    * Passes a VMOMI call through the module's interceptor, as the host's vmomi client does.
    */
   public static void vmomiCall(ServiceInfo server, String moType, String moValue,
         Class<?> moInterface, String methodName, Object... args) {
      beans().getBean(ApiRecordingInterceptorProvider.class).getVmomiRecordingInterceptor()
            .beginInvocation(vmomiContext(server, moType, moValue, moInterface, methodName, args));
   }

   /**
    * @return the context of a VMOMI call made in the server session
    */
   public static InvocationContext vmomiContext(ServiceInfo server, String moType,
         String moValue, Class<?> moInterface, String methodName, Object... args) {
      Method method = null;
      for (Method candidate : moInterface.getMethods()) {
         if (candidate.getName().equals(methodName)) {
            method = candidate;
         }
      }
      return new InvocationContext(new ProtocolBinding(new Session(server.serviceSessionCookie)),
            new ManagedObjectReference(moType, moValue, server.serviceGuid),
            new ManagedMethod(method), args);
   }

   /**
    * Passes a vAPI call through the module's provider, as the host's vAPI layer does.
    */
   public static void vapiCall(String clientSessionId, ServiceInfo server, String serviceId,
         String operationId, StructValue input) {
      beans().getBean(VapiRecordingApiProvider.class)
            .invoke(vapiContext(clientSessionId, server, serviceId, operationId, input));
   }

   /**
    * @return the context of a vAPI call of the client session on the server
    */
   public static VapiInvocationContext vapiContext(String clientSessionId, ServiceInfo server,
         String serviceId, String operationId, StructValue input) {
      VapiInvocationContext context = new VapiInvocationContext();
      context.sessionId = clientSessionId;
      context.nodeUuid = server.serviceGuid;
      context.serviceId = serviceId;
      context.operationId = operationId;
      context.input = input;
      return context;
   }

   /**
    * @param name the structure name
    * @param fields field names and values, in turn
    * @return the structure
    */
   public static StructValue struct(String name, Object... fields) {
      Map<String, DataValue> fieldValues = new LinkedHashMap<>();
      for (int i = 0; i < fields.length; i += 2) {
         fieldValues.put((String) fields[i], (DataValue) fields[i + 1]);
      }
      return new StructValue(name, fieldValues);
   }

   /**
    * Retrieves the client session's recording and translates it, as the host's UI does.
    */
   public static String translateRecording(String clientSessionId, String language) {
      ApiTranslationOptions options = new ApiTranslationOptions();
      options.language = language;
      return codeCapture().translateRecordedApiCalls(clientSessionId,
            codeCapture().retrieveRecordedData(clientSessionId), options);
   }
}
