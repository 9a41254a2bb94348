/*
 * Turns an intercepted VMOMI call into an Invocation record by overriding the ApiConverter build
 * steps. The service object comes from the call's managed object reference, the method name,
 * return type and attributes from its ManagedMethod, and each argument from the VMODL parameter at
 * the same position. convert drops non-VMOMI contexts and internal methods before delegating to
 * the superclass. The build overrides cast the context to InvocationContext without checking, so
 * they rely on a context that passes convert's test. The annotation, internal-call,
 * forbidden-property and getType overrides are hooks the superclass may use when it extracts
 * argument values.
 */
package com.vmware.vise.vim.interceptors.converter;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.internal;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.readonly;
import com.vmware.vim.binding.vmodl.secret;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.vim.interceptors.cache.ApiInterceptedContext;
import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.format.InvocationObject;
import com.vmware.vise.vim.interceptors.format.VmomiInvocationObject;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class that creates {@link Invocation} obj that will be saved in a message file,
 * by using the intercepted info from the vmomi context.
 */
public class VmomiConverter extends ApiConverter {
   /**
    * Shared lookup for the dynamic VMODL type of runtime values and the declared VMODL type of
    * classes.
    */
   private static final VmodlTypeMap VMODL_OBJECT_TYPES = VmodlTypeMap.Factory.getTypeMap();
   /**
    * getForbiddenProperties returns this set itself, so any change made through the returned set
    * affects every instance.
    */
   private static Set<String> FORBIDDEN_PROPERTIES = new HashSet<>(Arrays.asList("class", "graphicsMemorySizeInKB", "changeVersion", "profile", "vmProfile"));
   /**
    * Prefix of VMODL wsdl names for array types, which getType rewrites into a "[]" suffix.
    */
   private static final String VMODL_ARRAY_DEFINITION = "ArrayOf";

   /**
    * @inheritDoc
    */
   @Override
   public Invocation convert(ApiInterceptedContext context) {
      // Any other context kind yields null, so nothing is recorded for it.
      if (context == null || !(context.getContext() instanceof InvocationContext)) {
         return null;
      }
      ManagedMethod contextMethod = getManagedMethod(context);
      // Methods that the ManagedMethod reports as internal are not captured at all.
      if (contextMethod.isInternal()) {
         return null;
      }
      return super.convert(context);
   }

   /**
    * @inheritDoc
    */
   @Override
   public InvocationObject buildInvocationServiceId(ApiInterceptedContext invokeContext) {
      ManagedObjectReference mo = ((InvocationContext) invokeContext.getContext()).getMoRef();
      VmomiInvocationObject serviceId = new VmomiInvocationObject();
      serviceId.id = mo.getServerGuid();
      serviceId.type = mo.getType();
      serviceId.value = mo.getValue();
      // id holds the reference's server GUID, while vcInstanceUuid comes from the service id of
      // the intercepted context.
      serviceId.vcInstanceUuid = invokeContext.getServiceId();
      return serviceId;
   }

   /**
    * @inheritDoc
    */
   @Override
   public Invocation.Method buildInvocationMethod(ApiInterceptedContext invokeContext) {
      ManagedMethod method = getManagedMethod(invokeContext);
      Invocation.Method invocationMethod = new Invocation.Method();
      invocationMethod.name = method.getWsdlName();
      // Methods without a result field, or whose result has no type, leave returnType unset.
      VmodlField field = method.getResult();
      if (field != null) {
         VmodlType type = field.getType();
         if (type != null) {
            invocationMethod.returnType = type.toString();
         }
      }
      return invocationMethod;
   }

   /**
    * @inheritDoc
    */
   @Override
   public Invocation.AttributeType[] buildInvocationMethodAttributes(ApiInterceptedContext invokeContext) {
      ManagedMethod method = getManagedMethod(invokeContext);
      return extractInvocationMethodAnnotations(method);
   }

   /**
    * @inheritDoc
    */
   @Override
   public Invocation.Argument[] buildInvocationArguments(ApiInterceptedContext invokeContext) {
      InvocationContext context = (InvocationContext) invokeContext.getContext();
      // Parameters are matched to arguments by index, so the argument array must be no longer than
      // the parameter array.
      VmodlField[] contextMethodParams = context.getMethod().getParameters();
      Object[] contextArguments = context.getArgs();
      if (contextArguments != null) {
         Collection<Invocation.Argument> arguments = new ArrayList<>(contextArguments.length);
         for (int i = 0; i < contextArguments.length; i++) {
            VmodlField contextMethodParam = contextMethodParams[i];
            String parameterName = contextMethodParam.getWsdlName();
            // A secret parameter's real value is replaced by getSecretValue() before extraction.
            // Secret takes precedence over optional, so each argument gets at most one attribute.
            Object parameterValue = contextMethodParam.isSecret() ? getSecretValue() : contextArguments[i];
            Collection<Invocation.AttributeType> attributes = new ArrayList<>();
            if (contextMethodParam.isSecret()) {
               attributes.add(Invocation.AttributeType.secret);
            } else if (contextMethodParam.isOptional()) {
               attributes.add(Invocation.AttributeType.optional);
            }
            arguments.add(extractInvocationArgument(contextMethodParam.getType().getTypeClass(), parameterName, parameterValue, attributes.toArray(new Invocation.AttributeType[0])));
         }
         return arguments.toArray(new Invocation.Argument[0]);
      }
      // A context without arguments yields null rather than an empty array.
      return null;
   }

