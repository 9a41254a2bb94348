package com.vmware.vise.vim.interceptors.converter;

import com.vmware.vim.binding.impl.vmodl.MethodNameImpl;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vise.vim.interceptors.cache.ApiInterceptedContext;
import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.format.Invocation.Argument;
import com.vmware.vise.vim.interceptors.format.Invocation.AttributeType;
import com.vmware.vise.vim.interceptors.format.Invocation.ExecutionContext;
import com.vmware.vise.vim.interceptors.format.InvocationObject;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provide abstract way to convert intercepted context to {@link Invocation}
 */
public abstract class ApiConverter {

   private static final Log _logger = LogFactory.getLog(ApiConverter.class);

   /**
    * Classes whose values are recorded as one string instead of being broken into fields. Enums,
    * Calendar and Binary are matched separately in isObjectSimpleType, because an exact-class
    * lookup here would miss their subclasses.
    */
   private static final Set<Class<?>> SIMPLE_TYPES = new HashSet<>(
         Arrays.asList(Double.class, double.class,
         Integer.class, int.class,
         Float.class, float.class,
         Long.class, long.class,
         Short.class, short.class,
         Boolean.class, boolean.class,
         Byte.class, byte.class,
         Character.class, char.class,
         Date.class,
         String.class,   // due to String can be treated as simple type
         TypeNameImpl.class, MethodNameImpl.class));  // used from VMOMI runtime

   /**
    * Replaces the value of any property marked secret, so the real value never reaches the
    * recording.
    */
   private static final String SECRET_VALUE = "Sensitive data is not recorded";

   /**
    * Property name that is always dropped from recorded objects, whatever its annotations.
    */
   private static final String SERVER_GUID = "serverGuid";

   /**
    * Convert the intercepted context to {@link Invocation}
    * @param invokeContext the intercepted context
    * @return {@link Invocation} that is generated from the intercepted context
    *         or null in the case where <code>invokeContext<code> is null
    */
   public Invocation convert(ApiInterceptedContext invokeContext) {

      if((invokeContext == null) || (invokeContext.getContext() == null)) {
         //converter cannot process null
         return null;
      }

      Invocation newInvocation = new Invocation();
      newInvocation.invokedObject = buildInvocationServiceId(invokeContext);
      newInvocation.executionContext = buildInvocationExecutionContext(invokeContext);
      newInvocation.method = buildInvocationMethod(invokeContext);
      // buildInvocationMethod must return non-null, because the attributes are set on the method
      // object it returned.
      newInvocation.method.attributes = buildInvocationMethodAttributes(invokeContext);
      newInvocation.args = buildInvocationArguments(invokeContext);

      return newInvocation;
   }


   /**
    * Builds the arguments  for the invocation
    * @param invokeContext the current context
    * @return {@link Invocation.Argument }[] for the invocation
    */
   public abstract Invocation.Argument[] buildInvocationArguments(ApiInterceptedContext invokeContext);

   /**
    * Build method attributes
    * @param invokeContext the current context
    * @return {@link AttributeType}[] for the invocation
    */
   public abstract AttributeType[] buildInvocationMethodAttributes(ApiInterceptedContext invokeContext);


   /**
    * Builed {@link Invocation.Method} for the current invocation context
    * @param invokeContext
    * @return {@link Invocation.Method} for the current invocation context
    */
   public abstract Invocation.Method buildInvocationMethod(ApiInterceptedContext invokeContext);


   /**
    * Builds the service id for current invocation context.
    * <p>
    * The {@link InvocationObject} object shows information
    * about where this service is from and is it a runtime service.
    * @param invokeContext current context
    * @return {@link InvocationObject} for current context
    */
   public abstract InvocationObject buildInvocationServiceId(ApiInterceptedContext invokeContext);


   /**
    * Builds the execution context for current {@link ApiInterceptedContext}
    * @param invokeContext current invocation context.
    * @return execution context
    */
   public abstract ExecutionContext buildInvocationExecutionContext(ApiInterceptedContext invokeContext);


   /**
    * @return true if the context have "Secret" annotation,
    *         false otherwise.
    */
   public boolean isSecretAnnotationPresent(Object obj) {
      // by default nothing is annotated as secret
      // the actual logic for this method should be override from the subclasses
      return false;
   }


   /**
    * @return true if the context have "Internal" annotation,
    *         false otherwise.
    */
   public boolean isInternalAnnotationPresent(Object obj) {
      // by default nothing is annotated as internal
      // the actual logic for this method should be override from the subclasses
      return false;
   }


