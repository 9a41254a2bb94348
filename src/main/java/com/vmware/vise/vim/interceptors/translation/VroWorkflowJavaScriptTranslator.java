/*
 * Turns a recorded vmomi invocation into vRO workflow JavaScript, reusing the base Translator's
 * walk over arguments and supplying JavaScript formats. The constructor installs an options map
 * that the base class reads for line separators, null, dates, byte arrays, the call target and
 * comments; string, enum and boolean formats are left out, so the base falls back to its own
 * defaults. vapi invocations produce an empty string. A managed object reference becomes a
 * Server.findForType lookup, and arrays are built as a new Array() filled one element at a time.
 */
package com.vmware.vise.vim.interceptors.translation;

import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.format.Invocation.Argument;
import com.vmware.vise.vim.interceptors.format.Invocation.Method;
import com.vmware.vise.vim.interceptors.format.Invocation.MiddlewareType;
import com.vmware.vise.vim.interceptors.format.VmomiInvocationObject;

import java.util.HashMap;
import java.util.Map;

public class VroWorkflowJavaScriptTranslator extends Translator {
   // Definitions used in the JavaScriptTranslator
   private static final String COMMENT_FORMAT = "// ----------%s----------\n";
   private static final String ENUM_VALUE = "Vc%s.%s";
   private static final String ARRAY_VARIABLE_DEFINITION = "var %s = new Array()";
   private static final String BYTE_ARRAY_VARIABLE_DEFINITION = "[%s]";
   private static final String DATE_VARIABLE_DEFINITION = "new Date('%s')";
   private static final String NEW_ARRAY_DEFINITION = "new Array()";
   private static final String NEW_OBJECT_VC_TYPE_DEFINITION = "new Vc%s()";
   private static final String NULL_IDENTIFIER = "null";
   private static final String LINE_SEPARATOR = ";\n";
   private static final String METHOD_TARGET_OBJECT_NAME = "managedObject";
   private static final String FIND_MANAGED_OBJECT_DEFINITION = "%s = Server.findForType(\"VC:%s\", " +
         "managedObject.vimHost.id + \"/%s\");\n";
   private static final String METHOD_CALL_COMMENT = ";   // %s";

   public VroWorkflowJavaScriptTranslator() {
      // The options must be in place before any translation, because the base class reads the map
      // directly for separators and comment formats.
      setTranslationOptions(getTranslationOptions());
   }

   @Override
   public String translate(Invocation invocation, ApiTranslationOptions options) {
      MiddlewareType protocol = invocation.executionContext.protocol;
      // VRO Js Translator does not support vapi operations
      if (protocol.equals(MiddlewareType.vapi)) {
         // An empty string means no script lines are emitted for this call.
         return "";
      }
      return super.translate(invocation, options);
   }

   @Override
   public String getNewObjectDefinition(Argument argument, MiddlewareType protocol) {
      if (protocol.equals(MiddlewareType.vmomi)) {
         return String.format(NEW_OBJECT_VC_TYPE_DEFINITION, getWsdlName(argument.type));
      }
      // For other protocols the base assignment formats this null as the text "null".
      return null;
   }

   @Override
   public String getMethodParameterType(Argument param) {
      // The base translate appends this just before each argument's generated lines, so the first
      // statement for a parameter is declared with var.
      return "var ";
   }

   @Override
   public String getMethodName(Method method) {
      // Lower-cases only the first character, e.g. "PowerOnVM_Task" becomes "powerOnVM_Task"; an
      // empty name would throw.
      String methodName = method.name;
      // Translate first letter to lower case
      return methodName.substring(0, 1).toLowerCase() + methodName.substring(1);
   }

   @Override
   public String getMethodCallComment(Invocation invocation) {
      MiddlewareType protocol = invocation.executionContext.protocol;
      if (protocol.equals(MiddlewareType.vmomi)) {
         // The cast relies on vmomi invocations carrying a VmomiInvocationObject; the comment
         // pairs its type and value with a dash.
         VmomiInvocationObject vmomiInvocationObject = (VmomiInvocationObject)invocation.invokedObject;
         return String.format(METHOD_CALL_COMMENT, vmomiInvocationObject.type + "-" + vmomiInvocationObject.value);
      }
      return EMPTY_STRING;
   }