   /**
    * @inheritDoc
    */
   @Override
   public Invocation.ExecutionContext buildInvocationExecutionContext(ApiInterceptedContext invokeContext) {
      // VMOMI calls are recorded with no endpoint.
      return new Invocation.ExecutionContext(Invocation.MiddlewareType.vmomi, null);
   }

   /**
    * @inheritDoc
    */
   @Override
   public boolean isSecretAnnotationPresent(Object method) {
      // The argument must be an AccessibleObject, such as a reflected Method, or the cast throws
      // ClassCastException.
      return ((AccessibleObject) method).isAnnotationPresent(secret.class);
   }

   /**
    * @inheritDoc
    */
   @Override
   public boolean isInternalAnnotationPresent(Object method) {
      return ((AccessibleObject) method).isAnnotationPresent(internal.class);
   }

   /**
    * @inheritDoc
    */
   @Override
   public boolean isOptionalAnnotationPresent(Object method) {
      return ((AccessibleObject) method).isAnnotationPresent(optional.class);
   }

   /**
    * @inheritDoc
    */
   @Override
   public boolean isInternalCall(Object method) {
      // A value for which the type map finds no dynamic VMODL type counts as an internal call.
      return VMODL_OBJECT_TYPES.getDynamicVmodlType(method) == null;
   }

   /**
    * @inheritDoc
    */
   @Override
   public Set<String> getForbiddenProperties() {
      return FORBIDDEN_PROPERTIES;
   }

   /**
    * @inheritDoc
    */
   @Override
   public String getType(Class<?> objClass, Object parameterValue) {
      // The superclass type is kept unless it is null or the Enum class name, in which case the
      // VMODL type is resolved.
      String type = super.getType(objClass, parameterValue);
      boolean enumType = Enum.class.getName().equals(type);
      if (type != null && !enumType) {
         return type;
      }
      VmodlType vmodlType = VMODL_OBJECT_TYPES.getDynamicVmodlType(parameterValue);
      String wsdlName = vmodlType.getWsdlName();
      if (wsdlName != null) {
         if (wsdlName.startsWith(VMODL_ARRAY_DEFINITION)) {
            // For example, "ArrayOfString" splits into "" and "String", giving "String[]".
            wsdlName = wsdlName.split(VMODL_ARRAY_DEFINITION)[1] + "[]";
         } else {
            if (enumType) {
               // For enums the result is the wsdl name directly followed by the superclass type,
               // e.g. "Foo" plus "java.lang.Enum" gives "Foojava.lang.Enum".
               return wsdlName.concat(type);
            }
         }
      }
      // For all other cases the result joins the runtime class name, the declared wsdl name when
      // objClass is given, and the dynamic wsdl name with ":", e.g. a class "a.B" declared as
      // "ManagedEntity" with dynamic name "VirtualMachine" gives
      // "a.B:ManagedEntity:VirtualMachine".
      String className = parameterValue.getClass().getName();
      String definitionWsdlName = null;
      if (objClass != null) {
         VmodlType definitionType = VMODL_OBJECT_TYPES.getVmodlType(objClass);
         definitionWsdlName = definitionType.getWsdlName();
      }
      List<String> typesArray = new ArrayList<>();
      typesArray.add(className);
      if (definitionWsdlName != null) {
         typesArray.add(definitionWsdlName);
      }
      typesArray.add(wsdlName);
      return String.join(":", typesArray);
   }

   /**
    * @param invokeContext
    * @return the method from the invocation context
    */
   private ManagedMethod getManagedMethod(ApiInterceptedContext invokeContext) {
      InvocationContext context = (InvocationContext)invokeContext.getContext();
      return context.getMethod();
   }

   /**
    * Extract the annotations from a managed method
    * @param managedMethod
    * @return
    */
   private Invocation.AttributeType[] extractInvocationMethodAnnotations(ManagedMethod managedMethod) {
      Method rawMethod = managedMethod.getMethod();
      Collection<Invocation.AttributeType> annotations = new ArrayList<>(3);
      if (isReadOnlyAnnotationPresent(rawMethod)) {
         annotations.add(Invocation.AttributeType.readonly);
      }
      if (isInternalAnnotationPresent(rawMethod)) {
         annotations.add(Invocation.AttributeType.internal);
      }
      if (isOptionalAnnotationPresent(rawMethod)) {
         annotations.add(Invocation.AttributeType.optional);
      }
      // The secret attribute comes from the result field's flag, not from an annotation on the
      // reflected method.
      if (managedMethod.getResult() != null && managedMethod.getResult().isSecret()) {
         annotations.add(Invocation.AttributeType.secret);
      }
      return annotations.toArray(new Invocation.AttributeType[0]);
   }

   /**
    * @param obj
    * @return true if the argument or the expected return is annotated as readonly
    */
   private boolean isReadOnlyAnnotationPresent(AccessibleObject obj) {
      // Used for the method's own readonly annotation when collecting method attributes.
      return obj.isAnnotationPresent(readonly.class);
   }

}
