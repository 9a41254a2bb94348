/*
 * Stand-in for the vmomi core library: a parameter or result of a managed method. Written from
 * its callers in this module.
 */
package com.vmware.vim.vmomi.core.types;

/**
 * A named, typed value of a method signature.
 */
public class VmodlField {

   private final String _wsdlName;
   private final VmodlType _type;
   private final boolean _optional;
   private final boolean _secret;

   VmodlField(String wsdlName, VmodlType type, boolean optional, boolean secret) {
      _wsdlName = wsdlName;
      _type = type;
      _optional = optional;
      _secret = secret;
   }

   /**
    * @return the WSDL name
    */
   public String getWsdlName() {
      return _wsdlName;
   }

   /**
    * @return the VMODL type of the value
    */
   public VmodlType getType() {
      return _type;
   }

   /**
    * @return true if the value may be left unset
    */
   public boolean isOptional() {
      return _optional;
   }

   /**
    * @return true if the value must not be shown
    */
   public boolean isSecret() {
      return _secret;
   }
}
