/*
 * Runs VapiMetadataParser.main on a sample vAPI metadata JSON file and compares the text file it
 * writes, line by line, with the expected content.
 */
package com.vmware.vise.vim.interceptors.vapi.metadata;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The metadata text file that {@link VapiMetadataParser} writes from vAPI metadata.
 */
public class VapiMetadataParserTest {

   @Rule
   public TemporaryFolder _folder = new TemporaryFolder();

   @Test
   public void writesPublicServicesTheirMethodsIdsAndDateTimes() throws Exception {
      File output = new File(_folder.getRoot(), "vapi-metadata.txt");
      // The output path comes first and the input JSON second; the input is resolved against the
      // working directory, so the test expects to run from the module root.
      VapiMetadataParser.main(new String[] {output.getPath(),
            "src/test/resources/vapi/inventory-metadata.json"});

      // The expected lines follow the order of the assertion: operation signatures, then the
      // Public line, then the ID and DATE_TIME lines, each a comma-separated list of
      // operation:parameter pairs.
      assertEquals(Arrays.asList(
            "com.example.inventory.vm.list_events(vm,since)",
            "Public:com.example.inventory.vm",
            "ID:com.example.inventory.vm.list_events:vm,com.example.inventory.vm.get:vm,"
                  + "com.example.inventory.vm.filter:host",
            "DATE_TIME:com.example.inventory.vm.list_events:since,"
                  + "com.example.inventory.vm.filter:changed_after"),
            Files.readAllLines(output.toPath(), StandardCharsets.UTF_8));
   }
}
