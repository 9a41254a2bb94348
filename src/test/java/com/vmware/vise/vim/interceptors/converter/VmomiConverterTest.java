/*
 * Converts VMOMI invocation contexts on VirtualMachine vm-1 with the converter bean and walks a
 * ConfigSpec argument into named child arguments. The tests check which properties are dropped,
 * which are masked, and how binaries, calendars and enums become text. One test subclasses the
 * converter with an empty forbidden set to show that the class property is dropped apart from that
 * set.
 */
package com.vmware.vise.vim.interceptors.converter;

import static com.vmware.vise.vim.interceptors.ModuleCalls.beans;
import static com.vmware.vise.vim.interceptors.ModuleCalls.server;
import static com.vmware.vise.vim.interceptors.ModuleCalls.vmomiContext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.vise.vim.interceptors.ModuleCalls.ConfigSpec;
import com.vmware.vise.vim.interceptors.ModuleCalls.VirtualMachine;
import com.vmware.vise.vim.interceptors.cache.ApiInterceptedContext;
import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.format.Invocation.Argument;
import com.vmware.vise.vim.interceptors.format.Invocation.AttributeType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * How {@link VmomiConverter} records the arguments of a VMOMI call.
 */
public class VmomiConverterTest {

   private final VmomiConverter _converter = beans().getBean(VmomiConverter.class);

   @Test
   public void leavesOutInternalMethodsAndInternalOrForbiddenProperties() {
      // A method annotated @internal converts to null, so it is never recorded.
      assertNull(convert("reloadInternal"));

      Map<String, Argument> spec = reconfiguredSpec();
      // Both the public field annotation and getter-based properties such as name are recorded.
      // getInternalKey is @internal, while changeVersion is not internal and is left out by the
      // forbidden set. getClass never shows up as class.
      assertEquals("for tests", spec.get("annotation").value);
      assertEquals("vm-spec", spec.get("name").value);
      assertNull(spec.get("internalKey"));
      assertNull(spec.get("changeVersion"));
      assertNull(spec.get("class"));
   }

   @Test
   public void leavesOutTheClassPropertyWhenNothingIsForbidden() {
      // Only the forbidden set is overridden, so the missing class entry here shows its exclusion
      // does not depend on that set.
      VmomiConverter converter = new VmomiConverter() {
         @Override
         public Set<String> getForbiddenProperties() {
            return Collections.emptySet();
         }
      };
      Map<String, Argument> spec = fields(convert(converter, "reconfigVM_Task", new ConfigSpec()).args[0]);
      assertEquals("vm-spec", spec.get("name").value);
      assertNull(spec.get("class"));
   }

   @Test
   public void masksSecretProperties() {
      // The getter's value is replaced by the fixed notice, and the argument's attributes hold
      // exactly one entry, secret.
      Argument password = reconfiguredSpec().get("password");
      assertEquals("Sensitive data is not recorded", password.value);
      assertArrayEquals(new AttributeType[] {AttributeType.secret}, password.attributes);
   }

   @Test
   public void recordsBinaryCalendarAndEnumValuesAsText() {
      Map<String, Argument> spec = reconfiguredSpec();
      assertEquals("com.vmware.vim.binding.vmodl.Binary", spec.get("data").type);
      // Binary bytes are written unsigned, so the byte -1 becomes 255: {1, -1} gives "[1, 255]".
      assertEquals("[1, 255]", spec.get("data").value);
      assertEquals("java.util.Calendar", spec.get("when").type);
      // A Calendar is written as month/day/year and 24-hour time in the default time zone,
      // matching how WHEN was built.
      assertEquals("12/17/2026 18:39:20", spec.get("when").value);
      // An enum records its constant name as the value.
      assertEquals("PowerStatejava.lang.Enum", spec.get("powerState").type);
      assertEquals("poweredOn", spec.get("powerState").value);
   }

   private Map<String, Argument> reconfiguredSpec() {
      return fields(convert("reconfigVM_Task", new ConfigSpec()).args[0]);
   }

   private Invocation convert(String methodName, Object... args) {
      return convert(_converter, methodName, args);
   }

   private static Invocation convert(VmomiConverter converter, String methodName, Object... args) {
      return converter.convert(new ApiInterceptedContext("guid-a", vmomiContext(server("guid-a"),
            "VirtualMachine", "vm-1", VirtualMachine.class, methodName, args)));
   }

   /**
    * Indexes child arguments by name. A property left out is simply absent, so get returns null
    * for it.
    */
   private static Map<String, Argument> fields(Argument object) {
      Map<String, Argument> fields = new HashMap<>();
      for (Argument field : object.args) {
         fields.put(field.name, field);
      }
      return fields;
   }
}
