package com.vmware.vise.vim.interceptors.vapi.metadata;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class will parse vAPI metadata content and insert information in a single file.
 *
 */
public class VapiMetadataParser {

   // Public key for a metadata file; identify public services
   public static final String PUBLIC_SERVICES_KEY = "Public:";
   // Key for a metadata file; identify fields with type DATE_TIME
   public static final String DATE_TIME_KEY = "DATE_TIME:";
   // Key for a metadata file; identify fields with type ID
   public static final String ID_KEY = "ID:";
   // Delimiter for metadata content
   public static final String COMMA_DELIMITER = ",";
   // Inner key for a metadata file; identifies fields with type DATE_TIME 
   private static final String DATE_TIME_TYPE = "DATE_TIME";
   // Metadata content format; a single line
   private static final String LINE_FORMAT = "%s%s\n";
   // Inner key for a metadata file; identifies fields with type ID
   private static final String ID_TYPE = "ID";
   // Metadata content format for paths, params and their parameters
   private static final String METHOD_FORMAT = "%s.%s(%s)\n";
   // Inner key for a metadata file; identifies the resource type of a field
   private static final String RESOURCE_ID_KEY = "Resource";
   // Inner key for a metadata file; identifies a service as public or private 
   private static final String INTERNAL_API_KEY = "Internal";
    // Format for structure name and field name, i.e "structure name:structure field name"
   private static final String FIELD_NAME_TYPE_FORMAT = "%s:%s";
    // Format for service name, service operation, service operation parameter, i.e nsx.getAll:page.cursor
   private static final String PARAM_NAME_TYPE_FORMAT = "%s.%s:%s";

   // Inner key for a metadata file; identifies key with value containing other information based on structure
   private static final String STRUCTURE_INFO =
            "com.vmware.vapi.metadata.metamodel.structure_info";
   // Inner key for a metadata file; identifies key with value containing other information based on service  
   private static final String SERVICE_INFO =
            "com.vmware.vapi.metadata.metamodel.service_info";

   /**
    * Entry point. The first argument is path of output file where the content extracted from metadata files will be written.
    * All other arguments are paths to all metadata files or a path to directory containing metadata files.
    * @param args first argument is output file path, all other arguments are file paths
    * @throws IOException
    */
   public static void main(final String[] args) throws IOException {
      // With only the output path given, the loop below reads nothing and the output file is
      // written empty.
      if (args.length < 1) {
         System.out.println("Output file path or metadata file paths are not specified.");
         return;
      }

      String outputFilePath = args[0];
      StringBuilder metadataContent = new StringBuilder();

      // read all metadata files
      for (int i = 1; i < args.length; i++) {
         String metadataFilePath = args[i];
         File resource = new File(metadataFilePath);
         // if it is a folder, read all files within
         if (resource.isDirectory()) {
            // Only the immediate files are read, in whatever order listFiles returns them. That
            // order decides the line order in the output. Subdirectories are skipped.
            File[] files = resource.listFiles();
            for (File file : files) {
               if (file.isFile()) {
                  metadataContent.append(parseMetadataToString(file));
               }
            }
         } else {
            metadataContent.append(parseMetadataToString(resource));
         }
      }
      writeMetadataContentToFile(outputFilePath, metadataContent.toString());
   }

