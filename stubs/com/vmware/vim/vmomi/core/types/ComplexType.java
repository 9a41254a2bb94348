/*
 * Stand-in for the vmomi core library: a VMODL data type with fields. Written from its callers
 * in this module; VmodlTypeMap creates the instances.
 */
package com.vmware.vim.vmomi.core.types;

/**
 * A data type, which may extend another data type.
 */
public class ComplexType extends VmodlType {

   private final VmodlType _baseType;

   ComplexType(String wsdlName, Class<?> typeClass, VmodlType baseType) {
      super(wsdlName, typeClass);
      _baseType = baseType;
   }

   /**
    * @return the type this one extends, or null if it extends none
    */
   public VmodlType getBaseType() {
      return _baseType;
   }
}
