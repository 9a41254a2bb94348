/*
 * Drives the code capture service bean end to end through the shared Spring context of
 * ModuleCalls. Each test starts recording a fresh client session on one server, then pushes VMOMI
 * calls through the recording interceptor or vAPI calls through the recording provider. It then
 * reads the recording back as JSON or translates it to a script. The order start, record,
 * retrieve, translate matters, because stopping or translating discards what was recorded. Every
 * test uses a new random client session id, so the tests share the context but not their
 * recordings.
 */
package com.vmware.vise.vim.interceptors;

import static com.vmware.vise.vim.interceptors.ModuleCalls.codeCapture;
import static com.vmware.vise.vim.interceptors.ModuleCalls.server;
import static com.vmware.vise.vim.interceptors.ModuleCalls.startRecording;
import static com.vmware.vise.vim.interceptors.ModuleCalls.struct;
import static com.vmware.vise.vim.interceptors.ModuleCalls.translateRecording;
import static com.vmware.vise.vim.interceptors.ModuleCalls.vapiCall;
import static com.vmware.vise.vim.interceptors.ModuleCalls.vmomiCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vapi.data.StringValue;
import com.vmware.vise.vim.interceptors.ModuleCalls.Folder;
import com.vmware.vise.vim.interceptors.ModuleCalls.VirtualMachine;
import com.vmware.vise.vim.interceptors.record.ServiceInfo;
import com.vmware.vise.vim.interceptors.translation.ApiTranslationOptions;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

/**
 * What {@link CodeCaptureService} does, through the module's own Spring context.
 */
public class CodeCaptureServiceTest {

   /**
    * Every translation, even one with no calls in it, is wrapped between this banner and END. So
    * an empty or unparsable recording still comes back as START + END rather than an empty string.
    */
   private static final String START = "#----------------- Start of code capture -----------------\n\n";
   private static final String END = "\n#----------------- End of code capture -----------------";

   /**
    * JUnit builds a new instance per test, so each test gets its own random server session cookie
    * on the same server guid. Only calls carrying that cookie belong to the started session.
    */
   private final ServiceInfo _server = server("guid-a");

   @Test
   public void startRecordsANamedClientSessionOnly() {
      // start accepts any non-blank client session id and returns false for null or for an id of
      // only spaces, so nothing is started under those.
      List<ServiceInfo> servers = Collections.singletonList(_server);
      assertTrue(codeCapture().start(UUID.randomUUID().toString(), servers));
      assertFalse(codeCapture().start(null, servers));
      assertFalse(codeCapture().start("  ", servers));
   }

   @Test
   public void stopEndsRecordingAndDropsTheRecordedCalls() {
      // Calls made after stop are not recorded, and the one made before it is dropped. Retrieval
      // then returns the empty JSON array "[]" rather than null.
      String clientSessionId = startRecording(_server);
      createFolder();
      assertTrue(codeCapture().stop(clientSessionId));
      createFolder();
      assertEquals("[]", codeCapture().retrieveRecordedData(clientSessionId));
   }

   @Test
   public void isInProgressFromStartOn() {
      // A random id that was never started is not in progress; start alone, with no recorded call,
      // is enough to make it so.
      String clientSessionId = UUID.randomUUID().toString();
      assertFalse(codeCapture().isInProgress(clientSessionId));
      codeCapture().start(clientSessionId, Collections.singletonList(_server));
      assertTrue(codeCapture().isInProgress(clientSessionId));
   }

   @Test
   public void recordsVmomiCallsOfTheStartedServerSession() throws Exception {
      String clientSessionId = startRecording(_server);
      createFolder();
      // Recorded calls are read by JSON pointer: the method name, the invoked object's type, the
      // server guid taken from the managed object reference, and each argument's value under
      // /args/i/value.
      JsonNode call = recording(clientSessionId).get(0);
      assertEquals("CreateFolder", call.at("/method/name").asText());
      assertEquals("Folder", call.at("/invokedObject/type").asText());
      assertEquals("guid-a", call.at("/invokedObject/vcInstanceUuid").asText());
      assertEquals("Reports", call.at("/args/0/value").asText());
   }

   @Test
   public void recordsVapiCallsOfTheStartedClientSession() throws Exception {
      String clientSessionId = startRecording(_server);
      vapiCall(clientSessionId, _server, "com.vmware.vcenter.vm.power", "start",
            struct("operation-input", "vm", new StringValue("vm-1")));
      // For vAPI, the invoked object is identified by the service id. The execution context holds
      // the protocol and the endpoint URL, which comes from the server's serviceName as built in
      // ModuleCalls.
      JsonNode call = recording(clientSessionId).get(0);
      assertEquals("start", call.at("/method/name").asText());
      assertEquals("com.vmware.vcenter.vm.power", call.at("/invokedObject/id").asText());
      assertEquals("vapi", call.at("/executionContext/protocol").asText());
      assertEquals("https://guid-a/api", call.at("/executionContext/endpoint/url").asText());
      assertEquals("vm-1", call.at("/args/0/value").asText());
   }

