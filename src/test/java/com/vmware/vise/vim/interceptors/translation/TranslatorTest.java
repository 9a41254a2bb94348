/*
 * Records VMOMI and vAPI calls through the module's interceptor and provider, then translates each
 * client session's recording into one language and checks for script fragments with
 * assertContains. Each private helper records one kind of call: a data object argument, a managed
 * object array, an optional managed object, a calendar with a binary, or vAPI calls with strings,
 * lists and dynamic ids. Assertions match substrings, so other calls in the same recording may
 * surround each fragment.
 */
package com.vmware.vise.vim.interceptors.translation;

import static com.vmware.vise.vim.interceptors.ModuleCalls.WHEN;
import static com.vmware.vise.vim.interceptors.ModuleCalls.server;
import static com.vmware.vise.vim.interceptors.ModuleCalls.startRecording;
import static com.vmware.vise.vim.interceptors.ModuleCalls.struct;
import static com.vmware.vise.vim.interceptors.ModuleCalls.translateRecording;
import static com.vmware.vise.vim.interceptors.ModuleCalls.vapiCall;
import static com.vmware.vise.vim.interceptors.ModuleCalls.vmomiCall;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.interceptors.ModuleCalls.ConfigSpec;
import com.vmware.vise.vim.interceptors.ModuleCalls.Datacenter;
import com.vmware.vise.vim.interceptors.ModuleCalls.Folder;
import com.vmware.vise.vim.interceptors.ModuleCalls.VirtualMachine;
import com.vmware.vise.vim.interceptors.record.ServiceInfo;

import java.util.Arrays;

import org.junit.Test;

/**
 * The scripts each translator writes for recorded calls.
 */
public class TranslatorTest {

   private final ServiceInfo _server = server("guid-a");

   @Test
   public void powerCliWritesObjectsArraysAndNulls() {
      String clientSessionId = startRecording(_server);
      // Four calls go into one power-cli script: a ConfigSpec, a managed object array, an optional
      // host, and a secret argument with a null optional width.
      reconfigureVm();
      powerOnVms();
      powerOnVmOnHost();
      vmomiCall(_server, "VirtualMachine", "vm-1", VirtualMachine.class, "setScreenResolution",
            "hunter2", null);
      String script = translateRecording(clientSessionId, "power-cli");

      // A data object becomes New-Object of its type plus one assignment per property. Enums are
      // quoted names, binaries an @() array of unsigned bytes, and calendars are parsed from their
      // recorded text.
      assertContains(script, "$spec = New-Object VMware.Vim.ConfigSpec\n");
      assertContains(script, "$spec.PowerState = 'poweredOn'\n");
      assertContains(script, "$spec.Data = @(1, 255)\n");
      assertContains(script, "$spec.When = [System.DateTime]::Parse('12/17/2026 18:39:20')\n");
      // An array of managed object references is sized first, then each element is created and
      // given its Type and Value, all before the call on the Datacenter object.
      assertContains(script, "$vm = New-Object VMware.Vim.ManagedObjectReference[] (1)\n"
            + "$vm[0] = New-Object VMware.Vim.ManagedObjectReference\n"
            + "$vm[0].Type = 'VirtualMachine'\n"
            + "$vm[0].Value = 'vm-1'\n"
            + "$_this = Get-View -Id 'Datacenter-datacenter-2'\n"
            + "$_this.PowerOnMultiVM_Task($vm)\n");
      // The optional parameter named host is written as $hostParam, not $host.
      assertContains(script, "$hostParam = New-Object VMware.Vim.ManagedObjectReference\n");
      // The secret argument is passed by its variable, while the null optional width becomes
      // $null.
      assertContains(script, "$_this.SetScreenResolution($password, $null)\n");
   }

   @Test
   public void vroWritesDatesBinariesAndManagedObjectsButNoVapiCalls() {
      String clientSessionId = startRecording(_server);
      scheduleTask();
      powerOnVms();
      powerOnVapi(clientSessionId, "vm-1");
      String script = translateRecording(clientSessionId, "vro-workflow-javascript");

      // vro builds a Date from the calendar text and a plain array from the bytes. It finds each
      // managed object element through Server.findForType on the same host as managedObject.
      assertContains(script, "var when = new Date('12/17/2026 18:39:20');\n"
            + "var data = [1, 255];\n"
            + "managedObject.scheduleTask(when, data);   // VirtualMachine-vm-1\n");
      assertContains(script, "var vm = new Array();\n"
            + "vm[0] = Server.findForType(\"VC:VirtualMachine\", managedObject.vimHost.id + \"/vm-1\");\n");
      // The vAPI start call is not translated for vro, so its operation name never appears.
      assertFalse(script.contains("start("));
   }