   /**
    * @return true if the context have "Optional" annotation,
    *         false otherwise.
    */
   public boolean isOptionalAnnotationPresent(Object obj) {
      // by default nothing is annotated as optional
      // the actual logic for this method should be override from the subclasses
      return false;
   }


   /**
    * Check if this is internal API call or not
    * @param obj
    * @return true if this is internal API call, false otherwise.
    */
   public boolean isInternalCall(Object obj) {
      // By default every call counts as public. Subclasses can override this.
      return false;
   }


   /**
    * @return the list of forbidden properties for this invocation.
    *    The listed properties will be skipped from the convertion about
    *    {@link Invocation}. An empty set is returned when no property is
    *    forbidden which is the default behavior. The  actual logic for this
    *    method should be override from the subclasses.
    */
   public Set<String> getForbiddenProperties() {
      return Collections.emptySet();
   }


   /**
    * This method should be used only for ManagedObjectReference and primitive
    * types (String, Byte, Short, Integer, Long, Float, Double, Char, Boolean,
    * Date, Binary).
    * @param obj
    * @return the object statis type
    */
   public String getType(Object obj) {
      return getType(null, obj);
   }


   /**
    * @param objClass
    * @param obj
    * @return return the static type of object class. This method is
    *    different from {@link #getType(Object)}, because
    *    {@link #getType(Object)} return the actual object class and
    *    getType(Class<?>, Object) return the static class type
    */
   public String getType(Class<?> objClass, Object obj) {
      // obj must be non-null. Every enum reports java.lang.Enum, not its own class name.
      if(obj.getClass().isEnum()) {    // enums are with static types
         return Enum.class.getName();
      }

      // Arrays of a simple component type use the simple class name. For example, int[] gives
      // "int[]" and String[] gives "String[]".
      if (isObjectSimpleArrayType(obj)) {
         return obj.getClass().getSimpleName();
      } else if(isObjectSimpleType(obj)) {
         // Calendar and Binary subclasses collapse to their base class name. Other simple types
         // keep their full class name, such as java.lang.Integer.
         return getSimpleTypeName(obj.getClass());
      }

      // don't know how to process complex objects
      // returns  null
      return null;
   }

   /**
    * Creates the argument from input parameters
    * @param argType the argument type
    * @param argName the argument name
    * @param argValue the argument value
    * @param attributes the argument attributes
    * @return {@link Invocation.Argument} object
    *    generated from input parameters
    */
   protected Invocation.Argument extractInvocationArgument(Class<?> argType, String argName, Object argValue, AttributeType[] attributes){
      // Top-level arguments are not fields, so a null value still produces an explicit null
      // argument.
      return generateInvocationArgumentValue(argType, argName, argValue, attributes, false);
   }

   /**
    * Return the value of secret annotation. Subclasses should override the method
    * in order to use another value
    * @return "Sensitive data is not recorded" as default value
    */
   protected String getSecretValue(){
      return SECRET_VALUE;
   }

   /**
    * Core recursive step. Simple values become one string, while arrays and other objects become
    * child arguments. isField is true for fields and array elements.
    */
   private Argument generateInvocationArgumentValue(
         Class<?> variableType,
         String variableName,
         Object variableValue,
         AttributeType[] attributes,
         boolean isField) {

      if (variableValue == null) {
         // A null field is dropped from its parent. A null array element leaves a null slot in the
         // parent's args.
         if(isField) {
            return null;
         }
         //null arguments are separately processed
         return buildNullArgument(variableName);
      }

      if (isObjectSimpleType(variableValue)) {
         return buildInvocationArgument(variableName, getType(variableValue),
               convertSimpleObjectValueToString(variableValue), attributes);
      }

      // Arrays are converted element by element. Anything that reaches the complex case is walked
      // through its getters and public fields.
      if (variableValue.getClass().isArray()) {
         return convertArrayToInvocationArgument(variableType,
               variableName, variableValue,
               attributes);
      }
      return convertComplexObjectToInvocationArgument(variableType,
            variableName, variableValue, attributes);
   }

   // helper method used to check if object is simple type or no
   private static boolean isObjectSimpleType(Object obj) {
      Class<?> clazz = obj.getClass();
      // Calendar and Binary are matched with instanceof, so subclasses such as GregorianCalendar
      // also count as simple.
      return SIMPLE_TYPES.contains(clazz) || clazz.isEnum()
            || (obj instanceof Calendar)
            || (obj instanceof Binary);
   }