   /**
    * Parse a metadata file and returns extracted content from it. The content
    * contains public services, paths under these services and their parameters,
    * fields with type ID and fields of type DATE_TIME.
    * @param fileToBeParsed the file for metadata content
    * @return string representation of metadata content
    * @throws IOException
    */
   private static String parseMetadataToString(File fileToBeParsed) throws IOException {
      ObjectMapper mapper = new ObjectMapper();
      JsonFactory jFactory = new JsonFactory();
      JsonParser jParser = null;
      StringBuilder output = new StringBuilder();
      try {
         jParser = jFactory.createParser(fileToBeParsed);
         List<String> publicServices = new ArrayList<String>();
         List<String> fieldsWithIdType = new ArrayList<String>();
         List<String> fieldsWithDateTimeType = new ArrayList<String>();
         // When a wanted key is found, readTree consumes that key's whole value. The loop then
         // resumes after it, so service_info or structure_info entries nested inside that value
         // are never matched again.
         while (jParser.nextToken() != null) {
            String jsonField = jParser.getCurrentName();
            // check if service_info exist
            if (SERVICE_INFO.equals(jsonField)) {
               // Steps from the field name onto the value's start token; readTree reads the value
               // from there.
               jParser.nextToken();
               ObjectNode serviceNode = mapper.readTree(jParser);
               // do not add internal services
               if (!isInternal(serviceNode)) {
                  ArrayNode operationsArray = (ArrayNode) serviceNode.get("operations");
                  // A service with no "operations" array is skipped before its name is recorded,
                  // so it never appears on the Public: line even when not internal.
                  if (operationsArray == null) {
                     continue;
                  }
                  String serviceName = serviceNode.get("name").asText();
                  // Names are de-duplicated only within this file; other files can list the same
                  // service again.
                  if (!publicServices.contains(serviceName)) {
                     publicServices.add(serviceName);
                  }
                  // get all operations for a service
                  for (JsonNode operationNode : operationsArray) {
                     JsonNode operationKeyValueNode = getStructureFirstFieldNode(operationNode);
                     // get operation name
                     String operationName = operationKeyValueNode.get("key").asText();

                     // get operation value
                     JsonNode operationValueNode = operationKeyValueNode.get("value");
                     JsonNode operationInfoNode = getStructureFirstFieldNode(operationValueNode);
                     if (operationInfoNode == null) {
                        continue;
                     }

                     // get operation's params
                     ArrayNode params = (ArrayNode) operationInfoNode.get("params");
                     if (params == null) {
                        continue;
                     }
                     List<String> paramsList = new ArrayList<String>();
                     // go through all params
                     for (JsonNode paramNode : params) {
                        JsonNode paramStructureNode = getStructureFirstFieldNode(paramNode);
                        if (paramStructureNode == null) {
                           continue;
                        }
                        // get name from paramStructureNode
                        String paramName = getNodeName(paramStructureNode);
                        // For example, service "compute", operation "list" and param "filter" give
                        // "compute.list:filter".
                        String generatedName = String.format(PARAM_NAME_TYPE_FORMAT, serviceName,
                                 operationName, paramName);
                        // Params are matched by the first builtin_type found anywhere inside the
                        // param node. Structure fields go through
                        // type/STRUCTURE/generic_instantiation instead. DATE_TIME is checked
                        // first, so a param is recorded under at most one of the two lists.
                        if (nodeBuiltInTypeEqualsTo(paramStructureNode, DATE_TIME_TYPE)) {
                           fieldsWithDateTimeType.add(generatedName);
                        }
                        else if (nodeBuiltInTypeEqualsTo(paramStructureNode, ID_TYPE)) {
                           // An ID param is listed only when its Resource metadata is a plain
                           // name, with no '.' or ':'.
                           if (isFieldIdContainsServerGuid(paramStructureNode)) {
                              fieldsWithIdType.add(generatedName);
                           }
                        }
                        // Names go into the method line trimmed, but the generated ID/DATE_TIME
                        // names above use them untrimmed.
                        paramsList.add(paramName.trim());
                     }
                     // add information only for those operations which have more than one parameters
                     if (params.size() > 1) {
                        String paramsAsString = StringUtils.join(paramsList, COMMA_DELIMITER);
                        output.append(String.format(METHOD_FORMAT, serviceName, operationName,
                                paramsAsString));
                     }
                  }
               }
            } else if (STRUCTURE_INFO.equals(jsonField)) {
               jParser.nextToken();
               ObjectNode structureInfoNode = mapper.readTree(jParser);
               String structureName = getNodeName(structureInfoNode);
               ArrayNode fields = getNodeFields(structureInfoNode);
               // get field name or array fields from structureInfoNode
               if (fields != null) {
                  for (JsonNode field : fields) {
                     JsonNode fieldNode = getStructureFirstFieldNode(field);
                     // get name from fieldNode
                     String fieldName = getNodeName(fieldNode);
                     // For example, structure "compute.paging" and field "cursor" give
                     // "compute.paging:cursor".
                     String generatedName = String.format(FIELD_NAME_TYPE_FORMAT, structureName,
                              fieldName);
                     if (fieldBuiltInTypeEqualsTo(fieldNode, DATE_TIME_TYPE)) {
                        fieldsWithDateTimeType.add(generatedName);
                     }
                     else if (fieldBuiltInTypeEqualsTo(fieldNode, ID_TYPE)) {
                        if (isFieldIdContainsServerGuid(fieldNode)) {
                           fieldsWithIdType.add(generatedName);
                        }
                     }
                  }
               }
            }
         }
         // The key lines follow all method lines, in the order Public:, ID:, DATE_TIME:. An empty
         // list writes no line. Each file yields its own set of key lines, so the output can hold
         // several lines with the same key.
         if (!publicServices.isEmpty()) {
            output.append(String.format(LINE_FORMAT, PUBLIC_SERVICES_KEY,
                     StringUtils.join(publicServices, COMMA_DELIMITER)));
         }
         if (!fieldsWithIdType.isEmpty()) {
            output.append(String.format(LINE_FORMAT, ID_KEY,
                     StringUtils.join(fieldsWithIdType, COMMA_DELIMITER)));
         }
         if (!fieldsWithDateTimeType.isEmpty()) {
            output.append(String.format(LINE_FORMAT, DATE_TIME_KEY,
                     StringUtils.join(fieldsWithDateTimeType, COMMA_DELIMITER)));
         }
         return output.toString();
      } finally {
         // The parser is closed even when parsing throws.
         if (jParser != null) {
            jParser.close();
         }
      }
   }

