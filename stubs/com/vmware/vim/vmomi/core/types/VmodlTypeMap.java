/*
 * Stand-in for the vmomi core library: the registry of VMODL types. Written from its callers in
 * this module. It works out the type of any class from the class itself and keeps one type per
 * class; getVmodlTypes lists the types worked out so far.
 */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.Binary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps Java classes to VMODL types.
 */
public class VmodlTypeMap {

   /**
    * Gives the type map.
    */
   public static class Factory {

      private static final VmodlTypeMap TYPE_MAP = new VmodlTypeMap();

      /**
       * @return the one type map of the process
       */
      public static VmodlTypeMap getTypeMap() {
         return TYPE_MAP;
      }
   }

   private static final String ARRAY_PREFIX = "ArrayOf";

   /**
    * The primitive types and their wrappers; each pair is named after the primitive.
    */
   private static final Class<?>[][] PRIMITIVE_TYPES = {
         {boolean.class, Boolean.class}, {byte.class, Byte.class}, {short.class, Short.class},
         {int.class, Integer.class}, {long.class, Long.class}, {float.class, Float.class},
         {double.class, Double.class}};

   private final Map<Class<?>, VmodlType> _types = new ConcurrentHashMap<>();

   private VmodlTypeMap() {
   }

   /**
    * @param typeClass a Java class
    * @return the VMODL type of the class
    */
   public VmodlType getVmodlType(Class<?> typeClass) {
      VmodlType type = _types.get(typeClass);
      if (type == null) {
         VmodlType newType = createVmodlType(typeClass);
         type = _types.putIfAbsent(typeClass, newType);
         if (type == null) {
            type = newType;
         }
      }
      return type;
   }

   /**
    * @param value a value
    * @return the VMODL type of the value's class, or null for a null value
    */
   public VmodlType getDynamicVmodlType(Object value) {
      return value == null ? null : getVmodlType(value.getClass());
   }

   /**
    * @return the types known so far
    */
   public List<VmodlType> getVmodlTypes() {
      return new ArrayList<>(_types.values());
   }

   private VmodlType createVmodlType(Class<?> typeClass) {
      if (typeClass.isArray()) {
         String elementName = getVmodlType(typeClass.getComponentType()).getWsdlName();
         return new VmodlType(ARRAY_PREFIX + elementName.substring(0, 1).toUpperCase()
               + elementName.substring(1), typeClass);
      }
      for (Class<?>[] primitiveType : PRIMITIVE_TYPES) {
         if (typeClass == primitiveType[0] || typeClass == primitiveType[1]) {
            return new VmodlType(primitiveType[0].getName(), typeClass);
         }
      }
      if (typeClass == String.class) {
         return new VmodlType("string", typeClass);
      } else if (Calendar.class.isAssignableFrom(typeClass)) {
         return new VmodlType("dateTime", typeClass);
      } else if (Binary.class.isAssignableFrom(typeClass)) {
         return new VmodlType("base64Binary", typeClass);
      } else if (typeClass == Object.class) {
         return new VmodlType("anyType", typeClass);
      } else if (typeClass.isEnum()) {
         return new VmodlType(typeClass.getSimpleName(), typeClass);
      }
      // a data class extends the type of its superclass
      Class<?> superclass = typeClass.getSuperclass();
      VmodlType baseType = (superclass == null || superclass == Object.class)
            ? null : getVmodlType(superclass);
      return new ComplexType(typeClass.getSimpleName(), typeClass, baseType);
   }
}
