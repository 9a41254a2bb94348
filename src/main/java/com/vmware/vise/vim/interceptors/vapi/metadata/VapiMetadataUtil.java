package com.vmware.vise.vim.interceptors.vapi.metadata;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class reads the vAPI metadata content from the metadata file on the classpath.
 *  
 */
public class VapiMetadataUtil {

   private static final Log _logger = LogFactory.getLog(VapiMetadataUtil.class);

   // Path to the file storing all vapi metadata
   private static final String VAPI_METADATA_FILE_PATH = "vapi-metadata.txt";

   // Structure containing the parameters for each vAPI operation 
   private static Map<String, String> _methodParamsMap;

   // Structure containing the public vAPI services
   private static List<String> _publicServices;

   // Structure containing the vAPI fields with type ID
   private static List<String> _idTypeFields;

   // Structure containing the vAPI fields with type DATE_TIME
   private static List<String> _dateTimeTypeFields;

   /**
    * Return the vAPI operation parameters string.
    *
    * @param methodName The vapi operation
    */
   public static synchronized String[] getVapiMethodParams(String methodName) {
      // Loading is triggered while _publicServices is null. If the resource is missing, it stays
      // null and every call tries to read the file again.
      if (_publicServices == null) {
         populateVapiMetadata();
      }
      if (_methodParamsMap == null) {
         return null;
      }

      // The lookup key is the text before "(" on a method line, e.g. "compute.list". It returns
      // null when that operation has no method line.
      String params = _methodParamsMap.get(methodName);
      return (params == null) ? null : params.split(VapiMetadataParser.COMMA_DELIMITER);
   }

   /**
    * Return whether the vAPI identifier e.g. resource ID, guid is contained in a specific data structure.
    *
    * @param identifier a string representing vAPI identifier
    * @param key a string representing certain data structure
    */
   public static synchronized boolean existIdentifierPerKey(String identifier, String key) {
      if (_publicServices == null) {
         populateVapiMetadata();
      }

      if (VapiMetadataParser.ID_KEY.equals(key)) {
         return _idTypeFields != null && _idTypeFields.contains(identifier);
      } else if (VapiMetadataParser.DATE_TIME_KEY.equals(key)) {
         return _dateTimeTypeFields != null && _dateTimeTypeFields.contains(identifier);
      } else if (VapiMetadataParser.PUBLIC_SERVICES_KEY.equals(key)) {
         return _publicServices != null && _publicServices.contains(identifier);
      }

      return false;
   }

   private static void populateVapiMetadata() {
      InputStream input = getVapiMetadataFileInputStream();
      if (input != null) {
         try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input))) {
            String currentLine = null;
            _publicServices = new ArrayList<String>();
            _idTypeFields = new ArrayList<String>();
            _dateTimeTypeFields = new ArrayList<String>();
            Map<String, String> metadata = new HashMap<String, String>();

            while ((currentLine = bufferedReader.readLine()) != null) {
               // Lines are matched with contains, not startsWith, and are tested in this order. A
               // line holding several keys goes to the first one that matches.
               if (currentLine.contains(VapiMetadataParser.PUBLIC_SERVICES_KEY)) {
                  List<String> publicServices = splitStringPerKey(currentLine, VapiMetadataParser.PUBLIC_SERVICES_KEY);
                  _publicServices.addAll(publicServices);
               } else if (currentLine.contains(VapiMetadataParser.ID_KEY)) {
                  List<String> idFields = splitStringPerKey(currentLine, VapiMetadataParser.ID_KEY);
                  _idTypeFields.addAll(idFields);
               } else if (currentLine.contains(VapiMetadataParser.DATE_TIME_KEY)) {
                  List<String> dateTimeFields = splitStringPerKey(currentLine, VapiMetadataParser.DATE_TIME_KEY);
                  _dateTimeTypeFields.addAll(dateTimeFields);
               } else if (currentLine.contains("(") && currentLine.contains(")")) {
                  String[] result = currentLine.split("\\(");
                  // For example, "compute.list(filter,page)" stores key "compute.list" with value
                  // "filter,page".
                  metadata.put(result[0], result[1].split("\\)", -1)[0]);
               } else {
                  _logger.error("Incorrect content format for file '" + VAPI_METADATA_FILE_PATH + "', missing '(' or ')'\n");
               }
            }
            // The map is assigned only after the whole file is read.
            _methodParamsMap = metadata;
         } catch (Exception ioException) {
            _logger.error("Cannot read the file '" + VAPI_METADATA_FILE_PATH + "': " + ioException);
            // If reading fails part way, nothing read so far is kept and the next lookup reads the
            // file again.
            _publicServices = _idTypeFields = _dateTimeTypeFields = null;
         }
      }
   }

   /**
    * Return list of strings for a given key and string value.
    *
    * @param value a String to split
    * @param key a String to be used for splitting
    *
    * @return a list of strings, if successful otherwise empty list
    */
   private static List<String> splitStringPerKey(String value, String key) {
      if (value != null) {
         // The key is used as a regex; the keys hold no regex metacharacters. For example,
         // "ID:a:b,c:d" splits into "" and "a:b,c:d", giving items "a:b" and "c:d".
         String[] result = value.split(key);
         if (result != null && result.length > 1) {
            String[] items = result[1].split(VapiMetadataParser.COMMA_DELIMITER);
            if (items != null && items.length > 0) {
               return Arrays.asList(items);
            }
         }
      }
      return Collections.emptyList();
   }

   private static InputStream getVapiMetadataFileInputStream() {
      // The class loader resolves the name from the classpath root, so it takes no leading slash.
      return VapiMetadataUtil.class.getClassLoader().getResourceAsStream(VAPI_METADATA_FILE_PATH);
   }
}
