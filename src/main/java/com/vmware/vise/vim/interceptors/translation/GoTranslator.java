/*
 * Generates Go code that calls the vSphere API through govmomi, filling the Translator base
 * class's hooks with Go-specific templates and rules. The constructor hands the base class a map
 * of templates and, on first use, fills a static list of VMODL "base" types. That list decides
 * where values become pointers and where array elements use the types.Base prefix. A vmomi method
 * call becomes a request struct with req.This set to managedObject, one req field per argument,
 * and a methods.X(ctx, r, req) call, while a getter becomes a property access. vapi invocations
 * translate to an empty string.
 */
package com.vmware.vise.vim.interceptors.translation;

import com.vmware.vim.binding.vmodl.internal;
import com.vmware.vim.vmomi.core.types.ComplexType;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.format.VmomiInvocationObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoTranslator extends Translator {
   // Default template for variable assignment definition
   private static final String VARIABLE_ASSIGNMENT_DEFINITION = "%s";
   private static final String VARIABLE_DECLARATOR = "var ";

   // Default template for string value
   private static final String STRING_BACKTICK_VALUE = "`%s`";

   // Default template for enum value definition
   private static final String ENUM_VALUE = "types.%s(\"%s\")";
   private static final String ENUM_VARIABLE_DEFINITION = "%s";

   // Template for method call comment
   private static final String COMMENT_FORMAT = "//---------------%s---------------\n";
   /**
    * Trailing comment on a call line, filled with the managed object's type and value by
    * getMethodCallComment.
    */
   private static final String MANAGED_OBJECT_COMMENT = " // %s-%s";

   // Default template for line separator
   private static final String LINE_SEPARATOR = "\n";

   // Template for defining pointer to object
   private static final String POINTER_TYPE = "&";

   // Template for defining new object
   private static final String NEW_OBJECT_DEFINITION = "%s%s{}";

   // Template for defining string variable
   private static final String STRING_VARIABLE_DEFINITION = "\"%s\"";

   // Template package name
   private static final String TYPES_PREFIX = "types.";

   // Base type as prefix
   private static final String BASE_TYPE_DEFINITION = TYPES_PREFIX + "Base";

   // Empty array template definition
   private static final String ARRAY_EMPTY_DEFINITION = "[]%s{}\n";

   // Array template definition
   private static final String ARRAY_DEFINITION = "[]%s{%s}\n";

   private static final String NULL_IDENTIFIER = "nil";

   private static final String BOOLEAN_TRUE= "true";

   private static final String BOOLEAN_FALSE = "false";

   // Pointer and date value templates
   private static final String INT32_POINTER_TYPE = "types.NewInt32(%s)";
   /**
    * Wrap number and bool literals, and RFC3339 date strings, as Go pointer values for optional
    * fields.
    */
   private static final String INT64_POINTER_TYPE = "types.NewInt64(%s)";
   private static final String BOOLEAN_POINTER = "types.NewBool(%s)";
   private static final String DATE_VARIABLE_DEFINITION = "time.Parse(time.RFC3339, \"%s\")";
   private static final String DATE_VARIABLE_POINTER_DEFINITION = "types.NewTime(time.Parse(time.RFC3339, \"%s\"))";

   // Default name of the object
   private static final String METHOD_TARGET_OBJECT_NAME = "managedObject";

   // Method invocation
   private static final String VMOMI_METHOD_CALL_DEFINITION = "var req = &" + TYPES_PREFIX + "%s{}\n" +
                                                        "req.This = " +
                                                        METHOD_TARGET_OBJECT_NAME + "\n" +
                                                        "%s" +
                                                        "methods.%s(ctx, r, req)";

   /**
    * Adds one request field per argument, with the Pascal-cased parameter name as the field and
    * the parameter variable as the value, e.g. req.Spec = spec.
    */
   private static final String VMOMI_METHOD_CALL_PARAM_DEFINITION = "req.%s = %s\n";

   /**
    * Getter calls become a property read on managedObject, e.g. getConfig gives
    * managedObject.Config.
    */
   private static final String VMOMI_GET_METHOD_CALL_DEFINITION = "%s.%s";

   private static final String GOVMOMI_IMPORT = "import (" +
           "\"github.com/vmware/govmomi\"\n" +
           "    \"github.com/vmware/govmomi/vim25/methods\"\n" +
           "    \"github.com/vmware/govmomi/vim25/types\"\n" +
           ")";

   /**
    * Non-vmomi protocols contribute no import text.
    */
   private static final String GOVAPI_IMPORT = "";

   /**
    * This list is shared by all instances and filled once, by the first constructor that finds it
    * empty. isVmodlBaseType reads it for pointer and Base-prefix decisions.
    */
   private static List<String> _vmodlBaseTypes = new ArrayList<>();

   public GoTranslator() {
      // The templates must be registered with the base class before any translation uses them.
      setTranslationOptions(getTranslationOptions());
      if(_vmodlBaseTypes.isEmpty()) {
         populateVmodlBaseTypes();
      }
   }

   @Override
   public String translate(Invocation invocation, ApiTranslationOptions options) {
      // The executionContext and its protocol must be non-null here. The empty result makes
      // ApiTranslationServiceImpl add no line for vapi calls.
      if (invocation.executionContext.protocol.equals(Invocation.MiddlewareType.vapi)){
         return "";
      }

      return super.translate(invocation, options);
   }

   @Override
   public String escapeSpecialCharacters(String value) {
      // Only double quotes are escaped with a backslash, so values fit inside the double-quoted
      // templates.
      return value.replace("\"", "\\\"");
   }

   @Override
   public String generateBasicImports(Invocation.MiddlewareType protocol) {
      return protocol.equals(Invocation.MiddlewareType.vmomi)
            ? GOVMOMI_IMPORT
            : GOVAPI_IMPORT;
   }

   @Override
   public String getMethodCallComment(Invocation invocation) {
      Invocation.MiddlewareType protocol = invocation.executionContext.protocol;
      // For vmomi, invokedObject is cast to VmomiInvocationObject to read its type and value;
      // other protocols get no trailing comment.
      if (protocol.equals(Invocation.MiddlewareType.vmomi)) {
         VmomiInvocationObject vmomiInvocationObject =
                              (VmomiInvocationObject) invocation.invokedObject;
         return String.format(MANAGED_OBJECT_COMMENT,
                              vmomiInvocationObject.type,
                              vmomiInvocationObject.value);
      } else {
         return "";
      }
   }

   /**
    * Go request fields are assigned without a declared type, so no parameter type text is
    * produced.
    */
   @Override
   public String getMethodParameterType(Invocation.Argument param) {
      // Not added in vmomi
      return "";
   }

   @Override
   public boolean convertArgumentNameToPascalCase(Invocation.MiddlewareType protocol) {
      // Argument names are Pascal-cased only for vmomi, where they become Go request struct
      // fields.
      return Invocation.MiddlewareType.vmomi.equals(protocol);
   }

   @Override
   public String parseStringToEnumValue(Invocation.Argument arg) {
      // The type is split with the Enum class name as a regex, and the text before it becomes the
      // Go type. A type without that name is used whole, so type X with value v gives
      // types.X("v").
      String[] typeSplit = arg.type.split(Enum.class.getName());
      return String.format(ENUM_VALUE, typeSplit[0], arg.value);
   }
   /*
       template: methodCalls
       define: if protocol is vmomi
           template: getVmomiMethodCall
       else super
    */
   @Override
   public String generateMethodCallDeclaration(Invocation invocation, String methodParams) {
      Invocation.MiddlewareType protocolType = invocation.executionContext.protocol;
      // vmomi getters become property reads and other vmomi methods become request-struct calls.
      // The method name is stripped of "get" and Pascal-cased first. Other protocols use the base
      // class behavior.
      if (Invocation.MiddlewareType.vmomi.equals(protocolType)) {
         String methodName = toPascalCase(getMethodName(invocation.method));
         return isGetterInvokedMethod(invocation.method)
               ? generateVmomiGetMethodCall(methodName)
               : generateVmomiMethodCall(invocation, methodName, methodParams);
      } else {
         return super.generateMethodCallDeclaration(invocation, methodParams);
      }
   }

   @Override
   public String getMethodName(Invocation.Method method) {
      String methodName = method.name;
      // Only a leading "get" is dropped; e.g. "getConfig" gives "Config".
      return isGetterInvokedMethod(method)
            ? methodName.replaceFirst("^get", "")
            : methodName;
   }

   @Override
   protected String getArrayElementName(String arrayName, int index) {
      // getArrayElementsName builds the same names, so the array literal refers to exactly the
      // element variables generated, e.g. disks_0, disks_1.
      return arrayName + "_" + index;
   }

  /*
      define: objectType
          if getType is base
              template: basePointerType
          else
              if isOptional
                  template: pointer type
              else
                  definition: object type
   */
   @Override
   public String getNewObjectDefinition(Invocation.Argument argument,
                                        Invocation.MiddlewareType protocol) {
      String type = argument.type;
      String wsdlType = getWsdlName(type);
      String definitionWsdlType = getDefinitionType(type);
      boolean isArgBaseType = isVmodlBaseType(wsdlType);
      boolean isArgDefinitionBaseType = isVmodlBaseType(definitionWsdlType);
      // The & prefix is added when the argument is optional or when its WSDL or definition type is
      // a known base type. For a non-optional type X that is not a base type, the result is
      // types.X{}; for an optional one it is &types.X{}.
      String pointerPrefix = (isPointerType(argument)
                              || isArgDefinitionBaseType
                              || isArgBaseType) ?
                              POINTER_TYPE : "";

      return String.format(NEW_OBJECT_DEFINITION,
                           pointerPrefix,
                           getObjectType(getWsdlName(argument.type), TYPES_PREFIX));
   }

   @Override
   public String generateNewObjectAssignment(String variableName,
                                             Invocation.Argument argument,
                                             Invocation.MiddlewareType protocol) {
      // A name containing a dot is a field path and is assigned as is; a plain name is declared
      // with the var prefix.
      if (defineNewVariable(variableName)) {
         variableName = getVariableDefinition(variableName);
      }

      return super.generateNewObjectAssignment(variableName, argument, protocol);
   }

   @Override
   public String generateComplexObjectDefinition(String variableName,
                                                 Invocation.Argument argument,
                                                 Invocation.MiddlewareType protocol) {
      StringBuilder result = new StringBuilder();
      // Dots become underscores, e.g. spec.config becomes spec_config. The object is then built in
      // its own variable, and the extra assignment below copies it into the field path.
      String newVariableName = generateVariableName(variableName);
      result.append(super.generateComplexObjectDefinition(newVariableName, argument, protocol));

      if (!variableName.equals(newVariableName)) {
         result.append(generateVariableAssignment(variableName, newVariableName));
         result.append(LINE_SEPARATOR);
      }

      return result.toString();
   }

   /*
      define: simpleValue
          if isOptional
              template: pointer type
          else
              define: variable declaration
              if string needs backticks
                  template: backtick string
          otherwise template: getDefinition
   */
   @Override
   protected String generateSimpleObjectVariableDefinition(String variableName,
                                                           Invocation.Argument argument) {
      // A null Go simple type means a non-primitive argument, which is left entirely to the base
      // class.
      String goSimpleType = convertToGoSimpleType(argument.type);

      String result = null;

      if (goSimpleType != null) {
         // The pointer helper returns null for optional types it does not wrap, such as strings.
         // Those then fall through to the plain-value handling below.
         if (isPointerType(argument)) {
            result = generateSimplePointerObjectVariableDefinition(variableName,
                  goSimpleType,
                  argument);
         }

         if (result == null) {
            if (defineNewVariable(variableName)) {
               // Bool, string, byte and enum values are declared without a type. Numbers get an
               // explicit Go type, e.g. var count int32, because a bare literal would otherwise be
               // inferred as int or float64.
               variableName = (isBooleanGoType(goSimpleType)
                     || isStringGoType(goSimpleType)
                     || isByteType(goSimpleType)
                     || isArgumentEnum(argument))
                     ? getVariableDefinition(variableName)
                     : getVariableDefinition(variableName, goSimpleType);
            }

            // Only strings containing a newline or a quote become raw backtick strings. Every
            // other case reaches the base class with the variable name already prefixed as needed.
            if (isStringGoType(goSimpleType) && useBackTick(argument.value)) {
               result = generateVariableAssignment(variableName, String.format(STRING_BACKTICK_VALUE, argument.value));
            }
         }
      }

      return result != null ? result : super.generateSimpleObjectVariableDefinition(variableName, argument);
   }

   /*
    define: pointerSimpleValue
        if isPointerType
            if isNumberType
                 template: pointerNumber
            if isBooleanType
                 template: PointerBoolean
            if isTimeType
                template: PointerTimestamp
            define: pointer variable definition
                template: getDefinition
                define: pointer variable value
                   template: getDefinition
                   template: parseArgumentValue
   */
   private String generateSimplePointerObjectVariableDefinition(String variableName,
                                                                String goSimpleType,
                                                                Invocation.Argument argument) {
      String format = null;
      String value = argument.value;
      // The value is normalized: anything Boolean.parseBoolean does not read as true becomes
      // false, e.g. yes becomes false.
      if (isBooleanGoType(goSimpleType)) {
         format = BOOLEAN_POINTER;
         value = Boolean.parseBoolean(value) ? BOOLEAN_TRUE : BOOLEAN_FALSE;
      } else if (argument.type.equalsIgnoreCase(Calendar.class.getName())) {
         format = DATE_VARIABLE_POINTER_DEFINITION;
      } else if (goSimpleType.equalsIgnoreCase("int32") && isNumberPointerType(argument)) {
         format = INT32_POINTER_TYPE;
      } else if (goSimpleType.equalsIgnoreCase("int64") && isNumberPointerType(argument)) {
         format = INT64_POINTER_TYPE;
      }

      if (format != null) {
         // Only the value is escaped, so the quotes of the template stay.
         String variableValue = String.format(format, escapeSpecialCharacters(value));
         if (defineNewVariable(variableName)) {
            variableName = getVariableDefinition(argument.name);
         }

         return generateVariableAssignment(variableName, variableValue);
      }

      return null;
   }

   /**
    * Go raw strings keep newlines and quotes literally, so a quote or a newline in the value
    * selects backticks.
    */
   private boolean useBackTick(String value) {
      // We use backtick for string variables only when it's necessary => special chars as newline
      return value != null && (value.contains("\n") || value.contains("\""));
   }

   /*
       define: array
           if it has no items
               template: empty array definition
           else
               define: all elements of the array
               template: array definition with element names
   */
   @Override
   public String generateArrayCreationDefinition(String variableName,
                                                 Invocation.Argument argument,
                                                 Invocation.MiddlewareType protocol) {
      StringBuilder result = new StringBuilder();
      String arrayType = getArrayType(argument, protocol);
      // The array name has dots replaced by underscores and serves as the prefix for element
      // variables. variableName itself may gain the var prefix below.
      String arrayName = generateVariableName(variableName);
      if (defineNewVariable(variableName)) {
         variableName = getVariableDefinition(variableName);
      }

      // args must be non-null. With no items, an empty literal such as []T{} is assigned.
      if (argument.args.length == 0) {
         result.append(generateArrayVariableAssignment(variableName,String.format(ARRAY_EMPTY_DEFINITION, arrayType)));
      } else {
         // Element variables are emitted first, then a literal lists them. For spec.devices with
         // two items, the elements are spec_devices_0 and spec_devices_1, joined as
         // spec_devices_0,\nspec_devices_1 inside []T{...}.
         result.append(generateArrayElements(arrayName, argument.args, protocol));
         List<String> arrayItemNames = getArrayElementsName(arrayName, argument.args, protocol);
         String arrayElements = String.join(",\n", arrayItemNames);

         result.append(generateArrayVariableAssignment(variableName, String.format(ARRAY_DEFINITION, arrayType, arrayElements)));
      }

      return result.toString();
   }

   @Override
   public String generateArrayElement(String arrayName,
                                      int arrayIndex,
                                      Invocation.Argument arg,
                                      Invocation.MiddlewareType protocol) {
      // Array elements are generated without the optional attribute.
      Invocation.AttributeType[] attributes = arg.attributes;
      // Removing optional makes isPointerType false, so elements are not made pointers because of
      // optionality. This rewrites arg.attributes on the caller's argument object.
      if (attributes != null && attributes.length > 0) {
         List<Invocation.AttributeType> filteredAttributes = new ArrayList<>();
         for (Invocation.AttributeType attr : arg.attributes) {
            if (!attr.equals(Invocation.AttributeType.optional)) {
               filteredAttributes.add(attr);
            }
         }

         arg.attributes = filteredAttributes.toArray(new Invocation.AttributeType[0]);
      }

      return super.generateArrayElement(arrayName, arrayIndex, arg, protocol);
   }

   public List<String> getArrayElementsName(String arrayName,
                                            Invocation.Argument[] args,
                                            Invocation.MiddlewareType protocol) {
      List<String> itemNames = new ArrayList<>();

      for (int i = 0; i < args.length; i++) {
         itemNames.add(getArrayElementName(arrayName,i));
      }

      return itemNames;
   }
   /*
       define Vmomi call method
           template: VmomiMethodCallDefinition
           define: parameter object declaration
                var req = &types.<MethodName>{}
           define: parameter object assignment
                req.This = managedObject
           define: parameters declaration
               req.<ParameterName> = <parameterName>
   */
   private String generateVmomiMethodCall(Invocation invocation,
                                          String methodName,
                                          String params) {
      // The method name serves both as the request type and as the methods function, e.g. X gives
      // &types.X{} and methods.X(ctx, r, req).
      return String.format(VMOMI_METHOD_CALL_DEFINITION,
                           methodName,
                           generateVmomiMethodCallParams(invocation),
                           methodName);
   }

   private String generateVmomiMethodCallParams(Invocation invocation) {
      // With no arguments, only req.This is set.
      if (invocation.args == null) {
         return "";
      }

      StringBuilder params = new StringBuilder();

      for (Invocation.Argument arg : invocation.args) {
         String type = getWsdlName(arg.type);
         // Arguments whose WSDL type name is "null" get no req field line.
         if (!"null".equalsIgnoreCase(type)) {
            String name = getMethodParameterName(arg);
            params.append(String.format(VMOMI_METHOD_CALL_PARAM_DEFINITION, toPascalCase(name), name));
         }
      }

      return params.toString();
   }

   /*
    define Vmomi getter call
       Access the property <GetterName> on the target managed object
   */
   private String generateVmomiGetMethodCall(String methodName) {
      return String.format(VMOMI_GET_METHOD_CALL_DEFINITION,
            METHOD_TARGET_OBJECT_NAME,
            methodName);
   }

   private String generateVariableName(String variableName) {
      return variableName.replace(".", "_");
   }

   private boolean defineNewVariable(String variableName) {
      return !variableName.contains(".");
   }

   private String getVariableDefinition(String variableName) {
      return VARIABLE_DECLARATOR + variableName;
   }

   private String getVariableDefinition(String variableName, String variableType) {
      return getVariableDefinition(variableName) + " " + variableType;
   }

   private String getObjectType(String vmodlType, String prefix) {
      return prefix + vmodlType;
   }

   private boolean isPointerType(Invocation.Argument argument) {
      // A value is a pointer exactly when its argument carries the optional attribute.
      return isArgumentOptional(argument);
   }

   private boolean isNumberPointerType(Invocation.Argument argument) {
      String argName = argument.name.toLowerCase();
      // && binds tighter than ||, so unitnumber qualifies even when not optional. The other listed
      // names qualify only when optional.
      return argName.equals("unitnumber") || isArgumentOptional(argument) &&
            (argName.equals("ownerid") || argName.equals("groupid") ||
            argName.equals("maxwaitseconds") || argName.equals("reservation") ||
            argName.equals("limit") || argName.equals("overheadlimit"));
   }

   private boolean isArgumentOptional(Invocation.Argument argument) {
      Invocation.AttributeType[] attributes = argument.attributes;

      // A null attribute array counts as not optional.
      if (attributes != null) {
         return Arrays.asList(attributes).contains(Invocation.AttributeType.optional);
      }

      return false;
   }

   private boolean isVmodlBaseType(String type) {
      return _vmodlBaseTypes.contains(type);
   }

   private String parseArrayType(Invocation.Argument argument) {
      String type = argument.type;
      if (isArgumentArray(argument)) {
         // Everything from the first [] on is dropped, e.g. Foo[] gives Foo.
         String[] typeSplit = type.split("\\[\\]");
         return typeSplit[0];
      }

      return type;
   }

   private String getArrayType(Invocation.Argument argument,
                               Invocation.MiddlewareType protocol) {
      String type = parseArrayType(argument);
      if (Invocation.MiddlewareType.vmomi.equals(protocol)) {
         // For vmomi, a simple Go type such as string is used when one exists. Otherwise the type
         // becomes types.X, or types.BaseX if X is a base type; other protocols keep the raw type
         // name.
         String simpleGoType = convertToGoSimpleType(type);
         return (simpleGoType != null) ? simpleGoType : convertToVmomiType(type);
      } else {
         return type;
      }
   }

   private String convertToGoSimpleType(String type) {
      // Calendar and Enum are returned unchanged, so they count as simple types. Other types are
      // lowercased and cut to their last dotted segment before mapping, e.g. java.lang.Integer
      // gives integer and then int32. Unmapped types give null.
      if (type.equalsIgnoreCase(Calendar.class.getName())
            || type.equalsIgnoreCase(Enum.class.getName())){
         return type;
      } else {
         type = type.toLowerCase();
         String[] splitType = type.split("\\.");
         type = splitType[splitType.length - 1];

         switch (type.toLowerCase()) {
            case "short":
               return "int16";
            case "integer":
               return "int32";
            case "int":
               return "int32";
            case "long":
               return "int64";
            case "float":
               return "float32";
            case "double":
               return "float64";
            case "character":
               return "string";
            case "char":
               return "string";
            case "boolean":
               return "bool";
            case "string":
               return "string";
            case "byte":
               return "byte";
            default:
               return null;
         }
      }
   }

   private boolean isByteType(String type) {
      return "byte".equalsIgnoreCase(type);
   }

   private boolean isBooleanGoType(String type) {
      return "bool".equalsIgnoreCase(type);
   }

   private boolean isStringGoType(String type) {
      return "string".equalsIgnoreCase(type);
   }

   private String convertToVmomiType(String type) {
      type = getWsdlName(type);

      return getObjectType(type, isVmodlBaseType(type) ? BASE_TYPE_DEFINITION : TYPES_PREFIX);
   }

    /*
       A complex type that has at least one subtype (other than the
       excluded ones) is defined as base type
    */
   private static void populateVmodlBaseTypes() {
      // Each non-internal complex type gets an entry, and each one is added to its parent's list
      // unless the parent is internal or excluded. Keys whose list ends up non-empty become base
      // types. For example, if B extends A, A becomes a base type.
      VmodlTypeMap vmodlTypeMap = VmodlTypeMap.Factory.getTypeMap();
      HashMap<String, List<String>> parentBaseTypesMap = new HashMap<>();
      List<VmodlType> vmodlTypes = vmodlTypeMap.getVmodlTypes();

      if (vmodlTypes != null && !vmodlTypes.isEmpty()) {
         for (VmodlType type : vmodlTypes) {
            if (isInternalVmodlType(type)) {
               continue;
            }

            if (type instanceof ComplexType) {
               ComplexType complexType = (ComplexType) type;
               String wsdlType = type.getWsdlName();

               // ResourceAllocationInfo is skipped as a child, and again below as a parent, so it
               // is never listed as a base type.
               if ("ResourceAllocationInfo".equals(wsdlType)) {
                  continue;
               }

               parentBaseTypesMap.putIfAbsent(wsdlType, new ArrayList<>());
               VmodlType parentBaseType = complexType.getBaseType();

               if (parentBaseType == null) {
                  continue;
               }

               if (!isInternalVmodlType(parentBaseType)) {
                  String wsdlParentBaseType = parentBaseType.getWsdlName();

                  // A parent of DynamicData or ArrayUpdateSpec adds no child, so those two never
                  // count as base types through this step.
                  if ("ResourceAllocationInfo".equals(wsdlParentBaseType) ||
                      "DynamicData".equals(wsdlParentBaseType) ||
                      "ArrayUpdateSpec".equals(wsdlParentBaseType))
                  {
                     continue;
                  }

                  List<String> children = new ArrayList<>();
                  // putIfAbsent returns the existing list, or null after inserting the new one, in
                  // which case the inserted list is fetched from the map.
                  children = parentBaseTypesMap.putIfAbsent(wsdlParentBaseType, children);
                  if (children == null) {
                     children = parentBaseTypesMap.get(wsdlParentBaseType);
                  }

                  children.add(wsdlType);
               }
            }
         }
      }

      for (String key : parentBaseTypesMap.keySet()) {
         List<String> children = parentBaseTypesMap.get(key);

         if (!children.isEmpty()) {
            _vmodlBaseTypes.add(key);
         }
      }
   }

   private static boolean isInternalVmodlType(VmodlType type) {
      // A type is internal when its class carries the internal annotation. Such types are left out
      // both as children and as parents.
      return type.getTypeClass().isAnnotationPresent(internal.class);
   }

   /**
    * Maps each base-class template key to its Go template, and is passed to setTranslationOptions
    * in the constructor.
    */
   private static Map<Translator.TranslationOptions, String> getTranslationOptions() {
      Map<Translator.TranslationOptions, String> options = new HashMap<>();

      options.put(Translator.TranslationOptions.COMMENT_FORMAT, COMMENT_FORMAT);
      options.put(Translator.TranslationOptions.LINE_SEPARATOR, LINE_SEPARATOR);
      options.put(Translator.TranslationOptions.VARIABLE_ASSIGNMENT_DEFINITION, VARIABLE_ASSIGNMENT_DEFINITION);
      options.put(Translator.TranslationOptions.ENUM_VARIABLE_DEFINITION, ENUM_VARIABLE_DEFINITION);
      options.put(Translator.TranslationOptions.STRING_VARIABLE_DEFINITION, STRING_VARIABLE_DEFINITION);
      options.put(Translator.TranslationOptions.NULL_IDENTIFIER, NULL_IDENTIFIER);
      options.put(Translator.TranslationOptions.BOOLEAN_TRUE, BOOLEAN_TRUE);
      options.put(Translator.TranslationOptions.BOOLEAN_FALSE, BOOLEAN_FALSE);
      options.put(Translator.TranslationOptions.DATE_DEFINITION, DATE_VARIABLE_DEFINITION);
      options.put(Translator.TranslationOptions.METHOD_TARGET_OBJECT_NAME, METHOD_TARGET_OBJECT_NAME);

      return options;
   }
}