   @Test
   public void pythonFindsManagedObjectsBuildsListsAndParsesDates() {
      String clientSessionId = startRecording(_server);
      powerOnVms();
      scheduleTask();
      String script = translateRecording(clientSessionId, "python");

      // Python parses the calendar text with an explicit month/day/year format.
      assertContains(script, "when = datetime.strptime('12/17/2026 18:39:20', '%m/%d/%Y %H:%M:%S')\n");
      // Each managed object element is looked up by its value with search_index.FindByUuid into
      // its own variable, vm_0. The list is then built from those variables.
      assertContains(script, "from pyVmomi import vim\n\n"
            + "#---------------PowerOnMultiVM_Task---------------\n"
            + "vm_0 = search_index.FindByUuid(None, \"vm-1\", True, True)   #SearchIndex\n"
            + "vm = [vm_0]\n"
            + "managedObject.PowerOnMultiVM_Task(vm)   # Datacenter-datacenter-2\n");
   }

   @Test
   public void goPointsToOptionalObjectsAndDatesAndSkipsVapiCalls() {
      String clientSessionId = startRecording(_server);
      reconfigureVm();
      powerOnVmOnHost();
      powerOnVms();
      powerOnVapi(clientSessionId, "vm-1");
      String script = translateRecording(clientSessionId, "go-lang");

      // Go wraps the parsed calendar text in types.NewTime.
      assertContains(script,
            "spec.When = types.NewTime(time.Parse(time.RFC3339, \"12/17/2026 18:39:20\"))\n");
      // The optional host is built as a pointer to a reference struct and set on the request.
      // Array elements are built as values and collected into a slice.
      assertContains(script, "var host = &types.ManagedObjectReference{}\n"
            + "host.Type = \"HostSystem\"\n"
            + "host.Value = \"host-9\"\n"
            + "var req = &types.PowerOnVM_Task{}\n"
            + "req.This = managedObject\n"
            + "req.Host = host\n"
            + "methods.PowerOnVM_Task(ctx, r, req) // VirtualMachine-vm-1\n");
      assertContains(script, "var vm_0 = types.ManagedObjectReference{}\n");
      assertContains(script, "var vm = []types.ManagedObjectReference{vm_0}\n");
      // Like vro, go leaves the vAPI call out.
      assertFalse(script.contains("start("));
   }

   @Test
   public void powerCliGetsVapiServicesAndKeepsTheIdPartOfIds() {
      String clientSessionId = startRecording(_server);
      // The vm id "vm-1:guid-a" is written as 'vm-1', keeping only the part before the colon. The
      // service is fetched by its id with Get-CisService.
      powerOnVapi(clientSessionId, "vm-1:guid-a");
      attachTags(clientSessionId);
      String script = translateRecording(clientSessionId, "power-cli");

      assertContains(script, "$vm = 'vm-1'\n"
            + "$_this = Get-CisService 'com.vmware.vcenter.vm.power'\n"
            + "$_this.start($vm)\n");
      // A dynamic id struct becomes a hashtable filled field by field. A list of strings becomes
      // an object array sized to its length, here 2.
      assertContains(script, "$object_id = @{}\n"
            + "$object_id.type = 'VirtualMachine'\n"
            + "$object_id.id = 'vm-1'\n"
            + "$tag_ids = New-Object object[] (2)\n"
            + "$tag_ids[0] = 'urn:tag:1'\n"
            + "$tag_ids[1] = 'urn:tag:2'\n");
   }

