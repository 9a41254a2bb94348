/*
 * Stand-in for the maker's vmomi binding library: a VMODL method name given as a value.
 * Written from its callers in this module.
 */
package com.vmware.vim.binding.impl.vmodl;

/**
 * The name of a VMODL method.
 */
public class MethodNameImpl {

   private final String _wsdlName;

   public MethodNameImpl(String wsdlName) {
      _wsdlName = wsdlName;
   }

   /**
    * @return the WSDL name
    */
   public String getWsdlName() {
      return _wsdlName;
   }
}
