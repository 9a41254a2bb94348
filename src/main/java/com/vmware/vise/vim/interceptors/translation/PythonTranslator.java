/*
 * Turns recorded invocations into Python code that uses pyVmomi or vapi client stubs, by supplying
 * Python format strings and overriding hooks of the base Translator. The constructor registers
 * Python literals for None, True and False, datetime parsing, bytearray and comments with the base
 * class. On vmomi, managed object references become search_index.FindByUuid lookups and the call
 * target is the managedObject name. On vapi, each service gets a variable named after the last
 * segment of its id, and "from … import …" lines are produced per argument or added through
 * addImports. Arrays become element variables collected into a list literal.
 */
package com.vmware.vise.vim.interceptors.translation;

import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.format.Invocation.Argument;
import com.vmware.vise.vim.interceptors.format.Invocation.MiddlewareType;
import com.vmware.vise.vim.interceptors.format.VmomiInvocationObject;

import java.util.HashMap;
import java.util.Map;

public class PythonTranslator extends Translator {

   private static final String COMMENT_FORMAT = "#---------------%s---------------\n";
   private static final String METHOD_CALL_COMMENT = "   # %s";
   private static final String LINE_SEPARATOR = "\n";
   private static final String NEW_OBJECT_VIM_TYPE_DEFINITION = "vim%s()";
   private static final String NEW_OBJECT_VAPI_TYPE_DEFINITION = "%s()";
   private static final String ARRAY_EMPTY_DEFINITION = "[]";
   private static final String ARRAY_DEFINITION = "[%s]";
   private static final String NULL_IDENTIFIER = "None";
   private static final String BOOLEAN_TRUE = "True";
   private static final String BOOLEAN_FALSE = "False";
   /**
    * The doubled %% marks survive String.format as %m/%d/%Y %H:%M:%S, so the recorded date must be
    * in month/day/year hour:minute:second form for strptime.
    */
   private static final String DATE_VARIABLE_DEFINITION = "datetime.strptime('%s', '%%m/%%d/%%Y %%H:%%M:%%S')";
   private static final String BYTE_ARRAY_VARIABLE_DEFINITION = "bytearray(%s)";
   private static final String METHOD_TARGET_OBJECT_NAME = "managedObject";
   private static final String FIND_MANAGED_OBJECT_BY_UUID = "%s = search_index.FindByUuid(None, \"%s\", True, True)   #SearchIndex\n";
   /**
    * The first %s is the service variable from getVapiServiceName and the second is the stub class
    * from getVapiType; the script must define service_manager.
    */
   private static final String VAPI_SERVICE_DEFINITION = "%s = %s(service_manager.stub_config)\n";
   private static final String VAPI_SERVICE_NAME = "%s_service";
   private static final String VAPI_PACKAGE_NAME = "%s_client.";
   private static final String PYVMOMI_IMPORT = "from pyVmomi import vim";
   private static final String VAPI_IMPORT = "from %s import %s";

   public PythonTranslator() {
      super();
      setTranslationOptions(getTranslationOptions());
   }

   @Override
   public String generateBasicImports(MiddlewareType protocol) {
      // vmomi needs only the single vim import. vapi imports come per argument from
      // generateImportsForArgument, so this returns an empty string for vapi.
      if (protocol.equals(MiddlewareType.vmomi)) {
         return PYVMOMI_IMPORT;
      }
      return "";
   }

   @Override
   public String generateImportsForArgument(Argument argument, MiddlewareType protocol) {
      // vapi types must be imported from the stub packages.
      if (protocol.equals(MiddlewareType.vapi)) {
         return generateVapiImportStatement(argument.type);
      }
      return "";
   }

   @Override
   public String getNewObjectDefinition(Argument argument, MiddlewareType protocol) {
      String format = "";
      String type = argument.type;
      // For vmomi, getVmodlName drops the leading vim part, and the format adds "vim" back. If the
      // base name is "vim.vm.ConfigSpec", the result is "vim.vm.ConfigSpec()". For vapi, the
      // result is the stub class path followed by ().
      if (protocol.equals(MiddlewareType.vmomi)) {
         format = NEW_OBJECT_VIM_TYPE_DEFINITION;
         type = getVmodlName(type);
      } else if (protocol.equals(MiddlewareType.vapi)) {
         format = NEW_OBJECT_VAPI_TYPE_DEFINITION;
         type = getVapiType(type);
      }
      return String.format(format, type);
   }