   /**
    * Check if node builtinType equals to specified as argument.
    * @param node the JsonNode to be checked
    * @param type specific type as String
    * @return true if node builtinType equals to specified type, otherwise false
    */
   private static boolean nodeBuiltInTypeEqualsTo(JsonNode node, String type) {
      if (node != null) {
         // findValue searches the whole subtree depth-first and returns the first "builtin_type"
         // it meets.
         JsonNode builtInTypeNode = node.findValue("builtin_type");
         if (builtInTypeNode != null) {
            // The builtin_type value sits under an "OPTIONAL" key; if that key is absent,
            // actualType is null and the match fails.
            String actualType = getOptionalNodeAsText(builtInTypeNode);
            if (type != null && type.equals(actualType)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Check if field builtinType equals to specified as argument.
    * @param fieldNode the JsonNode to be checked
    * @param type specific type as String
    * @return true if node builtinType equals to specified type, otherwise false
    */
   private static boolean fieldBuiltInTypeEqualsTo(JsonNode fieldNode, String type) {
      JsonNode fieldType = fieldNode.get("type");
      if (fieldType != null) {
         JsonNode typeNode = getStructureFirstFieldNode(fieldType);
         if (typeNode != null) {
            JsonNode genericInstantiation = typeNode.findValue("generic_instantiation");
            if (nodeBuiltInTypeEqualsTo(genericInstantiation, type)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Get the value of the first field under "STRUCTURE" key in node passed as argument.
    * @param node the JsonNode to use
    * @return value of the first field under key "STRUCTURE" if exists, otherwise null
    */
   private static JsonNode getStructureFirstFieldNode(JsonNode node) {
      if (node instanceof ObjectNode) {
         // Only the first entry under STRUCTURE is used. ObjectNode keeps document order, so this
         // is the first one written in the file.
         ObjectNode structureNode = (ObjectNode) node.get("STRUCTURE");
         if (structureNode != null) {
            Iterator<Map.Entry<String, JsonNode>> fields = structureNode.fields();
            if (fields != null && fields.hasNext()) {
               Map.Entry<String, JsonNode> field = fields.next();
               return field.getValue();
            }
         }
      }
      return null;
   }

   /**
    * Get the name from a structure passed as argument. The structure format should be like {"name" : "compute.paging"}. 
    * @param node the JsonNode to use
    * @return the name from the structure
    */
   private static String getNodeName(JsonNode node) {
      if (node != null) {
         node = node.get("name");
         if (node != null) {
            return node.asText();
         }
      }
      return null;
   }

   /**
    * Get JsonNode for field with key "fields", that is, a JsonNode wrapped in key fields.
    * @param node the JsonNode to use
    * @return JsonNode for key "fields" if exists, otherwise return null
    */
   private static ArrayNode getNodeFields(JsonNode node) {
      if (node != null) {
         return (ArrayNode) node.get("fields");
      }
      return null;
   }

   /**
    * Get node text value.
    * @param node the JsonNode to use
    * @return node text value as String, null if not exists
    */
   private static String getOptionalNodeAsText(JsonNode node) {
      if (node != null) {
         node = node.get("OPTIONAL");
      }
      return node != null ? node.asText() : null;
   }
   /**
    * Check if server generate guid.
    * @param node the JsonNode representing field to check if it contains server generated guid
    * @return true if server generate guid, otherwise false
    */
   private static boolean isFieldIdContainsServerGuid(JsonNode node) {
      String resourceType = getFieldResourceType(node);
      // A Resource value containing '.' or ':' is treated as not being a server-generated guid.
      if (resourceType != null && !resourceType.contains(".") && !resourceType.contains(":")) {
         return true;
      }
      return false;
   }

  /**
   * Get resource type wrapped in metadata structure.
   * @param node the JsonNode representing field to get resource type from
   * @return resource type, that is, the value for key "Resource" if exists, otherwise return null
   */
   private static String getFieldResourceType(JsonNode node) {
      return getMetadataByKey(node, RESOURCE_ID_KEY);
   }

   /**
    * Check if value of key "Internal" equals to true.
    * @param node the JsonNode representing service to check
    * @return true if the value for key "Internal" is true, otherwise false
    */
   private static boolean isInternal(JsonNode node) {
      String value = getMetadataByKey(node, INTERNAL_API_KEY);
      // parseBoolean yields false for null and for anything but "true" (ignoring case). A service
      // with no Internal metadata therefore counts as public.
      return Boolean.parseBoolean(value);
   }

   /**
    * Get the node inner value for a specific key from the node's metadata array.
    * @param node the JsonNode to check
    * @param metadataKey the key for which value is lookup up
    * @return value for metadataKey
    */
   private static String getMetadataByKey(JsonNode node, String metadataKey) {
      JsonNode metadata = node.get("metadata");
      if (metadata == null || !metadata.isArray()) {
         return null;
      }
      for (JsonNode elem : metadata) {
         JsonNode mapEntryNode = getStructureFirstFieldNode(elem);
         // Returns null at the first metadata entry without a STRUCTURE wrapper, so entries after
         // it are never examined.
         if (mapEntryNode == null) {
            return null;
         }
         JsonNode key = mapEntryNode.get("key");
         if (key != null) {
            // The first entry whose key matches wins; later duplicates are ignored.
            if (metadataKey.equals(key.asText())) {
               JsonNode value = mapEntryNode.get("value");
               if (value == null) {
                  return null;
               }
               JsonNode stringValueNode = value.findValue("string_value");
               return getOptionalNodeAsText(stringValueNode);
            }
         }
      }
      return null;
   }

   /**
    * Write content to a file represented by filepath.
    * @param filePath the path to the file
    * @param metadataContent the content to write
    * @throws IOException if cannot write content into the file
    */
   private static void writeMetadataContentToFile(String filePath, String metadataContent)
            throws IOException {
      BufferedWriter bufferedWriter = null;
      try {
         // false truncates any existing file instead of appending to it.
         bufferedWriter = new BufferedWriter(new FileWriter(filePath, false));
         bufferedWriter.write(metadataContent);
      } finally {
         if (bufferedWriter != null) {
            bufferedWriter.close();
         }
      }
   }
}
