package com.vmware.vise.vim.interceptors.translation;

import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.format.Invocation.Argument;
import com.vmware.vise.vim.interceptors.format.Invocation.AttributeType;
import com.vmware.vise.vim.interceptors.format.Invocation.Method;
import com.vmware.vise.vim.interceptors.format.Invocation.MiddlewareType;
import com.vmware.vise.vim.interceptors.vapi.metadata.VapiMetadataParser;
import com.vmware.vise.vim.interceptors.vapi.metadata.VapiMetadataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds source text for one Invocation at a time. Translation options must be set before
 * generating anything, because getTranslationOption and getLineSeparator read the map directly.
 * Imports collect in this instance across every translate call and are never cleared.
 */
public abstract class Translator {
   // Defined seperators used by translators
   protected static final String COMMA_DELIMITER = ", ";
   protected static final String EMPTY_STRING = "";

   /**
    * Enum defining available options for translation(specific to a translator)
    */
   public enum TranslationOptions {
      LINE_SEPARATOR,
      NULL_IDENTIFIER,
      VARIABLE_ASSIGNMENT_DEFINITION,
      ENUM_VARIABLE_DEFINITION,
      BOOLEAN_DEFINITION,
      STRING_VARIABLE_DEFINITION,
      BOOLEAN_TRUE,
      BOOLEAN_FALSE,
      DATE_DEFINITION,
      BYTE_ARRAY_DEFINITION,
      METHOD_TARGET_OBJECT_NAME,
      COMMENT_FORMAT
   }

   protected static final Set<String> SIMPLE_ARRAY_TYPES = new HashSet<>(Arrays.asList(
         "int[]",      "double[]", "float[]",  "long[]", "short[]",
         "boolean[]",  "byte[]",   "char[]",	// Java primitive arrays types
         "string[]",   "bool[]",   "decimal[]" // .NET primitive arrays types
   ));


   private static final Set<String> BOOLEAN_TYPES = new HashSet<>(Arrays.asList(
         boolean.class.getName(),
         Boolean.class.getName()
   ));

   // Format definitions used by translators
   private static final String DOT_SEPARATED_STRING = "%s.%s";
   private static final String VARIABLE_ASSIGNMENT_DEFINITION = "%s = %s";
   private static final String ARRAY_INDEX_ITEM_DEFINITION = "%s[%d]";
   private static final String STRING_VARIABLE_DEFINITION = "'%s'";
   private static final String VARIABLE_DEFINITION = "%s";
   private static final String METHOD_CALL_ON_VARIABLE_DEFINITION = "%s.%s";
   private static final String METHOD_CALL_WITH_PARAMS_DEFINITION = "%s(%s)";
   protected static final String DELIMITER = ":";
   private static final String GENERATED_IDENTIFIER_FORMAT = "%s:%s";

   private Map<TranslationOptions, String> _translationOptions;
   private List<String> _importStatements = new ArrayList<>();

   /**
    * Returns format of a new object value(definition without variable name
    * or assignment specifics that may be particular to the translator). New
    * object(or enum value)
    * null return value means that the translator handles these concepts on it's own.
    * @param argument
    * @param protocol
    * @return
    */
   public abstract String getNewObjectDefinition(Argument argument,
         MiddlewareType protocol);

   /**
    * Returns the generated definition of a new-object array type(without assignment).
    * @param argument
    * @param protocol
    * @return
    */
   public abstract String generateArrayCreationDefinition(String argumentName,
         Argument argument, MiddlewareType protocol);

   public void setTranslationOptions(Map<TranslationOptions, String> options) {
      _translationOptions = options;
   }

   /**
    * Translators that have naming specifications that require converting object variable
    * names for given MW type.
    * Default behavior returns false for conversion flag, but this could be overridden by
    * translator implementations.
    * @return
    */
   public boolean convertArgumentNameToPascalCase(MiddlewareType protocol) {
      return false;
   }

   /**
    * Returns the method call comment.
    * @param invocation
    * @return
    */
   public String getMethodCallComment(Invocation invocation) {
      return EMPTY_STRING;
   }