   @Override
   public String getMethodParameterType(Argument param) {
      // for assignments (= operator), Python doesn't need to specify an
      // explicit type
      return "";
   }

   @Override
   public String getMethodTarget(Invocation invocation) {
      MiddlewareType protocolType = invocation.executionContext.protocol;
      if (MiddlewareType.vapi.equals(protocolType)) {
         // For vapi, calls are made on the service variable, such as library_service for an id
         // ending in ".library". Other protocols use the base target.
         return getVapiServiceName(invocation);
      }
      return super.getMethodTarget(invocation);
   }

   @Override
   public String generateGetServiceById(Invocation invocation, ApiTranslationOptions translationOptions) {
      StringBuilder result = new StringBuilder();
      MiddlewareType protocolType = invocation.executionContext.protocol;
      // Only vapi produces a declaration here, together with its import. For vmomi the result is
      // empty.
      if (MiddlewareType.vapi.equals(protocolType)) {
         result.append(generateGetVapiServiceDeclaration(invocation));
      }
      return result.toString();
   }

   @Override
   public String generateArrayCreationDefinition(String variableName, Argument argument, MiddlewareType protocol) {
      StringBuilder result = new StringBuilder();
      // Dots are replaced so that element names are valid Python identifiers; "spec.devices" gives
      // spec_devices.
      String arrayName = generateArrayVariableName(variableName);
      int arrayElementsCount = argument.args.length;
      if (arrayElementsCount == 0) {
         // An empty array is assigned [] directly, and no element code is generated.
         result.append(generateArrayVariableAssignment(variableName, ARRAY_EMPTY_DEFINITION));
      } else {
         result.append(generateArrayElements(arrayName, argument.args, protocol));
         int lastElemIndex = arrayElementsCount - 1;
         StringBuilder arrayElems = new StringBuilder();
         // Each element appears in the list as arrayName_index joined by ",\n". Two elements give
         // [spec_devices_0,\nspec_devices_1].
         for (int i = 0; i < arrayElementsCount; i++) {
            String elementName = getArrayElementName(arrayName, i);
            arrayElems.append(elementName);
            if (i != lastElemIndex) {
               arrayElems.append(",\n");
            }
         }
         result.append(generateArrayVariableAssignment(variableName, String.format(ARRAY_DEFINITION, arrayElems.toString())));
      }
      // A line separator is appended after both the empty and non-empty forms.
      result.append(LINE_SEPARATOR);
      return result.toString();
   }

   @Override
   protected String getArrayElementName(String arrayName, int index) {
      return arrayName + "_" + index;
   }

   /**
    * Generate the declaration of a given complex object.
    */
   @Override
   public String generateComplexObjectDefinition(String variableName, Argument argument, MiddlewareType protocol) {
      StringBuilder result = new StringBuilder();
      if (protocol.equals(MiddlewareType.vapi)) {
         // The argument's type is overwritten in place with the last segment after DELIMITER, so
         // later users of this Argument see the short type.
         String[] splitType = argument.type.split(DELIMITER);
         argument.type = splitType[splitType.length - 1];
      }
      // converting a ManagedObjectReference object when variableName for example is: $folder
      // ($folder = New-Object VMware.Vim.ManagedObjectReference
      //  $folder.Type = [System.String]'Folder'
      //  $folder.Value = [System.String]'group-d1') will be converted to:
      // $folder = search_index.FindByUuid(None, "group-d1", True, True)
      if (protocol.equals(MiddlewareType.vmomi) && argument.type.contains("ManagedObjectReference")) {
         String uuid = null;
         // The first child argument whose trimmed, lowercased name is "value" supplies the id. If
         // there is none, uuid stays null and String.format writes "null" into the lookup.
         for (Argument arg : argument.args) {
            String argName = arg.name.trim().toLowerCase();
            if ("value".equals(argName)) {
               uuid = arg.value;
               break;
            }
         }
         result.append(String.format(FIND_MANAGED_OBJECT_BY_UUID, variableName, uuid));
      } else {
         result.append(super.generateComplexObjectDefinition(variableName, argument, protocol));
      }
      return result.toString();
   }

