/*
 * Stand-in for the vmomi core library: a VMODL type. Written from its callers in this module;
 * VmodlTypeMap creates the instances.
 */
package com.vmware.vim.vmomi.core.types;

/**
 * A VMODL type, known by its WSDL name and the Java class that holds its values.
 */
public class VmodlType {

   private final String _wsdlName;
   private final Class<?> _typeClass;

   VmodlType(String wsdlName, Class<?> typeClass) {
      _wsdlName = wsdlName;
      _typeClass = typeClass;
   }

   /**
    * @return the WSDL name, e.g. ManagedObjectReference or ArrayOfString
    */
   public String getWsdlName() {
      return _wsdlName;
   }

   /**
    * @return the Java class of the type's values
    */
   public Class<?> getTypeClass() {
      return _typeClass;
   }

   /**
    * @return the WSDL name
    */
   @Override
   public String toString() {
      return _wsdlName;
   }
}
