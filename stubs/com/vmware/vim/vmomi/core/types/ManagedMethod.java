/*
 * Stand-in for the vmomi core library: a method of a managed object type. Written from its
 * callers in this module. It reads everything from the binding interface's method: parameter
 * names (compiled with -parameters) and the optional, secret and internal annotations.
 */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.internal;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.secret;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/**
 * A managed method, described by the Java method of its binding interface.
 */
public class ManagedMethod {

   private static final String RESULT_NAME = "returnval";

   private final Method _method;

   public ManagedMethod(Method method) {
      _method = method;
   }

   /**
    * @return the Java name of the binding method, e.g. createFolder
    */
   public String getName() {
      return _method.getName();
   }

   /**
    * @return the WSDL name, the Java name with its first letter in upper case, e.g. CreateFolder
    */
   public String getWsdlName() {
      String name = _method.getName();
      return name.substring(0, 1).toUpperCase() + name.substring(1);
   }

   /**
    * @return true if the binding method is marked internal
    */
   public boolean isInternal() {
      return _method.isAnnotationPresent(internal.class);
   }

   /**
    * @return the result, or null for a method that returns nothing
    */
   public VmodlField getResult() {
      Class<?> resultClass = _method.getReturnType();
      if (resultClass == void.class) {
         return null;
      }
      return new VmodlField(RESULT_NAME, getType(resultClass),
            _method.isAnnotationPresent(optional.class),
            _method.isAnnotationPresent(secret.class));
   }

   /**
    * @return the parameters, in declaration order
    */
   public VmodlField[] getParameters() {
      Parameter[] parameters = _method.getParameters();
      VmodlField[] fields = new VmodlField[parameters.length];
      for (int i = 0; i < parameters.length; i++) {
         Parameter parameter = parameters[i];
         fields[i] = new VmodlField(parameter.getName(), getType(parameter.getType()),
               parameter.isAnnotationPresent(optional.class),
               parameter.isAnnotationPresent(secret.class));
      }
      return fields;
   }

   /**
    * @return the method of the binding interface
    */
   public Method getMethod() {
      return _method;
   }

   private static VmodlType getType(Class<?> typeClass) {
      return VmodlTypeMap.Factory.getTypeMap().getVmodlType(typeClass);
   }
}