   @Override
   public String parseStringToEnumValue(Argument arg) {
      String enumType = Enum.class.getName();
      // Whatever precedes the Enum class name in the type becomes the enum type, so value "on"
      // with a type prefix "PowerState" yields "VcPowerState.on".
      String[] type = arg.type.split(enumType);
      return String.format(ENUM_VALUE, type[0], arg.value);
   }

   @Override
   public String generateComplexObjectDefinition(String variableName, Argument argument, MiddlewareType protocol) {
      StringBuilder result = new StringBuilder();
      if (protocol.equals(MiddlewareType.vmomi) &&
            argument.type.contains("ManagedObjectReference")) {
         //find the new MO through vro
         String type = null;
         String id = null;
         // Child names are matched after trimming and lower-casing; if either child is absent, its
         // placeholder is formatted as "null".
         for (Argument arg : argument.args) {
            String argName = arg.name.trim().toLowerCase();
            if ("type".equals(argName)) {
               type = arg.value;
            } else if ("value".equals(argName)) {
               id = arg.value;
            }
         }
         result.append(String.format(FIND_MANAGED_OBJECT_DEFINITION, variableName, type, id));
      } else {
         result.append(super.generateComplexObjectDefinition(variableName, argument, protocol));
      }
      return result.toString();
   }

   @Override
   public String generateArrayCreationDefinition(String variableName, Argument argument, MiddlewareType protocol) {
      String arrayName = generateArrayVariableName(variableName);
      StringBuilder result = new StringBuilder();
      // A plain name such as "devices" is created and filled in place; a path such as
      // "spec.devices" gives "devices", so a local array is filled and then assigned as
      // "spec.devices = devices".
      if (arrayName.equals(variableName)) {
         result.append(generateArrayVariableAssignment(variableName, NEW_ARRAY_DEFINITION));
         result.append(LINE_SEPARATOR);
         result.append(generateArrayElements(arrayName, argument.args, protocol));
      } else {
         result.append(String.format(ARRAY_VARIABLE_DEFINITION, arrayName));
         result.append(LINE_SEPARATOR);
         result.append(generateArrayElements(arrayName, argument.args, protocol));
         result.append(generateArrayVariableAssignment(variableName, arrayName));
         result.append(LINE_SEPARATOR);
      }
      return result.toString();
   }

   private static Map<TranslationOptions, String> getTranslationOptions() {
      Map<TranslationOptions, String> options = new HashMap<TranslationOptions, String>();
      options.put(TranslationOptions.LINE_SEPARATOR, LINE_SEPARATOR);
      options.put(TranslationOptions.NULL_IDENTIFIER, NULL_IDENTIFIER);
      options.putIfAbsent(TranslationOptions.DATE_DEFINITION, DATE_VARIABLE_DEFINITION);
      options.put(TranslationOptions.BYTE_ARRAY_DEFINITION, BYTE_ARRAY_VARIABLE_DEFINITION);
      options.put(TranslationOptions.METHOD_TARGET_OBJECT_NAME, METHOD_TARGET_OBJECT_NAME);
      options.put(TranslationOptions.COMMENT_FORMAT, COMMENT_FORMAT);
      return options;
   }

   /**
    * Keeps only the text after the last dot, then the text after the last closing bracket.
    */
   private String generateArrayVariableName(String variableName) {
      variableName = getLastValueOfSplitString(variableName, "\\.");
      variableName = getLastValueOfSplitString(variableName, "]");
      return variableName;
   }

   private String getLastValueOfSplitString(String value, String regex) {
      String[] result = value.split(regex);
      // String.split drops trailing empty strings, so "a.b" split on dots yields "b" while the
      // last element is still taken.
      return result[(result.length - 1)].trim();
   }
}
