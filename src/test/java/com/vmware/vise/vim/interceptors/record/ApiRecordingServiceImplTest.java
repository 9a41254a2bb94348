/*
 * Builds its own ApiRecordingServiceImpl around the module's converter service, with forbidden
 * VMOMI methods keyed by managed object type and forbidden vAPI operations keyed by service id. It
 * starts one client session on one server and checks which calls record adds to that session.
 * Recorded calls are read back as ApiInterceptedContext objects holding either a VMOMI
 * InvocationContext or a VapiInvocationContext. The last test wraps the converter to observe when
 * a full cache is handed to conversion.
 */
package com.vmware.vise.vim.interceptors.record;

import static com.vmware.vise.vim.interceptors.ModuleCalls.beans;
import static com.vmware.vise.vim.interceptors.ModuleCalls.server;
import static com.vmware.vise.vim.interceptors.ModuleCalls.struct;
import static com.vmware.vise.vim.interceptors.ModuleCalls.vapiContext;
import static com.vmware.vise.vim.interceptors.ModuleCalls.vmomiContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vise.vim.interceptors.ModuleCalls.PropertyCollector;
import com.vmware.vise.vim.interceptors.ModuleCalls.VirtualMachine;
import com.vmware.vise.vim.interceptors.cache.ApiInterceptedContext;
import com.vmware.vise.vim.interceptors.cache.InterceptedContextCache;
import com.vmware.vise.vim.interceptors.converter.ApiConverterService;
import com.vmware.vise.vim.interceptors.converter.ApiConverterServiceImpl;
import com.vmware.vise.vim.interceptors.converter.VapiConverter;
import com.vmware.vise.vim.interceptors.converter.VmomiConverter;
import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.vapi.VapiInvocationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/**
 * Which calls {@link ApiRecordingServiceImpl} records.
 */
public class ApiRecordingServiceImplTest {

   private final ServiceInfo _server = server("guid-a");
   /**
    * A random id keeps this session apart from other tests using the shared Spring context.
    */
   private final String _clientSessionId = UUID.randomUUID().toString();
   private ApiRecordingService _recording;

   @Before
   public void startRecording() {
      Map<String, List<String>> forbiddenMethods = new HashMap<>();
      // "*" forbids every method of the type, or every operation of the service; a named method
      // forbids only that one.
      forbiddenMethods.put("PropertyCollector", Collections.singletonList("*"));
      forbiddenMethods.put("VirtualMachine", Collections.singletonList("powerOffVM_Task"));
      Map<String, List<String>> forbiddenOperations = new HashMap<>();
      forbiddenOperations.put("com.vmware.cis.session", Collections.singletonList("*"));
      // These tests never fill a cache of 100, so recorded contexts stay unconverted and can be
      // read back.
      _recording = new ApiRecordingServiceImpl(beans().getBean(ApiConverterService.class),
            new InterceptedContextCache(100), forbiddenMethods, forbiddenOperations);
      _recording.start(_clientSessionId, Collections.singletonList(_server));
   }

   @Test
   public void dropsVmomiCallsOfForbiddenTypesAndMethods() {
      // The array is cast to Object so varargs passes it as one argument. Both forbidden calls are
      // dropped silently, leaving only the permitted powerOnVM_Task.
      _recording.record(vmomiContext(_server, "PropertyCollector", "propertyCollector",
            PropertyCollector.class, "retrieveContents", (Object) new String[0]));
      _recording.record(vmomiContext(_server, "VirtualMachine", "vm-1", VirtualMachine.class,
            "powerOffVM_Task"));
      _recording.record(powerOn());
      assertEquals(Arrays.asList("powerOnVM_Task"), recordedNames());
   }

   @Test
   public void dropsVapiOperationsOfForbiddenServicesAndTheServicesUnderThem() {
      // A forbidden service id also covers ids nested under it after a dot, such as session.token.
      // It does not cover ids that merely begin with the same text, such as sessions.
      for (String serviceId : Arrays.asList("com.vmware.cis.session",
            "com.vmware.cis.session.token", "com.vmware.cis.sessions")) {
         _recording.record(vapiContext(_clientSessionId, _server, serviceId, "create",
               struct("operation-input")));
      }
      assertEquals(Arrays.asList("com.vmware.cis.sessions"), recordedNames());
   }

   @Test
   public void recordsNoCallOfASessionThatWasNotStarted() {
      // Same guid but a new random session cookie, so the call belongs to no started server
      // session.
      ServiceInfo otherServer = server("guid-a");
      _recording.record(vmomiContext(otherServer, "VirtualMachine", "vm-1", VirtualMachine.class,
            "powerOnVM_Task", (Object) null));
      InvocationContext withoutSession = powerOn();
      // A binding with no session, and a vAPI call from another client session id, are ignored as
      // well.
      _recording.record(new InvocationContext(new ProtocolBinding(null),
            new ManagedObjectReference("VirtualMachine", "vm-1", "guid-a"),
            withoutSession.getMethod(), withoutSession.getArgs()));
      _recording.record(vapiContext(UUID.randomUUID().toString(), _server,
            "com.vmware.vcenter.vm.power", "start", struct("operation-input")));
      // With nothing recorded the session has no entry at all, so null comes back rather than an
      // empty collection.
      assertNull(_recording.getRecordedObjects(_clientSessionId));
   }

   @Test
   public void keepsACallRecordedWhileAFullBatchIsConvertedAndConvertsEachCallOnce() {
      List<Integer> batchSizes = new ArrayList<>();
      // The converter subclass logs each batch size and, during the first batch only, records one
      // more call, as if another request arrived mid-conversion.
      _recording = new ApiRecordingServiceImpl(new ApiConverterServiceImpl(
            beans().getBean(VmomiConverter.class), beans().getBean(VapiConverter.class)) {
         @Override
         public Collection<Invocation> convert(Collection<ApiInterceptedContext> contexts) {
            batchSizes.add(contexts.size());
            if (batchSizes.size() == 1) {
               // another call of the client session is recorded meanwhile
               _recording.record(powerOn());
            }
            return super.convert(contexts);
         }
      }, new InterceptedContextCache(2), new HashMap<>(), new HashMap<>());

      // Once the third call exceeds the cache's capacity of 2, all three cached contexts go to
      // conversion in one batch. The call recorded inside that conversion is not added to it and
      // stays cached, so the size list is [3] and one name remains.
      for (int call = 0; call < 3; call++) {
         _recording.record(powerOn());
      }
      assertEquals(Arrays.asList(3), batchSizes);
      assertEquals(Arrays.asList("powerOnVM_Task"), recordedNames());
   }

   /**
    * A power-on of vm-1 with a null host in the started server session, permitted by both
    * forbidden maps.
    */
   private InvocationContext powerOn() {
      return vmomiContext(_server, "VirtualMachine", "vm-1", VirtualMachine.class,
            "powerOnVM_Task", (Object) null);
   }

   /**
    * Names each recorded context by its VMOMI method name or, for vAPI, by its service id.
    */
   private List<String> recordedNames() {
      List<String> names = new ArrayList<>();
      for (ApiInterceptedContext recorded : _recording.getRecordedObjects(_clientSessionId)) {
         Object context = recorded.getContext();
         names.add(context instanceof InvocationContext
               ? ((InvocationContext) context).getMethod().getName()
               : ((VapiInvocationContext) context).serviceId);
      }
      return names;
   }
}
