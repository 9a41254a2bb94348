/*
 * Turns recorded vmomi and vapi invocations into PowerCLI script text by filling PowerShell format
 * strings and overriding hooks of the base Translator. The constructor passes a map of PowerShell
 * literals for null, booleans, dates, byte arrays, comments and the target variable to the base
 * class. The method-name hook strips a leading "get" and "_Task", and the parameter-name hook
 * renames reserved words. generateGetServiceById emits the line that binds $_this to the invoked
 * object. Its server-qualified vmomi form calls the Get-VcConnection function that
 * generateServiceConnectionMethod returns.
 */
package com.vmware.vise.vim.interceptors.translation;

import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.format.Invocation.Argument;
import com.vmware.vise.vim.interceptors.format.Invocation.AttributeType;
import com.vmware.vise.vim.interceptors.format.Invocation.Endpoint;
import com.vmware.vise.vim.interceptors.format.Invocation.Method;
import com.vmware.vise.vim.interceptors.format.Invocation.MiddlewareType;
import com.vmware.vise.vim.interceptors.format.VmomiInvocationObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PowerCliTranslator extends Translator {

   /**
    * PowerShell keywords and automatic variable names that a generated $variable must not reuse;
    * parseVariableName appends "Param" to a parameter name found here. HashSet lookup is exact,
    * and the entries are lowercase, so only lowercase names match.
    */
   private static final Set<String> RESERVED_WORDS = new HashSet<String>(Arrays.asList(
      "begin", "break", "catch", "continue", "data", "do", "dynamicparam", "else", "elseif", "end", "exit", "filter",
      "finally", "for", "foreach", "from", "function", "if", "in", "param", "process", "return", "switch", "throw",
      "trap", "try", "until", "while", "local", "private", "where",
      "null", "false", "true",
      "maximumerrorcount", "maximumvariablecount", "maximumfunctioncount", "maximumaliascount", "maximumdrivecount", "maximumhistorycount",
      "error", "host", "home", "pshome", "profile", "pwd",
      "pid", "executioncontext", "psversiontable", "psculture", "psuiculture", "shellid", "pscmdlet", "consolefilename",
      "confirmpreference", "debugpreference", "erroractionpreference", "progresspreference", "verbosepreference", "warningpreference",
      "errorview", "nestedpromptlevel", "reporterrorshowexceptionclass", "reporterrorshowinnerexception", "reporterrorshowsource", "reporterrorshowstacktrace",
      "whatifpreference",
      "formatenumerationlimit", "outputencoding",
      "commandlineparameters", "args", "input", "myinvocation", "^", "$", "?", "_"));
   /**
    * The first %s is the managed object id built by generateGetViewIdDeclaration. The second is
    * the vCenter instance uuid, resolved through the Get-VcConnection function, so the script
    * needs that function whenever this form is used.
    */
   private static final String GET_VIEW_ID_DEFINITION_WITH_SERVER_ID = "$_this = Get-View -Id '%s' -Server (Get-VcConnection -VcInstanceUuid '%s')\n";
   private static final String GET_VIEW_ID_DEFINITION = "$_this = Get-View -Id '%s'\n";
   private static final String GET_CIS_SERVICE_DEFINITION = "$_this = Get-CisService '%s'\n";
   /**
    * The second %s receives the URL of the invocation's endpoint, passed to -Server.
    */
   private static final String GET_CIS_SERVICE_DEFINITION_WITH_SERVER_ID = "$_this = Get-CisService '%s' -Server '%s'\n";
   private static final String COMMENT_FORMAT = "#---------------%s---------------\n";
   private static final String VARIABLE_NAME_DEFINITION = "$%s";
   private static final String ENUM_DEFINITION = "'%s'";
   private static final String BOOLEAN_DEFINITION = "$%s";
   private static final String BYTE_ARRAY_DEFINITION = "@(%s)";
   private static final String DATE_DEFINITION = "[System.DateTime]::Parse('%s')";
   /**
    * %s is the wsdl type name and %d is the element count. getArrayValue picks the variant without
    * the VMware.Vim prefix when the type is listed in SIMPLE_ARRAY_TYPES.
    */
   private static final String NEW_OBJECT_ARRAY_TYPE_DEFINITION = "New-Object VMware.Vim.%s (%d)";
   private static final String NEW_OBJECT_SIMPLE_ARRAY_TYPE_DEFINITION = "New-Object %s (%d)";
   private static final String NEW_OBJECT_VIM_TYPE_DEFINITION = "New-Object VMware.Vim.%s";
   private static final String EMPTY_HASH_TABLE_DEFINITION = "@{}";
   private static final String ARRAY_DEFINITION = "New-Object object[] (%d)";
   private static final String NULL_IDENTIFIER = "$null";
   private static final String METHOD_TARGET_OBJECT_NAME = "$_this";
   private static final String LINE_SEPARATOR = "\n";
   /**
    * PowerShell function that returns the entries of $DefaultVIServers whose InstanceUuid equals
    * the argument.
    */
   private static final String GET_VC_CONNECTION_METHOD = "<#\n"
      + ".SYNOPSIS\n"
      + "Gets VI server connection by a given server uuid.\n\n"
      + ".DESCRIPTION\n"
      + "Gets VI server connection by a given server instance uuid from the default connected VI servers collection.\n"
      + "#>\n"
      + "function Get-VcConnection([string]$VcInstanceUuid) {\n"
      + "    $DefaultVIServers | Where-Object {$_.InstanceUuid -eq $vcInstanceUuid}\n"
      + "}\n\n";

   public PowerCliTranslator() {
      super();
      // The literal map is built anew for each instance and handed to the base class before any
      // translation call.
      setTranslationOptions(getTranslationOptions());
   }

   @Override
   public String generateServiceConnectionMethod() {
      return GET_VC_CONNECTION_METHOD;
   }

   @Override
   public String getNewObjectDefinition(Argument argument, MiddlewareType protocol) {
      // A protocol other than vmomi or vapi leaves the format empty, so the result is an empty
      // string.
      String format = "";
      if (protocol.equals(MiddlewareType.vmomi)) {
         format = NEW_OBJECT_VIM_TYPE_DEFINITION;
      } else if (protocol.equals(MiddlewareType.vapi)) {
         format = EMPTY_HASH_TABLE_DEFINITION;
      }
      // The vapi format has no %s, so String.format ignores the type and every vapi object starts
      // as an empty hash table. For vmomi, a wsdl name X gives "New-Object VMware.Vim.X".
      return String.format(format, getWsdlName(argument.type));
   }

   @Override
   public boolean convertArgumentNameToPascalCase(MiddlewareType protocol) {
      // Only vmomi argument names are turned into PascalCase; vapi or a null protocol returns
      // false.
      return MiddlewareType.vmomi.equals(protocol);
   }

   @Override
   public String getMethodParameterName(Argument param) {
      // Example: a parameter named "in" is reserved and becomes "$inParam", while "spec" becomes
      // "$spec".
      return parseVariableName(param.name);
   }

   @Override
   public String getMethodParameterType(Argument param) {
      // for assignments (= operator), powerCLI doesn't need to specify an
      // explicit type
      return "";
   }

   @Override
   public String getMethodName(Method method) {
      String methodName = method.name;
      // A method with no attributes keeps its name unchanged. Otherwise each attribute is applied
      // in list order.
      if (method.attributes != null) {
         for (AttributeType attribute : method.attributes) {
            // Only a leading "get" is removed, and it matches case-sensitively.
            if (attribute.equals(AttributeType.readonly)) {
               methodName = methodName.replaceFirst("^get", "");
            }

            //task
            if (attribute.equals(AttributeType.task)) {
               // method actions have _Task at the end, skip it for powerCLI
               // for example: SetListViewModeAction_Task
               if (methodName.endsWith("_Task")) {
                  // replace removes every "_Task" in the name, not only the suffix;
                  // "SetListViewModeAction_Task" becomes "SetListViewModeAction".
                  methodName = methodName.replace("_Task", "");
               }

               //TODO: treat methods that end with Job
               //for example: RenameOptionalFuncs_Job
            }
         }
      }
      return methodName;
   }

   @Override
   public String getMethodCallDeclaration(Method method, String params) {
      // A getter is rendered as bare property access with params dropped; for example, readonly
      // "getName" yields "Name". Other methods use the base declaration with their parameters.
      boolean isGetterMethod = isGetterInvokedMethod(method);
      String methodName = getMethodName(method);
      return isGetterMethod ? methodName : super.getMethodCallDeclaration(method, params);
   }

   /**
    * Getting the declaration for the array assignment e.g. create a new array of
    * specific type and initialize its positions.
    */
   @Override
   public String generateArrayCreationDefinition(String variableName, Argument argument, MiddlewareType protocol) {
      StringBuilder result = new StringBuilder();
      // The result has two parts: an assignment of a sized, empty array, then the element
      // assignments that generateArrayElements builds under the same variable name.
      String arrayValue = getArrayValue(argument, protocol);
      result.append(generateArrayVariableAssignment(variableName, arrayValue));
      result.append(LINE_SEPARATOR);
      result.append(generateArrayElements(variableName, argument.args, protocol));
      return result.toString();
   }

   /** Replaces the special characters. */
   @Override
   public String escapeSpecialCharacters(String value) {
      // Doubling single quotes escapes them inside PowerShell single-quoted strings, so it's
      // becomes it''s.
      return value.replace("'", "''");
   }

   /** Assumes invocation only using the vapi or vmomi protocol */
   @Override
   public String generateGetServiceById(Invocation invocation, ApiTranslationOptions translationOptions) {
      StringBuilder result = new StringBuilder();
      MiddlewareType protocolType = invocation.executionContext.protocol;
      // A null option counts as true, so by default the server-qualified Get-View or
      // Get-CisService line is emitted; only an explicit false selects the plain form.
      boolean generateConnectionMethod = translationOptions.generateVcConnectionMethod == null ? true
                                                                                               : translationOptions.generateVcConnectionMethod;
      if (protocolType.equals(MiddlewareType.vmomi)) {
         // A vmomi invocation's invokedObject must be a VmomiInvocationObject, or the cast throws.
         // Protocols other than vmomi and vapi yield an empty string.
         result.append(generateGetViewIdDeclaration((VmomiInvocationObject) invocation.invokedObject,
                                                    !generateConnectionMethod));
      } else if (protocolType.equals(MiddlewareType.vapi)) {
         result.append(generateGetCisServiceDeclaration(invocation, !generateConnectionMethod));
      }
      return result.toString();
   }

   // PRIVATE -----------------------------------------------------------------

   private static Map<TranslationOptions, String> getTranslationOptions() {
      // BOOLEAN_DEFINITION prefixes a dollar sign, so a value true is written as $true.
      Map<TranslationOptions, String> options = new HashMap<TranslationOptions, String>();

      options.put(TranslationOptions.LINE_SEPARATOR, LINE_SEPARATOR);
      options.put(TranslationOptions.NULL_IDENTIFIER, NULL_IDENTIFIER);
      options.put(TranslationOptions.ENUM_VARIABLE_DEFINITION, ENUM_DEFINITION);
      options.put(TranslationOptions.BOOLEAN_DEFINITION, BOOLEAN_DEFINITION);
      options.put(TranslationOptions.DATE_DEFINITION, DATE_DEFINITION);
      options.put(TranslationOptions.BYTE_ARRAY_DEFINITION, BYTE_ARRAY_DEFINITION);
      options.put(TranslationOptions.METHOD_TARGET_OBJECT_NAME, METHOD_TARGET_OBJECT_NAME);
      options.put(TranslationOptions.COMMENT_FORMAT, COMMENT_FORMAT);
      return options;
   }

   private String generateGetViewIdDeclaration(VmomiInvocationObject invokedObject, boolean skipVcInstanceUuid) {
      // Type and value are joined with a dash; type Folder and value group-d1 give the id
      // Folder-group-d1. In the plain form, String.format ignores the surplus uuid argument.
      String id = invokedObject.type + "-" + invokedObject.value;
      String getViewIdString = skipVcInstanceUuid ? GET_VIEW_ID_DEFINITION
                                                  : GET_VIEW_ID_DEFINITION_WITH_SERVER_ID;
      return String.format(getViewIdString, id, invokedObject.vcInstanceUuid);
   }

   private String generateGetCisServiceDeclaration(Invocation invocation, boolean skipVcName) {
      String getCisServiceString = skipVcName ? GET_CIS_SERVICE_DEFINITION
                                              : GET_CIS_SERVICE_DEFINITION_WITH_SERVER_ID;
      // The endpoint is dereferenced even when the server is skipped, so executionContext.endpoint
      // must be non-null for every vapi call.
      Endpoint endpoint = invocation.executionContext.endpoint;
      return String.format(getCisServiceString, invocation.invokedObject.id, endpoint.url);
   }

   private String getArrayValue(Argument argument, MiddlewareType protocol) {
      if (MiddlewareType.vapi.equals(protocol)) {
         // For vapi the count sizes an untyped array, e.g. 3 elements give
         // "New-Object object[] (3)".
         return String.format(ARRAY_DEFINITION, argument.args.length);
      }

      // Types other than vapi get a typed array. The lowercased type is checked against
      // SIMPLE_ARRAY_TYPES; for example, 4 elements of a listed type give "New-Object <wsdl name>
      // (4)".
      String type = argument.type;
      String format = NEW_OBJECT_ARRAY_TYPE_DEFINITION;
      if (SIMPLE_ARRAY_TYPES.contains(type.toLowerCase())) {
         format = NEW_OBJECT_SIMPLE_ARRAY_TYPE_DEFINITION;
      }
      return String.format(format, getWsdlName(argument.type), argument.args.length);
   }

   private String parseVariableName(String variableName) {
      // A reserved name gets "Param" appended before the dollar sign is added.
      if (RESERVED_WORDS.contains(variableName)) {
         variableName += "Param";
      }
      return String.format(VARIABLE_NAME_DEFINITION, variableName);
   }

}