   /**
    * Enables custom parsing of parameter names, may be overridden by individual implementations.
    * @param param
    * @return
    */
   public String getMethodParameterName(Argument param) {
      return param.name;
   }

   /**
    * Enables custom parsing of parameter types, may be overridden by individual implementations.
    * @param param
    * @return
    */
   public String getMethodParameterType(Argument param) {
      return param.type;
   }

   /**
    * Returns the method call. Method call could be a value defined in WS model, or
    * a method name parsed from specific invocation.
    * @param method
    * @return
    */
   public String getMethodName(Method method) {
      return method.name;
   }

   /**
    * Converters that have service establisment logic that requires to be generated
    * in the beginning of a translation, may override this to provide the needed
    * conenction logic.
    * @return
    */
   public String generateServiceConnectionMethod() {
      return EMPTY_STRING;
   }

   /**
    * Generates logic that retrieves Service by id
    * @param invocation
    * @param options
    * @return
    */
   public String generateGetServiceById(Invocation invocation, ApiTranslationOptions options) {
      return EMPTY_STRING;
   }

   /**
    * Returns value representing the method call. Targets(ie. ManagedObject.xxx(), vmomiServiceContent.yyy(),...)
    * are includet here.
    * @param method
    * @return
    */
   public String getMethodCallDeclaration(Method method, String arguments) {
      // Target is not specified, return the method call(method compiles on it's own)
      return String.format(METHOD_CALL_WITH_PARAMS_DEFINITION, getMethodName(method), arguments);
   }

   /**
    * Return information about the container object upon which the method is invoked.
    * Default behavior is to return value from translation options
    * @return
    */
   public String getMethodTarget(Invocation invocation) {
      return getTranslationOption(TranslationOptions.METHOD_TARGET_OBJECT_NAME);
   }

   /**
    * Returns the simple variable assignment to simple value. Note that if the value itself
    * is a complex object, it is already defined.
    * Eg. var pvcHandler = new pvcHandler();
    * @param variableName
    * @param argument
    * @return
    */
   public String generateNewObjectAssignment(String variableName, Argument argument,
         MiddlewareType protocol) {
      return generateVariableAssignment(variableName,
            getNewObjectDefinition(argument, protocol));
   }

   /**
    * Based on specified data return the generated string of the translated complex type definition.
    * @param variableName
    * @param argument
    * @param protocol
    * @return
    */
   public String generateComplexObjectDefinition(String variableName, Argument argument,
         MiddlewareType protocol) {
      StringBuilder result = new StringBuilder();
      String imports = generateImportsForArgument(argument, protocol);
      addImports(imports);
      // define or construct the new type
      result.append(generateNewObjectAssignment(variableName, argument, protocol));
      result.append(getLineSeparator());

      // recursively go through all the entries
      for (Argument arg : argument.args) {
         // parseInvocationArgument changes arg in place. For vapi its metadata key is
         // "<argument.type>:<arg.name>", so the parent's type, not its variable name, picks the
         // field rule.
         arg = parseInvocationArgument(argument.type, arg, protocol);
         if (isArgumentEnum(arg)) {
            // The enum text is rewritten before the name is converted and before generate, so
            // generateSimpleObjectVariableDefinition formats the already translated value.
            arg.value = parseStringToEnumValue(arg);
         }
         // call convertName
         if (convertArgumentNameToPascalCase(protocol)) {
            // This overwrites arg.name on the shared Argument. toPascalCase throws on an empty
            // name.
            arg.name = toPascalCase(arg.name);
         }

         // Set arg name
         String newName = getArgumentName(variableName, arg);
         // generate returns an empty string when the child has neither a value nor args, so that
         // member is silently left out.
         result.append(generate(newName, arg, protocol));
      }
      return result.toString();
   }

   /**
    * Method returns the argument.name, but it is to be specialized for specific parent types.
    * @param parentName
    * @param arg
    * @return
    */
   public String getArgumentName(String parentName, Argument arg) {
      // For example, parent "spec" and child "name" give "spec.name".
      return String.format(DOT_SEPARATED_STRING, parentName, arg.name);
   }

   /**
    * Method converts string value to vesponding translator dependent Enum value definition.
    * @param arg
    * @return
    */
   public String parseStringToEnumValue(Argument arg) {
      return arg.value;
   }

