/*
 * Converts hand-built vAPI invocation contexts with the converter bean from the module's Spring
 * context and checks the resulting Invocation. The tests cover which services are converted at
 * all, the order of top-level parameters, and how each vAPI data value type becomes an argument's
 * type and text. Conversion is called directly, without starting a recording.
 */
package com.vmware.vise.vim.interceptors.converter;

import static com.vmware.vise.vim.interceptors.ModuleCalls.beans;
import static com.vmware.vise.vim.interceptors.ModuleCalls.server;
import static com.vmware.vise.vim.interceptors.ModuleCalls.struct;
import static com.vmware.vise.vim.interceptors.ModuleCalls.vapiContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vise.vim.interceptors.cache.ApiInterceptedContext;
import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.format.Invocation.Argument;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * How {@link VapiConverter} records a vAPI call, following vapi-metadata.txt.
 */
public class VapiConverterTest {

   private final VapiConverter _converter = beans().getBean(VapiConverter.class);

   /**
    * A service not on the public line of the metadata converts to null, so no Invocation is
    * produced for it.
    */
   @Test
   public void recordsOnlyServicesOnThePublicLine() {
      assertNull(convert("com.vmware.vcenter.vm.hidden", "start",
            struct("operation-input", "vm", new StringValue("vm-1"))));
   }

   @Test
   public void ordersParametersAsTheMetadataDoes() {
      // The input gives update_spec first and tag_id second; the converter reorders them to the
      // metadata order, tag_id then update_spec. Nested struct fields become the child args of
      // their argument.
      Invocation call = convert("com.vmware.cis.tagging.tag", "update", struct("operation-input",
            "update_spec", struct("com.vmware.cis.tagging.tag.update_spec",
                  "name", new StringValue("Owners")),
            "tag_id", new StringValue("urn:tag:1")));
      assertEquals("tag_id", call.args[0].name);
      assertEquals("update_spec", call.args[1].name);
      assertEquals("com.vmware.cis.tagging.tag.update_spec", call.args[1].type);
      assertEquals("Owners", call.args[1].args[0].value);
   }

   @Test
   public void recordsListOptionalNumberAndSecretValues() {
      ListValue types = new ListValue(Arrays.<DataValue>asList(new StringValue("VirtualMachine"),
            new StringValue("HostSystem")));
      StructValue spec = struct("com.vmware.cis.tagging.category.create_spec",
            "associable_types", types,
            "used_by", new ListValue(Collections.<DataValue>emptyList()),
            "description", new OptionalValue(new StringValue("Who owns it")),
            "parent", new OptionalValue(null),
            "max_tags", new IntegerValue(3),
            "multiple", new BooleanValue(true),
            "token", new SecretValue("s3cret".toCharArray()));
      // Fields are read by position, 0 to 6, in the order they are listed in spec above.
      Argument[] fields = convert("com.vmware.cis.tagging.category", "create",
            struct("operation-input", "create_spec", spec)).args[0].args;

      assertEquals("java.lang.String[]", fields[0].type);
      assertEquals("HostSystem", fields[0].args[1].value);
      // An empty list leaves a null slot in the args array rather than an empty argument.
      assertNull(fields[1]);
      // An OptionalValue holding a value records the inner value. An empty one records an argument
      // whose type is the text "null".
      assertEquals("Who owns it", fields[2].value);
      assertEquals("null", fields[3].type);
      assertEquals("java.lang.Integer", fields[4].type);
      assertEquals("3", fields[4].value);
      assertEquals("true", fields[5].value);
      // A SecretValue is masked with the same notice used for VMOMI secrets.
      assertEquals("Sensitive data is not recorded", fields[6].value);
   }

   /**
    * The client session id "client" is used for both the cached context and the vAPI context; the
    * server only supplies the node uuid.
    */
   private Invocation convert(String serviceId, String operationId, StructValue input) {
      return _converter.convert(new ApiInterceptedContext("client",
            vapiContext("client", server("guid-a"), serviceId, operationId, input)));
   }
}