   // helper method that return the simple name
   // All new simple types should be added here.
   private static String getSimpleTypeName(Class<?> clazz) {
      // Collapses subclasses to the base name. For example, a GregorianCalendar reports
      // java.util.Calendar.
      if(Calendar.class.isAssignableFrom(clazz)) {
         return Calendar.class.getName();
      } else if(Binary.class.isAssignableFrom(clazz)) {
         return Binary.class.getName();
      }


      return clazz.getName();
   }


   // check if simple object is array or no.
   private static boolean isObjectSimpleArrayType(Object obj) {
      Class<?> clazz = obj.getClass();
      // Only the component class is checked. int[] and Date[] qualify, but int[][] and Object[] do
      // not.
      return clazz.isArray() && SIMPLE_TYPES.contains(clazz.getComponentType());
   }


   // generates string presentation for the objects
   // Here implemented cases can be different for different types.
   private String convertSimpleObjectValueToString(Object objectValue) {
      Class<?> clz = objectValue.getClass();
      if (clz == String.class || clz.isEnum() || clz == char.class || clz == Character.class || clz == Boolean.class) {
         return objectValue.toString();
      } else if (objectValue instanceof TypeNameImpl) {
         return ((TypeNameImpl) objectValue).getWsdlName();
      } else if (objectValue instanceof MethodNameImpl) {
         return ((MethodNameImpl) objectValue).getWsdlName();
      } else if(objectValue instanceof Calendar) {
         // No zone or milliseconds are written, and the JVM default time zone is used, not the
         // Calendar's own zone. A new formatter is made per call because SimpleDateFormat is not
         // thread-safe.
         DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
         return df.format(((Calendar) objectValue).getTime());
      } else if (objectValue instanceof Binary) {
         byte[] byteArrayValue = ((Binary)objectValue).asArray();
         if (byteArrayValue != null) {
            int[] intArrayValue = new int[byteArrayValue.length];
            // convert byte array to unsigned int
            for (int i=0; i<byteArrayValue.length; i++) {
               // Masks each byte to its unsigned value. Byte -1 becomes 255, so the bytes {1, -1}
               // are written as "[1, 255]".
               intArrayValue[i] = byteArrayValue[i] & 0xFF;
            }
            return Arrays.toString(intArrayValue);
         }
         // A Binary with no backing array is written as an empty list.
         return "[]";
      }

      return objectValue.toString();
   }


   // convert array to appropriate argument
   private Argument convertArrayToInvocationArgument(Class<?> variableType,
         String variableName,
         Object variableValue,
         AttributeType[] attributes) {
      final Argument argument = new Argument();
      // Only arrays of a simple component type get a type name. For other arrays getType returns
      // null.
      argument.type = getType(variableValue);
      argument.name = variableName;
      argument.attributes = attributes;  // set attributes

      int length = Array.getLength(variableValue);
      argument.args = new Argument[length];
      for (int i=0; i<length; i++) {
         Object obj = Array.get(variableValue, i);
         // Each element takes the array's name, declared type and attributes.
         argument.args[i] = generateInvocationArgumentValue(
                  variableType, variableName, obj, attributes, true);
      }

      return argument;
   }


   // converts complex java object to Invocation argument
   private Argument convertComplexObjectToInvocationArgument(
         Class<?> variableType,
         String variableName,
         Object variableValue,
         AttributeType[] attributes) {

      // Bean getters are read first and take precedence over public fields with the same name.
      Map<String, Argument> variableValueFields = getGetters(variableValue);
      Collection<Argument> result = new ArrayList<>(variableValueFields.values());

      // getFields returns only public fields, including inherited ones.
      Field[] fields = variableValue.getClass().getFields();

      // One try covers the whole loop. A failing field read stops the remaining fields, but the
      // arguments already collected are still returned.
      try {
         for(Field field : fields) {
            Class<?> fieldType = field.getType();
            String fieldName = field.getName();

            // if field is initialized already from the getters skip it
            if(!variableValueFields.containsKey(fieldName)) {
               Argument arg = buildInvocationArgumentFromFieldOrMethod(
                     field, fieldType, fieldName,
                     field.get(variableValue), field.getModifiers());
               if(arg != null) {
                  result.add(arg);
               }
            }
         }
      } catch(Exception e) {
         _logger.error(e.getMessage());
      }

      // A value that reaches this point is neither simple, enum nor array, so getType gives null
      // and the type stays unset.
      return buildInvocationArgument(variableName,
            getType(variableType, variableValue),
            result.toArray(new Invocation.Argument[0]),
            attributes);
   }


