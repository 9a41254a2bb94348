/*
 * Stand-in for the maker's vmomi binding library: a data object that holds one option of a call.
 * Written for the host stand-in, which passes it to the module as a call's argument.
 */
package com.vmware.vim.binding.vim.option;

/**
 * One option of a call: a key and its value.
 */
public class OptionValue {

   private final String _key;
   private final String _value;

   public OptionValue(String key, String value) {
      _key = key;
      _value = value;
   }

   /**
    * @return the option's key, e.g. OverrideAutomationLevel
    */
   public String getKey() {
      return _key;
   }

   /**
    * @return the option's value
    */
   public String getValue() {
      return _value;
   }
}
