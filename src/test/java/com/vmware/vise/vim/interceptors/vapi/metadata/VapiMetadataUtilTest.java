/*
 * Checks that VapiMetadataUtil reads operation parameters from the vapi-metadata.txt it finds on
 * its class path. The test writes that file into a temporary folder. It then loads a second copy
 * of the class through a class loader with no parent, which searches that folder before the
 * class's own code location. The loader also holds the code location of commons-logging, which the
 * class needs.
 */
package com.vmware.vise.vim.interceptors.vapi.metadata;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.logging.LogFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How {@link VapiMetadataUtil} reads the vapi-metadata.txt on its class path.
 */
public class VapiMetadataUtilTest {

   @Rule
   public TemporaryFolder _folder = new TemporaryFolder();

   @Test
   public void readsTheParametersOfEachOperationWhenOneHasNone() throws Exception {
      // The first operation has empty parentheses, so reading it must not disturb the parameters
      // of the next line.
      Files.write(_folder.newFile("vapi-metadata.txt").toPath(), Arrays.asList(
            "com.example.inventory.vm.list()",
            "com.example.inventory.vm.list_events(vm,since)"), StandardCharsets.UTF_8);

      // a class path that holds this file in place of the module's own
      try (URLClassLoader classPath = new URLClassLoader(new URL[] {
            _folder.getRoot().toURI().toURL(), location(VapiMetadataUtil.class),
            location(LogFactory.class)}, null)) {
         // The class is loaded by name and called through reflection because the class loader
         // gives a separate class from the one compiled against here. That copy has its own static
         // state and sees only the temporary file.
         Method getVapiMethodParams = classPath.loadClass(VapiMetadataUtil.class.getName())
               .getMethod("getVapiMethodParams", String.class);
         assertArrayEquals(new String[] {"vm", "since"},
               (String[]) getVapiMethodParams.invoke(null, "com.example.inventory.vm.list_events"));
      }
   }

   /**
    * The code source location is the directory or jar the class was loaded from, so adding it to
    * the class path makes that class, and its neighbours, loadable.
    */
   private static URL location(Class<?> type) {
      return type.getProtectionDomain().getCodeSource().getLocation();
   }
}