   /**
    * Returns a comment for a particular method call.
    */
   @Override
   public String getMethodCallComment(Invocation invocation) {
      MiddlewareType protocol = invocation.executionContext.protocol;
      if (protocol.equals(MiddlewareType.vmomi)) {
         VmomiInvocationObject vmomiInvocationObject = (VmomiInvocationObject) invocation.invokedObject;
         // Produces an indented Python comment such as "   # Folder-group-d1"; vapi calls get no
         // comment.
         return String.format(METHOD_CALL_COMMENT, vmomiInvocationObject.type + "-" + vmomiInvocationObject.value);
      }
      return "";
   }

   /**
    * Returns the vmomi type name without its leading "vim" package part, with
    * nested type separators replaced by dots.
    */
   @Override
   public String getVmodlName(String complexType) {
      String type = super.getVmodlName(complexType);
      // The base name is split on every "vim", and the last piece is kept with $ (nested class
      // separator) turned into a dot. "vim.vm.ConfigSpec" gives ".vm.ConfigSpec".
      String[] arr = type.split("vim");
      return arr[arr.length - 1].replace("$", ".");
   }

   // PRIVATE -----------------------------------------------------------------

   private String generateVapiImportStatement(String type) {
      String vapiType = getVapiType(type);
      // Splits at the last dot of the stub path. "com.vmware.content_client.LibraryItem" gives
      // "from com.vmware.content_client import LibraryItem", and a path without a dot gives an
      // empty string.
      int index = vapiType.lastIndexOf(".");
      if (index > -1) {
         String packageName = vapiType.substring(0, index);
         String className = vapiType.substring(index + 1, vapiType.length());
         return String.format(VAPI_IMPORT, packageName, className);
      }
      return "";
   }

   private String generateGetVapiServiceDeclaration(Invocation invocation) {
      String importStatement = generateVapiImportStatement(invocation.invokedObject.id);
      addImports(importStatement);
      return String.format(VAPI_SERVICE_DEFINITION, getVapiServiceName(invocation),
                                       getVapiType(invocation.invokedObject.id));
   }

   private String getVapiServiceName(Invocation invocation) {
      // The last dot-separated segment of the service id names the variable;
      // "com.vmware.content.library" gives library_service.
      String[] result = invocation.invokedObject.id.split("\\.");
      return String.format(VAPI_SERVICE_NAME, result[result.length - 1]);
   }

   private String getVapiType(String type) {
      int index = type.lastIndexOf(".");
      if (index == -1) {
         return type;
      }
      String packageName = type.substring(0, index);
      String className = type.substring(index + 1, type.length());
      // The last segment is split on underscores, and each part goes through toPascalCase after
      // the package prefix with _client. appended. For example, com.vmware.content.library_item
      // yields com.vmware.content_client. followed by the converted library and item. A type
      // without a dot is returned as is.
      String[] splitName = className.split("_");
      if (splitName.length > 0) {
         StringBuilder result = new StringBuilder();
         result.append(String.format(VAPI_PACKAGE_NAME, packageName));
         for (String part : splitName) {
            result.append(toPascalCase(part));
         }
         return result.toString();
      }
      // Reached only when the class part consists solely of underscores, because split then
      // returns no parts.
      return type;
   }

   private String generateArrayVariableName(String variableName) {
      return variableName.replace(".", "_");
   }

   private static Map<TranslationOptions, String> getTranslationOptions() {
      Map<TranslationOptions, String> options = new HashMap<TranslationOptions, String>();

      options.put(TranslationOptions.COMMENT_FORMAT, COMMENT_FORMAT);
      options.put(TranslationOptions.LINE_SEPARATOR, LINE_SEPARATOR);
      options.put(TranslationOptions.NULL_IDENTIFIER, NULL_IDENTIFIER);
      options.put(TranslationOptions.BOOLEAN_TRUE, BOOLEAN_TRUE);
      options.put(TranslationOptions.BOOLEAN_FALSE, BOOLEAN_FALSE);
      options.put(TranslationOptions.DATE_DEFINITION, DATE_VARIABLE_DEFINITION);
      options.put(TranslationOptions.BYTE_ARRAY_DEFINITION, BYTE_ARRAY_VARIABLE_DEFINITION);
      options.put(TranslationOptions.METHOD_TARGET_OBJECT_NAME, METHOD_TARGET_OBJECT_NAME);
      return options;
   }

}