   @Test
   public void pythonCallsVapiServicesThroughTheirClientClasses() {
      String clientSessionId = startRecording(_server);
      attachTags(clientSessionId);
      String script = translateRecording(clientSessionId, "python");

      // Python imports each client class the call needs, the struct's DynamicId and the service's
      // TagAssociation. The service variable is named from the last part of the service id.
      assertContains(script, "from com.vmware.vapi.std_client import DynamicId\n"
            + "from com.vmware.cis.tagging_client import TagAssociation\n");
      assertContains(script, "object_id = com.vmware.vapi.std_client.DynamicId()\n"
            + "object_id.type = 'VirtualMachine'\n");
      // A list of two strings is written as a list of its element variables, tag_ids_0 and
      // tag_ids_1.
      assertContains(script, "tag_ids = [tag_ids_0,\ntag_ids_1]\n"
            + "tag_association_service = com.vmware.cis.tagging_client.TagAssociation(service_manager.stub_config)\n"
            + "tag_association_service.attach_multiple_tags_to_object(object_id, tag_ids)\n");
   }

   @Test
   public void powerCliConnectsToEachServerWhenTwoWereRecorded() {
      ServiceInfo otherServer = server("guid-b");
      // With two servers recorded in one session, the script defines Get-VcConnection before the
      // first call and routes the guid-b call through it with -Server.
      String clientSessionId = startRecording(_server, otherServer);
      vmomiCall(_server, "Folder", "group-v3", Folder.class, "createFolder", "Reports");
      vmomiCall(otherServer, "Folder", "group-v3", Folder.class, "createFolder", "Reports");
      String script = translateRecording(clientSessionId, "power-cli");

      assertContains(script, "function Get-VcConnection([string]$VcInstanceUuid) {\n");
      assertTrue(script.indexOf("Get-VcConnection([string]") < script.indexOf("CreateFolder"));
      assertContains(script,
            "$_this = Get-View -Id 'Folder-group-v3' -Server (Get-VcConnection -VcInstanceUuid 'guid-b')\n");
   }

   /**
    * ConfigSpec has a getter for each kind the translators handle: enum, binary, optional
    * calendar, secret and internal.
    */
   private void reconfigureVm() {
      vmomiCall(_server, "VirtualMachine", "vm-1", VirtualMachine.class, "reconfigVM_Task",
            new ConfigSpec());
   }

   /**
    * Powers on vm-1 on HostSystem host-9, filling the optional host parameter.
    */
   private void powerOnVmOnHost() {
      vmomiCall(_server, "VirtualMachine", "vm-1", VirtualMachine.class, "powerOnVM_Task",
            new ManagedObjectReference("HostSystem", "host-9", "guid-a"));
   }

   /**
    * The array is cast to Object so varargs passes it as a single argument rather than spreading
    * its elements.
    */
   private void powerOnVms() {
      vmomiCall(_server, "Datacenter", "datacenter-2", Datacenter.class, "powerOnMultiVM_Task",
            (Object) new ManagedObjectReference[] {
               new ManagedObjectReference("VirtualMachine", "vm-1", "guid-a")});
   }

   private void scheduleTask() {
      // WHEN and the bytes {1, -1} produce the calendar text and the 1, 255 byte list seen in the
      // scripts.
      vmomiCall(_server, "VirtualMachine", "vm-1", VirtualMachine.class, "scheduleTask", WHEN,
            new Binary(new byte[] {1, -1}));
   }

   private void powerOnVapi(String clientSessionId, String vm) {
      vapiCall(clientSessionId, _server, "com.vmware.vcenter.vm.power", "start",
            struct("operation-input", "vm", new StringValue(vm)));
   }

   private void attachTags(String clientSessionId) {
      // The struct lists tag_ids before object_id, but the scripts pass object_id first.
      ListValue tags = new ListValue(Arrays.<DataValue>asList(new StringValue("urn:tag:1"),
            new StringValue("urn:tag:2")));
      vapiCall(clientSessionId, _server, "com.vmware.cis.tagging.tag_association",
            "attach_multiple_tags_to_object", struct("operation-input", "tag_ids", tags,
                  "object_id", struct("com.vmware.vapi.std.dynamic_id",
                        "type", new StringValue("VirtualMachine"), "id", new StringValue("vm-1"))));
   }

   /**
    * The failure message shows both the expected fragment and the whole script, so the two can be
    * compared.
    */
   private static void assertContains(String script, String expected) {
      assertTrue("expected\n" + expected + "\nin\n" + script, script.contains(expected));
   }
}