   // get all variable values for specific object
   private Map<String, Invocation.Argument> getGetters(Object parameterValue) {
      Map<String, Invocation.Argument> arguments = new HashMap<>();

      try {
         Class<?> parameterValueClass = parameterValue.getClass();
             // Introspection stops at Object, so the "class" property from getClass is not read.
             for (PropertyDescriptor propertyDescriptor : Introspector
            .getBeanInfo(parameterValueClass, Object.class).getPropertyDescriptors())
        {
            // Each property has its own try. A getter that throws, or a write-only property with
            // no read method, is logged and skipped without stopping the rest.
            try {
               String fieldName = propertyDescriptor.getName();
               Method readMethod = propertyDescriptor.getReadMethod();
               Object result = readMethod.invoke(parameterValue);
               Class<?> fieldType = readMethod.getReturnType();
               Argument arg = buildInvocationArgumentFromFieldOrMethod(
                     readMethod, fieldType, fieldName, result, readMethod
                     .getModifiers());
               if(arg != null) {
                  arguments.put(fieldName, arg);
               }
            } catch(Exception e) {      //continue because may be some exception is occur
                                        // for example when x.get methods accept one argument
               _logger.error(e.getMessage());
            }
         }
      } catch (IntrospectionException e) {
         _logger.error(e.getMessage());
      }
      return arguments;
   }


   // buils invocation argument based on the attributes of annotations of field or method
   private Argument buildInvocationArgumentFromFieldOrMethod(
         Object fieldOrMethod,
         Class<?> type, String name, Object value, int modifiers) {

      // Static members are skipped because they belong to the class, not to the recorded value.
      // Internal and forbidden properties are removed before any value is converted.
      if(SERVER_GUID.equals(name)
            || isInternalAnnotationPresent(fieldOrMethod)
            || getForbiddenProperties().contains(name)
            || Modifier.isStatic(modifiers)) {
         return  null;  // do not process these fields
      }

      final AttributeType[] attributes = buildArgumentAttributeTypes(
            fieldOrMethod);
      // The value is replaced before conversion, so a secret property is recorded with type
      // java.lang.String, whatever its declared type.
      if(Arrays.asList(attributes).contains(AttributeType.secret)) {
         value = SECRET_VALUE;     // replace the value to secured one
      }

      return generateInvocationArgumentValue(type, name, value, attributes,
            true);
   }

   /**
    * Build an invocation argument
    * @param name argument name
    * @param type argument type
    * @param value argument value
    * @return invocation argument
    */
   protected static Argument buildInvocationArgument(String name, String type,
         Object value) {
      return buildInvocationArgument(name, type, value, null);
   }

   /**
    * Build an invocation argument
    * @param name argument name
    * @param type argument type
    * @param value argument value
    * @param attributes argument attributes
    * @return invocation argument
    */
   protected static Argument buildInvocationArgument(String name, String type,
         Object value, AttributeType[] attributes) {
      Argument argument = new Argument();
      argument.name = name;
      argument.type = type;
      argument.attributes = attributes;

      // Any other value, including null, leaves both value and args unset.
      if (value instanceof String) {
         argument.value = (String) value;
      } else if (value instanceof Argument[]) {
         argument.args = (Argument[]) value;
      }

      return argument;
   }

   /**
    * Build a null argument
    * @param name argument name
    * @return null argument
    */
   protected static Argument buildNullArgument(String name) {
      Argument argument = new Argument();
      argument.name = name;
      // The literal string "null" in both type and value marks a null argument.
      argument.type = "null";
      argument.value = "null";

      return argument;
   }


   /**
    * Builds the array with the attribute types for the argument.
    * @param argument the object that contains the annotations
    *    that mark possible attributes.
    * @return argument attribute types
    */
   protected AttributeType[] buildArgumentAttributeTypes(Object argument) {
      // Attributes are always returned in the order secret, internal, optional.
      final Collection<AttributeType> attributes = new ArrayList<>();

      if(isSecretAnnotationPresent(argument)) {
         attributes.add(AttributeType.secret);
      }
      if(isInternalAnnotationPresent(argument)) {
         attributes.add(AttributeType.internal);
      }
      if(isOptionalAnnotationPresent(argument)) {
         attributes.add(AttributeType.optional);
      }

      return attributes.toArray(new AttributeType[0]);
   }
}