   @Test
   public void retrievesTheRecordingAsJsonWithSecretsMaskedAndVapiParametersInOrder()
         throws Exception {
      String clientSessionId = startRecording(_server);
      vmomiCall(_server, "VirtualMachine", "vm-1", VirtualMachine.class, "setScreenResolution",
            "hunter2", 1024);
      vapiCall(clientSessionId, _server, "com.vmware.cis.tagging.tag_association", "attach",
            struct("operation-input", "object_id", struct("com.vmware.vapi.std.dynamic_id",
                  "type", new StringValue("VirtualMachine"), "id", new StringValue("vm-1")),
                  "tag_id", new StringValue("urn:tag:1")));
      // The VMOMI call is recorded before the vAPI call and the JSON keeps that order: index 0 is
      // setScreenResolution, index 1 is attach.
      String json = codeCapture().retrieveRecordedData(clientSessionId);

      // The @secret password argument never reaches the JSON. Its value is replaced with a fixed
      // notice and the argument carries the secret attribute.
      assertFalse(json.contains("hunter2"));
      JsonNode recording = new ObjectMapper().readTree(json);
      assertEquals(2, recording.size());
      assertEquals("Sensitive data is not recorded", recording.at("/0/args/0/value").asText());
      assertEquals("secret", recording.at("/0/args/0/attributes/0").asText());
      // The input struct lists object_id before tag_id, yet the recording puts tag_id first. It
      // follows the operation's parameter order in the vAPI metadata, not the order of the input.
      assertEquals("tag_id", recording.at("/1/args/0/name").asText());
      assertEquals("object_id", recording.at("/1/args/1/name").asText());
   }

   @Test
   public void translatesToPowerCliByDefaultAndDropsTheRecording() {
      String clientSessionId = startRecording(_server);
      createFolder();
      // With a default ApiTranslationOptions and no language set, the output is the power-cli
      // form. The managed object is looked up by an id made of type, hyphen and value, so Folder
      // and group-v3 give Folder-group-v3.
      String translation = codeCapture().translateRecordedApiCalls(clientSessionId,
            codeCapture().retrieveRecordedData(clientSessionId), new ApiTranslationOptions());
      assertEquals(START
            + "#---------------CreateFolder---------------\n"
            + "$name = 'Reports'\n"
            + "$_this = Get-View -Id 'Folder-group-v3'\n"
            + "$_this.CreateFolder($name)\n\n"
            + END, translation);
      // Translating consumes the recording, so a second retrieval finds the empty array.
      assertEquals("[]", codeCapture().retrieveRecordedData(clientSessionId));
   }

   @Test
   public void translatesToVroWorkflowJavaScript() {
      String clientSessionId = startRecording(_server);
      createFolder();
      // For vro the method name starts lower case, and the object id follows the call as a
      // trailing comment.
      assertEquals(START
            + "// ----------createFolder----------\n"
            + "var name = 'Reports';\n"
            + "managedObject.createFolder(name);   // Folder-group-v3\n\n"
            + END, translateRecording(clientSessionId, "vro-workflow-javascript"));
   }

   @Test
   public void translatesToPython() {
      String clientSessionId = startRecording(_server);
      createFolder();
      // Python adds its import ahead of the first call and keeps the method name as recorded.
      assertEquals(START
            + "from pyVmomi import vim\n\n"
            + "#---------------CreateFolder---------------\n"
            + "name = 'Reports'\n"
            + "managedObject.CreateFolder(name)   # Folder-group-v3\n\n"
            + END, translateRecording(clientSessionId, "python"));
   }

   @Test
   public void translatesToGo() {
      String clientSessionId = startRecording(_server);
      createFolder();
      // Go builds a request struct, sets This and each parameter on it, and then calls the method
      // with it.
      assertEquals(START
            + "import (\"github.com/vmware/govmomi\"\n"
            + "    \"github.com/vmware/govmomi/vim25/methods\"\n"
            + "    \"github.com/vmware/govmomi/vim25/types\"\n"
            + ")\n\n"
            + "//---------------CreateFolder---------------\n"
            + "var name = \"Reports\"\n"
            + "var req = &types.CreateFolder{}\n"
            + "req.This = managedObject\n"
            + "req.Name = name\n"
            + "methods.CreateFolder(ctx, r, req) // Folder-group-v3\n\n"
            + END, translateRecording(clientSessionId, "go-lang"));
   }

   @Test
   public void translatesNothingForBlankMalformedOrUnknownInput() {
      String clientSessionId = startRecording(_server);
      createFolder();
      String json = codeCapture().retrieveRecordedData(clientSessionId);
      ApiTranslationOptions options = new ApiTranslationOptions();
      // A blank client session id or blank JSON yields "" with no banner. JSON that cannot be
      // parsed, or an unknown language such as cobol, still yields the bare banner pair.
      assertEquals("", codeCapture().translateRecordedApiCalls(" ", json, options));
      assertEquals("", codeCapture().translateRecordedApiCalls(clientSessionId, " ", options));
      assertEquals(START + END,
            codeCapture().translateRecordedApiCalls(clientSessionId, "[{\"method\":", options));
      options.language = "cobol";
      assertEquals(START + END, codeCapture().translateRecordedApiCalls(clientSessionId, json, options));
   }

   /**
    * Creates folder Reports under Folder group-v3 in the started server session; most tests record
    * and translate this call.
    */
   private void createFolder() {
      vmomiCall(_server, "Folder", "group-v3", Folder.class, "createFolder", "Reports");
   }

   /**
    * Parses the retrieved recording, a JSON array of calls, so fields can be read with JSON
    * pointers.
    */
   private static JsonNode recording(String clientSessionId) throws Exception {
      return new ObjectMapper().readTree(codeCapture().retrieveRecordedData(clientSessionId));
   }
}