   /**
    * Escaping of the passed String regarding specifics of the translator can be
    * passed as parameter.
    * Default behavior returns String as is(used in translators that interpret simple
    * strings).
    * @param value
    * @return
    */
   public String escapeSpecialCharacters(String value) {
      return value;
   }

   /**
    * Add import statements.
    * @param imports
    */
   public void addImports(String imports) {
      // Duplicates are detected by exact string equality. Null and empty import blocks are
      // ignored, so repeated calls add each block once, in first-seen order.
      if (imports != null && !imports.isEmpty() && !_importStatements.contains(imports)) {
         _importStatements.add(imports);
      }
   }

   /**
    * Returns list of import statements.
    * @return
    */
   public List<String> getImports() {
      // The live list is returned, so callers see later additions.
      return _importStatements;
   }

   /**
    * Method to translate a given invocation object into the desired format
    * @param invocation
    * @return
    */
   public String translate(Invocation invocation, ApiTranslationOptions options) {
      StringBuilder translation = new StringBuilder();
      Method method = invocation.method;
      MiddlewareType protocol = invocation.executionContext.protocol;

      addImports(generateBasicImports(protocol));

      String methodName = getMethodName(method);
      translation.append(generateComment(methodName));

      StringBuilder paramNames = new StringBuilder();
      Argument[] arguments = invocation.args;

      if(arguments != null) {
         int argumentNumber = arguments.length;
         for (int i = 0; i < argumentNumber; i++) {
            String parameterIdentifier;
            Argument argument = arguments[i];
            // A null entry adds neither a definition nor a parameter name.
            if (argument == null) {
               continue;
            }
            // parse and generate params and definitions
            if (!"null".equalsIgnoreCase(argument.type)) {
               // Parse the argument if different parameters for different types are wanted.
               String type = invocation.invokedObject.id + "." + methodName;
               // The parent key is "<invokedObject.id>.<methodName>". For example, id "obj" and
               // method "create" give field identifiers like "obj.create:spec".
               argument = parseInvocationArgument(type, argument, protocol);
               // Set type of parameter if necessary
               translation.append(getMethodParameterType(argument));
               parameterIdentifier = getMethodParameterName(argument);
               translation.append(generate(parameterIdentifier, argument, protocol));
            } else {
               parameterIdentifier = getTranslationOption(TranslationOptions.NULL_IDENTIFIER);
            }
            // Separators go only between names. For example, three arguments give "a, b, c".
            if (paramNames.length() > 0) {
               paramNames.append(COMMA_DELIMITER);
            }
            paramNames.append(parameterIdentifier);
         }
      }
      // Gets service by id if necessary
      translation.append(generateGetServiceById(invocation, options));
      // Generate method call
      translation.append(generateMethodCallDeclaration(invocation, paramNames.toString()));
      // Add comment and newline
      translation.append(getMethodCallComment(invocation));
      translation.append("\n");

      return translation.toString();
   }

   /**
    * Overrideable method that returns the basic import statements for a translator.
    * Default behavior returns empty string because it is not a requirement of every
    * translator, but implementations can override.
    * @param protocol
    * @return
    */
   public String generateBasicImports(MiddlewareType protocol) {
      return EMPTY_STRING;
   }

   /**
    * Overrideable method that returns the import statements needed for the given argument.
    * Default behavior returns empty statement.
    * @param argument
    * @return
    */
   public String generateImportsForArgument(Argument argument, MiddlewareType protocol) {
      return EMPTY_STRING;
   }

   // Generates a variable assignment code block
   protected String generateArrayVariableAssignment(String variableName, String arrayValue) {
      return generateVariableAssignment(variableName, arrayValue);
   }

