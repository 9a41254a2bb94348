/*
 * Stand-in for the maker's vmomi binding library: a VMODL type name given as a value.
 * Written from its callers in this module.
 */
package com.vmware.vim.binding.impl.vmodl;

/**
 * The name of a VMODL type.
 */
public class TypeNameImpl {

   private final String _wsdlName;

   public TypeNameImpl(String wsdlName) {
      _wsdlName = wsdlName;
   }

   /**
    * @return the WSDL name
    */
   public String getWsdlName() {
      return _wsdlName;
   }
}