   /**
    * Returns array element definition
    * @param variableName
    * @param args
    * @param protocol
    * @return
    */
   protected String generateArrayElements(String variableName, Argument[] args, MiddlewareType protocol) {
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < args.length; i++) {
         result.append(generateArrayElement(variableName, i, args[i], protocol));
      }
      return result.toString();
   }

   /**
    * Generates the definition of an array element.
    * @param variableName
    * @param arrayIndex
    * @param arg
    * @param protocol
    * @return
    */
   public String generateArrayElement(String variableName, int arrayIndex,
         Argument arg, MiddlewareType protocol) {
      String arrayElemName = getArrayElementName(variableName, arrayIndex);
      return generate(arrayElemName, arg, protocol);
   }

   // Generates an array attribute name
   protected String getArrayElementName(String arrayName, int index) {
      return String.format(ARRAY_INDEX_ITEM_DEFINITION, arrayName, index);
   }

   /**
    * Converts name to Pascal case (First letter upper-cased)
    * @param s
    * @return
    */
   protected String toPascalCase(String s) {
      // Only the first character changes, so "spec" becomes "Spec". An empty string throws
      // StringIndexOutOfBoundsException.
      return s.substring(0, 1).toUpperCase() + s.substring(1);
   }

   /**
    * Returns wsdl name of type
    * @param vmodlType
    * @return
    */
   public String getWsdlName(String vmodlType) {
      // The last ":"-separated segment. For example, "a:b:c" gives "c", and text without ":" is
      // returned whole.
      String[] arr = vmodlType.split(DELIMITER);
      return arr[arr.length - 1];
   }

   /**
    * Returns vmodl name of type.(i.e. a specific type in an identifier format)
    * @param vmodlType
    * @return
    */
   public String getVmodlName(String vmodlType) {
      // The first ":"-separated segment. For example, "a:b:c" gives "a".
      String[] arr = vmodlType.split(DELIMITER);
      return arr[0];
   }

   /**
    * Returns String declaring whether the given type is attribute, property,...
    * @param vmodlType
    * @return
    */
   public String getDefinitionType(String vmodlType) {
      String[] arr = vmodlType.split(DELIMITER);
      // Only types with three or more segments have a definition type. "a:b:c" gives "b", while
      // "a:b" gives an empty string.
      if (arr.length > 2) {
         return arr[1];
      }
      return EMPTY_STRING;
   }

   /**
    * The method determines if the given method is a getter
    * @param method
    * @return
    */
   protected boolean isGetterInvokedMethod(Method method) {
      // A getter needs both the "get" prefix and a readonly attribute. Null attributes mean not a
      // getter.
      if(!method.name.startsWith("get")) {
         return false;
      }
      if(method.attributes != null) {
         for(AttributeType attribute : method.attributes) {
            if(attribute.equals(AttributeType.readonly)) {
               return true;
            }
         }
      }
      return false;
   }

   private String getTranslationOption(TranslationOptions option) {
      // An absent key yields null. Callers that allow it fall back to a default format.
      return _translationOptions.get(option);
   }

   private String getLineSeparator() {
      return _translationOptions.get(TranslationOptions.LINE_SEPARATOR);
   }

   /**
    * Generates the call of the method
    * @param invocation
    * @param methodParams
    */
   public String generateMethodCallDeclaration(Invocation invocation, String methodParams) {
      Method method = invocation.method;
      // For example, target "managedObject" and call "powerOn(a, b)" give
      // "managedObject.powerOn(a, b)".
      return String.format(DOT_SEPARATED_STRING, getMethodTarget(invocation),
            getMethodCallDeclaration(method, methodParams));
   }

   // Generates the created string definition for procided argument.
   private String generate(String variableName, Argument argument, MiddlewareType protocol) {
      StringBuilder result = new StringBuilder();
      // A non-null value takes precedence over args. Only when value is null are args expanded, as
      // an array if the type contains "[]", otherwise member by member.
      if (argument.value != null) {
         result.append(generateSimpleObjectVariableDefinition(variableName, argument));
         result.append(getLineSeparator());
      } else if (argument.args != null) {
         // in case of a simple array value, ex. global uid array
         if (argument.type.contains("[]")) {
            result.append(generateArrayCreationDefinition(variableName, argument, protocol));
         } else { // recurse
            result.append(generateComplexObjectDefinition(variableName, argument, protocol));
         }
      }
      return result.toString();
   }

   // Generates comment for given value
   private String generateComment(String comment) {
      // COMMENT_FORMAT must be configured. A null format makes String.format throw.
      return String.format(getTranslationOption(TranslationOptions.COMMENT_FORMAT), comment);
   }

   // Generates a variable assignment code block
   public String generateVariableAssignment(String variableName, String variableValue) {
      return String.format(VARIABLE_ASSIGNMENT_DEFINITION, variableName, variableValue);
   }

   // Generate a simple object assignment from an invocation argument
   protected String generateSimpleObjectVariableDefinition(String variableName, Argument argument) {
      String type = argument.type;
      String value = argument.value;
      String format = null;
      // If definition is not string
      if (!type.equals(String.class.getName()) && !type.equals(char.class.getName()) &&
            !type.equals(Character.class.getName())) {
         // If definition is Enum
         if (isArgumentEnum(argument)) {
            format = getTranslationOption(TranslationOptions.ENUM_VARIABLE_DEFINITION);
         // If definition is Boolean
         } else if (BOOLEAN_TYPES.contains(type)) {
            format = getTranslationOption(TranslationOptions.BOOLEAN_DEFINITION);
            TranslationOptions booleanOption =
                  (Boolean.parseBoolean(value) ? TranslationOptions.BOOLEAN_TRUE : TranslationOptions.BOOLEAN_FALSE);
            String booleanValue = getTranslationOption(booleanOption);
            // Without a configured literal for true or false, the original value text is kept.
            value = (booleanValue != null ? booleanValue : value);
         // if definition is Date
         } else if (type.equalsIgnoreCase(Calendar.class.getName())) {
            format = getTranslationOption(TranslationOptions.DATE_DEFINITION);
         // If definition is byte array assignment
         } else if (type.equalsIgnoreCase(Binary.class.getName())) {
            format = getTranslationOption(TranslationOptions.BYTE_ARRAY_DEFINITION);
            // The first and last characters are dropped, for example "[1, 2]" gives "1, 2". A
            // value shorter than two characters throws.
            value = argument.value.substring(1, argument.value.length() - 1);
         }
      } else {
         format = getStringDefinition();
      }

      if (format == null) {
         format = VARIABLE_DEFINITION;
      }

      // Escaping applies to every kind of value, not only strings.
      String variableValue = String.format(format, escapeSpecialCharacters(value));
      return generateVariableAssignment(variableName, variableValue);
   }

   private String getStringDefinition() {
      String format = getTranslationOption(TranslationOptions.STRING_VARIABLE_DEFINITION);
      // With no configured string format, values are wrapped in single quotes, for example abc
      // gives 'abc'.
      if (format == null) {
         format = STRING_VARIABLE_DEFINITION;
      }
      return format;
   }

   // Parses the argument for given
   private Argument parseInvocationArgument(String parentType, Argument argument, MiddlewareType protocol) {
      // Parse the argument if different parameters for different types are wanted.
      if (MiddlewareType.vapi.equals(protocol)) {
         String fieldIdentifier = String.format(GENERATED_IDENTIFIER_FORMAT, parentType, argument.name);

         // Convert String to the appropriate format(type of the given String).
         if (String.class.getName().equals(argument.type)) {
            // Converts a String id to appropriate type(referencing to an object in vapi
            if (VapiMetadataUtil.existIdentifierPerKey(fieldIdentifier, VapiMetadataParser.ID_KEY)) {
               String[] result = argument.value.split(DELIMITER);
               // Only the text before the first ":" is kept. For example, "abc:def" gives "abc".
               argument.value = result[0];
               // Converts a String value to DateTime if necessary
            } else if (VapiMetadataUtil.
                  existIdentifierPerKey(fieldIdentifier, VapiMetadataParser.DATE_TIME_KEY)) {
               // Retyping to Calendar makes generateSimpleObjectVariableDefinition use
               // DATE_DEFINITION for this value.
               argument.type = Calendar.class.getName();
            }
         }
      }
      return argument;
   }

   protected boolean isArgumentEnum(Argument arg) {
      // This is a substring test for "java.lang.Enum" anywhere in the type name.
      return arg.type.contains(Enum.class.getName());
   }

   protected boolean isArgumentArray(Argument arg) {
      return arg.type.contains("[]");
   }

}
